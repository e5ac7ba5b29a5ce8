/*
 * Runs the game's network link on its own thread. When networkMode is below 2, it polls the
 * servers over HTTP. Each cycle posts an encoded batch of queued outgoing commands and reads back
 * one length-prefixed frame, which is split into queued commands, images, maps and channel
 * entries. In proxy modes it opens a socket tunnel, writes a handshake, and hands the link to a
 * ReceiveThread and a SendThread; they reach this object's streams, buffer and counters through
 * the static accessors. Failures end in onConnectionFailed, which restarts the thread, schedules
 * an automatic login or queues a quit prompt.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Only the instance held in GameMain.netConnection keeps working. Once another thread replaces it
 * there, the poll loop stops and onConnectionFailed returns early.
 */
public final class ConnectionThread extends Thread {

	/**
	 * Shared across instances; holds the GameMain.frameCount value of the last send. Polling sends
	 * again 13 frames after it. The value -100 makes the next check pass at once. retryLogin
	 * measures its wait from it.
	 */
	private static int lastSendTime;
	private StreamConnection connection;
	private OutputStream outputStream;
	private InputStream inputStream;
	
	/**
	 * Exit score for pollServer. Each IOException adds 1, and a clean cycle resets it to 0. A
	 * value of 10 or more ends polling.
	 */
	private int responseState;
	/**
	 * expectedLength comes from the frame header, readBuffer holds that many bytes, and readPos
	 * counts how many have arrived.
	 */
	private int expectedLength;
	/**
	 * pendingPayload keeps an encoded request body until a frame answers it, so retries send
	 * identical bytes.
	 */
	private byte[] readBuffer, pendingPayload;
	/**
	 * serverIndex indexes GameMain.hosts or GameMain.proxies. startIndex remembers where the proxy
	 * round began, so a full wrap can be detected.
	 */
	private int readPos, serverIndex, startIndex;
	/**
	 * loginCount counts retryLogin reconnects against the limit in autoConnectHosts[2]. failCount
	 * counts proxy-mode restarts, up to 5.
	 */
	private static int loginCount, failCount;
	/**
	 * Non-null only while a frame is incomplete. Its value, "?pos=N", is appended to the resume
	 * request URL.
	 */
	private String pendingQuery;
	
	
	/**
	 * Read and written only through setSequence and getSequence; staticSuperCleaningRoutine sets
	 * it back to 0.
	 */
	private static int sequence;
	
	static {
		MultiME.classLoaded("bv");
	}
	
