/*
 * Logs a user in and checks the map screen the server pushes: tiles and actors, walking, sprite
 * and map requests, NPC menus, sign and exit events, and drawing. Tests feed packets built with
 * MapMaker into GameMain.commandQueue as the server would, and read the requests the server logs.
 * frame paints the map and the chat layer into an image of its own, so that drawing tests can
 * count the pixels that differ between two frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import standin.MapMaker;

public class MapTest {
    private GameMap map;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        GameMain.putSetting("usr", "walker");
        GameMain.networkMode = 2;
        Harness.press(-6);
        // Tests begin only after the map has three actors and waitState is back at -1.
        Harness.waitFor("the map", () -> GameMain.currentScreen instanceof GameMap
                && ((GameMap) GameMain.currentScreen).actors.size() == 3 && GameMain.waitState == -1);
        map = (GameMap) GameMain.currentScreen;
    }

    private Npc player() {
        // Looks up the actor with npcId 1 on every call, because the actors vector changes with a
        // new map. It throws if the player is absent, since indexOf then returns -1.
        return (Npc) map.actors.elementAt(indexOf(1));
    }

    private int indexOf(int id) {
        for (int i = 0; i < map.actors.size(); ++i) {
            if (((Npc) map.actors.elementAt(i)).npcId == id) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the player on a cell, as the server's packet 7 does. */
    private void place(int x, int y) throws Exception {
        // Fields in order: actor 1, x, y, then 0, 0 and 6 as the packet carries them.
        GameMain.commandQueue.addElement(MapMaker.packet(7, MapMaker.join(MapMaker.varint(1), MapMaker.varint(x),
                MapMaker.varint(y), MapMaker.varint(0), MapMaker.varint(0), MapMaker.varint(6))));
        Harness.waitFor("the place", () -> player().tileX == x && player().tileY == y);
    }

    @Test
    public void enteringAPushedMapBuildsItsTilesAndActors() throws Exception {
        assertEquals(MapMaker.WIDTH, map.mapWidth);
        assertEquals(MapMaker.HEIGHT, map.mapHeight);
        // One tile type with two frames. The four animated cells are the cells that use it.
        assertEquals(1, map.tileTypes.length);
        assertEquals(2, map.tileTypes[0].frameCount);
        assertEquals(4, map.animatedCells.size());
        assertNotNull("the camera drew the view", map.frontImage);
        assertEquals(MapMaker.EXIT_Y, player().tileY);
        assertEquals("\u5730\u56fe1", ((Npc) map.actors.elementAt(indexOf(1001))).labels[1]);
    }

    @Test
    public void walkKeyTurnsThenStepsAndSendsBoth() throws Exception {
        int x = player().tileX;
        // The first press of -4 only turns the player and sends #16. A second press in the same
        // direction steps one cell and sends #4.
        Harness.press(-4);
        Harness.waitFor("the turn", () -> Harness.heard("cmd walker: #16"));
        assertEquals("a tap only turns", x, player().tileX);
        Harness.press(-4);
        Harness.waitFor("the step", () -> Harness.heard("cmd walker: #4") && player().tileX == x + 1);
    }

    @Test
    public void spriteMissingIsAskedForAndDelivered() throws Exception {
        // Emptying the sprite cache and its recent entries makes the game ask for sprite 21 again.
        // The wait covers both logged requests and the returned image in the cache.
        Npc.resourceCache.clear();
        Npc.recentEntries = null;
        Npc.missingName = null;
        Harness.waitFor("the round trip", () -> Harness.heard("cmd walker: #ch 60 21")
                && Harness.heard("cmd walker: #chs 21") && Npc.resourceCache.get("21") != null);
        assertEquals(8, ((ResourceImage) Npc.resourceCache.get("21")).frames);
    }

    @Test
    public void talkingToAnNpcOpensItsMenuFromTheServer() throws Exception {
        // From (5,4) the right key faces NPC 1001. The player stays on column 5, and the server's
        // answer opens a menu whose second item holds "npc 1001 1".
        place(5, 4);
        Harness.press(-4);
        Harness.waitFor("the menu", () -> GameMain.chat.panelStack.size() > 0 && "npc 1001 1".equals(
                ((RichText) ((Menu) GameMain.chat.panelStack.lastElement()).items.elementAt(1)).command));
        assertTrue("busy " + GameMain.busy, !GameMain.busy);
        assertTrue(Harness.heard("cmd walker: o 1 1001"));
        assertEquals(5, player().tileX);
    }

    @Test
    public void signEventMovesThePlayerOffTheCellAndTheWalkGoesOn() throws Exception {
        // SIGN_X - 1 presses: one turn and SIGN_X - 2 steps. This ends on SIGN_X only if the
        // player starts on column 2.
        for (int i = 0; i <= MapMaker.SIGN_X - 2; ++i) {
            Harness.press(-4); // turn right, then walk to the sign's column
        }
        // EXIT_Y - SIGN_Y + 1 presses: one turn and EXIT_Y - SIGN_Y steps up from row EXIT_Y.
        for (int i = 0; i <= MapMaker.EXIT_Y - MapMaker.SIGN_Y; ++i) {
            Harness.press(-1); // turn up, then walk onto the sign
        }
        Harness.waitFor("the sign", () -> player().tileX == MapMaker.SIGN_X && player().tileY == MapMaker.SIGN_Y);
        // Pressing up on the sign runs its event. The game reports it, moves the player one row
        // down, and must clear busy before the next step can run.
        Harness.press(-1);
        Harness.waitFor("the move off", () -> Harness.heard("cmd walker: t l 2500") && player().tileY == MapMaker.SIGN_Y + 1
                && !GameMain.busy);
        Harness.press(-2);
        Harness.waitFor("the next step", () -> Harness.heard("cmd walker: #2") && player().tileY == MapMaker.SIGN_Y + 2);
    }

    @Test
    public void exitEventLeadsToTheNextMapAskedByName() throws Exception {
        // Kept to show that a new map replaces the grid array rather than filling the old one.
        byte[] cells = map.cellGrid;
        place(MapMaker.EXIT_X, MapMaker.EXIT_Y);
        Harness.press(-4);
        Harness.waitFor("the next map", () -> Harness.heard("cmd walker: t l 12002") && Harness.heard("cmd walker: #map 60 m2sj")
                && map.cellGrid != cells && player() != null && player().tileX == 2);
        assertNotSame(cells, map.cellGrid);
        assertTrue(!GameMain.busy);
    }

    /** Paints a frame as the canvas does, into an image of its own. */
    private static Image frame() {
        Image shot = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
        Graphics g = shot.getGraphics();
        GameMain.currentScreen.paint(g);
        GameMain.chat.paint(g);
        return shot;
    }

    private static int[] pixels(Image shot, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        shot.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    private static int changed(Image a, Image b, int x, int y, int w, int h) {
        int[] pa = pixels(a, x, y, w, h), pb = pixels(b, x, y, w, h);
        int n = 0;
        for (int i = 0; i < pa.length; ++i) {
            n += pa[i] != pb[i] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void labelsActorsTitleAndPanelsAreDrawnWhateverClipTheMapLeft() throws Exception {
        GameMain.commandQueue.addElement("<r>hide 1");
        // Waits until that overlay entry is cleared, so the sign is not drawn inside the boxes
        // compared below.
        Harness.waitFor("the sign hidden", () -> map.overlayData[10] == 0);
        GameMain.chat.pendingMessages.removeAllElements();
        GameMain.chat.currentBubble = null;
        Npc player = player();
        // Box around the player on screen: cells are 8 px, moved by the camera and the view
        // offsets, then 30 px left and 50 px up, clamped at 0. For example, prevX 5 with camera
        // and offset at 0 gives 40 - 30 = 10.
        int x = Math.max(0, player.prevX * 8 - map.cameraX + GameMap.offsetX - 30);
        int y = Math.max(0, player.prevY * 8 - map.cameraY + GameMap.offsetY - 50);
        // Shrinks the box so it never runs past the screen's right or bottom edge.
        int w = Math.min(80, GameMain.screenWidth - x), h = Math.min(70, GameMain.screenHeight - y);
        Image plain = frame();
        GameMain.playerFilter = 1;
        // More than 10 changed pixels in the box counts as drawn; the later checks use the same
        // threshold.
        assertTrue("the name labels", changed(plain, frame(), x, y, w, h) > 10);
        GameMain.playerFilter = 0;
        player.visible = false;
        assertTrue("the player with the sign hidden", changed(plain, frame(), x, y, w, h) > 10);
        player.visible = true;
        GameMain.chat.titleText = "Town Square";
        assertTrue("the title", changed(plain, frame(), 0, 0, GameMain.screenWidth, GameMain.lineHeight + 4) > 10);
        GameMain.chat.titleText = null;
        GameMain.commandQueue.addElement("<menu(x:shop )>Smith|[1]sword|[2]mend");
        Harness.waitFor("the menu", () -> GameMain.chat.panelStack.size() > 0);
        Menu menu = (Menu) GameMain.chat.panelStack.lastElement();
        // Samples one pixel 3 px inside the menu's lower right corner, without alpha, in a frame
        // with the menu and one without.
        int under = pixels(plain, menu.left + menu.width - 3, menu.bottom - 3, 1, 1)[0] & 0xFFFFFF;
        int over = pixels(frame(), menu.left + menu.width - 3, menu.bottom - 3, 1, 1)[0] & 0xFFFFFF;
        assertTrue("the menu's translucent panel: " + Integer.toHexString(over),
                over != under && over != 0x000030 && (over >> 8 & 255) < (under >> 8 & 255));
    }

    @Test
    public void overlayUnknownActorTextAndStaleSavedMap() throws Exception {
        // an overlay sheet wider than the overlay: only the overlay's own 16x16 is drawn
        Image sheet = Image.createImage(64, 16);
        Graphics g = sheet.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 64, 16);
        // Replaces the image that the first overlay entry refers to with a 64x16 magenta sheet.
        map.overlayImages.setElementAt(sheet, map.overlayData[0]);
        int[] rgb = pixels(frame(), 0, 0, GameMain.screenWidth, GameMain.screenHeight);
        int shown = 0;
        for (int i = 0; i < rgb.length; ++i) {
            shown += (rgb[i] & 0xFFFFFF) == 0xFF00FF ? 1 : 0;
        }
        // A 16x16 draw can colour at most 256 pixels, so any more would mean the rest of the sheet
        // was drawn too.
        assertTrue("overlay pixels " + shown, shown > 0 && shown <= 16 * 16);
        // a text packet for an actor not on the map is passed over, and the next packet is run
        GameMain.commandQueue.addElement(MapMaker.packet(41, MapMaker.join(MapMaker.varint(999), MapMaker.string("x"))));
        // Reaching this place shows the packet after the text packet for actor 999 was still run.
        place(3, 4);
        // a saved map of another name is not entered while the new one is asked for
        byte[] stale = MapMaker.map(9);
        // Offset 20 in the raw map lines up with cellGrid index (WIDTH + 1) * 4 + 1, the cell
        // checked at the end. It reads 0 there only if the stale bytes were never loaded.
        stale[20 + (MapMaker.WIDTH + 1) * 4 + 1] = 7;
        // The saved name differs from m2sj, the map packet 1 asks for.
        GameMain.mapName = "m9sj";
        GameMain.mapData = stale;
        Vector<Object> lines = new Vector<>();
        lines.addElement(MapMaker.packet(1, MapMaker.join(new byte[] {(byte) (4 + 128)}, "m2sj".getBytes())));
        map.processCommands(lines);
        // Running the same lines twice means the second tick finds the stale map still saved while
        // m2sj is being requested.
        map.processCommands(lines); // the next tick, before the new map has come
        Harness.waitFor("the new map", () -> Harness.heard("cmd walker: #map 60 m2sj") && !GameMain.needsLoad);
        assertEquals(0, map.cellGrid[(MapMaker.WIDTH + 1) * 4 + 1]);
    }
}
