/*
 * Runs the client's network session on its own thread, either as an HTTP polling loop (network
 * modes below 2) or as a raw socket (modes 2 and up, with mode 3 tunnelling through a gateway),
 * failing over across the GameMain.hosts or GameMain.proxies lists. Outgoing commands are taken
 * from GameMain.outgoingCommands, packed into newline-separated UTF-8 batches of at most 512 bytes
 * and chain-XOR encoded. Incoming frames are split into text lines, length-prefixed binary
 * messages and pushed maps, images and channel data, which go to GameMain.commandQueue or shared
 * caches. Shared state lives in static counters and in GameMain fields such as snCounter, seed,
 * xorKey and cookies, and a connection keeps polling only while GameMain.netConnection points at
 * it. On failure it starts a replacement, schedules an automatic re-login or queues a quit prompt.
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

/**
 * A Thread, so start() runs run() once; after a failure a new instance is created and started
 * rather than this one being reused.
 */
public final class ChatConnection extends Thread
{
  /**
   * Socket used in modes 2 and up; pollServer works through a local HttpConnection instead.
   */
  private StreamConnection connection;
  private OutputStream outputStream;
  private InputStream inputStream;
  /**
   * Proxy index where the round-robin in run began, so a full cycle without success can be
   * detected.
   */
  private int startIndex;
  private int serverIndex;
  /**
   * Outcome of the current polling round: reset to 0 after each completed exchange, raised by 1
   * per IOException, and set to 204, 11, 13 or 100, or raised by 12, for conditions that end
   * polling once it reaches 10.
   */
  private int responseState;

  /**
   * Frame being assembled: readBuffer holds expectedLength bytes, of which readPos are filled so
   * far.
   */
  private byte[] readBuffer;
  private int readPos = 0;
  private int expectedLength;
  /**
   * Set to "?pos=N" while a frame is only partly read, so the next poll asks for the rest instead
   * of sending; null once the frame is complete.
   */
  private String pendingQuery;
  /**
   * Encoded HTTP request body awaiting a frame reply; cleared only after a valid length header
   * arrives.
   */
  private byte[] pendingPayload;
  /**
   * GameMain.frameCount at the last send or packet build; drives the 13-frame send interval and
   * the re-login wait.
   */
  private static int lastSendTime;
  /**
   * Replacement connections started in socket modes; at 5 onConnectionFailed stops starting new
   * ones.
   */
  private static int failCount;
  /**
   * Automatic re-logins done, compared with the limit in autoConnectHosts[2].
   */
  private static int loginCount;
  private static int sequence;

  /**
   * The first server is picked from the clock, so successive starts begin at different entries. In
   * socket modes each proxy is tried once, wrapping from the last to 0; e.g. with 3 proxies and a
   * start of 2 it tries 2, 0, 1, then gives up with failCount forced to 5 so no replacement is
   * started. On success the reader and writer threads are started with this connection.
   */
  public final void run() {
    if (GameMain.networkMode < 2) {
      serverIndex = (int)(System.currentTimeMillis() % GameMain.hosts.length);
      startIndex = serverIndex;
      pollServer();
      return;
    }
    serverIndex = (int)(System.currentTimeMillis() % GameMain.proxies.length);
    startIndex = serverIndex;
    while (!connectProxy()) {
      serverIndex++;
      if (serverIndex > GameMain.proxies.length - 1)
        serverIndex = 0;
      if (serverIndex == startIndex) {
        failCount = 5;
        onConnectionFailed();
        return;
      }
    }
    new ConnectionReader2(this, null).start();
    new ConnectionWriter2(this, null).start();
  }

