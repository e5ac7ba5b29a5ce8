package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PetBattleMenu2 implements Paintable {
    public Image background;
    public Vector pets;
    public SpriteSheet animPlayer;
    public Vector actions;
    public Vector effects;
    public boolean battleMode;
    public int width;
    public int height;
    public boolean menuActive;
    public byte selectedIndex;
    public byte targetIndex;
    public String pendingAction;
    public int countdown;
    public byte timer;
    public static int originX;
    public static int originY;
    public boolean fightEnded;
    public byte cursor;
    public String skillName;
    public String itemName;
    public String petName;
    public int petCount;
    public int species;

    static {
        MultiME.classLoaded("hr");
    }

    public PetBattleMenu2() {
        this.width = GameMain.screenWidth;
        this.height = GameMain.screenHeight;
        this.pets = new Vector();
        this.actions = new Vector();
        this.effects = new Vector();
        this.selectedIndex = (byte) -1;
        GameMain.chat.panelStack.removeAllElements();
        GameMain.chat.panelMode = 0;
        GameMain.chat.popupPending = false;
    }

    public final int handleKey(int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        }
        int i = keyCode - 48;
        int s = GameMain.keyToAction(keyCode);
        boolean auto = GameMain.autoBattle;
        if (i == 1) {
            GameMain.sendCommand("\u001cf" + String.valueOf(i));
        } else if (i == 7) {
            int j = GameMain.chat.channelNames[0].indexOf(44);
            GameMain.sendCommand("\u001c" + GameMain.chat.channelNames[0].substring(j + 1));
        } else if (i == 3) {
            GameMain.sendCommand("f3");
        } else if (i == 9) {
            GameMain.sendCommand("f9");
            GameMain.autoBattle = !GameMain.autoBattle;
            GameMain.chat.showDialog("<msg>正在" + (GameMain.autoBattle ? "打开" : "关闭") + "自动战斗，请等待");
            if (!GameMain.autoBattle) {
                this.cursor = (byte) -1;
                this.menuActive = false;
            }
        } else if (this.cursor < 0 || auto) {
            if (this.selectedIndex < 0 || auto) {
                return -1000;
            }
            if (s == 8 || keyCode == -6) {
                Npc pet = (Npc) this.pets.elementAt(this.targetIndex);
                GameMain.sendCommand(this.pendingAction + pet.npcId);
                if (this.battleMode) {
                    GameMain.waitState = (byte) 1;
                }
                resetSelection();
                this.menuActive = false;
                GameMain.groupMessages.removeAllElements();
                advanceMenu();
            } else if (s == 1) {
                findPet(this.selectedIndex, false);
            } else if (s == 6) {
                findPet(this.selectedIndex, true);
            } else if (keyCode == -7) {
                this.menuActive = false;
                resetSelection();
                GameMain.commandQueue.addElement(GameMain.groupMessages.peek());
                this.pendingAction = "";
            }
        } else if (s == 1) {
            this.cursor = (byte) (this.cursor - 1);
            if (this.cursor < 0) {
                this.cursor = (byte) 3;
            }
        } else if (s == 6) {
            this.cursor = (byte) (this.cursor + 1);
            if (this.cursor > 3) {
                this.cursor = (byte) 0;
            }
        } else if (s == 8 || keyCode == -6) {
            if (this.battleMode) {
                if (this.cursor == 0) {
                    this.selectedIndex = (byte) 1;
                    this.menuActive = true;
                    this.targetIndex = (byte) 0;
                    this.pendingAction = "peta ";
                    findPet(this.selectedIndex, true);
                } else if (this.cursor == 1) {
                    GameMain.chat.showDialog("<pmg(g:z)>宠物试图使用你的道具，但是没法打开行囊");
                } else if (this.cursor == 2) {
                    if (this.petName == null) {
                        GameMain.chat.showDialog("<pmg(g:z)>你的宠物还没有学会任何技能。");
                    } else {
                        GameMain.chat.buildMenu(this.petName, true);
                    }
                } else {
                    GameMain.sendCommand("pete");
                    GameMain.waitState = (byte) 1;
                    advanceMenu();
                }
                this.cursor = (byte) -1;
            } else if (this.cursor == 0) {
                this.selectedIndex = (byte) 1;
                this.menuActive = true;
                this.targetIndex = (byte) 0;
                this.pendingAction = "attack ";
                findPet(this.selectedIndex, true);
                this.cursor = (byte) -1;
            } else if (this.cursor == 1) {
                if (this.itemName == null) {
                    GameMain.chat.showDialog("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                } else {
                    GameMain.chat.buildMenu(this.itemName, true);
                }
                this.cursor = (byte) -1;
            } else if (this.cursor == 2) {
                if (this.skillName == null) {
                    GameMain.chat.showDialog("<pmg(g:z)>你还没有学会任何技能。");
                } else {
                    GameMain.chat.buildMenu(this.skillName, true);
                }
                this.cursor = (byte) -1;
            } else {
                GameMain.sendCommand("escape");
                if (this.petCount == 0) {
                    GameMain.waitState = (byte) 1;
                }
                advanceMenu();
            }
            GameMain.registerGroup("<r>fmenu", 'a');
        }
        return -1000;
    }

    public final byte processCommands(Vector cmds) {
        int j = 0;
        while (j < cmds.size()) {
            Object obj = cmds.elementAt(j);
            byte result = (byte) 0;
            if (!obj.getClass().isArray()) {
                result = parseCommand((String) obj);
            }
            if (result != 0) {
                // handled commands are consumed; -2 leaves the command for the next screen
                if (cmds.size() > j && result != -2) {
                    cmds.removeElementAt(j);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            j++;
        }
        return 0;
    }

    public final void paint(Graphics g) {
        if (this.timer > (byte) 0 && !GameMain.autoBattle) {
            this.timer = (byte) (this.timer - 1);
            if (this.timer == (byte) 0) {
                this.cursor = (byte) 0;
                this.countdown = 25;
                this.menuActive = true;
                this.timer = (byte) -1;
            }
        }
        g.setClip(0, 0, this.width, this.height);
        g.drawImage(this.background, originX, originY, 20);
        paintPets(g, this.pets);
        byte[] actionDone = new byte[this.actions.size()];
        int i = 0;
        while (i < actionDone.length) {
            ActionCommand cmd = (ActionCommand) this.actions.elementAt(i);
            if (cmd.time > GameMain.frameCount) {
                break;
            }
            actionDone[i] = runAction(g, cmd);
            i++;
        }
        for (int i2 = actionDone.length - 1; i2 >= 0; i2--) {
            if (actionDone[i2] != (byte) 0) {
                if (actionDone[i2] == (byte) 2) {
                    this.actions.removeAllElements();
                    break;
                }
                this.actions.removeElementAt(i2);
            }
        }
        for (int j = this.effects.size() - 1; j >= 0; j--) {
            if (((FloatingText) this.effects.elementAt(j)).draw(g, GameMain.frameCount)) {
                this.effects.removeElementAt(j);
            }
        }
        if (this.countdown >= 0) {
            GameMain.canvas.drawIcon(g, (this.width / 2) - 17, this.height - 16, GameMain.frameCount % 4);
            GameMain.canvas.drawBitmapText(g, this.width / 2, this.height - 13, String.valueOf(this.countdown), 0);
            if (GameMain.frameCount % 7 == 0) {
                this.countdown--;
            }
            if (this.countdown < 0) {
                resetSelection();
            }
        }
        if (this.cursor >= (byte) 0 && this.cursor < (byte) 4 && !GameMain.autoBattle) {
            GameMain.canvas.drawMenuPanel(g, (this.width / 2) - 40, (this.height / 2) - 64);
            GameMain.canvas.drawCursor(g, (this.width / 2) - 30, ((this.height / 2) - 36) + ((this.cursor) * 23), 1);
            GameMain.canvas.drawSoftKeys(g, "确定", null, false);
            if (this.battleMode) {
                GameMain.drawText(g, 0, 0, "选择宠物的动作", 16777215);
            }
        }
        if (this.selectedIndex >= (byte) 0) {
            GameMain.canvas.drawSoftKeys(g, "确定", "返回", false);
        }
    }

    private byte parseCommand(String line) {
        if (line.startsWith("<r>act")) {
            this.menuActive = false;
            GameMain.waitState = (byte) -1;
            this.cursor = (byte) -1;
            this.countdown = -1;
            ActionCommand cmd = new ActionCommand();
            cmd.parse(line, GameMain.frameCount);
            this.actions.addElement(cmd);
            if (this.selectedIndex != (byte) -1) {
                resetSelection();
            }
            return (byte) 1;
        } else if (line.equals("<r>fight")) {
            this.countdown = 25;
            if (!GameMain.autoBattle) {
                this.cursor = (byte) 0;
                this.menuActive = true;
            }
            return (byte) 1;
        } else if (line.startsWith("<r>fmenu")) {
            if (!GameMain.autoBattle) {
                this.cursor = (byte) 0;
                this.menuActive = true;
            }
            GameMain.groupMessages.removeAllElements();
            return (byte) 1;
        } else if (line.startsWith("<r>select")) {
            this.selectedIndex = (byte) (line.charAt(9) - 48);
            if (this.selectedIndex == (byte) 2 || this.selectedIndex == (byte) 3) {
                GameMain.sendCommand(line.substring(11));
                advanceMenu();
            } else {
                this.pendingAction = line.substring(11) + " ";
                this.menuActive = true;
                this.targetIndex = (byte) 0;
                if (findPet(this.selectedIndex, true) == null) {
                    this.cursor = (byte) 0;
                    this.pendingAction = null;
                    GameMain.commandQueue.addElement("<pmg>没有合适的对象");
                }
            }
            return (byte) 1;
        } else if (line.startsWith("<r>step")) {
            Npc n = findPetById(Integer.parseInt(line.substring(8)));
            if (n != null) {
                n.prevX = n.tileX + ((n.side * -2) + 1) * 16;
            }
            return (byte) 1;
        } else if (line.startsWith("<r>lm")) {
            GameMain.canvas.tokenize(line, 6, ",");
            Npc n = findPetById(Integer.parseInt(GameMain.canvas.nextToken()));
            if (n != null) {
                n.hp = Integer.parseInt(GameMain.canvas.nextToken());
                n.mp = Integer.parseInt(GameMain.canvas.nextToken());
            }
            return (byte) 1;
        } else if (line.startsWith("<r>auto")) {
            if (line.charAt(8) == '1') {
                GameMain.autoBattle = true;
                GameMain.chat.handleChatMessage("<msg>开始自动战斗");
                this.cursor = (byte) -1;
                this.selectedIndex = (byte) -1;
            } else {
                GameMain.autoBattle = false;
                GameMain.chat.handleChatMessage("<msg>自动战斗已经关闭");
            }
            return (byte) 1;
        } else if (line.startsWith("<r>walk") || line.startsWith("<r>follow")) {
            GameMain.currentScreen = new GameMap();
            System.gc();
            return (byte) -2;
        } else if (line.startsWith("<r>person")) {
            this.pets.addElement(parsePet(line));
            return (byte) 1;
        } else if (line.startsWith("<r>skill")) {
            if (line.length() < 10) {
                this.skillName = null;
            } else {
                this.skillName = line.substring(9);
            }
            return (byte) 1;
        } else if (line.startsWith("<r>item")) {
            if (line.length() < 9) {
                this.itemName = null;
            } else {
                this.itemName = line.substring(8);
            }
            return (byte) 1;
        } else if (line.startsWith("<r>ownpet")) {
            this.petCount = line.charAt(9) - 48;
            return (byte) 1;
        } else if (line.startsWith("<r>pets")) {
            if (line.length() < 8) {
                this.petName = null;
            } else {
                this.petName = line.substring(7);
            }
            return (byte) 1;
        } else {
            if (line.startsWith("<r>endfight")) {
                this.fightEnded = true;
            }
            return (byte) 0;
        }
    }

    private void advanceMenu() {
        if (this.battleMode) {
            this.battleMode = false;
        } else if (this.petCount > 0) {
            this.battleMode = true;
            this.pendingAction = null;
            this.cursor = (byte) 0;
        } else {
            GameMain.waitState = (byte) 1;
        }
    }

    private Npc parsePet(String s) {
        Npc n = new Npc();
        n.visible = true;
        GameMain.canvas.tokenize(s, 15, ",");
        n.menuItems[0] = GameMain.canvas.nextToken();
        n.itemWidths[0] = GameMain.font.stringWidth(n.menuItems[0]);
        n.spriteName = GameMain.canvas.nextToken();
        n.npcId = (short) Integer.parseInt(GameMain.canvas.nextToken());
        n.hp = Integer.parseInt(GameMain.canvas.nextToken());
        n.mp = Integer.parseInt(GameMain.canvas.nextToken());
        n.dead = "1".equals(GameMain.canvas.nextToken());
        n.itemColors[0] = 16777215;
        if (n.menuItems[0].startsWith(":")) {
            n.menuItems[0] = n.menuItems[0].substring(1);
            n.backRow = true;
        }
        int position = s.charAt(12) - 48;
        int count = s.charAt(11) - 48;
        if (s.charAt(10) == '0') {
            n.side = (byte) 0;
            n.frame = (byte) 6;
            n.tileX = 42;
            n.tileY = (this.height / (count + 1)) * position;
            if (n.backRow) {
                n.tileX += 20;
                n.tileY += (this.height / (count + 1)) / 2;
            }
        } else {
            n.side = (byte) 1;
            n.frame = (byte) 4;
            n.tileX = this.width - 52;
            n.tileY = (this.height / (count + 1)) * position;
            if (n.backRow) {
                n.tileX -= 20;
                n.tileY += (this.height / (count + 1)) / 2;
            }
        }
        n.prevX = n.tileX;
        n.prevY = n.tileY;
        return n;
    }

    private void paintPets(Graphics g, Vector entities) {
        int i = 0;
        while (i < entities.size()) {
            int x;
            int y;
            int start;
            Npc pet = (Npc) entities.elementAt(i);
            x = pet.prevX;
            y = pet.prevY + 4;
            if (pet.visible) {
                ResourceImage img = null;
                if (pet.spriteName != null) {
                    img = Npc.loadResource(pet.spriteName);
                }
                if (img == null) {
                    i++;
                    continue;
                }
                img.draw(g, pet, x, y, GameMain.frameCount);
                if (pet.dead) {
                    GameMain.canvas.drawIcon(g, x, y - 16, 4);
                }
                if (pet.side == (byte) 0) {
                    x += pet.width - 8;
                } else {
                    x -= (pet.width / 2) + 12;
                }
                start = y - (pet.height / 2);
                if (this.menuActive) {
                    if (pet.side != (byte) 0) {
                        start += 6;
                    }
                    g.setClip(x, start, 20, 4);
                    g.setColor(16777215);
                    g.fillRect(x, start, 20, 4);
                    g.setColor(16711680);
                    if (pet.side == (byte) 0) {
                        g.fillRect(x, start, (pet.hp + 4) / 5, 2);
                    } else {
                        g.fillRect(x + (20 - ((pet.hp + 4) / 5)), start, (pet.hp + 4) / 5, 2);
                    }
                    g.setColor(255);
                    if (pet.side == (byte) 0) {
                        g.fillRect(x, start + 2, (pet.mp + 4) / 5, 2);
                    } else {
                        g.fillRect(x + (20 - ((pet.mp + 4) / 5)), start + 2, (pet.mp + 4) / 5, 2);
                    }
                    if (pet.side != (byte) 0) {
                        start -= 6;
                    }
                }
                if (pet.selected) {
                    start -= 2;
                    if (pet.side == (byte) 0) {
                        GameMain.canvas.drawIcon(g, x + 10, start, 5);
                    } else {
                        GameMain.canvas.drawIcon(g, x, start, 6);
                    }
                }
                if (GameMain.playerFilter > 0 || pet.selected) {
                    start = (pet.prevX + (pet.width / 2)) - (pet.itemWidths[0] / 2);
                    if (start + pet.itemWidths[0] > GameMain.screenWidth - 5) {
                        start = (GameMain.screenWidth - pet.itemWidths[0]) - 5;
                    }
                    y = (pet.prevY - pet.height) - GameMain.lineHeight;
                    GameMain.drawText(g, start + 1, y + 1, pet.menuItems[0], 0);
                    GameMain.drawText(g, start, y, pet.menuItems[0], 16777215);
                }
            }
            i++;
        }
    }

    private Npc findPet(int type, boolean forward) {
        Npc n = null;
        int size = this.pets.size();
        for (int i = 0; i < size; i++) {
            n = (Npc) this.pets.elementAt(i);
            n.selected = false;
        }
        int i2;
        if (forward) {
            for (i2 = this.targetIndex + 1; i2 < size; i2++) {
                n = (Npc) this.pets.elementAt(i2);
                if (matchesPet(type, n)) {
                    this.targetIndex = (byte) i2;
                    n.selected = true;
                    return n;
                }
            }
            for (i2 = 0; i2 <= this.targetIndex; i2++) {
                n = (Npc) this.pets.elementAt(i2);
                if (matchesPet(type, n)) {
                    this.targetIndex = (byte) i2;
                    n.selected = true;
                    return n;
                }
            }
        } else {
            for (i2 = this.targetIndex - 1; i2 >= 0; i2--) {
                n = (Npc) this.pets.elementAt(i2);
                if (matchesPet(type, n)) {
                    this.targetIndex = (byte) i2;
                    n.selected = true;
                    return n;
                }
            }
            for (i2 = size - 1; i2 >= this.targetIndex; i2--) {
                n = (Npc) this.pets.elementAt(i2);
                if (matchesPet(type, n)) {
                    this.targetIndex = (byte) i2;
                    n.selected = true;
                    return n;
                }
            }
        }
        return null;
    }

    private boolean matchesPet(int type, Npc n) {
        if (type == 0) {
            if (n.side == (byte) 0 && !n.dead) {
                return true;
            }
        } else if (type == 1) {
            if (n.side == (byte) 1 && !n.dead) {
                return true;
            }
        } else if (type == 5) {
            if (n.npcId == this.species) {
                return true;
            }
        } else if (type == 6 && n.side == (byte) 0 && n.dead) {
            return true;
        }
        return false;
    }

    private byte runAction(Graphics g, ActionCommand cmd) {
        int t;
        if (this.animPlayer == null) {
            this.animPlayer = new SpriteSheet(GameMain.readResource("/c/a.a2"), "/c/a.a2");
            this.animPlayer.drawer = new ResourceImage(GameMain.readResource("/c/9.chj"), "/c/9.ch");
        }
        if (GameMain.frameCount >= cmd.time) {
            t = GameMain.frameCount - cmd.time;
            Npc actor;
            if (cmd.type == 48) {
                actor = findPetById(cmd.value);
                if (actor.side == (byte) 0) {
                    actor.prevX -= 6;
                } else {
                    actor.prevX += 6;
                }
                if (cmd.sound != null) {
                    addSpeechBubble(actor, cmd);
                }
                if (cmd.effect != null) {
                    addIconEffect(actor, cmd);
                }
                if (cmd.message != null) {
                    addStatusBubble(actor, cmd);
                }
                if (t >= 2) {
                    actor.prevX = actor.tileX + (((actor.side * -2) + 1) * 16);
                    actor.prevY = actor.tileY;
                    return (byte) 1;
                }
            } else if (cmd.type == 49) {
                actor = findPetById(cmd.value);
                Npc target = findPetById(cmd.secondValue);
                if (t < 4) {
                    actor.prevX += (target.prevX - actor.prevX) / 4;
                    actor.prevY += (target.prevY - actor.prevY) / 4;
                } else {
                    if (actor.side == (byte) 0) {
                        actor.prevX = target.prevX - 4;
                    } else {
                        actor.prevX = target.prevX + 4;
                    }
                    actor.prevY = target.prevY;
                }
                if (cmd.message != null) {
                    addSplitBubble(actor, cmd);
                }
                if (t > 4) {
                    actor.prevX = actor.tileX + (((actor.side * -2) + 1) * 16);
                    actor.prevY = actor.tileY;
                    return (byte) 1;
                }
            } else if (cmd.type == 50) {
                actor = findPetById(cmd.value);
                if (cmd.message != null) {
                    addStatusBubble(actor, cmd);
                }
                if (t > 2 && cmd.sound != null) {
                    addSpeechBubble(actor, cmd);
                }
                if (cmd.effect != null) {
                    addIconEffect(actor, cmd);
                }
                if (this.animPlayer.drawFrame(g, cmd.name, actor.side, actor.prevX, actor.prevY, actor.prevX, actor.prevY, cmd.time, GameMain.frameCount) > 0) {
                    return (byte) 1;
                }
            } else if (cmd.type == 51) {
                actor = findPetById(cmd.value);
                int originX = actor.prevX;
                int originY = actor.prevY;
                int targetX;
                int targetY;
                if (cmd.secondValue == -1) {
                    if (actor.side == (byte) 0) {
                        targetX = 32;
                    } else {
                        targetX = this.width - 32;
                    }
                    targetY = originY = this.height / 2;
                } else if (cmd.secondValue == 0) {
                    if (actor.side == (byte) 0) {
                        targetX = this.width - 32;
                    } else {
                        targetX = 32;
                    }
                    targetY = originY = this.height / 2;
                } else {
                    Npc target = findPetById(cmd.secondValue);
                    targetX = target.prevX;
                    targetY = target.prevY;
                }
                if (cmd.message != null) {
                    addSplitBubble(actor, cmd);
                }
                if (this.animPlayer.drawFrame(g, cmd.name, actor.side, originX, originY, targetX, targetY, cmd.time, GameMain.frameCount) > 0) {
                    return (byte) 1;
                }
            } else if (cmd.type == '4') {
                actor = findPetById(cmd.value);
                actor.dead = true;
                return (byte) 1;
            } else if (cmd.type == '5') {
                actor = findPetById(cmd.value);
                actor.dead = false;
                return (byte) 1;
            } else if (cmd.type == '9') {
                int size = this.pets.size();
                for (int i = 0; i < size; i++) {
                    actor = (Npc) this.pets.elementAt(i);
                    actor.prevX = actor.tileX;
                    actor.prevY = actor.tileY;
                }
                if (!this.fightEnded) {
                    this.timer = (byte) 6;
                    this.menuActive = true;
                }
                GameMain.sendCommand("eft");
                return (byte) 2;
            }
        }
        return (byte) 0;
    }

    private void addSpeechBubble(Npc actor, ActionCommand cmd) {
        FloatingText b = new FloatingText();
        b.useBitmapText = true;
        b.bitmapStyle = (byte) 2;
        b.bitmapText = cmd.sound;
        b.steps = 4;
        b.x = actor.prevX - 8;
        b.y = (actor.prevY - actor.height) - 8;
        b.targetY = b.y - 4;
        b.targetX = b.x;
        b.moving = (byte) 2;
        this.effects.addElement(b);
        cmd.sound = null;
    }

    private void addIconEffect(Npc actor, ActionCommand cmd) {
        FloatingText b = new FloatingText();
        b.useBitmapText = true;
        b.bitmapStyle = (byte) 1;
        b.bitmapText = cmd.effect;
        b.steps = 4;
        b.x = actor.prevX - 8;
        b.y = (actor.prevY - actor.height) - 8;
        b.targetY = b.y - 4;
        b.targetX = b.x;
        b.moving = (byte) 2;
        this.effects.addElement(b);
        cmd.effect = null;
    }

    private void addStatusBubble(Npc actor, ActionCommand cmd) {
        FloatingText b = new FloatingText();
        b.text = cmd.message;
        b.computeWidth();
        if (actor.side == (byte) 0) {
            b.x = 0;
        } else {
            b.x = GameMain.screenWidth - b.width;
        }
        b.y = (actor.prevY - actor.height) - 12;
        b.steps = 4;
        this.effects.addElement(b);
        cmd.message = null;
    }

    private void addSplitBubble(Npc actor, ActionCommand cmd) {
        FloatingText b = new FloatingText();
        b.text = cmd.message;
        b.computeWidth();
        if (actor.side == (byte) 0) {
            b.x = this.width / 3;
            b.targetX = (this.width / 3) * 2;
        } else {
            b.x = (this.width / 3) * 2;
            b.targetX = this.width / 3;
        }
        b.moving = (byte) 3;
        b.steps = 4;
        this.effects.addElement(b);
        cmd.message = null;
    }

    private Npc findPetById(int id) {
        Npc n = null;
        int size = this.pets.size();
        for (int i = 0; i < size; i++) {
            n = (Npc) this.pets.elementAt(i);
            if (id == n.npcId) {
                return n;
            }
        }
        return null;
    }

    private void resetSelection() {
        this.selectedIndex = (byte) -1;
        Npc n = null;
        int size = this.pets.size();
        for (int i = 0; i < size; i++) {
            n = (Npc) this.pets.elementAt(i);
            n.selected = false;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hr");
    }

    public static void staticSuperCleaningRoutine() {
        originX = 0;
        originY = 0;
    }
}
