/*
 * Runs a turn-based battle screen. Server command strings reach handleCommand through
 * processCommands, which builds actors, stores menu text and queues timed ActionCommand entries.
 * paint draws the background, the actors and their HP/MP bars every frame, plays queued actions
 * once they are due and draws floating text until each finishes. handleKey drives a four-entry
 * action menu and a target picker, then sends the chosen command with GameMain.sendCommand.
 * menuCursor, actionState, targetIndex and actionPrefix are shared by these paths, and endTurn
 * hands the menu to the pet when ownPetCount is positive.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PetBattleMenu2 implements Paintable {
    public Image backgroundImage;
    public Vector actors;
    public SpriteSheet sprites;
    public Vector pendingActions;
    public Vector effects;
    public boolean isPetMode;
    public int screenWidth;
    public int screenHeight;
    public boolean showHpBars;
    /**
     * -1 means no target is being picked; otherwise it holds the filter code given to
     * matchesFilter (0 own side alive, 1 other side alive, 5 pickId, 6 own side dead).
     */
    public byte actionState;
    /**
     * Index into actors of the current target; selectActor searches outward from it.
     */
    public byte targetIndex;
    /**
     * Command text that the chosen target's npcId is appended to when the choice is confirmed.
     */
    public String actionPrefix;
    /**
     * Turn timer shown at the bottom of the screen; paint lowers it every 7th frame, and -1 hides
     * it.
     */
    public int countdown;
    /**
     * Number of paint calls left before the menu reopens after a round; -1 when idle.
     */
    public byte menuDelay;
    /**
     * Position at which the background image is drawn, shared by all instances and reset to 0 by
     * staticSuperCleaningRoutine.
     */
    public static int offsetX;
    public static int offsetY;
    public boolean fightEnded;
    /**
     * -1 hides the action menu; 0 to 3 is the highlighted entry.
     */
    public byte menuCursor;
    /**
     * Raw menu text given to chat.buildMenu; null makes the matching menu entry show a notice
     * instead.
     */
    public String skillMenu;
    public String itemMenu;
    public String petSkillMenu;
    /**
     * Digit read from <r>ownpet; a positive value makes endTurn open a second menu for the pet.
     */
    public int ownPetCount;
    /**
     * npcId matched by filter 5 in matchesFilter.
     */
    public int pickId;

    static {
        MultiME.classLoaded("hr");
    }

    public PetBattleMenu2() {
        this.screenWidth = GameMain.screenWidth;
        this.screenHeight = GameMain.screenHeight;
        this.actors = new Vector();
        this.pendingActions = new Vector();
        this.effects = new Vector();
        // Starts with no target selection, so keys are ignored until a menu or select command
        // arrives.
        this.actionState = -1;
        GameMain.chat.panelStack.removeAllElements();
        GameMain.chat.panelMode = 0;
        GameMain.chat.popupPending = false;
    }

    /**
     * Returns -1000 on every path. Digit keys 1, 7, 3 and 9 are handled first, whatever the menu
     * state is.
     */
    public final int handleKey(int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        }
        // Numeric keys map to 0 to 9 here; any other key gives a value outside that range and
        // falls through to the menu logic.
        int digit = keyCode - Canvas.KEY_NUM0;
        int keyAction = GameMain.keyToAction(keyCode);
        boolean isAutoFight = GameMain.autoBattle;
        if (digit == 1) {
            GameMain.sendCommand("\u001cf" + String.valueOf(digit));
        } else if (digit == 7) {
            // 44 is the comma, so only the text after the first comma of the first channel name is
            // sent.
            int firstComma = GameMain.chat.channelNames[0].indexOf(44);
            GameMain.sendCommand("\u001c" + GameMain.chat.channelNames[0].substring(firstComma + 1));
        } else if (digit == 3) {
            GameMain.sendCommand("f3");
        } else if (digit == 9) {
            GameMain.sendCommand("f9");
            // Flips the local flag at once, without waiting for the server; switching it off also
            // hides the menu and the bars.
            GameMain.autoBattle = !GameMain.autoBattle;
            GameMain.chat.showDialog("<msg>正在" + (GameMain.autoBattle ? "打开" : "关闭") + "自动战斗，请等待");
            if (!GameMain.autoBattle) {
                this.menuCursor = -1;
                this.showHpBars = false;
            }
        } else if (this.menuCursor < 0 || isAutoFight) {
            if (this.actionState < 0 || isAutoFight) {
                return -1000;
            }
            if (keyAction == Canvas.FIRE || keyCode == -6) {
                // Sends prefix plus id; for example, prefix "attack " with target npcId 12 sends
                // "attack 12".
                Npc target = (Npc) this.actors.elementAt(this.targetIndex);
                GameMain.sendCommand(this.actionPrefix + target.npcId);
                if (this.isPetMode) {
                    GameMain.waitState = 1;
                }
                clearSelection();
                this.showHpBars = false;
                GameMain.menuStack.removeAllElements();
                endTurn();
            } else if (keyAction == Canvas.UP) {
                selectActor(this.actionState, false);
            } else if (keyAction == Canvas.DOWN) {
                selectActor(this.actionState, true);
            } else if (keyCode == -7) {
                this.showHpBars = false;
                clearSelection();
                GameMain.commandQueue.addElement(GameMain.menuStack.peek());
                this.actionPrefix = "";
            }
        } else if (keyAction == Canvas.UP) {
            this.menuCursor = (byte) (this.menuCursor - 1);
            if (this.menuCursor < 0) {
                this.menuCursor = 3;
            }
        } else if (keyAction == Canvas.DOWN) {
            this.menuCursor = (byte) (this.menuCursor + 1);
            if (this.menuCursor > 3) {
                this.menuCursor = 0;
            }
        } else if (keyAction == Canvas.FIRE || keyCode == -6) {
            if (this.isPetMode) {
                if (this.menuCursor == 0) {
                    this.actionState = 1;
                    this.showHpBars = true;
                    this.targetIndex = 0;
                    this.actionPrefix = "peta ";
                    // Because targetIndex is 0, the forward search checks index 1 onward and
                    // reaches index 0 last.
                    selectActor(this.actionState, true);
                } else if (this.menuCursor == 1) {
                    GameMain.chat.showDialog("<pmg(g:z)>宠物试图使用你的道具，但是没法打开行囊");
                } else if (this.menuCursor == 2) {
                    if (this.petSkillMenu == null) {
                        GameMain.chat.showDialog("<pmg(g:z)>你的宠物还没有学会任何技能。");
                    } else {
                        GameMain.chat.buildMenu(this.petSkillMenu, true);
                    }
                } else {
                    GameMain.sendCommand("pete");
                    GameMain.waitState = 1;
                    endTurn();
                }
                // Every pet entry closes the menu, including the ones that only show a notice.
                this.menuCursor = -1;
            } else if (this.menuCursor == 0) {
                this.actionState = 1;
                this.showHpBars = true;
                this.targetIndex = 0;
                this.actionPrefix = "attack ";
                selectActor(this.actionState, true);
                this.menuCursor = -1;
            } else if (this.menuCursor == 1) {
                if (this.itemMenu == null) {
                    GameMain.chat.showDialog("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                } else {
                    GameMain.chat.buildMenu(this.itemMenu, true);
                }
                this.menuCursor = -1;
            } else if (this.menuCursor == 2) {
                if (this.skillMenu == null) {
                    GameMain.chat.showDialog("<pmg(g:z)>你还没有学会任何技能。");
                } else {
                    GameMain.chat.buildMenu(this.skillMenu, true);
                }
                this.menuCursor = -1;
            } else {
                // Escape is the only player entry that leaves menuCursor as it is; endTurn may set
                // it to 0 for the pet's turn.
                GameMain.sendCommand("escape");
                if (this.ownPetCount == 0) {
                    GameMain.waitState = 1;
                }
                endTurn();
            }
            // Runs after any menu confirmation, in both player and pet mode.
            GameMain.registerGroup("<r>fmenu", 'a');
        }
        return -1000;
    }

    /**
     * Consumed commands are removed in place and i is not advanced, because the next element
     * shifts into slot i. A result of 0 leaves the command for another screen. A negative result
     * stops processing and is returned. Array entries are never handled and stay in the list.
     */
    public final byte processCommands(Vector commands) {
        int i = 0;
        while (i < commands.size()) {
            Object currentCommand = commands.elementAt(i);
            byte result = 0;
            if (!currentCommand.getClass().isArray()) {
                result = handleCommand((String) currentCommand);
            }
            if (result != 0) {
                // handled commands are consumed; -2 leaves the command for the next screen
                if (commands.size() > i && result != -2) {
                    commands.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            i++;
        }
        return 0;
    }

    public final void paint(Graphics g) {
        // After an end-of-round action sets menuDelay to 6, the menu reopens on the sixth
        // following paint with a fresh 25-step timer, unless auto battle is on.
        if (this.menuDelay > 0 && !GameMain.autoBattle) {
            this.menuDelay = (byte) (this.menuDelay - 1);
            if (this.menuDelay == 0) {
                this.menuCursor = 0;
                this.countdown = 25;
                this.showHpBars = true;
                this.menuDelay = -1;
            }
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.backgroundImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
        drawActors(g, this.actors);
        // Due actions run in list order, and the scan stops at the first one whose time is still
        // in the future. Status 0 keeps an action, 1 removes it, and 2 clears the whole queue.
        byte[] actionStatus = new byte[this.pendingActions.size()];
        int i = 0;
        while (i < actionStatus.length) {
            ActionCommand action = (ActionCommand) this.pendingActions.elementAt(i);
            if (action.time > GameMain.frameCount) {
                break;
            }
            actionStatus[i] = runAction(g, action);
            i++;
        }
        // Walks backwards so that removeElementAt does not shift entries not yet checked. A status
        // of 2 also discards actions that were not yet due.
        for (int j = actionStatus.length - 1; j >= 0; j--) {
            if (actionStatus[j] != 0) {
                if (actionStatus[j] == 2) {
                    this.pendingActions.removeAllElements();
                    break;
                }
                this.pendingActions.removeElementAt(j);
            }
        }
        for (int j = this.effects.size() - 1; j >= 0; j--) {
            // draw returns true once an effect has finished, and the effect is then dropped.
            if (((FloatingText) this.effects.elementAt(j)).draw(g, GameMain.frameCount)) {
                this.effects.removeElementAt(j);
            }
        }
        if (this.countdown >= 0) {
            GameMain.canvas.drawIcon(g, (this.screenWidth / 2) - 17, this.screenHeight - 16, GameMain.frameCount % 4);
            GameMain.canvas.drawBitmapText(g, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.countdown), 0);
            if (GameMain.frameCount % 7 == 0) {
                // A timer of 25 lasts about 26 × 7 = 182 frames before it drops below zero and
                // cancels any target selection.
                this.countdown--;
            }
            if (this.countdown < 0) {
                clearSelection();
            }
        }
        if (this.menuCursor >= 0 && this.menuCursor < 4 && !GameMain.autoBattle) {
            GameMain.canvas.drawMenuPanel(g, (this.screenWidth / 2) - 40, (this.screenHeight / 2) - 64);
            // Entries are 23 px apart; for example, entry 2 puts the cursor at screenHeight/2 +
            // 10.
            GameMain.canvas.drawCursor(g, (this.screenWidth / 2) - 30, ((this.screenHeight / 2) - 36) + ((this.menuCursor) * 23), 1);
            GameMain.canvas.drawSoftKeys(g, "确定", null, false);
            if (this.isPetMode) {
                GameMain.drawText(g, 0, 0, "选择宠物的动作", 16777215);
            }
        }
        if (this.actionState >= 0) {
            GameMain.canvas.drawSoftKeys(g, "确定", "返回", false);
        }
    }

    /**
     * Returns 1 when the command is consumed, 0 when it is not recognised, and -2 when the screen
     * is replaced and the command must stay queued.
     */
    private byte handleCommand(String commandString) {
        if (commandString.startsWith("<r>act")) {
            // An incoming action means the turn is being played out, so the menu, bars and timer
            // are hidden before the action is queued.
            this.showHpBars = false;
            GameMain.waitState = -1;
            this.menuCursor = -1;
            this.countdown = -1;
            ActionCommand action = new ActionCommand();
            action.parse(commandString, GameMain.frameCount);
            this.pendingActions.addElement(action);
            if (this.actionState != -1) {
                clearSelection();
            }
            return 1;
        } else if (commandString.equals("<r>fight")) {
            this.countdown = 25;
            if (!GameMain.autoBattle) {
                this.menuCursor = 0;
                this.showHpBars = true;
            }
            return 1;
        } else if (commandString.startsWith("<r>fmenu")) {
            if (!GameMain.autoBattle) {
                this.menuCursor = 0;
                this.showHpBars = true;
            }
            GameMain.menuStack.removeAllElements();
            return 1;
        } else if (commandString.startsWith("<r>select")) {
            // Index 9 is the digit right after "<r>select", and the command text starts two
            // characters later. For example, "<r>select1 xyz" gives filter 1 and prefix "xyz ".
            this.actionState = (byte) (commandString.charAt(9) - 48);
            // Filters 2 and 3 need no target, so the command is sent at once.
            if (this.actionState == 2 || this.actionState == 3) {
                GameMain.sendCommand(commandString.substring(11));
                endTurn();
            } else {
                this.actionPrefix = commandString.substring(11) + " ";
                this.showHpBars = true;
                this.targetIndex = 0;
                // If no actor matches, the menu comes back and a notice is queued instead of
                // entering target picking.
                if (selectActor(this.actionState, true) == null) {
                    this.menuCursor = 0;
                    this.actionPrefix = null;
                    GameMain.commandQueue.addElement("<pmg>没有合适的对象");
                }
            }
            return 1;
        } else if (commandString.startsWith("<r>step")) {
            // The id starts after the 7-character prefix and one separator character.
            Npc actor = findActorById(Integer.parseInt(commandString.substring(8)));
            if (actor != null) {
                // side*-2+1 is +1 for side 0 and -1 for side 1, so the actor stands 16 px forward
                // of its home tile.
                actor.prevX = actor.tileX + ((actor.side * -2) + 1) * 16;
            }
            return 1;
        } else if (commandString.startsWith("<r>lm")) {
            // Tokens after "<r>lm" and a separator are id, hp and mp, in that order.
            GameMain.canvas.tokenize(commandString, 6, ",");
            Npc actor = findActorById(Integer.parseInt(GameMain.canvas.nextToken()));
            if (actor != null) {
                actor.hp = Integer.parseInt(GameMain.canvas.nextToken());
                actor.mp = Integer.parseInt(GameMain.canvas.nextToken());
            }
            return 1;
        } else if (commandString.startsWith("<r>auto")) {
            // Index 8 is the flag after "<r>auto" and a separator; turning auto on also ends any
            // menu or target picking.
            if (commandString.charAt(8) == '1') {
                GameMain.autoBattle = true;
                GameMain.chat.handleChatMessage("<msg>开始自动战斗");
                this.menuCursor = -1;
                this.actionState = -1;
            } else {
                GameMain.autoBattle = false;
                GameMain.chat.handleChatMessage("<msg>自动战斗已经关闭");
            }
            return 1;
        } else if (commandString.startsWith("<r>walk") || commandString.startsWith("<r>follow")) {
            // Switches to the map screen; -2 keeps this command in the list and stops
            // processCommands, so the command remains queued for the map screen.
            GameMain.currentScreen = new GameMap();
            System.gc();
            return -2;
        } else if (commandString.startsWith("<r>person")) {
            this.actors.addElement(parseActor(commandString));
            return 1;
        } else if (commandString.startsWith("<r>skill")) {
            // A length under 10 means nothing follows "<r>skill" and its separator, so the menu is
            // cleared.
            if (commandString.length() < 10) {
                this.skillMenu = null;
            } else {
                this.skillMenu = commandString.substring(9);
            }
            return 1;
        } else if (commandString.startsWith("<r>item")) {
            if (commandString.length() < 9) {
                this.itemMenu = null;
            } else {
                this.itemMenu = commandString.substring(8);
            }
            return 1;
        } else if (commandString.startsWith("<r>ownpet")) {
            // Single digit right after the 9-character "<r>ownpet".
            this.ownPetCount = commandString.charAt(9) - 48;
            return 1;
        } else if (commandString.startsWith("<r>pets")) {
            if (commandString.length() < 8) {
                this.petSkillMenu = null;
            } else {
                // Unlike skill and item, no separator is skipped after "<r>pets".
                this.petSkillMenu = commandString.substring(7);
            }
            return 1;
        } else {
            if (commandString.startsWith("<r>endfight")) {
                // Sets the flag but returns 0, so the command stays in the list for another
                // handler.
                this.fightEnded = true;
            }
            return 0;
        }
    }

    /**
     * Confirming on the player's menu opens the pet's menu when the player owns a pet; confirming
     * on the pet's menu returns to player mode. Without a pet, waitState is set to 1 directly.
     */
    private void endTurn() {
        if (this.isPetMode) {
            this.isPetMode = false;
        } else if (this.ownPetCount > 0) {
            this.isPetMode = true;
            this.actionPrefix = null;
            this.menuCursor = 0;
        } else {
            GameMain.waitState = 1;
        }
    }

    /**
     * Characters 10, 11 and 12 give side, row count and row number. The comma-separated tokens
     * from index 15 are name, sprite, id, hp, mp and a dead flag of "1".
     */
    private Npc parseActor(String commandString) {
        Npc actor = new Npc();
        actor.visible = true;
        GameMain.canvas.tokenize(commandString, 15, ",");
        actor.labels[0] = GameMain.canvas.nextToken();
        actor.labelWidths[0] = GameMain.font.stringWidth(actor.labels[0]);
        actor.spriteName = GameMain.canvas.nextToken();
        actor.npcId = (short) Integer.parseInt(GameMain.canvas.nextToken());
        actor.hp = Integer.parseInt(GameMain.canvas.nextToken());
        actor.mp = Integer.parseInt(GameMain.canvas.nextToken());
        actor.dead = "1".equals(GameMain.canvas.nextToken());
        actor.labelColors[0] = 16777215;
        // A leading ':' on the name marks a back-row actor and is stripped from the label.
        if (actor.labels[0].startsWith(":")) {
            actor.labels[0] = actor.labels[0].substring(1);
            actor.backRow = true;
        }
        int row = commandString.charAt(12) - 48;
        int rowCount = commandString.charAt(11) - 48;
        if (commandString.charAt(10) == '0') {
            actor.side = 0;
            actor.frame = 6;
            actor.tileX = 42;
            // Rows are spaced screenHeight/(rowCount+1) apart; for example, height 208 with 3 rows
            // gives a spacing of 52, so row 2 sits at y 104.
            actor.tileY = (this.screenHeight / (rowCount + 1)) * row;
            // A back-row actor moves 20 px toward the middle and half a row spacing down, giving x
            // 62 and y 130 in the example above.
            if (actor.backRow) {
                actor.tileX += 20;
                actor.tileY += (this.screenHeight / (rowCount + 1)) / 2;
            }
        } else {
            actor.side = 1;
            actor.frame = 4;
            actor.tileX = this.screenWidth - 52;
            actor.tileY = (this.screenHeight / (rowCount + 1)) * row;
            if (actor.backRow) {
                actor.tileX -= 20;
                actor.tileY += (this.screenHeight / (rowCount + 1)) / 2;
            }
        }
        // prevX/prevY hold the drawn position that actions move, while tileX/tileY stay as the
        // home position.
        actor.prevX = actor.tileX;
        actor.prevY = actor.tileY;
        return actor;
    }

    private void drawActors(Graphics g, Vector actorList) {
        int i = 0;
        while (i < actorList.size()) {
            int drawX;
            int drawY;
            int start;
            Npc actor = (Npc) actorList.elementAt(i);
            drawX = actor.prevX;
            drawY = actor.prevY + 4;
            if (actor.visible) {
                ResourceImage sprite = null;
                if (actor.spriteName != null) {
                    sprite = Npc.loadResource(actor.spriteName);
                }
                // An actor whose sprite is missing or fails to load gets no bars, marker or label
                // either.
                if (sprite == null) {
                    i++;
                    continue;
                }
                sprite.draw(g, actor, drawX, drawY, GameMain.frameCount);
                if (actor.dead) {
                    GameMain.canvas.drawIcon(g, drawX, drawY - 16, 4);
                }
                // Side 0 bars sit to the right of the sprite; side 1 bars sit to the left and 6 px
                // lower.
                if (actor.side == 0) {
                    drawX += actor.width - 8;
                } else {
                    drawX -= (actor.width / 2) + 12;
                }
                start = drawY - (actor.height / 2);
                if (this.showHpBars) {
                    if (actor.side != 0) {
                        start += 6;
                    }
                    // Each bar is 20 px wide, and the clip crops any value above 100.
                    g.setClip(drawX, start, 20, 4);
                    g.setColor(16777215);
                    g.fillRect(drawX, start, 20, 4);
                    g.setColor(16711680);
                    if (actor.side == 0) {
                        // (hp+4)/5 rounds up, so hp 100 fills all 20 px, hp 1 gives 1 px and hp 0
                        // gives none. Side 1 bars fill from the right.
                        g.fillRect(drawX, start, (actor.hp + 4) / 5, 2);
                    } else {
                        g.fillRect(drawX + (20 - ((actor.hp + 4) / 5)), start, (actor.hp + 4) / 5, 2);
                    }
                    g.setColor(255);
                    if (actor.side == 0) {
                        g.fillRect(drawX, start + 2, (actor.mp + 4) / 5, 2);
                    } else {
                        g.fillRect(drawX + (20 - ((actor.mp + 4) / 5)), start + 2, (actor.mp + 4) / 5, 2);
                    }
                    if (actor.side != 0) {
                        start -= 6;
                    }
                }
                if (actor.selected) {
                    start -= 2;
                    if (actor.side == 0) {
                        GameMain.canvas.drawIcon(g, drawX + 10, start, 5);
                    } else {
                        GameMain.canvas.drawIcon(g, drawX, start, 6);
                    }
                }
                if (GameMain.playerFilter > 0 || actor.selected) {
                    // The label is centred over the actor and pulled left when it would come
                    // within 5 px of the right screen edge.
                    start = (actor.prevX + (actor.width / 2)) - (actor.labelWidths[0] / 2);
                    if (start + actor.labelWidths[0] > GameMain.screenWidth - 5) {
                        start = (GameMain.screenWidth - actor.labelWidths[0]) - 5;
                    }
                    drawY = (actor.prevY - actor.height) - GameMain.lineHeight;
                    // Drawn twice, black at +1,+1 under white, to give a shadow.
                    GameMain.drawText(g, start + 1, drawY + 1, actor.labels[0], 0);
                    GameMain.drawText(g, start, drawY, actor.labels[0], 16777215);
                }
            }
            i++;
        }
    }

    /**
     * Clears every selection, then scans forward or backward from targetIndex, wrapping around.
     * The wrap includes targetIndex itself, so the current actor can be chosen again if it is the
     * only match. Returns null with nothing selected and targetIndex unchanged when no actor
     * matches.
     */
    private Npc selectActor(int filter, boolean forward) {
        Npc actor = null;
        int actorCount = this.actors.size();
        for (int i = 0; i < actorCount; i++) {
            actor = (Npc) this.actors.elementAt(i);
            actor.selected = false;
        }
        int i;
        if (forward) {
            for (i = this.targetIndex + 1; i < actorCount; i++) {
                actor = (Npc) this.actors.elementAt(i);
                if (matchesFilter(filter, actor)) {
                    this.targetIndex = (byte) i;
                    actor.selected = true;
                    return actor;
                }
            }
            for (i = 0; i <= this.targetIndex; i++) {
                actor = (Npc) this.actors.elementAt(i);
                if (matchesFilter(filter, actor)) {
                    this.targetIndex = (byte) i;
                    actor.selected = true;
                    return actor;
                }
            }
        } else {
            for (i = this.targetIndex - 1; i >= 0; i--) {
                actor = (Npc) this.actors.elementAt(i);
                if (matchesFilter(filter, actor)) {
                    this.targetIndex = (byte) i;
                    actor.selected = true;
                    return actor;
                }
            }
            for (i = actorCount - 1; i >= this.targetIndex; i--) {
                actor = (Npc) this.actors.elementAt(i);
                if (matchesFilter(filter, actor)) {
                    this.targetIndex = (byte) i;
                    actor.selected = true;
                    return actor;
                }
            }
        }
        return null;
    }

    private boolean matchesFilter(int filter, Npc actor) {
        if (filter == 0) {
            if (actor.side == 0 && !actor.dead) {
                return true;
            }
        } else if (filter == 1) {
            if (actor.side == 1 && !actor.dead) {
                return true;
            }
        } else if (filter == 5) {
            if (actor.npcId == this.pickId) {
                return true;
            }
        } else if (filter == 6 && actor.side == 0 && actor.dead) {
            return true;
        }
        return false;
    }

    /**
     * Types are compared as character codes, where 48 to 51 are '0' to '3'. Each call returns 0
     * while the action is still running, 1 when it is finished, or 2 at the end of a round.
     */
    private byte runAction(Graphics g, ActionCommand action) {
        int progress;
        // The sprite sheet is loaded on the first action and then reused.
        if (this.sprites == null) {
            this.sprites = new SpriteSheet(GameMain.readResource("/c/a.a2"), "/c/a.a2");
            this.sprites.drawer = new ResourceImage(GameMain.readResource("/c/9.chj"), "/c/9.ch");
        }
        if (GameMain.frameCount >= action.time) {
            progress = GameMain.frameCount - action.time;
            Npc actor;
            if (action.type == 48) {
                actor = findActorById(action.actorId);
                // While the action runs, the actor is pushed 6 px back toward its own edge each
                // frame; after 2 frames it returns to its step-forward spot.
                if (actor.side == 0) {
                    actor.prevX -= 6;
                } else {
                    actor.prevX += 6;
                }
                // Each helper clears the action field it uses, so the bubble is added only once
                // despite being called every frame.
                if (action.sound != null) {
                    addSpeechBubble(actor, action);
                }
                if (action.effect != null) {
                    addEffectBubble(actor, action);
                }
                if (action.message != null) {
                    addTextBubble(actor, action);
                }
                if (progress >= 2) {
                    actor.prevX = actor.tileX + (((actor.side * -2) + 1) * 16);
                    actor.prevY = actor.tileY;
                    return 1;
                }
            } else if (action.type == 49) {
                actor = findActorById(action.actorId);
                Npc target = findActorById(action.targetId);
                if (progress < 4) {
                    // For the first 4 frames the actor covers a quarter of the remaining gap; for
                    // example, an 80 px gap closes by 20, then 15, then 11, then 8.
                    actor.prevX += (target.prevX - actor.prevX) / 4;
                    actor.prevY += (target.prevY - actor.prevY) / 4;
                } else {
                    // It then snaps 4 px in front of the target, and after frame 4 it returns to
                    // its step-forward spot.
                    if (actor.side == 0) {
                        actor.prevX = target.prevX - 4;
                    } else {
                        actor.prevX = target.prevX + 4;
                    }
                    actor.prevY = target.prevY;
                }
                if (action.message != null) {
                    addCenterText(actor, action);
                }
                if (progress > 4) {
                    actor.prevX = actor.tileX + (((actor.side * -2) + 1) * 16);
                    actor.prevY = actor.tileY;
                    return 1;
                }
            } else if (action.type == 50) {
                actor = findActorById(action.actorId);
                if (action.message != null) {
                    addTextBubble(actor, action);
                }
                // The sound bubble waits until more than 2 frames have passed; the animation is
                // finished when drawFrame returns a positive value.
                if (progress > 2 && action.sound != null) {
                    addSpeechBubble(actor, action);
                }
                if (action.effect != null) {
                    addEffectBubble(actor, action);
                }
                if (this.sprites.drawFrame(g, action.name, actor.side, actor.prevX, actor.prevY, actor.prevX, actor.prevY, action.time, GameMain.frameCount) > 0) {
                    return 1;
                }
            } else if (action.type == 51) {
                actor = findActorById(action.actorId);
                int sourceX = actor.prevX;
                int sourceY = actor.prevY;
                int targetX;
                int targetY;
                // Target -1 aims at the actor's own side and target 0 at the opposite side, both
                // at mid-height, with the start y also forced to mid-height.
                if (action.targetId == -1) {
                    if (actor.side == 0) {
                        targetX = 32;
                    } else {
                        targetX = this.screenWidth - 32;
                    }
                    targetY = sourceY = this.screenHeight / 2;
                } else if (action.targetId == 0) {
                    if (actor.side == 0) {
                        targetX = this.screenWidth - 32;
                    } else {
                        targetX = 32;
                    }
                    targetY = sourceY = this.screenHeight / 2;
                } else {
                    Npc target = findActorById(action.targetId);
                    targetX = target.prevX;
                    targetY = target.prevY;
                }
                if (action.message != null) {
                    addCenterText(actor, action);
                }
                if (this.sprites.drawFrame(g, action.name, actor.side, sourceX, sourceY, targetX, targetY, action.time, GameMain.frameCount) > 0) {
                    return 1;
                }
            } else if (action.type == '4') {
                actor = findActorById(action.actorId);
                actor.dead = true;
                return 1;
            } else if (action.type == '5') {
                actor = findActorById(action.actorId);
                actor.dead = false;
                return 1;
            } else if (action.type == '9') {
                // End of round: every actor goes back to its home tile, the menu is scheduled to
                // reopen unless the fight has ended, and returning 2 clears the rest of the queue.
                int size = this.actors.size();
                for (int i = 0; i < size; i++) {
                    actor = (Npc) this.actors.elementAt(i);
                    actor.prevX = actor.tileX;
                    actor.prevY = actor.tileY;
                }
                if (!this.fightEnded) {
                    this.menuDelay = 6;
                    this.showHpBars = true;
                }
                GameMain.sendCommand("eft");
                return 2;
            }
        }
        return 0;
    }

    /**
     * Floats from 8 px above the actor's head up by 4 px; addEffectBubble places the same way but
     * with bitmap style 1.
     */
    private void addSpeechBubble(Npc actor, ActionCommand action) {
        FloatingText effect = new FloatingText();
        effect.useBitmapText = true;
        effect.bitmapStyle = 2;
        effect.bitmapText = action.sound;
        effect.steps = 4;
        effect.x = actor.prevX - 8;
        effect.y = (actor.prevY - actor.height) - 8;
        effect.targetY = effect.y - 4;
        effect.targetX = effect.x;
        effect.moving = 2;
        this.effects.addElement(effect);
        action.sound = null;
    }

    private void addEffectBubble(Npc actor, ActionCommand action) {
        FloatingText effect = new FloatingText();
        effect.useBitmapText = true;
        effect.bitmapStyle = 1;
        effect.bitmapText = action.effect;
        effect.steps = 4;
        effect.x = actor.prevX - 8;
        effect.y = (actor.prevY - actor.height) - 8;
        effect.targetY = effect.y - 4;
        effect.targetX = effect.x;
        effect.moving = 2;
        this.effects.addElement(effect);
        action.effect = null;
    }

    private void addTextBubble(Npc actor, ActionCommand action) {
        FloatingText effect = new FloatingText();
        effect.text = action.message;
        effect.computeWidth();
        // The message is pinned to the screen edge on the actor's side.
        if (actor.side == 0) {
            effect.x = 0;
        } else {
            effect.x = GameMain.screenWidth - effect.width;
        }
        effect.y = (actor.prevY - actor.height) - 12;
        effect.steps = 4;
        this.effects.addElement(effect);
        action.message = null;
    }

    private void addCenterText(Npc attacker, ActionCommand action) {
        FloatingText effect = new FloatingText();
        effect.text = action.message;
        effect.computeWidth();
        // Slides from one third to two thirds of the width toward the opposing side; for example,
        // with width 240 a side-0 message moves from x 80 to 160.
        if (attacker.side == 0) {
            effect.x = this.screenWidth / 3;
            effect.targetX = (this.screenWidth / 3) * 2;
        } else {
            effect.x = (this.screenWidth / 3) * 2;
            effect.targetX = this.screenWidth / 3;
        }
        effect.moving = 3;
        effect.steps = 4;
        this.effects.addElement(effect);
        action.message = null;
    }

    /**
     * Linear search that returns the first actor with that npcId, or null.
     */
    private Npc findActorById(int actorId) {
        Npc actor = null;
        int actorCount = this.actors.size();
        for (int i = 0; i < actorCount; i++) {
            actor = (Npc) this.actors.elementAt(i);
            if (actorId == actor.npcId) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Ends target picking and removes every selection marker.
     */
    private void clearSelection() {
        this.actionState = -1;
        Npc actor = null;
        int actorCount = this.actors.size();
        for (int i = 0; i < actorCount; i++) {
            actor = (Npc) this.actors.elementAt(i);
            actor.selected = false;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hr");
    }

    /**
     * Resets the shared background offset to 0,0.
     */
    public static void staticSuperCleaningRoutine() {
        offsetX = 0;
        offsetY = 0;
    }
}
