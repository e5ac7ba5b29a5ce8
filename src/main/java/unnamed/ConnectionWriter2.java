package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import multime.MultiME;

/**
 * Socket mode: sends the queued commands of its ChatConnection as packets, at once when
 * something is queued, else every 13 ticks.
 */
public final class ConnectionWriter2 extends Thread {
    private final ChatConnection owner;

    static {
        MultiME.classLoaded("ek");
    }

    public ConnectionWriter2(ChatConnection owner, Object unused) {
        this.owner = owner;
    }

    public final void run() {
        try {
            while (GameMain.netConnection == owner) {
                if (GameMain.outgoingCommands.size() > 0 || GameMain.frameCount - ChatConnection.getLastSendTime() >= 13) {
                    byte[] packet = ChatConnection.buildDataPacketFor(owner);
                    OutputStream out = ChatConnection.getOutputStream(owner);
                    if (packet != null && out != null) {
                        out.write(packet);
                        out.flush();
                    }
                }
                sleep(150L);
            }
            // replaced (<login>, <cover>, <netstop>): close the socket, which ends the reader's read
            StreamConnection connection = ChatConnection.getConnection(owner);
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            if (ChatConnection.getOutputStream(owner) != null) {
                ChatConnection.onFailure(owner, e);
            }
        } catch (InterruptedException e) {
        }
    }
}