  // HTTP polling loop; even modes go through the operator gateway (the gateway setting, else 10.0.0.172) with an X-Online-Host header
  private void pollServer()
  {
    // Each pass of the outer loop works one host; afterwards serverIndex moves to the next host,
    // wrapping to 0, and the loop stops once responseState reaches 10, then reports failure.
    while (true)
    {
      // Anything after a '#' in the login target is dropped; e.g. "a/b#c" gives the path "a/b".
      String path = GameMain.loginTarget;
      if (path.indexOf('#') >= 0)
        path = path.substring(0, path.indexOf('#'));
      String hostUrl = new StringBuffer().append("http://").append(GameMain.hosts[serverIndex]).append("/").append(path).toString();
      String host = GameMain.hosts[serverIndex];
      String gateway = GameMain.getSetting("gateway");
      String relayUrl = new StringBuffer().append("http://").append(gateway != null ? gateway : "10.0.0.172:80").append("/").append(path).toString();
      HttpConnection httpConnection = null;
      // Low byte of the last frame header, passed on to GameMain.processFrame.
      byte firstByte = 0;
      try {
        // Polls until another connection replaces this one in GameMain.netConnection, or a break
        // below ends the pass.
        while (GameMain.netConnection == this)
        {
          int responseCode;
          int frameLen;
          // A partly read frame is resumed first: the page is requested with the ?pos= query and
          // the reply is read into readBuffer from readPos on.
          if (pendingQuery != null)
          {
            if (GameMain.networkMode % 2 == 0)
            {
              String target = new StringBuffer().append(relayUrl).append("/").append(GameMain.pageName).append(".jsp").append(pendingQuery).toString();
              boolean timeouts = true;
              int accessMode = Connector.READ_WRITE;
              String requestUrl = target;
              Object ignored1 = null;
              Object ignored2 = null;
              SmsConnection smsConn = new SmsConnection();
              Connection opened;
              if (requestUrl.startsWith("sms"))
                opened = smsConn;
              else
                opened = Connector.open(requestUrl, accessMode, timeouts);
              httpConnection = (HttpConnection)opened;
              httpConnection.setRequestProperty("X-Online-Host", host);
            }
            else
            {
              String target = new StringBuffer().append(hostUrl).append("/").append(GameMain.pageName).append(".jsp").append(pendingQuery).toString();
              boolean timeouts = true;
              int accessMode = Connector.READ_WRITE;
              String requestUrl = target;
              Object ignored1 = null;
              Object ignored2 = null;
              SmsConnection smsConn = new SmsConnection();
              Connection opened;
              if (requestUrl.startsWith("sms"))
                opened = smsConn;
              else
                opened = Connector.open(requestUrl, accessMode, timeouts);
              httpConnection = (HttpConnection)opened;
            }
            // Resume requests are also POSTs, sent without a body.
            configureHttp(httpConnection);
            // Only codes below 300 are read; 204 ends polling through responseState, and any other
            // failure code lets the loop retry after the pause.
            if ((responseCode = httpConnection.getResponseCode()) < 300) {
              if (responseCode == HttpConnection.HTTP_NO_CONTENT)
              {
                this.responseState = HttpConnection.HTTP_NO_CONTENT;
                break;
              }
              inputStream = httpConnection.openDataInputStream();
              readChunk(inputStream);
            }
          }
          else if ((GameMain.frameCount - lastSendTime >= 13) || (pendingPayload == null && GameMain.outgoingCommands.size() > 0))
          {
            // Sends every 13 frames even with nothing queued, which serves as the poll, and sooner
            // when commands wait and no earlier packet is unanswered.
            lastSendTime = GameMain.frameCount;
            if (GameMain.networkMode % 2 == 0)
            {
              // The sn query parameter carries the counter that processIncoming advances per
              // frame, the same value mixed into the packet header.
              String target = new StringBuffer().append(relayUrl).append("/").append(GameMain.pageName).append(".jsp").append("?sn=").append(GameMain.snCounter).toString();
              boolean timeouts = true;
              int accessMode = Connector.READ_WRITE;
              String requestUrl = target;
              Object ignored1 = null;
              Object ignored2 = null;
              SmsConnection smsConn = new SmsConnection();
              Connection opened;
              if (requestUrl.startsWith("sms"))
                opened = smsConn;
              else
                opened = Connector.open(requestUrl, accessMode, timeouts);
              httpConnection = (HttpConnection)opened;
              httpConnection.setRequestProperty("X-Online-Host", host);
            }
            else
            {
              String target = new StringBuffer().append(hostUrl).append("/").append(GameMain.pageName).append(".jsp").append("?sn=").append(GameMain.snCounter).toString();
              boolean timeouts = true;
              int accessMode = Connector.READ_WRITE;
              String requestUrl = target;
              Object ignored1 = null;
              Object ignored2 = null;
              SmsConnection smsConn = new SmsConnection();
              Connection opened;
              if (requestUrl.startsWith("sms"))
                opened = smsConn;
              else
                opened = Connector.open(requestUrl, accessMode, timeouts);
              httpConnection = (HttpConnection)opened;
              MultiME.out.println(new StringBuffer().append("server = ").append(hostUrl).append("/").append(GameMain.pageName).append(".jsp").append("?sn=").append(GameMain.snCounter).toString());
            }

            configureHttp(httpConnection);
            // the commands of a packet left the outbox when it was built: it goes again until a frame answers it
            if (pendingPayload == null)
              pendingPayload = buildRequestPacket();
            httpConnection.setRequestProperty("Content-Length", new StringBuffer().append("").append(pendingPayload.length).toString());
            outputStream = httpConnection.openDataOutputStream();
            outputStream.write(pendingPayload);
            outputStream.close();
            outputStream = null;
            // A 204 ends polling; codes of 300 and up close the connection and resend the same
            // packet after 150 ms.
            if ((responseCode = httpConnection.getResponseCode()) == HttpConnection.HTTP_NO_CONTENT) {
              this.responseState = HttpConnection.HTTP_NO_CONTENT;
              break;
            }
            if (responseCode >= 300) { httpConnection.close(); httpConnection = null; Thread.sleep(150L); continue; }
            inputStream = httpConnection.openDataInputStream();
            // Frame length is a little-endian 16-bit value XORed with GameMain.xorKey; e.g. bytes
            // 0x10 0x01 with a key of 0 give 272.
            frameLen = ((firstByte = (byte)inputStream.read()) & 0xFF) + ((inputStream.read() & 0xFF) << 8);
            frameLen ^= GameMain.xorKey;
            // With no key yet, a reply starting with '<' whose two bytes give 16188 is not taken
            // as a frame: the connection is dropped and lastSendTime set to -100 so the next pass
            // resends the pending packet at once.
            if ((GameMain.xorKey == 0) && (firstByte == '<') && (frameLen == 16188)) {
              lastSendTime = -100;
              this.responseState = 1;
              inputStream.close(); inputStream = null;
              httpConnection.close(); httpConnection = null;
              continue;
            }
            // A length of 65535 after unmasking ends polling with state 11.
            if (frameLen == 65535) {
              this.responseState = 11;
              break;
            }
            // A valid header counts as the answer, so the next send builds a fresh packet.
            pendingPayload = null;
            expectedLength = frameLen;
            readBuffer = new byte[frameLen];
            readPos = 0;
            readChunk(inputStream);
          }

          // Frames are handed on only when complete; a partial one waits in readBuffer while the
          // ?pos= requests fill it.
          if ((readBuffer != null) && (pendingQuery == null)) {
            GameMain.processFrame(readBuffer, firstByte);
            processIncoming(readBuffer);
            readBuffer = null;
            readPos = 0;
          }

          if (outputStream != null) { outputStream.close(); outputStream = null; }
          if (inputStream != null) { inputStream.close(); inputStream = null; }
          if (httpConnection != null) { httpConnection.close(); httpConnection = null; }

          // A finished exchange clears the error count, so only consecutive failures accumulate
          // towards 10.
          this.responseState = 0;

          Thread.sleep(150L);
        }
        // Being replaced ends the outer loop with state 100; onConnectionFailed then only clears
        // the login flag and closes streams, as this is no longer the active connection.
        if (GameMain.netConnection != this) {
          this.responseState = 100;
          break;
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();

        // Ten IOExceptions in a row, each moving on to the next host, end polling.
        this.responseState += 1;
      } catch (SecurityException e) {
        e.printStackTrace();

        // A security refusal adds 12, so it ends polling at once.
        this.responseState += 12;
      } catch (Exception e) {
        e.printStackTrace();

        this.responseState = 13;
      } finally {
        // Close failures are ignored so they cannot stop the move to the next host.
        try { if (inputStream != null) { inputStream.close(); inputStream = null; }  } catch (Exception ex) {
        }
        try { if (outputStream != null) { outputStream.close(); outputStream = null; }  } catch (Exception ex) {
        }
        try { if (httpConnection != null) httpConnection.close();  }
        catch (Exception ex)
        {
        }
      }
      serverIndex += 1;
      if (serverIndex == GameMain.hosts.length)
        serverIndex = 0;
      if (this.responseState >= 10)
        break;
    }
    onConnectionFailed();
  }

  /**
   * Builds the HTTP body: two header bytes followed by queued commands, each UTF-8 encoded and
   * ended by a newline, removed from the outbox as they are added. The first command that would
   * push the total past 512 bytes stops the batch and stays queued, keeping order; pendingCount
   * limits the loop to the commands queued at entry.
   */
  private static byte[] buildRequestPacket()
    throws IOException
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(0);
    stream.write(0);

    for (int pendingCount = GameMain.outgoingCommands.size(); (pendingCount > 0) && (GameMain.outgoingCommands.size() > 0); pendingCount--) {
      String text = (String)GameMain.outgoingCommands.elementAt(0);
      byte[] bytes = text.getBytes("UTF-8");
      if (stream.size() + bytes.length > 512) {
        break;
      }
      stream.write(bytes);
      stream.write(10);
      MultiME.out.println(new StringBuffer().append("send: ").append(text).toString());

      GameMain.outgoingCommands.removeElementAt(0);
    }
    byte[] data = stream.toByteArray();
    stream.close();

    // Operators bind as (length - 2) ^ (xorKey + snCounter); e.g. a 7-byte packet with xorKey 0
    // and snCounter 3 gives 5 ^ 3 = 6, stored little-endian as 0x06 0x00.
    int header = data.length - 2 ^ GameMain.xorKey + (int) GameMain.snCounter;
    data[0] = (byte)(header & 0xFF);
    data[1] = (byte)(header >> 8 & 0xFF);

    // chain-XOR each byte with the previous (already encoded) byte
    byte prev = data[0];
    // Example: with header low byte 0x06, body bytes 0x61 0x0A become 0x67 and 0x6D.
    for (int idx = 2; idx < data.length; idx++) {
      data[idx] = (byte)(data[idx] ^ prev);
      prev = data[idx];
    }

    // Building counts as a send and restarts the 13-frame interval.
    lastSendTime = GameMain.frameCount;
    return data;
  }

