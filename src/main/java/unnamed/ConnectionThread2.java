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

/**
 * A new instance is made for each connection attempt, and an instance counts as live only while it
 * is GameMain.netConnection.
 */
public final class ConnectionThread2 extends Thread {

    /**
     * Socket opened by connectProxy; it stays null in HTTP mode.
     */
    private StreamConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Holds the response frame being received and is null between frames; a non-null buffer with
     * no pendingQuery means a complete frame is ready to process.
     */
    private byte[] readBuffer;
    /**
     * Number of bytes of readBuffer filled so far; it is also the offset sent in a resume query.
     */
    private int readPos = 0;
    /**
     * Index into GameMain.hosts or GameMain.proxies of the server now in use; it advances with
     * wraparound after each attempt.
     */
    private int serverIndex;
    /**
     * Index where the rotation began, so run can tell when every proxy has been tried once.
     */
    private int startIndex;
    /**
     * Outcome score for pollServer. It is reset to 0 after every completed pass and raised by 1
     * per IOException; any value of 10 or more (a 204 reply, a 65535 length, a security or other
     * exception, a replaced connection) stops polling.
     */
    private int responseState;
    /**
     * Request body last sent and not yet answered by a length-framed reply; it is kept so the same
     * commands are posted again instead of being rebuilt.
     */
    private byte[] pendingPayload;
    /**
     * Resume suffix such as "?pos=300", set when the stream ended before expectedLength bytes
     * arrived; while it is set, pollServer requests the rest of the frame instead of sending
     * commands.
     */
    private String pendingQuery;
    /**
     * Length of the current frame, taken from the two-byte response header after removing xorKey.
     */
    private int expectedLength;
    /**
     * GameMain.frameCount at the last send; because it is static, the idle timer carries over when
     * a new connection thread replaces this one.
     */
    private static int lastSendTime;
    /**
     * Number of automatic logins done by retryLogin, compared against the limit taken from
     * autoConnectHosts.
     */
    private static int loginCount;
    /**
     * Count of consecutive socket-mode failures; once it reaches 5, onConnectionFailed stops
     * starting new socket threads.
     */
    private static int failCount;
    /**
     * Only stored and returned by the accessors below.
     */
    private static int sequence;

    static {
        MultiME.classLoaded("jl");
    }

    public ConnectionThread2() {
    }

    /**
     * Picks the starting server from the clock, so a clock value of 1000 with three hosts starts
     * at index 1. networkMode 0 or 1 then polls over HTTP, while 2 or 3 opens a socket through a
     * proxy.
     */
    public final void run() {
        if (GameMain.networkMode < 2) {
            serverIndex = (int) (System.currentTimeMillis() % GameMain.hosts.length);
            startIndex = serverIndex;
            pollServer();
        }
        else {
            serverIndex = (int) (System.currentTimeMillis() % GameMain.proxies.length);
            startIndex = serverIndex;

            // Tries each proxy once in a ring from startIndex. With 4 proxies starting at 2 the
            // order is 2, 3, 0, 1, and reaching 2 again means every proxy failed.
            while (!connectProxy()) {
                if (++serverIndex > GameMain.proxies.length - 1) {
                    serverIndex = 0;
                }
                if (serverIndex == startIndex) {
                    // Setting failCount to 5 makes onConnectionFailed skip its socket retry and go
                    // straight to login retry or quit.
                    failCount = 5;
                    onConnectionFailed();
                    return;
                }
            }
            // Reading and writing continue on two threads that are given this connection, and this
            // thread ends here.
            new ReaderThread(this, null).start();
            new WriterThread(this, null).start();
        }
    }

