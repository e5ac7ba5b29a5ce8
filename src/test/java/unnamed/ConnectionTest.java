package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

public class ConnectionTest {

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    /**
     * Waits for all three signs at once: the server heard a login, the chat is logged in, and the
     * map is on screen. Seeing the login line alone would let a test send commands before the
     * session is up.
     */
    private static void startAndLogIn(int mode) throws Exception {
        GameMain.networkMode = mode;
        Harness.press(-6);
        Harness.waitFor("login", () -> Harness.server.heard.toString().contains("login ")
                && GameMain.chat.isLoggedIn && GameMain.currentScreen instanceof GameMap);
    }

    @Test
    public void httpPollingLogsInAndCarriesCommands() throws Exception {
        // An account of "0" gets a new account from the server, and the assertion below expects
        // its saved name to start with "u".
        GameMain.putSetting("usr", "0");
        Harness.server.cutAfter = 10;
        startAndLogIn(1);
        assertTrue("a cut reply is resumed", Harness.server.heard.toString().contains("resume 0 at 8"));
        assertTrue("a new account is saved", GameMain.getSetting("usr").startsWith("u"));
        GameMain.sendCommand("hello http");
        Harness.waitFor("the command", () -> Harness.heard("cmd " + GameMain.getSetting("usr") + ": hello http"));
    }

    @Test
    public void aNewAccountIsCalledByItsNewNameInItsFirstSession() throws Exception {
        GameMain.putSetting("usr", "0");
        startAndLogIn(2);
        // Scans the map's actors for id 1 and passes only once that actor's first label equals the
        // newly saved account name.
        Harness.waitFor("the player", () -> {
            for (Object actor : ((GameMap) GameMain.currentScreen).actors) {
                if (((Npc) actor).npcId == 1) {
                    return ((Npc) actor).labels[0].equals(GameMain.getSetting("usr"));
                }
            }
            return false;
        });
    }

    @Test
    public void socketLogsInAndCarriesCommands() throws Exception {
        GameMain.putSetting("usr", "tester");
        startAndLogIn(2);
        assertTrue(Harness.server.heard.toString(), Harness.heard("login tester to city1"));
        GameMain.sendCommand("hello socket");
        GameMain.sendCommand("second line");
        Harness.waitFor("the commands", () -> Harness.heard("cmd tester: hello socket") && Harness.heard("cmd tester: second line"));
    }

    @Test
    public void gatewayModesLogInAndCarryCommandsThroughTheGateway() throws Exception {
        // Runs both gateway modes in turn and resets Harness first each time, because the first
        // login's session would still be live. mode.charAt(0) - '0' turns "0" into 0 and "3" into
        // 3.
        for (String mode : new String[] {"0", "3"}) {
            Harness.reset();
            GameMain.putSetting("usr", "gate" + mode);
            startAndLogIn(mode.charAt(0) - '0');
            assertTrue(Harness.server.heard.toString(), Harness.heard("gateway to 127.0.0.1:" + Harness.server.port()));
            GameMain.sendCommand("through " + mode);
            Harness.waitFor("the command", () -> Harness.heard("cmd gate" + mode + ": through " + mode));
        }
    }

