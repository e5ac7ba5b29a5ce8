/*
 * Runs one GameServer and one game for every test in the JVM. start creates the server on a port
 * the OS picks only the first time, points the game's host properties at that port, and starts the
 * game. reset brings the shared GameMain state back to a fresh cover screen. The other helpers
 * press keys, poll for conditions and search what the server heard, since the game and the server
 * each run on their own threads.
 */
package unnamed;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import standin.GameServer;

/** One game (headless MicroEmulator) and one stand-in server for every test of this JVM. */
final class Harness {
    /**
     * Null until the first start; every later start reuses this server and its port.
     */
    static GameServer server;

    static void start() throws Exception {
        if (server == null) {
            server = new GameServer(0);
            new Thread(server).start();
            System.setProperty("svr", "zone/city1");
            System.setProperty("hosts", "127.0.0.1:" + server.port());
            System.setProperty("proxies", "127.0.0.1:" + server.port());
            System.setProperty("gateway", "127.0.0.1:" + server.port());
        }
        StartTest.startGame();
    }

    /** Drops the connection and every panel and goes back to the cover screen. */
    static void reset() throws Exception {
        start();
        GameMain.netConnection = null;
        GameMain.loginTarget = null;
        GameMain.putSetting("svr", "zone/city1");
        GameMain.loginToken = null;
        GameMain.chat.autoConnectHosts = null;
        GameMain.commandQueue.removeAllElements();
        GameMain.outgoingCommands.removeAllElements();
        GameMain.chat.popupPending = false;
        GameMain.currentScreen = new CoverScreen4();
        // Gives lines still in flight from the previous test time to arrive before heard is
        // emptied, so they cannot match in the next test.
        Thread.sleep(300);
        server.heard.clear();
    }

    /**
     * Binds a free port and closes it at once, which leaves a port with nothing listening on it,
     * for tests where a connection must fail.
     */
    static int closedPort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Presses and releases a key as MicroEmulator hands it to the canvas. */
    static void press(int key) throws Exception {
        GameMain.canvas.keyPressed(key);
        Thread.sleep(200);
        GameMain.canvas.keyReleased(key);
        Thread.sleep(200);
    }

    /**
     * Polls every 100 ms for up to 100 rounds, about 10 seconds; on timeout the error carries
     * everything the server heard.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; ++i) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what + "; server heard " + server.heard);
    }

    static boolean heard(String line) {
        // Locks heard while searching it because the server thread adds to it concurrently.
        synchronized (server.heard) {
            return server.heard.contains(line);
        }
    }
}
