/*
 * Checks the game's page fetches, SMS purchase, settings, server commands and ways of leaving by
 * feeding lines to GameMain.commandQueue and pressing keys. It then asserts on what the server
 * heard, on the settings, and on the text of the topmost dialog. For the tests that end the game,
 * Device replaces the MicroEmulator so that notifyDestroyed and platformRequest are only recorded.
 * tearDown, which some tests also call inside their loops, reinstalls the real emulator and
 * registers the recorded context again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/** HTTP fetch, SMS purchase, settings and server commands, leaving the game. */
public class LeaveTest {

    /** MicroEmulator for one test: records page requests and exits instead of ending the shared game. */
    static final class Device implements MicroEmulator {
        /**
         * Read when the Device is built, so it holds the emulator that was installed before this
         * one replaces it.
         */
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        /**
         * Copy-on-write because the game's thread may add to it while the test thread reads it.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        /**
         * Volatile so that the test thread, polling in waitFor, sees the context set on the game's
         * thread.
         */
        volatile MIDletContext destroyed;

        public RecordStoreManager getRecordStoreManager() {
            return real.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return real.getLauncher();
        }

        public String getAppProperty(String key) {
            return real.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name) {
            return real.getResourceAsStream(name);
        }

        /**
         * Only records the context, so the shared game is not ended for later tests.
         */
        public void notifyDestroyed(MIDletContext context) {
            destroyed = context;
        }

        public void destroyMIDletContext(MIDletContext context) {
        }

        public int checkPermission(String permission) {
            return real.checkPermission(permission);
        }

        /**
         * Records the URL and reports false, so no page is opened.
         */
        public boolean platformRequest(String url) {
            requests.add(url);
            return false;
        }
    }