	public final void run()
	{
		if (GameMain.networkMode < 2){
			//直连
			this.serverIndex = (int)(System.currentTimeMillis() % GameMain.hosts.length);
			this.startIndex = this.serverIndex ;
			
			pollServer();
		} else {
			this.serverIndex = (int)(System.currentTimeMillis() % GameMain.proxies.length);
			this.startIndex = this.serverIndex ;
			
			// Tries each proxy once, starting at a time-based index. failCount = 5 stops
			// onConnectionFailed from starting another thread.
			while (!connectProxy())
			{
				++this.serverIndex ;
				if (this.serverIndex  > GameMain.proxies.length -1)
					this.serverIndex = 0;
				if (this.serverIndex  == this.startIndex ){
					failCount = 5;//所有代理都连接失败，不再重试
					onConnectionFailed();
					return;
				}
			}
			
			// Once the tunnel and handshake are written, run returns, and these two threads carry
			// the traffic using this object's streams.
			new ReceiveThread(this, null).start();
			new SendThread(this, null).start();
		}
	}
	/**
	 * 直连模式：通过 HTTP 轮询收发数据，出错时轮换服务器重试
	 */
	private void pollServer() 
	{
		// Each pass of the outer loop works one host. After any exit from the inner loop, the next
		// host is chosen, until responseState reaches 10.
		while (true) {
			String path = GameMain.loginTarget;
			// Everything from the first '#' is cut from the login target; for example, "abc#2"
			// becomes path "abc".
			if (path.indexOf('#') >= 0)
				path = path.substring(0, path.indexOf('#'));
			
			HttpConnection httpConnection = null;
			// There are two URL forms: straight to the host, or through the gateway with an
			// X-Online-Host header naming the host. An even networkMode picks the gateway.
			String hostUrl = "http://" + GameMain.hosts[this.serverIndex] + "/" + path;
			
			final String host = GameMain.hosts[this.serverIndex];
			//经由 10.0.0.172 网关代理访问
			String relayUrl = "http://10.0.0.172:80/" + path;
			// Declared outside the inner loop, so a resumed frame is still passed to processFrame
			// with the first header byte of the request that started it.
			byte firstByte = 0;

			try {
				while (this == GameMain.netConnection)
				{
					// Resume request for a partly read frame; no body is sent and reading
					// continues from readPos.
					if (pendingQuery != null) {
						if (GameMain.networkMode % 2 == 0){
							String requestUrl = relayUrl + "/" + GameMain.pageName +".jsp"+  pendingQuery;
							httpConnection = (HttpConnection)Connector.open(requestUrl, Connector.READ_WRITE, true);
							httpConnection.setRequestProperty("X-Online-Host", host);
						} else {
							String requestUrl = hostUrl + "/" + GameMain.pageName +".jsp"+  pendingQuery;
							httpConnection = (HttpConnection)Connector.open(requestUrl, Connector.READ_WRITE, true);
						}
							
						configureHttp(httpConnection);
							
						int responseCode;
						// A resume that gets a status of 300 or more reads nothing. pendingQuery
						// stays set, so the next cycle asks again for the same position.
						if ((responseCode = httpConnection.getResponseCode()) < 300) {
							if (responseCode == HttpConnection.HTTP_NO_CONTENT) {
								this.responseState = HttpConnection.HTTP_NO_CONTENT;
								break;
							}
							this.inputStream = httpConnection.openDataInputStream();
							readChunk(this.inputStream);
						}
					} else if (GameMain.frameCount - lastSendTime >= 13 || this.pendingPayload == null && GameMain.outgoingCommands.size() > 0) {
						lastSendTime = GameMain.frameCount;
							
						if (GameMain.networkMode % 2 == 0){
							String requestUrl = relayUrl + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
							httpConnection = (HttpConnection)Connector.open(requestUrl, Connector.READ_WRITE, true);
							httpConnection.setRequestProperty("X-Online-Host", host);
						} else {
							String requestUrl = hostUrl + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
							httpConnection = (HttpConnection)Connector.open(requestUrl, Connector.READ_WRITE, true);
							MultiME.out.println("server = " + requestUrl);
						}
							
						configureHttp(httpConnection);
							
						// A new body is built only once the last one was answered with a frame
						// (pendingPayload is cleared then). After an error, an error status or the "<?"
						// reply, the same encoded bytes are resent, because buildRequestPacket has already
						// removed those messages from GameMain.outgoingCommands.
						if (this.pendingPayload == null) {
							this.pendingPayload = buildRequestPacket();
						}
						// The headers must be set before openDataOutputStream, because an
						// HttpConnection accepts request settings only before the connection
						// opens.
						httpConnection.setRequestProperty("Content-Length", "" + this.pendingPayload.length);
							
						this.outputStream = httpConnection.openDataOutputStream();
						this.outputStream.write(this.pendingPayload);
						this.outputStream.close();
						this.outputStream = null;
			
						int responseCode;
						// State 204 is above 10, so a no-content reply ends polling of every host,
						// not just this one.
						if ((responseCode = httpConnection.getResponseCode()) == HttpConnection.HTTP_NO_CONTENT) {
								this.responseState = HttpConnection.HTTP_NO_CONTENT;
								break;
						}
						// An error status skips both the decode and the reset of responseState.
						// After 150 ms the next cycle resends pendingPayload.
						if (responseCode >= 300) {
							httpConnection.close();
							httpConnection = null;
							Thread.sleep(150);
							continue;
						}
						this.inputStream = httpConnection.openDataInputStream();
						// Two bytes, low byte first, then XORed with GameMain.xorKey; + binds tighter
						// than ^, so the key applies to the whole 16-bit sum. Example: bytes 0x34,
						// 0x12 with key 0 give 0x1234.
						int frameLen = ((firstByte = (byte)this.inputStream.read()) & 0xff)
							+ ((this.inputStream.read() & 0xff)<<8)
							^ GameMain.xorKey;
						// With no session key, bytes '<' (0x3C) then '?' (0x3F) read as 0x3F3C, so
						// the reply is text rather than a frame. lastSendTime = -100 forces an
						// immediate repoll, which resends the same pendingPayload.
						if (GameMain.xorKey == 0 && firstByte == '<'
							&& frameLen == 0x3F3C)
						{
							lastSendTime = -100;
							this.responseState = 1;
							this.inputStream.close();
							this.inputStream = null;
							httpConnection.close();
							httpConnection = null;
							continue;
						}
			
						// 0xFFFF sets state 11, which ends the outer loop and leads to
						// onConnectionFailed.
						if (frameLen == 0xFFFF)
						{
							this.responseState = 11;
							break;
						}
						// Clearing pendingPayload here marks the last body as answered, so the
						// next send builds a new one from the queue.
						this.pendingPayload = null;
						this.expectedLength = frameLen;
						this.readBuffer = new byte[frameLen];
						this.readPos = 0;
							
						readChunk(this.inputStream);
					}
				
					// A frame is decoded only when complete. readChunk leaves pendingQuery as
					// "?pos=N" on early end of stream, and the next cycle requests the rest into
					// the same buffer at readPos.
					if (this.readBuffer != null && pendingQuery == null)
					{
						// processFrame sees the raw frame first, then processIncoming splits the
						// same buffer into records; afterwards the buffer is dropped.
						GameMain.processFrame(this.readBuffer, firstByte);
						processIncoming(this.readBuffer);
						this.readBuffer = null;
						this.readPos = 0;
					}

					if (this.outputStream != null)
					{
						this.outputStream.close();
						this.outputStream = null;
					}
					if (this.inputStream != null)
					{
						this.inputStream.close();
						this.inputStream = null;
					}

					if (httpConnection != null)
					{
						httpConnection.close();
						httpConnection = null;
					}

					// Reached only after a full cycle, so failures counted earlier in a row are
					// forgotten once a cycle succeeds.
					this.responseState = 0;

					Thread.sleep(150);
				}
				// The inner loop also ends on a 204 or 0xFFFF break. Only the replaced-thread case
				// sets state 100.
				if (this != GameMain.netConnection) {
					this.responseState = 100;
					break;
				}
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException counts once and moves on to the next host. Ten in a row
					// without a clean cycle reach the limit.
					this.responseState++;
				} catch (SecurityException e) {
					e.printStackTrace();
					// Adding 12 guarantees the limit of 10 is reached, so a SecurityException ends
					// polling at once.
					this.responseState += 12;
				} catch (Exception e) {
					e.printStackTrace();
					this.responseState = 13;
				} finally {
					// Each close has its own try, so a failure closing one stream still lets the
					// others close.
					try {
						if (this.inputStream != null)
						{
							this.inputStream.close();
							this.inputStream = null;
						}
					} catch (Exception ex) {}
					try {
						if (this.outputStream != null) {
							this.outputStream.close();
							this.outputStream = null;
						}
					} catch (Exception ex) {}
					try {
						if (httpConnection != null) {
							httpConnection.close();
						}
					} catch (Exception ex) {}
				}
				
				// The host index advances after every exit from the inner loop, including errors,
				// so the next attempt uses another server.
				this.serverIndex++;
				if (this.serverIndex == GameMain.hosts.length)
					this.serverIndex = 0;

				// State 10 or more ends the loop: ten IOExceptions in a row, any SecurityException
				// (+12), another exception (13), 11, 204 or 100.
				if (this.responseState >= 10)
					break;
			}

		// This is also reached when the thread was replaced; onConnectionFailed then only clears
		// the logged-in flag and closes streams.
		this.onConnectionFailed();
	}
	
