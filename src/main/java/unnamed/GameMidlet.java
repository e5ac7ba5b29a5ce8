package unnamed;

import javax.microedition.midlet.MIDlet;

import multime.MultiME;

/**
 * The MIDlet: creates the game canvas once, shows it and starts its loop.
 */
public final class GameMidlet extends MIDlet {

    static {
        MultiME.classLoaded("gl");
    }

    protected final void startApp() {
        if (GameMain.canvas == null) {
            GameMain.midlet = this;
            GameMain.show(new GameMain());
            new Thread(GameMain.canvas).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameMain.netConnection = null;
        GameMain.midlet = null;
    }
}
