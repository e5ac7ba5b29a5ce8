/*
 * Reads frames on its own thread while its owner is the active connection in
 * GameMain.netConnection. The read position and buffer live in the owner, and each complete frame
 * goes to GameMain.processFrame and then to the owner's handler. An exception ends the loop, and
 * only a still-current owner hears about it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * Socket mode: reads the replies of its ConnectionThread, each framed as in HTTP mode (length
 * XOR the session key, low byte first, 0xFFFF = stop), decodes and dispatches them.
 */
public final class ReceiveThread extends Thread {
    /**
     * Checked against GameMain.netConnection on each pass so a replaced connection stops reading.
     */
    private final ConnectionThread owner;

    static {
        MultiME.classLoaded("by");
    }

    /**
     * The second argument is not used.
     */
    public ReceiveThread(ConnectionThread owner, Object unused) {
        this.owner = owner;
    }

    public final void run() {
        try {
            InputStream in = ConnectionThread.getInputStream(owner);
            while (GameMain.netConnection == owner) {
                // Resetting the position before each frame lets the owner track how much of it has
                // arrived.
                ConnectionThread.setReadPos(owner, 0);
                int low = in.read();
                int high = in.read();
                if (low < 0 || high < 0) {
                    throw new IOException("closed");
                }
                // E.g. bytes 0x05, 0x01 with key 0x0102 give 7.
                int length = (low | high << 8) ^ GameMain.xorKey;
                if (length == 65535) {
                    throw new IOException("stop");
                }
                byte[] buffer = ConnectionThread.setReadBuffer(owner, new byte[length]);
                // Partial reads are normal, so this repeats until the buffer is full; -1 means the
                // stream ended mid-frame.
                while (ConnectionThread.getReadPos(owner) < buffer.length) {
                    int n = in.read(buffer, ConnectionThread.getReadPos(owner), buffer.length - ConnectionThread.getReadPos(owner));
                    if (n < 0) {
                        throw new IOException("closed");
                    }
                    ConnectionThread.addReadPos(owner, n);
                }
                if (GameMain.netConnection != owner) {
                    break; // replaced while this frame came: dispatch nothing
                }
                // The first length byte as read is passed along with the payload.
                GameMain.processFrame(buffer, (byte) low);
                ConnectionThread.processIncomingFor(owner, buffer);
                ConnectionThread.setReadBuffer(owner, null);
                // The static failure counter restarts after every full frame.
                ConnectionThread.setFailCount(0);
            }
        } catch (Exception e) {
            // Clearing the stream before onFailure means a second failure on the same owner is not
            // reported.
            if (GameMain.netConnection == owner && ConnectionThread.getInputStream(owner) != null) {
                ConnectionThread.setInputStream(owner, null);
                ConnectionThread.onFailure(owner, e);
            }
        }
    }
}