  /**
   * Reads pieces of at most 128 bytes until expectedLength bytes are in readBuffer; e.g. 300 bytes
   * can arrive as 128, 128 and 44. If the stream ends early, pendingQuery records the fill
   * position so pollServer asks for the rest. Returns the number of bytes held so far.
   */
  private int readChunk(InputStream stream)
    throws IOException
  {
    while (readPos < expectedLength) {
      int chunk = expectedLength - readPos > 128 ? 128 : expectedLength - readPos;
      int read;
      if ((read = stream.read(readBuffer, readPos, chunk)) < 0) {
        pendingQuery = new StringBuffer().append("?pos=").append(readPos).toString();
        break;
      }
      readPos += read;
    }

    // Clears pendingQuery once the buffer is full, which ends a run of resume requests.
    if (readPos >= readBuffer.length) {
      pendingQuery = null;
    }

    return readPos;
  }

  /**
   * Request settings shared by every poll: POST, a raw byte body, no caching and no kept-alive
   * connection.
   */
  private static void configureHttp(HttpConnection httpConnection)
    throws IOException
  {
    httpConnection.setRequestMethod("POST");

    httpConnection.setRequestProperty("Connection", "close");
    httpConnection.setRequestProperty("Pragma", "no-cache");

    httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
    httpConnection.setRequestProperty("accept", "*/*");
  }

