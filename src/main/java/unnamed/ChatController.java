/*
 * Runs the in-game chat and server-command layer: it keeps a stack of panels (dialogs, menus, the
 * channel log, IM panels), paints them, and routes keys to the top one. processCommands walks a
 * queue of text commands and hands each to dispatchCommand, which branches on the leading tag and
 * either builds panels through the shared option parsers or changes settings, screens and
 * connection state. The parsers read "(key:value)" options between the tag name and the closing
 * '>', and take the displayed text from after it. panelMode moves between normal, channel and IM
 * views on '#'. paint also animates a chat overlay that fades out line by line and a sliding
 * banner for system messages.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.MultiME;

public final class ChatController implements Paintable {
	/**
	 * Panels drawn in order with the last element on top; only that last element receives keys,
	 * and only the last two are painted.
	 */
	public Vector panelStack;
	public Menu quickMsgPanel;
	public Menu channelMenu;
	public Menu chatPanel;

	/**
	 * Receives the "map " commands and the '*' short press while set; cleared by "<pilot>delete".
	 */
	public PilotMap currentPilot;

	/**
	 * Banner texts waiting to be shown by paint, capped at 10 by addBubble, which drops the
	 * oldest.
	 */
	public Vector pendingMessages;
	/**
	 * Banner now sliding. bubbleY runs from minus its height up to zero, bubbleX moves left for
	 * wide text, and bubbleFrame is a phase counter: 0..12 hold, -1 scrolling, -10 and below the
	 * count-down to removal.
	 */
	public RichText currentBubble;
	public int bubbleX;
	public int bubbleY;
	public int bubbleFrame;

	static final int STATE_NORMAL = 0;
	static final int STATE_CHANNEL = 1;
	static final int STATE_IM = 2;
	public byte panelMode = STATE_NORMAL;

	public String menuTarget;
	/**
	 * Frames since the chat overlay started; paint uses it to decide when to drop the overlay's
	 * oldest line.
	 */
	public int bubbleTicks;
	public boolean bubbleActive;
	/**
	 * Set while a non-(i) dialog is shown; showDialog returns 0 while it is set, so later dialog
	 * commands stay in the queue.
	 */
	public boolean popupPending;
	public String titleText;
	public ImController imController;

	public boolean privateChatBlocked = false;
	/**
	 * Repeat counter for a held '*' key; -1 marks that the long press already toggled during this
	 * hold.
	 */
	public volatile int longPressCount;
	public RichText channelHint;
	/**
	 * Raw "<sms" command kept for sendSms, which clears it when done.
	 */
	public String pendingSms;
	public String[] autoConnectHosts = null;
	public char titleChar;

	/**
	 * Maps "channelChar cursor" keys such as "2 5" to "itemId\tplayerId" strings, read by
	 * buildChannelMenu.
	 */
	public Hashtable entrySenders = new Hashtable();

	public boolean isLoggedIn;
	public boolean cursorMode;
	public boolean hasTarget;
	public String targetId;
	public String targetName;
	public int cursorRow;
	/**
	 * Each entry is "label,code"; handleKey sends the part after the comma, prefixed with 0x1c,
	 * when '7' is pressed in channel view. "<channel>" replaces the array.
	 */
	public String[] channelNames = { "\u5168\u90e8,7", "\u5723\u65e8,7s1", "\u4e16\u754c,f1", "\u961f\u4f0d,762",
			"\u5e2e\u6d3e,761", "\u4e70\u5356,763" };
	// 频道状态数据
	public int[] channelScroll;
	/**
	 * Per-channel arrays, allocated once when the first "<channel>" list arrives and sized by that
	 * list; channelRows has one fewer slot than there are channels.
	 */
	public int[] channelEntryCount;
	public int[] channelFirstEntry;
	public Vector[] channelRows;
	public Vector[] channelQueues;
	public int[] channelCursor;

	static {
		MultiME.classLoaded("jb");
	}

	/**
	 * Menu type codes and the negative background codes are passed through to Menu unchanged, so
	 * the three built-in panels differ only in those values.
	 */
	public ChatController() {
		panelStack = new Vector();
		channelMenu = new Menu(5);
		channelMenu.backgroundColor = -3;
		chatPanel = new Menu(6);
		chatPanel.backgroundColor = -3;
		quickMsgPanel = new Menu(7);
		quickMsgPanel.backgroundColor = -2;
		pendingMessages = new Vector();
		imController = new ImController();
	}

	/**
	 * Returns -1000 when the key was consumed; any other value is the key, possibly changed by the
	 * top panel, for the caller to handle.
	 */
	public final int handleKey(int key) {
		// 按键处理
		if (panelMode == STATE_CHANNEL) {
			if (key == '0') {
				selectChannel(true);
			} else if (key == '7') {
				// The selected channel is stored as a digit character, so '3' becomes index 3 in
				// channelNames.
				int channel = channelMenu.selectedKey - '0';
				int comma = channelNames[channel].indexOf(',');
				GameMain.sendCommand("\u001c" + channelNames[channel].substring(comma + 1));
			}
		}

		// A short '*' press toggles the pilot fit, or else cycles playerFilter 0,1,2,3,0. Holding
		// it counts repeats: the counter climbs to 10 and the next repeat flips hidePlayers, then
		// stays at -1 until a fresh press resets it. While players are hidden, a short press is
		// not consumed and falls through to return the key.
		if (key == '*') {
			if (!GameMain.keyRepeating) {
				longPressCount = 0;
				if (!GameMain.hidePlayers) {
					if (currentPilot != null) {
						currentPilot.toggleFit();
					} else {
						GameMain.playerFilter++;
						if (GameMain.playerFilter >= 4) {
							GameMain.playerFilter = 0;
						}
					}
					return -1000;
				}
			} else {
				if (longPressCount == -1) {
					// it toggled already in this press: nothing more until the key is released
				} else if (longPressCount < 10) {
					longPressCount++;
				} else {
					longPressCount = -1;
					GameMain.hidePlayers = !GameMain.hidePlayers;
					if (GameMain.hidePlayers) {
						GameMain.playerFilter = 3;
						GameMain.commandQueue.addElement("<pmg>你已经开启了屏蔽其他玩家功能，再次长按*号键即可看到其他玩家。");
					} else {
						GameMain.playerFilter = 0;
						GameMain.commandQueue.addElement("<pmg>你已经关闭了屏蔽其他玩家功能，再次长按*号键即可屏蔽其他玩家。");
					}
				}
				return key;
			}
		} else {
			// With unread IM, logged in, in normal view and IM idle, '#' opens the unread account;
			// otherwise it cycles the view, unless IM state is 2.
			if (key == '#') {
				if (imController.unreadCount > 0 && isLoggedIn && panelMode == STATE_NORMAL
						&& imController.state == 0) {
					imController.lookMode = true;
					imController.showAccount(true);
					GameMain.commandQueue.addElement("<imAcc " + imController.accountId
							+ " look");
				} else if (imController.state != 2) {
					advanceMode();
					imController.lookMode = false;
				}
				return -1000;
			}

			// Keys reach only the topmost panel; -1000 from it stops further handling.
			if (panelStack.size() > 0) {
				key = ((Paintable) panelStack.lastElement()).handleKey(key);
				if (key == -1000) { // -1000 是一个控制码，表示该功能已经被所使用，其他代码只需返回
					return -1000;
				}
			}
		}
		return key;
	}

	public final void paint(Graphics g) {
		// The chat overlay drops its oldest line at tick 20, then resets the counter to 21
		// whenever it passes 27, so each later line goes every 7 frames (ticks 22 to 28). Removing
		// a line moves top down by that line's height, so the rest stay in place.
		if (bubbleActive && panelMode == STATE_NORMAL) {
			chatPanel.paint(g);
			if (chatPanel.items.size() == 0) {
				bubbleTicks = 0;
				chatPanel.totalHeight = 0;
				bubbleActive = false;
			}
			bubbleTicks++;
			if (bubbleTicks == 20) {
				RichText first = (RichText) chatPanel.items.firstElement();
				chatPanel.totalHeight -= first.height;
				chatPanel.top += first.height;
				chatPanel.items.removeElementAt(0);
			} else if (bubbleTicks > 27) {
				bubbleTicks = 21;
				RichText first = (RichText) chatPanel.items.firstElement();
				chatPanel.totalHeight -= first.height;
				chatPanel.top += first.height;
				chatPanel.items.removeElementAt(0);
			}
		}

		// Channel view draws a bar across the top with the channel hint over it in red (16711680
		// is 0xFF0000).
		if (channelHint != null && panelMode == STATE_CHANNEL) {
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			GameMain.canvas.fillBar(g, 0, 0, GameMain.screenWidth,
					GameMain.lineHeight + 2);
			g.setColor(16711680);
			channelHint.draw(g, 49, 0, 0, 0, 1000,
					channelHint.width > GameMain.screenWidth);
		}

		if (panelStack.size() > 0) {
			int i = 0;
			do {
				if (i >= panelStack.size()) {
					break;
				}
				// Only the two topmost panels are painted, bottom first: with four panels, indices
				// 2 and 3.
				if (i >= panelStack.size() - 2) {
					((Paintable) panelStack.elementAt(i)).paint(g);
				}
				i++;
			} while (true);
		}

		// 系统提示信息滚动条
		if (pendingMessages.size() > 0 && currentBubble == null) {
			// A new banner starts above the screen at minus its height, so it slides in 2 pixels
			// per frame.
			currentBubble = (RichText) pendingMessages.elementAt(0);
			pendingMessages.removeElementAt(0);
			bubbleFrame = 0;
			bubbleY = -currentBubble.height;
			bubbleX = 0;
		}

		if (currentBubble != null) {
			if (bubbleY < 0) {
				bubbleY += 2;
			} else if (bubbleFrame >= 0) {
				// Once down, the banner holds for 13 frames (bubbleFrame 0..12), then enters the
				// scrolling phase at -1.
				bubbleFrame++;
				if (bubbleFrame > 12) {
					bubbleFrame = -1;
				}
			}

			if (bubbleFrame == -1) {
				// Text wider than the screen moves left 8 pixels per frame until its right end
				// fits. Text that already fits goes to -20, which the count-down below passes on
				// the same frame, so it is removed right after the hold.
				if (bubbleX + currentBubble.width > GameMain.screenWidth) {
					bubbleX -= 8;
				} else {
					bubbleFrame = -20;
				}
			}

			GameMain.canvas.fillBar(g, 0, bubbleY, GameMain.screenWidth,
					currentBubble.height); // 背景
			currentBubble.draw(g, 0xFFFFFF, bubbleX, bubbleY, 0,
					GameMain.screenWidth, false);
			// After scrolling ends, the phase is set to -10 and counts down by one per frame, so a
			// scrolled banner stays about 11 more frames before it is cleared at -21.
			if (bubbleFrame <= -10) {
				bubbleFrame--;
				if (bubbleFrame < -20) {
					currentBubble = null;
				}
			} else if (bubbleFrame < 0 && bubbleX + currentBubble.width <= GameMain.screenWidth) {
				bubbleFrame = -10;
			}
		}

		// The title is drawn twice, one pixel apart, as a dark shadow under white text, and
		// shifted below any banner.
		if (titleText != null && panelStack.size() == 0) {
			int offset = currentBubble != null ? currentBubble.height : 0;
			GameMain.drawText(g, 19, offset + 4, titleText, 0);
			GameMain.drawText(g, 18, offset + 3, titleText, 0xFFFFFF);
		}
		// The unread-IM icon blinks, three frames on and three frames off, using frameCount/3.
		if (imController.unreadCount > 0 && imController.state != 1
				&& isLoggedIn && (GameMain.frameCount / 3) % 2 == 0) {
			// 私聊提示图标
			int offset = currentBubble != null ? currentBubble.height : 0;
			GameMain.canvas.drawIcon(g, GameMain.screenWidth - 20, offset, 23);
		}
	}

	/**
	 * 处理消息队列中的消息
	 * 
	 * @param queue
	 *            消息队列
	 * @return 处理结果，小于 0 时中止处理
	 */
	public final byte processCommands(Vector queue) {
		// Entries whose result is nonzero are removed and the index is not advanced, so the next
		// entry slides into the same slot. A zero result leaves the entry for a later pass. A
		// negative result stops the pass at once. Array entries always get 0 and stay.
		int index = 0;
		while (index < queue.size()) {
			Object entry = queue.elementAt(index);
			byte result = 0;
			if (!entry.getClass().isArray()) {
				result = dispatchCommand((String) entry);
			}
			if (result != 0) {
				if (queue.size() > index) {
					queue.removeElementAt(index);
				}
				if (result < 0) {
					return result;
				}
				continue;
			}
			index++;
		}
		return 0;
	}

	/**
	 * 处理单条服务器命令
	 */
	private byte dispatchCommand(String msg) {
		// Return codes: 0 keeps the command queued, 1 consumes it, and negative consumes it and
		// stops the current processCommands pass. "<r>" commands are always left in the queue.
		if (msg.startsWith("<r>")) {
			return 0;
		} else {
			if (msg.startsWith("map ")) {
				// Without a pilot, map commands are consumed and dropped.
				if (currentPilot == null) {
					return 1;
				} else {
					return currentPilot.runCommand(msg);
				}
			}

			if (msg.startsWith("<im")) {
				return imController.handleCommand(msg);
			} else if (msg.startsWith("<msg")) {
				handleChatMessage(msg);
			} else if (msg.startsWith("<cnt>")) {
				GameMain.waitState = -1;
			} else if (msg.startsWith("<pmg")) {
				GameMain.waitState = -1;
				// showDialog returns 0 while a dialog is already up, so the "<pmg" command waits
				// in the queue.
				return showDialog(msg);
			} else if (msg.startsWith("<qmsg")) {
				applyPanelSpec(quickMsgPanel, msg, true);
			} else if (msg.startsWith("<menu")) {
				GameMain.waitState = -1;
				buildMenu(msg, true);
			} else {
				if (msg.startsWith("<pop")) {
					// The character at index 5 is passed to Menu.popToLevel as the level.
					Menu.popToLevel(null, msg.charAt(5));
				} else if (msg.startsWith("<input")) {
					GameMain.waitState = -1;
					parseInputSpec(msg);
				} else if (msg.startsWith("<smg")) {
					addBubble(msg, '1');
				} else if (msg.startsWith("<pilot>")) {
					// Offset 7 is just past "<pilot>"; "menu:" is five characters, so the target
					// starts at index 12.
					if (msg.startsWith("delete", 7)) {
						panelStack.removeElement(currentPilot);
						currentPilot = null;
					} else if (msg.startsWith("menu:", 7)) {
						menuTarget = msg.substring(12);
					}
				} else {
					if (msg.startsWith("<title")) {
						titleText = msg
								.substring(msg.indexOf('>') + 1);
					} else if (msg.startsWith("<clrp")) {
						GameMain.photoCache.remove(msg
								.substring(6));
					} else if (msg.startsWith("<cap>")) {
						// "<cap>" is five characters, so the number must start at index 5; a
						// non-numeric value throws NumberFormatException.
						GameMain.capacity = Integer
								.parseInt(msg.substring(5));
					} else {
						if (msg.startsWith("<note>")) {
							// "<note>" with at most one extra character clears the notes; longer
							// text is split on 0x1d and appended.
							if (msg.length() < 8) {
								GameMain.canvas.notes
										.removeAllElements();
							} else {
								GameMain.canvas.tokenize(msg, 6,
										"\u001d");
								String note;
								while ((note = GameMain.canvas
										.nextToken()) != null) {
									GameMain.canvas.notes
											.addElement(note);
								}
							}
						} else {
							if (msg.startsWith("<cid")) {
								// clientChecksum is the plain sum of the id's character codes, for
								// example "AB" gives 65 + 66 = 131.
								GameMain.clientId = msg
										.substring(5);
								GameMain.clientChecksum = 0;
								int index = 0;
								do {
									if (index >= GameMain.clientId
											.length()) {
										break;
									}
									GameMain.clientChecksum += GameMain.clientId
											.charAt(index);
									index++;
								} while (true);
							} else if (msg.startsWith("<login")) {
								// The payload after index 7 is "server|token". A leading '!'
								// stores the server as a setting. loginTarget keeps only the part
								// after the last '/', so "!h/p/abc|t1" saves "h/p/abc", logs in to
								// "abc" with token "t1", and returns -1 so nothing later in the
								// queue runs this pass.
								String server = msg
										.substring(7);
								String token = null;
								int bar;
								if ((bar = server.indexOf('|')) > 0) {
									token = server
											.substring(bar + 1);
									server = server.substring(0, bar);
								}
								if (server.charAt(0) == '!') {
									server = server.substring(1);
									// 配置服务器地址
									GameMain.putSetting("svr",
											server);
									GameMain.saveSettings();
								}
								GameMain.loginTarget = server
										.substring(server
												.lastIndexOf('/') + 1);
								GameMain.loginToken = token;
								GameMain.gameState = 133;
								GameMain.connect();
								return -1;
							} else if (msg.startsWith("<cover")) {
								titleText = null;
								GameMain.netConnection = null;
								System.gc();
								GameMain.currentScreen = new CoverScreen4();
							} else if (msg.startsWith("<quitgame")) {
								GameMain.netConnection = null;
								GameMain.midlet
										.notifyDestroyed();
							} else if (msg.startsWith("<photo")) {
								new PhotoUploadScreen().startCamera();
							} else if (msg.startsWith("<cache")) {
								// A ':' at or after index 7 stores "key:value" as a setting;
								// without one the rest is sent to the server prefixed with 0x1c.
								int colon = msg.indexOf(':',
										7);
								if (colon > 0) {
									GameMain
											.putSetting(
													msg.substring(
															7,
															colon),
													msg.substring(colon + 1));
								} else {
									GameMain
											.sendCommand("\u001c"
													+ msg.substring(7));
								}
							} else if (msg
									.startsWith("<log_suc")) {
								// A successful login clears all panels and the dialog lock,
								// switches to a GameMap if needed, and ends this pass.
								panelStack
										.removeAllElements();
								popupPending = false;
								isLoggedIn = true;
								if (!(GameMain.currentScreen instanceof GameMap)) {
									GameMain.currentScreen = new GameMap();
								}
								System.gc();
								return -1;
							} else if (msg
									.startsWith("<newproxy")) {
								GameMain.putSetting(
										"newproxy", msg);
							} else if (msg
									.startsWith("<newacc")) {
								// "<newacc" plus a separator takes user from index 8 up to the
								// first ':' and the password after it; both are saved.
								int colon = msg.indexOf(":");
								String user = msg
										.substring(
												8,
												colon);
								String password = msg
										.substring(colon + 1);
								GameMain.putSetting("usr",
										user);
								GameMain.putSetting("pwd",
										password);
								GameMain.saveSettings();
							} else if (msg.startsWith("<setv>")) {
								if (msg.length() > 6) {
									GameMain.putSetting(
											"ver",
											msg.substring(6));
								}
								GameMain.saveSettings();
							} else if (msg.startsWith("<down>")) {
								// Asks the platform to open the address after "<down>", then
								// exits; any failure is swallowed and the game keeps running.
								try {
									GameMain.midlet
											.platformRequest(msg
													.substring(6));
									GameMain.midlet.notifyDestroyed();
								} catch (Exception e) {
								}
							} else if (msg.startsWith("<netstop")) {
								GameMain.netConnection = null;
							} else if (msg.startsWith("<sms")) {
								// The command is stored before the thread starts, because sendSms
								// reads it from pendingSms.
								pendingSms = msg;
								new SmsThread(this).start();
							} else if (msg.startsWith("<rule")) {
								if (msg.charAt(5) == '0') {
									GameMain.midlet
											.notifyDestroyed();
								} else {
									GameMain.currentScreen = new CoverScreen4();
								}
							} else if (msg
									.startsWith("<setting")
									&& msg.charAt(8) >= '0'
									&& msg.charAt(8) < '4') {

								GameMain.networkMode = msg
										.charAt(8) - '0';
								String[] modeNames = new String[] {
										"\u7f51\u7edcA",
										"\u7f51\u7edcB",
										"\u9ad8\u901f1",
										"\u8bbe\u7f6e\u8bf4\u660e" };
								if (GameMain.networkMode == 3) {
									GameMain.commandQueue
											.addElement("<pmg>高速1：最常用最快的网络连接方式，推荐所有手机用户使用。\u001a高速2：仅nokia6020类的机型可以选用\u001a网络A：较为适合北京地区使用的慢速网络\u001a网络B：较为适合广东江浙等地用户使用的慢速网络\u001a推荐尝试顺序 高速1>网络A>网络B>高速2，模拟器用户建议选用网络B连接。");
									GameMain.networkMode = 2;
								} else {
									GameMain.commandQueue
											.addElement("<pmg(x:\u001b)>你选择了"
													+ modeNames[GameMain.networkMode]
													+ "，如果此连接无法进入游戏，请再尝试其他连接方式。");
								}
								GameMain.putSetting("setting",
										GameMain.networkMode
												+ "");
								GameMain.saveSettings();
							} else if (msg.startsWith("<getua>")) {
								// The digit at index 7 is the request mode; a URL, if the command
								// is longer than 10 characters, starts at index 9.
								String url = null;
								if (msg.length() > 10) {
									url = msg.substring(9);
								}
								fetchUserAgent(
										msg.charAt(7) - '0',
										url);
							} else if (msg.startsWith("<wapcz>")) {
								// Only the first '|'-separated URL gets the stored user name
								// appended.
								Vector urls = new Vector();
								GameMain.canvas.tokenize(msg, 7, "|");
								int first = 1;
								String url;
								while ((url = GameMain.canvas
										.nextToken()) != null) {
									if (first != 0) {
										url += "&tdusrname="
												+ GameMain
														.getSetting("usr");
									}
									urls.addElement(url);
									first = 0;
								}
								GameMain.waitState = 1;
								new HttpFetcher(urls, "cz", 0, 0L);
							} else if (msg
									.startsWith("<channel>")) {
								// Splits on '|', so "a|b|c" gives three names, with empty names
								// kept between adjacent bars. The per-channel arrays are built
								// only when channelScroll is still null, so later lists do not
								// resize them.
								String list = msg
										.substring(9);
								Vector names = new Vector();
								int start = 0;
								for (int index = 0; index < list
										.length(); index++) {
									if (list.charAt(index) == '|') {
										names.addElement(list
												.substring(
														start,
														index));
										start = index + 1;
									}
								}
								names.addElement(list
										.substring(start));
								channelNames = new String[names
										.size()];
								names.copyInto(channelNames);

								if (channelScroll == null) {
									channelScroll = new int[channelNames.length];
									channelEntryCount = new int[channelNames.length];
									channelFirstEntry = new int[channelNames.length];
									channelRows = new Vector[channelNames.length - 1];
									for (int index = 0; index < channelRows.length; index++) {
										channelRows[index] = new Vector();
									}
									channelQueues = new Vector[channelNames.length];
									for (int index = 0; index < channelQueues.length; index++) {
										channelQueues[index] = new Vector();
									}
									channelCursor = new int[channelNames.length];
								}
							} else {
								if (msg.startsWith("<ua>finish")) {
									// Queues an "<r>" marker, which processCommands never
									// consumes, so other code can see that the fetch finished.
									GameMain.commandQueue
											.addElement("<r>"
													+ "finish_getua");
									if (!isLoggedIn) {
										panelStack
												.removeAllElements();
										popupPending = false;
										GameMain.waitState = -1;
									}
									// A payload ending in "_0" counts as success: it shows a
									// notice and saves "ua_finish".
									if (msg.endsWith("_0")) {
										GameMain.commandQueue
												.addElement("<pmg>联网测试成功");
										GameMain.putSetting(
												"ua_finish",
												"yes");
									}
									return -1;
								}
								if (msg.startsWith("<autoConn>")) {
									if (msg.length() < 12) {
										autoConnectHosts = null;
									} else {
										// Exactly three comma-separated tokens are read starting
										// at index 10; missing ones come back as whatever
										// nextToken returns when the input runs out.
										autoConnectHosts = new String[3];
										GameMain.canvas.tokenize(
												msg,
												10,
												",");
										for (int index = 0; index < 3; index++) {
											autoConnectHosts[index] = GameMain.canvas
													.nextToken();
										}
									}
								} else {
									if (msg
											.startsWith("<id4login>")) {
										GameMain.loginToken = msg
												.substring(10);
									}
								}
							}
						}
					}
				}
			}
		}
		// Unknown tags fall through to here and are consumed without effect.
		return 1;
	}

	/**
	 * 获取用户代理认证
	 * 
	 * @param mode
	 *            请求类型
	 * @param url
	 *            指定的地址，为 null 时使用默认地址
	 */
	public static void fetchUserAgent(int mode, String url) {
		// A supplied URL is used as is; otherwise the default request carries the client version,
		// or "0" when the version string is 30 characters or longer.
		Vector urls = new Vector();
		if (url != null) {
			urls.addElement(url);
		} else {
			String request = "http://wap.game.example/client/ua.jsp";
			String version = GameMain.canvas.getVersion(null);
			if (version.length() < 30) {
				request += "?ver=" + version;
			} else {
				request += "?ver=0";
			}
			urls.addElement(request);
		}
		new HttpFetcher(urls, "CLIENTUA", mode, 60000L);
	}

	/**
	 * Cycles normal, channel, IM, normal. Leaving a view removes its panels, and leaving IM resets
	 * its state. Channel view with an empty log falls back to normal, and IM view falls back to
	 * normal with a notice when privateChatBlocked is set.
	 */
	private void advanceMode() {
		if (!isLoggedIn) {
			return;
		}
		panelMode++;
		if (panelMode > STATE_IM) {
			panelMode = STATE_NORMAL;
		}
		if (panelMode != STATE_CHANNEL) {
			panelStack.removeElement(channelMenu);
		}
		if (panelMode != STATE_IM) {
			if (imController.listPanel != null)
				panelStack.removeElement(imController.listPanel);
			if (imController.talkPanel != null)
				panelStack.removeElement(imController.talkPanel);
			imController.state = 0;
		}
		if (panelMode == STATE_CHANNEL) {
			if (channelMenu.items.size() > 0) {
				selectChannel(false);
			} else {
				panelMode = STATE_NORMAL;
			}
		}
		if (panelMode == STATE_IM) {
			if (privateChatBlocked) {
				panelMode = STATE_NORMAL;
				GameMain.commandQueue
						.addElement("<pmg>在大富翁中不能使用私聊功能");
				return;
			}
			channelMenu.selectedKey = '0';
			imController.openPanel();
		}
	}

	/**
	 * 处理聊天消息
	 * 
	 * @return 总是 1
	 */
	public final byte handleChatMessage(String message) {
		// The text is everything after the header's closing '>', found with findSpecEnd so a
		// nested tag in the header is skipped.
		String text = message.substring(findSpecEnd(message) + 1);
		int imIndex;
		// An "(im:" option inside the header sends the whole message to the IM controller.
		// Otherwise, while IM is active outside normal view, the message is also shown as a
		// banner.
		if ((imIndex = message.indexOf("(im:")) > 0 && imIndex < message.indexOf(">")) {
			imController.addMessage(message, true);
		} else {
			if (imController.state > 0 && panelMode > STATE_NORMAL) {
				addBubble(message, '9');
			}
		}
		// The channel is the single character after "(chnl:", so "(chnl:3)" gives '3'; messages
		// without that option go to '0'.
		char channel = (message.indexOf("(chnl:") == -1) ? '0' : message
				.charAt(message.indexOf("(chnl:") + 6);
		if (channelNames != null) {
			hasTarget = false;
			targetId = null;
			// Sender id and name are taken up to the next ')', so "(id:42)" sets targetId "42";
			// either one sets hasTarget.
			if (message.indexOf("(id:") != -1) {
				hasTarget = true;
				targetId = message.substring(
						message.indexOf("id:") + 3,
						message.indexOf(")", message.indexOf("id:")));
			}
			targetName = null;
			if (message.indexOf("(name:") != -1) {
				targetName = message.substring(
						message.indexOf("name:") + 5,
						message.indexOf(")", message.indexOf("name:")));
				hasTarget = true;
			}
			chatPanel.appendItems(text, '9', GameMain.screenWidth, channel);
			// When the overlay is not running, its geometry is reset to start at the bottom of the
			// screen.
			if (!bubbleActive) {
				chatPanel.top = GameMain.screenHeight;
				chatPanel.bottom = GameMain.screenHeight;
				chatPanel.width = GameMain.screenWidth;
				chatPanel.left = 0;
				bubbleActive = true;
			}
		}
		// The text always goes to the channel log, whether or not the overlay shows it.
		channelMenu.totalHeight +=
				channelMenu.appendItems(text, '9', GameMain.screenWidth, channel);
		// The overlay is lifted to fit its first six lines at most, for example heights 12, 12 and
		// 12 give top = screenHeight - 36.
		int visibleHeight = 0;
		for (int index = 0; index < (chatPanel.items.size() > 6 ? 6 : chatPanel.items
				.size()); index++) {
			visibleHeight += ((RichText) chatPanel.items.elementAt(index)).height;
		}
		chatPanel.top = GameMain.screenHeight - visibleHeight;
		return 1;
	}

	/**
	 * 快速消息
	 * 
	 * @param panel
	 *            Menu
	 * @param spec
	 *            String
	 * @param show
	 *            是否插入 panelStack
	 */
	public final void applyPanelSpec(Menu panel, String spec, boolean show) {
		int specEnd = findSpecEnd(spec);
		// Starts after "<qmsg" and jumps past the next ')' on each pass. A missing ')' makes
		// indexOf return -1, so pos becomes 0 and the loop ends.
		for (int pos = 5; pos > 0 && pos < specEnd;) {
			if (spec.startsWith("(c:", pos)) {
				String choiceList = spec.substring(pos + 3, spec.indexOf(')', pos));
				Vector choices = new Vector();
				GameMain.canvas.tokenize(choiceList, 0, "|[");
				String choice;
				while ((choice = GameMain.canvas.nextToken()) != null) {
					choices.addElement(choice);
				}
				if (choices.size() > 0) {
					panel.subMenus = new String[choices.size()];
					choices.copyInto(panel.subMenus);
				}
			} else if (spec.startsWith("(x:", pos)) {
				panel.prefix = spec.substring(pos + 3, spec.indexOf(')', pos));
			} else if (spec.startsWith("(clr)", pos)) {
				panel.items.removeAllElements();
				panel.totalHeight = 0;
				panel.top = 0;
				panel.bottom = 0;
				panel.subMenus = null;
				panel.popupLabels = null;
				panel.submenu = null;
				panel.scrollStart = 0;
				panel.lastDrawn = 0;
			} else if (spec.startsWith("(im:", pos)) {
				imController.addMessage(spec, true);
			}
			pos = spec.indexOf(')', pos);
			pos++;
		}
		int oldSize = panel.items.size();
		panel.totalHeight += panel.appendItems(spec.substring(specEnd + 1), '9',
				GameMain.screenWidth - 10, '0');
		panel.bottom = GameMain.screenHeight - 26;
		if (panel.subMenus != null) {
			// Exactly two choices become soft-key labels split at ']', so "[1]OK" gives "1" and
			// "OK". Any other count keeps the choices as a submenu behind the default labels.
			if (panel.subMenus.length == 2) {
				panel.popupLabels = new String[4];
				int bracket = panel.subMenus[0].indexOf(']');
				panel.popupLabels[0] = panel.subMenus[0].substring(1, bracket);
				panel.popupLabels[1] = panel.subMenus[0].substring(bracket + 1);
				bracket = panel.subMenus[1].indexOf(']');
				panel.popupLabels[2] = panel.subMenus[1].substring(1, bracket);
				panel.popupLabels[3] = panel.subMenus[1].substring(bracket + 1);
				panel.subMenus = null;
			} else {
				panel.popupLabels = new String[4];
				panel.popupLabels[0] = "";
				panel.popupLabels[1] = "\u83dc\u5355";
				panel.popupLabels[2] = "";
				panel.popupLabels[3] = "\u8fd4\u56de";
			}
		}
		panel.backgroundColor = -1;
		panel.left = 5;
		// If the reader had scrolled away from the previous last item, the scroll position is kept
		// and the panel is not re-inserted.
		if (panel.lastDrawn > 0 && panel.lastDrawn != oldSize - 1) {
			return;
		}
		// Scrolls back from the newest item until the remaining space is no more than one line, so
		// the newest lines fill the panel.
		panel.lastDrawn = panel.items.size() - 1;
		panel.scrollStart = panel.lastDrawn;
		int space = panel.bottom - panel.top;
		while (panel.scrollStart > 0) {
			space -= ((RichText) panel.items.elementAt(panel.scrollStart)).height;
			if (space <= GameMain.lineHeight) {
				break;
			}
			panel.scrollStart--;
		}
		if (show && !panelStack.contains(panel)) {
			// Inserted at the bottom of the stack, so dialogs and menus stay above it.
			panelStack.insertElementAt(panel, 0);
		}
	}

	/**
	 * 处理弹窗消息（&lt;pmg&gt;）（含大信息消息框）
	 * 
	 * @param spec
	 *            服务器消息
	 * @return 已有弹窗时返回 0，否则返回 1
	 */
	public final byte showDialog(String spec) {
		// Returns 0 while another dialog is up, so the caller keeps the command. The option loop
		// starts after "<pmg".
		if (popupPending) {
			return 0;
		}
		Menu dialog = new Menu(2);
		int specEnd = findSpecEnd(spec);
		int pos = 4;
		for (; pos > 0 && pos < specEnd;) {
			if (spec.startsWith("(c:", pos)) {
				String keys = spec.substring(pos + 3,
						spec.indexOf(')', pos));
				int bar;
				// Choices come as "[k]label|[k]label". If the character after the first '|' is not
				// '[', the split moves to the next '|', so a left label may itself contain one
				// '|'.
				if ((bar = keys.indexOf("|")) > 0) {
					if (bar < keys.length() - 1
							&& keys.charAt(bar + 1) != '[') {
						bar = keys.indexOf('|', bar + 1);
					}
					dialog.popupLabels = splitBrackets(keys.substring(0, bar), keys
							.substring(bar + 1));
				} else {
					dialog.popupLabels = splitBrackets(keys, "");
				}
			} else {
				if (spec.startsWith("(i)", pos)) {
					dialog.type = 4;
					dialog.backgroundColor = -1;
					dialog.borderStyle = 0;
				} else if (spec.startsWith("(x:", pos)) {
					dialog.prefix = spec.substring(pos + 3,
							spec.indexOf(')', pos));
				} else if (spec.startsWith("(g:", pos)) {
					dialog.backChar = spec.charAt(pos + 3);
				} else if (spec.startsWith("(im:", pos)) {
					imController.addMessage(spec, true);
				}
			}
			pos = spec.indexOf(')', pos);
			pos++;
		}

		// No "(g:" option clears the global menu stack; 'X' keeps it without registering a group;
		// any other character registers the spec under that group.
		if (dialog.backChar == '\0') {
			GameMain.menuStack.removeAllElements();
		} else if (dialog.backChar == 'X') {
			dialog.backChar = '\0';
		} else {
			GameMain.registerGroup(spec, dialog.backChar);
		}

		dialog.left = 10;
		dialog.width = GameMain.screenWidth - (dialog.left * 2);

		// An "(i)" dialog takes text in two parts split at the first 0x1d after the header; each
		// part is appended in turn.
		if (dialog.type == 4) {
		    int split = spec.indexOf('\u001d', specEnd);
		    dialog.totalHeight += dialog.appendItems(spec.substring(specEnd + 1, split), '9', dialog.width, '0');
		    specEnd = split;
		} else {
		    popupPending = true;
		    dialog.backgroundColor = -3;
		    dialog.borderStyle = 1;
		}

		String text = spec.substring(specEnd + 1);
		dialog.totalHeight += dialog.appendItems(text, '9', dialog.width, '0');
		// Dialog text is also copied into the channel log.
		channelMenu.totalHeight += channelMenu.appendItems(text, '9',
		        GameMain.screenWidth, '0');

		dialog.bottom = GameMain.screenHeight - 25;
		if (dialog.type == 4) {
		    dialog.top = 5;
		    if (dialog.popupLabels == null) {
		        dialog.popupLabels = splitBrackets("[\u001b]\u7ee7\u7eed", null);
		    }
		} else {
		    // 非 (i) 模式：计算居中位置
		    if (dialog.totalHeight > 40)
		        dialog.top = dialog.bottom - dialog.totalHeight;
		    else
		        dialog.top = dialog.bottom - 40;

		    int slack = GameMain.screenHeight - 30 - (dialog.bottom - dialog.top);
		    if (dialog.popupLabels == null) {
		        dialog.footer = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
		        slack -= GameMain.lineHeight;
		    }
		    if (slack > 0) {
		        dialog.top -= slack / 2;
		        dialog.bottom -= slack / 2;
		    }
		    if (dialog.top < 10)
		        dialog.top = 10;
		}

		popupPending = true;
		panelStack.addElement(dialog);
		return 1;
	}

	/**
	 * 创建菜单框
	 * 
	 * @param spec
	 *            String
	 * @param show
	 *            bool 是否压入 panelStack
	 * @return Menu
	 */
	public final Menu buildMenu(String spec, boolean show) {
		Menu menu = new Menu(3);
		// The option loop starts after "<menu"; (nonum) and (ran) turn off the "1." style
		// numbering.
		int noNumbers = 0;
		boolean shuffle = false;
		int specEnd = findSpecEnd(spec);
		int pos = 5;
		for (; pos > 0 && pos < specEnd;) {
			if (spec.startsWith("(c:", pos)) {
				String choiceList = spec.substring(pos + 3,
						spec.indexOf(')', pos));
				Vector choices = new Vector();
				GameMain.canvas.tokenize(choiceList, 0, "|[");
				String choice;
				while ((choice = GameMain.canvas.nextToken()) != null) {
					choices.addElement(choice);
				}
				if (choices.size() > 0) {
					menu.subMenus = new String[choices.size()];
					choices.copyInto(menu.subMenus);
				}
			} else if (spec.startsWith("(x:", pos)) {
				menu.prefix = spec.substring(pos + 3, spec.indexOf(')', pos));
			} else if (spec.startsWith("(sel:", pos)) {
				menu.selected = Integer.parseInt(spec.substring(pos + 5, spec.indexOf(
						")", pos)));
			} else if (spec.startsWith("(g:", pos)) {
				menu.backChar = spec.charAt(pos + 3);
			} else {
				if (spec.startsWith("(s)", pos)) {
					menu.type = 31;
					menu.width = 0;
					menu.left = 5;
					menu.borderStyle = 1;
					menu.backgroundColor = 2237098;
				} else if (spec.startsWith("(b)", pos)) {
					menu.linkMode = true;
					menu.backgroundColor = -1;
				} else if (spec.startsWith("(nonum)", pos)) {
					// 无序号
					noNumbers = 1;
				} else if (spec.startsWith("(ran)", pos)) {
					shuffle = true;
					noNumbers = 1;
				} else if (spec.startsWith("(bg)", pos)) {
					menu.backgroundColor = -1;
					menu.borderStyle = 0;
				} else if (spec.startsWith("(u)", pos)) {
					menu.showMenuKeys = true;
					menu.titleChar = titleChar;
				} else if (spec.startsWith("(l:", pos)) {
					menu.leftCommand = spec.substring(pos + 3,
							spec.indexOf(')', pos));
				} else if (spec.startsWith("(r:", pos)) {
					menu.rightCommand = spec.substring(pos + 3,
							spec.indexOf(')', pos));
				}
			}
			pos = spec.indexOf(')', pos);
			pos++;
		}

		// No "(g:" option clears the global menu stack only when the menu is being shown.
		if (menu.backChar == '\0') {
			if (show) {
				GameMain.menuStack.removeAllElements();
			}
		} else if (menu.backChar == 'X') {
			menu.backChar = '\0';
		} else {
			GameMain.registerGroup(spec, menu.backChar);
		}

		menu.left = 10;
		int itemsStart = specEnd + 1;
		// Text between '>' and the first '|' becomes header lines, unless choices begin right
		// after '>'. headerCount marks where the choices start.
		if (!spec.startsWith("|[", specEnd + 1)) {
			itemsStart = spec.indexOf("|", itemsStart);
			menu.width = GameMain.screenWidth - (menu.left * 2);
			menu.totalHeight = menu.appendItems(
					spec.substring(specEnd + 1, itemsStart), '9', menu.width,
					'0');
			menu.headerCount = menu.items.size();
			menu.scrollStart = menu.headerCount;
		}
		GameMain.canvas.tokenize(spec, itemsStart + 1, "|[");
		String item;
		int number = 1;
		// Each token gives a command between its first character and ']' and a label after it; the
		// label is numbered 1., 2., … unless numbering is off. The menu width grows to the widest
		// line.
		while ((item = GameMain.canvas.nextToken()) != null) {
			RichText line = new RichText();
			int bracket = item.indexOf("]");
			line.command = item.substring(1, bracket);
			String label = item.substring(bracket + 1);
			if (noNumbers == 0) {
				label = number + "." + label;
				number++;
			}
			line.layout(label, 0, 1000, '9');
			menu.totalHeight += line.height;
			menu.items.addElement(line);
			if (menu.width < line.width) {
				menu.width = line.width;
			}
		}

		// 随机交换第一个选项的位置
		if (shuffle) {
			// Swaps the first choice with a random choice, header lines excluded; with one header
			// line and four choices, target is 1 to 4.
			int target = Math.abs(GameMain.random.nextInt()
					% (menu.items.size() - menu.headerCount))
					+ menu.headerCount;
			Object swapped = menu.items.elementAt(target);
			menu.items
					.setElementAt(menu.items.elementAt(menu.headerCount), target);
			menu.items.setElementAt(swapped, menu.headerCount);
		}

		if (menu.width > GameMain.screenWidth - (menu.left * 2)) {
			menu.width = GameMain.screenWidth - (menu.left * 2);
		}
		// The menu starts below one text line, and its bottom is kept between 60 and screenHeight
		// - 25.
		menu.top = GameMain.lineHeight + 10;
		menu.bottom = menu.top + menu.totalHeight;
		if (menu.bottom < 60) {
			menu.bottom = 60;
		}
		if (menu.bottom > GameMain.screenHeight - 25) {
			menu.bottom = GameMain.screenHeight - 25;
		}
		menu.popupLabels = splitBrackets("[]\u786e\u5b9a", "[]\u8fd4\u56de");
		if (menu.subMenus != null) {
			menu.popupLabels[1] = "\u83dc\u5355";
		}
		// A background of 0 means no option set one, so the default framed style is used.
		if (menu.backgroundColor == 0) {
			menu.backgroundColor = -3;
			menu.borderStyle = 1;
		}
		// "(s)" menus are instead anchored to the bottom, 30 pixels above the screen edge.
		if (menu.type == 31) {
			menu.bottom = GameMain.screenHeight - 30;
			menu.left = 5;
			menu.top = menu.bottom - menu.totalHeight - 5;
		}
		if (show) {
			panelStack.addElement(menu);
		}
		return menu;
	}

	/**
	 * 创建输入框
	 * 
	 * @param spec
	 *            String
	 * @return InputSpec
	 */
	private static InputSpec parseInputSpec(String spec) {
		InputSpec input = new InputSpec();
		int pos = 6;
		int tagEnd = spec.indexOf('>');
		input.label = spec.substring(tagEnd + 1);
		input.constraints = 0;
		// Options after "<input" are checked from specific to generic: any other "(...)" is read
		// as a numeric maximum size.
		for (; pos >= 0 && pos < tagEnd;) {
			if (spec.startsWith("(@)", pos)) {
				input.useEmoticonMenu = true;
			} else {
				if (spec.startsWith("(num)", pos)) {
					input.constraints = 2;
				} else {
					if (spec.startsWith("(x:", pos)) {
						input.prefix = spec.substring(pos + 3,
								spec.indexOf(')', pos));
					} else if (spec.startsWith("(phone)", pos)) {
						input.constraints = 3;
					} else if (spec.startsWith("(box)", pos)) {
						input.useTextBox = true;
					} else if (spec.startsWith("(", pos)) {
						input.maxSize = Integer.parseInt(spec.substring(pos + 1,
								spec.indexOf(')', pos)));
					}
				}
			}
			pos = spec.indexOf(')', pos);
			pos++;
		}
		int split;
		if ((split = input.label.indexOf('\u001d')) >= 0) {
			input.text = input.label.substring(split + 1);
			input.label = input.label.substring(0, split);
		} else {
			input.text = "";
		}
		input.show();
		return input;
	}

	/**
	 * 横幅消息
	 * 
	 * @param message
	 *            String
	 */
	private void addBubble(String message, char color) {
		RichText bubble = new RichText();
		String text = message.substring(message
				.indexOf('>') + 1);
		// The very large layout width keeps the banner on one line so paint can scroll it
		// sideways; the text is also copied into the channel log.
		bubble.layout(text, 0, 100000, color);
		channelMenu.totalHeight += channelMenu.appendItems(text, '9',
				GameMain.screenWidth, '0');
		bubble.scrollOffset = GameMain.screenWidth;
		pendingMessages.addElement(bubble);
		if (pendingMessages.size() > 10) {
			pendingMessages.removeElementAt(0);
		}
	}

	/**
	 * Splits "[k]label" into key and label slots 0-1 (left) and 2-3 (right); "[]OK" gives "" and
	 * "OK". A null side, or one whose ']' is at index 0 or missing, leaves its slots null.
	 */
	private static String[] splitBrackets(String left, String right) {
		String[] keys = new String[4];
		int bracket;
		if (left != null && (bracket = left.indexOf(']')) > 0 && bracket < left.length()) {
			keys[0] = left.substring(1, bracket);
			keys[1] = left.substring(bracket + 1);
		}
		if (right != null && (bracket = right.indexOf(']')) > 0 && bracket < right.length()) {
			keys[2] = right.substring(1, bracket);
			keys[3] = right.substring(bracket + 1);
		}
		return keys;
	}

	/**
	 * 处理挂起的 &lt;sms&gt; 命令并回报结果
	 */
	private void sendSms() {
		if (pendingSms == null) {
			return;
		}
		String msg = pendingSms;
		String total = "sms10 ";
		int totalToSend = 1;
		int bodyStart = msg.indexOf('>');

		// "(x:…)" replaces the report prefix "sms10 ", and any other "(n)" sets how many copies to
		// send.
		for (int pos = 4; pos >= 0 && pos < bodyStart;) {
			if (msg.startsWith("(x:", pos)) {
				total = msg.substring(pos + 3, msg
						.indexOf(')', pos));
			} else {
				if (msg.startsWith("(", pos)) {
					totalToSend = Integer.parseInt(msg.substring(pos + 1, msg
							.indexOf(')', pos)));
				}
			}
			pos = msg.indexOf(')', pos);
			pos++;
		}
		// The body after '>' is "address:text", split at the first ':' after the header.
		int colon = msg.indexOf(':', bodyStart);
		String addr = msg.substring(bodyStart + 1, colon);
		String body = msg.substring(colon + 1);
		int sent = 0;

		// Each send is tried on its own. A SecurityException stops the loop after a notice, and
		// other exceptions only skip that copy. The report reads "prefix sent/total", for example
		// "sms10 2/3".
		for (int i = 0; i < totalToSend; i++) {
			MessageConnection mc = null;
			try {
				String connAddr = "sms://" + addr;
				Object progDialog = null;
				Object marquee = null;
				mc = (MessageConnection) (connAddr.startsWith("sms") ? new SmsConnection()
						: Connector.open(connAddr));
				String cmdName = "text";
				TextMessage message = (TextMessage) new SmsTextMessage();
				((TextMessage) message).setPayloadText(body);
				mc.send(message);
				if (mc != null) {
					mc.close();
				}
				sent++;
			} catch (SecurityException se) {
				GameMain.commandQueue
						.addElement("<pmg>请注意，您选择了不发送短信，部分手机在退出游戏之前，无法再次用短信换取金币。重新进入游戏之后可正常换取。");
				break;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (mc != null) {
						mc.close();
					}
				} catch (IOException e) {
				}
			}
		}
		pendingSms = null;
		GameMain.sendCommand(total + sent + "/" + totalToSend);
	}

	/**
	 * 查找标签结束的 '&gt;' 位置
	 */
	private static int findSpecEnd(String spec) {
		// Returns the first '>', unless a '<' appears before it; then the next '>' is returned, so
		// "<msg(x:<b>)>hi" ends at the '>' before "hi". Only one nested tag is handled.
		int end = spec.indexOf('>');
		int nested;
		if ((nested = spec.indexOf('<', 1)) < 0 || nested > end) {
			return end;
		}
		int next = spec.indexOf('>', end + 1);
		if (next > end) {
			return next; // 标签内含有嵌套的 '<' 时，取其后的下一个 '>'
		}
		return end;
	}

	// 显示频道聊天记录
	private void selectChannel(boolean next) {
		// Forward cycles selectedKey through '0' to the last channel's digit and wraps back to
		// '0'. Reset returns to '0' and leaves cursor mode.
		if (next) {
			if (channelMenu.selectedKey < (char) ('0' + (channelNames.length - 1))) {
				channelMenu.selectedKey++;
			} else {
				channelMenu.selectedKey = '0';
			}
		} else {
			channelMenu.selectedKey = '0';
			cursorMode = false;
		}
		String hint;
		int channel, end;
		// The hint keeps the name before the comma, cut before a fixed suffix word, then adds the
		// key help text; it is laid out at one wide character per character.
		hint = GameMain.chat.channelNames[channel = channelMenu.selectedKey - '0'];
		if ((end = hint.indexOf(",")) != -1) {
			hint = hint.substring(0, end);
		}
		if ((end = hint.indexOf("频道")) != -1) {
			hint = hint.substring(0, end);
		}
		hint = hint + "|按7回复按0切换按左右翻页";
		int charWidth = GameMain.font.charWidth('你');
		channelHint = new RichText();
		channelHint.layout(hint, 0, charWidth
				* hint.length(), '1');
		// Scrolls so the newest entries fill the screen minus two lines: 50 items with 12 visible
		// rows start at 40, and the value is never below 0.
		channelMenu.scrollStart = channelMenu.items.size() - GameMain.screenHeight / GameMain.lineHeight
				+ 2;
		if (channelMenu.scrollStart < 0) {
			channelMenu.scrollStart = 0;
		}
		channelMenu.bottom = GameMain.screenHeight;
		channelMenu.top = GameMain.lineHeight + 2;
		channelMenu.width = GameMain.screenWidth;
		channelMenu.left = 0;
		if (!panelStack.contains(channelMenu)) {
			panelStack.addElement(channelMenu);
		}
	}

	/**
	 * 根据消息编号构建聊天操作菜单
	 * 
	 * @param channel
	 *            消息编号字符
	 * @return 菜单命令，找不到对应记录时返回 null
	 */
	public static String buildChannelMenu(char channel) {
		String menu = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
		String itemId;
		String playerId;
		// The key joins the channel digit and that channel's cursor; with no entry there is no
		// menu and null is returned.
		String entry = (String) GameMain.chat.entrySenders.get(channel + " " + GameMain.chat.channelCursor[channel - '0']);
		if (entry == null)
			return null;
		int tab;
		if ((tab = entry.indexOf("\t")) >= 0) {
			itemId = entry.substring(0, tab);
			playerId = entry.substring(tab + 1);
		} else {
			itemId = null;
			playerId = null;
		}
		// "a" stands for no player or no item, and the matching actions are left out of the menu.
		if (!"a".equals(playerId)) {
			menu += "|[\u001b<input(box)(x:chatfb 1 " + playerId
					+ " )>请输入对话内容：]发送消息|[chatfb 2 " + playerId
					+ "]查看资料|[chatfb 3 " + playerId
					+ "]加游戏好友|[chatfb 4 " + playerId + "]屏蔽此人";
		}
		if (!"a".equals(itemId)) {
			menu += "|[chatfb 5 " + itemId + "]查看物品";
		}
		return menu;
	}

	public final void removeChannelMenu() {
		panelStack.removeElement(channelMenu);
	}

	/**
	 * Lets code outside the instance run the private sendSms.
	 */
	public static void sendPendingSms(ChatController chat) {
		chat.sendSms();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("jb");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
