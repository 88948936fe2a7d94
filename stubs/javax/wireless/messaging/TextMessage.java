/*
 * Stand-in for the Wireless Messaging API (JSR 120): only what the game's SmsSender calls.
 */
package javax.wireless.messaging;

/**
 * JSR 120's TextMessage also declares getPayloadText.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
