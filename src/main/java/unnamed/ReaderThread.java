/*
 * Reads frames on its own thread for as long as its owner stays GameMain.netConnection. The owner
 * holds the read position and buffer, and each frame is handed first to GameMain.processFrame and
 * then to the owner. Any exception ends the thread, and only a still-current owner is told of it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * Socket mode: reads the replies of its ConnectionThread2, each framed as in HTTP mode (length
 * XOR the session key, low byte first, 0xFFFF = stop), decodes and dispatches them.
 */
public final class ReaderThread extends Thread {
    /**
     * Compared with GameMain.netConnection to notice when this connection has been replaced.
     */
    private final ConnectionThread2 owner;

    static {
        MultiME.classLoaded("jn");
    }

    /**
     * The second argument is ignored.
     */
    public ReaderThread(ConnectionThread2 owner, Object unused) {
        this.owner = owner;
    }

    public final void run() {
        try {
            InputStream in = ConnectionThread2.getInputStream(owner);
            while (GameMain.netConnection == owner) {
                ConnectionThread2.setReadPos(owner, 0);
                int low = in.read();
                int high = in.read();
                if (low < 0 || high < 0) {
                    throw new IOException("closed");
                }
                // E.g. bytes 0x05, 0x01 with key 0x0102 give 0x0105 ^ 0x0102 = 7 bytes.
                int length = (low | high << 8) ^ GameMain.xorKey;
                if (length == 65535) {
                    throw new IOException("stop");
                }
                byte[] buffer = ConnectionThread2.setReadBuffer(owner, new byte[length]);
                // read may return fewer bytes than asked, so this loops on the owner's position
                // until the frame is full.
                while (ConnectionThread2.getReadPos(owner) < buffer.length) {
                    int n = in.read(buffer, ConnectionThread2.getReadPos(owner), buffer.length - ConnectionThread2.getReadPos(owner));
                    if (n < 0) {
                        throw new IOException("closed");
                    }
                    ConnectionThread2.addReadPos(owner, n);
                }
                if (GameMain.netConnection != owner) {
                    break; // replaced while this frame came: dispatch nothing
                }
                GameMain.processFrame(buffer, (byte) low);
                ConnectionThread2.processIncomingFor(owner, buffer);
                // The buffer is released only after both handlers have run.
                ConnectionThread2.setReadBuffer(owner, null);
                // A complete frame resets the static failure counter.
                ConnectionThread2.setFailCount(0);
            }
        } catch (Exception e) {
            // The stream is cleared before onFailure, so a later failure on this owner finds it
            // null and reports nothing.
            if (GameMain.netConnection == owner && ConnectionThread2.getInputStream(owner) != null) {
                ConnectionThread2.setInputStream(owner, null);
                ConnectionThread2.onFailure(owner, e);
            }
        }
    }
}
