/*
 * Stand-in for the porting layer's SMS text message (part of the SMS billing stand-in): it only
 * holds its address and text.
 */
package unnamed;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public final class SmsTextMessage implements TextMessage {
    private String address;
    private String text;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return null;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