    @Test
    public void nothingListeningEndsInTheQuitNotice() throws Exception {
        System.setProperty("proxies", "127.0.0.1:" + Harness.closedPort());
        try {
            GameMain.networkMode = 2;
            Harness.press(-6);
            Harness.waitFor("the notice", () -> GameMain.chat.popupPending);
        } finally {
            System.setProperty("proxies", "127.0.0.1:" + Harness.server.port());
        }
        // A failed connect leaves quit code -1 and no live connection.
        assertEquals(-1, GameMain.quitCode);
        assertEquals(null, GameMain.netConnection);
        // a gateway that reads the tunnel request and closes without a reply: mode 3 ends there too
        Harness.reset();
        // A fake gateway reads the tunnel request up to its blank line, then try-with-resources
        // closes the socket with no reply. Closing the server socket in the finally below makes
        // accept throw, which ends the thread.
        ServerSocket gateway = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket tunnel = gateway.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(tunnel.getInputStream()));
                        while (!in.readLine().isEmpty()) {
                        }
                    }
                }
            } catch (IOException e) {
            }
        }).start();
        System.setProperty("gateway", "127.0.0.1:" + gateway.getLocalPort());
        try {
            GameMain.networkMode = 3;
            Harness.press(-6);
            Harness.waitFor("the notice", () -> GameMain.chat.popupPending);
        } finally {
            System.setProperty("gateway", "127.0.0.1:" + Harness.server.port());
            gateway.close();
        }
        assertEquals(null, GameMain.netConnection);
    }

    @Test
    public void loginCommandMovesToAnotherZoneAndSavesIt() throws Exception {
        startAndLogIn(2);
        // The saved server is the text between "!" and "|", and the part after "|" is the account
        // used for the new login.
        GameMain.commandQueue.addElement("<login>!host/zone/city2|token7");
        Harness.waitFor("the new login", () -> Harness.heard("login token7 to city2"));
        assertEquals("host/zone/city2", GameMain.getSetting("svr"));
    }

    @Test
    public void settingCommandSwitchesAndSavesTheMode() throws Exception {
        GameMain.commandQueue.addElement("<setting1>");
        Harness.waitFor("the mode", () -> GameMain.networkMode == 1);
        assertEquals("1", GameMain.getSetting("setting"));
        // the connection has modes 0 to 3 only: <setting4> changes nothing, and the next line is read
        GameMain.commandQueue.addElement("<setting4>");
        GameMain.commandQueue.addElement("<setting2>");
        Harness.waitFor("the next mode", () -> GameMain.networkMode == 2);
        assertEquals("2", GameMain.getSetting("setting"));
        // Leaves mode 2 saved so tests that log in later start from the socket mode.
        GameMain.putSetting("setting", "2");
    }

    @Test
    public void variantConnectionThreadsCarryTheSocketProtocolToo() throws Exception {
        GameMain.putSetting("usr", "variant");
        GameMain.networkMode = 2;
        GameMain.loginTarget = "city1";
        GameMain.pageName = "variant";
        GameMain.proxies = new String[] {"127.0.0.1:" + Harness.server.port()};
        // Each variant becomes netConnection in turn. Replacing it, rather than stopping it, is
        // what ends the previous one's loop, and clearing heard first keeps one variant's login
        // from satisfying the next wait.
        Thread[] variants = {new ConnectionThread(), new ServerLink(), new ConnectionThread2()};
        for (int i = 0; i < variants.length; ++i) {
            Harness.server.heard.clear();
            GameMain.netConnection = variants[i];
            variants[i].start();
            GameMain.sendCommand("from " + i);
            Harness.waitFor("variant " + i, () -> Harness.heard("login variant to city1") && GameMain.chat.isLoggedIn
                    && Harness.server.heard.toString().contains("cmd variant: from "));
        }
    }

    @Test
    public void httpPollingLosesNoCommandToABadFirstHostOrAnErrorStatus() throws Exception {
        GameMain.networkMode = 1;
        GameMain.loginTarget = "city1";
        GameMain.pageName = "polled";
        // nine hosts that no URL is made of (opening one throws before any request body is built), then the stand-in
        GameMain.hosts = new String[10];
        Arrays.fill(GameMain.hosts, "127.0.0.1:x");
        GameMain.hosts[9] = "127.0.0.1:" + Harness.server.port();
        // Each of the four connection classes is run through the same two checks, one after
        // another.
        Thread[] connections = {new ChatConnection(), new ConnectionThread(), new ServerLink(), new ConnectionThread2()};
        try {
            for (int i = 0; i < connections.length; ++i) {
                String first = "first " + i;
                String command = "kept " + i;
                // Clears netConnection and joins the previous thread for up to 5 s, so two pollers
                // never take from the same command queue.
                if (i > 0) {
                    GameMain.netConnection = null;
                    connections[i - 1].join(5000);
                }
                Harness.server.heard.clear();
                GameMain.snCounter = 0;
                GameMain.netConnection = connections[i];
                // a command waits, so each host is tried at once; the clock picks the first: start on a bad one
                GameMain.sendCommand(first);
                // Busy-waits until the millisecond clock is a multiple of 10, for example 1230.
                // With ten hosts, this makes the start land on a bad host, as the comment above
                // describes.
                while (System.currentTimeMillis() % 10 != 0) {
                }
                connections[i].start();
                Harness.waitFor("login " + i, () -> Harness.heard("login polled to city1") && Harness.heard("cmd polled: " + first));
                // the request that carries the next command is answered 503: it is sent again
                Harness.server.refuse = command;
                GameMain.sendCommand(command);
                Harness.waitFor("command " + i, () -> Harness.heard("refused polled: " + command)
                        && Harness.heard("cmd polled: " + command));
            }
        } finally {
            Harness.server.refuse = null;
        }
    }

    @Test
    public void httpPollingWaitsOutAnAbsentServerWithACommandWaiting() throws Exception {
        GameMain.networkMode = 1;
        GameMain.loginTarget = "city1";
        GameMain.pageName = "away";
        int port = Harness.closedPort();
        GameMain.hosts = new String[] {"127.0.0.1:" + port};
        Thread[] connections = {new ChatConnection(), new ConnectionThread(), new ServerLink(), new ConnectionThread2()};
        for (int i = 0; i < connections.length; ++i) {
            String command = "waited " + i;
            if (i > 0) {
                GameMain.netConnection = null;
                connections[i - 1].join(5000);
            }
            GameServer first = new GameServer(port);
            new Thread(first).start();
            GameMain.snCounter = 0;
            GameMain.netConnection = connections[i];
            connections[i].start();
            Harness.waitFor("login " + i, () -> first.heard.contains("login away to city1"));
            // The server goes away right after login, and the command is queued while nothing
            // answers.
            first.close();
            GameMain.sendCommand(command);
            Thread.sleep(3000);
            // After 3 s the same thread must still be the live connection, so the poller is
            // waiting rather than ending the session. The server reopened on the same port must
            // then receive the command.
            assertTrue("the session of " + i + " ended", GameMain.netConnection == connections[i] && connections[i].isAlive());
            GameServer again = new GameServer(port);
            new Thread(again).start();
            try {
                Harness.waitFor("command " + i, () -> again.heard.contains("cmd away: " + command));
            } finally {
                again.close();
            }
        }
        // Ends the last poller so it does not carry into the next test.
        GameMain.netConnection = null;
    }

    @Test
    public void lostSocketAfterFiveRetriesReconnectsThroughAutoConn() throws Exception {
        GameMain.putSetting("usr", "tester");
        startAndLogIn(2);
        GameMain.commandQueue.addElement("<autoConn>zone/city3,1,2");
        Harness.waitFor("the parameters", () -> GameMain.chat.autoConnectHosts != null);
        // Setting the fail count to 5 and then closing the socket makes this the failure that
        // switches to the autoConn parameters. That is why the new login goes to city3.
        ChatConnection.setFailCount(5);
        ChatConnection.getConnection((ChatConnection) GameMain.netConnection).close();
        Harness.waitFor("the new login", () -> Harness.heard("login tester to city3"));
    }

    @Test
    public void aReplacedSocketDispatchesNothingMoreAndIsClosed() throws Exception {
        GameMain.putSetting("usr", "old14");
        startAndLogIn(2);
        ChatConnection old = (ChatConnection) GameMain.netConnection;
        // The new login replaces the old socket. new14's message to old14 then reaches the old
        // session as a line from new14 and the new one as a copy keyed by old14.
        GameMain.commandQueue.addElement("<login>zone/city2|new14");
        Harness.waitFor("the new login", () -> Harness.heard("login new14 to city2"));
        // the server sends the message to old14's session and a copy to new14's
        GameMain.sendCommand("chatfb 1 old14 psst");
        Harness.waitFor("the copy", () -> GameMain.chat.imController.lines.containsKey("old14"));
        Thread.sleep(500);
        // A "new14" key could come only from the old socket, so its presence would mean a replaced
        // connection still dispatched frames.
        assertFalse("the old socket's frame was dispatched", GameMain.chat.imController.lines.containsKey("new14"));
        try {
            // available() must throw because the replaced socket has been closed.
            ChatConnection.getInputStream(old).available();
            throw new AssertionError("the old socket is open");
        } catch (IOException e) {
        }
    }

    @Test
    public void aServerItemOfAMenuWithoutPrefixLogsInWithTheSavedAccount() throws Exception {
        GameMain.putSetting("usr", "saved14");
        startAndLogIn(2);
        // A menu without a prefix, whose item carries a server path, logs in there with the saved
        // account and leaves the saved account unchanged.
        GameMain.commandQueue.addElement("<menu(b)>servers|[1zone/city2]city two");
        Harness.waitFor("the menu", () -> !GameMain.chat.panelStack.isEmpty());
        Harness.press('1');
        Harness.waitFor("the login", () -> Harness.heard("login saved14 to city2"));
        assertEquals("saved14", GameMain.getSetting("usr"));
    }

    @Test
    public void theNextConnectionGoesToTheHostsOfNewproxy() throws Exception {
        GameServer other = new GameServer(0);
        new Thread(other).start();
        // The settings table is private, so it is reached by reflection to remove "newproxy" in
        // the finally block. Otherwise later connections would still go to the closed second
        // server.
        Field settings = GameMain.class.getDeclaredField("settings");
        settings.setAccessible(true);
        try {
            startAndLogIn(2);
            GameMain.commandQueue.addElement("<newproxy>127.0.0.1:" + other.port());
            GameMain.commandQueue.addElement("<login>zone/city2|proxied");
            Harness.waitFor("the login there", () -> other.heard.contains("login proxied to city2"));
            assertFalse(Harness.heard("login proxied to city2"));
        } finally {
            ((Hashtable) settings.get(null)).remove("newproxy");
            other.close();
        }
    }
}