    /**
     * The outer loop makes one attempt per server. The inner loop serves requests until this
     * thread is replaced, an exception occurs or a terminal response breaks out; then the finally
     * block closes what is open, the next host is chosen, and a score of 10 or more ends polling.
     */
    private void pollServer() {
        while (true) {
            String path = GameMain.loginTarget;
            // Anything after '#' in the login target is left out of the URL path.
            if (path.indexOf('#') >= 0) {
                path = path.substring(0, path.indexOf('#'));
            }
            final String hostUrl = "http://" + GameMain.hosts[serverIndex] + "/" + path;
            final String host = GameMain.hosts[serverIndex];
            // Even networkMode sends requests to a fixed gateway address and names the real host
            // in the X-Online-Host header; odd networkMode requests the host directly.
            final String relayUrl = "http://10.0.0.172:80/" + path;
            HttpConnection httpConnection = null;
            byte firstByte = 0;
            int responseCode;
            try {
                while (GameMain.netConnection == this) {
                    // A frame that was cut short is resumed first: the same page is requested with
                    // the ?pos query and no body, and readChunk appends to readBuffer from
                    // readPos.
                    if (pendingQuery != null) {
                        if (GameMain.networkMode % 2 == 0) {
                            final String url = relayUrl + "/" + GameMain.pageName + ".jsp" + pendingQuery;
                            // "sms" addresses are served by SmsConnection instead of Connector
                            final SmsConnection smsConnection = new SmsConnection();
                            final Connection opened = url.startsWith("sms") ? smsConnection : Connector.open(url, Connector.READ_WRITE, true);
                            httpConnection = (HttpConnection) opened;
                            httpConnection.setRequestProperty("X-Online-Host", host);
                        }
                        else {
                            final String url = hostUrl + "/" + GameMain.pageName + ".jsp" + pendingQuery;
                            final SmsConnection smsConnection = new SmsConnection();
                            final Connection opened = url.startsWith("sms") ? smsConnection : Connector.open(url, Connector.READ_WRITE, true);
                            httpConnection = (HttpConnection) opened;
                        }
                        configureHttp(httpConnection);
                        // A code of 300 or more leaves readBuffer as it is, so the pass ends and
                        // the resume is tried again after 150 ms.
                        if ((responseCode = httpConnection.getResponseCode()) < 300) {
                            // The score of 204 ends polling on the next check.
                            if (responseCode == HttpConnection.HTTP_NO_CONTENT) {
                                responseState = HttpConnection.HTTP_NO_CONTENT;
                                break;
                            }
                            else {
                                inputStream = httpConnection.openDataInputStream();
                                readChunk(inputStream);
                            }
                        }
                    }
                    else if (GameMain.frameCount - lastSendTime >= 13 || pendingPayload == null && GameMain.outgoingCommands.size() > 0) {
                        lastSendTime = GameMain.frameCount;
                        if (GameMain.networkMode % 2 == 0) {
                            final String url = relayUrl + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
                            final SmsConnection smsConnection = new SmsConnection();
                            final Connection opened = url.startsWith("sms") ? smsConnection : Connector.open(url, Connector.READ_WRITE, true);
                            httpConnection = (HttpConnection) opened;
                            httpConnection.setRequestProperty("X-Online-Host", host);
                        }
                        else {
                            final String url = hostUrl + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
                            final SmsConnection smsConnection = new SmsConnection();
                            final Connection opened = url.startsWith("sms") ? smsConnection : Connector.open(url, Connector.READ_WRITE, true);
                            httpConnection = (HttpConnection) opened;
                            MultiME.out.println("server = " + hostUrl + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter);
                        }
                        configureHttp(httpConnection);
                        // the commands of a payload left the queue when it was built: it goes again until a frame answers it
                        if (pendingPayload == null) {
                            pendingPayload = buildRequestPacket();
                        }
                        // The header must be set before the output stream is opened, because a
                        // MIDP HttpConnection accepts request properties only before it connects.
                        httpConnection.setRequestProperty("Content-Length", "" + pendingPayload.length);
                        outputStream = httpConnection.openDataOutputStream();
                        outputStream.write(pendingPayload);
                        outputStream.close();
                        outputStream = null;
                        if ((responseCode = httpConnection.getResponseCode()) == HttpConnection.HTTP_NO_CONTENT) {
                            responseState = HttpConnection.HTTP_NO_CONTENT;
                            break;
                        }
                        else {
                            // The connection is dropped and, after 150 ms, the next pass starts at
                            // once, skipping the shared cleanup; pendingPayload is kept so the
                            // same body is posted again.
                            if (responseCode >= 300) {
                                httpConnection.close();
                                httpConnection = null;
                                Thread.sleep(150L);
                                continue;
                            }
                            inputStream = httpConnection.openDataInputStream();
                            firstByte = (byte) inputStream.read();
                            // The frame length is a little-endian 16-bit value XORed with xorKey;
                            // for bytes 0x10 0x02 and an xorKey of 0, the frame is 0x0210 = 528
                            // bytes.
                            int frameLen = (firstByte & 0xFF) + ((inputStream.read() & 0xFF) << 8);
                            frameLen ^= GameMain.xorKey;
                            // the response starts with "<?" instead of a length header
                            if (GameMain.xorKey == 0 && firstByte == '<' && frameLen == 16188) {
                                // Setting lastSendTime to -100 makes the 13-frame test pass at
                                // once, so the kept payload is sent again without waiting. The
                                // score of 1 stays, because the reset at the end of the pass is
                                // skipped.
                                lastSendTime = -100;
                                responseState = 1;
                                inputStream.close();
                                inputStream = null;
                                httpConnection.close();
                                httpConnection = null;
                                continue;
                            }
                            // A decoded length of 65535 gives a score of 11, which ends polling
                            // and leads to onConnectionFailed.
                            if (frameLen == 65535) {
                                responseState = 11;
                                break;
                            }
                            else {
                                // Only a length-framed reply clears pendingPayload, so the next
                                // send builds a fresh packet from the queue.
                                pendingPayload = null;
                                expectedLength = frameLen;
                                readBuffer = new byte[frameLen];
                                readPos = 0;
                                readChunk(inputStream);
                            }
                        }
                    }

                    // The frame is processed only when readChunk filled it completely; a partial
                    // frame stays in readBuffer for the resume request.
                    if (readBuffer != null && pendingQuery == null) {
                        // processFrame gets the frame and its first header byte before
                        // processIncoming parses the records and advances snCounter.
                        GameMain.processFrame(readBuffer, firstByte);
                        processIncoming(readBuffer);
                        readBuffer = null;
                        readPos = 0;
                    }

                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }

                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }

                    if (httpConnection != null) {
                        httpConnection.close();
                        httpConnection = null;
                    }

                    // Reaching this point means the pass completed, so earlier IOException counts
                    // are cleared and only back-to-back failures add up to 10.
                    responseState = 0;
                    Thread.sleep(150L);
                }
                // A replaced connection ends with a score of 100; onConnectionFailed then only
                // closes streams, because this is no longer GameMain.netConnection.
                if (GameMain.netConnection != this) {
                    responseState = 100;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // Each IOException moves on to the next host, and ten in a row without a completed
                // pass end polling.
                ++responseState;
            }
            catch (SecurityException e) {
                e.printStackTrace();
                // The score is never negative here, so adding 12 always reaches the limit and a
                // SecurityException ends polling after one attempt.
                responseState += 12;
            }
            catch (Exception e) {
                e.printStackTrace();
                responseState = 13;
            }
            finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                }
                catch (Exception ex) {
                }