    private Device device;
    private String site;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        site = "http://127.0.0.1:" + Harness.server.port();
    }

    @After
    public void tearDown() {
        // May run twice for the same Device, once from a test's loop and once as @After; the
        // second run repeats the same restore.
        if (device != null) {
            MIDletBridge.setMicroEmulator(device.real);
            if (device.destroyed != null) {
                // Registers again the context the game tried to end, so the game can go on running
                // for later tests.
                MIDletBridge.registerMIDletContext(device.destroyed);
            }
        }
    }

    /**
     * The field keeps only the latest Device, which is the one tearDown undoes.
     */
    private Device device() {
        device = new Device();
        MIDletBridge.setMicroEmulator(device);
        return device;
    }

    private static void logIn(String user) throws Exception {
        GameMain.putSetting("usr", user);
        GameMain.networkMode = 2;
        // The soft key -6 starts the login. The wait needs three things together: the login line
        // at the server, the logged-in flag, and the map screen.
        Harness.press(-6);
        Harness.waitFor("login", () -> Harness.heard("login " + user + " to city1") && GameMain.chat.isLoggedIn
                && GameMain.currentScreen instanceof GameMap);
    }

    private static void queue(String line) {
        GameMain.commandQueue.addElement(line);
    }

    /** The text of the dialog on top, without its colour codes. */
    private static String dialog() {
        StringBuilder text = new StringBuilder();
        // Uses the topmost panel. An empty stack, or a panel that is not a Menu, yields an empty
        // string.
        Object top = GameMain.chat.panelStack.isEmpty() ? null : GameMain.chat.panelStack.lastElement();
        for (Object item : top instanceof Menu ? ((Menu) top).items : new java.util.Vector()) {
            text.append(((RichText) item).segments.replaceAll("\u001b.|\t", ""));
        }
        return text.toString();
    }

    private static void waitForDialog(String text) throws Exception {
        Harness.waitFor("a dialog with " + text, () -> GameMain.chat.popupPending && dialog().contains(text));
        // Checking again after 450 ms shows that the dialog stays up instead of closing by itself.
        Thread.sleep(450);
        assertTrue("the dialog waits for a key", dialog().contains(text));
    }

    private static void restart() throws Exception {
        // loadSettings is private, so it is called through reflection to reload the settings from
        // the record store as a fresh start would.
        Method load = GameMain.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(null);
    }

    // --- network test and recharge page

    @Test
    public void networkTestGetsThePageAndSaysSo() throws Exception {
        queue("<getua>1 " + site + "/ua.jsp?usr=t1");
        waitForDialog("\u8054\u7f51\u6d4b\u8bd5\u6210\u529f");
        assertTrue(Harness.heard("get /ua.jsp?usr=t1"));
        assertEquals("yes", GameMain.getSetting("ua_finish"));
    }

    @Test
    public void rechargePageGetsEveryUrlWithTheUserAndAnswersUnpaid() throws Exception {
        GameMain.putSetting("usr", "payer");
        // Two URLs separated by '|'. The server must hear the user name appended to the first URL
        // as &tdusrname=payer, and the second URL unchanged.
        queue("<wapcz>" + site + "/cz.jsp?sum=10|" + site + "/ua.jsp?next");
        waitForDialog("payer\u672a\u4ed8\u8d39");
        assertTrue(Harness.heard("get /cz.jsp?sum=10&tdusrname=payer"));
        assertTrue(Harness.heard("get /ua.jsp?next"));
        assertEquals(-1, GameMain.waitState);
    }

    @Test
    public void failedPagesAreReported() throws Exception {
        // closedPort gives a port with no listener, so the fetch fails. The test then waits for
        // the game to queue <r>finish_getua, with no dialog shown.
        queue("<getua>1 http://127.0.0.1:" + Harness.closedPort() + "/ua.jsp");
        Harness.waitFor("the end of the test", () -> GameMain.commandQueue.contains("<r>finish_getua"));
        assertFalse("no success notice", GameMain.chat.popupPending);
        queue("<wapcz>" + site + "/missing.jsp?a=1");
        waitForDialog("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
        // The user parameter is still added to a page that does not exist.
        assertTrue(Harness.heard("get /missing.jsp?a=1&tdusrname=" + GameMain.getSetting("usr")));
    }

    // --- SMS purchase

    @Test
    public void smsPurchaseIsSentThroughTheConnectionAndRefusedUnpaid() throws Exception {
        // The purchase goes over the game's connection, so the player logs in first. The server's
        // answer then brings up the dialog.
        logIn("buyer");
        queue("<sms(2)>10660000:buy buyer");
        Harness.waitFor("the SMS reply", () -> Harness.heard("cmd buyer: sms10 0/2"));
        waitForDialog("\u672a\u4ed8\u8d39");
    }

    // --- settings and server commands

    @Test
    public void savedSettingsSurviveARestart() throws Exception {
        RecordStore store = RecordStore.openRecordStore("settings", true);
        // Keeps record 1 of the real settings store so the finally block can put it back. It is
        // null when the store had no records.
        byte[] before = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        try {
            queue("<cache>quitNote:see you");
            queue("<newproxy>127.0.0.1:1");
            queue("<newacc>saver:pw1");
            queue("<setv>2.5");
            // An empty <setv> is queued after 2.5, yet the version read after restart is still
            // 2.5.
            queue("<setv>");
            queue("<setting1>");
            // Commands are taken in order, so networkMode reaching 1 shows that <setting1> and
            // everything before it has run.
            Harness.waitFor("the mode", () -> GameMain.networkMode == 1);
            // Queued after the last command that saved, so the reload below shows whether a
            // <cache> value is written by itself.
            queue("<cache>unsaved:x");
            Harness.waitFor("the cache", () -> "x".equals(GameMain.getSetting("unsaved")));
            restart();
            assertEquals("saver", GameMain.getSetting("usr"));
            assertEquals("pw1", GameMain.getSetting("pwd"));
            assertEquals("2.5", GameMain.canvas.getVersion(null));
            assertEquals("1", GameMain.getSetting("setting"));
            assertEquals("see you", GameMain.getSetting("quitNote"));
            // The whole command line, tag included, is stored under newproxy.
            assertEquals("<newproxy>127.0.0.1:1", GameMain.getSetting("newproxy"));
            assertNull("kept only until the next save", GameMain.getSetting("unsaved"));
        } finally {
            // Puts back the old record, or deletes the store if this test created it. The reload
            // then gives later tests the old settings, and networkMode is reset because <setting1>
            // changed it.
            store = RecordStore.openRecordStore("settings", true);
            if (before != null) {
                store.setRecord(1, before, 0, before.length);
            }
            store.closeRecordStore();
            if (before == null) {
                RecordStore.deleteRecordStore("settings");
            }
            restart();
            GameMain.networkMode = 2;
        }
    }

    @Test
    public void serverCommandsSetTheGameState() throws Exception {
        queue("<cid>abc");
        queue("<cap>7");
        queue("<note>tip one\u001dtip two");
        queue("<autoConn>127.0.0.1:1,3,2");
        queue("<id4login>token9");
        queue("<cache>x9");
        Harness.waitFor("the commands", () -> GameMain.commandQueue.isEmpty());
        assertEquals("abc", GameMain.clientId);
        // The checksum is the sum of the id's characters: 97 + 98 + 99 = 294.
        assertEquals('a' + 'b' + 'c', GameMain.clientChecksum);
        assertEquals(7, GameMain.capacity);
        assertEquals("tip two", GameMain.canvas.notes.lastElement());
        assertArrayEquals(new String[] {"127.0.0.1:1", "3", "2"}, GameMain.chat.autoConnectHosts);
        GameMain.networkMode = 2;
        Harness.press(-6);
        Harness.waitFor("the login with the token", () -> Harness.heard("login token9 to city1")
                && Harness.heard("cmd token9: \u001cx9"));
        // An empty <note> clears the notes and an empty <autoConn> clears the host list.
        queue("<note>");
        queue("<autoConn>");
        Harness.waitFor("the clearing", () -> GameMain.canvas.notes.isEmpty() && GameMain.chat.autoConnectHosts == null);
    }

    // --- leaving

    /** After a line that drops the connection, what the game sends reaches the server no more. */
    private static void assertDropped(String line) throws Exception {
        // Once the connection is gone, a line is sent and the test waits a second; the server must
        // not log it. The outgoing queue is then emptied so the unsent line cannot reach a later
        // connection.
        Harness.waitFor(line, () -> GameMain.netConnection == null);
        GameMain.sendCommand("after " + line);
        Thread.sleep(1000);
        assertFalse(Harness.heard("cmd leaver: after " + line));
        GameMain.outgoingCommands.removeAllElements();
    }

    @Test
    public void coverAndRuleGoBackToTheCoverScreenAndNetstopDrops() throws Exception {
        logIn("leaver");
        // The title is set first so that the null titleText afterwards shows <cover> cleared it.
        queue("<title>Town");
        queue("<cover>");
        assertDropped("<cover>");
        assertTrue(GameMain.currentScreen instanceof CoverScreen4);
        assertNull(GameMain.chat.titleText);
        assertFalse(GameMain.chat.isLoggedIn);
        // Keeping this screen lets the wait tell the CoverScreen4 made by <rule1> apart from the
        // one <cover> made.
        Paintable cover = GameMain.currentScreen;
        queue("<rule1>");
        Harness.waitFor("a new cover screen", () -> GameMain.currentScreen != cover && GameMain.currentScreen instanceof CoverScreen4);
        // Cleared so the second login is matched on its own line, not the first one.
        Harness.server.heard.clear();
        logIn("leaver");
        queue("<netstop>");
        assertDropped("<netstop>");
        assertTrue("netstop stays on the map", GameMain.currentScreen instanceof GameMap);
    }

    @Test
    public void quitCommandsExitAndDownOpensItsUrlFirst() throws Exception {
        // Each line ends the game once. Only <down> opens its URL first, so only the third round
        // expects a request.
        String[] lines = {"<rule0>", "<quitgame>", "<down>" + site + "/down.jsp"};
        for (int i = 0; i < lines.length; ++i) {
            Device device = device();
            queue(lines[i]);
            Harness.waitFor(lines[i], () -> device.destroyed != null);
            // Restores the real emulator before the next round installs a new Device.
            tearDown();
            assertEquals(i == 2 ? Arrays.asList(site + "/down.jsp") : Collections.emptyList(), device.requests);
        }
    }

    @Test
    public void exitPageShowsTheNoteAndItsKeysLeave() throws Exception {
        // 20 characters split into lines of 8: "01234567", "89abcdef", "ghij".
        GameMain.putSetting("quitNote", "0123456789abcdefghij");
        for (int key : new int[] {-7, -6}) {
            GameMain.currentScreen = new CoverScreen4();
            Device device = device();
            // -7 on the cover screen opens the QuitScreen. Either soft key then leaves, and only
            // -6 requests the exit page with the version.
            Harness.press(-7);
            QuitScreen page = (QuitScreen) GameMain.chat.panelStack.lastElement();
            assertArrayEquals(new String[] {"01234567", "89abcdef", "ghij"}, page.lines);
            Harness.press(key);
            assertTrue(device.destroyed != null);
            tearDown();
            assertEquals(key == -6 ? Arrays.asList("http://portal.example/exit.jsp?ver=" + GameMain.canvas.getVersion(null))
                    : Collections.emptyList(), device.requests);
        }
    }
}
