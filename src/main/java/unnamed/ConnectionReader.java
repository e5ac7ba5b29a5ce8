/*
 * Receives for one ServerLink on its own thread. Each frame is a two-byte masked length and a
 * body, which is read fully into a buffer the link holds, decoded with GameMain.processFrame and
 * passed to ServerLink.processIncomingFor. The loop runs only while GameMain.netConnection is this
 * link, so a new connection retires the thread after its current read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * Socket mode: reads the replies of its ServerLink, each framed as in HTTP mode (length
 * XOR the session key, low byte first, 0xFFFF = stop), decodes and dispatches them.
 */
public final class ConnectionReader extends Thread {
    private final ServerLink owner;

    static {
        MultiME.classLoaded("q");
    }

    public ConnectionReader(ServerLink owner, Object unused) {
        this.owner = owner;
    }

    public final void run() {
        try {
            InputStream in = ServerLink.getInputStream(owner);
            while (GameMain.netConnection == owner) {
                ServerLink.setReadPos(owner, 0);
                int low = in.read();
                int high = in.read();
                if (low < 0 || high < 0) {
                    throw new IOException("closed");
                }
                // E.g. low 0x34, high 0x12 and key 0x1200 give 0x1234 ^ 0x1200 = 52 body bytes.
                int length = (low | high << 8) ^ GameMain.xorKey;
                if (length == 65535) {
                    throw new IOException("stop");
                }
                byte[] buffer = ServerLink.setReadBuffer(owner, new byte[length]);
                while (ServerLink.getReadPos(owner) < buffer.length) {
                    int n = in.read(buffer, ServerLink.getReadPos(owner), buffer.length - ServerLink.getReadPos(owner));
                    if (n < 0) {
                        throw new IOException("closed");
                    }
                    ServerLink.addReadPos(owner, n);
                }
                if (GameMain.netConnection != owner) {
                    break; // replaced while this frame came: dispatch nothing
                }
                // The raw low header byte, not the unmasked length, seeds the decoding of the
                // first body byte.
                GameMain.processFrame(buffer, (byte) low);
                ServerLink.processIncomingFor(owner, buffer);
                ServerLink.setReadBuffer(owner, null);
                ServerLink.setFailCount(0);
            }
        } catch (Exception e) {
            // Clearing the stream before onFailure means a failure is reported once per link, and
            // a replaced link reports nothing.
            if (GameMain.netConnection == owner && ServerLink.getInputStream(owner) != null) {
                ServerLink.setInputStream(owner, null);
                ServerLink.onFailure(owner, e);
            }
        }
    }
}
