package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PetBattleMenu implements Paintable {

    public boolean fightEnded;
    public Vector units = new Vector();
    public Vector actions;
    public byte actionMode;
    public Vector effects;
    public Image background;
    public SpriteSheet animator;
    public boolean showBars;
    public byte menuCursor;
    public byte targetIndex;
    public int targetId;
    public int countdown;
    public boolean petMode;
    public int ownedPets;
    public String petSkillName;
    public String itemName;
    public String skillName;
    public int canvasWidth = GameMain.screenWidth;
    public int canvasHeight = GameMain.screenHeight;
    public String pendingCommand;
    public static int imageX;
    public static int imageY;
    public byte delayTicks;

    /**
     * Starts with no target mode and clears the message panels, view mode and blocking popup.
     */
    public PetBattleMenu() {
        this.actions = new Vector();
        this.effects = new Vector();
        this.actionMode = -1;
        GameMain.chat.panelStack.removeAllElements();
        GameMain.chat.panelMode = 0;
        GameMain.chat.popupPending = false;
    }

    /**
     * Digit keys 1, 3, 7 and 9 act before menu handling. Otherwise, with the menu closed, keys
     * move or confirm the target. With the menu open, they move the cursor or pick an entry.
     * Always returns -1000.
     */
    public final int handleKey(final int key) {
        if (key == -1000) {
            return -1000;
        }
        // Digit key codes start at 48 for '0', so num is the digit pressed.
        int num = key - 48;
        final int key2 = GameMain.keyToAction(key);
        boolean autoPlay = GameMain.autoBattle;
        if (num == 1) {
            GameMain.sendCommand("\u001c" + "f" + String.valueOf(num));
        } else if (num == 7) {

            // Sends the part of the first channel name after its first comma. With no comma,
            // indexOf gives -1 and the whole name is sent.
            int i = GameMain.chat.channelNames[0].indexOf(44);
            GameMain.sendCommand("\u001c" + GameMain.chat.channelNames[0].substring(i + 1));
        } else if (num == 3) {

            GameMain.sendCommand("f3");
        } else if (num == 9) {
            //auto atk
            GameMain.sendCommand("f9");
            // Toggled locally as well; turning it off also closes the menu.
            GameMain.autoBattle = !GameMain.autoBattle;
            GameMain.chat.showDialog("<msg>正在" + (GameMain.autoBattle ? "打开"
                    : "关闭") + "自动战斗，请等待");
            if (!GameMain.autoBattle) {
                menuCursor = -1;
                showBars = false;
            }
        } else if (this.menuCursor < 0 || autoPlay) {
            //select enemy
            if (this.actionMode < 0 || autoPlay) {
                // With no target mode, or under auto battle, keys are ignored.
                return -1000;
            }
            //move target or cancel action
            if (key2 != 8 && key != -6) {
                if (key2 == 1) {
                    this.findUnit(this.actionMode, false);
                } else if (key2 == 6) {
                    this.findUnit(this.actionMode, true);
                } else if (key == -7) {

                    this.showBars = false;
                    this.clearSelection();


                    GameMain.commandQueue.addElement(GameMain.groupMessages.peek());
                    pendingCommand = "";
                }
            } else {
                final Npc combatant = (Npc) this.units.elementAt(this.targetIndex);

                // The chosen unit's id is appended to the pending command, e.g. "attack " followed
                // by the id.
                GameMain.sendCommand(this.pendingCommand + combatant.npcId);

                // After a pet action the turn is over. Otherwise closeMenu may hand over to the
                // pet menu.
                if (this.petMode) {
                    GameMain.waitState = 1;
                }

                this.clearSelection();
                this.showBars = false;
                GameMain.groupMessages.removeAllElements();
                closeMenu();

            }
        } else if (key2 == 1) {
            // The cursor wraps over the four entries 0 to 3.
            this.menuCursor--;
            if (this.menuCursor < 0) {
                this.menuCursor = 3;
            }
        } else if (key2 == 6) {
            this.menuCursor++;
            if (this.menuCursor > 3) {
                this.menuCursor = 0;
            }
        } else if (key2 == 8 || key == -6) {
            //action menu
            if (this.petMode) {
                if (this.menuCursor == 0) {
                    this.actionMode = 1;
                    this.showBars = true;
                    // Selection starts at index 0, so the forward search tries index 1 first and
                    // reaches index 0 last.
                    this.targetIndex = 0;
                    this.pendingCommand = "peta ";
                    this.findUnit(this.actionMode, true);

                } else if (this.menuCursor == 1) {

                    GameMain.chat.showDialog("<pmg(g:z)>宠物试图使用你的道具，但是没法打开行囊");
                } else if (this.menuCursor == 2) {
                    if (this.petSkillName == null) {
                        GameMain.chat.showDialog("<pmg(g:z)>你的宠物还没有学会任何技能。");
                    } else {
                        GameMain.chat.buildMenu(this.petSkillName, true);
                    }
                } else {

                    GameMain.sendCommand("pete");
                    GameMain.waitState = 1;
                    closeMenu();
                }
                // Every pet entry closes the menu.
                this.menuCursor = -1;
            } else if (this.menuCursor == 0) {
                this.actionMode = 1;
                this.showBars = true;
                this.targetIndex = 0;
                this.pendingCommand = "attack ";
                this.findUnit(this.actionMode, true);
                this.menuCursor = -1;
            } else if (this.menuCursor == 1) {
                if (this.itemName == null) {
                    GameMain.chat.showDialog("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                } else {
                    GameMain.chat.buildMenu(this.itemName, true);
                }
                this.menuCursor = -1;
            } else if (this.menuCursor == 2) {
                if (this.skillName == null) {
                    GameMain.chat.showDialog("<pmg(g:z)>你还没有学会任何技能。");
                } else {
                    GameMain.chat.buildMenu(this.skillName, true);
                }
                this.menuCursor = -1;
            } else {

                GameMain.sendCommand("escape");
                // Without pets, escaping ends the turn directly.
                if (this.ownedPets == 0) {
                    GameMain.waitState = 1;
                }
                closeMenu();
            }
            GameMain.registerGroup("<r>fmenu", (char) 'a');
        }
        return -1000;
    }

    /**
     * Consumes messages from the front. A positive result removes the message and rechecks the
     * same index. A result of 0 keeps the message and moves on. A negative result stops at once
     * and is returned. Array elements are never parsed and always kept.
     */
    public final byte processCommands(final Vector vector) {
        int i = 0;
        while (i < vector.size()) {
            final Object elementAt = vector.elementAt(i);
            byte b2 = 0;
            if (!elementAt.getClass().isArray()) {
                b2 = this.parseCommand((String) elementAt);
            }
            if (b2 == 0) {
                ++i;
            } else {
                // A -2 result leaves its message in the vector after the page has been replaced.
                if (vector.size() > i && b2 != -2) {
                    vector.removeElementAt(i);
                }
                if (b2 < 0) {
                    return b2;
                }
                continue;
            }
        }
        return 0;
    }
// --- paint ---

    public final void paint(final Graphics graphics) {
        // The end-of-round action sets this to 6. It counts down one per frame and, on reaching 0,
        // reopens the menu with a fresh countdown. It is then parked at -1 so it fires only once,
        // and it does not run while auto battle is on.
        if (this.delayTicks > 0 && !GameMain.autoBattle) {
            --this.delayTicks;
            if (this.delayTicks == 0) {

                this.menuCursor = 0;
                this.countdown = 25;
                this.showBars = true;
                this.delayTicks = -1;
            }
        }
        graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);


        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(background, imageX, imageY, 20);
        this.paintUnits(graphics, this.units);

        int j = this.actions.size();
        final byte[] allStatus = new byte[j];
        int n = 0;
        // Actions are expected in startTick order. The first one not yet due stops the loop, and
        // it and every later entry keep status 0 and stay queued.
        while (n < j) {
            final ActionCommand battleAction = (ActionCommand) this.actions.elementAt(n);
            if (battleAction.time > GameMain.frameCount) {
                break;
            }
            allStatus[n] = this.runAction(graphics, battleAction);
            ++n;
        }
        n = j - 1;


        // Walks backwards so removals do not shift entries still to be checked. Status 1 drops one
        // finished action. Status 2 drops the whole queue, including actions not yet started.
        while (n >= 0) {
            if (allStatus[n] != 0) {

                if (allStatus[n] == 2) {
                    this.actions.removeAllElements();
                    break;
                }
                this.actions.removeElementAt(n);
            }

            --n;
        }
        j = this.effects.size() - 1;
        // Reverse order for the same reason; an effect is removed once update reports it done.
        while (j >= 0) {
            if (((FloatingText) this.effects.elementAt(j)).draw(graphics, GameMain.frameCount)) {
                this.effects.removeElementAt(j);
            }
            --j;
        }
        if (this.countdown >= 0) {
            GameMain.canvas.drawIcon(graphics, this.canvasWidth / 2 - 17, this.canvasHeight - 16, GameMain.frameCount % 4);
            GameMain.canvas.drawBitmapText(graphics, this.canvasWidth / 2, this.canvasHeight - 13, String.valueOf(this.countdown), 0);
            if (GameMain.frameCount % 7 == 0) {

                // Falls by one every 7 ticks, so 25 lasts about 175 ticks. Dropping below 0 ends
                // the display and drops any half-made target choice.
                --this.countdown;
            }
            //countdown expired
            if (this.countdown < 0) {
                this.clearSelection();

            }

        }
        if (this.menuCursor >= 0 && this.menuCursor < 4 && !GameMain.autoBattle) {

            GameMain.canvas.drawMenuPanel(graphics, this.canvasWidth / 2 - 40, this.canvasHeight / 2 - 64);
            // Entries are 23 px apart. At height 320 the cursor rows sit at y 124, 147, 170 and
            // 193.
            GameMain.canvas.drawCursor(graphics, this.canvasWidth / 2 - 30, this.canvasHeight / 2 - 36 + 23 * this.menuCursor, 1);
            GameMain.canvas.drawSoftKeys(graphics, "\u786e\u5b9a", null, false);


            if (this.petMode) {
                GameMain.drawText(graphics, 0, 0, "选择宠物的动作", 16777215);
            }
        }
        if (this.actionMode >= 0) {
            GameMain.canvas.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
        }
    }

    private byte parseCommand(final String s) {
        // An incoming action hides the menu, stops the countdown and cancels any target choice.
        // Drawing happens in paint.
        if (s.startsWith("<r>act")) {
            showBars = false;
            GameMain.waitState = -1;
            menuCursor = -1;
            this.countdown = -1;
            final ActionCommand battleAction = new ActionCommand();
            battleAction.parse(s, GameMain.frameCount);
            this.actions.addElement(battleAction);
            if (this.actionMode != -1) {
                this.clearSelection();

            }
            return 1;
        }
        if (s.equals("<r>fight")) {
            this.countdown = 25;
            if (!GameMain.autoBattle) {
                this.menuCursor = 0;
                this.showBars = true;
            }
            return 1;
        }
        if (s.startsWith("<r>fmenu")) {
            if (!GameMain.autoBattle) {
                this.menuCursor = 0;
                this.showBars = true;
            }
            GameMain.groupMessages.removeAllElements();
            return 1;
        }
        if (s.startsWith("<r>select")) {
            // The digit at index 9 is the target mode, and the command starts at index 11, after
            // one separator. Modes 2 and 3 send the command at once. Other modes wait for a
            // target.
            this.actionMode = (byte) (s.charAt(9) - '0');
            if (this.actionMode == 2 || this.actionMode == 3) {
                GameMain.sendCommand(s.substring(11));
                closeMenu();
            } else {
                this.pendingCommand = s.substring(11) + " ";
                this.showBars = true;
                this.targetIndex = 0;
                // When no unit matches the mode, the menu comes back at entry 0 and the command is
                // dropped.
                if (findUnit(this.actionMode, true) == null) {
                    this.menuCursor = 0;
                    this.pendingCommand = null;
                    GameMain.commandQueue.addElement("<pmg>没有合适的对象");
                }
            }
            return 1;
        }
        if (s.startsWith("<r>step")) {
            final Npc unitById = this.findUnitById(Integer.parseInt(s.substring(8)));
            if (unitById != null) {
                // 16 * (1 - 2 * side) is +16 for side 0 and -16 for side 1, so the unit steps
                // toward the centre.
                unitById.prevX = unitById.tileX + 16 * (-2 * unitById.side + 1);
            }
            return 1;
        }
        if (s.startsWith("<r>lm")) {
            GameMain.canvas.tokenize(s, 6, ",");
            final Npc unitById2 = this.findUnitById(Integer.parseInt(GameMain.canvas.nextToken()));
            if (unitById2 != null) {
                unitById2.hp = Integer.parseInt(GameMain.canvas.nextToken());
                unitById2.mp = Integer.parseInt(GameMain.canvas.nextToken());
            }
            return 1;
        }
        //auto Battle
        if (s.startsWith("<r>auto")) {
            // A '1' at index 8 turns auto battle on and drops the menu and any target choice. Any
            // other character turns it off.
            if (s.charAt(8) == 49) {
                GameMain.autoBattle = true;
                GameMain.chat.handleChatMessage("<msg>开始自动战斗");
                this.menuCursor = -1;
                this.actionMode = -1;
            } else {
                GameMain.autoBattle = false;
                GameMain.chat.handleChatMessage("<msg>自动战斗已经关闭");
            }
            return 1;
        }

        // The page is replaced and -2 is returned, which ends processCommands with this message
        // left in place.
        if (s.startsWith("<r>walk") || s.startsWith("<r>follow")) {
            GameMain.currentScreen = new GameMap();
            System.gc();
            return -2;
        }
        if (s.startsWith("<r>person")) {
            this.units.addElement(this.parsePerson(s));
            return 1;
        }
        if (s.startsWith("<r>skill")) {
            // Shorter than 10 means nothing follows "<r>skill" and its separator, so the list is
            // cleared.
            if (s.length() < 10) {
                this.skillName = null;
            } else {
                this.skillName = s.substring(9);
            }
            return 1;
        }
        if (s.startsWith("<r>item")) {
            // Shorter than 9 means nothing follows "<r>item" and its separator.
            if (s.length() < 9) {
                this.itemName = null;
            } else {
                this.itemName = s.substring(8);
            }
            return 1;
        }
        if (s.startsWith("<r>ownpet")) {
            // A single digit, so the count read here is 0 to 9.
            this.ownedPets = s.charAt(9) - '0';
            return 1;
        }
        if (s.startsWith("<r>pets")) {

            // Unlike skill and item, the text is taken right after "<r>pets" with no separator
            // skipped.
            if (s.length() < 8) {
                this.petSkillName = null;
            } else {
                this.petSkillName = s.substring(7);
            }
            return 1;
        }
        // The flag is set but 0 is returned, so this message stays in the vector.
        if (s.startsWith("<r>endfight")) {
            this.fightEnded = true;
        }
        return 0;
    }

    /**
     * After the player's turn, owning a pet switches to the pet menu at entry 0. After the pet's
     * turn, pet mode ends. With no pet, the game state is set to 1.
     */
    private void closeMenu() {
        if (this.petMode) {
            this.petMode = false;
        } else if (this.ownedPets > 0) {
            this.petMode = true;
            this.pendingCommand = null;
            this.menuCursor = 0;
        } else {
            GameMain.waitState = 1;
        }
    }

    /**
     * Fields are read from index 15 as name, sprite, id, hp, mp and a "1" flag. Index 10 holds the
     * side ('0' for left), index 11 the number of rows and index 12 this unit's row.
     */
    private Npc parsePerson(final String s) {
        final Npc combatant = new Npc();
        combatant.visible = true;
        GameMain.canvas.tokenize(s, 15, ",");
        combatant.menuItems[0] = GameMain.canvas.nextToken();
        combatant.itemWidths[0] = GameMain.font.stringWidth(combatant.menuItems[0]);
        combatant.spriteName = GameMain.canvas.nextToken();
        combatant.npcId = (short) Integer.parseInt(GameMain.canvas.nextToken());
        combatant.hp = Integer.parseInt(GameMain.canvas.nextToken());
        combatant.mp = Integer.parseInt(GameMain.canvas.nextToken());
        combatant.dead = "1".equals(GameMain.canvas.nextToken());
        combatant.itemColors[0] = 16777215;
        if (combatant.menuItems[0].startsWith(":")) {
            combatant.menuItems[0] = combatant.menuItems[0].substring(1);

            combatant.backRow = true;
        }
        final int n = s.charAt(12) - '0';
        final int n2 = s.charAt(11) - '0';
        if (s.charAt(10) == 48) {
            //left
            combatant.side = 0;
            combatant.frame = 6;
            combatant.tileX = 42;
            // Rows are spaced canvasHeight / (rows + 1). With height 320, 3 rows and row 2, that
            // gives 80 * 2 = 160. A ':' name adds half a row (40, giving 200) and moves the unit
            // 20 px toward the centre.
            combatant.tileY = this.canvasHeight / (n2 + 1) * n;
            if (combatant.backRow) {
                combatant.tileX += 20;
                combatant.tileY += this.canvasHeight / (n2 + 1) / 2;
            }
        } else {
            combatant.side = 1;
            //right
            combatant.frame = 4;
            combatant.tileX = this.canvasWidth - 52;
            combatant.tileY = this.canvasHeight / (n2 + 1) * n;
            if (combatant.backRow) {
                combatant.tileX -= 20;
                combatant.tileY += this.canvasHeight / (n2 + 1) / 2;
            }
        }
        combatant.prevX = combatant.tileX;
        combatant.prevY = combatant.tileY;

        return combatant;
    }

    private void paintUnits(final Graphics graphics, final Vector vector) {
        int i = 0;
        while (i < vector.size()) {
            final Npc combatant = (Npc) vector.elementAt(i);
            int posX = combatant.prevX;

            int n = combatant.prevY + 4;

            if (combatant.visible) {
                ResourceImage spriteRenderer = null;
                if (combatant.spriteName != null) {
                    spriteRenderer = Npc.loadResource(combatant.spriteName);
                }
                if (spriteRenderer == null) {
                    ++i;
                    continue;
                }
                spriteRenderer.draw(graphics, combatant, posX, n, GameMain.frameCount);
                if (combatant.dead) {
                    GameMain.canvas.drawIcon(graphics, posX, n - 16, 4);
                }
                if (combatant.side == 0) {
                    posX += combatant.width - 8;
                } else {
                    posX -= combatant.width / 2 + 12;
                }
                int n2 = n - combatant.height / 2;
                // Right-side bars sit 6 px lower. The shift is undone after drawing, so the target
                // marker uses the same height with or without bars.
                if (this.showBars) {
                    if (combatant.side != 0) {
                        n2 += 6;
                    }

                    graphics.setClip(posX, n2, 20, 4);
                    graphics.setColor(16777215);
                    //hp/mp bar background
                    graphics.fillRect(posX, n2, 20, 4);
                    graphics.setColor(16711680);
                    if (combatant.side == 0) {
                        // Bars are 20 px wide, and 1 px covers 5 points, rounded up. Hp 100 fills
                        // the bar, hp 1 shows 1 px and hp 0 shows nothing. The clip cuts anything
                        // past 20 px, and right-side bars grow from the right end.
                        graphics.fillRect(posX, n2, (combatant.hp + 4) / 5, 2);
                    } else {
                        graphics.fillRect(posX + (20 - (combatant.hp + 4) / 5), n2, (combatant.hp + 4) / 5, 2);
                    }
                    graphics.setColor(255);
                    if (combatant.side == 0) {
                        graphics.fillRect(posX, n2 + 2, (combatant.mp + 4) / 5, 2);
                    } else {
                        graphics.fillRect(posX + (20 - (combatant.mp + 4) / 5), n2 + 2, (combatant.mp + 4) / 5, 2);
                    }
                    if (combatant.side != 0) {
                        n2 -= 6;
                    }
                }
                if (combatant.selected) {
                    n2 -= 2;
                    if (combatant.side == 0) {
                        GameMain.canvas.drawIcon(graphics, posX + 10, n2, 5);
                    } else {
                        GameMain.canvas.drawIcon(graphics, posX, n2, 6);
                    }
                }
                //name label
                if (GameMain.playerFilter > 0 || combatant.selected) {
                    int posX2;
                    // The label is centred over the sprite and pulled left so it ends at least 5
                    // px before the right edge.
                    if ((posX2 = combatant.prevX + combatant.width / 2 - combatant.itemWidths[0] / 2) + combatant.itemWidths[0] > GameMain.screenWidth - 5) {
                        posX2 = GameMain.screenWidth - combatant.itemWidths[0] - 5;
                    }
                    final int n3 = combatant.prevY - combatant.height - GameMain.lineHeight;
                    // A black copy 1 px down and right is drawn first as a shadow under the white
                    // text.
                    GameMain.drawText(graphics, posX2 + 1, n3 + 1, combatant.menuItems[0], 0);
                    GameMain.drawText(graphics, posX2, n3, combatant.menuItems[0], 16777215);
                }

            }
            ++i;

        }
    }

    /**
     * Moves the target mark to the next unit that matches mode n, forward if b is true and
     * backward otherwise, wrapping round the list. The current unit is checked last, so it stays
     * chosen when it is the only match. When nothing matches, it returns null and leaves every
     * unit unmarked. The index is stored in a byte, so this assumes fewer than 128 units.
     */
    private Npc findUnit(final int n, final boolean b) {
        Npc combatant = null;
        final int size = this.units.size();
        for (int i = 0; i < size; ++i) {
            ((Npc) this.units.elementAt(i)).selected = false;
        }
        if (b) {
            for (int j = this.targetIndex + 1; j < size; ++j) {
                combatant = (Npc) this.units.elementAt(j);
                if (this.matchesTarget(n, combatant)) {
                    this.targetIndex = (byte) j;
                    combatant.selected = true;
                    return combatant;
                }
            }
            for (int k = 0; k <= this.targetIndex; ++k) {
                combatant = (Npc) this.units.elementAt(k);
                if (this.matchesTarget(n, combatant)) {
                    this.targetIndex = (byte) k;
                    combatant.selected = true;
                    return combatant;
                }
            }
        } else {
            for (int l = this.targetIndex - 1; l >= 0; --l) {
                combatant = (Npc) this.units.elementAt(l);
                if (this.matchesTarget(n, combatant)) {
                    this.targetIndex = (byte) l;
                    combatant.selected = true;
                    return combatant;
                }
            }
            for (int n2 = size - 1; n2 >= this.targetIndex; --n2) {
                combatant = (Npc) this.units.elementAt(n2);
                if (this.matchesTarget(n, combatant)) {
                    this.targetIndex = (byte) n2;
                    combatant.selected = true;
                    return combatant;
                }
            }
        }
        return null;
    }

    /**
     * Mode 0 picks unflagged side-0 units, mode 1 unflagged side-1 units, mode 5 the unit whose id
     * equals targetId, and mode 6 flagged side-0 units. Other modes match nothing.
     */
    private boolean matchesTarget(final int n, final Npc combatant) {

        boolean b = false;
        if (n == 0) {
            if (combatant.side == 0 && !combatant.dead) {
                b = true;
            }
        } else if (n == 1) {
            if (combatant.side == 1 && !combatant.dead) {
                b = true;
            }
        } else if (n == 5) {
            if (combatant.npcId == this.targetId) {
                b = true;
            }
        } else if (n == 6 && combatant.side == 0 && combatant.dead) {
            b = true;
        }
        return b;
    }

    private byte runAction(final Graphics graphics, final ActionCommand battleAction) {
        // Animation data is loaded on the first action and reused for the rest of the fight.
        if (this.animator == null) {
            this.animator = new SpriteSheet(GameMain.readResource("/c/a.a2"), "/c/a.a2");

            this.animator.drawer = new ResourceImage(GameMain.readResource("/c/9.chj"), "/c/9.ch");
        }
        if (GameMain.frameCount < battleAction.time) {
            return 0;
        }
        // Ticks elapsed since the action began; each kind below times its steps from this.
        final int n = GameMain.frameCount - battleAction.time;
        if (battleAction.type == 48) {
            final Npc unitById = this.findUnitById(battleAction.value);
            if (unitById.side == 0) {
                unitById.prevX -= 6;
            } else {
                unitById.prevX += 6;
            }

            // Text and icon fields are set to null once used, so although this runs every frame,
            // each bubble or icon is added only once.
            if (battleAction.sound != null) {
                this.addSpeechBubble(unitById, battleAction);
            }
            if (battleAction.effect != null) {
                this.addShoutBubble(unitById, battleAction);
            }
            if (battleAction.message != null) {
                this.addIconEffect(unitById, battleAction);
            }
            // Before tick 2 the actor is nudged 6 px outward each frame. It is then placed 16 px
            // from home toward the centre, and the action completes.
            if (n >= 2) {
                unitById.prevX = unitById.tileX + (-2 * unitById.side + 1) * 16;
                unitById.prevY = unitById.tileY;
                return 1;
            }
            return 0;
        } else //atk
        if (battleAction.type == 49) {

            final Npc unitById2 = this.findUnitById(battleAction.value);
            final Npc unitById3 = this.findUnitById(battleAction.secondValue);
            // Closes a quarter of the remaining gap each tick. With a 100 px gap that is 25, 18,
            // 14 and 10 px, and then the actor snaps next to the target.
            if (n < 4) {

                unitById2.prevX += (unitById3.prevX - unitById2.prevX) / 4;

                unitById2.prevY += (unitById3.prevY - unitById2.prevY) / 4;
            } else {
                // Stops 4 px short of the target, on the side the actor came from.
                if (unitById2.side == 0) {
                    unitById2.prevX = unitById3.prevX - 4;
                } else {

                    unitById2.prevX = unitById3.prevX + 4;
                }

                unitById2.prevY = unitById3.prevY;
            }

            if (battleAction.message != null) {
                this.addCenterIcon(unitById2, battleAction);
            }


            // From tick 5 the actor goes back to its stepped-forward spot and the action
            // completes.
            if (n > 4) {
                unitById2.prevX = unitById2.tileX + (-2 * unitById2.side + 1) * 16;
                unitById2.prevY = unitById2.tileY;
                return 1;
            }
            return 0;
        } else if (battleAction.type == 50) {
            final Npc unitById4 = this.findUnitById(battleAction.value);
            if (battleAction.message != null) {
                this.addIconEffect(unitById4, battleAction);
            }
            // The speech bubble waits until tick 3, while the shout and icon appear at once. The
            // action completes when play returns a positive value.
            if (n > 2) {
                if (battleAction.sound != null) {
                    this.addSpeechBubble(unitById4, battleAction);
                }
            }
            if (battleAction.effect != null) {
                this.addShoutBubble(unitById4, battleAction);
            }
            if (this.animator.drawFrame(graphics, battleAction.name, unitById4.side, unitById4.prevX, unitById4.prevY, unitById4.prevX, unitById4.prevY, battleAction.time, GameMain.frameCount) > 0) {
                return 1;
            }
            return 0;
        } else if (battleAction.type == 51) {

            final Npc unitById5 = this.findUnitById(battleAction.value);
            int n2 = unitById5.prevX;       // animation start point
            int n3 = unitById5.prevY;
            int posX = 0;
            int posY = 0;
            Npc unitById6 = null;
            // Target -1 aims at the actor's own side edge, 32 px in, and target 0 at the opposite
            // edge; both run at mid-height. Any other target is a unit id, and the path runs from
            // the actor to that unit.
            if (battleAction.secondValue == -1) {

                if (unitById5.side == 0) {
                    posX = 32;
                } else {
                    posX = this.canvasWidth - 32;
                }
                posY = (n3 = this.canvasHeight / 2);
            } else if (battleAction.secondValue == 0) {
                if (unitById5.side == 0) {
                    posX = this.canvasWidth - 32;
                } else {
                    posX = 32;
                }

                posY = (n3 = this.canvasHeight / 2);
            } else {
                unitById6 = this.findUnitById(battleAction.secondValue);
                posX = unitById6.prevX;

                posY = unitById6.prevY;
            }
            if (battleAction.message != null) {
                this.addCenterIcon(unitById5, battleAction);
            }
            if (this.animator.drawFrame(graphics, battleAction.name, unitById5.side, n2, n3, posX, posY, battleAction.time, GameMain.frameCount) > 0) {
                return 1;
            }

            return 0;
        } else {
            if (battleAction.type == 52) {
                final Npc unitById7 = this.findUnitById(battleAction.value);

                unitById7.dead = true;
                return 1;
            }
            if (battleAction.type == 53) {
                final Npc unitById8 = this.findUnitById(battleAction.value);
                unitById8.dead = false;
                return 1;
            }
            if (battleAction.type == 57) {
                // Every unit returns home. Returning 2 empties the whole action queue in paint.
                final int size = this.units.size();
                for (int i = 0; i < size; ++i) {
                    final Npc combatant = (Npc) this.units.elementAt(i);
                    combatant.prevX = combatant.tileX;
                    combatant.prevY = combatant.tileY;
                }
                // Unless the fight has ended, the menu reopens after 6 frames.
                if (!this.fightEnded) {
                    this.delayTicks = 6;
                    this.showBars = true;
                }

                GameMain.sendCommand("eft");
                return 2;
            }
            return 0;
        }
    }

    private void addSpeechBubble(final Npc combatant, final ActionCommand battleAction) {
        // Speech and shout bubbles differ only in bubbleType (2 and 1). Both last 4 and rise 4 px
        // from just above the sprite.
        final FloatingText tmpEffect = new FloatingText();
        tmpEffect.useBitmapText = true;
        tmpEffect.bitmapStyle = 2;

        tmpEffect.bitmapText = battleAction.sound;
        tmpEffect.steps = 4;
        tmpEffect.x = combatant.prevX - 8;
        tmpEffect.y = combatant.prevY - combatant.height - 8;
        tmpEffect.targetY = tmpEffect.y - 4;
        tmpEffect.targetX = tmpEffect.x;
        tmpEffect.moving = 2;
        this.effects.addElement(tmpEffect);
        battleAction.sound = null;
    }

    private void addShoutBubble(final Npc combatant, final ActionCommand battleAction) {
        final FloatingText tmpEffect = new FloatingText();
        tmpEffect.useBitmapText = true;
        tmpEffect.bitmapStyle = 1;
        tmpEffect.bitmapText = battleAction.effect;

        tmpEffect.steps = 4;
        tmpEffect.x = combatant.prevX - 8;
        tmpEffect.y = combatant.prevY - combatant.height - 8;

        tmpEffect.targetY = tmpEffect.y - 4;
        tmpEffect.targetX = tmpEffect.x;
        tmpEffect.moving = 2;
        this.effects.addElement(tmpEffect);

        battleAction.effect = null;
    }

    private void addIconEffect(final Npc combatant, final ActionCommand battleAction) {

        final FloatingText tmpEffect = new FloatingText();
        tmpEffect.text = battleAction.message;
        tmpEffect.computeWidth();
        if (combatant.side == 0) {
            tmpEffect.x = 0;

        } else {
            // The icon sits at the screen edge on the actor's side.
            tmpEffect.x = GameMain.screenWidth - tmpEffect.width;
        }
        tmpEffect.y = combatant.prevY - combatant.height - 12;
        tmpEffect.steps = 4;
        this.effects.addElement(tmpEffect);

        battleAction.message = null;
    }

    private void addCenterIcon(final Npc combatant, final ActionCommand battleAction) {

        final FloatingText tmpEffect = new FloatingText();
        tmpEffect.text = battleAction.message;


        tmpEffect.computeWidth();
        if (combatant.side == 0) {
            // Travels between the thirds of the screen, from the actor's side to the other. At
            // width 240 it moves from 80 to 160.
            tmpEffect.x = this.canvasWidth / 3;
            tmpEffect.targetX = this.canvasWidth / 3 * 2;
        } else {
            tmpEffect.x = this.canvasWidth / 3 * 2;

            tmpEffect.targetX = this.canvasWidth / 3;
        }
        tmpEffect.moving = 3;

        tmpEffect.steps = 4;
        this.effects.addElement(tmpEffect);
        battleAction.message = null;
    }

    private Npc findUnitById(final int n) {
        Npc combatant = null;
        int n2 = 0;
        final int size = this.units.size();
        while (n2 < size) {
            combatant = (Npc) this.units.elementAt(n2);
            if (n == combatant.npcId) {
                return combatant;
            }
            ++n2;
        }
        return null;
    }



    /**
     * Ends the target choice by clearing the mode and every unit's mark. pendingCommand is left as
     * is.
     */
    private void clearSelection() {
        this.actionMode = -1;
        final int size = this.units.size();
        for (int i = 0; i < size; ++i) {
            ((Npc) this.units.elementAt(i)).selected = false;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cp");
    }

    /**
     * Resets the shared background offset to the origin.
     */
    public static void staticSuperCleaningRoutine() {
        imageX = 0;
        imageY = 0;
    }

    static {
        MultiME.classLoaded("cp");
    }
}