	/**
	 * Builds the HTTP request body: 2 header bytes, then queued commands as UTF-8 lines each ended
	 * by '\n'. Each command is removed from GameMain.outgoingCommands once written.
	 */
	private static byte[] buildRequestPacket() throws IOException {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();

		stream.write(0);
		stream.write(0);

		int pendingCount = GameMain.outgoingCommands.size();
		// pendingCount caps the loop at the queue length seen on entry, even if messages are added
		// meanwhile.
		while ((pendingCount > 0) && (GameMain.outgoingCommands.size() > 0)) {
			byte[] bytes = ((String) GameMain.outgoingCommands.elementAt(0)).getBytes("UTF-8");
			// The check counts bytes already written, including the header and earlier newlines,
			// but not this command's newline. For example, 500 bytes so far plus a 12-byte command
			// gives 512, which passes and brings the stream to 513.
			if (stream.size() + bytes.length > 512){
				//超过512字节的消息留到下次发送
				break;
			}
			String text="";
			{
				text = (String) GameMain.outgoingCommands.elementAt(0);
				stream.write(bytes);
				stream.write(0xa);
				MultiME.out.println("send: " + text);
				GameMain.outgoingCommands.removeElementAt(0);
			}
			--pendingCount;
		}
		final byte[] data = stream.toByteArray();
		stream.close();

		// The header is the payload length (body minus the 2 header bytes) XOR (xorKey +
		// snCounter), low byte first. Example: 10 bytes, key 0, sequence 3 give 9, stored as
		// 0x09, 0x00.
		int header = (data.length - 2) ^ (GameMain.xorKey + (int) GameMain.snCounter);
		data[0] = (byte)(header & 0xff);
		data[1] = (byte)((header >> 8) & 0xff);

		// Each body byte is XORed with the previous encoded byte, starting from the header's low
		// byte. For example, header 0x09 and body byte 0x41 give 0x48, and the next byte is XORed
		// with 0x48.
		byte prev = data[0];
		for (int i=2; i<data.length; ++i) {
			data[i] = (byte)(data[i] ^ prev);
			prev = data[i];
		}

		lastSendTime = GameMain.frameCount;

		return data;	
	}
	
