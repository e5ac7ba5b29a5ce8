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

public final class ConnectionThread extends Thread {

	private static int lastSendTime;
	private StreamConnection connection;
	private OutputStream outputStream;
	private InputStream inputStream;
	
	private int responseState;
	private int expectedLength;
	private byte[] readBuffer, pendingPayload;
	private int readPos, serverIndex, startIndex;
	private static int loginCount, failCount;
	private String pendingQuery;
	
	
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
			
			ReceiveThread receiveThread = new ReceiveThread(this, null);
			receiveThread.start();
			SendThread sendThread = new SendThread(this, null);
			sendThread.start();
		}
	}
	/**
	 * 直连模式：通过 HTTP 轮询收发数据，出错时轮换服务器重试
	 */
	private void pollServer() 
	{
		while (true) {
			String server = GameMain.loginTarget;
			if (server.indexOf('#') >= 0)
				server = server.substring(0, server.indexOf('#'));
			
			HttpConnection connection = null;
			String server2 = "http://" + GameMain.hosts[this.serverIndex] + "/" + server;
			
			final String onlineHost = GameMain.hosts[this.serverIndex];
			//经由 10.0.0.172 网关代理访问
			String server3 = "http://10.0.0.172:80/" + server;
			byte firstByte = 0;

			try {
				// Runs only while this is still the current connection thread; a replaced thread
				// leaves with state 100.
				while (this == GameMain.netConnection)
				{
					// Resume request for a partly read frame; no body is sent and reading
					// continues from readPos.
					if (pendingQuery != null) {
						if (GameMain.networkMode % 2 == 0){
							String url = server3 + "/" + GameMain.pageName +".jsp"+  pendingQuery;
							connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
							connection.setRequestProperty("X-Online-Host", onlineHost);
						} else {
							String url = server2 + "/" + GameMain.pageName +".jsp"+  pendingQuery;
							connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
						}
							
						configureHttp(connection);
							
						int responseCode;
						if ((responseCode = connection.getResponseCode()) < 300) {
							if (responseCode == HttpConnection.HTTP_NO_CONTENT) {
								this.responseState = HttpConnection.HTTP_NO_CONTENT;
								break;
							}
							this.inputStream = connection.openDataInputStream();
							readChunk(this.inputStream);
						}
					} else if (GameMain.frameCount - lastSendTime >= 13 || GameMain.outgoingCommands.size() > 0) {
						lastSendTime = GameMain.frameCount;
							
						if (GameMain.networkMode % 2 == 0){
							String url = server3 + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
							connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
							connection.setRequestProperty("X-Online-Host", onlineHost);
						} else {
							String url = server2 + "/" + GameMain.pageName + ".jsp" + "?sn=" + GameMain.snCounter;
							connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
							MultiME.out.println("server = " + url);
						}
							
						configureHttp(connection);
							
						// A new body is built only once the last one was answered with a frame
						// (pendingPayload is cleared then). After an error, an error status or the "<?"
						// reply, the same encoded bytes are resent, because buildRequestPacket has already
						// removed those messages from sendQueue.
						if (this.pendingPayload == null) {
							this.pendingPayload = buildRequestPacket();
						}
						connection.setRequestProperty("Content-Length", "" + this.pendingPayload.length);
							
						this.outputStream = connection.openDataOutputStream();
						this.outputStream.write(this.pendingPayload);
						this.outputStream.close();
						this.outputStream = null;
			
						int responseCode;
						if ((responseCode = connection.getResponseCode()) == HttpConnection.HTTP_NO_CONTENT) {
								this.responseState = HttpConnection.HTTP_NO_CONTENT;
								break;
						}
						if (responseCode >= 300) {
							connection.close();
							connection = null;
							Thread.sleep(150);
							continue;
						}
						this.inputStream = connection.openDataInputStream();
						// Two bytes, low byte first, then XORed with sessionKey; + binds tighter
						// than ^, so the key applies to the whole 16-bit sum. Example: bytes 0x34,
						// 0x12 with key 0 give 0x1234.
						int len = ((firstByte = (byte)this.inputStream.read()) & 0xff)
							+ ((this.inputStream.read() & 0xff)<<8)
							^ GameMain.xorKey;
						// With no session key, bytes '<' (0x3C) then '?' (0x3F) read as 0x3F3C, so
						// the reply is text rather than a frame. lastSendTime = -100 forces an
						// immediate repoll, which resends the same pendingPayload.
						if (GameMain.xorKey == 0 && firstByte == '<'
							&& len == 0x3F3C)
						{
							lastSendTime = -100;
							this.responseState = 1;
							this.inputStream.close();
							this.inputStream = null;
							connection.close();
							connection = null;
							continue;
						}
			
						// 0xFFFF sets state 11, which ends the outer loop and leads to
						// onConnectionFailed.
						if (len == 0xFFFF)
						{
							this.responseState = 0xB;
							break;
						}
						this.pendingPayload = null;
						this.expectedLength = len;
						this.readBuffer = new byte[len];
						this.readPos = 0;
							
						readChunk(this.inputStream);
					}
				
					// A frame is decoded only when complete. readChunk leaves pendingQuery as
					// "?pos=N" on early end of stream, and the next cycle requests the rest into
					// the same buffer at readPos.
					if (this.readBuffer != null && pendingQuery == null)
					{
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

					if (connection != null)
					{
						connection.close();
						connection = null;
					}

					this.responseState = 0;

					Thread.sleep(150);
				}
				if (this != GameMain.netConnection) {
					this.responseState = 100;
					break;
				}
				} catch (IOException e) {
					e.printStackTrace();
					this.responseState++;
				} catch (SecurityException e) {
					e.printStackTrace();
					this.responseState += 12;
				} catch (Exception e) {
					e.printStackTrace();
					this.responseState = 13;
				} finally {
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
						if (connection != null) {
							connection.close();
						}
					} catch (Exception ex) {}
				}
				
				// After any exception the next attempt goes to the next server, wrapping to 0.
				this.serverIndex++;
				if (this.serverIndex == GameMain.hosts.length)
					this.serverIndex = 0;

				// State 10 or more ends the loop: ten IOExceptions in a row, any SecurityException
				// (+12), another exception (13), 0xB, 204 or 100.
				if (this.responseState >= 10)
					break;
			}

		this.onConnectionFailed();
	}
	
	private static byte[] buildRequestPacket() throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(0);
		baos.write(0);

		int size = GameMain.outgoingCommands.size();
		// size caps the loop at the queue length seen on entry, even if messages are added
		// meanwhile.
		while ((size > 0) && (GameMain.outgoingCommands.size() > 0)) {
			byte[] msgBytes = ((String) GameMain.outgoingCommands.elementAt(0)).getBytes("UTF-8");
			// Stops at the first message that would push the body past 512 bytes; it and later
			// messages stay queued in order.
			if (baos.size() + msgBytes.length > 512){
				//超过512字节的消息留到下次发送
				break;
			}
			String strres="";
			{
				strres = (String) GameMain.outgoingCommands.elementAt(0);
				baos.write(msgBytes);
				baos.write(0xa);
				MultiME.out.println("send: " + strres);
				GameMain.outgoingCommands.removeElementAt(0);
			}
			--size;
		}
		final byte[] encodedBuffer = baos.toByteArray();
		baos.close();

		// The header is the payload length (body minus the 2 header bytes) XOR (sessionKey +
		// sequenceNumber), low byte first. Example: 10 bytes, key 0, sequence 3 give 9, stored as
		// 0x09, 0x00.
		int xor = (encodedBuffer.length - 2) ^ (GameMain.xorKey + (int) GameMain.snCounter);
		encodedBuffer[0] = (byte)(xor & 0xff);
		encodedBuffer[1] = (byte)((xor >> 8) & 0xff);

		byte lastByte = encodedBuffer[0];
		// Each body byte is XORed with the previous encoded byte, starting from header byte 0.
		// Decoding is plain[i] = enc[i] ^ enc[i-1], using enc[0] for i = 2.
		for (int i=2; i<encodedBuffer.length; ++i) {
			encodedBuffer[i] = (byte)(encodedBuffer[i] ^ lastByte);
			lastByte = encodedBuffer[i];
		}

		lastSendTime = GameMain.frameCount;

		return encodedBuffer;	
	}
	
	private int readChunk(InputStream in)
		throws IOException
	{
		// Reads at most 128 bytes per call until expectedLength is reached.
		while (this.readPos < this.expectedLength)
		{
			int maxChunkSize = 128;

			if (this.expectedLength - this.readPos > maxChunkSize)
				maxChunkSize = maxChunkSize;
			else
				maxChunkSize = this.expectedLength - this.readPos;
			int numBytesRead;

			if ((numBytesRead = in.read(this.readBuffer, this.readPos, maxChunkSize)) < 0)
			{
				this.pendingQuery = "?pos=" + this.readPos;
				break;
			}
			this.readPos += numBytesRead;
		}
		// Clears the resume query only once the whole buffer is filled.
		if (this.readPos >= this.readBuffer.length)
			this.pendingQuery = null;
		return this.readPos;
	}
	
	private static void configureHttp(HttpConnection connection) throws IOException {
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("accept", "*/*");
	}
	
	private boolean connectProxy()
	{
		try {
			if (GameMain.networkMode == 3){
				final String url = "socket://10.0.0.172:80";
				this.connection = (StreamConnection)Connector.open(url);
				this.outputStream = this.connection.openOutputStream();
				
				this.inputStream = this.connection.openInputStream();
				
				final String connectString = "CONNECT " + GameMain.proxies[serverIndex] +" HTTP/1.1\r\n\r\n";
				this.outputStream.write(connectString.getBytes());
				this.outputStream.flush();
				
				int number = 0;
				// Waits for the tunnel reply (its first byte; none when the gateway closed the
				// link), then reads and discards the bytes available at that moment.
				if (this.inputStream.read() < 0)
					throw new IOException("tunnel closed");
				while ((number = this.inputStream.available())<=0){
					sleep(50);
				}
				this.inputStream.read(new byte[number]);
			} else {
				MultiME.out.println("proxy "+ GameMain.proxies[serverIndex]);
				final String url = "socket://" + GameMain.proxies[serverIndex];
				this.connection = (StreamConnection)Connector.open(url);
				this.outputStream = this.connection.openOutputStream();
				this.inputStream = this.connection.openInputStream();
			}
			
			String city = GameMain.loginTarget;
			if (city.indexOf('#') >= 0)
				city = city.substring(0, city.indexOf('#'));
			
			MultiME.out.println("city " + city);
			
			final String s = "CONNECT " + city + "\n";
			this.outputStream.write(s.getBytes());
			this.outputStream.flush();
			
			GameMain.seed = 0;
			final byte[] handshake = buildHandshake();
			this.outputStream.write(handshake);
			this.outputStream.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeStreams();
			return false;
		}
	}
	
	private static byte[] buildHandshake() throws IOException {
		// Keeps exactly one cookie: adds four zero bytes if none exist, otherwise keeps only the
		// last one.
		if (GameMain.cookies.size() == 0) {
			byte[] cookie = new byte[4];
			GameMain.cookies.addElement(cookie);
		}
		while (GameMain.cookies.size() > 1)
			GameMain.cookies.removeElementAt(0);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x80);
		baos.write(0x5e);
		// Accounts shorter than two characters send other marker bytes and no account or cookie.
		if (GameMain.pageName.length() < 2) {
			baos.write(0x78);
			baos.write(0x78);
		} else {
			baos.write(0x72);
			baos.write(0x72);
		}
		baos.write(0x80);
		baos.write("kawa".getBytes());
		baos.write(0xa);
		if (GameMain.pageName.length() > 1) {
			baos.write(GameMain.pageName.getBytes());
			baos.write(0xa);
			baos.write((byte[])(byte[])GameMain.cookies.firstElement());
		}
		final byte[] encodedBuffer = baos.toByteArray();
		baos.close();
		
		return encodedBuffer;
	}
	
	private void onConnectionFailed()
	{
		GameMain.chat.isLoggedIn = false;

		closeStreams();

		// Only the current connection thread retries or reports; a replaced one only closes its
		// streams.
		if (this != GameMain.netConnection){
			return;
		}

		// Socket modes retry up to five times with a fresh thread.
		if (failCount < 5 && GameMain.networkMode > 1) //新连接方式时允许登陆的次数
		{
			++failCount;
			MultiME.out.println("socketFail " + failCount);
			GameMain.netConnection = new ConnectionThread();
			GameMain.netConnection.start();
		}
		else
		{
			if (GameMain.chat.autoConnectHosts != null) {
				GameMain.commandQueue.addElement("<pmg(c:[]\u786e\u5b9a|[\u001b<quitgame]\u9000\u51fa)>\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
				retryLogin();
				return;
			}
			GameMain.quitCode = -1;
			GameMain.netConnection = null;
			GameMain.commandQueue.addElement("<pmg(c:[\u001b<quitgame]\u786e\u5b9a|)>\u8fde\u63a5\u4e2d\u65ad\uff0c\u9000\u51fa\u7a0b\u5e8f\u3002");
		}
	}
	
	private static boolean retryLogin()
	{
		// autoConnectHosts holds [0] the host passed to reconnect, [1] the wait in seconds and [2]
		// the login limit.
		int loginTimes2 = Integer.parseInt(GameMain.chat.autoConnectHosts[2]);
		if (loginCount >= loginTimes2) {
			GameMain.outgoingCommands.removeAllElements();
			GameMain.commandQueue.addElement("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1\uff0c\u8bf7\u7535\u8bdd\u8054\u7cfb\u5ba2\u670d\uff0c\u786e\u8ba4\u5f53\u524d\u6b64\u670d\u6b64\u7ebf\u662f\u5426\u6b63\u5728\u7ef4\u62a4\uff0c\u6216\u8005\u786e\u8ba4\u672c\u673a\u7684\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\u3002");
			return true;
		}
		try {
			// Seconds are turned into 150 ms ticks, e.g. 3 s gives 20 ticks.
			int interval = Integer.parseInt(GameMain.chat.autoConnectHosts[1]) * 1000 / 150;
			while (GameMain.frameCount - ConnectionThread.lastSendTime < interval)
				Thread.sleep(150);
		} catch (Exception e) { }

		GameMain.netConnection = null;
		GameMain.connect(GameMain.chat.autoConnectHosts[0]);
		++loginCount;
		
		return false;
	}
	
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
		} catch (Exception localException) {}
	}
	
	private static byte[] buildDataPacket() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		while (GameMain.cookies.size() > 1)
			GameMain.cookies.removeElementAt(0);
		byte[] cookie = (byte[])GameMain.cookies.firstElement();
		baos.write(cookie);
		baos.write(0);
		baos.write(0);

		int size = GameMain.outgoingCommands.size();
		while ((size > 0) && (GameMain.outgoingCommands.size() > 0)) {
			byte[] msgBytes = ((String) GameMain.outgoingCommands.elementAt(0)).getBytes("UTF-8");
			if (baos.size() + msgBytes.length > 512){
				break;
			}
			String strres="";
			{
				strres = (String) GameMain.outgoingCommands.elementAt(0);
				baos.write(msgBytes);
				baos.write(0xa);
				MultiME.out.println("send: " + strres);
				GameMain.outgoingCommands.removeElementAt(0);
			}
			--size;
		}
		final byte[] encodedBuffer = baos.toByteArray();
		baos.close();
		
		// A body of exactly six zero bytes means nothing to send; null is returned and the poll
		// clock reset.
		if (encodedBuffer.length == 6 && encodedBuffer[0] == 0
			&& encodedBuffer[1] == 0 && encodedBuffer[2] == 0
			&& encodedBuffer[3] == 0 && encodedBuffer[4] == 0
			&& encodedBuffer[5] == 0)
		{
			lastSendTime = GameMain.frameCount;
			return null;
		}
		
		// Linear congruential step; int overflow wraps modulo 2^32. connectProxy resets
		// randomSeed to 0, so each new socket starts the sequence afresh.
		GameMain.seed = GameMain.seed * 214013 + 2531011;
		
		// + binds before &, so this is (bits 16..19 of the seed + cookie[0]) & 15, a rotation of
		// 0..15.
		int a = ((GameMain.seed & 0xf0000) >>> 16) + (cookie[0] & 0xff) & 15;
		int xor = (encodedBuffer.length - 6);

		// 16-bit right rotation of the payload length; the byte casts below drop the higher bits.
		// Example: length 0x12 with a = 4 gives 0x1 | 0x12000, stored as 0x01, 0x20. With a = 0
		// the value is unchanged.
		xor = (xor >>> a) | (xor << (16 - a));
		encodedBuffer[4] = (byte)(xor & 0xff);
		encodedBuffer[5] = (byte)((xor >> 8) & 0xff);

		byte lastByte = encodedBuffer[4];
		for (int i = 6; i < encodedBuffer.length; ++i) {
			encodedBuffer[i] = (byte)(encodedBuffer[i] ^ lastByte);
			lastByte = encodedBuffer[i];
		}

		lastSendTime = GameMain.frameCount;
		return encodedBuffer;
	}
	
	private void processIncoming(byte[] message)
	{
		int offset = 0;
		while (offset < message.length - 2) {
			// A first byte of 0..8 starts a binary frame. Byte offset+2 values 124..127 pick a
			// special parser that starts after the 3-byte header.
			if (message[offset] >= 0 && message[offset] <= 8) {
				if (message[offset + 2] == 127) {
					offset = readMap(message, offset + 3);
					continue;
				}
				if (message[offset + 2] == 126) {
					offset = readImage(message, offset + 3);
					continue;
				}
				if (message[offset + 2] == 125) {
					offset = readChannelPush(message, offset + 3);
					continue;
				}
				if (message[offset + 2] == 124) {
					offset = readPilotMap(message, offset + 3);
					continue;
				}
				// Big-endian length plus the 2 length bytes. Example: 0x01, 0x05 give 263 bytes,
				// queued whole including the length bytes.
				int len = (message[offset] * 256 + (message[offset + 1] & 0xff)) + 2;

				if (offset + len > message.length)
					break;
				byte[] buf = new byte[len];
				System.arraycopy(message, offset, buf, 0, buf.length);
				GameMain.commandQueue.addElement(buf);

				offset = offset + len;
				continue;
			}

			int offsetBak = offset;
			while (offset < message.length) {
				if (message[offset] == 10) {
					// A line is kept only if it starts above 8 or with a byte in 0xC0..0xEF; other
					// lines, and a last line with no '\n', are dropped.
					if ((message[offsetBak] <= -17 && message[offsetBak] >= -64) || message[offsetBak] > 8) {
						byte[] buf = new byte[offset - offsetBak];
						System.arraycopy(message, offsetBak, buf, 0, buf.length);
						
						String utf;
						try {
							utf = new String(buf, "UTF-8");
						} catch (Exception ex) {
							utf = new String(buf);
						}

						StringBuffer sb = new StringBuffer(utf);
						{
							int i = 0;
							while (i < sb.length()) {
								// Removes control characters below '\n' before trimming.
								if (sb.charAt(i) < '\n')
									sb.deleteCharAt(i);
								else
									i++;
							}
						}
						utf = sb.toString();

						MultiME.out.println("received:" + utf);
						GameMain.commandQueue.addElement(utf.trim());
					}
					break;
				}
				offset++;
			}

			offset++;
			if (offset >= message.length)
				break;
		}
		// Counts one per parsed response; the value goes into the request header and the sn query.
		GameMain.snCounter += 1L;
	}
	
	private static int readImage(byte[] message, int offset)
	{
		int id = offset;
		Image img = null;
		while ((id < message.length) && (message[id] != 0))
			id++;
		// A one-byte name clears all images instead of adding one.
		if (id == offset + 1)
			GameMain.images.clear();
		else {
			// Returning message.length stops processIncoming when the frame is truncated.
			if (id + 2 >= message.length)
				return message.length;
			byte[] buf = new byte[id - offset];
			System.arraycopy(message, offset, buf, 0, buf.length);
			String ids = new String(buf);

			int imgLen = (message[(++id)] & 0xff) + ((message[(++id)] & 0xff) << 8);

			id++;
			if (imgLen > message.length - id)
				return message.length;
			img = Image.createImage(message, id, imgLen);
			
			GameMain.images.put(ids, img);

			id = id + imgLen;
		}
		return id;
	}
	private static int readMap(byte[] message, int offset)
	{
		int id = offset;
		while ((id < message.length) && (message[id] != 0))
			id++;
		byte[] buf = new byte[id - offset];
		System.arraycopy(message, offset, buf, 0, buf.length);
		GameMain.mapName = new String(buf);
		
		offset = id + 1;
		// The map name is stored even when the data that follows is truncated.
		if (offset + 2 > message.length)
			return message.length;

		int len = (message[offset] & 0xff) + ((message[(offset + 1)] & 0xff) << 8);
		if (len > message.length - offset - 2)
			return message.length;
		buf = new byte[len];
		System.arraycopy(message, offset + 2, buf, 0, buf.length);
		GameMain.mapData = buf;

		offset = offset + 2 + len;
		MultiME.out.println("pushed map " + GameMain.mapName + "(" + len + ")");
		return offset;
	}
	
	private static int readChannelPush(byte[] message, int offset) {
		if (offset >= message.length)
			return message.length;
		// Signed count; a negative value reads no entries.
		final byte n = message[offset++];

		for (int j = 0; j < n; ++j) {
			if (offset + 4 > message.length) {
				offset = message.length;
				break;
			}
			// Each entry is a 2-byte length and a 2-byte channel number, both low byte first, then
			// the data.
			final int len = (message[offset] & 0xff) + ((message[(offset + 1)] & 0xFF) << 8);
			final int ch = (message[offset + 2] & 0xFF) + ((message[(offset + 3)] & 0xFF) << 8);
			if (len > message.length - offset - 4) {
				offset = message.length;
				break;
			}

			final String c = ch + "";
			final byte[] buf = new byte[len];
			System.arraycopy(message, offset + 4, buf, 0, buf.length);
			offset = offset + 4 + len;
			
			Npc.rememberEntry(c, buf);
			MultiME.out.println("pushed ch " + c);
		}
		// Cleared after new channel data arrives.
		Npc.missingName = null;
		
		return offset;
	}
	
	private static int readPilotMap(byte[] message, int offset)
	{
		PilotMap pm = new PilotMap();
		int id = offset;
		int seed0;
		int seed3;
		while ((id < message.length) && (message[id] != 0))
			id++;
		byte[] buf = new byte[id - offset];
		System.arraycopy(message, offset, buf, 0, buf.length);
		pm.mapName = new String(buf);

		offset = id + 1;
		// Needs the 8 fixed bytes after the name: seed0, seed3, key and the data length.
		if (offset + 8 > message.length)
			return message.length;
		seed0 = (message[offset] & 0xFF) + ((message[(offset + 1)] & 0xFF) << 8);
		seed3 = (message[offset + 2] & 0xFF) + ((message[(offset + 3)] & 0xFF) << 8);
		
		pm.key = new byte[2];
		pm.key[0] = message[offset + 4];
		pm.key[1] = message[offset + 5];

		offset += 6;
		int length2 = (message[offset] & 0xff) + ((message[(offset + 1)] & 0xff) << 8);

		offset += 2;
		if (length2 > message.length - offset)
			return message.length;
		buf = new byte[length2];
		System.arraycopy(message, offset, buf, 0, buf.length);
		// A map that fails to load is dropped and only logged.
		if (!pm.loadMap(buf, seed0, seed3)){
			pm = null;
		}
		offset = offset + length2;
		MultiME.out.println("got pilot map " + (pm != null ? pm.mapName : null) + "(" + length2 + ")");
		
		return offset;
	}
	
	// 以下方法供收发线程访问本连接的状态
	public static OutputStream getOutputStream(ConnectionThread thread) {
		return thread.outputStream;
	}
	
	public static int getLastSendTime() {
		return lastSendTime;
	}
	
	public static byte[] buildDataPacketFor(ConnectionThread thread) throws IOException {
		return buildDataPacket();
	}
	
	public static int setSequence(int value) {
		sequence = value;
		return value;
	}
	
	public static int getSequence() {
		return sequence;
	}
	
	public static int getFailCount() {
		return failCount;
	}
	
	public static int incrementFailCount() {
		// Returns the value before the increment.
		return failCount++;
	}
	
	public static void onFailure(ConnectionThread thread, Exception e) {
		thread.onConnectionFailed();
	}
	
	public static OutputStream setOutputStream(ConnectionThread thread, OutputStream stream) {
		thread.outputStream = stream;
		return stream;
	}
	
	public static StreamConnection getConnection(ConnectionThread thread) {
		return thread.connection;
	}
	
	public static StreamConnection setConnection(ConnectionThread thread, StreamConnection connection) {
		thread.connection = connection;
		return connection;
	}
	
	public static int setReadPos(ConnectionThread thread, int pos) {
		thread.readPos = pos;
		return pos;
	}
	
	public static InputStream getInputStream(ConnectionThread thread) {
		return thread.inputStream;
	}
	
	public static byte[] getReadBuffer(ConnectionThread thread) {
		return thread.readBuffer;
	}
	
	public static byte[] setReadBuffer(ConnectionThread thread, byte[] buffer) {
		thread.readBuffer = buffer;
		return buffer;
	}
	
	public static int getReadPos(ConnectionThread thread) {
		return thread.readPos;
	}
	
	public static int addReadPos(ConnectionThread thread, int count) {
		return thread.readPos += count;
	}
	
	public static void processIncomingFor(ConnectionThread thread, byte[] message) {
		thread.processIncoming(message);
	}
	
	public static int setFailCount(int value) {
		failCount = value;
		return value;
	}
	
	public static InputStream setInputStream(ConnectionThread thread, InputStream stream) {
		thread.inputStream = stream;
		return stream;
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bv");
	}
	
	/**
	 * Resets the shared statics kept across connection threads.
	 */
	public static void staticSuperCleaningRoutine() {
		lastSendTime = 0;
		failCount = 0;
		loginCount = 0;
		sequence = 0;
	}
	
}
