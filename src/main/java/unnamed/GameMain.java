/*
 * Holds the client's global state in static fields and is the single full-screen canvas. Its own
 * thread runs run(), which on each tick of about 150 ms passes the latest key to the chat layer
 * and then to the current screen. It then lets both drain the command queue and repaints through
 * an offscreen image. Lines go either to outgoingCommands for the network threads or, when marked
 * with ESC, to commandQueue for local handling. connect() builds the login parameters from
 * settings and installs a new connection thread, which retires older ones that poll netConnection.
 * Settings persist as one record-store record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * The game's global state, and its one canvas: the loop, the drawing toolkit, the settings and
 * the connection start.
 */
public final class GameMain extends Canvas implements Runnable, PublicKeys {

    public static ChatClient chat;
    public static GameMain canvas;
    public static MIDlet midlet;
    public static Graphics graphics;
    public static Font font;
    public static Random random = new Random();

    /**
     * Lines waiting for the network threads; the socket writers send at once while this is
     * non-empty.
     */
    public static Vector outgoingCommands = new Vector();
    /**
     * Markup lines for local handling, filled by sendCommand, HttpFetcher and other threads and
     * drained each tick by processCommands. Vector's synchronized methods let those threads add
     * while the loop runs.
     */
    public static Vector commandQueue = new Vector();
    public static Stack menuStack = new Stack();
    public static boolean menuActive;
    public static Paintable currentScreen;
    public static byte waitState;
    public static boolean busy;
    public static boolean keyRepeating;
    public static boolean hidePlayers;
    public static int playerFilter;
    public static boolean autoBattle;
    public static int gameState;
    public static int quitCode;

    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    /**
     * Incremented once per tick; the socket writers compare it with the last send time to decide
     * when an idle packet is due.
     */
    public static int frameCount;

    public static String mapName;
    public static byte[] mapData;
    public static boolean needsLoad;
    public static int maxSpawn = 40;
    public static Hashtable images = new Hashtable();
    public static String[] emoticonCodes = {"e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9",
            "e10", "e11", "e12", "e13", "e14", "e15", "e16", "e17", "e18"};
    public static String[] iconCodes = {"i0", "i1", "i2", "i3", "i4", "i5", "i6", "i7", "i8", "i9", "i10", "i11",
            "i12", "i13", "i14", "i15", "i16", "i17", "i18", "i19", "i20", "i21", "i22", "i23"};

    public static String loginTarget;
    public static String loginToken;
    public static String pageName;
    public static int networkMode;
    /**
     * The connection thread in use. Each reader and writer loops only while this still points at
     * its own owner, so assigning a new thread, or null, stops the old ones.
     */
    public static Thread netConnection;
    public static String[] hosts;
    public static String[] proxies;
    public static long snCounter;
    /**
     * Masks the 16-bit length header of each socket reply frame.
     */
    public static int xorKey;
    public static int seed;
    public static Vector cookies = new Vector();
    public static String clientId;
    public static int clientChecksum;
    public static Hashtable photoCache = new Hashtable();
    public static int capacity;
    public static Hashtable optionLabels = new Hashtable();
    public static int focusIndex;
    public static boolean mapShown;

    private static Hashtable settings;
    private static Image iconImage;
    private static Image emoticonImage;

    public Vector notes = new Vector();
    private Image buffer;
    /**
     * -1000 stands for no key. The loop reads it and resets it each tick, so a key is handled at
     * most once.
     */
    private int pendingKey = -1000;
    private boolean keyHeld;
    /**
     * State of the one shared tokenizer. Any tokenize call, including the one inside split,
     * restarts it, so a caller must take all its tokens before tokenizing anything else.
     */
    private String tokenText;
    private String tokenDelims;
    private int tokenPos;

    static {
        MultiME.classLoaded("gm");
    }

    public GameMain() {
        canvas = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Everything is drawn into this offscreen image and copied to the screen with one
        // drawImage, so no partial frame is shown.
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        lineHeight = font.getHeight();
        iconImage = loadImage("icon");
        emoticonImage = loadImage("emo");
        // Must run before getSetting below, which reads the settings table without a null check.
        loadSettings();
        // without a saved choice the first of the recommended order (see <setting3>): socket
        String mode = getSetting("setting");
        networkMode = mode != null ? mode.charAt(0) - '0' : 2;
        // Built before the cover screen, whose constructor clears chat's panel stack.
        chat = new ChatClient();
        currentScreen = new CoverScreen4();
    }