  /**
   * Opens the socket for socket modes and sends the game handshake; on any exception it closes
   * everything and returns false, letting run try the next proxy.
   */
  private boolean connectProxy()
  {
    try {
      String connectLine;
      // Mode 3 reaches the proxy through an HTTP CONNECT tunnel on the gateway (the gateway
      // setting, else the default address).
      if (GameMain.networkMode == 3) {
        String gateway = GameMain.getSetting("gateway");
        String socketUrl = "socket://" + (gateway != null ? gateway : "10.0.0.172:80");
        Object ignored1 = null;
        Object ignored2 = null;
        SmsConnection smsConn = new SmsConnection();
        Connection conn;
        if (socketUrl.startsWith("sms"))
          conn = smsConn;
        else
          conn = Connector.open(socketUrl);
        connection = (StreamConnection)conn;
        outputStream = connection.openOutputStream();
        inputStream = connection.openInputStream();

        String connectRequest = new StringBuffer().append("CONNECT ").append(GameMain.proxies[serverIndex]).append(" HTTP/1.1\r\n\r\n").toString();
        outputStream.write(connectRequest.getBytes());
        outputStream.flush();

        int available;
        // the first byte of the reply; none when the gateway closed the tunnel
        if (inputStream.read() < 0)
          throw new IOException("tunnel closed");
        // The rest of the tunnel reply is read once, when bytes become available, and discarded,
        // polling every 50 ms.
        while ((available = inputStream.available()) <= 0) {
          Thread.sleep(50L);
        }
        inputStream.read(new byte[available]);
      }
      else
      {
        MultiME.out.println(new StringBuffer().append("proxy ").append(GameMain.proxies[serverIndex]).toString());
        String socketUrl = new StringBuffer().append("socket://").append(GameMain.proxies[serverIndex]).toString();
        Object ignored1 = null;
        Object ignored2 = null;
        SmsConnection smsConn = new SmsConnection();
        Connection conn;
        if (socketUrl.startsWith("sms"))
          conn = smsConn;
        else
          conn = Connector.open(socketUrl);
        connection = (StreamConnection)conn;
        outputStream = connection.openOutputStream();
        inputStream = connection.openInputStream();
      }

      // Asks the proxy for the login path, the part of loginTarget before any '#'.
      String path = GameMain.loginTarget;
      if (path.indexOf('#') >= 0) {
        path = path.substring(0, path.indexOf('#'));
      }
      MultiME.out.println(new StringBuffer().append("city ").append(path).toString());
      connectLine = new StringBuffer().append("CONNECT ").append(path).append("\n").toString();
      outputStream.write(connectLine.getBytes());
      outputStream.flush();

      // Resets the shared LCG seed so buildDataPacket's rotation sequence starts over on each new
      // socket.
      GameMain.seed = 0;
      outputStream.write(buildHandshake());
      outputStream.flush();

      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
      closeStreams();
    }
    return false;
  }

