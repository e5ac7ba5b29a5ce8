package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleMenu implements Screen {
	public int screenWidth;
	public int screenHeight;
	public Vector actors;
	public byte targetIndex;
	public byte menuCursor;
	public boolean showHpBars;
	public Image backgroundImage;
	public static int offsetX;
	public static int offsetY;
	public int countdown;
	public byte actionState;
	public String actionPrefix;
	public SpriteSheet sprites;
	public Vector pendingActions;
	public Vector effects;
	public byte hitDelay;
	public String skillName;
	public String petSkill;
	public String itemName;
	public boolean fightEnded;
	public int ownPetCount;
	public boolean isPetMode;
	public int pickId;

	static {
		MultiME.classLoaded("dw");
	}

	public BattleMenu() {
		screenWidth = GameEngine.screenWidth;
		screenHeight = GameEngine.screenHeight;
		actors = new Vector();
		pendingActions = new Vector();
		effects = new Vector();
		actionState = (byte)-1;
		// A new battle starts with an empty, hidden message panel.
		GameEngine.messagePanel.messages.removeAllElements();
		GameEngine.messagePanel.scrollOffset = 0;
		GameEngine.messagePanel.visible = false;
	}

	public final int handleKey(int keyCode) {
		if (keyCode == -1000) return -1000;
		// Digit keys map to 0-9 here. These shortcuts are checked before menu navigation, so they
		// work even while the menu is closed.
		int action = keyCode - 48;
		int keyAction = GameEngine.getGameAction(keyCode);
		boolean isAutoFight = GameEngine.autoFight;
		if (action == 1) {
			GameEngine.sendCommand(new StringBuffer().append("\u001cf").append(String.valueOf(action)).toString());
		} else if (action == 7) {
			// With no comma, indexOf gives -1 and the whole shortcut string is sent.
			int firstComma = GameEngine.messagePanel.shortcuts[0].indexOf(44);
			GameEngine.sendCommand(new StringBuffer().append("\u001c").append(GameEngine.messagePanel.shortcuts[0].substring(firstComma + 1)).toString());
		} else if (action == 3) {
			GameEngine.sendCommand("f3");
		} else if (action == 9) {
			GameEngine.sendCommand("f9");
			GameEngine.autoFight = !GameEngine.autoFight;
			GameEngine.messagePanel.showMessage(new StringBuffer().append("<msg>\u6b63\u5728").append(GameEngine.autoFight ? "\u6253\u5f00" : "\u5173\u95ed").append("\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85").toString());
			if (!GameEngine.autoFight) {
				menuCursor = (byte)-1;
				showHpBars = false;
			}
		} else if (menuCursor >= 0 && !isAutoFight) {
			if (keyAction == 1) {
				if (--menuCursor < 0) menuCursor = (byte)3;
			} else if (keyAction == 6) {
				if (++menuCursor > 3) menuCursor = (byte)0;
			} else if (keyAction == 8 || keyCode == -6) {
				if (isPetMode) { // actions for pet
					if (menuCursor == 0) {
						actionState = (byte)1;
						showHpBars = true;
						targetIndex = 0;
						actionPrefix = "peta ";
						selectActor(actionState, true);
					} else if (menuCursor == 1) {
						GameEngine.messagePanel.showMessage("<pmg(g:z)>\u5ba0\u7269\u8bd5\u56fe\u4f7f\u7528\u4f60\u7684\u9053\u5177\uff0c\u4f46\u662f\u6ca1\u6cd5\u6253\u5f00\u884c\u56ca");
					} else if (menuCursor == 2) {
						if (petSkill == null) {
							GameEngine.messagePanel.showMessage("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
						} else {
							GameEngine.messagePanel.openList(petSkill, true);
						}
					} else {
						GameEngine.sendCommand("pete");
						GameEngine.state = 1;
					}
					menuCursor = (byte)-1;
				} else {
					if (menuCursor == 0) {
						actionState = (byte)1;
						showHpBars = true;
						targetIndex = 0;
						actionPrefix = "attack ";
						selectActor(actionState, true);
						menuCursor = (byte)-1;
					} else if (menuCursor == 1) {
						if (itemName == null) {
							GameEngine.messagePanel.showMessage("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
						} else {
							GameEngine.messagePanel.openList(itemName, true);
						}
						menuCursor = (byte)-1;
					} else if (menuCursor == 2) {
						if (skillName == null) {
							GameEngine.messagePanel.showMessage("<pmg(g:z)>\u4f60\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
						} else {
							GameEngine.messagePanel.openList(skillName, true);
						}
						menuCursor = (byte)-1;
					} else {
						GameEngine.sendCommand("escape");
						// With pets still to act, the state is left alone, and backOrExit switches
						// to the pet's turn.
						if (ownPetCount == 0) {
							GameEngine.state = 1;
						}
						backOrExit();
					}
				}
				// Queued after every confirm, including the pet branch and escape.
				GameEngine.queueCommand("<r>fmenu", 'a');
			}
		} else if (actionState >= 0 && !isAutoFight) {
			if (keyAction == 8 || keyCode == -6) {
				Actor target = (Actor)actors.elementAt(targetIndex);
				GameEngine.sendCommand(new StringBuffer().append(actionPrefix).append(target.id).toString());
				if (isPetMode) {
					GameEngine.state = 1;
				}
				clearSelection();
				showHpBars = false;
				GameEngine.commandStack.removeAllElements();
				backOrExit();
			} else {
				if (keyAction == 1) {
					selectActor(actionState, false);
				} else if (keyAction == 6) {
					selectActor(actionState, true);
				} else if (keyCode == -7) {
					showHpBars = false;
					clearSelection();
					// Cancelling replays the top of the command stack, which reopens the menu it
					// came from.
					GameEngine.commandQueue.addElement(GameEngine.commandStack.peek());
					actionPrefix = "";
				}
			}
		}
		return -1000;
	}

	public final byte processCommands(Vector commands) {
		byte result = 0;
		Object currentCommand = null;
		// The index only advances when a command is left unhandled (result 0); a handled command
		// is removed, so the next one moves into slot i. Array elements are never handled and are
		// skipped. A negative result stops the scan, and -2 also keeps the command for the next
		// screen.
		for (int i = 0; i < commands.size(); ) {
			currentCommand = commands.elementAt(i);
			result = 0;
			if (!currentCommand.getClass().isArray()) {
				result = handleCommand((String)currentCommand);
			}
			if (result != 0) {
				// -2 leaves the command in place for the next screen
				if (commands.size() > i && result != -2) {
					commands.removeElementAt(i);
				}
				if (result < 0) {
					return result;
				}
			} else {
				i++;
			}
		}
		return 0;
	}

	public final void render(Graphics g) {
		int currentFrame;
		int count;
		if (hitDelay > 0 && !GameEngine.autoFight) {
			// This is armed with 6 by the end-of-round action. When it reaches 0 it reopens the
			// menu with a 25-step countdown, then goes to -1 so it fires only once.
			if (--hitDelay == 0) {
				menuCursor = (byte)0;
				countdown = 25;
				showHpBars = true;
				hitDelay = (byte)-1;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(backgroundImage, offsetX, offsetY, 20);
		drawActors(g, actors);
		byte[] actionStatus = new byte[currentFrame = pendingActions.size()];
		// This stops at the first action whose start frame is still in the future. Later actions
		// keep status 0 and wait, even if their own start frame has passed.
		for (int i = 0; i < currentFrame; i++) {
			BattleAction2 action = (BattleAction2)pendingActions.elementAt(i);
			if (action.startFrame > GameEngine.frame) {
				break;
			}
			actionStatus[i] = runAction(g, action);
		}
		// Removal runs backwards so the indices still to be visited stay valid. Status 2 comes
		// only from the end-of-round action and drops every pending action.
		for (int i = currentFrame - 1; i >= 0; i--) {
			if (actionStatus[i] != 0) {
				if (actionStatus[i] == 2) {
					pendingActions.removeAllElements();
					break;
				}
				pendingActions.removeElementAt(i);
			}
		}
		count = effects.size();
		for (int i = count - 1; i >= 0; i--) {
			BattleEffect2 effect = (BattleEffect2)effects.elementAt(i);
			if (effect.draw(g, GameEngine.frame)) {
				effects.removeElementAt(i);
			}
		}
		if (countdown >= 0) {
			GameEngine.toolkit.drawIcon(g, screenWidth / 2 - 17, screenHeight - 16, GameEngine.frame % 4);
			GameEngine.toolkit.drawNumber(g, screenWidth / 2, screenHeight - 13, String.valueOf(countdown), 0);
			// One step every 7 frames, so a countdown of 25 lasts about 182 frames. When it drops
			// below zero, any target selection is cancelled.
			if (GameEngine.frame % 7 == 0) {
				countdown--;
			}
			if (countdown < 0) {
				clearSelection();
			}
		}
		if (menuCursor >= 0 && menuCursor < 4 && !GameEngine.autoFight) {
			GameEngine.toolkit.drawMenuPanel(g, screenWidth / 2 - 40, screenHeight / 2 - 64);
			GameEngine.toolkit.drawCursor(g, screenWidth / 2 - 30, screenHeight / 2 - 36 + 23 * menuCursor, 1);
			GameEngine.toolkit.drawSoftKeys(g, "\u786e\u5b9a", null, false);
			if (isPetMode) {
				GameEngine.drawString(g, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215);
			}
		}
		if (actionState >= 0) {
			GameEngine.toolkit.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
		}
	}

	private byte handleCommand(String commandString) {
		if (commandString.startsWith("<r>act")) {
			showHpBars = false;
			GameEngine.state = -1;
			menuCursor = (byte)-1;
			// -1 stops the turn timer while actions play.
			countdown = -1;
			BattleAction2 action = new BattleAction2();
			action.parse(commandString, GameEngine.frame);
			pendingActions.addElement(action);
			if (actionState != -1) {
				clearSelection();
			}
			return 1;
		}
		if (commandString.equals("<r>fight")) {
			countdown = 25;
			if (!GameEngine.autoFight) {
				menuCursor = (byte)0;
				showHpBars = true;
			}
			return 1;
		}
		if (commandString.startsWith("<r>fmenu")) {
			if (!GameEngine.autoFight) {
				menuCursor = (byte)0;
				showHpBars = true;
			}
			GameEngine.commandStack.removeAllElements();
			return 1;
		}
		if (commandString.startsWith("<r>select")) {
			// The digit right after the 9-character "<r>select" picks the filter. Index 11 skips
			// that digit and one separator. States 2 and 3 send the command at once, with no
			// target.
			actionState = (byte)(commandString.charAt(9) - 48);
			if (actionState == 2 || actionState == 3) {
				GameEngine.sendCommand(commandString.substring(11));
				backOrExit();
			} else {
				actionPrefix = new StringBuffer().append(commandString.substring(11)).append(" ").toString();
				showHpBars = true;
				targetIndex = 0;
				// If no actor fits the filter, the main menu is reopened and a notice is queued
				// instead.
				if (selectActor(actionState, true) == null) {
					menuCursor = (byte)0;
					actionPrefix = null;
					GameEngine.commandQueue.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
				}
			}
			return 1;
		}
		Actor actor;
		if (commandString.startsWith("<r>step")) {
			actor = findActorById(Integer.parseInt(commandString.substring(8)));
			if (actor != null) {
				// This moves the actor 16 px forward: side 0 gets +16 and side 1 gets -16.
				actor.x = actor.homeX + 16 * (actor.side * -2 + 1);
			}
			return 1;
		}
		if (commandString.startsWith("<r>lm")) {
			GameEngine.toolkit.startTokens(commandString, 6, ",");
			actor = findActorById(Integer.parseInt(GameEngine.toolkit.nextToken()));
			if (actor != null) {
				actor.hp = Integer.parseInt(GameEngine.toolkit.nextToken());
				actor.mp = Integer.parseInt(GameEngine.toolkit.nextToken());
			}
			return 1;
		}
		if (commandString.startsWith("<r>auto")) {
			if (commandString.charAt(8) == '1') {
				GameEngine.autoFight = true;
				GameEngine.messagePanel.addMessage("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
				menuCursor = (byte)-1;
				actionState = (byte)-1;
			} else {
				GameEngine.autoFight = false;
				GameEngine.messagePanel.addMessage("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
			}
			return 1;
		}
		if (commandString.startsWith("<r>walk") || commandString.startsWith("<r>follow")) {
			GameEngine.currentScreen = new GameMap();
			System.gc();
			// The battle screen is replaced before returning -2, so this walk or follow command
			// stays queued and is handled again by the new GameMap.
			return -2;
		}
		if (commandString.startsWith("<r>person")) {
			actors.addElement(parseActor(commandString));
			return 1;
		}
		if (commandString.startsWith("<r>skill")) {
			// A command with nothing after "<r>skill" and its separator clears the skill list.
			if (commandString.length() < 10) {
				skillName = null;
			} else {
				skillName = commandString.substring(9);
			}
			return 1;
		}
		if (commandString.startsWith("<r>item")) {
			if (commandString.length() < 9) {
				itemName = null;
			} else {
				itemName = commandString.substring(8);
			}
			return 1;
		}
		if (commandString.startsWith("<r>ownpet")) {
			// This reads a single digit, so only counts 0-9 are read.
			ownPetCount = commandString.charAt(9) - 48;
			return 1;
		}
		// Unlike skill and item, this substring starts directly after "<r>pets" with no separator
		// skipped.
		if (commandString.startsWith("<r>pets")) {
			if (commandString.length() < 8) {
				petSkill = null;
			} else {
				petSkill = commandString.substring(7);
			}
			return 1;
		}
		// This returns 0, so the endfight command is not consumed and stays in the vector after
		// the scan.
		if (commandString.startsWith("<r>endfight")) {
			fightEnded = true;
		}
		return 0;
	}

	/**
	 * The player's turn is followed by a pet turn when the player owns pets. Finishing the pet
	 * turn switches back to player mode without changing the state.
	 */
	private void backOrExit() {
		if (isPetMode) {
			isPetMode = false;
		} else {
			if (ownPetCount > 0) {
				isPetMode = true;
				actionPrefix = null;
				menuCursor = (byte)0;
			} else {
				GameEngine.state = 1;
			}
		}
	}

	private Actor parseActor(String json) {
		Actor actor = new Actor();
		actor.visible = true;
		GameEngine.toolkit.startTokens(json, 15, ",");
		actor.names[0] = GameEngine.toolkit.nextToken();
		actor.nameWidths[0] = GameEngine.font.stringWidth(actor.names[0]);
		actor.spriteName = GameEngine.toolkit.nextToken();
		actor.id = (short)Integer.parseInt(GameEngine.toolkit.nextToken());
		actor.hp = Integer.parseInt(GameEngine.toolkit.nextToken());
		actor.mp = Integer.parseInt(GameEngine.toolkit.nextToken());
		actor.dead = "1".equals(GameEngine.toolkit.nextToken());
		actor.nameColors[0] = 16777215;
		// A leading ':' marks a back-row actor, and the colon is stripped from the shown name.
		if (actor.names[0].startsWith(":")) {
			actor.names[0] = actor.names[0].substring(1);
			actor.backRow = true;
		}
		// The fixed characters at 10, 11 and 12 hold the side flag, the row count and the slot,
		// and tokens start at 15. Example: with screenHeight 208, maxColumn 3 and column 2, homeY
		// is 208/4*2 = 104. The back row adds 26 to that and moves 20 px away from the centre.
		int column = json.charAt(12) - 48;
		int maxColumn = json.charAt(11) - 48;
		if (json.charAt(10) == '0') {
			actor.side = 0;
			actor.direction = 6;
			actor.homeX = 42;
			actor.homeY = screenHeight / (maxColumn + 1) * column;
			if (actor.backRow) {
				actor.homeX += 20;
				actor.homeY += screenHeight / (maxColumn + 1) / 2;
			}
		} else {
			actor.side = 1;
			actor.direction = 4;
			actor.homeX = screenWidth - 52;
			actor.homeY = screenHeight / (maxColumn + 1) * column;
			if (actor.backRow) {
				actor.homeX -= 20;
				actor.homeY += screenHeight / (maxColumn + 1) / 2;
			}
		}
		actor.x = actor.homeX;
		actor.y = actor.homeY;
		return actor;
	}

	private void drawActors(Graphics graphics, Vector actorList) {
		Sprite profileImage;
		int barX;
		int barY;
		for (int i = 0; i < actorList.size(); i++) {
			Actor actor = (Actor)actorList.elementAt(i);
			int drawX = actor.x;
			int drawY = actor.y + 4;
			if (actor.visible) {
				profileImage = null;
				if (actor.spriteName != null) {
					profileImage = Actor.getSprite(actor.spriteName);
				}
				if (profileImage == null) return;
				profileImage.draw(graphics, actor, drawX, drawY, GameEngine.frame);
				if (actor.dead) {
					GameEngine.toolkit.drawIcon(graphics, drawX, drawY - 16, 4);
				}
				barX = actor.side == 0 ? drawX + (actor.width - 8) : drawX - (actor.width / 2 + 12);
				barY = drawY - actor.height / 2;
				if (showHpBars) {
					if (actor.side != 0) {
						barY += 6;
					}
					graphics.setClip(barX, barY, 20, 4);
					graphics.setColor(16777215);
					graphics.fillRect(barX, barY, 20, 4);
					graphics.setColor(16711680);
					if (actor.side == 0) {
						// The bar is 20 px wide and the fill width rounds up in steps of 5. hp 100
						// fills 20 px and hp 1 fills 1 px. The clip set above keeps larger values
						// within 20 px.
						graphics.fillRect(barX, barY, (actor.hp + 4) / 5, 2);
					} else {
						// Side 1 bars fill from the right edge. They also sit 6 px lower, which is
						// undone below so the selection icon uses the unshifted barY.
						graphics.fillRect(barX + (20 - (actor.hp + 4) / 5), barY, (actor.hp + 4) / 5, 2);
					}
					graphics.setColor(255);
					if (actor.side == 0) {
						graphics.fillRect(barX, barY + 2, (actor.mp + 4) / 5, 2);
					} else {
						graphics.fillRect(barX + (20 - (actor.mp + 4) / 5), barY + 2, (actor.mp + 4) / 5, 2);
					}
					if (actor.side != 0) {
						barY -= 6;
					}
				}
				if (actor.selected) {
					barY -= 2;
					if (actor.side == 0) {
						GameEngine.toolkit.drawIcon(graphics, barX + 10, barY, 5);
					} else {
						GameEngine.toolkit.drawIcon(graphics, barX, barY, 6);
					}
				}
				if (GameEngine.nameMode > 0 || actor.selected) {
					int nameX = actor.x + actor.width / 2 - actor.nameWidths[0] / 2;
					// Names are kept at least 5 px from the right edge. A black copy is drawn 1 px
					// down and right first as a shadow.
					if (nameX + actor.nameWidths[0] > GameEngine.screenWidth - 5) {
						nameX = GameEngine.screenWidth - actor.nameWidths[0] - 5;
					}
					int nameY = actor.y - actor.height - GameEngine.fontHeight;
					GameEngine.drawString(graphics, nameX + 1, nameY + 1, actor.names[0], 0);
					GameEngine.drawString(graphics, nameX, nameY, actor.names[0], 16777215);
				}
			}
		}
	}

	/**
	 * Clears every selection first. A forward search tries the actors after targetIndex, then
	 * wraps to 0 up to and including targetIndex, so the current actor is kept if it is the only
	 * match. Callers reset targetIndex to 0, so index 0 is tried last. If nothing matches, this
	 * returns null with nothing selected and targetIndex unchanged.
	 */
	private Actor selectActor(int type, boolean forward) {
		Actor actor = null;
		int actorCount = actors.size();
		int i;
		for (i = 0; i < actorCount; i++) {
			actor = (Actor)actors.elementAt(i);
			actor.selected = false;
		}
		int searchStart;
		if (forward) {
			for (searchStart = targetIndex + 1; searchStart < actorCount; ++searchStart) {
				actor = (Actor)actors.elementAt(searchStart);
				if (matchesFilter(type, actor)) {
					targetIndex = (byte)searchStart;
					actor.selected = true;
					return actor;
				}
			}
			for (searchStart = 0; searchStart <= targetIndex; ++searchStart) {
				actor = (Actor)actors.elementAt(searchStart);
				if (matchesFilter(type, actor)) {
					targetIndex = (byte)searchStart;
					actor.selected = true;
					return actor;
				}
			}
		} else {
			for (searchStart = targetIndex - 1; searchStart >= 0; searchStart -= 1) {
				actor = (Actor)actors.elementAt(searchStart);
				if (matchesFilter(type, actor)) {
					targetIndex = (byte)searchStart;
					actor.selected = true;
					return actor;
				}
			}
			for (searchStart = actorCount - 1; searchStart >= targetIndex; searchStart -= 1) {
				actor = (Actor)actors.elementAt(searchStart);
				if (matchesFilter(type, actor)) {
					targetIndex = (byte)searchStart;
					actor.selected = true;
					return actor;
				}
			}
		}
		return null;
	}

	/**
	 * 0 is a living side-0 actor, 1 a living side-1 actor, 5 the actor whose id equals pickId, and
	 * 6 a dead side-0 actor. Every other filter matches nothing.
	 */
	private boolean matchesFilter(int filter, Actor actor) {
		if (filter == 0) {
			if (actor.side == 0 && !actor.dead) {
				return true;
			}
		} else {
			if (filter == 1) {
				if (actor.side == 1 && !actor.dead) {
					return true;
				}
			} else {
				if (filter == 5) {
					if (actor.id == pickId) {
						return true;
					}
				} else {
					if (filter == 6) {
						if (actor.side == 0 && actor.dead) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private byte runAction(Graphics g, BattleAction2 action) {
		byte result = 0;
		// The effect sheet is loaded lazily, once, on the first action run.
		if (sprites == null) {
			byte[] spriteSheetData = GameEngine.loadResource("/c/a.a2");
			sprites = new SpriteSheet(spriteSheetData, "/c/a.a2");

			byte[] spriteData = GameEngine.loadResource("/c/9.chj");
			sprites.sprite = new Sprite(spriteData, "/c/9.ch");
		}
		if (GameEngine.frame >= action.startFrame) {
			int progress = GameEngine.frame - action.startFrame;
			if (action.type == '0') {
				Actor actor = findActorById(action.actorId);
				if (actor.side == 0) {
					actor.x = actor.x - 6;
				} else {
					actor.x = actor.x + 6;
				}

				if (action.damageText != null) {
					addSpeechBubble(actor, action);
				}
				if (action.healText != null) {
					addEffectBubble(actor, action);
				}
				if (action.message != null) {
					addTextBubble(actor, action);
				}

				if (progress >= 2) {
					actor.x = actor.homeX + (actor.side * -2 + 1) * 16;
					actor.y = actor.homeY;
					result = 1;
				}
			} else if (action.type == '1') {
				Actor attacker = findActorById(action.actorId);
				Actor target = findActorById(action.targetId);
				if (progress < 4) {
					// For the first 4 frames the attacker closes a quarter of the remaining
					// distance each frame. It then sits 4 px beside the target and returns home 16
					// px forward once progress passes 4.
					attacker.x = attacker.x + (target.x - attacker.x) / 4;
					attacker.y = attacker.y + (target.y - attacker.y) / 4;
				} else {
					if (attacker.side == 0) {
						attacker.x = target.x - 4;
					} else {
						attacker.x = target.x + 4;
					}
					attacker.y = target.y;
				}

				if (action.message != null) {
					addCenterText(attacker, action);
				}
				if (progress > 4) {
					attacker.x = attacker.homeX + (attacker.side * -2 + 1) * 16;
					attacker.y = attacker.homeY;
					result = 1;
				}
			} else if (action.type == '2') {
				Actor actor = findActorById(action.actorId);

				if (action.message != null) {
					addTextBubble(actor, action);
				}
				// Damage numbers for this action type appear only after 2 frames.
				if (progress > 2 && action.damageText != null) {
					addSpeechBubble(actor, action);
				}
				if (action.healText != null) {
					addEffectBubble(actor, action);
				}

				if (sprites.drawEffect(g, action.effectId, actor.side,
											actor.x, actor.y, actor.x,
											actor.y, action.startFrame, GameEngine.frame)
						> 0) {
					result = 1;
				}
			} else if (action.type == '3') {
				Actor attacker = findActorById(action.actorId);
				int sourceX = attacker.x;
				int sourceY = attacker.y;
				int targetX = 0;
				int targetY = 0;
				Actor target = null;
				// A target id of -1 aims at the attacker's own edge and 0 aims at the opposite
				// edge. Both use mid-height, and the source y is aligned with it.
				if (action.targetId == -1) {
					if (attacker.side == 0) {
						targetX = 32;
					} else {
						targetX = screenWidth - 32;
					}
					targetY = screenHeight / 2;
					sourceY = targetY;
				} else if (action.targetId == 0) {
					if (attacker.side == 0) {
						targetX = screenWidth - 32;
					} else {
						targetX = 32;
					}
					targetY = screenHeight / 2;
					sourceY = targetY;
				} else {
					target = findActorById(action.targetId);
					targetX = target.x;
					targetY = target.y;
				}

				if (action.message != null) {
					addCenterText(attacker, action);
				}
				if (sprites.drawEffect(g, action.effectId, attacker.side,
											sourceX, sourceY, targetX, targetY,
											action.startFrame, GameEngine.frame)
						> 0) {
					result = 1;
				}
			} else if (action.type == '4') {
				Actor actor = findActorById(action.actorId);
				actor.dead = true;
				result = 1;
			} else if (action.type == '5') {
				Actor actor = findActorById(action.actorId);
				actor.dead = false;
				result = 1;
			} else if (action.type == '9') {
				int actorCount = actors.size();
				for (int i = 0; i < actorCount; i++) {
					Actor actor = (Actor)actors.elementAt(i);
					actor.x = actor.homeX;
					actor.y = actor.homeY;
				}
				if (!fightEnded) {
					hitDelay = (byte)6;
					showHpBars = true;
				}
				GameEngine.sendCommand("eft");
				// 2 makes render drop every pending action, ending the round's playback.
				result = 2;
			}
		}

		return result;
	}

	private void addSpeechBubble(Actor actor, BattleAction2 action) {
		BattleEffect2 effect = new BattleEffect2();
		effect.isNumber = true;
		effect.style = 2;
		effect.numberText = action.damageText;
		effect.speed = 4;
		effect.x = actor.x - 8;
		effect.y = actor.y - actor.height - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.mode = 2;
		effects.addElement(effect);
		// The text is cleared after use, so an action run on every frame adds this effect only
		// once.
		action.damageText = null;
	}

	private void addEffectBubble(Actor actor, BattleAction2 action) {
		BattleEffect2 effect = new BattleEffect2();
		effect.isNumber = true;
		effect.style = 1;
		effect.numberText = action.healText;
		effect.speed = 4;
		effect.x = actor.x - 8;
		effect.y = actor.y - actor.height - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.mode = 2;
		effects.addElement(effect);
		action.healText = null;
	}

	private void addTextBubble(Actor actor, BattleAction2 action) {
		BattleEffect2 effect = new BattleEffect2();
		effect.text = action.message;
		effect.measure();
		if (actor.side == 0) {
			effect.x = 0;
		} else {
			effect.x = GameEngine.screenWidth - effect.width;
		}
		effect.y = actor.y - actor.height - 12;
		effect.speed = 4;
		effects.addElement(effect);
		action.message = null;
	}

	private void addCenterText(Actor attacker, BattleAction2 action) {
		BattleEffect2 effect = new BattleEffect2();
		effect.text = action.message;
		effect.measure();
		if (attacker.side == 0) {
			effect.x = screenWidth / 3;
			effect.targetX = screenWidth / 3 * 2;
		} else {
			effect.x = screenWidth / 3 * 2;
			effect.targetX = screenWidth / 3;
		}
		effect.mode = 3;
		effect.speed = 4;
		effects.addElement(effect);
		action.message = null;
	}

	private Actor findActorById(int actorId) {
		Actor actor = null;
		int actorCount = actors.size();
		for (int i = 0; i < actorCount; i++) {
			actor = (Actor)actors.elementAt(i);
			if (actorId == actor.id) {
				break;
			}
		}
		return actor;
	}

	private void clearSelection() {
		actionState = (byte)-1;
		Actor actor = null;
		int actorCount = actors.size();
		for (int i = 0; i < actorCount; i++) {
			actor = (Actor)actors.elementAt(i);
			actor.selected = false;
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dw");
	}

	/**
	 * Resets the background offsets that all instances share.
	 */
	public static void staticSuperCleaningRoutine() {
		offsetX = 0;
		offsetY = 0;
	}

}
