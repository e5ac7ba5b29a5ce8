/*
 * Receives for one ChatConnection on its own thread; GameMain.connect creates that connection. It
 * reads a two-byte masked length and fills a buffer held by the connection until the body is
 * complete. It then decodes the body with GameMain.processFrame and passes it to
 * ChatConnection.processIncomingFor. Replacing GameMain.netConnection ends the loop after the
 * current read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * Socket mode: reads the replies of its ChatConnection, each framed as in HTTP mode (length
 * XOR the session key, low byte first, 0xFFFF = stop), decodes and dispatches them.
 */
public final class ConnectionReader2 extends Thread {
    private final ChatConnection owner;

    static {
        MultiME.classLoaded("el");
    }

    public ConnectionReader2(ChatConnection owner, Object unused) {
        this.owner = owner;
    }

    public final void run() {
        try {
            InputStream in = ChatConnection.getInputStream(owner);
            // Checked before each frame, so after a replacement the thread leaves without
            // reporting anything.
            while (GameMain.netConnection == owner) {
                ChatConnection.setReadPos(owner, 0);
                int low = in.read();
                int high = in.read();
                if (low < 0 || high < 0) {
                    throw new IOException("closed");
                }
                // E.g. header bytes 0x10 and 0x00 with key 0 give 16 body bytes. An unmasked 65535
                // ends the loop through the same exception path as a closed stream, so it is
                // reported while this connection is still current.
                int length = (low | high << 8) ^ GameMain.xorKey;
                if (length == 65535) {
                    throw new IOException("stop");
                }
                byte[] buffer = ChatConnection.setReadBuffer(owner, new byte[length]);
                while (ChatConnection.getReadPos(owner) < buffer.length) {
                    int n = in.read(buffer, ChatConnection.getReadPos(owner), buffer.length - ChatConnection.getReadPos(owner));
                    if (n < 0) {
                        throw new IOException("closed");
                    }
                    // One read may return fewer bytes than asked, so the position kept on the
                    // connection counts up until it reaches the body length.
                    ChatConnection.addReadPos(owner, n);
                }
                if (GameMain.netConnection != owner) {
                    break; // replaced while this frame came: dispatch nothing
                }
                GameMain.processFrame(buffer, (byte) low);
                ChatConnection.processIncomingFor(owner, buffer);
                ChatConnection.setReadBuffer(owner, null);
                ChatConnection.setFailCount(0);
            }
        } catch (Exception e) {
            // Nulling the stream first makes onFailure run at most once for this connection.
            if (GameMain.netConnection == owner && ChatConnection.getInputStream(owner) != null) {
                ChatConnection.setInputStream(owner, null);
                ChatConnection.onFailure(owner, e);
            }
        }
    }
}