  /**
   * Leaves exactly one cookie in GameMain.cookies, adding a new 4-byte entry when there is none
   * and otherwise keeping the last element. Writes fixed marker bytes, a pair chosen by whether
   * pageName has fewer than two characters, a fixed word line, and for longer page names the name
   * line followed by the cookie bytes.
   */
  private static byte[] buildHandshake()
    throws IOException
  {
    if (GameMain.cookies.size() == 0) {
      byte[] initial = new byte[4];
      GameMain.cookies.addElement(initial);
    }

    while (GameMain.cookies.size() > 1) {
      GameMain.cookies.removeElementAt(0);
    }

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(128);
    stream.write(94);

    if (GameMain.pageName.length() < 2) {
      stream.write(120);
      stream.write(120);
    }
    else {
      stream.write(114);
      stream.write(114);
    }

    stream.write(128);
    stream.write("kawa".getBytes());
    stream.write(10);

    if (GameMain.pageName.length() > 1) {
      stream.write(GameMain.pageName.getBytes());
      stream.write(10);

      stream.write((byte[])GameMain.cookies.firstElement());
    }
    byte[] result = stream.toByteArray();
    stream.close();
    return result;
  }

  /**
   * Always clears the login flag and closes the socket; the retry policy runs only while this is
   * still GameMain.netConnection.
   */
  private void onConnectionFailed()
  {
    GameMain.chat.isLoggedIn = false;
    closeStreams();

    if (GameMain.netConnection == this) {
      // In socket modes up to five replacements are started; after the fifth, the next failure
      // falls through to re-login or quit.
      if ((failCount < 5) && (GameMain.networkMode > 1))
      {
        failCount += 1;
        MultiME.out.println(new StringBuffer().append("socketFail ").append(failCount).toString());
        GameMain.netConnection = new ChatConnection();
        GameMain.netConnection.start();
        return;
      }

      // With auto-connect hosts configured, a notice with an exit option is queued and a re-login
      // attempted; otherwise quitCode is set to -1, the connection cleared and a quit prompt
      // queued.
      if (GameMain.chat.autoConnectHosts != null) {
        GameMain.commandQueue.addElement("<pmg(c:[]\u786e\u5b9a|[\u001b<quitgame]\u9000\u51fa)>\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
        retryLogin();
      } else {
        GameMain.quitCode = -1;
        GameMain.netConnection = null;
        GameMain.commandQueue.addElement("<pmg(c:[\u001b<quitgame]\u786e\u5b9a|)>\u8fde\u63a5\u4e2d\u65ad\uff0c\u9000\u51fa\u7a0b\u5e8f\u3002");
      }
    }
  }

  /**
   * Returns true once the limit in autoConnectHosts[2] is reached, after clearing the outbox and
   * queuing a notice; otherwise waits, reconnects to autoConnectHosts[0] and returns false.
   */
  private static boolean retryLogin()
  {
    int maxLogins = Integer.parseInt(GameMain.chat.autoConnectHosts[2]);

    if (loginCount >= maxLogins) {
      GameMain.outgoingCommands.removeAllElements();
      GameMain.commandQueue.addElement("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1\uff0c\u8bf7\u7535\u8bdd\u8054\u7cfb\u5ba2\u670d\uff0c\u786e\u8ba4\u5f53\u524d\u6b64\u670d\u6b64\u7ebf\u662f\u5426\u6b63\u5728\u7ef4\u62a4\uff0c\u6216\u8005\u786e\u8ba4\u672c\u673a\u7684\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\u3002");
      return true;
    }

    try
    {
      // autoConnectHosts[1] is read as seconds and divided into 150 ms steps of frameCount; e.g.
      // "5" gives 5000 / 150 = 33 counts after the last send.
      int waitTicks = Integer.parseInt(GameMain.chat.autoConnectHosts[1]) * 1000 / 150;
      while (GameMain.frameCount - lastSendTime < waitTicks)
        sleep(150L);
    }
    catch (Exception ex) {
    }
    // Clearing netConnection first makes any still-running connection see that it has been
    // replaced.
    GameMain.netConnection = null;
    GameMain.connect(GameMain.chat.autoConnectHosts[0]);
    loginCount += 1;

    return false;
  }
  /**
   * Closes and nulls socket, output and input in that order; an exception is swallowed and ends
   * the sequence.
   */
  private void closeStreams() {
    try {
      if (connection != null) { connection.close(); connection = null; }
      if (outputStream != null) { outputStream.close(); outputStream = null; }
      if (inputStream != null) { inputStream.close(); inputStream = null; }
    }
    catch (Exception ex) {
    }
  }

  /**
   * Builds a socket-mode packet: the session cookie, two length bytes, then queued commands
   * batched as in buildRequestPacket within 512 bytes. The offsets below take the cookie to be 4
   * bytes long, like the one buildHandshake adds.
   */
  private static byte[] buildDataPacket()
    throws IOException
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    while (GameMain.cookies.size() > 1) {
      GameMain.cookies.removeElementAt(0);
    }
    byte[] sessionKey = (byte[])GameMain.cookies.firstElement();

    stream.write(sessionKey);
    stream.write(0);
    stream.write(0);

    for (int pendingCount = GameMain.outgoingCommands.size(); (pendingCount > 0) && (GameMain.outgoingCommands.size() > 0); pendingCount--) {
      String text = (String)GameMain.outgoingCommands.elementAt(0);
      byte[] bytes = text.getBytes("UTF-8");
      if (stream.size() + bytes.length > 512) {
        break;
      }
      stream.write(bytes);
      stream.write(10);
      MultiME.out.println(new StringBuffer().append("send: ").append(text).toString());

      GameMain.outgoingCommands.removeElementAt(0);
    }
    byte[] packet = stream.toByteArray();
    stream.close();

    // A packet of only the six leading bytes, all zero, is not sent: null is returned and
    // lastSendTime still moves on.
    if ((packet.length == 6) && (packet[0] == 0) && (packet[1] == 0) && (packet[2] == 0) && (packet[3] == 0) && (packet[4] == 0) && (packet[5] == 0))
    {
      lastSendTime = GameMain.frameCount;
      return null;
    }

    // advance the LCG and rotate the length by a seed-derived amount
    GameMain.seed = (GameMain.seed * 214013 + 2531011);
    // Operators bind as ((seed bits 16-19) + sessionKey[0]) & 0xF, a shift of 0 to 15; e.g. the
    // first seed after a reset is 2531011, whose bits 16-19 are 6, so a key byte of 3 gives 9.
    int shift = ((GameMain.seed & 0xF0000) >>> 16) + sessionKey[0] & 0xF;
    int len = packet.length - 6;
    // A 16-bit right rotation of the body length; e.g. length 10 with shift 2 gives 0x8002, stored
    // as 0x02 0x80. With shift 0 the left part falls outside the stored bytes and the length is
    // stored unchanged.
    int mixed = len << 16 - shift | len >>> shift;
    packet[4] = (byte)(mixed & 0xFF);
    packet[5] = (byte)(mixed >> 8 & 0xFF);

    // The chain starts from the low length byte; the cookie bytes and the high length byte are not
    // XORed.
    byte prev = packet[4];
    for (int idx = 6; idx < packet.length; idx++) {
      packet[idx] = (byte)(packet[idx] ^ prev);
      prev = packet[idx];
    }

    lastSendTime = GameMain.frameCount;
    return packet;
  }