    public final void run() {
        // destroyApp clears midlet, which ends this loop after the current tick.
        while (midlet != null) {
            long start = System.currentTimeMillis();
            ++frameCount;
            int key = pendingKey;
            pendingKey = -1000;
            // The chat layer sees the key first and passes on what it returns, so it can consume
            // or change a key before the screen gets it.
            key = chat.handleKey(key);
            currentScreen.handleKey(key);
            // a key counts as held (long press, walking on) from the tick after its press
            keyRepeating = keyHeld;
            // The screen reads the command queue only when the chat layer returns a non-negative
            // result.
            if (chat.processCommands(commandQueue) >= 0) {
                currentScreen.processCommands(commandQueue);
            }
            repaint();
            serviceRepaints();
            // Keeps the tick near 150 ms: e.g. 40 ms of work leads to a 110 ms sleep, and 145 ms
            // of work still sleeps the 10 ms minimum.
            long wait = 150 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The screen is drawn first and the chat layer over it.
        currentScreen.paint(graphics);
        chat.paint(graphics);
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    protected final void keyPressed(int key) {
        MultiME.globalKeyPressed(this, key);
    }

    protected final void keyRepeated(int key) {
        MultiME.globalKeyRepeated(this, key);
    }

    protected final void keyReleased(int key) {
        MultiME.globalKeyReleased(this, key);
    }

    public final void __keyPressed(int key) {
        // A press is stored for the next tick and marks the key held; a repeat only refreshes the
        // key, and a release clears both held flags.
        pendingKey = key;
        keyHeld = true;
    }

    public final void __keyRepeated(int key) {
        pendingKey = key;
    }

    public final void __keyReleased(int key) {
        keyHeld = false;
        keyRepeating = false;
    }

    // --- commands

    /**
     * A line that starts with ESC is markup for this client and is queued here instead. A key
     * command (char 28 and the key) names the key whose menu a (u) menu shows.
     */
    public static void sendCommand(String line) {
        // A key-command line records its key in chat.titleChar and is still sent to the server,
        // since it does not start with ESC.
        if (line.length() > 1 && line.charAt(0) == 28) {
            chat.titleChar = line.charAt(1);
        }
        if (line.length() > 0 && line.charAt(0) == 27) {
            // The ESC is stripped before queuing, so local handlers see the markup from its first
            // character.
            commandQueue.addElement(line.substring(1));
        } else {
            outgoingCommands.addElement(line);
        }
    }

    public static void registerGroup(String spec, char level) {
        menuStack.push(spec);
    }

    public static void show(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    public static int keyToAction(int key) {
        try {
            // getGameAction throws for a code that is no key. That case maps to 0, which is no
            // game action, so callers can compare with Canvas constants without catching.
            return canvas.getGameAction(key);
        } catch (Exception e) {
            return 0;
        }
    }

    // --- connection

    public static void connect() {
        // Only state 133, set by the cover screen or by connect(String), lets a connection start;
        // resetting it to 0 at once makes a repeated call do nothing.
        if (gameState != 133) {
            return;
        }
        gameState = 0;
        if (loginTarget == null) {
            String server = getSetting("svr");
            // The login target is the part after the last slash, e.g. a "svr" value of "a/b/srv"
            // gives "srv".
            loginTarget = server.substring(server.lastIndexOf('/') + 1);
        }
        // an empty token (a [1path] item of a menu without (x:)) means the saved account, as none does
        pageName = loginToken != null && loginToken.length() > 0 ? loginToken : getSetting("usr") != null ? getSetting("usr") : "0";
        hosts = split(getSetting("hosts"));
        // the server's <newproxy>host:port[,host:port] line, once stored, names the socket hosts
        String newProxy = getSetting("newproxy");
        // The stored line keeps its tag, so the list is the text after '>':
        // "<newproxy>h1:80,h2:81" yields h1:80 and h2:81.
        proxies = split(newProxy != null ? newProxy.substring(newProxy.indexOf('>') + 1) : getSetting("proxies"));
        snCounter = 0;
        // Assigning before start makes the new thread current, so every older connection thread
        // sees it was replaced and stops.
        netConnection = new ChatConnection();
        netConnection.start();
    }

    public static void connect(String host) {
        // Sets state 133 so that the connect() call below passes its guard.
        loginTarget = host.substring(host.lastIndexOf('/') + 1);
        gameState = 133;
        connect();
    }

    private static String[] split(String list) {
        // A missing list gives an empty array, and so does an empty string, because nextToken
        // returns null for it at once.
        if (list == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        // E.g. "a,b,,c" gives "a", "b", "" and "c".
        canvas.tokenize(list, 0, ",");
        String part;
        while ((part = canvas.nextToken()) != null) {
            parts.addElement(part);
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Decodes a reply body in place: each byte was chained with the one before, the first with the header byte. */
    public static void processFrame(byte[] buf, byte firstByte) {
        // Runs from the end down so that each byte is unchained with its still-encoded
        // predecessor. E.g. plain {1, 2} with header byte 5 arrives as {4, 6}: 6 ^ 4 gives 2, then
        // 4 ^ 5 gives 1.
        for (int i = buf.length - 1; i > 0; --i) {
            buf[i] ^= buf[i - 1];
        }
        if (buf.length > 0) {
            buf[0] ^= firstByte;
        }
    }

    /** Chains each byte of an upload body with the one before, as the request bodies are. */
    public static void processPayload(byte[] body) {
        // Runs forward so that each byte is chained with the already encoded byte before it; the
        // first byte is left as it is. E.g. {1, 2, 3} becomes {1, 3, 0}.
        for (int i = 1; i < body.length; ++i) {
            body[i] ^= body[i - 1];
        }
    }

    // --- settings

    private static void loadSettings() {
        // A fresh table is made even when reading fails, so lookups work; pairs read before an
        // error are kept.
        settings = new Hashtable();
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                // Record 1 holds a count followed by that many key and value UTF strings, the
                // layout saveSettings writes.
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                for (int count = in.readInt(); count > 0; --count) {
                    settings.put(in.readUTF(), in.readUTF());
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putSetting(String key, String value) {
        // Changes only the in-memory table; nothing is stored until saveSettings runs.
        settings.put(key, value);
    }

    public static String getSetting(String key) {
        // Falls back from the saved table to the MIDlet's application property, then to the system
        // property, and returns null when none has the key.
        String value = (String) settings.get(key);
        if (value == null && midlet != null) {
            value = midlet.getAppProperty(key);
        }
        if (value == null) {
            value = System.getProperty(key);
        }
        return value;
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(settings.size());
            for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) settings.get(key));
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The first record added to an empty store gets ID 1, which later saves overwrite and
            // loadSettings reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- resources

    public static byte[] readResource(String path) {
        try {
            InputStream in = canvas.getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Copies 1 KB at a time until read reports no more data; a missing resource or any
            // read error gives null.
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] loadMap(String name) {
        return readResource("/m/" + name);
    }

    public static void clearSavedMap() {
        mapName = null;
        mapData = null;
    }

    public static Image loadImage(String name) {
        try {
            // Any failure gives null, and the drawing code checks for null before drawing an
            // image.
            return Image.createImage("/i/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static ResourceImage findResource(String name) {
        // Returns null when /c/<name>.ch is absent; otherwise it wraps the bytes with their name.
        byte[] data = readResource("/c/" + name + ".ch");
        return data != null ? new ResourceImage(data, name) : null;
    }

    public String getVersion(String s) {
        // The "ver" setting wins, then the MIDlet-Version attribute, then "1.0".
        String version = getSetting("ver");
        if (version == null) {
            version = midlet.getAppProperty("MIDlet-Version");
        }
        return version != null ? version : "1.0";
    }

    // --- tokenizer: the first char of delims splits, the rest must follow it and starts the next token

    public void tokenize(String text, int start, String delims) {
        tokenText = text;
        tokenPos = start;
        tokenDelims = delims;
    }

    public String nextToken() {
        // After the last token tokenPos is -1, so later calls return null. A trailing delimiter
        // ends the sequence without an empty token, e.g. "a," gives only "a".
        if (tokenPos < 0 || tokenPos >= tokenText.length()) {
            return null;
        }
        // The whole delims string is searched for, but only one character is skipped after a
        // match.
        int end = tokenText.indexOf(tokenDelims, tokenPos);
        String token;
        if (end < 0) {
            token = tokenText.substring(tokenPos);
            tokenPos = -1;
        } else {
            token = tokenText.substring(tokenPos, end);
            tokenPos = end + 1;
        }
        return token;
    }

    // --- drawing

    public static void drawText(Graphics g, int x, int y, String s, int rgb) {
        // Resets the clip to the full screen on every call, so a clip set earlier never cuts off
        // text.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(rgb);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void drawIcon(Graphics g, int x, int y, int index) {
        drawCell(g, iconImage, x, y, index, 10);
    }

    public void drawEmoticon(Graphics g, int x, int y, int index) {
        drawCell(g, emoticonImage, x, y, index, 16);
    }

    private static void drawCell(Graphics g, Image strip, int x, int y, int index, int size) {
        // Each strip holds square cells side by side. Clipping to one cell and shifting the strip
        // left by index * size shows only that cell: e.g. icon 3 at size 10 draws the strip at x -
        // 30, so its pixels 30 to 39 fill x to x + 9. The caller's clip is restored afterwards.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.setClip(x, y, size, size);
        if (strip != null) {
            g.drawImage(strip, x - index * size, y, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void drawBitmapText(Graphics g, int x, int y, String s, int style) {
        drawText(g, x + 1, y + 1, s, 0);
        // A black copy one pixel down and right acts as a shadow; style 0 is white, 1 is red and
        // any other value is green.
        drawText(g, x, y, s, style == 0 ? 16777215 : style == 1 ? 16711680 : 65280);
    }

    public void fillBar(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            // Each pixel is ARGB with alpha 0x90, so the dark blue bar blends over what lies
            // below.
            row[i] = 0x90000030;
        }
        // an image, not drawRGB: the host's drawRGB neither clips nor blends
        Image bar = Image.createRGBImage(row, w, 1, true);
        // The one-row image is drawn h times, one row each.
        for (int i = 0; i < h; ++i) {
            g.drawImage(bar, x, y + i, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void fillBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000030);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xC0C0FF);
        // A light outer rectangle and a darker one inset by one pixel give a two-tone border.
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(0x404080);
        g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
    }

    /** dir 0 points right, 1 left, 2 up, 3 down. */
    public void drawSideArrow(Graphics g, int x, int y, int dir) {
        g.setColor(16776960);
        // Horizontal arrows are 6 wide and 10 tall, and vertical ones are 10 wide and 6 tall; any
        // dir other than 0, 1 or 2 draws the downward arrow.
        if (dir == 0) {
            g.fillTriangle(x, y, x, y + 10, x + 6, y + 5);
        } else if (dir == 1) {
            g.fillTriangle(x + 6, y, x + 6, y + 10, x, y + 5);
        } else if (dir == 2) {
            g.fillTriangle(x, y + 6, x + 10, y + 6, x + 5, y);
        } else {
            g.fillTriangle(x, y, x + 10, y, x + 5, y + 6);
        }
    }

    public void drawScrollArrow(Graphics g, int x, int y, int dir) {
        drawSideArrow(g, x, y, dir);
    }

    public void drawSoftKeys(Graphics g, String left, String right, boolean withBar) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (withBar) {
            fillBar(g, 0, screenHeight - lineHeight - 2, screenWidth, lineHeight + 2);
        }
        if (left != null) {
            drawText(g, 3, screenHeight - lineHeight - 1, left, 0);
            drawText(g, 2, screenHeight - lineHeight - 2, left, 16777215);
        }
        if (right != null) {
            // The right label is right-aligned two pixels from the edge. Both labels sit one line
            // plus two pixels above the bottom, with a black shadow one pixel down and right.
            int x = screenWidth - font.stringWidth(right) - 2;
            drawText(g, x + 1, screenHeight - lineHeight - 1, right, 0);
            drawText(g, x, screenHeight - lineHeight - 2, right, 16777215);
        }
    }

    public void drawMenuPanel(Graphics g, int x, int y) {
        // The four labels are stacked 23 pixels apart inside an 80 by 96 panel that starts 20
        // pixels below y.
        String[] labels = {"\u653b\u51fb", "\u9053\u5177", "\u6280\u80fd", "\u9003\u8dd1"};
        fillBar(g, x, y + 20, 80, 96);
        drawFrame(g, x, y + 20, x + 80, y + 116);
        for (int i = 0; i < labels.length; ++i) {
            drawText(g, x + 24, y + 28 + 23 * i, labels[i], 16777215);
        }
    }

    public void drawCursor(Graphics g, int x, int y, int n) {
        drawSideArrow(g, x, y, 0);
    }

    public void drawCursor(Graphics g, int x, int y, boolean pointRight) {
        // true points right and false points down.
        drawSideArrow(g, x, y, pointRight ? 0 : 3);
    }

    public void drawWindow(Graphics g, int x, int y) {
        // A 132 by 60 translucent panel with the two-tone frame.
        fillBar(g, x, y, 132, 60);
        drawFrame(g, x, y, x + 132, y + 60);
    }
}
