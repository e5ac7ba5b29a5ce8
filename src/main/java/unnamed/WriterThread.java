package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import multime.MultiME;

/**
 * Socket mode: sends the queued commands of its ConnectionThread2 as packets, at once when
 * something is queued, else every 13 ticks.
 */
public final class WriterThread extends Thread {
    private final ConnectionThread2 owner;

    static {
        MultiME.classLoaded("ConnectionThread22");
    }

    public WriterThread(ConnectionThread2 owner, Object unused) {
        this.owner = owner;
    }

    public final void run() {
        try {
            while (GameMain.netConnection == owner) {
                if (GameMain.outgoingCommands.size() > 0 || GameMain.frameCount - ConnectionThread2.getLastSendTime() >= 13) {
                    byte[] packet = ConnectionThread2.buildDataPacketFor(owner);
                    OutputStream out = ConnectionThread2.getOutputStream(owner);
                    if (packet != null && out != null) {
                        out.write(packet);
                        out.flush();
                    }
                }
                sleep(150L);
            }
            // replaced (<login>, <cover>, <netstop>): close the socket, which ends the reader's read
            StreamConnection connection = ConnectionThread2.getConnection(owner);
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            if (ConnectionThread2.getOutputStream(owner) != null) {
                ConnectionThread2.onFailure(owner, e);
            }
        } catch (InterruptedException e) {
        }
    }
}
