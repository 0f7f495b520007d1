/*
 * STAND-IN for the phone's SMS sending (a device): MicroEmulator's "sms://" connection drops
 * every message. Given to MicroEmulator with "--impl devices.SmsCenter", it takes the "sms"
 * scheme and hands each text message to the console and to the file named by the system
 * property sms.log (default target/sms.txt), one line "to <number>: <text>".
 */
package devices;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public class SmsCenter implements ImplementationInitialization, ConnectorDelegate {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name) throws IOException {
        return new Outbox(name.substring("sms://".length()));
    }

    public Connection open(String name, int mode) throws IOException {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return open(name);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new IOException("SMS has no streams");
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new IOException("SMS has no streams");
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new IOException("SMS has no streams");
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new IOException("SMS has no streams");
    }

    /** A connection to one number that sends text messages. */
    static class Outbox implements MessageConnection {
        private final String number;

        Outbox(String number) {
            this.number = number;
        }

        public Message newMessage(String type) {
            return newMessage(type, "sms://" + number);
        }

        /**
         * The type argument is ignored, so every message here is a text message; WMA gives a
         * BinaryMessage for BINARY_MESSAGE and rejects an unknown type.
         */
        public Message newMessage(String type, String address) {
            Text message = new Text();
            message.address = address;
            return message;
        }

        public int numberOfSegments(Message message) {
            return 1 + ((TextMessage) message).getPayloadText().length() / 160;
        }

        public Message receive() throws IOException {
            // receive fails at once in this stub, where WMA blocks until a message arrives.
            throw new IOException("This phone only sends");
        }

        public void send(Message message) throws IOException {
            String line = "to " + message.getAddress().substring("sms://".length()) + ": " + ((TextMessage) message).getPayloadText();
            System.out.println("SMS " + line);
            try (FileWriter out = new FileWriter(System.getProperty("sms.log", "target/sms.txt"), true)) {
                out.write(line + "\n");
            }
        }

        /**
         * The listener is ignored in this stub, unlike WMA, which calls it when a message arrives.
         */
        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    static class Text implements TextMessage {
        String address, text = "";
        final Date timestamp = new Date();

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }
}
