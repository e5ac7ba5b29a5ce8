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

public final class ConnectionThread2 extends Thread {

    private StreamConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;
    private byte[] readBuffer;
    private int readPos = 0;
    private int serverIndex;
    private int startIndex;
    private int responseState;
    private byte[] pendingPayload;
    private String pendingQuery;
    private int expectedLength;
    private static int lastSendTime;
    private static int loginCount;
    private static int failCount;
    private static int sequence;

    static {
        MultiME.classLoaded("jl");
    }

    public ConnectionThread2() {
    }

    public final void run() {
        if (GameMain.networkMode < 2) {
            serverIndex = (int) (System.currentTimeMillis() % GameMain.hosts.length);
            startIndex = serverIndex;
            pollServer();
        }
        else {
            serverIndex = (int) (System.currentTimeMillis() % GameMain.proxies.length);
            startIndex = serverIndex;

            while (!connectProxy()) {
                if (++serverIndex > GameMain.proxies.length - 1) {
                    serverIndex = 0;
                }
                if (serverIndex == startIndex) {
                    failCount = 5;
                    onConnectionFailed();
                    return;
                }
            }
            new ReaderThread(this, null).start();
            new WriterThread(this, null).start();
        }
    }

    private void pollServer() {
        while (true) {
            String s = GameMain.loginTarget;
            if (s.indexOf('#') >= 0) {
                s = s.substring(0, s.indexOf('#'));
            }
            final String scn = "http://" + GameMain.hosts[serverIndex] + "/" + s;
            final String host = GameMain.hosts[serverIndex];
            final String proxyaddr = "http://10.0.0.172:80/" + s;
            HttpConnection httpConnection = null;
            byte b = 0;
            int httpResponse;
            try {
                while (GameMain.netConnection == this) {
                    if (pendingQuery != null) {
                        if (GameMain.networkMode % 2 == 0) {
                            final String url = proxyaddr + "/" + GameMain.pageName + ".jsp" + pendingQuery;
                            // "sms" addresses are served by SmsConnection instead of Connector
                            final SmsConnection smsConnection = new SmsConnection();
                            final Connection opened = url.startsWith("sms") ? smsConnection : Connector.open(url, Connector.READ_WRITE, true);
                            httpConnection = (HttpConnection) opened;
                            httpConnection.setRequestProperty("X-Online-Host", host);
                        }
                        else {
                            final String url = scn + "/" + GameMain.pageName + ".jsp" + pendingQuery;
                            final SmsConnection smsConnection = new SmsConnection();
                            final Connection opened = url.startsWith("sms") ? smsConnection : Connector.open(url, Connector.READ_WRITE, true);
                            httpConnection = (HttpConnection) opened;
                        }
                        configureHttp(httpConnection);
                        if ((httpResponse = httpConnection.getResponseCode()) < 300) {
                            if (httpResponse == 204) {
                                responseState = 204;
                                break;
                            }
                            else {
                                inputStream = httpConnection.openDataInputStream();
                                readChunk(inputStream);
                            }
                        }
                    }
                    else if (GameMain.frameCount - lastSendTime >= 13 || GameMain.outgoingCommands.size() > 0) {
                        lastSendTime = GameMain.frameCount;
                        if (GameMain.networkMode % 2 == 0) {
                            final String url = proxyaddr + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
                            final SmsConnection smsConnection = new SmsConnection();
                            final Connection opened = url.startsWith("sms") ? smsConnection : Connector.open(url, Connector.READ_WRITE, true);
                            httpConnection = (HttpConnection) opened;
                            httpConnection.setRequestProperty("X-Online-Host", host);
                        }
                        else {
                            final String url = scn + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
                            final SmsConnection smsConnection = new SmsConnection();
                            final Connection opened = url.startsWith("sms") ? smsConnection : Connector.open(url, Connector.READ_WRITE, true);
                            httpConnection = (HttpConnection) opened;
                            MultiME.out.println("server = " + scn + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter);
                        }
                        configureHttp(httpConnection);
                        // the commands of a payload left the queue when it was built: it goes again until a frame answers it
                        if (pendingPayload == null) {
                            pendingPayload = buildRequestPacket();
                        }
                        httpConnection.setRequestProperty("Content-Length", "" + pendingPayload.length);
                        outputStream = httpConnection.openDataOutputStream();
                        outputStream.write(pendingPayload);
                        outputStream.close();
                        outputStream = null;
                        if ((httpResponse = httpConnection.getResponseCode()) == 204) {
                            responseState = 204;
                            break;
                        }
                        else {
                            if (httpResponse >= 300) {
                                httpConnection.close();
                                httpConnection = null;
                                Thread.sleep(150L);
                                continue;
                            }
                            inputStream = httpConnection.openDataInputStream();
                            b = (byte) inputStream.read();
                            int option = (b & 0xFF) + ((inputStream.read() & 0xFF) << 8);
                            option ^= GameMain.xorKey;
                            // the response starts with "<?" instead of a length header
                            if (GameMain.xorKey == 0 && b == 60 && option == 16188) {
                                lastSendTime = -100;
                                responseState = 1;
                                inputStream.close();
                                inputStream = null;
                                httpConnection.close();
                                httpConnection = null;
                                continue;
                            }
                            if (option == 65535) {
                                responseState = 11;
                                break;
                            }
                            else {
                                pendingPayload = null;
                                expectedLength = option;
                                readBuffer = new byte[option];
                                readPos = 0;
                                readChunk(inputStream);
                            }
                        }
                    }

                    if (readBuffer != null && pendingQuery == null) {
                        GameMain.processFrame(readBuffer, b);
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

                    responseState = 0;
                    Thread.sleep(150L);
                }
                if (GameMain.netConnection != this) {
                    responseState = 100;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                ++responseState;
            }
            catch (SecurityException e) {
                e.printStackTrace();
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
                catch (Exception ex2) {
                }

                try {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                }
                catch (Exception ex3) {
                }
            }
            if (++serverIndex == GameMain.hosts.length) {
                serverIndex = 0;
            }
            if (responseState >= 10) {
                break;
            }
        }
        onConnectionFailed();
    }

    private static byte[] buildRequestPacket() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0);
        baos.write(0);
        int msgNum = GameMain.outgoingCommands.size();
        while (msgNum > 0 && GameMain.outgoingCommands.size() > 0) {
            final String msg = (String) GameMain.outgoingCommands.elementAt(0);
            final byte[] data = msg.getBytes("UTF-8");
            if (baos.size() + data.length > 512) {
                break;
            }
            baos.write(data);
            baos.write(10);
            MultiME.out.println("send: " + msg);
            --msgNum;
            GameMain.outgoingCommands.removeElementAt(0);
        }
        byte[] frame = baos.toByteArray();
        baos.close();
        int seedValue = (frame.length - 2) ^ (GameMain.xorKey + (int) GameMain.snCounter);
        frame[0] = (byte) (seedValue & 0xFF);
        frame[1] = (byte) (seedValue >> 8 & 0xFF);
        int prev = frame[0];
        for (int i = 2; i < frame.length; ++i) {
            int value = frame[i];
            value ^= prev;
            prev = (frame[i] = (byte) value);
        }
        lastSendTime = GameMain.frameCount;
        return frame;
    }

