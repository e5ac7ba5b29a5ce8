package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import multime.MultiME;

/**
 * Socket mode: sends the queued commands of its ServerLink as packets, at once when
 * something is queued, else every 13 ticks.
 */
public final class ConnectionWriter extends Thread {
    private final ServerLink owner;

    static {
        MultiME.classLoaded("ServerLink2");
    }

    public ConnectionWriter(ServerLink owner, Object unused) {
        this.owner = owner;
    }

    public final void run() {
        try {
            while (GameMain.netConnection == owner) {
                if (GameMain.outgoingCommands.size() > 0 || GameMain.frameCount - ServerLink.getLastSendTime() >= 13) {
                    byte[] packet = ServerLink.buildDataPacketFor(owner);
                    OutputStream out = ServerLink.getOutputStream(owner);
                    if (packet != null && out != null) {
                        out.write(packet);
                        out.flush();
                    }
                }
                sleep(150L);
            }
            // replaced (<login>, <cover>, <netstop>): close the socket, which ends the reader's read
            StreamConnection connection = ServerLink.getConnection(owner);
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            if (ServerLink.getOutputStream(owner) != null) {
                ServerLink.onFailure(owner, e);
            }
        } catch (InterruptedException e) {
        }
    }
}
