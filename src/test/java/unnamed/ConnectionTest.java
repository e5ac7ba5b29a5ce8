package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

public class ConnectionTest {

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    private static void startAndLogIn(int mode) throws Exception {
        GameMain.networkMode = mode;
        Harness.press(-6);
        Harness.waitFor("login", () -> Harness.server.heard.toString().contains("login ")
                && GameMain.chat.isLoggedIn && GameMain.currentScreen instanceof GameMap);
    }

    @Test
    public void httpPollingLogsInAndCarriesCommands() throws Exception {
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
        Harness.waitFor("the player", () -> {
            for (Object actor : ((GameMap) GameMain.currentScreen).actors) {
                if (((Npc) actor).npcId == 1) {
                    return ((Npc) actor).menuItems[0].equals(GameMain.getSetting("usr"));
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
        assertEquals(-1, GameMain.quitCode);
        assertEquals(null, GameMain.netConnection);
    }

    @Test
    public void loginCommandMovesToAnotherZoneAndSavesIt() throws Exception {
        startAndLogIn(2);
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
        GameMain.putSetting("setting", "2");
    }

    @Test
    public void variantConnectionThreadsCarryTheSocketProtocolToo() throws Exception {
        GameMain.putSetting("usr", "variant");
        GameMain.networkMode = 2;
        GameMain.loginTarget = "city1";
        GameMain.pageName = "variant";
        GameMain.proxies = new String[] {"127.0.0.1:" + Harness.server.port()};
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
    public void lostSocketAfterFiveRetriesReconnectsThroughAutoConn() throws Exception {
        GameMain.putSetting("usr", "tester");
        startAndLogIn(2);
        GameMain.commandQueue.addElement("<autoConn>zone/city3,1,2");
        Harness.waitFor("the parameters", () -> GameMain.chat.autoConnectHosts != null);
        ChatConnection.setFailCount(5);
        ChatConnection.getConnection((ChatConnection) GameMain.netConnection).close();
        Harness.waitFor("the new login", () -> Harness.heard("login tester to city3"));
    }

    @Test
    public void aReplacedSocketDispatchesNothingMoreAndIsClosed() throws Exception {
        GameMain.putSetting("usr", "old14");
        startAndLogIn(2);
        ChatConnection old = (ChatConnection) GameMain.netConnection;
        GameMain.commandQueue.addElement("<login>zone/city2|new14");
        Harness.waitFor("the new login", () -> Harness.heard("login new14 to city2"));
        // the server sends the message to old14's session and a copy to new14's
        GameMain.sendCommand("chatfb 1 old14 psst");
        Harness.waitFor("the copy", () -> GameMain.chat.imController.lines.containsKey("old14"));
        Thread.sleep(500);
        assertFalse("the old socket's frame was dispatched", GameMain.chat.imController.lines.containsKey("new14"));
        try {
            ChatConnection.getInputStream(old).available();
            throw new AssertionError("the old socket is open");
        } catch (IOException e) {
        }
    }

    @Test
    public void aServerItemOfAMenuWithoutPrefixLogsInWithTheSavedAccount() throws Exception {
        GameMain.putSetting("usr", "saved14");
        startAndLogIn(2);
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