    private int readChunk(final InputStream inputStream) throws IOException {
        while (readPos < expectedLength) {
            final int length = (expectedLength - readPos > 128) ? 128 : (expectedLength - readPos);
            final int read = inputStream.read(readBuffer, readPos, length);
            if (read < 0) {
                pendingQuery = "?pos=" + readPos;
                break;
            }
            readPos += read;
        }
        if (readPos >= readBuffer.length) {
            pendingQuery = null;
        }
        return readPos;
    }

    private static void configureHttp(final HttpConnection httpConnection) throws IOException {
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("Connection", "close");
        httpConnection.setRequestProperty("Pragma", "no-cache");
        httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
        httpConnection.setRequestProperty("accept", "*/*");
    }

    private boolean connectProxy() {
        try {
            if (GameMain.networkMode == 3) {
                final String proxyUrl = "socket://10.0.0.172:80";
                final SmsConnection smsConnection = new SmsConnection();
                final Connection opened = proxyUrl.startsWith("sms") ? smsConnection : Connector.open(proxyUrl);
                connection = (StreamConnection) opened;
                outputStream = connection.openOutputStream();
                inputStream = connection.openInputStream();
                final String connString = "CONNECT " + GameMain.proxies[serverIndex] + " HTTP/1.1\r\n\r\n";
                outputStream.write(connString.getBytes());
                outputStream.flush();
                int numBytes;
                // the first byte of the reply; none when the gateway closed the tunnel
                if (inputStream.read() < 0) {
                    throw new IOException("tunnel closed");
                }
                while ((numBytes = inputStream.available()) <= 0) {
                    sleep(50L);
                }
                final byte[] discard = new byte[numBytes];
                inputStream.read(discard);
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

            String s = GameMain.loginTarget;

            if (s.indexOf('#') >= 0) {
                s = s.substring(0, s.indexOf('#'));
            }
            MultiME.out.println("city " + s);
            final String connString2 = "CONNECT " + s + "\n";

            outputStream.write(connString2.getBytes());
            outputStream.flush();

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

    private static byte[] buildHandshake() throws IOException {
        if (GameMain.cookies.size() == 0) {
            byte[] key = new byte[4];
            GameMain.cookies.addElement(key);
        }
        while (GameMain.cookies.size() > 1) {
            GameMain.cookies.removeElementAt(0);
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write('\u0080');
        baos.write('^');

        if (GameMain.pageName.length() < 2) {
            baos.write('x');
            baos.write('x');
        }
        else {
            baos.write('r');
            baos.write('r');
        }

        baos.write('\u0080');
        baos.write("kawa".getBytes());
        baos.write('\n');
        if (GameMain.pageName.length() > 1) {
            baos.write(GameMain.pageName.getBytes());
            baos.write('\n');
            baos.write((byte[]) GameMain.cookies.firstElement());
        }
        byte[] result = baos.toByteArray();
        baos.close();
        return result;
    }

    private void onConnectionFailed() {
        GameMain.chat.isLoggedIn = false;
        closeStreams();
        if (GameMain.netConnection == this) {
            if (failCount < 5 && GameMain.networkMode > 1) {
                ++failCount;
                MultiME.out.println("socketFail " + failCount);
                (GameMain.netConnection = new ConnectionThread2()).start();
            }
            else if (GameMain.chat.autoConnectHosts != null) {
                GameMain.commandQueue.addElement("<pmg(c:[]\u786e\u5b9a|[\u001b<quitgame]\u9000\u51fa)>\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
                retryLogin();
            }
            else {
                GameMain.quitCode = -1;
                GameMain.netConnection = null;
                GameMain.commandQueue.addElement("<pmg(c:[\u001b<quitgame]\u786e\u5b9a|)>\u8fde\u63a5\u4e2d\u65ad\uff0c\u9000\u51fa\u7a0b\u5e8f\u3002");
            }
        }
    }

    private static boolean retryLogin() {
        final int maxLogins = Integer.parseInt(GameMain.chat.autoConnectHosts[2]);
        if (loginCount >= maxLogins) {
            GameMain.outgoingCommands.removeAllElements();
            GameMain.commandQueue.addElement("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1\uff0c\u8bf7\u7535\u8bdd\u8054\u7cfb\u5ba2\u670d\uff0c\u786e\u8ba4\u5f53\u524d\u6b64\u670d\u6b64\u7ebf\u662f\u5426\u6b63\u5728\u7ef4\u62a4\uff0c\u6216\u8005\u786e\u8ba4\u672c\u673a\u7684\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\u3002");
            return true;
        }
        try {
            final int waitCycles = Integer.parseInt(GameMain.chat.autoConnectHosts[1]) * 1000 / 150;
            while (GameMain.frameCount - lastSendTime < waitCycles) {
                Thread.sleep(150L);
            }
        }
        catch (Exception ex) {
        }
        GameMain.netConnection = null;
        GameMain.connect(GameMain.chat.autoConnectHosts[0]);
        ++loginCount;
        return false;
    }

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

    private static byte[] buildDataPacket() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (GameMain.cookies.size() > 1) {
            GameMain.cookies.removeElementAt(0);
        }
        final byte[] key = (byte[]) GameMain.cookies.firstElement();
        baos.write(key);
        baos.write(0);
        baos.write(0);
        int msgNum = GameMain.outgoingCommands.size();
        while (msgNum > 0 && GameMain.outgoingCommands.size() > 0) {
            final String msg = (String) GameMain.outgoingCommands.elementAt(0);
            final byte[] data = msg.getBytes("UTF-8");
            if (baos.size() + data.length > 512) {
                break;
            }
            baos.write(data);
            baos.write(10);
            MultiME.out.println("send: " + msg);
            --msgNum;
            GameMain.outgoingCommands.removeElementAt(0);
        }
        byte[] frame = baos.toByteArray();
        baos.close();
        if (frame.length == 6 && frame[0] == 0 && frame[1] == 0 && frame[2] == 0 && frame[3] == 0 && frame[4] == 0 && frame[5] == 0) {
            lastSendTime = GameMain.frameCount;
            return null;
        }
        GameMain.seed = GameMain.seed * 214013 + 2531011;
        final int seedValue = ((GameMain.seed & 983040) >>> 16) + key[0] & 0xF;
        int len = frame.length - 6;
        len = (len << 16 - seedValue | len >>> seedValue);
        frame[4] = (byte) (len & 0xFF);
        frame[5] = (byte) (len >> 8 & 0xFF);
        int prev = frame[4];
        for (int i = 6; i < frame.length; ++i) {
            int value = frame[i];
            value ^= prev;
            prev = (frame[i] = (byte) value);
        }
        lastSendTime = GameMain.frameCount;
        return frame;
    }

    private void processIncoming(final byte[] buffer) {
        int pos = 0;
        while (pos < buffer.length - 2) {
            if (buffer[pos] >= 0 && buffer[pos] <= 8) {
                if (buffer[pos + 2] == Byte.MAX_VALUE) {
                    pos = readMap(buffer, pos + 3);
                }
                else if (buffer[pos + 2] == Byte.MAX_VALUE - 1) {
                    pos = readImage(buffer, pos + 3);
                }
                else if (buffer[pos + 2] == Byte.MAX_VALUE - 2) {
                    pos = readChannelPush(buffer, pos + 3);
                }
                else if (buffer[pos + 2] == Byte.MAX_VALUE - 3) {
                    pos = readPilotMap(buffer, pos + 3);
                }
                else {
                    final int len = buffer[pos] * 256 + (buffer[pos + 1] & 0xFF) + 2;
                    if (pos + len > buffer.length) {
                        break;
                    }
                    final byte[] dst = new byte[len];
                    System.arraycopy(buffer, pos, dst, 0, len);
                    GameMain.commandQueue.addElement(dst);
                    pos += len;
                }
            }
            else {
                int end = pos;
                while (end < buffer.length) {
                    if (buffer[end] == 10) {
                        if ((buffer[pos] > -17 || buffer[pos] < -64) && buffer[pos] <= 8) {
                            ++end;
                            break;
                        }
                        final byte[] dst = new byte[end - pos];
                        System.arraycopy(buffer, pos, dst, 0, dst.length);
                        String msg;
                        try {
                            msg = new String(dst, "UTF-8");
                        }
                        catch (Exception ex) {
                            msg = new String(dst);
                        }
                        final StringBuffer b = new StringBuffer(msg);
                        for (int i = 0; i < b.length(); ) {
                            if (b.charAt(i) < '\n') {
                                b.deleteCharAt(i);
                            }
                            else {
                                ++i;
                            }
                        }
                        msg = b.toString();
                        MultiME.out.println("received:" + msg);
                        GameMain.commandQueue.addElement(msg.trim());
                        ++end;
                        break;
                    }
                    else {
                        ++end;
                    }
                }
                pos = end;
                if (end >= buffer.length) {
                    break;
                }
            }
        }
        ++GameMain.snCounter;
    }

    private static int readImage(final byte[] buffer, int pos) {
        int end = pos;
        while (end < buffer.length && buffer[end] != 0) {
            ++end;
        }
        if (end == pos + 1) {
            GameMain.images.clear();
            return end;
        }
        if (end + 2 >= buffer.length) {
            return buffer.length;
        }
        final byte[] name = new byte[end - pos];
        System.arraycopy(buffer, pos, name, 0, name.length);
        final String imgName = new String(name);
        ++end;
        final int imgLen = (buffer[end] & 0xFF) + ((buffer[end + 1] & 0xFF) << 8);
        end += 2;
        if (imgLen > buffer.length - end) {
            return buffer.length;
        }
        GameMain.images.put(imgName, Image.createImage(buffer, end, imgLen));
        return end + imgLen;
    }

    private static int readMap(final byte[] buffer, int pos) {
        int end;
        for (end = pos; end < buffer.length && buffer[end] != 0; ++end) {
        }
        if (end + 2 >= buffer.length) {
            return buffer.length;
        }
        final byte[] dst = new byte[end - pos];
        System.arraycopy(buffer, pos, dst, 0, dst.length);
        GameMain.mapName = new String(dst);
        ++end;
        final int mapLen = (buffer[end] & 0xFF) + ((buffer[end + 1] & 0xFF) << 8);
        end += 2;
        if (mapLen > buffer.length - end) {
            return buffer.length;
        }
        final byte[] mapdata = new byte[mapLen];
        System.arraycopy(buffer, end, mapdata, 0, mapLen);
        GameMain.mapData = mapdata;
        end += mapLen;
        MultiME.out.println("pushed map " + GameMain.mapName + "(" + mapLen + ")");
        return end;
    }

    private static int readChannelPush(final byte[] buffer, int pos) {
        if (pos >= buffer.length) {
            return buffer.length;
        }
        final int channelCount = buffer[pos];
        ++pos;
        for (int i = 0; i < channelCount; ++i) {
            if (pos + 4 > buffer.length) {
                pos = buffer.length;
                break;
            }
            final int channelDataLength = (buffer[pos] & 0xFF) + ((buffer[pos + 1] & 0xFF) << 8);
            if (channelDataLength > buffer.length - pos - 4) {
                pos = buffer.length;
                break;
            }
            final int channelId = (buffer[pos + 2] & 0xFF) + ((buffer[pos + 3] & 0xFF) << 8);
            final String ch = "" + channelId;
            final byte[] chandata = new byte[channelDataLength];
            System.arraycopy(buffer, pos + 4, chandata, 0, channelDataLength);
            pos += channelDataLength + 4;
            Npc.rememberEntry(ch, chandata);
            MultiME.out.println("pushed ch " + ch);
        }
        Npc.missingName = null;
        return pos;
    }

    private static int readPilotMap(final byte[] buffer, int pos) {
        PilotMap pilot = new PilotMap();
        int end;
        for (end = pos; end < buffer.length && buffer[end] != 0; ++end) {
        }
        if (end + 8 >= buffer.length) {
            return buffer.length;
        }
        final byte[] dst = new byte[end - pos];
        System.arraycopy(buffer, pos, dst, 0, dst.length);
        final String pilotName = new String(dst);
        pilot.mapName = pilotName;
        ++end;
        final int width = (buffer[end] & 0xFF) + ((buffer[end + 1] & 0xFF) << 8);
        final int height = (buffer[end + 2] & 0xFF) + ((buffer[end + 3] & 0xFF) << 8);
        pilot.key = new byte[2];
        pilot.key[0] = buffer[end + 4];
        pilot.key[1] = buffer[end + 5];
        end += 6;
        final int mapLen = (buffer[end] & 0xFF) + ((buffer[end + 1] & 0xFF) << 8);
        end += 2;
        if (mapLen > buffer.length - end) {
            return buffer.length;
        }
        final byte[] mapData = new byte[mapLen];
        System.arraycopy(buffer, end, mapData, 0, mapLen);
        if (!pilot.loadMap(mapData, width, height)) {
            pilot = null;
        }
        end += mapLen;
        MultiME.out.println("got pilot map " + pilotName + "(" + mapLen + ")");
        return end;
    }

    public static OutputStream getOutputStream(ConnectionThread2 thread) {
        return thread.outputStream;
    }

    public static int getLastSendTime() {
        return lastSendTime;
    }

    public static byte[] buildDataPacketFor(ConnectionThread2 thread) throws IOException {
        return buildDataPacket();
    }

    public static int setSequence(int v) {
        return sequence = v;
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

    public static void onFailure(ConnectionThread2 thread, Exception error) {
        thread.onConnectionFailed();
    }

    public static OutputStream setOutputStream(ConnectionThread2 thread, OutputStream v) {
        return thread.outputStream = v;
    }

    public static StreamConnection getConnection(ConnectionThread2 thread) {
        return thread.connection;
    }

    public static StreamConnection setConnection(ConnectionThread2 thread, StreamConnection v) {
        return thread.connection = v;
    }

    public static int setReadPos(ConnectionThread2 thread, int v) {
        return thread.readPos = v;
    }

    public static InputStream getInputStream(ConnectionThread2 thread) {
        return thread.inputStream;
    }

    public static byte[] getReadBuffer(ConnectionThread2 thread) {
        return thread.readBuffer;
    }

    public static byte[] setReadBuffer(ConnectionThread2 thread, byte[] v) {
        return thread.readBuffer = v;
    }

    public static int getReadPos(ConnectionThread2 thread) {
        return thread.readPos;
    }

    public static int addReadPos(ConnectionThread2 thread, int v) {
        return thread.readPos += v;
    }

    public static void processIncomingFor(ConnectionThread2 thread, byte[] data) {
        thread.processIncoming(data);
    }

    public static int setFailCount(int v) {
        return failCount = v;
    }

    public static InputStream setInputStream(ConnectionThread2 thread, InputStream v) {
        return thread.inputStream = v;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jl");
    }

    public static void staticSuperCleaningRoutine() {
        lastSendTime = 0;
        failCount = 0;
        loginCount = 0;
        sequence = 0;
    }
}
