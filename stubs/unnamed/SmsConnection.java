/*
 * Stand-in for the porting layer's SMS connection, which is the game's SMS billing channel.
 * Billing is not rebuilt: this stand-in answers unpaid. It sends and receives nothing; a send
 * fails as an unpaid purchase would.
 */
package unnamed;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class SmsConnection implements MessageConnection {

    public Message newMessage(String type) {
        return new SmsTextMessage();
    }

    public Message newMessage(String type, String address) {
        Message message = new SmsTextMessage();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("SMS billing stand-in: nothing to receive");
    }

    public void send(Message message) throws IOException {
        throw new IOException("SMS billing stand-in: unpaid");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
