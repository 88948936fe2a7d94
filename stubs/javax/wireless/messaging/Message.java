/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves:
 * only what the game's SmsSender calls. On the emulator's classpath, not in the game's jar.
 */
package javax.wireless.messaging;

/**
 * JSR 120's Message also declares getAddress, setAddress and getTimestamp.
 */
public interface Message {
}
