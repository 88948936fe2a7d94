/*
 * Stand-in for the phone's SMS: MicroEmulator's Connector opens "sms://<number>" through this class.
 * Each message sent is appended as "<number> <text>" to the file named by the system property
 * sms.log (default target/sms.log), where a test or a person reads it.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) {
        Connection connection = new Connection();
        connection.number = name.substring("sms://".length());
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        FileWriter out = new FileWriter(System.getProperty("sms.log", "target/sms.log"), true);
        out.write(number + " " + ((Text) msg).text + "\n");
        out.close();
    }

    public void close() {
    }

    private static class Text implements TextMessage {

        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
