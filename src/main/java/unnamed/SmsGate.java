package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

/**
 * Payment by premium SMS. prepareMessage picks the service number for the fee and builds the order
 * text; send() and retry() hand it to the phone's SMS service on a thread of their own. sending is
 * true until the service has answered; lastResult is then 0 if the message was taken and 1 if not.
 */
public final class SmsGate implements Runnable {
    // Channel, application and content ids; cid and appIdText must parse as int.
    public static String series = "0";
    public static String appIdText = "0";
    public static String cid = "0";
    // Service number per fee in yuan (1 and 2). Placeholders: the real numbers are not in the code.
    private static final String[] serviceNumbers = new String[]{"", "00001", "00002"};
    private static String address = null;
    private static String text = null;
    // 0 sends the order as a text message, 1 as binary data.
    private static int mode = 0;
    public volatile boolean sending = false;
    // 0 = sent, 1 = failed, -1 = nothing sent since the last reset.
    public volatile int lastResult = -1;

    public SmsGate() {
    }

    public static void prepareMessage(int fee, String command, String item) {
        address = "sms://" + serviceNumbers[fee];
        text = command + appIdText + cid + item;
    }

    public static void setMode(int value) {
        mode = value;
    }

    public void send() {
        this.lastResult = -1;
        this.sending = true;
        (new Thread(this)).start();
    }

    public void retry() {
        this.send();
    }

    public void reset() {
        this.sending = false;
        this.lastResult = -1;
    }

    public void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address);
            SmsMessage message = new SmsMessage();
            message.setAddress(address);
            if (mode == 1) {
                message.setPayloadData(text.getBytes());
            } else {
                message.setPayloadText(text);
            }
            connection.send(message);
            this.lastResult = 0;
        } catch (Exception e) {
            this.lastResult = 1;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }

        this.sending = false;
    }
}
