package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    private static final int FIRE = -6, DOWN = -2;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        GameMain.autoBattle = false;
        GameMain.busy = false;
    }

    /**
     * Logs in and presses 5 on the map, which the stand-in answers with a fight. Each test has its
     * own account, so that no server state is shared between tests.
     */
    private static BattleMenu startFight(String account) throws Exception {
        GameMain.putSetting("usr", account);
        GameMain.networkMode = 2;
        Harness.press(-6);
        Harness.waitFor("the map", () -> GameMain.chat.isLoggedIn && GameMain.currentScreen instanceof GameMap);
        Harness.press('5');
        Harness.waitFor("the fight", () -> GameMain.currentScreen instanceof BattleMenu && battle().countdown > 0);
        return battle();
    }

    private static BattleMenu battle() {
        return (BattleMenu) GameMain.currentScreen;
    }

    private static Npc unit(BattleMenu battle, int id) {
        for (int i = 0; i < battle.actors.size(); ++i) {
            if (((Npc) battle.actors.elementAt(i)).npcId == id) {
                return (Npc) battle.actors.elementAt(i);
            }
        }
        return null;
    }

    /** Waits for the round to play and the menu to open again. */
    private static void nextRound() throws Exception {
        Harness.waitFor("the next round", () -> Harness.heard("cmd fighter: eft") && battle().menuCursor == 0);
        Harness.server.heard.clear();
    }

    @Test
    public void fightRunsFromCombatToWalk() throws Exception {
        BattleMenu battle = startFight("fighter");
        assertEquals(4, battle.actors.size());
        Harness.press(FIRE); // attack: the first living wolf is marked
        assertEquals(201, ((Npc) battle.actors.elementAt(battle.targetIndex)).npcId);
        Harness.press(FIRE);
        Harness.press(FIRE); // the pet's turn: attack the same wolf
        Harness.press(FIRE);
        Harness.waitFor("the orders", () -> Harness.heard("cmd fighter: attack 201") && Harness.heard("cmd fighter: peta 201"));
        Harness.waitFor("the knock-out", () -> unit(battle, 201).dead);
        nextRound();
        assertEquals(92, unit(battle, 101).hp);
        Harness.press(DOWN);
        Harness.press(DOWN);
        Harness.press(FIRE); // skills: Fireball, then the one wolf left
        Harness.press(FIRE);
        Harness.press(FIRE);
        Harness.waitFor("the skill", () -> Harness.heard("cmd fighter: cast 7 202"));
        Harness.press(FIRE);
        Harness.press(FIRE);
        Harness.waitFor("the walk back", () -> GameMain.currentScreen instanceof GameMap);
        assertTrue(Harness.heard("cmd fighter: peta 202"));
        Harness.waitFor("the end", () -> GameMain.commandQueue.isEmpty());
    }

    @Test
    public void targetChoiceWithNoValidTargetSaysSoAndReopensTheMenu() throws Exception {
        BattleMenu battle = startFight("healer");
        Harness.press(DOWN);
        Harness.press(FIRE); // the bag: Revive wants a knocked-out ally, and there is none
        Harness.press(DOWN);
        Harness.press(FIRE);
        Harness.waitFor("the notice", () -> GameMain.chat.popupPending);
        Menu notice = (Menu) GameMain.chat.panelStack.lastElement();
        assertTrue(((RichText) notice.items.lastElement()).segments.indexOf("\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61") >= 0);
        assertEquals(0, battle.menuCursor);
        assertNull(battle.actionPrefix);
        Harness.press(FIRE); // the notice takes this key and closes
        assertEquals(0, battle.menuCursor);
        Harness.press(FIRE); // the menu takes the next: attack
        Harness.waitFor("the attack's target", () -> battle.actionState == 1 && battle.menuCursor == -1);
    }

    @Test
    public void escapeEndsTheFight() throws Exception {
        startFight("runner");
        for (int i = 0; i < 3; ++i) {
            Harness.press(DOWN);
        }
        Harness.press(FIRE);
        Harness.waitFor("the pet's menu", () -> battle().isPetMode && battle().menuCursor == 0);
        Harness.press(DOWN);
        Harness.press(DOWN);
        Harness.press(DOWN);
        Harness.press(FIRE);
        Harness.waitFor("the walk back", () -> GameMain.currentScreen instanceof GameMap);
        assertTrue(Harness.heard("cmd runner: escape") && Harness.heard("cmd runner: pete"));
    }

    @Test
    public void roundsWhoseTimeIsOverArePlayedByTheServer() throws Exception {
        int time = Harness.server.roundMillis;
        Harness.server.roundMillis = 1000;
        try {
            BattleMenu battle = startFight("waiter");
            Harness.press(FIRE); // attack: still choosing the target when the time is over
            Harness.waitFor("the first round", () -> unit(battle, 201).dead && battle.actionState == -1);
            Harness.waitFor("the walk back", () -> GameMain.currentScreen instanceof GameMap);
            assertTrue(!Harness.heard("cmd waiter: attack 201") && !Harness.heard("cmd waiter: f9"));
        } finally {
            Harness.server.roundMillis = time;
        }
    }

    @Test
    public void keyNineTurnsOnAutoBattle() throws Exception {
        BattleMenu battle = startFight("auto");
        Harness.press('9');
        Harness.waitFor("auto battle", () -> Harness.heard("cmd auto: f9") && GameMain.autoBattle);
        Harness.waitFor("the walk back", () -> GameMain.currentScreen instanceof GameMap);
        assertEquals(-1, battle.menuCursor);
        GameMain.autoBattle = false;
    }

    private static int[] effect(SpriteSheet sheet, int startX, int endX, int step) {
        Image shot = Image.createImage(160, 60);
        sheet.drawFrame(shot.getGraphics(), "fire", (byte) 0, startX, 40, endX, 40, 0, step);
        int[] rgb = new int[160 * 60];
        shot.getRGB(rgb, 0, 160, 0, 0, 160, 60);
        return rgb;
    }

    @Test
    public void unknownUnitsPetEscapeAndEffectPath() throws Exception {
        BattleMenu battle = startFight("petrunner");
        // an hp/mp update for a unit not in the fight changes no unit
        int hp = unit(battle, 202).hp;
        GameMain.commandQueue.addElement("<r>lm 999,1,1");
        Harness.waitFor("the update", () -> GameMain.commandQueue.isEmpty());
        assertEquals(hp, unit(battle, 202).hp);
        // an effect moves from start to end in even steps: step k of the 5 is k fifths of the way
        SpriteSheet sheet = new SpriteSheet(GameMain.readResource("/c/a.a2"), "/c/a.a2");
        sheet.drawer = new ResourceImage(GameMain.readResource("/c/9.chj"), "/c/9.ch");
        for (int step = 0; step < 5; ++step) {
            assertTrue("step " + step, Arrays.equals(effect(sheet, 20 * step, 20 * step, step), effect(sheet, 0, 100, step)));
        }
        // the pet's escape ends its turn: the next round opens the player's menu
        Harness.press(FIRE);
        Harness.press(FIRE);
        Harness.waitFor("the pet's menu", () -> battle.isPetMode && battle.menuCursor == 0);
        for (int i = 0; i < 3; ++i) {
            Harness.press(DOWN);
        }
        Harness.press(FIRE);
        Harness.waitFor("the next round", () -> Harness.heard("cmd petrunner: pete") && Harness.heard("cmd petrunner: eft")
                && battle.menuCursor == 0);
        assertTrue("the player's menu", !battle.isPetMode);
    }
}
