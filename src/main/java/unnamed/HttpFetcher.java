/*
 * Downloads each URL in order on its own thread and queues every line that starts with '<' into
 * GameMain.commandQueue, where the game loop handles it as local markup. Fetching stops at the
 * first failed page or, when a timeout is set, at the first page that finishes after the deadline.
 * The outcome is reported through the same queue.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import multime.MultiME;

/**
 * GETs a list of URLs in its own thread and reports through the command queue: the markup
 * lines of each page are queued, and the network test ("CLIENTUA") ends in <ua>finish_0 when
 * every page came, <ua>finish_1 when one failed or the time ran out.
 */
public final class HttpFetcher extends Thread {
    public Vector urls;
    public String tag;
    public int mode;
    public long timeoutMs;

    static {
        MultiME.classLoaded("hf");
    }

    public HttpFetcher(Vector urls, String tag, int mode, long timeoutMs) {
        this.urls = urls;
        this.tag = tag;
        this.mode = mode;
        this.timeoutMs = timeoutMs;
        // The thread starts inside the constructor, after all fields are set, so creating the
        // object is enough to run it.
        start();
    }

    public final void run() {
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean ok = true;
        for (int i = 0; i < urls.size() && ok; ++i) {
            // timeoutMs 0 means no limit. Otherwise the deadline is checked after each page, so a
            // page that completes late still counts as a failure.
            ok = fetch((String) urls.elementAt(i)) && (timeoutMs == 0 || System.currentTimeMillis() < deadline);
        }
        if ("CLIENTUA".equals(tag)) {
            GameMain.commandQueue.addElement("<ua>finish_" + (ok ? 0 : 1));
        } else if (!ok) {
            GameMain.commandQueue.addElement("<pmg>\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
        }
    }

    private static boolean fetch(String url) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ, true);
            // Any status of 300 or above, redirects included, counts as a failed page.
            if (connection.getResponseCode() >= 300) {
                return false;
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                body.write(b);
            }
            in.close();
            String text = new String(body.toByteArray(), "UTF-8");
            for (int start = 0, end; start < text.length(); start = end + 1) {
                if ((end = text.indexOf('\n', start)) < 0) {
                    end = text.length();
                }
                // Lines are split at '\n' and trimmed, which also drops a '\r'; e.g.
                // "<a>x\r\nfoo\n<b>" queues "<a>x" and "<b>". A page's lines stay queued even if a
                // later page fails.
                String line = text.substring(start, end).trim();
                if (line.startsWith("<")) {
                    GameMain.commandQueue.addElement(line);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
