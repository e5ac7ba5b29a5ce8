/*
 * Drives the game client by key presses through Harness against the test server, for the area map
 * and the dice game that both open from key 9's menu. Each test first logs in with login, which
 * waits until the map is loaded and idle, then uses ask to pick a menu row, and checks both the
 * client's fields and the commands the server logged. GameMain's state is static and shared
 * between tests, so tearDown restores the random source and clears the current area map after each
 * test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The pilot (area) map and the dice game, both asked for from the stand-in's key 9 menu. */
public class PilotTest {
    /**
     * Set by login to the GameMap shown once the login has finished; the dice test reads its dice
     * and focusActor from it.
     */
    private GameMap map;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    /** Logs in as a user of its own: the server keeps where each user has been. */
    private void login(String user) throws Exception {
        GameMain.putSetting("usr", user);
        GameMain.networkMode = 2;
        Harness.press(-6);
        // Both conditions must hold: three actors on the map and waitState back to -1, the value
        // the photo tests also expect once the client is idle.
        Harness.waitFor("the map", () -> GameMain.currentScreen instanceof GameMap
                && ((GameMap) GameMain.currentScreen).actors.size() == 3 && GameMain.waitState == -1);
        map = (GameMap) GameMain.currentScreen;
    }

    @After
    public void tearDown() {
        // The dice test swaps in a fixed Random, and the next test's openPilot waits for
        // currentPilot to become non-null, so a pilot left over here would satisfy that wait too
        // early.
        GameMain.random = new Random();
        GameMain.chat.currentPilot = null;
    }

    /** Key 9, then the menu row: 1 the area map, 2 the dice game. */
    private void ask(int row) throws Exception {
        Harness.press('9');
        // A panel stack of exactly one means the key 9 menu is the only panel, so the next digit
        // press goes to it.
        Harness.waitFor("the menu", () -> GameMain.chat.panelStack.size() == 1);
        // Adds the row to the key code of '0', so row 2 presses '2' (50).
        Harness.press('0' + row);
    }

    private PilotMap openPilot(String user) throws Exception {
        login(user);
        ask(1);
        Harness.waitFor("the area map", () -> GameMain.chat.currentPilot != null
                && GameMain.chat.panelStack.lastElement() == GameMain.chat.currentPilot);
        return GameMain.chat.currentPilot;
    }

    /** The text of the panel on top, without its colour codes. */
    private String topText() {
        StringBuilder text = new StringBuilder();
        // An empty stack or a top panel that is not a Menu iterates an empty Vector, so the result
        // is "".
        Object top = GameMain.chat.panelStack.isEmpty() ? null : GameMain.chat.panelStack.lastElement();
        for (Object item : top instanceof Menu ? ((Menu) top).items : new java.util.Vector()) {
            text.append(((RichText) item).segments.replaceAll("\u001b.|\t", ""));
        }
        return text.toString();
    }

    @Test
    public void areaMapMovesToAnExploredCell() throws Exception {
        PilotMap pilot = openPilot("mover");
        assertEquals(8, pilot.cellCount);
        assertEquals("the start is the current map", 0, pilot.startCell);
        assertEquals("the cursor starts on the target, the first unexplored map", 2, pilot.cursor);
        assertTrue(pilot.fitView);
        Image shot = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
        Graphics g = shot.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setClip(0, 0, 1, 1); // a clip left over by the screen painted before
        pilot.paint(g);
        int[] pixel = new int[1];
        // Pixel (1, height/2) lies outside the 1x1 clip, so it changes only if paint resets the
        // clip before drawing its backdrop.
        shot.getRGB(pixel, 0, 1, 1, GameMain.screenHeight / 2, 1, 1);
        assertTrue("the backdrop covers the screen", (pixel[0] & 0xffffff) != 0xffffff);
        GameMain.canvas.keyPressed('*'); // a tap: '*' held is the long press (hide other players)
        GameMain.canvas.keyReleased('*');
        Harness.waitFor("the unfitted view", () -> !pilot.fitView);
        Harness.press(-3);
        assertEquals(1, pilot.cursor);
        Harness.press(-5);
        Harness.waitFor("the map menu", () -> GameMain.chat.panelStack.lastElement() == pilot.menu);
        Harness.press('1');
        // With the cursor moved from 2 to 1, the server hears "area 2": the area number is one
        // more than the cursor.
        Harness.waitFor("the move", () -> Harness.heard("cmd mover: ~map move area 2")
                && Harness.heard("cmd mover: #map 60 m2sj") && GameMain.chat.currentPilot == null);
        assertFalse(GameMain.chat.panelStack.contains(pilot));
    }

