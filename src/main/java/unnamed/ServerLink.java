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
    private InputStream inputStream;
    private OutputStream outputStream;
    private StreamConnection connection;
    private byte[] readBuffer;
    private int readPos = 0;
    private int startIndex;
    private int serverIndex;
    private static int lastSendTime;
    private int responseState;
    private byte[] pendingPayload;
    private String pendingQuery;
    private int expectedLength;
    private static int failCount;
    private static int loginCount;
    private static int sequence;

    static {
        MultiME.classLoaded("o");
    }

    public final void run() {
        if (GameMain.networkMode < 2) {
            this.serverIndex = (int) (System.currentTimeMillis() % (long) GameMain.hosts.length);
            this.startIndex = this.serverIndex;
            this.pollServer();
            return;
        }
        this.serverIndex = (int) (System.currentTimeMillis() % (long) GameMain.proxies.length);
        this.startIndex = this.serverIndex;
        // Try each socket host in turn until a tunnel opens
        while (!this.connectProxy()) {
            ++this.serverIndex;
            if (this.serverIndex > GameMain.proxies.length - 1) {
                this.serverIndex = 0;
            }
            if (this.serverIndex != this.startIndex) continue;
            failCount = 5;
            this.onConnectionFailed();
            return;
        }
        ConnectionReader reader = new ConnectionReader(this, null);
        reader.start();
        ConnectionWriter writer = new ConnectionWriter(this, null);
        writer.start();
    }

    // HTTP polling transport, used when the network mode is below 2
    private void pollServer() {
        while (true) {
            String s = GameMain.loginTarget;
            if (s.indexOf('#') >= 0) {
                s = s.substring(0, s.indexOf('#'));
            }
            String s2 = "http://" + GameMain.hosts[this.serverIndex] + "/" + s;
            String string = GameMain.hosts[this.serverIndex];
            String s3 = "http://10.0.0.172:80" + "/" + s;
            HttpConnection httpConnection = null;
            byte b2 = 0;
            boolean linkReplaced = false;
            try {
                while (true) {
                    request: {
                        if (GameMain.netConnection != this) {
                            break request;
                        }
                        int httpResponseCode;
                        String string3;
                        SmsConnection smsConnection;
                        Connection opened;
                        if (this.pendingQuery != null) {
                            // Even modes go through the gateway and name the real host in X-Online-Host
                            if (GameMain.networkMode % 2 == 0) {
                                string3 = s3 + "/" + GameMain.pageName + ".jsp" + this.pendingQuery;
                                smsConnection = new SmsConnection();
                                if (string3.startsWith("sms")) {
                                    opened = smsConnection;
                                } else {
                                    opened = Connector.open(string3, 3, true);
                                }
                                httpConnection = (HttpConnection) opened;
                                httpConnection.setRequestProperty("X-Online-Host", string);
                            } else {
                                string3 = s2 + "/" + GameMain.pageName + ".jsp" + this.pendingQuery;
                                smsConnection = new SmsConnection();
                                if (string3.startsWith("sms")) {
                                    opened = smsConnection;
                                } else {
                                    opened = Connector.open(string3, 3, true);
                                }
                                httpConnection = (HttpConnection) opened;
                            }
                            ServerLink.configureHttp(httpConnection);
                            if ((httpResponseCode = httpConnection.getResponseCode()) < 300) {
                                if (httpResponseCode == 204) {
                                    this.responseState = 204;
                                    break request;
                                }
                                this.inputStream = httpConnection.openDataInputStream();
                                this.readChunk(this.inputStream);
                            }
                        } else if (GameMain.frameCount - ServerLink.lastSendTime >= 13 || GameMain.outgoingCommands.size() > 0) {
                            ServerLink.lastSendTime = GameMain.frameCount;
                            if (GameMain.networkMode % 2 == 0) {
                                string3 = s3 + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
                                smsConnection = new SmsConnection();
                                if (string3.startsWith("sms")) {
                                    opened = smsConnection;
                                } else {
                                    opened = Connector.open(string3, 3, true);
                                }
                                httpConnection = (HttpConnection) opened;
                                httpConnection.setRequestProperty("X-Online-Host", string);
                            } else {
                                string3 = s2 + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
                                smsConnection = new SmsConnection();
                                if (string3.startsWith("sms")) {
                                    opened = smsConnection;
                                } else {
                                    opened = Connector.open(string3, 3, true);
                                }
                                httpConnection = (HttpConnection) opened;
                                MultiME.out.println("server = " + (String) (s2 + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter));
                            }
                            ServerLink.configureHttp(httpConnection);
                            // the commands of a packet left the queue when it was built: it goes again until a frame answers it
                            if (this.pendingPayload == null) {
                                this.pendingPayload = ServerLink.buildRequestPacket();
                            }
                            httpConnection.setRequestProperty("Content-Length", "" + this.pendingPayload.length);
                            this.outputStream = httpConnection.openDataOutputStream();
                            this.outputStream.write(this.pendingPayload);
                            this.outputStream.close();
                            this.outputStream = null;
                            if ((httpResponseCode = httpConnection.getResponseCode()) == 204) {
                                this.responseState = 204;
                                break request;
                            }
                            if (httpResponseCode >= 300) {
                                httpConnection.close();
                                httpConnection = null;
                                Thread.sleep(150);
                                continue;
                            }
                            this.inputStream = httpConnection.openDataInputStream();
                            b2 = (byte) this.inputStream.read();
                            int frameInfo = ((b2 & 0xFF) + ((this.inputStream.read() & 0xFF) << 8)) ^ GameMain.xorKey;

                            // "<?" as the first two bytes means a markup page came back instead of a frame
                            if (GameMain.xorKey == 0 && b2 == '<' && frameInfo == 16188) {
                                ServerLink.lastSendTime = -100;
                                this.responseState = 1;
                                this.inputStream.close();
                                this.inputStream = null;
                                httpConnection.close();
                                httpConnection = null;
                                continue;
                            }
                            if (frameInfo == 65535) {
                                this.responseState = 11;
                                break request;
                            }
                            this.pendingPayload = null;
                            this.expectedLength = frameInfo;
                            this.readBuffer = new byte[frameInfo];
                            ServerLink.setReadPos(this, 0);
                            this.readChunk(this.inputStream);
                        }
                        if (this.readBuffer != null && this.pendingQuery == null) {
                            GameMain.processFrame(this.readBuffer, b2);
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
                        this.responseState = 0;
                        Thread.sleep(150);
                        continue;
                    }
                    if (GameMain.netConnection != this) {
                        this.responseState = 100;
                        linkReplaced = true;
                    }
                    break;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                this.responseState = (int) (this.responseState + 1);
            }
            catch (SecurityException e) {
                e.printStackTrace();
                this.responseState = (int) (this.responseState + 12);
            }
            catch (Exception e) {
                e.printStackTrace();
                this.responseState = 13;
            }
            finally {
                try {
                    if (this.inputStream != null) {
                        this.inputStream.close();
                        this.inputStream = null;
                    }
                }
                catch (Exception var17) {
                }
                try {
                    if (this.outputStream != null) {
                        this.outputStream.close();
                        this.outputStream = null;
                    }
                }
                catch (Exception var18) {
                }
                try {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                }
                catch (Exception var19) {
                }
            }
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
        this.onConnectionFailed();
    }

    // Packs queued commands into one request: a 2-byte length field, then
    // newline-separated commands, each byte XOR-chained with the one before it.
    private static byte[] buildRequestPacket() throws IOException {
        ByteArrayOutputStream packet;
        packet = new ByteArrayOutputStream();
        packet.write(0);
        packet.write(0);
        int n = GameMain.outgoingCommands.size();
        while (n > 0 && GameMain.outgoingCommands.size() > 0) {
            String command = (String) GameMain.outgoingCommands.elementAt(0);
            byte[] bs = command.getBytes("UTF-8");
            if ((packet.size() + bs.length) > 512) break;
            packet.write(bs);
            packet.write(10);
            MultiME.out.println("send: " + command);
            GameMain.outgoingCommands.removeElementAt(0);
            --n;
        }
        byte[] result = packet.toByteArray();
        packet.close();
        int xorKey = result.length - 2 ^ GameMain.xorKey + (int) GameMain.snCounter;
        result[0] = (byte) (xorKey & 0xFF);
        result[1] = (byte) (xorKey >> 8 & 0xFF);
        byte xorState = result[0];
        for (int i = 2; i < result.length; ++i) {
            result[i] = (byte) (result[i] ^ xorState);
            xorState = result[i];
        }
        lastSendTime = GameMain.frameCount;
        return result;
    }

    private int readChunk(InputStream in) throws IOException {
        while (readPos < expectedLength) {
            int n = expectedLength - readPos > 128 ? 128 : expectedLength - readPos;
            int n2 = in.read(readBuffer, readPos, n);
            if (n2 < 0) {
                // Remember where the frame broke off so the next request can resume it
                this.pendingQuery = "?pos=" + this.readPos;
                break;
            }
            this.readPos = (int) (this.readPos + n2);
        }
        if (readPos >= readBuffer.length) {
            this.pendingQuery = null;
        }
        return readPos;
    }

    private static void configureHttp(HttpConnection connection) throws IOException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("accept", "*/*");
    }

    // Opens the socket transport. Mode 3 tunnels through the gateway at
    // 10.0.0.172:80 with an HTTP CONNECT; other modes connect to the host directly.
    // Then the city is requested and the hello packet is sent.
    private boolean connectProxy() {
        try {
            if (GameMain.networkMode == 3) {
                String address = "socket://10.0.0.172:80";
                SmsConnection smsConnection = new SmsConnection();
                Connection opened;
                if (address.startsWith("sms")) {
                    opened = smsConnection;
                } else {
                    opened = Connector.open(address);
                }
                this.connection = (StreamConnection) opened;
                this.outputStream = this.connection.openOutputStream();
                this.inputStream = this.connection.openInputStream();
                String connectReq = "CONNECT " + GameMain.proxies[this.serverIndex] + " HTTP/1.1\r\n\r\n";
                this.outputStream.write(connectReq.getBytes());
                this.outputStream.flush();
                int available;
                // the first byte of the reply; none when the gateway closed the tunnel
                if (this.inputStream.read() < 0) {
                    throw new IOException("tunnel closed");
                }
                while ((available = this.inputStream.available()) <= 0) {
                    Thread.sleep(50);
                }
                this.inputStream.read(new byte[available]);
            } else {
                MultiME.out.println("proxy " + GameMain.proxies[this.serverIndex]);
                String address = "socket://" + GameMain.proxies[this.serverIndex];
                SmsConnection smsConnection = new SmsConnection();
                Connection opened;
                if (address.startsWith("sms")) {
                    opened = smsConnection;
                } else {
                    opened = Connector.open(address);
                }
                this.connection = (StreamConnection) opened;
                this.outputStream = this.connection.openOutputStream();
                this.inputStream = this.connection.openInputStream();
            }
            String string = GameMain.loginTarget;
            if (string.indexOf('#') >= 0) {
                string = string.substring(0, string.indexOf('#'));
            }
            MultiME.out.println("city " + string);
            String connectReq = "CONNECT " + string + "\n";
            this.outputStream.write(connectReq.getBytes());
            this.outputStream.flush();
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
        if (GameMain.cookies.size() == 0) {
            byte[] emptyToken = new byte[]{0, 0, 0, 0};
            GameMain.cookies.addElement(emptyToken);
        }
        while (GameMain.cookies.size() > 1) {
            GameMain.cookies.removeElementAt(0);
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(128);
        packet.write(94);
        if (GameMain.pageName.length() < 2) {
            packet.write(120);
            packet.write(120);
        } else {
            packet.write(114);
            packet.write(114);
        }
        packet.write(128);
        packet.write("kawa".getBytes());
        packet.write(10);
        if (GameMain.pageName.length() > 1) {
            packet.write(GameMain.pageName.getBytes());
            packet.write(10);
            packet.write((byte[]) GameMain.cookies.firstElement());
        }
        byte[] helloPacket = packet.toByteArray();
        packet.close();
        return helloPacket;
    }

    // Closes the link; retries with a fresh link up to five times in socket
    // modes, otherwise reconnects through the stored login data or quits.
    private void onConnectionFailed() {
        GameMain.chat.isLoggedIn = false;
        this.closeStreams();
        if (GameMain.netConnection == this) {
            if (failCount < 5 && GameMain.networkMode > 1) {
                ++failCount;
                MultiME.out.println("socketFail " + failCount);
                GameMain.netConnection = new ServerLink();
                GameMain.netConnection.start();
                return;
            }
            if (GameMain.chat.autoConnectHosts != null) {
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
        int maxAttempts = Integer.parseInt(GameMain.chat.autoConnectHosts[2]);
        if (loginCount >= maxAttempts) {
            GameMain.outgoingCommands.removeAllElements();
            GameMain.commandQueue.addElement("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1\uff0c\u8bf7\u7535\u8bdd\u8054\u7cfb\u5ba2\u670d\uff0c\u786e\u8ba4\u5f53\u524d\u6b64\u670d\u6b64\u7ebf\u662f\u5426\u6b63\u5728\u7ef4\u62a4\uff0c\u6216\u8005\u786e\u8ba4\u672c\u673a\u7684\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\u3002");
            return true;
        }
        try {
            int backoffMs = Integer.parseInt(GameMain.chat.autoConnectHosts[1]) * 1000 / 150;
            while (GameMain.frameCount - ServerLink.lastSendTime < backoffMs) {
                Thread.sleep(150);
            }
        }
        catch (Exception var2) {
        }
        GameMain.netConnection = null;
        GameMain.connect(GameMain.chat.autoConnectHosts[0]);
        ++loginCount;
        return false;
    }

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
        catch (Exception var1_1) {}
    }

    // Socket packet: session token, 2-byte length field, newline-separated commands.
    // The length field is rotated by an amount taken from a linear congruential
    // generator and the payload is XOR-chained from it. Returns null when there
    // is nothing to send.
    private static byte[] buildDataPacket() throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        while (GameMain.cookies.size() > 1) {
            GameMain.cookies.removeElementAt(0);
        }
        byte[] creds = (byte[]) GameMain.cookies.firstElement();
        packet.write(creds);
        packet.write(0);
        packet.write(0);
        int n = GameMain.outgoingCommands.size();
        while (n > 0 && GameMain.outgoingCommands.size() > 0) {
            String command = (String) GameMain.outgoingCommands.elementAt(0);
            byte[] bs = command.getBytes("UTF-8");
            if ((packet.size() + bs.length) > 512) break;
            packet.write(bs);
            packet.write(10);
            MultiME.out.println("send: " + command);
            GameMain.outgoingCommands.removeElementAt(0);
            --n;
        }
        byte[] data = packet.toByteArray();
        packet.close();
        if (data.length == 6 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0 && data[4] == 0 && data[5] == 0) {
            lastSendTime = GameMain.frameCount;
            return null;
        }
        GameMain.seed = GameMain.seed * 214013 + 2531011;
        int idxS = ((GameMain.seed & 983040) >>> 16) + creds[0] & 15;
        int xorKey = (data.length - 6) >>> idxS | data.length - 6 << 16 - idxS;
        data[4] = (byte) (xorKey & 255);
        data[5] = (byte) (xorKey >> 8 & 255);
        byte xorState = data[4];
        for (int i = 6; i < data.length; ++i) {
            data[i] = (byte) (data[i] ^ xorState);
            xorState = data[i];
        }
        lastSendTime = GameMain.frameCount;
        return data;
    }

    // Splits a frame into messages. A first byte outside 0..8 starts a text
    // line ending in '\n'; otherwise the byte at pos+2 tags a map (127),
    // image (126), channel (125) or pilot map (124) record, and anything else
    // is a [LEN16][PAYLOAD] binary message.
    private void processIncoming(byte[] data) {
        int pos = 0;
        while (pos < data.length - 2) {
            if (data[pos] < 0 || data[pos] > 8) {
                int nextDelim = pos;
                while (nextDelim < data.length) {
                    if (data[nextDelim] != 10) {
                        ++nextDelim;
                        continue;
                    }
                    // UTF-8 lead bytes 0xC0..0xEF or plain text
                    if (data[pos] <= -17 && data[pos] >= -64 || data[pos] > 8) {
                        byte[] message = new byte[nextDelim - pos];
                        System.arraycopy(data, pos, message, 0, message.length);
                        String string;
                        try {
                            string = new String(message, "UTF-8");
                        }
                        catch (Exception e) {
                            string = new String(message);
                        }
                        StringBuffer stripped = new StringBuffer(string);
                        int i = 0;
                        while (i < stripped.length()) {
                            if (stripped.charAt(i) < '\n') {
                                stripped.deleteCharAt(i);
                                continue;
                            }
                            ++i;
                        }
                        string = stripped.toString();
                        MultiME.out.println("received:" + string);
                        GameMain.commandQueue.addElement(string.trim());
                    }
                    pos = nextDelim + 1;
                    break;
                }
                if (nextDelim >= data.length) {
                    break;
                }
                continue;
            }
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
            int messageLength = pos + (data[pos] * 256 + (data[pos + 1] & 255) + 2);
            if (messageLength > data.length) break;
            byte[] message = new byte[messageLength - pos];
            System.arraycopy(data, pos, message, 0, message.length);
            GameMain.commandQueue.addElement(message);
            pos = messageLength;
        }
        GameMain.snCounter = (long) (GameMain.snCounter + 1);
    }

    // Image record: [NAME\0][LEN16][IMAGE_BYTES], stored in the image cache.
    // A one-byte name clears the cache instead.
    private static int readImage(byte[] data, int pos) {
        int n = pos;
        byte[] message = null;
        while (n < data.length && data[n] != 0) {
            ++n;
        }
        if (n == pos + 1) {
            GameMain.images.clear();
            pos = n;
        } else {
            int len;
            if (n + 3 > data.length) {
                return data.length;
            }
            message = new byte[n - pos];
            System.arraycopy(data, pos, message, 0, message.length);
            String mapName = new String(message);
            pos = n + 1;
            len = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
            pos += 2;
            if (len > data.length - pos) {
                return data.length;
            }
            GameMain.images.put(mapName, Image.createImage(data, pos, len));
            pos += len;
        }
        return pos;
    }

    // Map record: [NAME\0][LEN16][DATA]; sets the current map name and data.
    private static int readMap(byte[] data, int pos) {
        int n = pos;
        byte[] message = null;
        while (n < data.length && data[n] != 0) {
            ++n;
        }
        if (n + 3 > data.length) {
            return data.length;
        }
        message = new byte[n - pos];
        System.arraycopy(data, pos, message, 0, message.length);
        GameMain.mapName = new String(message);
        pos = n + 1;
        int len = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
        pos += 2;
        if (len > data.length - pos) {
            return data.length;
        }
        message = new byte[len];
        System.arraycopy(data, pos, message, 0, message.length);
        GameMain.mapData = message;
        pos += len;
        MultiME.out.println("pushed map " + GameMain.mapName + "(" + len + ")");
        return pos;
    }

    // Channel record: [COUNT] then [LEN16][CODE16][DATA] per channel.
    private static int readChannelPush(byte[] data, int pos) {
        int n = pos + 1;
        byte channelCount = data[pos];
        for (int i = 0; i < channelCount; ++i) {
            if (n + 4 > data.length) {
                n = data.length;
                break;
            }
            int len = (data[n] & 255) + ((data[n + 1] & 255) << 8);
            int type = (data[n + 2] & 255) + ((data[n + 3] & 255) << 8);
            if (len > data.length - n - 4) {
                n = data.length;
                break;
            }
            String typeStr = "" + type;
            byte[] message = new byte[len];
            System.arraycopy(data, n + 4, message, 0, message.length);
            n += len + 4;
            Npc.rememberEntry(typeStr, message);
            MultiME.out.println("pushed ch " + typeStr);
        }
        Npc.missingName = null;
        return n;
    }

    // Pilot map record: [NAME\0][X16][Y16][2 bytes][LEN16][DATA].
    private static int readPilotMap(byte[] data, int pos) {
        byte[] message = null;
        int n = pos;
        PilotMap pilotMap = new PilotMap();
        while (n < data.length && data[n] != 0) {
            ++n;
        }
        if (n + 9 > data.length) {
            return data.length;
        }
        message = new byte[n - pos];
        System.arraycopy(data, pos, message, 0, message.length);
        pilotMap.mapName = new String(message);
        pos = n + 1;
        int startX = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
        int startY = (data[pos + 2] & 255) + ((data[pos + 3] & 255) << 8);
        pilotMap.key = new byte[2];
        pilotMap.key[0] = data[pos + 4];
        pilotMap.key[1] = data[pos + 5];
        pos += 6;
        int len = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
        pos += 2;
        if (len > data.length - pos) {
            return data.length;
        }
        message = new byte[len];
        System.arraycopy(data, pos, message, 0, message.length);
        if (!pilotMap.loadMap(message, startX, startY)) {
            pilotMap = null;
        }
        pos += len;
        MultiME.out.println("got pilot map " + (pilotMap == null ? null : pilotMap.mapName) + "(" + len + ")");
        return pos;
    }

    public static OutputStream getOutputStream(ServerLink link) {
        return link.outputStream;
    }

    public static int getLastSendTime() {
        return lastSendTime;
    }

    public static byte[] buildDataPacketFor(ServerLink link) throws IOException {
        return buildDataPacket();
    }

    public static int setSequence(int code) {
        ServerLink.sequence = code;
        return code;
    }

    public static int getSequence() {
        return sequence;
    }

    public static int getFailCount() {
        return failCount;
    }

    public static int incrementFailCount() {
        return failCount++;
    }

    public static void onFailure(ServerLink link, Exception e) {
        link.onConnectionFailed();
    }

    public static OutputStream setOutputStream(ServerLink link, OutputStream outputStream) {
        link.outputStream = outputStream;
        return outputStream;
    }

    public static StreamConnection getConnection(ServerLink link) {
        return link.connection;
    }

    public static StreamConnection setConnection(ServerLink link, StreamConnection connection) {
        link.connection = connection;
        return connection;
    }

    public static int setReadPos(ServerLink link, int readPos) {
        link.readPos = readPos;
        return readPos;
    }

    public static InputStream getInputStream(ServerLink link) {
        return link.inputStream;
    }

    public static byte[] getReadBuffer(ServerLink link) {
        return link.readBuffer;
    }

    public static byte[] setReadBuffer(ServerLink link, byte[] readBuffer) {
        link.readBuffer = readBuffer;
        return readBuffer;
    }

    public static int getReadPos(ServerLink link) {
        return link.readPos;
    }

    public static int addReadPos(ServerLink link, int count) {
        return link.readPos += count;
    }

    public static void processIncomingFor(ServerLink link, byte[] data) {
        link.processIncoming(data);
    }

    public static int setFailCount(int count) {
        ServerLink.failCount = count;
        return count;
    }

    public static InputStream setInputStream(ServerLink link, InputStream inputStream) {
        link.inputStream = inputStream;
        return inputStream;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("o");
    }

    public static void staticSuperCleaningRoutine() {
        lastSendTime = 0;
        failCount = 0;
        loginCount = 0;
        sequence = 0;
    }
}
