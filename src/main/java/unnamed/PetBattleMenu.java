/*
 * Runs a turn-based battle screen: server lines fed to processCommands build the units, menus and
 * a time-ordered queue of ActionCommand entries, and each paint call draws the scene and advances
 * every due entry as a short animation. Key presses drive a four-entry action menu and then a
 * target choice; the chosen command is sent with GameMain.sendCommand. menuCursor, actionState,
 * targetIndex and actionPrefix are shared between handleKey, handleCommand and paint, and a shown
 * menu (menuCursor 0..3) takes keys before target choice does. When ownPetCount is above zero,
 * endTurn follows each player choice with a second menu round for the pet.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PetBattleMenu implements Paintable {

    /**
     * Set by an "<r>endfight" line; once true, an end-of-round action (type 57) no longer reopens
     * the menu.
     */
    public boolean fightEnded;
    /**
     * Units in the order their "<r>person" lines arrived; targetIndex indexes this list and
     * findActorById searches it by npcId.
     */
    public Vector actors = new Vector();
    /**
     * ActionCommand entries expected in ascending time order; paint runs the due ones and drops
     * each one whose runAction result is non-zero.
     */
    public Vector pendingActions;
    /**
     * -1 while no target is being chosen; otherwise the filter code that selectActor passes to
     * matchesFilter (1 for a plain attack, or the digit from a "<r>select" line).
     */
    public byte actionState;
    /**
     * FloatingText items drawn every frame and removed once their draw call returns true.
     */
    public Vector effects;
    public Image backgroundImage;
    /**
     * Created on the first runAction call and kept for the rest of the battle.
     */
    public SpriteSheet sprites;
    public boolean showHpBars;
    /**
     * -1 hides the action menu; 0 to 3 is the highlighted entry, wrapping at both ends.
     */
    public byte menuCursor;
    /**
     * Index into actors of the marked unit. It is only changed by selectActor or reset to 0 before
     * a new search.
     */
    public byte targetIndex;
    /**
     * Compared with each unit's npcId by filter mode 5.
     */
    public int pickId;
    /**
     * Turn timer shown at the bottom centre; -1 turns it off. paint lowers it on frames divisible
     * by 7, so a start value of 25 lasts 26 steps, about 182 frames.
     */
    public int countdown;
    /**
     * True while the pet's action is being chosen; it changes what menu entries do and which
     * command prefix is used.
     */
    public boolean isPetMode;
    /**
     * Single digit from an "<r>ownpet" line; above zero, endTurn gives the pet its own turn after
     * the player's.
     */
    public int ownPetCount;
    /**
     * Payload for GameMain.chat.buildMenu; null means the matching menu entry only shows a
     * message.
     */
    public String petSkillMenu;
    public String itemMenu;
    public String skillMenu;
    public int screenWidth = GameMain.screenWidth;
    public int screenHeight = GameMain.screenHeight;
    /**
     * Prefix to which the chosen target's npcId is appended, e.g. "attack " and id 12 give "attack
     * 12".
     */
    public String actionPrefix;
    /**
     * Background image offset shared by all instances and reset to 0 by
     * staticSuperCleaningRoutine.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Paint calls left before the menu reopens after a round. Positive values count down, and
     * reaching 0 opens the menu and sets -1, so it fires once; 0 and -1 are idle.
     */
    public byte menuDelay;

    public PetBattleMenu() {
        this.pendingActions = new Vector();
        this.effects = new Vector();
        this.actionState = -1;
        // Clears any chat panel state left over from the previous screen before the battle starts.
        GameMain.chat.panelStack.removeAllElements();
        GameMain.chat.panelMode = 0;
        GameMain.chat.popupPending = false;
    }

    /**
     * Always returns -1000. Digit keys 1, 7, 3 and 9 are shortcuts checked first, so they work
     * whether the menu is shown or a target is being chosen.
     */
    public final int handleKey(final int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        }
        // Digit keys give 0 to 9 here; other key codes give values outside the shortcut checks.
        int digit = keyCode - Canvas.KEY_NUM0;
        final int keyAction = GameMain.keyToAction(keyCode);
        boolean isAutoFight = GameMain.autoBattle;
        if (digit == 1) {
            GameMain.sendCommand("\u001c" + "f" + String.valueOf(digit));
        } else if (digit == 7) {

            // Sends the text after the first comma of the first channel name; with no comma,
            // indexOf gives -1 and the whole name is sent.
            int firstComma = GameMain.chat.channelNames[0].indexOf(44);
            GameMain.sendCommand("\u001c" + GameMain.chat.channelNames[0].substring(firstComma + 1));
        } else if (digit == 3) {

            GameMain.sendCommand("f3");
        } else if (digit == 9) {
            //auto atk
            GameMain.sendCommand("f9");
            // The local flag is flipped right after the request, and turning it off also hides the
            // menu and the bars until the next "<r>fight", "<r>fmenu" or menu delay brings them
            // back.
            GameMain.autoBattle = !GameMain.autoBattle;
            GameMain.chat.showDialog("<msg>正在" + (GameMain.autoBattle ? "打开"
                    : "关闭") + "自动战斗，请等待");
            if (!GameMain.autoBattle) {
                menuCursor = -1;
                showHpBars = false;
            }
        } else if (this.menuCursor < 0 || isAutoFight) {
            //select enemy
            if (this.actionState < 0 || isAutoFight) {
                // Keys are ignored when no target choice is running or auto battle is on.
                return -1000;
            }
            //move target or cancel action
            if (keyAction != Canvas.FIRE && keyCode != -6) {
                if (keyAction == Canvas.UP) {
                    // UP scans backward and DOWN forward through actors, using the same filter as
                    // the current choice.
                    this.selectActor(this.actionState, false);
                } else if (keyAction == Canvas.DOWN) {
                    this.selectActor(this.actionState, true);
                } else if (keyCode == -7) {

                    // Cancels the target choice and puts the top entry of GameMain.menuStack back
                    // on the command queue so it is handled again; menuCursor stays -1 meanwhile.
                    this.showHpBars = false;
                    this.clearSelection();


                    GameMain.commandQueue.addElement(GameMain.menuStack.peek());
                    actionPrefix = "";
                }
            } else {
                // Uses whatever unit sits at targetIndex; selectActor keeps that index on the last
                // matching unit.
                final Npc target = (Npc) this.actors.elementAt(this.targetIndex);

                GameMain.sendCommand(this.actionPrefix + target.npcId);

                // After a pet action the turn is over. Otherwise endTurn may hand over to the
                // pet menu.
                if (this.isPetMode) {
                    // Set before endTurn because endTurn in pet mode only flips isPetMode back and
                    // does not set waitState.
                    GameMain.waitState = 1;
                }

                this.clearSelection();
                this.showHpBars = false;
                GameMain.menuStack.removeAllElements();
                endTurn();

            }
        } else if (keyAction == Canvas.UP) {
            // Wraps the four entries: UP at 0 gives 3, DOWN at 3 gives 0.
            this.menuCursor--;
            if (this.menuCursor < 0) {
                this.menuCursor = 3;
            }
        } else if (keyAction == Canvas.DOWN) {
            this.menuCursor++;
            if (this.menuCursor > 3) {
                this.menuCursor = 0;
            }
        } else if (keyAction == Canvas.FIRE || keyCode == -6) {
            //action menu
            if (this.isPetMode) {
                if (this.menuCursor == 0) {
                    // Pet attack: filter 1 marks living side-1 units. targetIndex 0 makes the
                    // forward scan start at index 1 and check index 0 last; with actors [A side 0,
                    // B side 1, C side 1] it marks B.
                    this.actionState = 1;
                    this.showHpBars = true;
                    this.targetIndex = 0;
                    this.actionPrefix = "peta ";
                    this.selectActor(this.actionState, true);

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
                // The menu is hidden after every pet entry, including entry 1, which only shows a
                // message.
                this.menuCursor = -1;
            } else if (this.menuCursor == 0) {
                // Player attack uses the same target search as the pet attack with the "attack "
                // prefix.
                this.actionState = 1;
                this.showHpBars = true;
                this.targetIndex = 0;
                this.actionPrefix = "attack ";
                this.selectActor(this.actionState, true);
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

                // Escape sets waitState only without a pet, because with a pet endTurn reopens the
                // menu for the pet instead.
                GameMain.sendCommand("escape");
                if (this.ownPetCount == 0) {
                    GameMain.waitState = 1;
                }
                endTurn();
            }
            // Runs after every confirm on the menu, whichever entry was chosen.
            GameMain.registerGroup("<r>fmenu", 'a');
        }
        return -1000;
    }

    /**
     * Handles the lines in order and returns 0 once all are seen. A result of 0 leaves the line in
     * place and moves on; array elements always count as 0. A non-zero result removes the line,
     * except -2, and a negative one stops the loop and is returned; after a positive result the
     * same index is read again, since the next line has shifted into it.
     */
    public final byte processCommands(final Vector commands) {
        int i = 0;
        while (i < commands.size()) {
            final Object currentCommand = commands.elementAt(i);
            byte result = 0;
            if (!currentCommand.getClass().isArray()) {
                result = this.handleCommand((String) currentCommand);
            }
            if (result == 0) {
                ++i;
            } else {
                if (commands.size() > i && result != -2) {
                    commands.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
        }
        return 0;
    }
// --- paint ---

    public final void paint(final Graphics graphics) {
        // The menu delay only counts down while auto battle is off, so with auto battle on it
        // stays pending.
        if (this.menuDelay > 0 && !GameMain.autoBattle) {
            --this.menuDelay;
            if (this.menuDelay == 0) {

                this.menuCursor = 0;
                this.countdown = 25;
                this.showHpBars = true;
                this.menuDelay = -1;
            }
        }
        // Resets the clip to the whole screen because drawActors narrows it to each HP/MP bar box
        // and leaves it there.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);


        graphics.drawImage(backgroundImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
        this.drawActors(graphics, this.actors);

        int j = this.pendingActions.size();
        // Per-entry result of runAction: 0 keeps the entry, 1 removes it, 2 empties the whole
        // queue.
        final byte[] actionStatus = new byte[j];
        int i = 0;
        // Actions are expected in time order. The first one not yet due stops the loop, and
        // it and every later entry keep status 0 and stay queued.
        while (i < j) {
            final ActionCommand action = (ActionCommand) this.pendingActions.elementAt(i);
            if (action.time > GameMain.frameCount) {
                break;
            }
            actionStatus[i] = this.runAction(graphics, action);
            ++i;
        }
        // Removal walks backward so taking out an entry does not shift the indexes of the earlier
        // ones still to be checked.
        i = j - 1;


        while (i >= 0) {
            if (actionStatus[i] != 0) {

                if (actionStatus[i] == 2) {
                    this.pendingActions.removeAllElements();
                    break;
                }
                this.pendingActions.removeElementAt(i);
            }

            --i;
        }
        j = this.effects.size() - 1;
        // Reverse order for the same reason; an effect is removed once draw reports it done.
        while (j >= 0) {
            if (((FloatingText) this.effects.elementAt(j)).draw(graphics, GameMain.frameCount)) {
                this.effects.removeElementAt(j);
            }
            --j;
        }
        // While the timer runs, an icon and the number are drawn; once it drops below 0 the target
        // choice is cleared and this block stops running, but the menu cursor is left as it is.
        if (this.countdown >= 0) {
            GameMain.canvas.drawIcon(graphics, this.screenWidth / 2 - 17, this.screenHeight - 16, GameMain.frameCount % 4);
            GameMain.canvas.drawBitmapText(graphics, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.countdown), 0);
            if (GameMain.frameCount % 7 == 0) {

                --this.countdown;
            }
            //countdown expired
            if (this.countdown < 0) {
                this.clearSelection();

            }

        }
        // The cursor y is screenHeight / 2 - 36 + 23 * menuCursor; with height 320 and entry 2
        // that is 160 - 36 + 46 = 170.
        if (this.menuCursor >= 0 && this.menuCursor < 4 && !GameMain.autoBattle) {

            GameMain.canvas.drawMenuPanel(graphics, this.screenWidth / 2 - 40, this.screenHeight / 2 - 64);
            GameMain.canvas.drawCursor(graphics, this.screenWidth / 2 - 30, this.screenHeight / 2 - 36 + 23 * this.menuCursor, 1);
            GameMain.canvas.drawSoftKeys(graphics, "\u786e\u5b9a", null, false);


            if (this.isPetMode) {
                GameMain.drawText(graphics, 0, 0, "选择宠物的动作", 16777215);
            }
        }
        // Target choice shows two soft-key labels; the menu alone shows one.
        if (this.actionState >= 0) {
            GameMain.canvas.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
        }
    }

    /**
     * Returns 1 for a line it consumed, -2 after switching to the map screen and 0 for an unknown
     * line. An "<r>endfight" line also returns 0 after setting the flag, so it stays in the
     * caller's vector.
     */
    private byte handleCommand(final String commandString) {
        // An action line ends the choosing phase: menu, bars and timer are turned off, any target
        // choice is cleared, and the entry is queued with the current frame as its time base.
        if (commandString.startsWith("<r>act")) {
            showHpBars = false;
            GameMain.waitState = -1;
            menuCursor = -1;
            this.countdown = -1;
            final ActionCommand action = new ActionCommand();
            action.parse(commandString, GameMain.frameCount);
            this.pendingActions.addElement(action);
            if (this.actionState != -1) {
                this.clearSelection();

            }
            return 1;
        }
        // Starts a turn with a 25-step timer; the menu and bars open only when auto battle is off.
        if (commandString.equals("<r>fight")) {
            this.countdown = 25;
            if (!GameMain.autoBattle) {
                this.menuCursor = 0;
                this.showHpBars = true;
            }
            return 1;
        }
        // Reopens the menu without touching the timer and empties GameMain.menuStack.
        if (commandString.startsWith("<r>fmenu")) {
            if (!GameMain.autoBattle) {
                this.menuCursor = 0;
                this.showHpBars = true;
            }
            GameMain.menuStack.removeAllElements();
            return 1;
        }
        if (commandString.startsWith("<r>select")) {
            // Index 9 is the digit right after "<r>select", index 10 is skipped and the command
            // starts at 11; e.g. "<r>select1,cast" gives mode 1 and prefix "cast ".
            this.actionState = (byte) (commandString.charAt(9) - '0');
            if (this.actionState == 2 || this.actionState == 3) {
                // Modes 2 and 3 need no target, so the command is sent at once and the turn passes
                // on.
                GameMain.sendCommand(commandString.substring(11));
                endTurn();
            } else {
                this.actionPrefix = commandString.substring(11) + " ";
                this.showHpBars = true;
                this.targetIndex = 0;
                if (selectActor(this.actionState, true) == null) {
                    // With no matching unit the menu reopens at entry 0 and a message is queued;
                    // actionState keeps the new mode, but keys go to the menu while menuCursor is
                    // 0.
                    this.menuCursor = 0;
                    this.actionPrefix = null;
                    GameMain.commandQueue.addElement("<pmg>没有合适的对象");
                }
            }
            return 1;
        }
        if (commandString.startsWith("<r>step")) {
            final Npc actor = this.findActorById(Integer.parseInt(commandString.substring(8)));
            if (actor != null) {
                // The id starts at index 8. The factor -2 * side + 1 is +1 for side 0 and -1 for
                // side 1, so the unit stands 16 px forward of its home x, e.g. tileX 42 gives 58.
                actor.prevX = actor.tileX + 16 * (-2 * actor.side + 1);
            }
            return 1;
        }
        if (commandString.startsWith("<r>lm")) {
            // Tokens from index 6 are unit id, new hp and new mp; an unknown id leaves both tokens
            // unread and changes nothing.
            GameMain.canvas.tokenize(commandString, 6, ",");
            final Npc actor = this.findActorById(Integer.parseInt(GameMain.canvas.nextToken()));
            if (actor != null) {
                actor.hp = Integer.parseInt(GameMain.canvas.nextToken());
                actor.mp = Integer.parseInt(GameMain.canvas.nextToken());
            }
            return 1;
        }
        //auto Battle
        if (commandString.startsWith("<r>auto")) {
            // Only the character '1' (code 49) at index 8 turns auto battle on, which also hides
            // the menu and cancels target choice; any other character turns it off.
            if (commandString.charAt(8) == 49) {
                GameMain.autoBattle = true;
                GameMain.chat.handleChatMessage("<msg>开始自动战斗");
                this.menuCursor = -1;
                this.actionState = -1;
            } else {
                GameMain.autoBattle = false;
                GameMain.chat.handleChatMessage("<msg>自动战斗已经关闭");
            }
            return 1;
        }

        if (commandString.startsWith("<r>walk") || commandString.startsWith("<r>follow")) {
            // Replaces the current screen and returns -2, so processCommands stops and leaves this
            // line for whoever reads the vector next.
            GameMain.currentScreen = new GameMap();
            System.gc();
            return -2;
        }
        if (commandString.startsWith("<r>person")) {
            // Each unit is appended, so arrival order sets the order used by target selection.
            this.actors.addElement(this.parseActor(commandString));
            return 1;
        }
        if (commandString.startsWith("<r>skill")) {
            // "<r>skill" is 8 characters and one separator is skipped, so anything shorter than 10
            // characters has no payload.
            if (commandString.length() < 10) {
                this.skillMenu = null;
            } else {
                this.skillMenu = commandString.substring(9);
            }
            return 1;
        }
        if (commandString.startsWith("<r>item")) {
            // "<r>item" is 7 characters plus one separator, so the payload starts at 8.
            if (commandString.length() < 9) {
                this.itemMenu = null;
            } else {
                this.itemMenu = commandString.substring(8);
            }
            return 1;
        }
        if (commandString.startsWith("<r>ownpet")) {
            // Reads a single digit, so counts range from 0 to 9.
            this.ownPetCount = commandString.charAt(9) - '0';
            return 1;
        }
        if (commandString.startsWith("<r>pets")) {

            // Unlike the skill and item lines, no separator is skipped: the payload starts right
            // after the 7-character prefix.
            if (commandString.length() < 8) {
                this.petSkillMenu = null;
            } else {
                this.petSkillMenu = commandString.substring(7);
            }
            return 1;
        }
        if (commandString.startsWith("<r>endfight")) {
            this.fightEnded = true;
        }
        return 0;
    }

    /**
     * Three cases: a finished pet turn returns to player mode; a finished player turn with a pet
     * opens the menu at entry 0 for the pet with no prefix; with no pet the turn ends through
     * waitState.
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
     * Index 10 selects the side ('0' is left, anything else right), 11 is the row count and 12 the
     * row, all single digits. Comma tokens from index 15 are name, sprite name, id, hp, mp and a
     * dead flag ("1" means dead). The id is cast to short, so larger values wrap.
     */
    private Npc parseActor(final String commandString) {
        final Npc actor = new Npc();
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
        // A leading ':' puts the unit in the back row and is removed from the displayed name.
        if (actor.labels[0].startsWith(":")) {
            actor.labels[0] = actor.labels[0].substring(1);

            actor.backRow = true;
        }
        final int row = commandString.charAt(12) - '0';
        final int rowCount = commandString.charAt(11) - '0';
        // 48 is the character code of '0'.
        if (commandString.charAt(10) == 48) {
            //left
            actor.side = 0;
            actor.frame = 6;
            actor.tileX = 42;
            // Rows are spaced screenHeight / (rows + 1). With height 320, 3 rows and row 2, that
            // gives 80 * 2 = 160. A ':' name adds half a row (40, giving 200) and moves the unit
            // 20 px toward the centre.
            actor.tileY = this.screenHeight / (rowCount + 1) * row;
            if (actor.backRow) {
                actor.tileX += 20;
                actor.tileY += this.screenHeight / (rowCount + 1) / 2;
            }
        } else {
            actor.side = 1;
            //right
            actor.frame = 4;
            // The right side mirrors the left: home x is 52 px from the right edge, and a back-row
            // unit moves 20 px toward the centre.
            actor.tileX = this.screenWidth - 52;
            actor.tileY = this.screenHeight / (rowCount + 1) * row;
            if (actor.backRow) {
                actor.tileX -= 20;
                actor.tileY += this.screenHeight / (rowCount + 1) / 2;
            }
        }
        // Units start drawn at their home spot; prevX and prevY are the animated position that
        // actions move.
        actor.prevX = actor.tileX;
        actor.prevY = actor.tileY;

        return actor;
    }

    private void drawActors(final Graphics graphics, final Vector actorList) {
        int i = 0;
        while (i < actorList.size()) {
            final Npc actor = (Npc) actorList.elementAt(i);
            int drawX = actor.prevX;

            // Units are drawn 4 px below their stored position.
            int drawY = actor.prevY + 4;

            if (actor.visible) {
                ResourceImage sprite = null;
                // The sprite is looked up by name on every frame; a unit whose lookup gives null
                // gets no sprite, bars, mark or label.
                if (actor.spriteName != null) {
                    sprite = Npc.loadResource(actor.spriteName);
                }
                if (sprite == null) {
                    ++i;
                    continue;
                }
                sprite.draw(graphics, actor, drawX, drawY, GameMain.frameCount);
                if (actor.dead) {
                    GameMain.canvas.drawIcon(graphics, drawX, drawY - 16, 4);
                }
                // Bars go beside the unit on the side facing the centre: a left unit's bars start
                // width - 8 px to its right, a right unit's end width / 2 + 12 px to its left.
                if (actor.side == 0) {
                    drawX += actor.width - 8;
                } else {
                    drawX -= actor.width / 2 + 12;
                }
                int barY = drawY - actor.height / 2;
                if (this.showHpBars) {
                    if (actor.side != 0) {
                        // Right-side bars sit 6 px lower; the shift is undone after drawing so the
                        // selection mark uses the same base height on both sides.
                        barY += 6;
                    }

                    // The clip limits the bars to 20 by 4 px, so values above 100 still draw only
                    // 20 px.
                    graphics.setClip(drawX, barY, 20, 4);
                    graphics.setColor(16777215);
                    //hp/mp bar background
                    graphics.fillRect(drawX, barY, 20, 4);
                    graphics.setColor(16711680);
                    if (actor.side == 0) {
                        // Red HP on the top 2 px, width rounded up to fifths: hp 100 gives 20 px,
                        // hp 1 gives 1 px, hp 0 gives none. On the right side the bar grows from
                        // the right edge.
                        graphics.fillRect(drawX, barY, (actor.hp + 4) / 5, 2);
                    } else {
                        graphics.fillRect(drawX + (20 - (actor.hp + 4) / 5), barY, (actor.hp + 4) / 5, 2);
                    }
                    graphics.setColor(255);
                    if (actor.side == 0) {
                        // Blue MP uses the lower 2 px with the same scale as HP.
                        graphics.fillRect(drawX, barY + 2, (actor.mp + 4) / 5, 2);
                    } else {
                        graphics.fillRect(drawX + (20 - (actor.mp + 4) / 5), barY + 2, (actor.mp + 4) / 5, 2);
                    }
                    if (actor.side != 0) {
                        barY -= 6;
                    }
                }
                if (actor.selected) {
                    barY -= 2;
                    if (actor.side == 0) {
                        GameMain.canvas.drawIcon(graphics, drawX + 10, barY, 5);
                    } else {
                        GameMain.canvas.drawIcon(graphics, drawX, barY, 6);
                    }
                }
                //name label
                if (GameMain.playerFilter > 0 || actor.selected) {
                    int nameX;
                    // The name is centred over the unit, then pushed left to keep 5 px from the
                    // right edge; with screen width 240 and a 60 px label centred at 200, 260
                    // exceeds 235, so x becomes 175.
                    if ((nameX = actor.prevX + actor.width / 2 - actor.labelWidths[0] / 2) + actor.labelWidths[0] > GameMain.screenWidth - 5) {
                        nameX = GameMain.screenWidth - actor.labelWidths[0] - 5;
                    }
                    final int nameY = actor.prevY - actor.height - GameMain.lineHeight;
                    // A black copy 1 px down and right is drawn first as a shadow under the white
                    // text.
                    GameMain.drawText(graphics, nameX + 1, nameY + 1, actor.labels[0], 0);
                    GameMain.drawText(graphics, nameX, nameY, actor.labels[0], 16777215);
                }

            }
            ++i;

        }
    }

    /**
     * Moves the target mark to the next unit that matches filter, forward if forward is true and
     * backward otherwise, wrapping round the list. The current unit is checked last, so it stays
     * chosen when it is the only match. When nothing matches, it returns null and leaves every
     * unit unmarked. The index is stored in a byte, so this assumes fewer than 128 units.
     */
    private Npc selectActor(final int filter, final boolean forward) {
        Npc actor = null;
        final int actorCount = this.actors.size();
        for (int i = 0; i < actorCount; ++i) {
            ((Npc) this.actors.elementAt(i)).selected = false;
        }
        if (forward) {
            for (int i = this.targetIndex + 1; i < actorCount; ++i) {
                actor = (Npc) this.actors.elementAt(i);
                if (this.matchesFilter(filter, actor)) {
                    this.targetIndex = (byte) i;
                    actor.selected = true;
                    return actor;
                }
            }
            for (int i = 0; i <= this.targetIndex; ++i) {
                actor = (Npc) this.actors.elementAt(i);
                if (this.matchesFilter(filter, actor)) {
                    this.targetIndex = (byte) i;
                    actor.selected = true;
                    return actor;
                }
            }
        } else {
            for (int i = this.targetIndex - 1; i >= 0; --i) {
                actor = (Npc) this.actors.elementAt(i);
                if (this.matchesFilter(filter, actor)) {
                    this.targetIndex = (byte) i;
                    actor.selected = true;
                    return actor;
                }
            }
            for (int i = actorCount - 1; i >= this.targetIndex; --i) {
                actor = (Npc) this.actors.elementAt(i);
                if (this.matchesFilter(filter, actor)) {
                    this.targetIndex = (byte) i;
                    actor.selected = true;
                    return actor;
                }
            }
        }
        return null;
    }

    /**
     * Mode 0 picks unflagged side-0 units, mode 1 unflagged side-1 units, mode 5 the unit whose id
     * equals pickId, and mode 6 flagged side-0 units. Other modes match nothing.
     */
    private boolean matchesFilter(final int filter, final Npc actor) {

        boolean matches = false;
        if (filter == 0) {
            if (actor.side == 0 && !actor.dead) {
                matches = true;
            }
        } else if (filter == 1) {
            if (actor.side == 1 && !actor.dead) {
                matches = true;
            }
        } else if (filter == 5) {
            if (actor.npcId == this.pickId) {
                matches = true;
            }
        } else if (filter == 6 && actor.side == 0 && actor.dead) {
            matches = true;
        }
        return matches;
    }

    /**
     * Returns 0 while the action runs, 1 when it is done and 2 when it is done and the whole queue
     * should be emptied. Type values are the character codes of '0' to '5' and '9'; any other type
     * returns 0 and stays queued until a type-57 action empties the queue.
     */
    private byte runAction(final Graphics graphics, final ActionCommand action) {
        if (this.sprites == null) {
            this.sprites = new SpriteSheet(GameMain.readResource("/c/a.a2"), "/c/a.a2");

            this.sprites.drawer = new ResourceImage(GameMain.readResource("/c/9.chj"), "/c/9.ch");
        }
        if (GameMain.frameCount < action.time) {
            return 0;
        }
        // Number of frames since the action's start time.
        final int progress = GameMain.frameCount - action.time;
        if (action.type == 48) {
            final Npc actor = this.findActorById(action.actorId);
            if (actor.side == 0) {
                // The unit moves 6 px back toward its own edge on each call; each bubble helper
                // clears its source field, so each bubble is created once.
                actor.prevX -= 6;
            } else {
                actor.prevX += 6;
            }

            if (action.sound != null) {
                this.addSpeechBubble(actor, action);
            }
            if (action.effect != null) {
                this.addEffectBubble(actor, action);
            }
            if (action.message != null) {
                this.addTextBubble(actor, action);
            }
            if (progress >= 2) {
                // At tick 2 the unit returns to 16 px forward of home.
                actor.prevX = actor.tileX + (-2 * actor.side + 1) * 16;
                actor.prevY = actor.tileY;
                return 1;
            }
            return 0;
        } else //atk
        if (action.type == 49) {

            final Npc attacker = this.findActorById(action.actorId);
            final Npc target = this.findActorById(action.targetId);
            if (progress < 4) {

                // Closes a quarter of the remaining gap per call, rounded toward zero; a 100 px
                // gap moves 25, then 18, 14 and 10 px.
                attacker.prevX += (target.prevX - attacker.prevX) / 4;

                attacker.prevY += (target.prevY - attacker.prevY) / 4;
            } else {
                // From tick 4 the attacker stands 4 px in front of the target, and at tick 5 it
                // goes back to 16 px forward of home.
                if (attacker.side == 0) {
                    attacker.prevX = target.prevX - 4;
                } else {

                    attacker.prevX = target.prevX + 4;
                }

                attacker.prevY = target.prevY;
            }

            if (action.message != null) {
                this.addCenterText(attacker, action);
            }


            if (progress > 4) {
                attacker.prevX = attacker.tileX + (-2 * attacker.side + 1) * 16;
                attacker.prevY = attacker.tileY;
                return 1;
            }
            return 0;
        } else if (action.type == 50) {
            final Npc actor = this.findActorById(action.actorId);
            if (action.message != null) {
                this.addTextBubble(actor, action);
            }
            // The speech bubble waits until tick 3, while the shout and icon appear at once. The
            // action completes when drawFrame returns a positive value.
            if (progress > 2) {
                if (action.sound != null) {
                    this.addSpeechBubble(actor, action);
                }
            }
            if (action.effect != null) {
                this.addEffectBubble(actor, action);
            }
            if (this.sprites.drawFrame(graphics, action.name, actor.side, actor.prevX, actor.prevY, actor.prevX, actor.prevY, action.time, GameMain.frameCount) > 0) {
                return 1;
            }
            return 0;
        } else if (action.type == 51) {

            final Npc attacker = this.findActorById(action.actorId);
            // The animation runs from the caster to a point; only the target position depends on
            // targetId.
            int sourceX = attacker.prevX;       // animation start point
            int sourceY = attacker.prevY;
            int targetX = 0;
            int targetY = 0;
            Npc target = null;
            // targetId -1 aims at a point 32 px from the caster's own edge and 0 at 32 px from the
            // opposite edge; both also move the start height to mid-screen.
            if (action.targetId == -1) {

                if (attacker.side == 0) {
                    targetX = 32;
                } else {
                    targetX = this.screenWidth - 32;
                }
                targetY = (sourceY = this.screenHeight / 2);
            } else if (action.targetId == 0) {
                if (attacker.side == 0) {
                    targetX = this.screenWidth - 32;
                } else {
                    targetX = 32;
                }

                targetY = (sourceY = this.screenHeight / 2);
            } else {
                target = this.findActorById(action.targetId);
                targetX = target.prevX;

                targetY = target.prevY;
            }
            if (action.message != null) {
                this.addCenterText(attacker, action);
            }
            if (this.sprites.drawFrame(graphics, action.name, attacker.side, sourceX, sourceY, targetX, targetY, action.time, GameMain.frameCount) > 0) {
                return 1;
            }

            return 0;
        } else {
            if (action.type == 52) {
                final Npc actor = this.findActorById(action.actorId);

                // Types 52 and 53 set or clear the dead flag and finish at once.
                actor.dead = true;
                return 1;
            }
            if (action.type == 53) {
                final Npc actor = this.findActorById(action.actorId);
                actor.dead = false;
                return 1;
            }
            if (action.type == 57) {
                // End of round: every unit goes back to its home tile, and unless the fight has
                // ended the menu reopens after 6 paint calls.
                final int actorCount = this.actors.size();
                for (int i = 0; i < actorCount; ++i) {
                    final Npc actor = (Npc) this.actors.elementAt(i);
                    actor.prevX = actor.tileX;
                    actor.prevY = actor.tileY;
                }
                if (!this.fightEnded) {
                    this.menuDelay = 6;
                    this.showHpBars = true;
                }

                GameMain.sendCommand("eft");
                // 2 tells paint to empty the queue, including any entries after this one.
                return 2;
            }
            return 0;
        }
    }

    private void addSpeechBubble(final Npc actor, final ActionCommand action) {
        // Speech and effect bubbles differ only in bitmapStyle (2 and 1). Both last 4 and rise 4 px
        // from just above the sprite.
        final FloatingText effect = new FloatingText();
        effect.useBitmapText = true;
        effect.bitmapStyle = 2;

        effect.bitmapText = action.sound;
        effect.steps = 4;
        effect.x = actor.prevX - 8;
        effect.y = actor.prevY - actor.height - 8;
        effect.targetY = effect.y - 4;
        effect.targetX = effect.x;
        effect.moving = 2;
        this.effects.addElement(effect);
        // runAction calls this on every frame while the action runs, so clearing the field keeps
        // the bubble from being added again.
        action.sound = null;
    }

    private void addEffectBubble(final Npc actor, final ActionCommand action) {
        final FloatingText effect = new FloatingText();
        effect.useBitmapText = true;
        effect.bitmapStyle = 1;
        effect.bitmapText = action.effect;

        effect.steps = 4;
        effect.x = actor.prevX - 8;
        effect.y = actor.prevY - actor.height - 8;

        effect.targetY = effect.y - 4;
        effect.targetX = effect.x;
        effect.moving = 2;
        this.effects.addElement(effect);

        action.effect = null;
    }

    /**
     * Plain text pinned to the screen edge on the unit's side, 12 px above its head; message is
     * cleared so it is added once.
     */
    private void addTextBubble(final Npc actor, final ActionCommand action) {

        final FloatingText effect = new FloatingText();
        effect.text = action.message;
        effect.computeWidth();
        if (actor.side == 0) {
            effect.x = 0;

        } else {
            effect.x = GameMain.screenWidth - effect.width;
        }
        effect.y = actor.prevY - actor.height - 12;
        effect.steps = 4;
        this.effects.addElement(effect);

        action.message = null;
    }

    /**
     * Text that slides from one third of the screen width to two thirds toward the opponent; with
     * width 240 a side-0 attacker's text goes from 80 to 160.
     */
    private void addCenterText(final Npc attacker, final ActionCommand action) {

        final FloatingText effect = new FloatingText();
        effect.text = action.message;


        effect.computeWidth();
        if (attacker.side == 0) {
            effect.x = this.screenWidth / 3;
            effect.targetX = this.screenWidth / 3 * 2;
        } else {
            effect.x = this.screenWidth / 3 * 2;

            effect.targetX = this.screenWidth / 3;
        }
        effect.moving = 3;

        effect.steps = 4;
        this.effects.addElement(effect);
        action.message = null;
    }

    /**
     * Linear search returning the first unit with that id, or null when none has it.
     */
    private Npc findActorById(final int actorId) {
        Npc actor = null;
        int i = 0;
        final int actorCount = this.actors.size();
        while (i < actorCount) {
            actor = (Npc) this.actors.elementAt(i);
            if (actorId == actor.npcId) {
                return actor;
            }
            ++i;
        }
        return null;
    }



    /**
     * Ends the target choice by clearing the mode and every unit's mark. actionPrefix is left as
     * is.
     */
    private void clearSelection() {
        this.actionState = -1;
        final int actorCount = this.actors.size();
        for (int i = 0; i < actorCount; ++i) {
            ((Npc) this.actors.elementAt(i)).selected = false;
        }
    }

    public static void staticClinitSuperClone() {
        // Same call as the static initializer below.
        MultiME.classLoaded("cp");
    }

    public static void staticSuperCleaningRoutine() {
        // Puts the shared background offset back to 0.
        offsetX = 0;
        offsetY = 0;
    }

    static {
        MultiME.classLoaded("cp");
    }
}
