/*
 * Starts the game's MIDlet once in a headless MicroEmulator and checks that it opens on the cover
 * screen, that the frame loop keeps running, and that the bottom text line of the painted cover
 * has content.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    /** Starts the MIDlet as MicroEmulator does, headless, and waits for the canvas. */
    static void startGame() throws Exception {
        // A non-null canvas means an earlier test already started the game; the running MIDlet and
        // its static state are reused.
        if (GameMain.canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMidlet"});
            // Polls at most 100 times, 50 ms apart (about 5 s), until a frame has been counted and
            // the canvas is shown; on timeout it returns quietly and the caller's asserts fail.
            for (int i = 0; i < 100 && (GameMain.frameCount == 0
                    || Display.getDisplay(GameMain.midlet).getCurrent() != GameMain.canvas); ++i) {
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void startShowsTheCoverScreen() throws Exception {
        startGame();
        assertSame(GameMain.canvas, Display.getDisplay(GameMain.midlet).getCurrent());
        assertTrue(GameMain.currentScreen instanceof CoverScreen4);
        int frame = GameMain.frameCount;
        Thread.sleep(400);
        assertTrue("the loop runs", GameMain.frameCount > frame);

        Image shot = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
        GameMain.currentScreen.paint(shot.getGraphics());
        int[] row = new int[GameMain.screenWidth];
        int lit = 0;
        // Scans the last lineHeight rows of the picture and counts every pixel that is not black;
        // more than 20 must be lit.
        for (int y = GameMain.screenHeight - GameMain.lineHeight; y < GameMain.screenHeight; ++y) {
            shot.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; ++x) {
                lit += (row[x] & 0xFFFFFF) != 0 ? 1 : 0;
            }
        }
        assertTrue("the soft keys are drawn", lit > 20);
        assertEquals(0, GameMain.chat.panelStack.size());
    }
}