                try {
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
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
            // The host rotates after every exit from the inner loop, including a deliberate stop.
            if (++serverIndex == GameMain.hosts.length) {
                serverIndex = 0;
            }
            if (responseState >= 10) {
                break;
            }
        }
        onConnectionFailed();
    }

    /**
     * Builds the HTTP request body. It writes two header bytes, then queued commands as UTF-8
     * lines, removing each from the queue as it is taken, then scrambles the header and body as
     * below.
     */
    private static byte[] buildRequestPacket() throws IOException {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0);
        stream.write(0);
        int pendingCount = GameMain.outgoingCommands.size();
        // pendingCount limits the batch to the commands queued at the start, even if more arrive
        // during the loop.
        while (pendingCount > 0 && GameMain.outgoingCommands.size() > 0) {
            final String text = (String) GameMain.outgoingCommands.elementAt(0);
            final byte[] bytes = text.getBytes("UTF-8");
            // A command that would take the packet past 512 bytes ends the batch and stays at the
            // head of the queue for the next packet; its newline is not counted in this test.
            if (stream.size() + bytes.length > 512) {
                break;
            }
            stream.write(bytes);
            stream.write(10);
            MultiME.out.println("send: " + text);
            --pendingCount;
            GameMain.outgoingCommands.removeElementAt(0);
        }
        byte[] data = stream.toByteArray();
        stream.close();
        // The header is the body length XOR (xorKey + snCounter), stored little-endian; 20 body
        // bytes with an xorKey of 0 and an snCounter of 3 give 20 ^ 3 = 23, written as the bytes
        // 23 and 0.
        int header = (data.length - 2) ^ (GameMain.xorKey + (int) GameMain.snCounter);
        data[0] = (byte) (header & 0xFF);
        data[1] = (byte) (header >> 8 & 0xFF);
        // Each body byte is XORed with the encoded byte before it, starting from the low header
        // byte. With header byte 23 and body 'a' (97), the first body byte becomes 97 ^ 23 = 118,
        // and the next byte is XORed with 118.
        int prev = data[0];
        for (int i = 2; i < data.length; ++i) {
            int value = data[i];
            value ^= prev;
            prev = (data[i] = (byte) value);
        }
        // A send counts as activity for the 13-frame poll timer.
        lastSendTime = GameMain.frameCount;
        return data;
    }

    /**
     * Fills readBuffer from readPos toward expectedLength in pieces of at most 128 bytes and
     * returns the new readPos; readBuffer and expectedLength must be set first.
     */
    private int readChunk(final InputStream stream) throws IOException {
        while (readPos < expectedLength) {
            final int chunk = (expectedLength - readPos > 128) ? 128 : (expectedLength - readPos);
            final int read = stream.read(readBuffer, readPos, chunk);
            // When the stream ends before the frame is complete, the offset is recorded as a
            // resume query; 300 of 528 bytes gives "?pos=300".
            if (read < 0) {
                pendingQuery = "?pos=" + readPos;
                break;
            }
            readPos += read;
        }
        // pendingQuery is cleared only when the buffer is full, so a resumed read that finishes
        // the frame lets pollServer process it.
        if (readPos >= readBuffer.length) {
            pendingQuery = null;
        }
        return readPos;
    }

    /**
     * Every request is a no-cache POST of raw bytes that asks the server to close the connection
     * after the reply; this must run before the body or the response code is touched.
     */
    private static void configureHttp(final HttpConnection httpConnection) throws IOException {
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("Connection", "close");
        httpConnection.setRequestProperty("Pragma", "no-cache");
        httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
        httpConnection.setRequestProperty("accept", "*/*");
    }

    /**
     * Opens the socket for the proxy at serverIndex and sends the login target and the handshake.
     * On any exception it closes everything and returns false, so run moves on to the next proxy.
     */
    private boolean connectProxy() {
        try {
            // Mode 3 reaches the proxy through a fixed gateway with an HTTP CONNECT tunnel; other
            // modes open the proxy address directly.
            if (GameMain.networkMode == 3) {
                final String proxyUrl = "socket://10.0.0.172:80";
                final SmsConnection smsConnection = new SmsConnection();
                final Connection opened = proxyUrl.startsWith("sms") ? smsConnection : Connector.open(proxyUrl);
                connection = (StreamConnection) opened;
                outputStream = connection.openOutputStream();
                inputStream = connection.openInputStream();
                final String connectRequest = "CONNECT " + GameMain.proxies[serverIndex] + " HTTP/1.1\r\n\r\n";
                outputStream.write(connectRequest.getBytes());
                outputStream.flush();
                int available;
                // the first byte of the reply; none when the gateway closed the tunnel
                if (inputStream.read() < 0) {
                    throw new IOException("tunnel closed");
                }
                // After the first byte, the loop waits in 50 ms steps until more reply bytes are
                // buffered, then reads them into a throwaway array, so the tunnel reply never
                // reaches the game reader.
                while ((available = inputStream.available()) <= 0) {
                    sleep(50L);
                }
                inputStream.read(new byte[available]);
            }
            else {
                MultiME.out.println("proxy " + GameMain.proxies[serverIndex]);
                final String proxyUrl = "socket://" + GameMain.proxies[serverIndex];
                final SmsConnection smsConnection = new SmsConnection();
                final Connection opened = proxyUrl.startsWith("sms") ? smsConnection : Connector.open(proxyUrl);
                connection = (StreamConnection) opened;
                outputStream = connection.openOutputStream();
                inputStream = connection.openInputStream();
            }

            String path = GameMain.loginTarget;

            if (path.indexOf('#') >= 0) {
                path = path.substring(0, path.indexOf('#'));
            }
            MultiME.out.println("city " + path);
            // This line ends with a single newline, unlike the tunnel request's CRLF pair.
            final String connectLine = "CONNECT " + path + "\n";

            outputStream.write(connectLine.getBytes());
            outputStream.flush();

            // The seed restarts at 0 for each new socket, so the shift values in buildDataPacket
            // start over for this session.
            GameMain.seed = 0;
            outputStream.write(buildHandshake());
            outputStream.flush();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            closeStreams();
            return false;
        }
    }

    /**
     * Builds the first socket packet: a fixed marker and tag, followed by the page name and the
     * stored cookie bytes when pageName has two or more characters.
     */
    private static byte[] buildHandshake() throws IOException {
        // An empty cookie list gets a new 4-byte array, so firstElement below always finds an
        // entry.
        if (GameMain.cookies.size() == 0) {
            byte[] initial = new byte[4];
            GameMain.cookies.addElement(initial);
        }
        // Removing from the front keeps only the most recently added cookie.
        while (GameMain.cookies.size() > 1) {
            GameMain.cookies.removeElementAt(0);
        }
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write('\u0080');
        stream.write('^');

        // A page name shorter than two characters marks the packet with "xx" and sends no page
        // name or cookie; longer names use "rr".
        if (GameMain.pageName.length() < 2) {
            stream.write('x');
            stream.write('x');
        }
        else {
            stream.write('r');
            stream.write('r');
        }

        stream.write('\u0080');
        stream.write("kawa".getBytes());
        stream.write('\n');
        if (GameMain.pageName.length() > 1) {
            stream.write(GameMain.pageName.getBytes());
            stream.write('\n');
            stream.write((byte[]) GameMain.cookies.firstElement());
        }
        byte[] result = stream.toByteArray();
        stream.close();
        return result;
    }

    /**
     * Called when a connection gives up; only the thread that is still GameMain.netConnection
     * decides what happens next.
     */
    private void onConnectionFailed() {
        GameMain.chat.isLoggedIn = false;
        closeStreams();
        if (GameMain.netConnection == this) {
            // Socket modes get up to five fresh threads through the shared failCount; HTTP modes
            // go straight to login retry or quit.
            if (failCount < 5 && GameMain.networkMode > 1) {
                ++failCount;
                MultiME.out.println("socketFail " + failCount);
                (GameMain.netConnection = new ConnectionThread2()).start();
            }
            else if (GameMain.chat.autoConnectHosts != null) {
                // With an auto-connect setting, a notice prompt is queued and retryLogin waits and
                // reconnects.
                GameMain.commandQueue.addElement("<pmg(c:[]\u786e\u5b9a|[\u001b<quitgame]\u9000\u51fa)>\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
                retryLogin();
            }
            else {
                // Without auto-connect the session ends: quitCode becomes -1, netConnection is
                // cleared, and a prompt whose button sends quitgame is queued.
                GameMain.quitCode = -1;
                GameMain.netConnection = null;
                GameMain.commandQueue.addElement("<pmg(c:[\u001b<quitgame]\u786e\u5b9a|)>\u8fde\u63a5\u4e2d\u65ad\uff0c\u9000\u51fa\u7a0b\u5e8f\u3002");
            }
        }
    }

    /**
     * Reconnects through GameMain.connect using autoConnectHosts, where entry 0 is the target,
     * entry 1 a wait in seconds and entry 2 the highest login count; it returns true when the
     * limit stopped it.
     */
    private static boolean retryLogin() {
        final int maxLogins = Integer.parseInt(GameMain.chat.autoConnectHosts[2]);
        // At the limit, queued outgoing commands are dropped and a notice is queued instead of
        // reconnecting.
        if (loginCount >= maxLogins) {
            GameMain.outgoingCommands.removeAllElements();
            GameMain.commandQueue.addElement("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1\uff0c\u8bf7\u7535\u8bdd\u8054\u7cfb\u5ba2\u670d\uff0c\u786e\u8ba4\u5f53\u524d\u6b64\u670d\u6b64\u7ebf\u662f\u5426\u6b63\u5728\u7ef4\u62a4\uff0c\u6216\u8005\u786e\u8ba4\u672c\u673a\u7684\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\u3002");
            return true;
        }
        try {
            // Seconds become 150 ms ticks: 3 seconds gives 3000 / 150 = 20, so the loop polls
            // every 150 ms until frameCount is 20 past lastSendTime. A value that fails to parse
            // skips the wait.
            final int waitTicks = Integer.parseInt(GameMain.chat.autoConnectHosts[1]) * 1000 / 150;
            while (GameMain.frameCount - lastSendTime < waitTicks) {
                Thread.sleep(150L);
            }
        }
        catch (Exception ex) {
        }
        // netConnection is cleared before connect, so this failing thread no longer counts as
        // current.
        GameMain.netConnection = null;
        GameMain.connect(GameMain.chat.autoConnectHosts[0]);
        ++loginCount;
        return false;
    }

    /**
     * Closes the socket, then its output and input streams, setting each to null; exceptions are
     * ignored.
     */
    private void closeStreams() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Builds a socket-mode packet. It writes the cookie bytes as they are, two length bytes, then
     * the same UTF-8 command batch as buildRequestPacket, and returns null when there is nothing
     * to send.
     */
    private static byte[] buildDataPacket() throws IOException {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (GameMain.cookies.size() > 1) {
            GameMain.cookies.removeElementAt(0);
        }
        final byte[] sessionKey = (byte[]) GameMain.cookies.firstElement();
        stream.write(sessionKey);
        stream.write(0);
        stream.write(0);
        int pendingCount = GameMain.outgoingCommands.size();
        while (pendingCount > 0 && GameMain.outgoingCommands.size() > 0) {
            final String text = (String) GameMain.outgoingCommands.elementAt(0);
            final byte[] bytes = text.getBytes("UTF-8");
            if (stream.size() + bytes.length > 512) {
                break;
            }
            stream.write(bytes);
            stream.write(10);
            MultiME.out.println("send: " + text);
            --pendingCount;
            GameMain.outgoingCommands.removeElementAt(0);
        }
        byte[] packet = stream.toByteArray();
        stream.close();
        // The null return still updates lastSendTime, so the caller's idle timer restarts even
        // though nothing goes out.
        if (packet.length == 6 && packet[0] == 0 && packet[1] == 0 && packet[2] == 0 && packet[3] == 0 && packet[4] == 0 && packet[5] == 0) {
            lastSendTime = GameMain.frameCount;
            return null;
        }
        // The seed advances one linear congruential step per packet, and the int multiply wraps on
        // overflow.
        GameMain.seed = GameMain.seed * 214013 + 2531011;
        // + binds before &, so the shift is (bits 16 to 19 of seed plus the first cookie byte) &
        // 0xF, a value from 0 to 15.
        final int shift = ((GameMain.seed & 0xF0000) >>> 16) + sessionKey[0] & 0xF;
        int len = packet.length - 6;
        // Rotates the body length right by shift within 16 bits. A length of 10 with a shift of 2
        // gives 0x8002, written as the bytes 0x02 and 0x80; a shift of 0 leaves the length
        // unchanged.
        len = (len << 16 - shift | len >>> shift);
        packet[4] = (byte) (len & 0xFF);
        packet[5] = (byte) (len >> 8 & 0xFF);
        // The same chained XOR as buildRequestPacket, seeded by the low length byte; the cookie
        // bytes are not encoded.
        int prev = packet[4];
        for (int i = 6; i < packet.length; ++i) {
            int value = packet[i];
            value ^= prev;
            prev = (packet[i] = (byte) value);
        }
        lastSendTime = GameMain.frameCount;
        return packet;
    }

    /**
     * Splits a complete frame into records and either queues each on GameMain.commandQueue or
     * routes it to the reader for maps, images, channel entries or pilot maps; snCounter advances
     * once per frame.
     */
    private void processIncoming(final byte[] data) {
        int pos = 0;
        // Fewer than three bytes left at the end are never read as a record.
        while (pos < data.length - 2) {
            // A first byte from 0 to 8 marks a binary record whose third byte picks its reader.
            // Each reader returns where the next record starts, or data.length to stop.
            if (data[pos] >= 0 && data[pos] <= 8) {
                if (data[pos + 2] == 127) {
                    pos = readMap(data, pos + 3);
                }
                else if (data[pos + 2] == 126) {
                    pos = readImage(data, pos + 3);
                }
                else if (data[pos + 2] == 125) {
                    pos = readChannelPush(data, pos + 3);
                }
                else if (data[pos + 2] == 124) {
                    pos = readPilotMap(data, pos + 3);
                }
                else {
                    // Other binary records carry a big-endian length in their first two bytes that
                    // leaves those bytes out. The bytes 0x01 0x04 give 256 + 4 + 2 = 262, and the
                    // whole record, length included, is queued as a byte array.
                    final int msgLen = data[pos] * 256 + (data[pos + 1] & 0xFF) + 2;
                    // A record that runs past the end of the frame stops parsing of the rest of
                    // the frame.
                    if (pos + msgLen > data.length) {
                        break;
                    }
                    final byte[] msg = new byte[msgLen];
                    System.arraycopy(data, pos, msg, 0, msgLen);
                    GameMain.commandQueue.addElement(msg);
                    pos += msgLen;
                }
            }
            else {
                // Otherwise the record is a text line ending at the next newline byte.
                int scan = pos;
                while (scan < data.length) {
                    if (data[scan] == 10) {
                        // In this branch the first byte is negative. Lines starting with 0x80 to
                        // 0xBF or 0xF0 to 0xFF, outside the two- and three-byte UTF-8 lead range,
                        // are skipped without being queued.
                        if ((data[pos] > -17 || data[pos] < -64) && data[pos] <= 8) {
                            ++scan;
                            break;
                        }
                        final byte[] lineBytes = new byte[scan - pos];
                        System.arraycopy(data, pos, lineBytes, 0, lineBytes.length);
                        String text;
                        try {
                            text = new String(lineBytes, "UTF-8");
                        }
                        catch (Exception ex) {
                            // Falls back to the platform default encoding if UTF-8 decoding
                            // throws.
                            text = new String(lineBytes);
                        }
                        final StringBuffer buffer = new StringBuffer(text);
                        // Removes characters below '\n' (codes 0 to 9); trim then drops
                        // surrounding spaces and control characters.
                        for (int i = 0; i < buffer.length(); ) {
                            if (buffer.charAt(i) < '\n') {
                                buffer.deleteCharAt(i);
                            }
                            else {
                                ++i;
                            }
                        }
                        text = buffer.toString();
                        MultiME.out.println("received:" + text);
                        GameMain.commandQueue.addElement(text.trim());
                        ++scan;
                        break;
                    }
                    else {
                        ++scan;
                    }
                }
                pos = scan;
                // Text with no final newline is dropped and parsing ends.
                if (scan >= data.length) {
                    break;
                }
            }
        }
        // snCounter feeds the next request's sn query and header key.
        ++GameMain.snCounter;
    }

    /**
     * Reads a zero-terminated name, a two-byte little-endian length and the image bytes, decodes
     * the image into GameMain.images, and returns the index after the image.
     */
    private static int readImage(final byte[] data, int pos) {
        int end = pos;
        while (end < data.length && data[end] != 0) {
            ++end;
        }
        // A one-byte name clears the whole image table, and the returned index is the name's
        // terminator.
        if (end == pos + 1) {
            GameMain.images.clear();
            return end;
        }
        // When the two length bytes after the terminator are not inside the frame, data.length is
        // returned and the rest of the frame is skipped.
        if (end + 2 >= data.length) {
            return data.length;
        }
        final byte[] nameBytes = new byte[end - pos];
        System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
        final String name = new String(nameBytes);
        ++end;
        final int imgLen = (data[end] & 0xFF) + ((data[end + 1] & 0xFF) << 8);
        end += 2;
        // A stated length longer than the bytes left also skips the rest of the frame.
        if (imgLen > data.length - end) {
            return data.length;
        }
        GameMain.images.put(name, Image.createImage(data, end, imgLen));
        return end + imgLen;
    }

    /**
     * Uses the same layout as readImage, replacing GameMain.mapName and GameMain.mapData with the
     * name and a copy of the bytes.
     */
    private static int readMap(final byte[] data, int pos) {
        int end;
        for (end = pos; end < data.length && data[end] != 0; ++end) {
        }
        if (end + 2 >= data.length) {
            return data.length;
        }
        final byte[] nameBytes = new byte[end - pos];
        System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
        GameMain.mapName = new String(nameBytes);
        ++end;
        final int len = (data[end] & 0xFF) + ((data[end + 1] & 0xFF) << 8);
        end += 2;
        if (len > data.length - end) {
            return data.length;
        }
        final byte[] mapBytes = new byte[len];
        System.arraycopy(data, end, mapBytes, 0, len);
        GameMain.mapData = mapBytes;
        end += len;
        MultiME.out.println("pushed map " + GameMain.mapName + "(" + len + ")");
        return end;
    }

    /**
     * Reads a count byte, then that many entries, each a little-endian length, a little-endian
     * channel id and a payload. Each entry is stored through Npc.rememberEntry under the id's
     * decimal string, and Npc.missingName is cleared afterwards.
     */
    private static int readChannelPush(final byte[] data, int pos) {
        if (pos >= data.length) {
            return data.length;
        }
        // The count is a signed byte, so values above 127 read as negative and no entries are
        // taken.
        final int count = data[pos];
        ++pos;
        for (int i = 0; i < count; ++i) {
            // Each entry needs its 4 header bytes: 03 00 2A 00 followed by 3 payload bytes stores
            // channel "42" and advances pos by 7.
            if (pos + 4 > data.length) {
                pos = data.length;
                break;
            }
            final int len = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
            if (len > data.length - pos - 4) {
                pos = data.length;
                break;
            }
            final int channelId = (data[pos + 2] & 0xFF) + ((data[pos + 3] & 0xFF) << 8);
            final String channel = "" + channelId;
            final byte[] payload = new byte[len];
            System.arraycopy(data, pos + 4, payload, 0, len);
            pos += len + 4;
            Npc.rememberEntry(channel, payload);
            MultiME.out.println("pushed ch " + channel);
        }
        Npc.missingName = null;
        return pos;
    }

    /**
     * Layout: a zero-terminated name, little-endian 16-bit start and target ids, two key bytes, a
     * little-endian map length and the map bytes, loaded into a new PilotMap through loadMap.
     */
    private static int readPilotMap(final byte[] data, int pos) {
        PilotMap map = new PilotMap();
        int end;
        for (end = pos; end < data.length && data[end] != 0; ++end) {
        }
        // The eight fixed bytes after the terminator must lie inside the frame.
        if (end + 8 >= data.length) {
            return data.length;
        }
        final byte[] nameBytes = new byte[end - pos];
        System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
        final String pilotName = new String(nameBytes);
        map.mapName = pilotName;
        ++end;
        final int startId = (data[end] & 0xFF) + ((data[end + 1] & 0xFF) << 8);
        final int targetId = (data[end + 2] & 0xFF) + ((data[end + 3] & 0xFF) << 8);
        map.key = new byte[2];
        map.key[0] = data[end + 4];
        map.key[1] = data[end + 5];
        end += 6;
        final int mapLen = (data[end] & 0xFF) + ((data[end + 1] & 0xFF) << 8);
        end += 2;
        if (mapLen > data.length - end) {
            return data.length;
        }
        final byte[] mapBytes = new byte[mapLen];
        System.arraycopy(data, end, mapBytes, 0, mapLen);
        if (!map.loadMap(mapBytes, startId, targetId)) {
            map = null;
        }
        end += mapLen;
        MultiME.out.println("got pilot map " + pilotName + "(" + mapLen + ")");
        return end;
    }

    /**
     * The static accessors from here on read or write this connection's fields and the shared
     * counters; each setter returns the value it stored.
     */
    public static OutputStream getOutputStream(ConnectionThread2 conn) {
        return conn.outputStream;
    }

    public static int getLastSendTime() {
        return lastSendTime;
    }

    /**
     * Builds the socket-mode packet; the connection argument is not consulted.
     */
    public static byte[] buildDataPacketFor(ConnectionThread2 conn) throws IOException {
        return buildDataPacket();
    }

    public static int setSequence(int seq) {
        return sequence = seq;
    }

    public static int getSequence() {
        return sequence;
    }

    public static int getFailCount() {
        return failCount;
    }

    /**
     * Returns the count from before the increment.
     */
    public static int incrementFailCount() {
        return failCount++;
    }

    /**
     * The exception argument is not used; this runs the instance's failure handling.
     */
    public static void onFailure(ConnectionThread2 conn, Exception e) {
        conn.onConnectionFailed();
    }

    public static OutputStream setOutputStream(ConnectionThread2 conn, OutputStream outputStream) {
        return conn.outputStream = outputStream;
    }

    public static StreamConnection getConnection(ConnectionThread2 conn) {
        return conn.connection;
    }

    public static StreamConnection setConnection(ConnectionThread2 conn, StreamConnection connection) {
        return conn.connection = connection;
    }

    public static int setReadPos(ConnectionThread2 conn, int readPos) {
        return conn.readPos = readPos;
    }

    public static InputStream getInputStream(ConnectionThread2 conn) {
        return conn.inputStream;
    }

    public static byte[] getReadBuffer(ConnectionThread2 conn) {
        return conn.readBuffer;
    }

    public static byte[] setReadBuffer(ConnectionThread2 conn, byte[] readBuffer) {
        return conn.readBuffer = readBuffer;
    }

    public static int getReadPos(ConnectionThread2 conn) {
        return conn.readPos;
    }

    public static int addReadPos(ConnectionThread2 conn, int n) {
        return conn.readPos += n;
    }

    public static void processIncomingFor(ConnectionThread2 conn, byte[] data) {
        conn.processIncoming(data);
    }

    public static int setFailCount(int count) {
        return failCount = count;
    }

    public static InputStream setInputStream(ConnectionThread2 conn, InputStream inputStream) {
        return conn.inputStream = inputStream;
    }

    /**
     * Repeats the class-loaded notice made by the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jl");
    }

    /**
     * Resets the shared static counters and leaves per-instance fields untouched.
     */
    public static void staticSuperCleaningRoutine() {
        lastSendTime = 0;
        failCount = 0;
        loginCount = 0;
        sequence = 0;
    }
}