    @Test
    public void unexploredCellIsRefusedWithItsNotice() throws Exception {
        PilotMap pilot = openPilot("pilot");
        Harness.press(-5);
        Harness.press('1');
        // The cursor is still on the target, cell 2, so the refusal must come without the server
        // hearing "area 3".
        Harness.waitFor("the notice", () -> topText().contains("\u90a3\u4e2a\u5730\u65b9\u60a8\u5c1a\u672a\u63a2\u7d22"));
        assertFalse(Harness.heard("cmd pilot: ~map move area 3"));
        // The second press dismisses the notice and leaves the area map on top again.
        Harness.press(-5);
        assertEquals(pilot, GameMain.chat.panelStack.lastElement());
    }

    @Test
    public void backingOutOfTheMapMenuLeavesTheMapWorking() throws Exception {
        PilotMap pilot = openPilot("pilot");
        int cursor = pilot.cursor;
        Harness.press(-5);
        Harness.press(-7);
        assertEquals(pilot, GameMain.chat.panelStack.lastElement());
        Harness.press(-4);
        assertEquals(cursor + 1, pilot.cursor);
        // The same key that closed the map menu, pressed on the map itself, closes it and empties
        // the panel stack.
        Harness.press(-7);
        assertNull(GameMain.chat.currentPilot);
        assertTrue(GameMain.chat.panelStack.isEmpty());
    }

    @Test
    public void diceGameRollsMovesAndIsPaidByTheServer() throws Exception {
        GameMain.random = new Random() {
            public int nextInt() {
                return 0; // every roll is a 1
            }
        };
        login("pilot");
        ask(2);
        Harness.waitFor("the game", () -> map.dice != null && GameMain.chat.privateChatBlocked);
        Npc player = map.focusActor;
        assertEquals(2, player.tileX);
        assertEquals(5, player.tileY);
        // one step up from the ring's start lands on an award cell: flags 5, way up (8)
        Harness.waitFor("the award", () -> Harness.heard("cmd pilot: ~award 88")
                && topText().contains("\u83b7\u5f9750\u91d1\u5e01\uff0c\u517150\u91d1\u5e01"));
        // One roll of 1 moved the player up a single tile, from row 5 to row 4.
        assertEquals(4, player.tileY);
        Harness.waitFor("the countdown", () -> GameMain.chat.panelStack.isEmpty());
        // Presses '0' at most ten times until the server logs the income request, so the test
        // cannot loop forever.
        for (int i = 0; i < 10 && !Harness.heard("cmd pilot: ~income"); ++i) {
            Harness.press('0');
        }
        Harness.waitFor("the income", () -> topText().contains("\u6536\u76ca\uff1a50\u91d1\u5e01"));
        assertEquals("paused while the income shows", 1, map.dice.phase);
        Harness.press(-6);
        Harness.waitFor("the game again", () -> map.dice.phase == 0 && GameMain.chat.panelStack.isEmpty());
        Harness.press('1');
        // Quitting ends the game, returns the player to row 6 and lifts the private chat block
        // that the game set.
        Harness.waitFor("the end", () -> Harness.heard("cmd pilot: ~quitfuweng") && map.dice == null
                && player.tileY == 6);
        assertFalse(GameMain.chat.privateChatBlocked);
    }
}
