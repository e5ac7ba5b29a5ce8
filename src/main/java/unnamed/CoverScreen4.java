/*
 * Shows the title image and, once the user starts, a connecting notice. Its key handler starts the
 * connection through GameMain.connect or opens the quit page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The title screen before login: the left soft key or fire connects, the right soft key opens
 * the exit page.
 */
public final class CoverScreen4 implements Paintable {
    public Image cover;
    public boolean connecting;

    static {
        MultiME.classLoaded("cv");
    }

    /**
     * Each time this screen is built, the chat panels and the login flag are reset to a logged-out
     * state; it reads GameMain.chat, so the chat client must exist first.
     */
    public CoverScreen4() {
        cover = GameMain.loadImage("cover");
        GameMain.chat.panelStack.removeAllElements();
        GameMain.chat.isLoggedIn = false;
    }

    public final int handleKey(int key) {
        // The connecting flag ignores further start keys, so connect runs once per screen. State
        // 133 is the value connect() needs before it proceeds. The handler returns -1000,
        // GameMain's no-key value, instead of the key.
        if (!connecting && (key == -6 || GameMain.keyToAction(key) == Canvas.FIRE)) {
            connecting = true;
            GameMain.gameState = 133;
            GameMain.connect();
            return -1000;
        }
        if (key == -7) {
            new QuitScreen();
            return -1000;
        }
        return key;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if (cover != null) {
            g.drawImage(cover, GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The notice is centered by subtracting half its pixel width and sits three text lines
        // above the bottom, clear of the soft-key labels.
        if (connecting) {
            GameMain.drawText(g, GameMain.screenWidth / 2 - GameMain.font.stringWidth("\u6b63\u5728\u8fde\u63a5...") / 2,
                    GameMain.screenHeight - 3 * GameMain.lineHeight, "\u6b63\u5728\u8fde\u63a5...", 16777215);
        }
        GameMain.canvas.drawSoftKeys(g, "\u5f00\u59cb", "\u9000\u51fa", false);
    }

    public final byte processCommands(Vector queue) {
        return 0;
    }
}