	/**
	 * Fills readBuffer from readPos toward expectedLength, at most 128 bytes per read. For
	 * example, expectedLength 300 with readPos 256 asks for 44. It returns the new readPos.
	 */
	private int readChunk(InputStream stream)
		throws IOException
	{
		while (this.readPos < this.expectedLength)
		{
			int chunk = 128;

			if (this.expectedLength - this.readPos > chunk)
				chunk = chunk;
			else
				chunk = this.expectedLength - this.readPos;
			int read;

			if ((read = stream.read(this.readBuffer, this.readPos, chunk)) < 0)
			{
				this.pendingQuery = "?pos=" + this.readPos;
				break;
			}
			this.readPos += read;
		}
		// pendingQuery is cleared only once the buffer is full, so a stream that ends early leaves
		// "?pos=N" for the resume request.
		if (this.readPos >= this.readBuffer.length)
			this.pendingQuery = null;
		return this.readPos;
	}
	
	/**
	 * Sets up a POST with a binary body, no keep-alive and no caching. Callers add Content-Length
	 * or other headers afterwards.
	 */
	private static void configureHttp(HttpConnection httpConnection) throws IOException {
		httpConnection.setRequestMethod("POST");
		httpConnection.setRequestProperty("Connection", "close");
		httpConnection.setRequestProperty("Pragma", "no-cache");
		httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
		httpConnection.setRequestProperty("accept", "*/*");
	}
	
	/**
	 * Opens a socket either through the gateway tunnel (mode 3) or straight to the chosen proxy.
	 * It then writes the path line and the handshake and returns true. On any exception it closes
	 * whatever was opened and returns false, so run tries the next proxy.
	 */
	private boolean connectProxy()
	{
		try {
			if (GameMain.networkMode == 3){
				final String socketUrl = "socket://10.0.0.172:80";
				this.connection = (StreamConnection)Connector.open(socketUrl);
				this.outputStream = this.connection.openOutputStream();
				
				this.inputStream = this.connection.openInputStream();
				
				final String connectRequest = "CONNECT " + GameMain.proxies[serverIndex] +" HTTP/1.1\r\n\r\n";
				this.outputStream.write(connectRequest.getBytes());
				this.outputStream.flush();
				
				int available = 0;
				// Waits for the tunnel reply (its first byte; none when the gateway closed the
				// link), then reads and discards the bytes available at that moment.
				if (this.inputStream.read() < 0)
					throw new IOException("tunnel closed");
				// Polls every 50 ms until more reply bytes are available, then reads that many
				// bytes in one go and discards them.
				while ((available = this.inputStream.available())<=0){
					sleep(50);
				}
				this.inputStream.read(new byte[available]);
			} else {
				MultiME.out.println("proxy "+ GameMain.proxies[serverIndex]);
				final String socketUrl = "socket://" + GameMain.proxies[serverIndex];
				this.connection = (StreamConnection)Connector.open(socketUrl);
				this.outputStream = this.connection.openOutputStream();
				this.inputStream = this.connection.openInputStream();
			}
			
			String path = GameMain.loginTarget;
			if (path.indexOf('#') >= 0)
				path = path.substring(0, path.indexOf('#'));
			
			MultiME.out.println("city " + path);
			
			// The path is cut at '#' the same way as in pollServer, so both modes address the same
			// login target.
			final String connectLine = "CONNECT " + path + "\n";
			this.outputStream.write(connectLine.getBytes());
			this.outputStream.flush();
			
			GameMain.seed = 0;
			this.outputStream.write(buildHandshake());
			this.outputStream.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeStreams();
			return false;
		}
	}
	
