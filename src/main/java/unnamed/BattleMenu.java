/*
 * Runs one battle screen: it turns server command strings into actors, timed animation actions and
 * menu data, turns key presses into chosen actions and targets, and draws the scene each frame.
 * processCommands passes each text command to handleCommand, which builds actors with parseActor,
 * queues ActionCommand objects or sets the menu state. paint then plays the due actions through
 * runAction, which moves actors and spawns FloatingText effects, and it draws the menus.
 * menuCursor, actionState and isPetMode are the shared state: a cursor of 0 or more opens the
 * four-row menu, an actionState of 0 or more means a target is being picked, and endTurn hands the
 * choice to the pet when ownPetCount is above zero.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleMenu implements Paintable {
	public int screenWidth;
	public int screenHeight;
	public Vector actors;
	/**
	 * Index into actors of the current target; selectActor searches onward from it and rewrites it
	 * when it finds a match.
	 */
	public byte targetIndex;
	/**
	 * -1 hides the action menu; 0 to 3 is the highlighted row, and UP and DOWN wrap within that
	 * range.
	 */
	public byte menuCursor;
	public boolean showHpBars;
	public Image backgroundImage;
	/**
	 * Position of the background image, shared by all instances; staticSuperCleaningRoutine resets
	 * it to 0.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Number drawn at the bottom centre; paint lowers it once every 7 frames, -1 hides it, and
	 * dropping below zero clears any target selection.
	 */
	public int countdown;
	/**
	 * -1 when no target is being picked, otherwise the filter code passed to matchesFilter (0 own
	 * living, 1 other side living, 5 pickId, 6 own dead).
	 */
	public byte actionState;
	/**
	 * Command text to which the chosen target's npcId is appended, such as "attack " or "peta ".
	 */
	public String actionPrefix;
	public SpriteSheet sprites;
	/**
	 * ActionCommand objects in arrival order; paint plays them once GameMain.frameCount reaches
	 * their time.
	 */
	public Vector pendingActions;
	/**
	 * FloatingText objects drawn every frame and removed when their draw call returns true.
	 */
	public Vector effects;
	/**
	 * Frames left before the menu reopens after a round; runAction sets it to 6 and paint sets it
	 * to -1 once it is spent.
	 */
	public byte menuDelay;
	/**
	 * The three menu strings are kept as received and passed to chat.buildMenu; null means the
	 * server sent nothing after the prefix.
	 */
	public String skillMenu;
	public String petSkillMenu;
	public String itemMenu;
	public boolean fightEnded;
	/**
	 * Single digit from "<r>ownpet"; above zero, endTurn gives the pet its own turn after the
	 * player's.
	 */
	public int ownPetCount;
	public boolean isPetMode;
	/**
	 * npcId that filter 5 matches; no method here assigns it.
	 */
	public int pickId;

	static {
		MultiME.classLoaded("dw");
	}

	/**
	 * Copies the screen size, starts with no target selection and empties the chat panel stack, so
	 * no leftover panel covers the battle.
	 */
	public BattleMenu() {
		screenWidth = GameMain.screenWidth;
		screenHeight = GameMain.screenHeight;
		actors = new Vector();
		pendingActions = new Vector();
		effects = new Vector();
		actionState = -1;
		GameMain.chat.panelStack.removeAllElements();
		GameMain.chat.panelMode = 0;
		GameMain.chat.popupPending = false;
	}

	/**
	 * Every path returns -1000. Digit keys 1, 7, 3 and 9 send commands whatever the menu state;
	 * other keys act only while the menu or target selection is open and auto battle is off.
	 * Example: pressing 9 gives keyCode - KEY_NUM0 = 9.
	 */
	public final int handleKey(int keyCode) {
		if (keyCode == -1000) return -1000;
		int digit = keyCode - Canvas.KEY_NUM0;
		int keyAction = GameMain.keyToAction(keyCode);
		boolean isAutoFight = GameMain.autoBattle;
		if (digit == 1) {
			GameMain.sendCommand(new StringBuffer().append("\u001cf").append(String.valueOf(digit)).toString());
		} else if (digit == 7) {
			// 44 is the comma; only the text after the first comma of the first channel name is
			// sent.
			int firstComma = GameMain.chat.channelNames[0].indexOf(44);
			GameMain.sendCommand(new StringBuffer().append("\u001c").append(GameMain.chat.channelNames[0].substring(firstComma + 1)).toString());
		} else if (digit == 3) {
			GameMain.sendCommand("f3");
		} else if (digit == 9) {
			GameMain.sendCommand("f9");
			// The flag is toggled locally at once as well as on the server; turning it off also
			// closes the menu and hides the bars.
			GameMain.autoBattle = !GameMain.autoBattle;
			GameMain.chat.showDialog(new StringBuffer().append("<msg>\u6b63\u5728").append(GameMain.autoBattle ? "\u6253\u5f00" : "\u5173\u95ed").append("\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85").toString());
			if (!GameMain.autoBattle) {
				menuCursor = -1;
				showHpBars = false;
			}
		} else if (menuCursor >= 0 && !isAutoFight) {
			if (keyAction == Canvas.UP) {
				// Wraps: UP on row 0 gives -1, which becomes 3.
				if (--menuCursor < 0) menuCursor = 3;
			} else if (keyAction == Canvas.DOWN) {
				if (++menuCursor > 3) menuCursor = 0;
			} else if (keyAction == Canvas.FIRE || keyCode == -6) {
				// In pet mode row 0 starts targeting with filter 1 and prefix "peta ", row 1 only
				// shows a message, row 2 opens the pet skill menu, and row 3 sends "pete" and ends
				// the pet's turn.
				if (isPetMode) { // actions for pet
					if (menuCursor == 0) {
						actionState = 1;
						showHpBars = true;
						targetIndex = 0;
						actionPrefix = "peta ";
						// targetIndex is 0, so the forward search checks index 1 onward first and
						// reaches index 0 last.
						selectActor(actionState, true);
					} else if (menuCursor == 1) {
						GameMain.chat.showDialog("<pmg(g:z)>\u5ba0\u7269\u8bd5\u56fe\u4f7f\u7528\u4f60\u7684\u9053\u5177\uff0c\u4f46\u662f\u6ca1\u6cd5\u6253\u5f00\u884c\u56ca");
					} else if (menuCursor == 2) {
						if (petSkillMenu == null) {
							GameMain.chat.showDialog("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
						} else {
							GameMain.chat.buildMenu(petSkillMenu, true);
						}
					} else {
						GameMain.sendCommand("pete");
						// waitState is set here because endTurn, in pet mode, only clears
						// isPetMode.
						GameMain.waitState = 1;
						endTurn();
					}
					// The pet menu closes after any row is confirmed.
					menuCursor = -1;
				} else {
					if (menuCursor == 0) {
						actionState = 1;
						showHpBars = true;
						targetIndex = 0;
						actionPrefix = "attack ";
						selectActor(actionState, true);
						menuCursor = -1;
					} else if (menuCursor == 1) {
						if (itemMenu == null) {
							GameMain.chat.showDialog("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
						} else {
							GameMain.chat.buildMenu(itemMenu, true);
						}
						menuCursor = -1;
					} else if (menuCursor == 2) {
						if (skillMenu == null) {
							GameMain.chat.showDialog("<pmg(g:z)>\u4f60\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
						} else {
							GameMain.chat.buildMenu(skillMenu, true);
						}
						menuCursor = -1;
					} else {
						GameMain.sendCommand("escape");
						// With pets still to act, the state is left alone, and endTurn switches
						// to the pet's turn.
						if (ownPetCount == 0) {
							GameMain.waitState = 1;
						}
						endTurn();
					}
				}
				GameMain.registerGroup("<r>fmenu", 'a');
			}
		} else if (actionState >= 0 && !isAutoFight) {
			if (keyAction == Canvas.FIRE || keyCode == -6) {
				Npc target = (Npc)actors.elementAt(targetIndex);
				GameMain.sendCommand(new StringBuffer().append(actionPrefix).append(target.npcId).toString());
				// Same reason as the pet escape: endTurn will not set waitState for a pet turn.
				if (isPetMode) {
					GameMain.waitState = 1;
				}
				// Selection flags and actionState are cleared before endTurn, so a following pet
				// turn starts with nothing selected.
				clearSelection();
				showHpBars = false;
				GameMain.menuStack.removeAllElements();
				endTurn();
			} else {
				if (keyAction == Canvas.UP) {
					selectActor(actionState, false);
				} else if (keyAction == Canvas.DOWN) {
					selectActor(actionState, true);
				} else if (keyCode == -7) {
					showHpBars = false;
					clearSelection();
					// Cancelling pushes the top of GameMain.menuStack back onto
					// GameMain.commandQueue; the menu stack itself is not emptied here.
					GameMain.commandQueue.addElement(GameMain.menuStack.peek());
					actionPrefix = "";
				}
			}
		}
		return -1000;
	}

	/**
	 * i advances only when a command is left in place, because removing one shifts the next into
	 * the same index. Array elements are skipped and kept. Example: ["<r>fight", "x"]: fight
	 * returns 1 and is removed, "x" returns 0 and stays, and the call returns 0.
	 */
	public final byte processCommands(Vector commands) {
		byte result = 0;
		Object currentCommand = null;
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
				// A negative result stops the loop at once, leaving later commands unprocessed.
				if (result < 0) {
					return result;
				}
			} else {
				i++;
			}
		}
		return 0;
	}

	public final void paint(Graphics g) {
		int actionCount;
		// Counts down the delay set at round end; example: from 6, the sixth paint without auto
		// battle reopens the menu with countdown 25.
		if (menuDelay > 0 && !GameMain.autoBattle) {
			if (--menuDelay == 0) {
				menuCursor = 0;
				countdown = 25;
				showHpBars = true;
				menuDelay = -1;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(backgroundImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
		drawActors(g, actors);
		// actionStatus is indexed like pendingActions. Actions run in order and the loop stops at
		// the first one still in the future, so later actions wait even when they are due; their
		// status stays 0.
		byte[] actionStatus = new byte[actionCount = pendingActions.size()];
		for (int i = 0; i < actionCount; i++) {
			ActionCommand action = (ActionCommand)pendingActions.elementAt(i);
			if (action.time > GameMain.frameCount) {
				break;
			}
			actionStatus[i] = runAction(g, action);
		}
		// Removing from the end keeps lower indices valid; a status of 2 empties the whole list
		// and stops.
		for (int i = actionCount - 1; i >= 0; i--) {
			if (actionStatus[i] != 0) {
				if (actionStatus[i] == 2) {
					pendingActions.removeAllElements();
					break;
				}
				pendingActions.removeElementAt(i);
			}
		}
		// Walks backwards so removing finished effects does not skip any.
		for (int i = effects.size() - 1; i >= 0; i--) {
			FloatingText effect = (FloatingText)effects.elementAt(i);
			if (effect.draw(g, GameMain.frameCount)) {
				effects.removeElementAt(i);
			}
		}
		// Starting at 25 and dropping every 7 frames, the number stays visible for about 175
		// frames.
		if (countdown >= 0) {
			GameMain.canvas.drawIcon(g, screenWidth / 2 - 17, screenHeight - 16, GameMain.frameCount % 4);
			GameMain.canvas.drawBitmapText(g, screenWidth / 2, screenHeight - 13, String.valueOf(countdown), 0);
			if (GameMain.frameCount % 7 == 0) {
				countdown--;
			}
			if (countdown < 0) {
				clearSelection();
			}
		}
		if (menuCursor >= 0 && menuCursor < 4 && !GameMain.autoBattle) {
			GameMain.canvas.drawMenuPanel(g, screenWidth / 2 - 40, screenHeight / 2 - 64);
			// Rows are 23 px apart; example: screenHeight 208 and row 2 put the cursor at 104 - 36
			// + 46 = 114.
			GameMain.canvas.drawCursor(g, screenWidth / 2 - 30, screenHeight / 2 - 36 + 23 * menuCursor, 1);
			GameMain.canvas.drawSoftKeys(g, "\u786e\u5b9a", null, false);
			if (isPetMode) {
				GameMain.drawText(g, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215);
			}
		}
		if (actionState >= 0) {
			GameMain.canvas.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
		}
	}

	/**
	 * Returns 1 when the command is consumed, -2 when the screen is replaced, and 0 otherwise;
	 * "<r>endfight" sets fightEnded but still returns 0, so it stays in the list.
	 */
	private byte handleCommand(String commandString) {
		// A new action closes the menu, hides the bars and the countdown, and is stamped with the
		// current frame, so runAction's progress counts from now.
		if (commandString.startsWith("<r>act")) {
			showHpBars = false;
			GameMain.waitState = -1;
			menuCursor = -1;
			countdown = -1;
			ActionCommand action = new ActionCommand();
			action.parse(commandString, GameMain.frameCount);
			pendingActions.addElement(action);
			if (actionState != -1) {
				clearSelection();
			}
			return 1;
		}
		if (commandString.equals("<r>fight")) {
			countdown = 25;
			if (!GameMain.autoBattle) {
				menuCursor = 0;
				showHpBars = true;
			}
			return 1;
		}
		if (commandString.startsWith("<r>fmenu")) {
			if (!GameMain.autoBattle) {
				menuCursor = 0;
				showHpBars = true;
			}
			GameMain.menuStack.removeAllElements();
			return 1;
		}
		if (commandString.startsWith("<r>select")) {
			// The character right after "<r>select" is the digit, and the text from index 11
			// follows one separator; example: "<r>select1 fire" gives actionState 1 and prefix
			// "fire ".
			actionState = (byte)(commandString.charAt(9) - 48);
			// Modes 2 and 3 need no target: the command is sent as is and the turn ends.
			if (actionState == 2 || actionState == 3) {
				GameMain.sendCommand(commandString.substring(11));
				endTurn();
			} else {
				actionPrefix = new StringBuffer().append(commandString.substring(11)).append(" ").toString();
				showHpBars = true;
				targetIndex = 0;
				// When no actor matches, the menu reopens on row 0 and a message is queued on
				// GameMain.commandQueue.
				if (selectActor(actionState, true) == null) {
					menuCursor = 0;
					actionPrefix = null;
					GameMain.commandQueue.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
				}
			}
			return 1;
		}
		Npc actor;
		if (commandString.startsWith("<r>step")) {
			actor = findActorById(Integer.parseInt(commandString.substring(8)));
			if (actor != null) {
				// Puts the actor 16 px in front of its home tile, toward the centre: +16 for side
				// 0 and -16 for side 1.
				actor.prevX = actor.tileX + 16 * (actor.side * -2 + 1);
			}
			return 1;
		}
		if (commandString.startsWith("<r>lm")) {
			// Tokens start after "<r>lm" and one separator: actor id, then hp, then mp.
			GameMain.canvas.tokenize(commandString, 6, ",");
			actor = findActorById(Integer.parseInt(GameMain.canvas.nextToken()));
			if (actor != null) {
				actor.hp = Integer.parseInt(GameMain.canvas.nextToken());
				actor.mp = Integer.parseInt(GameMain.canvas.nextToken());
			}
			return 1;
		}
		if (commandString.startsWith("<r>auto")) {
			if (commandString.charAt(8) == '1') {
				GameMain.autoBattle = true;
				GameMain.chat.handleChatMessage("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
				menuCursor = -1;
				actionState = -1;
			} else {
				GameMain.autoBattle = false;
				GameMain.chat.handleChatMessage("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
			}
			return 1;
		}
		// Leaving the battle swaps in a new GameMap; -2 keeps this command for that screen.
		if (commandString.startsWith("<r>walk") || commandString.startsWith("<r>follow")) {
			GameMain.currentScreen = new GameMap();
			System.gc();
			return -2;
		}
		if (commandString.startsWith("<r>person")) {
			actors.addElement(parseActor(commandString));
			return 1;
		}
		if (commandString.startsWith("<r>skill")) {
			// "<r>skill" is 8 characters, so anything shorter than 10 has no menu text after the
			// separator.
			if (commandString.length() < 10) {
				skillMenu = null;
			} else {
				skillMenu = commandString.substring(9);
			}
			return 1;
		}
		if (commandString.startsWith("<r>item")) {
			// "<r>item" is 7 characters; the menu text starts at index 8.
			if (commandString.length() < 9) {
				itemMenu = null;
			} else {
				itemMenu = commandString.substring(8);
			}
			return 1;
		}
		if (commandString.startsWith("<r>ownpet")) {
			// Only one digit is read, so the count ranges from 0 to 9.
			ownPetCount = commandString.charAt(9) - 48;
			return 1;
		}
		if (commandString.startsWith("<r>pets")) {
			// Unlike skill and item, the pet menu text starts at index 7 with no separator
			// skipped.
			if (commandString.length() < 8) {
				petSkillMenu = null;
			} else {
				petSkillMenu = commandString.substring(7);
			}
			return 1;
		}
		if (commandString.startsWith("<r>endfight")) {
			fightEnded = true;
		}
		return 0;
	}

	/**
	 * After the player's turn with pets present, it opens the pet menu on row 0; otherwise it sets
	 * waitState to 1. After the pet's turn it only clears isPetMode, so callers set waitState
	 * themselves.
	 */
	private void endTurn() {
		if (isPetMode) {
			isPetMode = false;
		} else {
			if (ownPetCount > 0) {
				isPetMode = true;
				actionPrefix = null;
				menuCursor = 0;
			} else {
				GameMain.waitState = 1;
			}
		}
	}

	/**
	 * Tokens start at index 15: label, sprite name, npcId, hp, mp and a dead flag that is true
	 * only for "1". A leading ":" on the label marks the back row and is stripped.
	 */
	private Npc parseActor(String commandString) {
		Npc actor = new Npc();
		actor.visible = true;
		GameMain.canvas.tokenize(commandString, 15, ",");
		actor.labels[0] = GameMain.canvas.nextToken();
		actor.labelWidths[0] = GameMain.font.stringWidth(actor.labels[0]);
		actor.spriteName = GameMain.canvas.nextToken();
		actor.npcId = (short)Integer.parseInt(GameMain.canvas.nextToken());
		actor.hp = Integer.parseInt(GameMain.canvas.nextToken());
		actor.mp = Integer.parseInt(GameMain.canvas.nextToken());
		actor.dead = "1".equals(GameMain.canvas.nextToken());
		actor.labelColors[0] = 16777215;
		if (actor.labels[0].startsWith(":")) {
			actor.labels[0] = actor.labels[0].substring(1);
			actor.backRow = true;
		}
		// The fixed characters at 10, 11 and 12 hold the side flag, the row count and the slot,
		// and tokens start at 15. Example: with screenHeight 208, rowCount 3 and row 2, tileY
		// is 208/4*2 = 104. The back row adds 26 to that and moves 20 px away from the centre.
		int row = commandString.charAt(12) - 48;
		int rowCount = commandString.charAt(11) - 48;
		// Side 0 stands 42 px from the left edge, side 1 52 px from the right edge; each side has
		// its own frame number.
		if (commandString.charAt(10) == '0') {
			actor.side = 0;
			actor.frame = 6;
			actor.tileX = 42;
			actor.tileY = screenHeight / (rowCount + 1) * row;
			if (actor.backRow) {
				actor.tileX += 20;
				actor.tileY += screenHeight / (rowCount + 1) / 2;
			}
		} else {
			actor.side = 1;
			actor.frame = 4;
			actor.tileX = screenWidth - 52;
			actor.tileY = screenHeight / (rowCount + 1) * row;
			if (actor.backRow) {
				actor.tileX -= 20;
				actor.tileY += screenHeight / (rowCount + 1) / 2;
			}
		}
		// prevX and prevY are the drawn position; the tile fields stay as the home spot that
		// actions return to.
		actor.prevX = actor.tileX;
		actor.prevY = actor.tileY;
		return actor;
	}

	/**
	 * Draws each visible actor with its sprite, a dead marker, optional hp and mp bars, a
	 * selection arrow and a name. Actors whose sprite cannot be loaded are skipped entirely.
	 */
	private void drawActors(Graphics graphics, Vector actorList) {
		ResourceImage sprite;
		int barX;
		int barY;
		for (int i = 0; i < actorList.size(); i++) {
			Npc actor = (Npc)actorList.elementAt(i);
			int drawX = actor.prevX;
			int drawY = actor.prevY + 4;
			if (actor.visible) {
				sprite = null;
				if (actor.spriteName != null) {
					sprite = Npc.loadResource(actor.spriteName);
				}
				if (sprite == null) continue;
				sprite.draw(graphics, actor, drawX, drawY, GameMain.frameCount);
				if (actor.dead) {
					GameMain.canvas.drawIcon(graphics, drawX, drawY - 16, 4);
				}
				// Side 0 bars sit to the right of the sprite, side 1 bars to its left and 6 px
				// lower.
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
						// Bars are 20 px wide and (value + 4) / 5 rounds up; example: hp 100 fills
						// 20 px and hp 1 still shows 1 px. Side 1 bars are right-aligned.
						graphics.fillRect(barX, barY, (actor.hp + 4) / 5, 2);
					} else {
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
						GameMain.canvas.drawIcon(graphics, barX + 10, barY, 5);
					} else {
						GameMain.canvas.drawIcon(graphics, barX, barY, 6);
					}
				}
				// Names show for every actor when GameMain.playerFilter is above 0, otherwise only
				// for the selected one, kept 5 px clear of the right edge.
				if (GameMain.playerFilter > 0 || actor.selected) {
					int nameX = actor.prevX + actor.width / 2 - actor.labelWidths[0] / 2;
					if (nameX + actor.labelWidths[0] > GameMain.screenWidth - 5) {
						nameX = GameMain.screenWidth - actor.labelWidths[0] - 5;
					}
					int nameY = actor.prevY - actor.height - GameMain.lineHeight;
					GameMain.drawText(graphics, nameX + 1, nameY + 1, actor.labels[0], 0);
					GameMain.drawText(graphics, nameX, nameY, actor.labels[0], 16777215);
				}
			}
		}
	}

	/**
	 * Clears every selection flag first, so a null result leaves nothing selected. Forward
	 * searches after targetIndex to the end, then wraps from 0 through targetIndex. Example: five
	 * actors, targetIndex 3, matches at 1 and 3: it checks 4, then 0 and 1, and picks 1. Backward
	 * mirrors this.
	 */
	private Npc selectActor(int filter, boolean forward) {
		Npc actor = null;
		int actorCount = actors.size();
		int i;
		for (i = 0; i < actorCount; i++) {
			actor = (Npc)actors.elementAt(i);
			actor.selected = false;
		}
		int searchStart;
		if (forward) {
			for (searchStart = targetIndex + 1; searchStart < actorCount; ++searchStart) {
				actor = (Npc)actors.elementAt(searchStart);
				if (matchesFilter(filter, actor)) {
					targetIndex = (byte)searchStart;
					actor.selected = true;
					return actor;
				}
			}
			for (searchStart = 0; searchStart <= targetIndex; ++searchStart) {
				actor = (Npc)actors.elementAt(searchStart);
				if (matchesFilter(filter, actor)) {
					targetIndex = (byte)searchStart;
					actor.selected = true;
					return actor;
				}
			}
		} else {
			for (searchStart = targetIndex - 1; searchStart >= 0; searchStart -= 1) {
				actor = (Npc)actors.elementAt(searchStart);
				if (matchesFilter(filter, actor)) {
					targetIndex = (byte)searchStart;
					actor.selected = true;
					return actor;
				}
			}
			for (searchStart = actorCount - 1; searchStart >= targetIndex; searchStart -= 1) {
				actor = (Npc)actors.elementAt(searchStart);
				if (matchesFilter(filter, actor)) {
					targetIndex = (byte)searchStart;
					actor.selected = true;
					return actor;
				}
			}
		}
		return null;
	}

	/**
	 * Any filter other than 0, 1, 5 or 6 matches nothing.
	 */
	private boolean matchesFilter(int filter, Npc actor) {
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
					if (actor.npcId == pickId) {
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

	/**
	 * Returns 0 to keep the action, 1 to remove it and 2 to clear all pending actions; unknown
	 * types return 0 and stay pending. The sprite sheet is loaded on the first call only. progress
	 * is the number of frames since the action's time.
	 */
	private byte runAction(Graphics g, ActionCommand action) {
		byte result = 0;
		if (sprites == null) {
			sprites = new SpriteSheet(GameMain.readResource("/c/a.a2"), "/c/a.a2");

			sprites.drawer = new ResourceImage(GameMain.readResource("/c/9.chj"), "/c/9.ch");
		}
		if (GameMain.frameCount >= action.time) {
			int progress = GameMain.frameCount - action.time;
			// Type '0' shifts the actor 6 px outward each frame and, at progress 2, snaps it back
			// 16 px in front of its home tile.
			if (action.type == '0') {
				Npc actor = findActorById(action.actorId);
				if (actor.side == 0) {
					actor.prevX = actor.prevX - 6;
				} else {
					actor.prevX = actor.prevX + 6;
				}

				// Each add method nulls its field on the action, so a bubble spawns once even
				// though this runs every frame.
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
					actor.prevX = actor.tileX + (actor.side * -2 + 1) * 16;
					actor.prevY = actor.tileY;
					result = 1;
				}
			} else if (action.type == '1') {
				Npc attacker = findActorById(action.actorId);
				Npc target = findActorById(action.targetId);
				// Type '1' closes a quarter of the remaining gap per frame for four frames;
				// example: a gap of 80 moves 20, then 15. It then sits 4 px beside the target and
				// returns once progress passes 4.
				if (progress < 4) {
					attacker.prevX = attacker.prevX + (target.prevX - attacker.prevX) / 4;
					attacker.prevY = attacker.prevY + (target.prevY - attacker.prevY) / 4;
				} else {
					if (attacker.side == 0) {
						attacker.prevX = target.prevX - 4;
					} else {
						attacker.prevX = target.prevX + 4;
					}
					attacker.prevY = target.prevY;
				}

				if (action.message != null) {
					addCenterText(attacker, action);
				}
				if (progress > 4) {
					attacker.prevX = attacker.tileX + (attacker.side * -2 + 1) * 16;
					attacker.prevY = attacker.tileY;
					result = 1;
				}
			} else if (action.type == '2') {
				Npc actor = findActorById(action.actorId);

				if (action.message != null) {
					addTextBubble(actor, action);
				}
				// The sound bubble waits until progress passes 2; the action ends when drawFrame
				// reports a value above 0.
				if (progress > 2 && action.sound != null) {
					addSpeechBubble(actor, action);
				}
				if (action.effect != null) {
					addEffectBubble(actor, action);
				}

				if (sprites.drawFrame(g, action.name, actor.side,
											actor.prevX, actor.prevY, actor.prevX,
											actor.prevY, action.time, GameMain.frameCount)
						> 0) {
					result = 1;
				}
			} else if (action.type == '3') {
				Npc attacker = findActorById(action.actorId);
				int sourceX = attacker.prevX;
				int sourceY = attacker.prevY;
				int targetX = 0;
				int targetY = 0;
				Npc target = null;
				// targetId -1 aims at x 32 from the attacker's own edge and 0 aims at the opposite
				// edge, both at mid height with the source height matched, so the shot travels
				// level.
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
					targetX = target.prevX;
					targetY = target.prevY;
				}

				if (action.message != null) {
					addCenterText(attacker, action);
				}
				if (sprites.drawFrame(g, action.name, attacker.side,
											sourceX, sourceY, targetX, targetY,
											action.time, GameMain.frameCount)
						> 0) {
					result = 1;
				}
			} else if (action.type == '4') {
				Npc actor = findActorById(action.actorId);
				actor.dead = true;
				result = 1;
			} else if (action.type == '5') {
				Npc actor = findActorById(action.actorId);
				actor.dead = false;
				result = 1;
			} else if (action.type == '9') {
				// Type '9' ends the round: everyone returns home, the menu reopens after menuDelay
				// unless the fight is over, and "eft" is sent.
				int actorCount = actors.size();
				for (int i = 0; i < actorCount; i++) {
					Npc actor = (Npc)actors.elementAt(i);
					actor.prevX = actor.tileX;
					actor.prevY = actor.tileY;
				}
				if (!fightEnded) {
					menuDelay = 6;
					showHpBars = true;
				}
				GameMain.sendCommand("eft");
				// 2 makes paint drop every pending action, ending the round's playback.
				result = 2;
			}
		}

		return result;
	}

	/**
	 * Bitmap text in style 2 placed above the actor's head, rising 4 px over 4 steps.
	 */
	private void addSpeechBubble(Npc actor, ActionCommand action) {
		FloatingText effect = new FloatingText();
		effect.useBitmapText = true;
		effect.bitmapStyle = 2;
		effect.bitmapText = action.sound;
		effect.steps = 4;
		effect.x = actor.prevX - 8;
		effect.y = actor.prevY - actor.height - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.moving = 2;
		effects.addElement(effect);
		action.sound = null;
	}

	/**
	 * Same as the speech bubble but in bitmap style 1, taken from action.effect.
	 */
	private void addEffectBubble(Npc actor, ActionCommand action) {
		FloatingText effect = new FloatingText();
		effect.useBitmapText = true;
		effect.bitmapStyle = 1;
		effect.bitmapText = action.effect;
		effect.steps = 4;
		effect.x = actor.prevX - 8;
		effect.y = actor.prevY - actor.height - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.moving = 2;
		effects.addElement(effect);
		action.effect = null;
	}

	/**
	 * Plain text pinned to the left edge for side 0 or flush with the right edge for side 1, just
	 * above the actor.
	 */
	private void addTextBubble(Npc actor, ActionCommand action) {
		FloatingText effect = new FloatingText();
		effect.text = action.message;
		effect.computeWidth();
		if (actor.side == 0) {
			effect.x = 0;
		} else {
			effect.x = GameMain.screenWidth - effect.width;
		}
		effect.y = actor.prevY - actor.height - 12;
		effect.steps = 4;
		effects.addElement(effect);
		action.message = null;
	}

	/**
	 * Text slides between the thirds of the screen, from the attacker's third toward the other
	 * side's.
	 */
	private void addCenterText(Npc attacker, ActionCommand action) {
		FloatingText effect = new FloatingText();
		effect.text = action.message;
		effect.computeWidth();
		if (attacker.side == 0) {
			effect.x = screenWidth / 3;
			effect.targetX = screenWidth / 3 * 2;
		} else {
			effect.x = screenWidth / 3 * 2;
			effect.targetX = screenWidth / 3;
		}
		effect.moving = 3;
		effect.steps = 4;
		effects.addElement(effect);
		action.message = null;
	}

	/**
	 * Linear scan that returns the first actor with this npcId, or null when none matches.
	 */
	private Npc findActorById(int actorId) {
		Npc actor = null;
		int actorCount = actors.size();
		for (int i = 0; i < actorCount; i++) {
			actor = (Npc)actors.elementAt(i);
			if (actorId == actor.npcId) {
				return actor;
			}
		}
		return null;
	}

	/**
	 * Leaves targetIndex unchanged, so the next selectActor search starts from the last target.
	 */
	private void clearSelection() {
		actionState = -1;
		Npc actor = null;
		int actorCount = actors.size();
		for (int i = 0; i < actorCount; i++) {
			actor = (Npc)actors.elementAt(i);
			actor.selected = false;
		}
	}

	/**
	 * Repeats the class-loaded notice from the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dw");
	}

	public static void staticSuperCleaningRoutine() {
		offsetX = 0;
		offsetY = 0;
	}

}