  /**
   * Splits one decoded frame into commands for GameMain.commandQueue and updates shared caches;
   * each call advances GameMain.snCounter, the counter sent in the sn query and mixed into packet
   * headers.
   */
  private void processIncoming(byte[] data)
  {
    int pos = 0;

    // Stops with fewer than three bytes left, since a binary entry needs its type byte at pos + 2.
    while (pos < data.length - 2)
    {
      // A first byte outside 0..8 marks a text line ended by a newline; bytes 0..8 start a binary
      // entry whose first two bytes are a big-endian length.
      if ((data[pos] < 0) || (data[pos] > 8))
      {
        int scan = pos;

        while (scan < data.length) {
          if (data[scan] != 10) {
            scan++;
          }
          else
          {
            // Only lines starting with a byte from -64 to -17 (0xC0 to 0xEF, UTF-8 lead bytes) or
            // above 8 are queued; other lines are skipped.
            if (((data[pos] <= -17) && (data[pos] >= -64)) || (data[pos] > 8))
            {
              byte[] lineBytes = new byte[scan - pos];
              System.arraycopy(data, pos, lineBytes, 0, lineBytes.length);

              String text;
              try {
                text = new String(lineBytes, "UTF-8");
              }
              catch (Exception ex) {
                text = new String(lineBytes);
              }
              StringBuffer buffer = new StringBuffer(text);

              // Removes characters below newline from the decoded line before it is trimmed and
              // queued.
              int k = 0;
              while (k < buffer.length()) {
                if (buffer.charAt(k) < '\n') {
                  buffer.deleteCharAt(k);
                }
                else {
                  k++;
                }
              }
              String cleaned = buffer.toString();
              MultiME.out.println(new StringBuffer().append("received:").append(cleaned).toString());
              GameMain.commandQueue.addElement(cleaned.trim());
            }
            pos = scan + 1;
            break;
          }
        }

        // An unterminated line ends parsing of the frame.
        if (scan >= data.length) {
          break;
        }
      }
      else
      {
        // The type byte at pos + 2 picks a pushed map, image, channel set or pilot map; their
        // length bytes are skipped, and each reader returns the next position, or the frame end
        // when truncated.
        if (data[(pos + 2)] == 127)
        {
          pos = readMap(data, pos + 3);
        }
        else if (data[(pos + 2)] == 126)
        {
          pos = readImage(data, pos + 3);
        }
        else if (data[(pos + 2)] == 125)
        {
          pos = readChannelPush(data, pos + 3);
        }
        else if (data[(pos + 2)] == 124)
        {
          pos = readPilotMap(data, pos + 3);
        }
        else
        {
          // The length excludes its own two bytes; e.g. 0x01 0x04 gives 260 + 2 = 262 bytes,
          // queued whole as a byte array including the length.
          int msgLen = data[pos] * 256 + (data[(pos + 1)] & 0xFF) + 2;

          if (pos + msgLen > data.length) {
            break;
          }
          byte[] msg = new byte[msgLen];
          System.arraycopy(data, pos, msg, 0, msgLen);
          GameMain.commandQueue.addElement(msg);
          pos += msgLen;
        }
      }
    }
    GameMain.snCounter += 1L;
  }