	/**
	 * Keeps exactly one cookie: 4 zero bytes are added when none exist, and older entries are
	 * dropped. The cookie is written only when pageName has two or more characters; a shorter
	 * pageName selects the other marker pair and ends after the first text line.
	 */
	private static byte[] buildHandshake() throws IOException {
		if (GameMain.cookies.size() == 0) {
			byte[] initial = new byte[4];
			GameMain.cookies.addElement(initial);
		}
		while (GameMain.cookies.size() > 1)
			GameMain.cookies.removeElementAt(0);
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(0x80);
		stream.write(0x5e);
		if (GameMain.pageName.length() < 2) {
			stream.write(0x78);
			stream.write(0x78);
		} else {
			stream.write(0x72);
			stream.write(0x72);
		}
		stream.write(0x80);
		stream.write("kawa".getBytes());
		stream.write(0xa);
		if (GameMain.pageName.length() > 1) {
			stream.write(GameMain.pageName.getBytes());
			stream.write(0xa);
			stream.write((byte[])GameMain.cookies.firstElement());
		}
		final byte[] result = stream.toByteArray();
		stream.close();
		
		return result;
	}
	
	/**
	 * Steps run in this order: clear the logged-in flag, close the streams, stop if replaced, then
	 * restart the proxy thread while failCount is under 5. Otherwise, an automatic login is
	 * attempted when autoConnectHosts is set, or a quit prompt is queued and quitCode is set to
	 * -1.
	 */
	private void onConnectionFailed()
	{
		GameMain.chat.isLoggedIn = false;

		closeStreams();

		if (this != GameMain.netConnection){
			return;
		}

		if (failCount < 5 && GameMain.networkMode > 1) //新连接方式时允许登陆的次数
		{
			++failCount;
			MultiME.out.println("socketFail " + failCount);
			// The new thread is registered as GameMain.netConnection before it starts, so this
			// instance counts as replaced from then on.
			GameMain.netConnection = new ConnectionThread();
			GameMain.netConnection.start();
		}
		else
		{
			if (GameMain.chat.autoConnectHosts != null) {
				// The prompt string goes onto commandQueue, and retryLogin then runs on this same
				// thread, blocking it for the wait.
				GameMain.commandQueue.addElement("<pmg(c:[]\u786e\u5b9a|[\u001b<quitgame]\u9000\u51fa)>\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
				retryLogin();
				return;
			}
			GameMain.quitCode = -1;
			GameMain.netConnection = null;
			GameMain.commandQueue.addElement("<pmg(c:[\u001b<quitgame]\u786e\u5b9a|)>\u8fde\u63a5\u4e2d\u65ad\uff0c\u9000\u51fa\u7a0b\u5e8f\u3002");
		}
	}
	
	/**
	 * autoConnectHosts[0] is the connect target, [1] the delay in seconds and [2] the login limit.
	 * Once the limit is reached, the outgoing queue is emptied, a notice is queued, and it returns
	 * true without reconnecting.
	 */
	private static boolean retryLogin()
	{
		int maxLogins = Integer.parseInt(GameMain.chat.autoConnectHosts[2]);
		if (loginCount >= maxLogins) {
			GameMain.outgoingCommands.removeAllElements();
			GameMain.commandQueue.addElement("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1\uff0c\u8bf7\u7535\u8bdd\u8054\u7cfb\u5ba2\u670d\uff0c\u786e\u8ba4\u5f53\u524d\u6b64\u670d\u6b64\u7ebf\u662f\u5426\u6b63\u5728\u7ef4\u62a4\uff0c\u6216\u8005\u786e\u8ba4\u672c\u673a\u7684\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\u3002");
			return true;
		}
		try {
			// Seconds become a count of 150 ms units; for example, "3" gives 3000/150 = 20 frames
			// since lastSendTime. A parse failure here skips the wait.
			int waitTicks = Integer.parseInt(GameMain.chat.autoConnectHosts[1]) * 1000 / 150;
			while (GameMain.frameCount - ConnectionThread.lastSendTime < waitTicks)
				Thread.sleep(150);
		} catch (Exception e) { }

		GameMain.netConnection = null;
		GameMain.connect(GameMain.chat.autoConnectHosts[0]);
		// loginCount rises only after GameMain.connect returns, and it is shared across threads,
		// so retries count toward one limit.
		++loginCount;
		
		return false;
	}
	
	/**
	 * All three closes share one try, so an exception from the first close leaves the later
	 * streams set.
	 */
	private void closeStreams()
	{
		try
		{
			if (this.connection != null){
				this.connection.close();
				this.connection = null;
			}
			if (this.outputStream != null)
			{
				this.outputStream.close();
				this.outputStream = null;
			}
			if (this.inputStream != null){
				this.inputStream.close();
				this.inputStream = null;
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Builds a socket packet: the current cookie bytes, 2 length bytes, then queued commands as
	 * newline-ended UTF-8 lines, capped at 512 bytes as in buildRequestPacket. The offsets 4 to 6
	 * below assume a four-byte cookie, as buildHandshake creates.
	 */
	private static byte[] buildDataPacket() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		while (GameMain.cookies.size() > 1)
			GameMain.cookies.removeElementAt(0);
		byte[] sessionKey = (byte[])GameMain.cookies.firstElement();
		stream.write(sessionKey);
		stream.write(0);
		stream.write(0);

		int pendingCount = GameMain.outgoingCommands.size();
		while ((pendingCount > 0) && (GameMain.outgoingCommands.size() > 0)) {
			byte[] bytes = ((String) GameMain.outgoingCommands.elementAt(0)).getBytes("UTF-8");
			if (stream.size() + bytes.length > 512){
				break;
			}
			String text="";
			{
				text = (String) GameMain.outgoingCommands.elementAt(0);
				stream.write(bytes);
				stream.write(0xa);
				MultiME.out.println("send: " + text);
				GameMain.outgoingCommands.removeElementAt(0);
			}
			--pendingCount;
		}
		final byte[] packet = stream.toByteArray();
		stream.close();
		
		// When the packet is just six zero bytes, nothing is sent and null is returned.
		// lastSendTime still updates, so the send timer restarts.
		if (packet.length == 6 && packet[0] == 0
			&& packet[1] == 0 && packet[2] == 0
			&& packet[3] == 0 && packet[4] == 0
			&& packet[5] == 0)
		{
			lastSendTime = GameMain.frameCount;
			return null;
		}
		
		// Linear congruential step; int overflow wraps modulo 2^32. connectProxy resets
		// GameMain.seed to 0, so each new socket starts the sequence afresh.
		GameMain.seed = GameMain.seed * 214013 + 2531011;
		
		// + binds before &, so this is (bits 16..19 of the seed + sessionKey[0]) & 15, a rotation of
		// 0..15.
		int shift = ((GameMain.seed & 0xf0000) >>> 16) + (sessionKey[0] & 0xff) & 15;
		// The payload length excludes the four cookie bytes and the two length bytes.
		int len = (packet.length - 6);

		// 16-bit right rotation of the payload length; the byte casts below drop the higher bits.
		// Example: length 0x12 with shift = 4 gives 0x1 | 0x12000, stored as 0x01, 0x20. With shift = 0
		// the value is unchanged.
		len = (len >>> shift) | (len << (16 - shift));
		packet[4] = (byte)(len & 0xff);
		packet[5] = (byte)((len >> 8) & 0xff);

		// The chain starts from the rotated length's low byte, so decoding needs that header byte
		// first.
		byte prev = packet[4];
		for (int i = 6; i < packet.length; ++i) {
			packet[i] = (byte)(packet[i] ^ prev);
			prev = packet[i];
		}

		lastSendTime = GameMain.frameCount;
		return packet;
	}
	
	/**
	 * Splits a received frame into records and queues them on GameMain.commandQueue. Records
	 * starting with 0..8 are binary; others are text lines. At the end, snCounter rises by one,
	 * and it appears in the next request URL and header.
	 */
	private void processIncoming(byte[] data)
	{
		int pos = 0;
		while (pos < data.length - 2) {
			// A first byte of 0..8 starts a binary frame. Byte pos+2 values 124..127 pick a
			// special parser that starts after the 3-byte header.
			if (data[pos] >= 0 && data[pos] <= 8) {
				if (data[pos + 2] == 127) {
					pos = readMap(data, pos + 3);
					continue;
				}
				if (data[pos + 2] == 126) {
					pos = readImage(data, pos + 3);
					continue;
				}
				if (data[pos + 2] == 125) {
					pos = readChannelPush(data, pos + 3);
					continue;
				}
				if (data[pos + 2] == 124) {
					pos = readPilotMap(data, pos + 3);
					continue;
				}
				// Big-endian length plus the 2 length bytes. For example, 0x00 0x05 queues a
				// 7-byte record including its header. A record that runs past the end stops
				// parsing.
				int msgLen = (data[pos] * 256 + (data[pos + 1] & 0xff)) + 2;

				if (pos + msgLen > data.length)
					break;
				byte[] msg = new byte[msgLen];
				System.arraycopy(data, pos, msg, 0, msg.length);
				GameMain.commandQueue.addElement(msg);

				pos = pos + msgLen;
				continue;
			}

			int lineStart = pos;
			while (pos < data.length) {
				if (data[pos] == 10) {
					// A line is kept only when its first byte is above 8 or in the signed range
					// -64..-17 (lead bytes 0xC0..0xEF); other lines are skipped.
					if ((data[lineStart] <= -17 && data[lineStart] >= -64) || data[lineStart] > 8) {
						byte[] lineBytes = new byte[pos - lineStart];
						System.arraycopy(data, lineStart, lineBytes, 0, lineBytes.length);
						
						String text;
						try {
							text = new String(lineBytes, "UTF-8");
						} catch (Exception ex) {
							text = new String(lineBytes);
						}

						StringBuffer buffer = new StringBuffer(text);
						{
							int i = 0;
							while (i < buffer.length()) {
								// Characters below '\n' are removed before trimming, so stray
								// binary bytes inside a text line do not reach the command queue.
								if (buffer.charAt(i) < '\n')
									buffer.deleteCharAt(i);
								else
									i++;
							}
						}
						text = buffer.toString();

						MultiME.out.println("received:" + text);
						GameMain.commandQueue.addElement(text.trim());
					}
					break;
				}
				pos++;
			}

			// Steps past the newline. A last line without one runs to the end of the data and is
			// not queued.
			pos++;
			if (pos >= data.length)
				break;
		}
		GameMain.snCounter += 1L;
	}
	
	/**
	 * Reads a zero-terminated name, then a little-endian 2-byte length and that many image bytes,
	 * and stores the decoded Image under the name. A one-byte name clears all images instead.
	 */
	private static int readImage(byte[] data, int pos)
	{
		int end = pos;
		while ((end < data.length) && (data[end] != 0))
			end++;
		if (end == pos + 1)
			GameMain.images.clear();
		else {
			// Returning data.length stops processIncoming when the frame is truncated.
			if (end + 2 >= data.length)
				return data.length;
			byte[] nameBytes = new byte[end - pos];
			System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
			String name = new String(nameBytes);

			// Skips the terminator, then reads two bytes. For example, 0x10 0x02 give 0x0210 = 528
			// image bytes.
			int imgLen = (data[(++end)] & 0xff) + ((data[(++end)] & 0xff) << 8);

			end++;
			if (imgLen > data.length - end)
				return data.length;
			GameMain.images.put(name, Image.createImage(data, end, imgLen));

			end = end + imgLen;
		}
		return end;
	}
	/**
	 * Reads a zero-terminated map name, then a little-endian 2-byte length and that many bytes
	 * into GameMain.mapData. A truncated record returns data.length, ending the parse.
	 */
	private static int readMap(byte[] data, int pos)
	{
		int end = pos;
		while ((end < data.length) && (data[end] != 0))
			end++;
		byte[] buf = new byte[end - pos];
		System.arraycopy(data, pos, buf, 0, buf.length);
		GameMain.mapName = new String(buf);
		
		pos = end + 1;
		if (pos + 2 > data.length)
			return data.length;

		int len = (data[pos] & 0xff) + ((data[(pos + 1)] & 0xff) << 8);
		if (len > data.length - pos - 2)
			return data.length;
		buf = new byte[len];
		System.arraycopy(data, pos + 2, buf, 0, buf.length);
		GameMain.mapData = buf;

		pos = pos + 2 + len;
		MultiME.out.println("pushed map " + GameMain.mapName + "(" + len + ")");
		return pos;
	}
	
	/**
	 * Reads a count byte, then that many entries, each a 2-byte length, a 2-byte channel id and a
	 * payload. Every payload goes to Npc.rememberEntry under the id as a decimal string; for
	 * example, id bytes 0x2C 0x01 give "300".
	 */
	private static int readChannelPush(byte[] data, int pos) {
		if (pos >= data.length)
			return data.length;
		final byte count = data[pos++];

		for (int j = 0; j < count; ++j) {
			if (pos + 4 > data.length) {
				pos = data.length;
				break;
			}
			final int len = (data[pos] & 0xff) + ((data[(pos + 1)] & 0xFF) << 8);
			final int channelId = (data[pos + 2] & 0xFF) + ((data[(pos + 3)] & 0xFF) << 8);
			if (len > data.length - pos - 4) {
				pos = data.length;
				break;
			}

			final String channel = channelId + "";
			final byte[] payload = new byte[len];
			System.arraycopy(data, pos + 4, payload, 0, payload.length);
			pos = pos + 4 + len;
			
			Npc.rememberEntry(channel, payload);
			MultiME.out.println("pushed ch " + channel);
		}
		Npc.missingName = null;
		
		return pos;
	}
	
	/**
	 * Reads a name, startId, targetId, a 2-byte key and a length-prefixed map body, and passes the
	 * body to PilotMap.loadMap. A false result only changes the logged name to null; the position
	 * still advances past the body.
	 */
	private static int readPilotMap(byte[] data, int pos)
	{
		PilotMap map = new PilotMap();
		int end = pos;
		int startId;
		int targetId;
		while ((end < data.length) && (data[end] != 0))
			end++;
		byte[] buf = new byte[end - pos];
		System.arraycopy(data, pos, buf, 0, buf.length);
		map.mapName = new String(buf);

		pos = end + 1;
		// Needs the 8 fixed bytes after the name: startId, targetId, key and the data length.
		if (pos + 8 > data.length)
			return data.length;
		startId = (data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8);
		targetId = (data[pos + 2] & 0xFF) + ((data[(pos + 3)] & 0xFF) << 8);
		
		map.key = new byte[2];
		map.key[0] = data[pos + 4];
		map.key[1] = data[pos + 5];

		pos += 6;
		int mapLen = (data[pos] & 0xff) + ((data[(pos + 1)] & 0xff) << 8);

		pos += 2;
		if (mapLen > data.length - pos)
			return data.length;
		buf = new byte[mapLen];
		System.arraycopy(data, pos, buf, 0, buf.length);
		if (!map.loadMap(buf, startId, targetId)){
			map = null;
		}
		pos = pos + mapLen;
		MultiME.out.println("got pilot map " + (map != null ? map.mapName : null) + "(" + mapLen + ")");
		
		return pos;
	}
	
	// 以下方法供收发线程访问本连接的状态
	public static OutputStream getOutputStream(ConnectionThread conn) {
		return conn.outputStream;
	}
	
	/**
	 * Gives the send thread the shared timer that pollServer, both packet builders and retryLogin
	 * also update.
	 */
	public static int getLastSendTime() {
		return lastSendTime;
	}
	
	/**
	 * Delegates to buildDataPacket, which reads the shared command queue and cookies. It can
	 * return null when there is nothing to send.
	 */
	public static byte[] buildDataPacketFor(ConnectionThread conn) throws IOException {
		return buildDataPacket();
	}
	
	public static int setSequence(int seq) {
		sequence = seq;
		return seq;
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
	 * Sends a failure from the send or receive threads down the same path as pollServer and run.
	 */
	public static void onFailure(ConnectionThread conn, Exception e) {
		conn.onConnectionFailed();
	}
	
	public static OutputStream setOutputStream(ConnectionThread conn, OutputStream outputStream) {
		conn.outputStream = outputStream;
		return outputStream;
	}
	
	public static StreamConnection getConnection(ConnectionThread conn) {
		return conn.connection;
	}
	
	public static StreamConnection setConnection(ConnectionThread conn, StreamConnection connection) {
		conn.connection = connection;
		return connection;
	}
	
	public static int setReadPos(ConnectionThread conn, int readPos) {
		conn.readPos = readPos;
		return readPos;
	}
	
	public static InputStream getInputStream(ConnectionThread conn) {
		return conn.inputStream;
	}
	
	public static byte[] getReadBuffer(ConnectionThread conn) {
		return conn.readBuffer;
	}
	
	public static byte[] setReadBuffer(ConnectionThread conn, byte[] readBuffer) {
		conn.readBuffer = readBuffer;
		return readBuffer;
	}
	
	public static int getReadPos(ConnectionThread conn) {
		return conn.readPos;
	}
	
	/**
	 * Returns readPos after adding n.
	 */
	public static int addReadPos(ConnectionThread conn, int n) {
		return conn.readPos += n;
	}
	
	public static void processIncomingFor(ConnectionThread conn, byte[] data) {
		conn.processIncoming(data);
	}
	
	public static int setFailCount(int count) {
		failCount = count;
		return count;
	}
	
	public static InputStream setInputStream(ConnectionThread conn, InputStream inputStream) {
		conn.inputStream = inputStream;
		return inputStream;
	}
	
	/**
	 * Repeats the class-load report made by the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bv");
	}
	
	/**
	 * Resets the shared counters, so proxy restarts, automatic logins and the send timer start
	 * over.
	 */
	public static void staticSuperCleaningRoutine() {
		lastSendTime = 0;
		failCount = 0;
		loginCount = 0;
		sequence = 0;
	}
	
}
