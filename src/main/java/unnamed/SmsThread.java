package unnamed;

import multime.MultiME;

/**
 * Sends the pending SMS purchase of a chat controller outside the game loop.
 */
public final class SmsThread extends Thread {
    private ChatClient client;
    private ChatController controller;

    static {
        MultiME.classLoaded("st");
    }

    public SmsThread(ChatClient owner) {
        client = owner;
    }

    public SmsThread(ChatController owner) {
        controller = owner;
    }

    public final void run() {
        if (client != null) {
            ChatClient.sendPendingSms(client);
        } else {
            ChatController.sendPendingSms(controller);
        }
    }
}