  /**
   * Reads a zero-terminated name, a little-endian 16-bit length and that many image bytes, caching
   * the decoded Image under the name. A one-byte name clears the cache instead and returns the
   * terminator's position. Returns data.length when the length or the bytes run past the frame.
   */
  private static int readImage(byte[] data, int pos)
  {
    String name = null;

    int nameEnd = pos;
    while ((nameEnd < data.length) && (data[nameEnd] != 0)) {
      nameEnd++;
    }
    int next;
    if (nameEnd == pos + 1) {
      GameMain.images.clear();
      next = nameEnd;
    } else {
      byte[] nameBytes = new byte[nameEnd - pos];
      System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
      name = new String(nameBytes);

      int p = nameEnd + 1;
      if (p + 2 > data.length) {
        return data.length;
      }
      // e.g. 0x10 0x02 gives 0x0210 = 528 bytes.
      int imgLen = (data[p] & 0xFF) + ((data[(p + 1)] & 0xFF) << 8);
      p += 2;
      if (p + imgLen > data.length) {
        return data.length;
      }

      GameMain.images.put(name, Image.createImage(data, p, imgLen));
      next = p + imgLen;
    }
    return next;
  }

  /**
   * Stores a pushed map: the zero-terminated name into GameMain.mapName, then a little-endian
   * length and the bytes into GameMain.mapData. The name is set even when the data is truncated;
   * then data.length is returned and mapData is left as it was.
   */
  private static int readMap(byte[] data, int pos)
  {
    int end = pos;
    while ((end < data.length) && (data[end] != 0)) {
      end++;
    }
    byte[] nameBytes = new byte[end - pos];
    System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
    GameMain.mapName = new String(nameBytes);

    pos = end + 1;
    if (pos + 2 > data.length) {
      return data.length;
    }
    int len = (data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8);
    pos += 2;
    if (pos + len > data.length) {
      return data.length;
    }

    byte[] mapBytes = new byte[len];
    System.arraycopy(data, pos, mapBytes, 0, len);
    GameMain.mapData = mapBytes;
    pos += len;

    MultiME.out.println(new StringBuffer().append("pushed map ").append(GameMain.mapName).append("(").append(len).append(")").toString());
    return pos;
  }

  /**
   * Reads a count byte, then that many entries of a length and a channel id (2 little-endian bytes
   * each) and a payload, passing each to Npc.rememberEntry under its decimal id; e.g. 03 00 07 00
   * plus three bytes stores channel "7" and advances 7. A count byte above 127 reads as negative
   * and stores nothing. Npc.missingName is cleared on every path.
   */
  private static int readChannelPush(byte[] data, int pos) {
    if (pos >= data.length) {
      Npc.missingName = null;
      return data.length;
    }
    int count = data[pos];
    pos++;

    for (int k = 0; k < count; k++) {
      if (pos + 4 > data.length) {
        pos = data.length;
        break;
      }
      int len = (data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8);
      if (pos + 4 + len > data.length) {
        pos = data.length;
        break;
      }
      int channelId = (data[(pos + 2)] & 0xFF) + ((data[(pos + 3)] & 0xFF) << 8);
      String channel = new StringBuffer().append("").append(channelId).toString();
      byte[] payload = new byte[len];
      System.arraycopy(data, pos + 4, payload, 0, len);
      pos += len;
      pos += 4;

      Npc.rememberEntry(channel, payload);

      MultiME.out.println(new StringBuffer().append("pushed ch ").append(channel).toString());
    }

    Npc.missingName = null;
    return pos;
  }

