/*
 * Stand-in for the game server (not rebuilt: it is a plain stand-in, not a game). It listens on
 * loopback, on one port for both transports of the client: HTTP polling ("POST /<city>/<account>.jsp
 * ?sn=N", resumed with "?pos=K") and the socket mode ("CONNECT <city>\n", the handshake, then
 * packets). It also answers as the operator gateway (the "gateway" setting): a request naming its
 * host in X-Online-Host, or a socket opened with "CONNECT host:port HTTP/1.1", is served as if it
 * had come to that host. It decodes every request, logs each command, and answers with lines
 * computed from what the client sent. Usage: java standin.GameServer <port> [console]; with "console", each
 * line of its standard input (with \\uXXXX for control characters) goes to every client.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer implements Runnable {

    /** What the server keeps for one account. */
    static final class Session {
        /** The player's name: the account logged in with, or the new one from <newacc> on. */
        String account;
        final List<byte[]> pending = new ArrayList<>();
        byte[] lastReply = new byte[0];
        int map = 1, x, y;
        /** The socket the session's lines go to; null while it polls over HTTP. */
        OutputStream out;
        boolean overlayShown = true;
        Battle.Fight fight;
        boolean auto;

        Session(String account) {
            this.account = account;
        }
    }

    private final ServerSocket server;
    private final Map<String, Session> sessions = new HashMap<>();
    private int accountsMade;
    /** Every line logged, for a test to read. */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /** Every photo upload body, unchained, for a test to read. */
    public final List<byte[]> photos = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Replies longer than this are cut after it once, to be resumed with ?pos= (0 = never). */
    public volatile int cutAfter;
    /** The next poll that carries this command is answered 503, once (null = none). */
    public volatile String refuse;
    /** A battle round's time in ms (BattleMenu: 6 frames to its menu, 26 steps of 7 frames of 150 ms). */
    public volatile int roundMillis = (26 * 7 + 6) * 150;

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        GameServer game = new GameServer(Integer.parseInt(args[0]));
        print("listening on 127.0.0.1:" + game.port());
        if (args.length > 1 && args[1].equals("console")) {
            Thread console = new Thread(() -> game.readConsole(System.in));
            console.setDaemon(true);
            console.start();
        }
        game.run();
    }

    void log(String line) {
        heard.add(line);
        print(line);
    }

    static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String first = readLine(in);
            if (first.startsWith("CONNECT ") && first.endsWith(" HTTP/1.1")) {
                // the operator gateway's tunnel (mode 3): established, then a game socket connection through it
                while (!readLine(in).isEmpty()) {
                }
                log("gateway to " + first.substring(8, first.length() - 9));
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                first = readLine(in);
            }
            if (first.startsWith("CONNECT ")) {
                serveSocket(in, s.getOutputStream(), first.substring(8));
            } else {
                serveHttp(in, s.getOutputStream(), first);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    // --- HTTP polling

    private void serveHttp(DataInputStream in, OutputStream out, String requestLine) throws IOException {
        int length = 0;
        for (String header; !(header = readLine(in)).isEmpty();) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            } else if (header.toLowerCase().startsWith("x-online-host:")) {
                // sent through the operator gateway (mode 0, photo network A): served as by the host it names
                log("gateway to " + header.substring(14).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        String path = requestLine.split(" ")[1];
        if (path.equals("/photo")) {
            out.write(("HTTP/1.0 " + photo(body) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        if (requestLine.startsWith("GET ")) {
            String page = page(path);
            out.write((page == null ? "HTTP/1.0 404 Not Found\r\n\r\n" : "HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\n"
                    + "Connection: close\r\n\r\n" + page).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.indexOf(".jsp", slash);
        if (slash < 0 || dot < 0) {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        String city = path.substring(1, slash);
        String account = path.substring(slash + 1, dot);
        String query = path.substring(dot + 4);
        String refused = refuse;
        if (refused != null && query.startsWith("?sn=") && decodeRequest(body, Long.parseLong(query.substring(4))).contains(refused)) {
            refuse = null;
            log("refused " + account + ": " + refused);
            out.write("HTTP/1.0 503 Service Unavailable\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        byte[] reply;
        Session session;
        synchronized (this) {
            session = session(account);
            if (query.equals("?sn=0")) {
                session.out = null;
                session.account = account; // page 0 stays the first session's page, each login a new account
                login(session, city);
            }
            if (query.startsWith("?pos=")) {
                int pos = Integer.parseInt(query.substring(5));
                byte[] last = session.lastReply;
                reply = java.util.Arrays.copyOfRange(last, Math.min(pos + 2, last.length), last.length);
                log("resume " + account + " at " + pos);
            } else {
                long sn = Long.parseLong(query.substring(4));
                for (String command : decodeRequest(body, sn)) {
                    handle(session, command);
                }
                reply = frame(session);
                session.lastReply = reply;
            }
        }
        out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        int cut = cutAfter;
        if (cut > 0 && reply.length > cut && !query.startsWith("?pos=")) {
            cutAfter = 0;
            out.write(reply, 0, cut);
            log("cut reply to " + account + " after " + cut + " of " + reply.length + " bytes");
        } else {
            out.write(reply);
        }
        out.flush();
    }

    /** The request body: [|P| ^ sn, low byte first], then P chained from byte 0. */
    List<String> decodeRequest(byte[] body, long sn) {
        byte[] plain = new byte[Math.max(0, body.length - 2)];
        for (int i = 0; i < plain.length; ++i) {
            plain[i] = (byte) (body[i + 2] ^ body[i == 0 ? 0 : i + 1]);
        }
        int declared = ((body[0] & 255) | (body[1] & 255) << 8) ^ (int) sn;
        if (declared != plain.length) {
            log("bad request length " + declared + " for " + plain.length + " bytes");
        }
        return lines(plain);
    }

    /**
     * A photo upload (the "photo" setting points here): the body chained from byte 0 holds user
     * 0x1D password 0x1A name 0x00, the photo length (low byte first) and the photo.
     */
    String photo(byte[] body) {
        byte[] plain = body.clone();
        for (int i = plain.length - 1; i > 0; --i) {
            plain[i] ^= plain[i - 1];
        }
        photos.add(plain);
        String text = new String(plain, StandardCharsets.ISO_8859_1);
        int user = text.indexOf(29);
        int password = text.indexOf(26, user + 1);
        int name = text.indexOf(0, password + 1);
        if (user < 0 || password < 0 || name < 0 || name + 3 > plain.length) {
            log("photo: bad body of " + plain.length + " bytes");
            return "400 Bad Request";
        }
        int length = (plain[name + 1] & 255) | (plain[name + 2] & 255) << 8;
        int got = plain.length - name - 3;
        log("photo " + new String(plain, 0, user, StandardCharsets.UTF_8) + ": "
                + new String(plain, password + 1, name - password - 1, StandardCharsets.UTF_8) + ", " + got + " bytes");
        return (got & 0xFFFF) == length ? "200 OK" : "400 Bad Request";
    }

    /**
     * A page the client GETs: the network test (ua.jsp) needs only to come; the recharge page
     * (cz.jsp) is billing and answers unpaid, naming the user the client appended.
     */
    private String page(String path) {
        log("get " + path);
        if (path.contains("/ua.jsp")) {
            return "";
        }
        int user = path.indexOf("tdusrname=");
        if (path.contains("/cz.jsp") && user > 0) {
            return "<pmg>\u5145\u503c\u672a\u5b8c\u6210\uff1a" + path.substring(user + 10) + "\u672a\u4ed8\u8d39\u3002\n";
        }
        return null;
    }

    // --- socket mode

    private void serveSocket(DataInputStream in, OutputStream out, String city) throws IOException {
        byte[] hello = new byte[10];
        in.readFully(hello);
        String account = "";
        byte[] cookie = new byte[4];
        if (hello[2] == 'r') {
            account = readLine(in);
            in.readFully(cookie);
        }
        Session session;
        synchronized (this) {
            // a new account gets a session of its own, kept under its new name
            session = account.length() < 2 ? new Session(account) : session(account);
            session.out = out;
            login(session, city);
            sessions.put(session.account, session);
        }
        Thread writer = new Thread(() -> {
            try {
                while (true) {
                    byte[] reply;
                    synchronized (this) {
                        if (session.out != out) {
                            return; // a newer connection of the account took over
                        }
                        reply = session.pending.isEmpty() ? null : frame(session);
                    }
                    if (reply != null) {
                        synchronized (out) {
                            out.write(reply);
                            out.flush();
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // closed
            }
        });
        writer.setDaemon(true);
        writer.start();
        int seed = 0;
        while (true) {
            byte[] head = new byte[6];
            in.readFully(head);
            seed = seed * 214013 + 2531011;
            int shift = (((seed & 0xF0000) >>> 16) + head[0]) & 15;
            int r = (head[4] & 255) | (head[5] & 255) << 8;
            int length = ((r << shift) | (r >>> (16 - shift))) & 0xFFFF;
            byte[] packet = new byte[length];
            in.readFully(packet);
            byte previous = head[4];
            for (int i = 0; i < length; ++i) {
                byte encoded = packet[i];
                packet[i] ^= previous;
                previous = encoded;
            }
            synchronized (this) {
                for (String command : lines(packet)) {
                    handle(session, command);
                }
            }
        }
    }

    // --- replies

    private Session session(String account) {
        Session session = sessions.get(account);
        if (session == null) {
            session = new Session(account);
            sessions.put(account, session);
        }
        return session;
    }

    /** A new connection: a short account name asks for a new account. */
    private void login(Session session, String city) {
        log("login " + session.account + " to " + city);
        session.pending.clear();
        if (session.account.length() < 2) {
            String user = "u" + (++accountsMade) + System.currentTimeMillis() % 10000;
            send(session, "<newacc>" + user + ":p" + Integer.toHexString(user.hashCode()));
            session.account = user;
        }
        send(session, "<log_suc>");
        send(session, "<channel>" + String.join("|", CHANNELS));
        World.enter(this, session, session.map, true);
    }

    void send(Session session, String line) {
        session.pending.add((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Answers one command of the client. */
    void handle(Session session, String command) {
        log("cmd " + session.account + ": " + command);
        World.answer(this, session, command);
        chat(session, command);
        Pilot.answer(this, session, command);
        if (command.equals("~5") || command.equals("kill")) {
            Battle.start(this, session);
        } else if (session.fight != null) {
            Battle.command(this, session, session.fight, command);
        } else if (command.equals("\u001c3")) { // key 3 on the map: the camera, for a run by hand (README)
            send(session, "<photo");
        } else if (command.equals("\u001c0")) {
            systemMenu(session);
        } else if (command.matches("sms10 \\d+/\\d+")) {
            // the SMS purchase: billing is not rebuilt, so whatever was sent, nothing is bought
            send(session, "<pmg>\u77ed\u4fe1\u5df2\u53d1" + command.substring(6) + "\u6761\uff0c\u672a\u4ed8\u8d39\uff0c\u6ca1\u6709\u8d2d\u4e70\u3002");
        }
    }

    /**
     * The system menu (key 0 or the right soft key on the map): its items queue this job's lines
     * in the client, with this server's own address in the URLs.
     */
    private void systemMenu(Session session) {
        String site = "http://127.0.0.1:" + port();
        send(session, "<menu>\u7cfb\u7edf|[\u001b<getua>1 " + site + "/ua.jsp?usr=" + session.account + "]\u8054\u7f51\u6d4b\u8bd5"
                + "|[\u001b<wapcz>" + site + "/cz.jsp?sum=10]\u5145\u503c"
                + "|[\u001b<sms(2)>10660000:buy " + session.account + "]\u77ed\u4fe1\u8d2d\u4e70"
                + "|[\u001b<setting0>]\u7f51\u7edcA|[\u001b<setting1>]\u7f51\u7edcB|[\u001b<setting2>]\u9ad8\u901f1"
                + "|[\u001b<cache>quitNote:" + session.account + "\uff0c\u6b22\u8fce\u4e0b\u6b21\u518d\u6765\uff01]\u9000\u51fa\u63d0\u793a"
                + "|[\u001b<cover>]\u8fd4\u56de\u5c01\u9762|[\u001b<down>" + site + "/down.jsp]\u4e0b\u8f7d\u65b0\u7248"
                + "|[\u001b<quitgame>]\u9000\u51fa\u6e38\u620f");
    }

    /** [L lo][L hi] then the pending lines and records, each byte chained with the one before from L lo. */
    static byte[] frame(Session session) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (byte[] part : session.pending) {
            plain.write(part, 0, part.length);
        }
        session.pending.clear();
        byte[] body = plain.toByteArray();
        byte[] out = new byte[body.length + 2];
        out[0] = (byte) body.length;
        out[1] = (byte) (body.length >> 8);
        byte previous = out[0];
        for (int i = 0; i < body.length; ++i) {
            out[i + 2] = (byte) (body[i] ^ previous);
            previous = out[i + 2];
        }
        return out;
    }

    static List<String> lines(byte[] plain) {
        List<String> result = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < plain.length; ++i) {
            if (plain[i] == '\n') {
                result.add(new String(plain, start, i - start, StandardCharsets.UTF_8));
                start = i + 1;
            }
        }
        return result;
    }

    // --- chat: channels, the talk menu of key 7, channel lines, private messages, the log's chatfb menu

    /** "label,reply command" of each channel (0 is the log of all): replying in channel n sends "7n". */
    static final String[] CHANNELS = {"\u5168\u90e8,7", "\u4e16\u754c,71", "\u961f\u4f0d,72", "\u5e2e\u6d3e,73",
            "\u4e70\u5356,74"};

    private void chat(Session session, String command) {
        String[] words = command.split(" ", command.startsWith("say ") ? 3 : 4);
        if (command.equals("\u001c7")) {
            // key 7: the key menu of the channels to talk in
            StringBuilder menu = new StringBuilder("<menu(u)(x:\u001c7)>");
            for (int n = 1; n < CHANNELS.length; ++n) {
                menu.append("|[").append(n).append(']').append(label(n));
            }
            send(session, menu.toString());
        } else if (command.matches("\u001c7[1-9]") && command.charAt(2) - '0' < CHANNELS.length) {
            int n = command.charAt(2) - '0';
            send(session, "<input(@)(x:say " + n + " )(40)>\u5728" + label(n) + "\u8bf4\uff1a");
        } else if (words[0].equals("say") && words.length == 3 && words[1].matches("[1-9]")
                && words[1].charAt(0) - '0' < CHANNELS.length && !words[2].trim().isEmpty()) {
            int n = words[1].charAt(0) - '0';
            String line = "<msg(chnl:" + n + ")(name:" + session.account + ")>\u001b2[" + label(n) + "]\u001b9"
                    + session.account + "\uff1a" + words[2];
            for (Session each : sessions.values()) {
                send(each, line);
            }
        } else if (words[0].equals("chatfb") && words.length >= 3) {
            chatMenu(session, words);
        }
    }

    /**
     * The log's menu for a player: 1 a message (to the player, and back to the sender in its talk
     * with the player), 2 the profile, 3 add a friend, 4 block.
     */
    private void chatMenu(Session session, String[] words) {
        String player = words[2];
        if (words[1].equals("1") && words.length == 4 && !words[3].trim().isEmpty()) {
            String line = session.account + "\uff1a" + words[3];
            for (Session target : sessions.values()) {
                if (target.account.equals(player) && target != session) {
                    send(target, "<msg(im:" + session.account + "," + session.account + ")>" + line);
                }
            }
            send(session, "<msg(im:" + player + "," + player + ")>" + line);
        } else if (words[1].equals("2")) {
            send(session, "<pmg(c:[chatfb 3 " + player + "]\u52a0\u4e3a\u597d\u53cb|[]\u8fd4\u56de)>\u73a9\u5bb6\uff1a"
                    + player);
        } else if (words[1].equals("3")) {
            send(session, "<pmg>\u5df2\u5c06" + player + "\u52a0\u4e3a\u597d\u53cb\u3002");
        } else if (words[1].equals("4")) {
            send(session, "<pmg>\u5df2\u5c4f\u853d" + player + "\u3002");
        }
    }

    private static String label(int channel) {
        return CHANNELS[channel].substring(0, CHANNELS[channel].indexOf(','));
    }

    /** Sends each line typed on the console to every client, \\uXXXX written as that character. */
    void readConsole(InputStream in) {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = reader.readLine()) != null;) {
                java.util.regex.Matcher escape = java.util.regex.Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(line);
                StringBuffer text = new StringBuffer();
                while (escape.find()) {
                    escape.appendReplacement(text, java.util.regex.Matcher.quoteReplacement(
                            String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
                }
                escape.appendTail(text);
                synchronized (this) {
                    for (Session each : sessions.values()) {
                        send(each, text.toString());
                    }
                }
                log("sent " + line);
            }
        } catch (IOException e) {
            // no console
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n';) {
            if (b < 0) {
                throw new IOException("closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
