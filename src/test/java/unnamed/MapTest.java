package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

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
        Harness.waitFor("the map", () -> GameMain.currentScreen instanceof GameMap
                && ((GameMap) GameMain.currentScreen).actors.size() == 3 && GameMain.waitState == -1);
        map = (GameMap) GameMain.currentScreen;
    }

    private Npc player() {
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
        GameMain.commandQueue.addElement(MapMaker.packet(7, MapMaker.join(MapMaker.varint(1), MapMaker.varint(x),
                MapMaker.varint(y), MapMaker.varint(0), MapMaker.varint(0), MapMaker.varint(6))));
        Harness.waitFor("the place", () -> player().tileX == x && player().tileY == y);
    }

    @Test
    public void enteringAPushedMapBuildsItsTilesAndActors() throws Exception {
        assertEquals(MapMaker.WIDTH, map.mapWidth);
        assertEquals(MapMaker.HEIGHT, map.mapHeight);
        assertEquals(1, map.tileTypes.length);
        assertEquals(2, map.tileTypes[0].frameCount);
        assertEquals(4, map.coverCells.size());
        assertNotNull("the camera drew the view", map.frontImage);
        assertEquals(MapMaker.EXIT_Y, player().tileY);
        assertEquals("\u5730\u56fe1", ((Npc) map.actors.elementAt(indexOf(1001))).menuItems[1]);
    }

    @Test
    public void walkKeyTurnsThenStepsAndSendsBoth() throws Exception {
        int x = player().tileX;
        Harness.press(-4);
        Harness.waitFor("the turn", () -> Harness.heard("cmd walker: #16"));
        assertEquals("a tap only turns", x, player().tileX);
        Harness.press(-4);
        Harness.waitFor("the step", () -> Harness.heard("cmd walker: #4") && player().tileX == x + 1);
    }

    @Test
    public void spriteMissingIsAskedForAndDelivered() throws Exception {
        Npc.classCache.clear();
        Npc.recentEntries = null;
        Npc.missingName = null;
        Harness.waitFor("the round trip", () -> Harness.heard("cmd walker: #ch 60 21")
                && Harness.heard("cmd walker: #chs 21") && Npc.classCache.get("21") != null);
        assertEquals(8, ((ResourceImage) Npc.classCache.get("21")).frames);
    }

    @Test
    public void talkingToAnNpcOpensItsMenuFromTheServer() throws Exception {
        place(5, 4);
        Harness.press(-4);
        Harness.waitFor("the menu", () -> GameMain.chat.panelStack.size() > 0 && "npc 1001 1".equals(
                ((RichText) ((Menu) GameMain.chat.panelStack.lastElement()).items.elementAt(1)).command));
        assertTrue("busy " + GameMain.busy, !GameMain.busy);
        assertTrue(Harness.heard("cmd walker: o 1 1001"));
        assertEquals(5, player().tileX);
    }

    @Test
    public void exitEventLeadsToTheNextMapAskedByName() throws Exception {
        byte[] cells = map.cellGrid;
        place(MapMaker.EXIT_X, MapMaker.EXIT_Y);
        Harness.press(-4);
        Harness.waitFor("the next map", () -> Harness.heard("cmd walker: t l 12002") && Harness.heard("cmd walker: #map 60 m2sj")
                && map.cellGrid != cells && player() != null && player().tileX == 2);
        assertNotSame(cells, map.cellGrid);
        assertTrue(!GameMain.busy);
    }
}
