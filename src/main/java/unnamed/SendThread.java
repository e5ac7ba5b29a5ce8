package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import multime.MultiME;

/**
 * Socket mode: sends the queued commands of its ConnectionThread as packets, at once when
 * something is queued, else every 13 ticks.
 */
public final class SendThread extends Thread {
    private final ConnectionThread owner;

    static {
        MultiME.classLoaded("ConnectionThread2");
    }

    public SendThread(ConnectionThread owner, Object unused) {
        this.owner = owner;
    }

    public final void run() {
        try {
            while (GameMain.netConnection == owner) {
                if (GameMain.outgoingCommands.size() > 0 || GameMain.frameCount - ConnectionThread.getLastSendTime() >= 13) {
                    byte[] packet = ConnectionThread.buildDataPacketFor(owner);
                    OutputStream out = ConnectionThread.getOutputStream(owner);
                    if (packet != null && out != null) {
                        out.write(packet);
                        out.flush();
                    }
                }
                sleep(150L);
            }
            // replaced (<login>, <cover>, <netstop>): close the socket, which ends the reader's read
            StreamConnection connection = ConnectionThread.getConnection(owner);
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            if (ConnectionThread.getOutputStream(owner) != null) {
                ConnectionThread.onFailure(owner, e);
            }
        } catch (InterruptedException e) {
        }
    }
}
