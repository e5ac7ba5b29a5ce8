/*
 * Runs one client link to the game server on its own thread, using one of two transports chosen by
 * GameMain.networkMode. Below 2 it polls with HTTP POST, sending queued commands and reading back
 * length-prefixed frames. From 2 up it opens a socket, tunnelled with an HTTP CONNECT in mode 3,
 * and then starts a ConnectionReader and a ConnectionWriter on this link. Outgoing packets are
 * built from GameMain.outgoingCommands and XOR-chained, and processIncoming splits incoming frames
 * into text commands, binary messages and map, image, channel and pilot map records, which go into
 * GameMain queues and caches. GameMain.netConnection marks the current link, and a link that is no
 * longer current stops. Failures go through onConnectionFailed, which may start a fresh link, log
 * in again or queue a quit prompt.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// Link to the game server, either by HTTP polling or through a socket tunnel.
public final class ServerLink extends Thread {
    /**
     * Per-link streams: polling reopens them for every request and closes them at the end of each
     * pass, while the socket transport keeps them open for the life of the link.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    private StreamConnection connection;
    /**
     * The frame being received, sized from the frame's length field; it is kept across requests
     * while a broken-off frame is resumed, and set to null once processed.
     */
    private byte[] readBuffer;
    /**
     * Bytes of readBuffer filled so far; it is also the resume offset sent in the ?pos= query.
     */
    private int readPos = 0;
    /**
     * Index the host rotation began at, so run can tell when every proxy has been tried once.
     */
    private int startIndex;
    private int serverIndex;
    /**
     * Frame count of the last send, shared by all links; pollServer sends when 13 or more frames
     * have passed, and retryLogin measures its wait from it.
     */
    private static int lastSendTime;
    /**
     * Outcome of polling: 0 after a completed pass and 1 after a markup page; 10 or more ends
     * polling (204 for a no-content reply, 11 for an all-ones frame length, +12 for a
     * SecurityException, 13 for other exceptions, 100 for a replaced link); each IOException adds
     * 1, so repeated ones also end polling once the count reaches 10.
     */
    private int responseState;
    /**
     * Request packet built but not yet answered by a frame; it is resent unchanged on the next
     * request.
     */
    private byte[] pendingPayload;
    /**
     * Holds "?pos=N" while a frame is only partly received, else null; while it is set, requests
     * fetch the rest of the frame instead of sending commands.
     */
    private String pendingQuery;
    /**
     * Frame length taken from the header; readChunk stops filling there.
     */
    private int expectedLength;
    /**
     * Socket reconnect attempts, shared across links; run sets it to 5 after every proxy has
     * failed, which blocks further socket retries.
     */
    private static int failCount;
    /**
     * Logins made by retryLogin, checked against the limit in autoConnectHosts[2].
     */
    private static int loginCount;
    private static int sequence;

    static {
        // Reports the class load to MultiME; staticClinitSuperClone repeats the same call.
        MultiME.classLoaded("o");
    }

    /**
     * Picks the first host from the clock so that clients spread over the list; for example, with
     * 3 hosts and currentTimeMillis() % 3 == 2 it starts at index 2. HTTP modes then poll on this
     * thread until polling ends.
     */
    public final void run() {
        if (GameMain.networkMode < 2) {
            this.serverIndex = (int) (System.currentTimeMillis() % GameMain.hosts.length);
            this.startIndex = this.serverIndex;
            this.pollServer();
            return;
        }
        this.serverIndex = (int) (System.currentTimeMillis() % GameMain.proxies.length);
        this.startIndex = this.serverIndex;
        // Try each socket host in turn until a tunnel opens
        while (!this.connectProxy()) {
            ++this.serverIndex;
            if (this.serverIndex > GameMain.proxies.length - 1) {
                this.serverIndex = 0;
            }
            // With 3 proxies and a start of 1 the order is 1, 2, 0; coming back to 1 means each
            // proxy failed once, and failCount 5 makes onConnectionFailed skip its socket retry.
            if (this.serverIndex != this.startIndex) continue;
            failCount = 5;
            this.onConnectionFailed();
            return;
        }
        // Reached only after the tunnel and the handshake succeeded; both helpers get this link,
        // whose streams the static accessors below expose.
        new ConnectionReader(this, null).start();
        new ConnectionWriter(this, null).start();
    }

    // HTTP polling transport, used when the network mode is below 2
    private void pollServer() {
        // Each outer pass uses one host. When the inner loop ends, by an exception or a break,
        // polling moves to the next host and keeps going while responseState is below 10.
        while (true) {
            String path = GameMain.loginTarget;
            // Everything from '#' onward is dropped from the login target before it becomes the
            // URL path.
            if (path.indexOf('#') >= 0) {
                path = path.substring(0, path.indexOf('#'));
            }
            String hostUrl = "http://" + GameMain.hosts[this.serverIndex] + "/" + path;
            String host = GameMain.hosts[this.serverIndex];
            // Fixed gateway URL used by the even network modes.
            String relayUrl = "http://10.0.0.172:80" + "/" + path;
            HttpConnection httpConnection = null;
            byte firstByte = 0;
            boolean linkReplaced = false;
            try {
                // One request per pass, 150 ms apart, until a break out of request or an
                // exception.
                while (true) {
                    request: {
                        // Another link has become GameMain.netConnection, so this one makes no
                        // further requests.
                        if (GameMain.netConnection != this) {
                            break request;
                        }
                        int responseCode;
                        String requestUrl;
                        SmsConnection smsConnection;
                        Connection opened;
                        // A frame broke off, so only its remainder is requested with ?pos=N and
                        // nothing new is sent.
                        if (this.pendingQuery != null) {
                            // Even modes go through the gateway and name the real host in X-Online-Host
                            if (GameMain.networkMode % 2 == 0) {
                                requestUrl = relayUrl + "/" + GameMain.pageName + ".jsp" + this.pendingQuery;
                                smsConnection = new SmsConnection();
                                if (requestUrl.startsWith("sms")) {
                                    opened = smsConnection;
                                } else {
                                    // The third argument asks for timeout exceptions, which then
                                    // reach the IOException handler.
                                    opened = Connector.open(requestUrl, Connector.READ_WRITE, true);
                                }
                                httpConnection = (HttpConnection) opened;
                                httpConnection.setRequestProperty("X-Online-Host", host);
                            } else {
                                requestUrl = hostUrl + "/" + GameMain.pageName + ".jsp" + this.pendingQuery;
                                smsConnection = new SmsConnection();
                                if (requestUrl.startsWith("sms")) {
                                    opened = smsConnection;
                                } else {
                                    opened = Connector.open(requestUrl, Connector.READ_WRITE, true);
                                }
                                httpConnection = (HttpConnection) opened;
                            }
                            // Method and headers must be set before getResponseCode, because that
                            // call sends the request.
                            ServerLink.configureHttp(httpConnection);
                            // A reply of 300 or more reads nothing, and pendingQuery stays set, so
                            // a later pass asks again.
                            if ((responseCode = httpConnection.getResponseCode()) < 300) {
                                // A no-content reply ends polling, because 204 is above the limit
                                // of 10.
                                if (responseCode == HttpConnection.HTTP_NO_CONTENT) {
                                    this.responseState = HttpConnection.HTTP_NO_CONTENT;
                                    break request;
                                }
                                this.inputStream = httpConnection.openDataInputStream();
                                // Continues filling readBuffer at readPos, the same offset the
                                // query named.
                                this.readChunk(this.inputStream);
                            }
                        } else if (GameMain.frameCount - ServerLink.lastSendTime >= 13 || this.pendingPayload == null && GameMain.outgoingCommands.size() > 0) {
                            // Stamped here as well as in buildRequestPacket, so that a resent held
                            // packet also waits 13 frames.
                            ServerLink.lastSendTime = GameMain.frameCount;
                            if (GameMain.networkMode % 2 == 0) {
                                // ?sn= carries GameMain.snCounter, which processIncoming raises by
                                // one for every frame handled.
                                requestUrl = relayUrl + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
                                smsConnection = new SmsConnection();
                                if (requestUrl.startsWith("sms")) {
                                    opened = smsConnection;
                                } else {
                                    opened = Connector.open(requestUrl, Connector.READ_WRITE, true);
                                }
                                httpConnection = (HttpConnection) opened;
                                httpConnection.setRequestProperty("X-Online-Host", host);
                            } else {
                                requestUrl = hostUrl + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
                                smsConnection = new SmsConnection();
                                if (requestUrl.startsWith("sms")) {
                                    opened = smsConnection;
                                } else {
                                    opened = Connector.open(requestUrl, Connector.READ_WRITE, true);
                                }
                                httpConnection = (HttpConnection) opened;
                                MultiME.out.println("server = " + hostUrl + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter);
                            }
                            ServerLink.configureHttp(httpConnection);
                            // the commands of a packet left the queue when it was built: it goes again until a frame answers it
                            if (this.pendingPayload == null) {
                                this.pendingPayload = ServerLink.buildRequestPacket();
                            }
                            // Content-Length is set from the packet size before the output stream
                            // is opened.
                            httpConnection.setRequestProperty("Content-Length", "" + this.pendingPayload.length);
                            this.outputStream = httpConnection.openDataOutputStream();
                            this.outputStream.write(this.pendingPayload);
                            this.outputStream.close();
                            this.outputStream = null;
                            if ((responseCode = httpConnection.getResponseCode()) == HttpConnection.HTTP_NO_CONTENT) {
                                this.responseState = HttpConnection.HTTP_NO_CONTENT;
                                break request;
                            }
                            // An error reply closes this connection and keeps the held packet; a
                            // later pass resends it to the same host once 13 frames have passed.
                            if (responseCode >= 300) {
                                httpConnection.close();
                                httpConnection = null;
                                Thread.sleep(150);
                                continue;
                            }
                            this.inputStream = httpConnection.openDataInputStream();
                            // The low header byte is kept for GameMain.processFrame.
                            firstByte = (byte) this.inputStream.read();
                            // The length is little-endian and XORed with GameMain.xorKey; for
                            // example, bytes 0x10 0x01 with key 0 give 16 + 256 = 272.
                            int frameLen = ((firstByte & 0xFF) + ((this.inputStream.read() & 0xFF) << 8)) ^ GameMain.xorKey;

                            // "<?" as the first two bytes means a markup page came back instead of a frame
                            if (GameMain.xorKey == 0 && firstByte == '<' && frameLen == 16188) {
                                // A lastSendTime of -100 makes the next pass resend the held
                                // packet at once.
                                ServerLink.lastSendTime = -100;
                                this.responseState = 1;
                                this.inputStream.close();
                                this.inputStream = null;
                                httpConnection.close();
                                httpConnection = null;
                                continue;
                            }
                            // An all-ones length ends polling with responseState 11.
                            if (frameLen == 65535) {
                                this.responseState = 11;
                                break request;
                            }
                            // A real frame answers the packet, so it is dropped, and later
                            // commands go into a new packet.
                            this.pendingPayload = null;
                            this.expectedLength = frameLen;
                            // A length of 0 gives an empty buffer, which readChunk treats as
                            // complete; processIncoming then only raises snCounter.
                            this.readBuffer = new byte[frameLen];
                            ServerLink.setReadPos(this, 0);
                            this.readChunk(this.inputStream);
                        }
                        // Only a complete frame is processed; a partial one waits for its ?pos=
                        // remainder.
                        if (this.readBuffer != null && this.pendingQuery == null) {
                            GameMain.processFrame(this.readBuffer, firstByte);
                            this.processIncoming(this.readBuffer);
                            this.readBuffer = null;
                            ServerLink.setReadPos(this, 0);
                        }
                        if (this.outputStream != null) {
                            this.outputStream.close();
                            this.outputStream = null;
                        }
                        if (this.inputStream != null) {
                            this.inputStream.close();
                            this.inputStream = null;
                        }
                        if (httpConnection != null) {
                            httpConnection.close();
                            httpConnection = null;
                        }
                        // A completed pass clears the failure count kept in responseState.
                        this.responseState = 0;
                        Thread.sleep(150);
                        continue;
                    }
                    // Reached through break request: the 204 and 65535 cases keep their own
                    // states, and a replaced link gets 100.
                    if (GameMain.netConnection != this) {
                        this.responseState = 100;
                        linkReplaced = true;
                    }
                    break;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // Each IOException moves polling to the next host, and ten of them end it.
                this.responseState = this.responseState + 1;
            }
            catch (SecurityException e) {
                e.printStackTrace();
                this.responseState = this.responseState + 12;
            }
            catch (Exception e) {
                e.printStackTrace();
                this.responseState = 13;
            }
            finally {
                // Close errors are swallowed one resource at a time, so each of the three still
                // gets its close.
                try {
                    if (this.inputStream != null) {
                        this.inputStream.close();
                        this.inputStream = null;
                    }
                }
                catch (Exception ex) {
                }
                try {
                    if (this.outputStream != null) {
                        this.outputStream.close();
                        this.outputStream = null;
                    }
                }
                catch (Exception ex) {
                }
                try {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                }
                catch (Exception ex) {
                }
            }
            // A replaced link leaves without changing host; onConnectionFailed then only clears
            // the login flag and closes streams, since this link is no longer netConnection.
            if (linkReplaced) {
                break;
            }
            ++this.serverIndex;
            if (this.serverIndex == GameMain.hosts.length) {
                this.serverIndex = 0;
            }
            if (this.responseState < 10) continue;
            break;
        }
        // Every way out of polling ends here.
        this.onConnectionFailed();
    }

    // Packs queued commands into one request: a 2-byte length field, then
    // newline-separated commands, each byte XOR-chained with the one before it.
    private static byte[] buildRequestPacket() throws IOException {
        ByteArrayOutputStream stream;
        stream = new ByteArrayOutputStream();
        // Two placeholder bytes for the length field, filled in after the commands are known.
        stream.write(0);
        stream.write(0);
        // Only commands present at entry are counted, so commands queued meanwhile wait for the
        // next packet.
        int pendingCount = GameMain.outgoingCommands.size();
        while (pendingCount > 0 && GameMain.outgoingCommands.size() > 0) {
            String text = (String) GameMain.outgoingCommands.elementAt(0);
            byte[] bytes = text.getBytes("UTF-8");
            // The 512-byte cap includes the two header bytes; a command that would pass it stays
            // first in the queue.
            if ((stream.size() + bytes.length) > 512) break;
            stream.write(bytes);
            stream.write(10);
            MultiME.out.println("send: " + text);
            GameMain.outgoingCommands.removeElementAt(0);
            --pendingCount;
        }
        byte[] data = stream.toByteArray();
        stream.close();
        // Operator precedence makes this (length - 2) ^ (xorKey + snCounter); 5 command bytes with
        // key 0 and snCounter 3 give 5 ^ 3 = 6, stored low byte first.
        int header = data.length - 2 ^ GameMain.xorKey + (int) GameMain.snCounter;
        data[0] = (byte) (header & 0xFF);
        data[1] = (byte) (header >> 8 & 0xFF);
        // The chain starts from the low header byte, and data[1] takes no part: data[2] becomes
        // plain ^ data[0], and data[3] becomes plain ^ the new data[2].
        byte prev = data[0];
        for (int i = 2; i < data.length; ++i) {
            data[i] = (byte) (data[i] ^ prev);
            prev = data[i];
        }
        lastSendTime = GameMain.frameCount;
        return data;
    }

    /**
     * Fills readBuffer from readPos up to expectedLength, at most 128 bytes per read; 300 bytes
     * take reads of 128, 128 and 44 when each read returns all it was asked for. It returns the
     * new readPos.
     */
    private int readChunk(InputStream stream) throws IOException {
        while (readPos < expectedLength) {
            int chunk = expectedLength - readPos > 128 ? 128 : expectedLength - readPos;
            int read = stream.read(readBuffer, readPos, chunk);
            if (read < 0) {
                // Remember where the frame broke off so the next request can resume it
                this.pendingQuery = "?pos=" + this.readPos;
                break;
            }
            this.readPos = this.readPos + read;
        }
        // A full buffer clears any resume query, while end of stream before that leaves the query
        // set.
        if (readPos >= readBuffer.length) {
            this.pendingQuery = null;
        }
        return readPos;
    }

    /**
     * Shared setup for both request kinds: POST, no keep-alive, no caching and a binary body.
     */
    private static void configureHttp(HttpConnection httpConnection) throws IOException {
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("Connection", "close");
        httpConnection.setRequestProperty("Pragma", "no-cache");
        httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
        httpConnection.setRequestProperty("accept", "*/*");
    }

    // Opens the socket transport. Mode 3 tunnels through the gateway at
    // 10.0.0.172:80 with an HTTP CONNECT; other modes connect to the host directly.
    // Then the city is requested and the hello packet is sent.
    private boolean connectProxy() {
        try {
            if (GameMain.networkMode == 3) {
                String socketUrl = "socket://10.0.0.172:80";
                SmsConnection smsConnection = new SmsConnection();
                Connection opened;
                if (socketUrl.startsWith("sms")) {
                    opened = smsConnection;
                } else {
                    opened = Connector.open(socketUrl);
                }
                this.connection = (StreamConnection) opened;
                this.outputStream = this.connection.openOutputStream();
                this.inputStream = this.connection.openInputStream();
                String connectRequest = "CONNECT " + GameMain.proxies[this.serverIndex] + " HTTP/1.1\r\n\r\n";
                this.outputStream.write(connectRequest.getBytes());
                this.outputStream.flush();
                int available;
                // the first byte of the reply; none when the gateway closed the tunnel
                if (this.inputStream.read() < 0) {
                    throw new IOException("tunnel closed");
                }
                // After the first byte it waits in 50 ms steps until more of the gateway reply is
                // buffered, then reads and discards what is available without parsing it.
                while ((available = this.inputStream.available()) <= 0) {
                    Thread.sleep(50);
                }
                this.inputStream.read(new byte[available]);
            } else {
                MultiME.out.println("proxy " + GameMain.proxies[this.serverIndex]);
                String socketUrl = "socket://" + GameMain.proxies[this.serverIndex];
                SmsConnection smsConnection = new SmsConnection();
                Connection opened;
                if (socketUrl.startsWith("sms")) {
                    opened = smsConnection;
                } else {
                    opened = Connector.open(socketUrl);
                }
                this.connection = (StreamConnection) opened;
                this.outputStream = this.connection.openOutputStream();
                this.inputStream = this.connection.openInputStream();
            }
            // Same '#' trimming as in pollServer.
            String path = GameMain.loginTarget;
            if (path.indexOf('#') >= 0) {
                path = path.substring(0, path.indexOf('#'));
            }
            MultiME.out.println("city " + path);
            // Names the login target to the server as a text line before the binary hello.
            String connectLine = "CONNECT " + path + "\n";
            this.outputStream.write(connectLine.getBytes());
            this.outputStream.flush();
            // Resetting the seed restarts the rotation sequence used by buildDataPacket for this
            // link, so it has to happen before any data packet is built.
            GameMain.seed = 0;
            this.outputStream.write(ServerLink.buildHandshake());
            this.outputStream.flush();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            this.closeStreams();
            return false;
        }
    }

    // Hello packet for the socket transport; it carries the account and the
    // latest session token when an account is set.
    private static byte[] buildHandshake() throws IOException {
        // Adds an all-zero four-byte token when none exists, so buildDataPacket always finds one.
        if (GameMain.cookies.size() == 0) {
            byte[] initial = new byte[]{0, 0, 0, 0};
            GameMain.cookies.addElement(initial);
        }
        // Removing from the front leaves only the token added most recently.
        while (GameMain.cookies.size() > 1) {
            GameMain.cookies.removeElementAt(0);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(128);
        stream.write(94);
        // A pageName shorter than two characters selects the other marker pair and leaves out the
        // account block below.
        if (GameMain.pageName.length() < 2) {
            stream.write(120);
            stream.write(120);
        } else {
            stream.write(114);
            stream.write(114);
        }
        stream.write(128);
        stream.write("kawa".getBytes());
        stream.write(10);
        if (GameMain.pageName.length() > 1) {
            stream.write(GameMain.pageName.getBytes());
            stream.write(10);
            // The token follows the name line with no terminator.
            stream.write((byte[]) GameMain.cookies.firstElement());
        }
        byte[] result = stream.toByteArray();
        stream.close();
        return result;
    }

    // Closes the link; retries with a fresh link up to five times in socket
    // modes, otherwise reconnects through the stored login data or quits.
    private void onConnectionFailed() {
        // Cleared even when this link was already replaced.
        GameMain.chat.isLoggedIn = false;
        this.closeStreams();
        // Only the current link acts; a replaced link just closes.
        if (GameMain.netConnection == this) {
            // Starting from 0, up to five fresh links are started; run sets failCount to 5 after
            // all proxies fail, which goes straight to the login fallback.
            if (failCount < 5 && GameMain.networkMode > 1) {
                ++failCount;
                MultiME.out.println("socketFail " + failCount);
                GameMain.netConnection = new ServerLink();
                GameMain.netConnection.start();
                return;
            }
            if (GameMain.chat.autoConnectHosts != null) {
                // Queues a prompt for the command loop, then reconnects on this thread.
                GameMain.commandQueue.addElement("<pmg(c:[]\u786e\u5b9a|[\u001b<quitgame]\u9000\u51fa)>\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
                ServerLink.retryLogin();
                return;
            }
            GameMain.quitCode = -1;
            GameMain.netConnection = null;
            GameMain.commandQueue.addElement("<pmg(c:[\u001b<quitgame]\u786e\u5b9a|)>\u8fde\u63a5\u4e2d\u65ad\uff0c\u9000\u51fa\u7a0b\u5e8f\u3002");
        }
    }

    // Waits out the configured delay and reconnects, unless the maximum
    // number of login attempts has been reached.
    private static boolean retryLogin() {
        // autoConnectHosts holds the connect target at [0], the delay in seconds at [1] and the
        // login limit at [2]; they are parsed on each call.
        int maxLogins = Integer.parseInt(GameMain.chat.autoConnectHosts[2]);
        // At the limit, outgoing commands are discarded and a message is queued; the caller
        // ignores the returned true.
        if (loginCount >= maxLogins) {
            GameMain.outgoingCommands.removeAllElements();
            GameMain.commandQueue.addElement("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1\uff0c\u8bf7\u7535\u8bdd\u8054\u7cfb\u5ba2\u670d\uff0c\u786e\u8ba4\u5f53\u524d\u6b64\u670d\u6b64\u7ebf\u662f\u5426\u6b63\u5728\u7ef4\u62a4\uff0c\u6216\u8005\u786e\u8ba4\u672c\u673a\u7684\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\u3002");
            return true;
        }
        try {
            // Seconds become a count of 150 ms frames; 3 seconds give 3000 / 150 = 20, so the wait
            // lasts until 20 frames have passed since the last send.
            int waitTicks = Integer.parseInt(GameMain.chat.autoConnectHosts[1]) * 1000 / 150;
            while (GameMain.frameCount - ServerLink.lastSendTime < waitTicks) {
                Thread.sleep(150);
            }
        }
        catch (Exception ex) {
        }
        // Cleared before connect, so this link no longer counts as current.
        GameMain.netConnection = null;
        GameMain.connect(GameMain.chat.autoConnectHosts[0]);
        ++loginCount;
        return false;
    }

    /**
     * Closes the connection before the streams and nulls each field after its close; the first
     * failure skips the rest.
     */
    private void closeStreams() {
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
        }
        catch (Exception ex) {}
    }

    // Socket packet: session token, 2-byte length field, newline-separated commands.
    // The length field is rotated by an amount taken from a linear congruential
    // generator and the payload is XOR-chained from it. Returns null when there
    // is nothing to send.
    private static byte[] buildDataPacket() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Keeps only the latest token; firstElement needs at least one, which buildHandshake
        // guarantees once it has run.
        while (GameMain.cookies.size() > 1) {
            GameMain.cookies.removeElementAt(0);
        }
        byte[] sessionKey = (byte[]) GameMain.cookies.firstElement();
        stream.write(sessionKey);
        stream.write(0);
        stream.write(0);
        int pendingCount = GameMain.outgoingCommands.size();
        while (pendingCount > 0 && GameMain.outgoingCommands.size() > 0) {
            String text = (String) GameMain.outgoingCommands.elementAt(0);
            byte[] bytes = text.getBytes("UTF-8");
            // The cap counts the token and the length bytes too.
            if ((stream.size() + bytes.length) > 512) break;
            stream.write(bytes);
            stream.write(10);
            MultiME.out.println("send: " + text);
            GameMain.outgoingCommands.removeElementAt(0);
            --pendingCount;
        }
        byte[] packet = stream.toByteArray();
        stream.close();
        // Returns null only for the all-zero starting token with no commands; a real token without
        // commands still yields a six-byte packet.
        if (packet.length == 6 && packet[0] == 0 && packet[1] == 0 && packet[2] == 0 && packet[3] == 0 && packet[4] == 0 && packet[5] == 0) {
            lastSendTime = GameMain.frameCount;
            return null;
        }
        // Advances the shared linear congruential seed, which wraps in int arithmetic.
        GameMain.seed = GameMain.seed * 214013 + 2531011;
        // Operator precedence gives ((seed bits 16..19) + token[0]) & 15, so the shift is 0 to 15.
        int shift = ((GameMain.seed & 0xF0000) >>> 16) + sessionKey[0] & 15;
        // Rotates the 16-bit command length right; length 10 with shift 4 gives 0 | 10 << 12 =
        // 40960, stored as bytes 0 and 160, while shift 0 leaves 10. The length field at bytes 4
        // and 5 and the count from byte 6 treat the token as four bytes.
        int mixed = (packet.length - 6) >>> shift | packet.length - 6 << 16 - shift;
        packet[4] = (byte) (mixed & 255);
        packet[5] = (byte) (mixed >> 8 & 255);
        // Chained from packet[4] the same way buildRequestPacket chains from data[0].
        byte prev = packet[4];
        for (int i = 6; i < packet.length; ++i) {
            packet[i] = (byte) (packet[i] ^ prev);
            prev = packet[i];
        }
        lastSendTime = GameMain.frameCount;
        return packet;
    }

    // Splits a frame into messages. A first byte outside 0..8 starts a text
    // line ending in '\n'; otherwise the byte at pos+2 tags a map (127),
    // image (126), channel (125) or pilot map (124) record, and anything else
    // is a [LEN16][PAYLOAD] binary message.
    private void processIncoming(byte[] data) {
        int pos = 0;
        // The last two bytes never start a message, because the tag check reads pos + 2.
        while (pos < data.length - 2) {
            if (data[pos] < 0 || data[pos] > 8) {
                int scan = pos;
                while (scan < data.length) {
                    if (data[scan] != 10) {
                        ++scan;
                        continue;
                    }
                    // UTF-8 lead bytes 0xC0..0xEF or plain text
                    if (data[pos] <= -17 && data[pos] >= -64 || data[pos] > 8) {
                        byte[] lineBytes = new byte[scan - pos];
                        System.arraycopy(data, pos, lineBytes, 0, lineBytes.length);
                        String text;
                        try {
                            text = new String(lineBytes, "UTF-8");
                        }
                        catch (Exception e) {
                            text = new String(lineBytes);
                        }
                        StringBuffer buffer = new StringBuffer(text);
                        int i = 0;
                        while (i < buffer.length()) {
                            // Removes the characters below '\n', tab included, without advancing.
                            if (buffer.charAt(i) < '\n') {
                                buffer.deleteCharAt(i);
                                continue;
                            }
                            ++i;
                        }
                        text = buffer.toString();
                        MultiME.out.println("received:" + text);
                        GameMain.commandQueue.addElement(text.trim());
                    }
                    pos = scan + 1;
                    break;
                }
                // With no newline left, the rest of the frame is dropped.
                if (scan >= data.length) {
                    break;
                }
                continue;
            }
            // Records are told apart only by the byte at pos + 2, and the two bytes before it are
            // skipped.
            if (data[pos + 2] == 127) {
                pos = ServerLink.readMap(data, pos + 3);
                continue;
            }
            if (data[pos + 2] == 126) {
                pos = ServerLink.readImage(data, pos + 3);
                continue;
            }
            if (data[pos + 2] == 125) {
                pos = ServerLink.readChannelPush(data, pos + 3);
                continue;
            }
            if (data[pos + 2] == 124) {
                pos = ServerLink.readPilotMap(data, pos + 3);
                continue;
            }
            // A binary length is high byte first and excludes its own two bytes; 0x01 0x02 gives
            // 258 + 2 = 260 bytes, queued whole with the header.
            int msgEnd = pos + (data[pos] * 256 + (data[pos + 1] & 255) + 2);
            // A message running past the frame ends parsing.
            if (msgEnd > data.length) break;
            byte[] msg = new byte[msgEnd - pos];
            System.arraycopy(data, pos, msg, 0, msg.length);
            GameMain.commandQueue.addElement(msg);
            pos = msgEnd;
        }
        // Raised once per frame, even an empty one; pollServer sends it as ?sn=.
        GameMain.snCounter = GameMain.snCounter + 1;
    }

    // Image record: [NAME\0][LEN16][IMAGE_BYTES], stored in the image cache.
    // A one-byte name clears the cache instead.
    private static int readImage(byte[] data, int pos) {
        int nameEnd = pos;
        byte[] nameBytes = null;
        while (nameEnd < data.length && data[nameEnd] != 0) {
            ++nameEnd;
        }
        // A one-byte name clears the cache, and pos is left on its terminating zero.
        if (nameEnd == pos + 1) {
            GameMain.images.clear();
            pos = nameEnd;
        } else {
            int imgLen;
            // The zero and both length bytes must lie inside data; otherwise it returns
            // data.length, which ends processIncoming.
            if (nameEnd + 3 > data.length) {
                return data.length;
            }
            nameBytes = new byte[nameEnd - pos];
            System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
            String name = new String(nameBytes);
            pos = nameEnd + 1;
            // Record lengths are little-endian, unlike binary message lengths.
            imgLen = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
            pos += 2;
            if (imgLen > data.length - pos) {
                return data.length;
            }
            GameMain.images.put(name, Image.createImage(data, pos, imgLen));
            pos += imgLen;
        }
        return pos;
    }

    // Map record: [NAME\0][LEN16][DATA]; sets the current map name and data.
    private static int readMap(byte[] data, int pos) {
        int end = pos;
        byte[] buf = null;
        while (end < data.length && data[end] != 0) {
            ++end;
        }
        // Same bound as in readImage: the zero and both length bytes must fit.
        if (end + 3 > data.length) {
            return data.length;
        }
        buf = new byte[end - pos];
        System.arraycopy(data, pos, buf, 0, buf.length);
        GameMain.mapName = new String(buf);
        pos = end + 1;
        int len = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
        pos += 2;
        if (len > data.length - pos) {
            return data.length;
        }
        buf = new byte[len];
        System.arraycopy(data, pos, buf, 0, buf.length);
        // mapData is replaced by a fresh copy, not updated in place.
        GameMain.mapData = buf;
        pos += len;
        MultiME.out.println("pushed map " + GameMain.mapName + "(" + len + ")");
        return pos;
    }

    // Channel record: [COUNT] then [LEN16][CODE16][DATA] per channel.
    private static int readChannelPush(byte[] data, int pos) {
        int cursor = pos + 1;
        // count is a signed byte, so a value of 128 or more reads as negative and no channel is
        // read.
        byte count = data[pos];
        for (int i = 0; i < count; ++i) {
            // Each channel needs a four-byte header; a short one ends processing of the frame.
            if (cursor + 4 > data.length) {
                cursor = data.length;
                break;
            }
            int len = (data[cursor] & 255) + ((data[cursor + 1] & 255) << 8);
            int channelId = (data[cursor + 2] & 255) + ((data[cursor + 3] & 255) << 8);
            if (len > data.length - cursor - 4) {
                cursor = data.length;
                break;
            }
            // The code becomes a decimal key; bytes 0x2C 0x01 give 44 + 256 = 300.
            String channel = "" + channelId;
            byte[] payload = new byte[len];
            System.arraycopy(data, cursor + 4, payload, 0, payload.length);
            cursor += len + 4;
            Npc.rememberEntry(channel, payload);
            MultiME.out.println("pushed ch " + channel);
        }
        // Cleared after every channel record, even one with no entries.
        Npc.missingName = null;
        return cursor;
    }

    // Pilot map record: [NAME\0][X16][Y16][2 bytes][LEN16][DATA].
    private static int readPilotMap(byte[] data, int pos) {
        byte[] buf = null;
        int end = pos;
        PilotMap map = new PilotMap();
        while (end < data.length && data[end] != 0) {
            ++end;
        }
        // end + 9 covers the zero, the six fixed bytes and the two length bytes.
        if (end + 9 > data.length) {
            return data.length;
        }
        buf = new byte[end - pos];
        System.arraycopy(data, pos, buf, 0, buf.length);
        map.mapName = new String(buf);
        pos = end + 1;
        int startId = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
        int targetId = (data[pos + 2] & 255) + ((data[pos + 3] & 255) << 8);
        map.key = new byte[2];
        map.key[0] = data[pos + 4];
        map.key[1] = data[pos + 5];
        pos += 6;
        int len = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
        pos += 2;
        if (len > data.length - pos) {
            return data.length;
        }
        buf = new byte[len];
        System.arraycopy(data, pos, buf, 0, buf.length);
        // A map that fails loadMap is dropped, and the log then prints null for its name.
        if (!map.loadMap(buf, startId, targetId)) {
            map = null;
        }
        pos += len;
        MultiME.out.println("got pilot map " + (map == null ? null : map.mapName) + "(" + len + ")");
        return pos;
    }

    /**
     * These static accessors let code outside this class read and change the link's private state
     * and the shared counters.
     */
    public static OutputStream getOutputStream(ServerLink conn) {
        return conn.outputStream;
    }

    public static int getLastSendTime() {
        return lastSendTime;
    }

    /**
     * The link argument is ignored; the packet depends only on GameMain state.
     */
    public static byte[] buildDataPacketFor(ServerLink conn) throws IOException {
        return buildDataPacket();
    }

    public static int setSequence(int seq) {
        ServerLink.sequence = seq;
        return seq;
    }

    public static int getSequence() {
        return sequence;
    }

    public static int getFailCount() {
        return failCount;
    }

    public static int incrementFailCount() {
        // Returns the count from before the increment.
        return failCount++;
    }

    /**
     * The exception argument is not used.
     */
    public static void onFailure(ServerLink conn, Exception e) {
        conn.onConnectionFailed();
    }

    public static OutputStream setOutputStream(ServerLink conn, OutputStream outputStream) {
        conn.outputStream = outputStream;
        return outputStream;
    }

    public static StreamConnection getConnection(ServerLink conn) {
        return conn.connection;
    }

    public static StreamConnection setConnection(ServerLink conn, StreamConnection connection) {
        conn.connection = connection;
        return connection;
    }

    /**
     * pollServer resets this to 0 before each new frame.
     */
    public static int setReadPos(ServerLink conn, int readPos) {
        conn.readPos = readPos;
        return readPos;
    }

    public static InputStream getInputStream(ServerLink conn) {
        return conn.inputStream;
    }

    public static byte[] getReadBuffer(ServerLink conn) {
        return conn.readBuffer;
    }

    public static byte[] setReadBuffer(ServerLink conn, byte[] readBuffer) {
        conn.readBuffer = readBuffer;
        return readBuffer;
    }

    public static int getReadPos(ServerLink conn) {
        return conn.readPos;
    }

    public static int addReadPos(ServerLink conn, int n) {
        // Returns the new total.
        return conn.readPos += n;
    }

    public static void processIncomingFor(ServerLink conn, byte[] data) {
        conn.processIncoming(data);
    }

    public static int setFailCount(int count) {
        ServerLink.failCount = count;
        return count;
    }

    public static InputStream setInputStream(ServerLink conn, InputStream inputStream) {
        conn.inputStream = inputStream;
        return inputStream;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("o");
    }

    /**
     * Resets the static counters shared by all links; per-link fields are not touched.
     */
    public static void staticSuperCleaningRoutine() {
        lastSendTime = 0;
        failCount = 0;
        loginCount = 0;
        sequence = 0;
    }
}