  /**
   * Reads a zero-terminated name, start and target ids, a two-byte key and a length-prefixed map
   * (numbers little-endian 16-bit) and hands them to PilotMap.loadMap; a false result drops the
   * map. Needs 8 bytes after the name, else returns data.length.
   */
  private static int readPilotMap(byte[] data, int pos) {
    PilotMap map = new PilotMap();

    int end = pos;
    while ((end < data.length) && (data[end] != 0)) {
      end++;
    }
    byte[] nameBytes = new byte[end - pos];
    System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
    map.mapName = new String(nameBytes);

    pos = end + 1;
    if (pos + 8 > data.length) {
      return data.length;
    }

    int startId = (data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8);
    int targetId = (data[(pos + 2)] & 0xFF) + ((data[(pos + 3)] & 0xFF) << 8);

    map.key = new byte[2];
    map.key[0] = data[(pos + 4)];
    map.key[1] = data[(pos + 5)];
    pos += 6;

    int mapLen = (data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8);
    pos += 2;
    if (pos + mapLen > data.length) {
      return data.length;
    }

    byte[] mapBytes = new byte[mapLen];
    System.arraycopy(data, pos, mapBytes, 0, mapLen);

    if (!map.loadMap(mapBytes, startId, targetId)) {
      map = null;
    }

    pos += mapLen;

    MultiME.out.println(new StringBuffer().append("got pilot map ").append(map != null ? map.mapName : "").append("(").append(mapLen).append(")")
      .toString());
    return pos;
  }

  /**
   * Reports loading to MultiME under the tag "ej".
   */
  static
  {
    MultiME.classLoaded("ej");
  }

  /**
   * Static accessors below let other classes read and set a given connection's fields and the
   * static counters; setters return the assigned value.
   */
  public static OutputStream getOutputStream(ChatConnection conn) {
    return conn.outputStream;
  }

  public static int getLastSendTime() {
    return lastSendTime;
  }

  public static byte[] buildDataPacketFor(ChatConnection conn) throws IOException {
    return buildDataPacket();
  }

  public static int setSequence(int seq) {
    return sequence = 
      seq;
  }

  public static int getSequence() {
    return sequence;
  }

  public static int getFailCount() {
    return failCount;
  }

  /**
   * Returns the count before the increment.
   */
  public static int incrementFailCount() {
    return failCount++;
  }

  /**
   * Routes a failure from another thread into the normal failure handling; the exception is not
   * inspected.
   */
  public static void onFailure(ChatConnection conn, Exception e) {
    conn.onConnectionFailed();
  }

  public static OutputStream setOutputStream(ChatConnection conn, OutputStream outputStream) {
    return conn.outputStream = 
      outputStream;
  }

  public static StreamConnection getConnection(ChatConnection conn) {
    return conn.connection;
  }

  public static StreamConnection setConnection(ChatConnection conn, StreamConnection connection) {
    return conn.connection = 
      connection;
  }

  public static int setReadPos(ChatConnection conn, int readPos) {
    return conn.readPos = 
      readPos;
  }

  public static InputStream getInputStream(ChatConnection conn) {
    return conn.inputStream;
  }

  public static byte[] getReadBuffer(ChatConnection conn) {
    return conn.readBuffer;
  }

  public static byte[] setReadBuffer(ChatConnection conn, byte[] readBuffer) {
    return conn.readBuffer = 
      readBuffer;
  }

  public static int getReadPos(ChatConnection conn) {
    return conn.readPos;
  }

  public static int addReadPos(ChatConnection conn, int n) {
    return conn.readPos += n;
  }

  public static void processIncomingFor(ChatConnection conn, byte[] data) {
    conn.processIncoming(data); } 
  public static int setFailCount(int failCount) { return ChatConnection.failCount = 
      failCount; }

  public static InputStream setInputStream(ChatConnection conn, InputStream inputStream) {
    return conn.inputStream = 
      inputStream;
  }

  /**
   * Repeats the static initializer's load report.
   */
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ej");
  }

  /**
   * Resets every static counter of this class to 0, lifting the failover and re-login limits;
   * GameMain's counters are untouched.
   */
  public static void staticSuperCleaningRoutine()
  {
    lastSendTime = 0;
    failCount = 0;
    loginCount = 0;
    sequence = 0;
  }
}
