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
                ServerLink.setBytesRead(owner, 0);
                int low = in.read();
                int high = in.read();
                if (low < 0 || high < 0) {
                    throw new IOException("closed");
                }
                int length = (low | high << 8) ^ GameMain.xorKey;
                if (length == 65535) {
                    throw new IOException("stop");
                }
                byte[] buffer = ServerLink.setFrameBuffer(owner, new byte[length]);
                while (ServerLink.getBytesRead(owner) < buffer.length) {
                    int n = in.read(buffer, ServerLink.getBytesRead(owner), buffer.length - ServerLink.getBytesRead(owner));
                    if (n < 0) {
                        throw new IOException("closed");
                    }
                    ServerLink.addBytesRead(owner, n);
                }
                if (GameMain.netConnection != owner) {
                    break; // replaced while this frame came: dispatch nothing
                }
                GameMain.processFrame(buffer, (byte) low);
                ServerLink.dispatchMessages(owner, buffer);
                ServerLink.setFrameBuffer(owner, null);
                ServerLink.setFailCount(0);
            }
        } catch (Exception e) {
            if (GameMain.netConnection == owner && ServerLink.getInputStream(owner) != null) {
                ServerLink.setInputStream(owner, null);
                ServerLink.handleFailure(owner, e);
            }
        }
    }
}
