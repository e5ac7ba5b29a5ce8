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
	public Vector panelStack;
	public Menu quickMsgPanel;
	public Menu channelMenu;
	public Menu chatPanel;

	public PilotMap currentPilot;

	public Vector pendingMessages;
	public RichText currentBubble;
	public int bubbleX;
	public int bubbleY;
	public int bubbleFrame;

	static final int STATE_NORMAL = 0;
	static final int STATE_CHANNEL = 1;
	static final int STATE_IM = 2;
	public byte panelMode = STATE_NORMAL;

	public String menuTarget;
	public int bubbleTicks;
	public boolean bubbleActive;
	public boolean popupPending;
	public String titleText;
	public ImController imController;

	public boolean privateChatBlocked = false;
	public volatile int longPressCount;
	public RichText channelHint;
	public String pendingSms;
	public String[] autoConnectHosts = null;
	public char titleChar;

	public Hashtable commandMap = new Hashtable();

	public boolean isLoggedIn;
	public boolean cursorMode;
	public boolean hasTarget;
	public String targetId;
	public String targetName;
	public int cursorRow;
	public String[] channelNames = { "\u5168\u90e8,7", "\u5723\u65e8,7s1", "\u4e16\u754c,f1", "\u961f\u4f0d,762",
			"\u5e2e\u6d3e,761", "\u4e70\u5356,763" };
	// 频道状态数据
	public int[] channelScroll;
	public int[] channelEntryCount;
	public int[] channelFirstEntry;
	public Vector[] channelPending;
	public Vector[] channelQueues;
	public int[] channelCursor;

	static {
		MultiME.classLoaded("jb");
	}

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

	public final int handleKey(int i) {
		// 按键处理
		if (panelMode == STATE_CHANNEL) {
			if (i == '0') {
				selectChannel(true);
			} else if (i == '7') {
				int i1 = channelMenu.selectedKey - '0';
				int i2 = channelNames[i1].indexOf(',');
				GameMain.sendCommand("\u001c" + channelNames[i1].substring(i2 + 1));
			}
		}

		if (i == '*') {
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
				return i;
			}
		} else {
			if (i == '#') {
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

			if (panelStack.size() > 0) {
				i = ((Paintable) panelStack.lastElement()).handleKey(i);
				if (i == -1000) { // -1000 是一个控制码，表示该功能已经被所使用，其他代码只需返回
					return -1000;
				}
			}
		}
		return i;
	}

	public final void paint(Graphics g) {
		if (bubbleActive && panelMode == STATE_NORMAL) {
			chatPanel.paint(g);
			if (chatPanel.items.size() == 0) {
				bubbleTicks = 0;
				chatPanel.totalHeight = 0;
				bubbleActive = false;
			}
			bubbleTicks++;
			if (bubbleTicks == 20) {
				RichText tl = (RichText) chatPanel.items.firstElement();
				chatPanel.totalHeight -= tl.height;
				chatPanel.top += tl.height;
				chatPanel.items.removeElementAt(0);
			} else if (bubbleTicks > 27) {
				bubbleTicks = 21;
				RichText tl = (RichText) chatPanel.items.firstElement();
				chatPanel.totalHeight -= tl.height;
				chatPanel.top += tl.height;
				chatPanel.items.removeElementAt(0);
			}
		}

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
				if (i >= panelStack.size() - 2) {
					((Paintable) panelStack.elementAt(i)).paint(g);
				}
				i++;
			} while (true);
		}

		// 系统提示信息滚动条
		if (pendingMessages.size() > 0 && currentBubble == null) {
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
				bubbleFrame++;
				if (bubbleFrame > 12) {
					bubbleFrame = -1;
				}
			}

			if (bubbleFrame == -1) {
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
			if (bubbleFrame <= -10) {
				bubbleFrame--;
				if (bubbleFrame < -20) {
					currentBubble = null;
				}
			} else if (bubbleFrame < 0 && bubbleX + currentBubble.width <= GameMain.screenWidth) {
				bubbleFrame = -10;
			}
		}

		if (titleText != null && panelStack.size() == 0) {
			int y = currentBubble != null ? currentBubble.height : 0;
			GameMain.drawText(g, 19, y + 4, titleText, 0);
			GameMain.drawText(g, 18, y + 3, titleText, 0xFFFFFF);
		}
		if (imController.unreadCount > 0 && imController.state != 1
				&& isLoggedIn && (GameMain.frameCount / 3) % 2 == 0) {
			// 私聊提示图标
			int y = currentBubble != null ? currentBubble.height : 0;
			GameMain.canvas.drawIcon(g, GameMain.screenWidth - 20, y, 23);
		}
	}

	/**
	 * 处理消息队列中的消息
	 * 
	 * @param msgQueue
	 *            消息队列
	 * @return 处理结果，小于 0 时中止处理
	 */
	public final byte processCommands(Vector msgQueue) {
		int i = 0;
		while (i < msgQueue.size()) {
			Object msg = msgQueue.elementAt(i);
			byte result = 0;
			if (!msg.getClass().isArray()) {
				result = dispatchCommand((String) msg);
			}
			if (result != 0) {
				if (msgQueue.size() > i) {
					msgQueue.removeElementAt(i);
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

	/**
	 * 处理单条服务器命令
	 */
	private byte dispatchCommand(String msg) {
		if (msg.startsWith("<r>")) {
			return 0;
		} else {
			if (msg.startsWith("map ")) {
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
				return showDialog(msg);
			} else if (msg.startsWith("<qmsg")) {
				applyPanelSpec(quickMsgPanel, msg, true);
			} else if (msg.startsWith("<menu")) {
				GameMain.waitState = -1;
				buildMenu(msg, true);
			} else {
				if (msg.startsWith("<pop")) {
					Menu.handleKeyChar(null, msg.charAt(5));
				} else if (msg.startsWith("<input")) {
					GameMain.waitState = -1;
					parseInputSpec(msg);
				} else if (msg.startsWith("<smg")) {
					addBubble(msg, '1');
				} else if (msg.startsWith("<pilot>")) {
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
						GameMain.capacity = Integer
								.parseInt(msg.substring(5));
					} else {
						if (msg.startsWith("<note>")) {
							if (msg.length() < 8) {
								GameMain.canvas.notes
										.removeAllElements();
							} else {
								GameMain.canvas.tokenize(msg, 6,
										"\u001d");
								String ng;
								while ((ng = GameMain.canvas
										.nextToken()) != null) {
									GameMain.canvas.notes
											.addElement(ng);
								}
							}
						} else {
							if (msg.startsWith("<cid")) {
								GameMain.clientId = msg
										.substring(5);
								GameMain.clientChecksum = 0;
								int i = 0;
								do {
									if (i >= GameMain.clientId
											.length()) {
										break;
									}
									GameMain.clientChecksum += GameMain.clientId
											.charAt(i);
									i++;
								} while (true);
							} else if (msg.startsWith("<login")) {
								String s1 = msg
										.substring(7);
								String s2 = null;
								int j;
								if ((j = s1.indexOf('|')) > 0) {
									s2 = s1
											.substring(j + 1);
									s1 = s1.substring(0, j);
								}
								if (s1.charAt(0) == '!') {
									s1 = s1.substring(1);
									// 配置服务器地址
									GameMain.putSetting("svr",
											s1);
									GameMain.saveSettings();
								}
								GameMain.loginTarget = s1
										.substring(s1
												.lastIndexOf('/') + 1);
								GameMain.loginToken = s2;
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
								int ci = msg.indexOf(':',
										7);
								if (ci > 0) {
									GameMain
											.putSetting(
													msg.substring(
															7,
															ci),
													msg.substring(ci + 1));
								} else {
									GameMain
											.sendCommand("\u001c"
													+ msg.substring(7));
								}
							} else if (msg
									.startsWith("<log_suc")) {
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
								int ci = msg.indexOf(":");
								String acc = msg
										.substring(
												8,
												ci);
								String pwd = msg
										.substring(ci + 1);
								GameMain.putSetting("usr",
										acc);
								GameMain.putSetting("pwd",
										pwd);
								GameMain.saveSettings();
							} else if (msg.startsWith("<setv>")) {
								if (msg.length() > 6) {
									GameMain.putSetting(
											"ver",
											msg.substring(6));
								}
								GameMain.saveSettings();
							} else if (msg.startsWith("<down>")) {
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
								String[] s = new String[] {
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
													+ s[GameMain.networkMode]
													+ "，如果此连接无法进入游戏，请再尝试其他连接方式。");
								}
								GameMain.putSetting("setting",
										GameMain.networkMode
												+ "");
								GameMain.saveSettings();
							} else if (msg.startsWith("<getua>")) {
								String ua = null;
								if (msg.length() > 10) {
									ua = msg.substring(9);
								}
								fetchUserAgent(
										msg.charAt(7) - '0',
										ua);
							} else if (msg.startsWith("<wapcz>")) {
								Vector v = new Vector();
								GameMain.canvas.tokenize(msg, 7, "|");
								int i = 1;
								String s;
								while ((s = GameMain.canvas
										.nextToken()) != null) {
									if (i != 0) {
										s += "&tdusrname="
												+ GameMain
														.getSetting("usr");
									}
									v.addElement(s);
									i = 0;
								}
								GameMain.waitState = 1;
								new HttpFetcher(v, "cz", 0, 0L);
							} else if (msg
									.startsWith("<channel>")) {
								String chs = msg
										.substring(9);
								Vector v = new Vector();
								int i = 0;
								for (int j = 0; j < chs
										.length(); j++) {
									if (chs.charAt(j) == '|') {
										v.addElement(chs
												.substring(
														i,
														j));
										i = j + 1;
									}
								}
								v.addElement(chs
										.substring(i));
								channelNames = new String[v
										.size()];
								v.copyInto(channelNames);

								if (channelScroll == null) {
									channelScroll = new int[channelNames.length];
									channelEntryCount = new int[channelNames.length];
									channelFirstEntry = new int[channelNames.length];
									channelPending = new Vector[channelNames.length - 1];
									for (int be = 0; be < channelPending.length; be++) {
										channelPending[be] = new Vector();
									}
									channelQueues = new Vector[channelNames.length];
									for (int be = 0; be < channelQueues.length; be++) {
										channelQueues[be] = new Vector();
									}
									channelCursor = new int[channelNames.length];
								}
							} else {
								if (msg.startsWith("<ua>finish")) {
									GameMain.commandQueue
											.addElement("<r>"
													+ "finish_getua");
									if (!isLoggedIn) {
										panelStack
												.removeAllElements();
										popupPending = false;
										GameMain.waitState = -1;
									}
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
										autoConnectHosts = new String[3];
										GameMain.canvas.tokenize(
												msg,
												10,
												",");
										for (int ab = 0; ab < 3; ab++) {
											autoConnectHosts[ab] = GameMain.canvas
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
		return 1;
	}

	/**
	 * 获取用户代理认证
	 * 
	 * @param constantId
	 *            请求类型
	 * @param callbackUrl
	 *            指定的地址，为 null 时使用默认地址
	 */
	public static void fetchUserAgent(int constantId, String callbackUrl) {
		Vector v = new Vector();
		if (callbackUrl != null) {
			v.addElement(callbackUrl);
		} else {
			String s = "http://wap.game.example/client/ua.jsp";
			String ua = GameMain.canvas.getVersion(null);
			if (ua.length() < 30) {
				s += "?ver=" + ua;
			} else {
				s += "?ver=0";
			}
			v.addElement(s);
		}
		new HttpFetcher(v, "CLIENTUA", constantId, 60000L);
	}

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
	public final byte handleChatMessage(String msg) {
		String content = msg.substring(findSpecEnd(msg) + 1);
		int p;
		if ((p = msg.indexOf("(im:")) > 0 && p < msg.indexOf(">")) {
			imController.addMessage(msg, true);
		} else {
			if (imController.state > 0 && panelMode > STATE_NORMAL) {
				addBubble(msg, '9');
			}
		}
		char chl = (msg.indexOf("(chnl:") == -1) ? '0' : msg
				.charAt(msg.indexOf("(chnl:") + 6);
		if (channelNames != null) {
			hasTarget = false;
			targetId = null;
			if (msg.indexOf("(id:") != -1) {
				hasTarget = true;
				targetId = msg.substring(
						msg.indexOf("id:") + 3,
						msg.indexOf(")", msg.indexOf("id:")));
			}
			targetName = null;
			if (msg.indexOf("(name:") != -1) {
				targetName = msg.substring(
						msg.indexOf("name:") + 5,
						msg.indexOf(")", msg.indexOf("name:")));
				hasTarget = true;
			}
			chatPanel.appendItems(content, '9', GameMain.screenWidth, chl);
			if (!bubbleActive) {
				chatPanel.top = GameMain.screenHeight;
				chatPanel.bottom = GameMain.screenHeight;
				chatPanel.width = GameMain.screenWidth;
				chatPanel.left = 0;
				bubbleActive = true;
			}
		}
		channelMenu.totalHeight +=
				channelMenu.appendItems(content, '9', GameMain.screenWidth, chl);
		int i45 = 0;
		for (int i67 = 0; i67 < (chatPanel.items.size() > 6 ? 6 : chatPanel.items
				.size()); i67++) {
			i45 += ((RichText) chatPanel.items.elementAt(i67)).height;
		}
		chatPanel.top = GameMain.screenHeight - i45;
		return 1;
	}

	/**
	 * 快速消息
	 * 
	 * @param m
	 *            MenuBox3
	 * @param msg
	 *            String
	 * @param lastField
	 *            是否插入 panelStack
	 */
	public final void applyPanelSpec(Menu m, String msg, boolean lastField) {
		int p = findSpecEnd(msg);
		for (int pos = 5; pos > 0 && pos < p;) {
			if (msg.startsWith("(c:", pos)) {
				String s2 = msg.substring(pos + 3, msg.indexOf(')', pos));
				Vector v = new Vector();
				GameMain.canvas.tokenize(s2, 0, "|[");
				String s3;
				while ((s3 = GameMain.canvas.nextToken()) != null) {
					v.addElement(s3);
				}
				if (v.size() > 0) {
					m.subMenus = new String[v.size()];
					v.copyInto(m.subMenus);
				}
			} else if (msg.startsWith("(x:", pos)) {
				m.prefix = msg.substring(pos + 3, msg.indexOf(')', pos));
			} else if (msg.startsWith("(clr)", pos)) {
				m.items.removeAllElements();
				m.totalHeight = 0;
				m.top = 0;
				m.bottom = 0;
				m.subMenus = null;
				m.popupLabels = null;
				m.submenu = null;
				m.scrollStart = 0;
				m.lastDrawn = 0;
			} else if (msg.startsWith("(im:", pos)) {
				imController.addMessage(msg, true);
			}
			pos = msg.indexOf(')', pos);
			pos++;
		}
		int past = m.items.size();
		m.totalHeight += m.appendItems(msg.substring(p + 1), '9',
				GameMain.screenWidth - 10, '0');
		m.bottom = GameMain.screenHeight - 26;
		if (m.subMenus != null) {
			if (m.subMenus.length == 2) {
				m.popupLabels = new String[4];
				int pp = m.subMenus[0].indexOf(']');
				m.popupLabels[0] = m.subMenus[0].substring(1, pp);
				m.popupLabels[1] = m.subMenus[0].substring(pp + 1);
				pp = m.subMenus[1].indexOf(']');
				m.popupLabels[2] = m.subMenus[1].substring(1, pp);
				m.popupLabels[3] = m.subMenus[1].substring(pp + 1);
				m.subMenus = null;
			} else {
				m.popupLabels = new String[4];
				m.popupLabels[0] = "";
				m.popupLabels[1] = "\u83dc\u5355";
				m.popupLabels[2] = "";
				m.popupLabels[3] = "\u8fd4\u56de";
			}
		}
		m.backgroundColor = -1;
		m.left = 5;
		if (m.lastDrawn > 0 && m.lastDrawn != past - 1) {
			return;
		}
		m.lastDrawn = m.items.size() - 1;
		m.scrollStart = m.lastDrawn;
		int rest = m.bottom - m.top;
		while (m.scrollStart > 0) {
			rest -= ((RichText) m.items.elementAt(m.scrollStart)).height;
			if (rest <= GameMain.lineHeight) {
				break;
			}
			m.scrollStart--;
		}
		if (lastField && !panelStack.contains(m)) {
			panelStack.insertElementAt(m, 0);
		}
	}

	/**
	 * 处理弹窗消息（&lt;pmg&gt;）（含大信息消息框）
	 * 
	 * @param msg
	 *            服务器消息
	 * @return 已有弹窗时返回 0，否则返回 1
	 */
	public final byte showDialog(String msg) {
		if (popupPending) {
			return 0;
		}
		Menu m = new Menu(2);
		int p = findSpecEnd(msg);
		int pos = 4;
		for (; pos > 0 && pos < p;) {
			if (msg.startsWith("(c:", pos)) {
				String jknTemp = msg.substring(pos + 3,
						msg.indexOf(')', pos));
				int creamNum1;
				if ((creamNum1 = jknTemp.indexOf("|")) > 0) {
					if (creamNum1 < jknTemp.length() - 1
							&& jknTemp.charAt(creamNum1 + 1) != '[') {
						creamNum1 = jknTemp.indexOf('|', creamNum1 + 1);
					}
					m.popupLabels = splitBrackets(jknTemp.substring(0, creamNum1), jknTemp
							.substring(creamNum1 + 1));
				} else {
					m.popupLabels = splitBrackets(jknTemp, "");
				}
			} else {
				if (msg.startsWith("(i)", pos)) {
					m.type = 4;
					m.backgroundColor = -1;
					m.borderWidth = 0;
				} else if (msg.startsWith("(x:", pos)) {
					m.prefix = msg.substring(pos + 3,
							msg.indexOf(')', pos));
				} else if (msg.startsWith("(g:", pos)) {
					m.backChar = msg.charAt(pos + 3);
				} else if (msg.startsWith("(im:", pos)) {
					imController.addMessage(msg, true);
				}
			}
			pos = msg.indexOf(')', pos);
			pos++;
		}

		if (m.backChar == '\0') {
			GameMain.groupMessages.removeAllElements();
		} else if (m.backChar == 'X') {
			m.backChar = '\0';
		} else {
			GameMain.registerGroup(msg, m.backChar);
		}

		m.left = 10;
		m.width = GameMain.screenWidth - (m.left * 2);

		if (m.type == 4) {
		    int separatorPos = msg.indexOf('\u001d', p);
		    m.totalHeight += m.appendItems(msg.substring(p + 1, separatorPos), '9', m.width, '0');
		    p = separatorPos;
		} else {
		    popupPending = true;
		    m.backgroundColor = -3;
		    m.borderWidth = 1;
		}

		String text = msg.substring(p + 1);
		m.totalHeight += m.appendItems(text, '9', m.width, '0');
		channelMenu.totalHeight += channelMenu.appendItems(text, '9',
		        GameMain.screenWidth, '0');

		m.bottom = GameMain.screenHeight - 25;
		if (m.type == 4) {
		    m.top = 5;
		    if (m.popupLabels == null) {
		        m.popupLabels = splitBrackets("[\u001b]\u7ee7\u7eed", null);
		    }
		} else {
		    // 非 (i) 模式：计算居中位置
		    if (m.totalHeight > 40)
		        m.top = m.bottom - m.totalHeight;
		    else
		        m.top = m.bottom - 40;

		    int creamNum1 = GameMain.screenHeight - 30 - (m.bottom - m.top);
		    if (m.popupLabels == null) {
		        m.footer = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
		        creamNum1 -= GameMain.lineHeight;
		    }
		    if (creamNum1 > 0) {
		        m.top -= creamNum1 / 2;
		        m.bottom -= creamNum1 / 2;
		    }
		    if (m.top < 10)
		        m.top = 10;
		}

		popupPending = true;
		panelStack.addElement(m);
		return 1;
	}

	/**
	 * 创建菜单框
	 * 
	 * @param msg
	 *            String
	 * @param push
	 *            bool 是否压入 panelStack
	 * @return MenuBox3
	 */
	public final Menu buildMenu(String msg, boolean push) {
		Menu m = new Menu(3);
		int i2 = 0;
		boolean shuffle = false;
		int p = findSpecEnd(msg);
		int pos = 5;
		for (; pos > 0 && pos < p;) {
			if (msg.startsWith("(c:", pos)) {
				String s0 = msg.substring(pos + 3,
						msg.indexOf(')', pos));
				Vector v = new Vector();
				GameMain.canvas.tokenize(s0, 0, "|[");
				String s1;
				while ((s1 = GameMain.canvas.nextToken()) != null) {
					v.addElement(s1);
				}
				if (v.size() > 0) {
					m.subMenus = new String[v.size()];
					v.copyInto(m.subMenus);
				}
			} else if (msg.startsWith("(x:", pos)) {
				m.prefix = msg.substring(pos + 3, msg.indexOf(')', pos));
			} else if (msg.startsWith("(sel:", pos)) {
				m.selected = Integer.parseInt(msg.substring(pos + 5, msg.indexOf(
						")", pos)));
			} else if (msg.startsWith("(g:", pos)) {
				m.backChar = msg.charAt(pos + 3);
			} else {
				if (msg.startsWith("(s)", pos)) {
					m.type = 31;
					m.width = 0;
					m.left = 5;
					m.borderWidth = 1;
					m.backgroundColor = 2237098;
				} else if (msg.startsWith("(b)", pos)) {
					m.linkMode = true;
					m.backgroundColor = -1;
				} else if (msg.startsWith("(nonum)", pos)) {
					// 无序号
					i2 = 1;
				} else if (msg.startsWith("(ran)", pos)) {
					shuffle = true;
					i2 = 1;
				} else if (msg.startsWith("(bg)", pos)) {
					m.backgroundColor = -1;
					m.borderWidth = 0;
				} else if (msg.startsWith("(u)", pos)) {
					m.showMenuKeys = true;
					m.titleChar = titleChar;
				} else if (msg.startsWith("(l:", pos)) {
					m.leftCommand = msg.substring(pos + 3,
							msg.indexOf(')', pos));
				} else if (msg.startsWith("(r:", pos)) {
					m.rightCommand = msg.substring(pos + 3,
							msg.indexOf(')', pos));
				}
			}
			pos = msg.indexOf(')', pos);
			pos++;
		}

		if (m.backChar == '\0') {
			if (push) {
				GameMain.groupMessages.removeAllElements();
			}
		} else if (m.backChar == 'X') {
			m.backChar = '\0';
		} else {
			GameMain.registerGroup(msg, m.backChar);
		}

		m.left = 10;
		int p2 = p + 1;
		if (!msg.startsWith("|[", p + 1)) {
			p2 = msg.indexOf("|", p2);
			m.width = GameMain.screenWidth - (m.left * 2);
			m.totalHeight = m.appendItems(
					msg.substring(p + 1, p2), '9', m.width,
					'0');
			m.headerCount = m.items.size();
			m.scrollStart = m.headerCount;
		}
		GameMain.canvas.tokenize(msg, p2 + 1, "|[");
		String option;
		int co = 1;
		while ((option = GameMain.canvas.nextToken()) != null) {
			RichText tl = new RichText();
			int p1 = option.indexOf("]");
			tl.command = option.substring(1, p1);
			String text = option.substring(p1 + 1);
			if (i2 == 0) {
				text = co + "." + text;
				co++;
			}
			tl.layout(text, 0, 1000, '9');
			m.totalHeight += tl.height;
			m.items.addElement(tl);
			if (m.width < tl.width) {
				m.width = tl.width;
			}
		}

		// 随机交换第一个选项的位置
		if (shuffle) {
			int ran = Math.abs(GameMain.random.nextInt()
					% (m.items.size() - m.headerCount))
					+ m.headerCount;
			Object temp = m.items.elementAt(ran);
			m.items
					.setElementAt(m.items.elementAt(m.headerCount), ran);
			m.items.setElementAt(temp, m.headerCount);
		}

		if (m.width > GameMain.screenWidth - (m.left * 2)) {
			m.width = GameMain.screenWidth - (m.left * 2);
		}
		m.top = GameMain.lineHeight + 10;
		m.bottom = m.top + m.totalHeight;
		if (m.bottom < 60) {
			m.bottom = 60;
		}
		if (m.bottom > GameMain.screenHeight - 25) {
			m.bottom = GameMain.screenHeight - 25;
		}
		m.popupLabels = splitBrackets("[]\u786e\u5b9a", "[]\u8fd4\u56de");
		if (m.subMenus != null) {
			m.popupLabels[1] = "\u83dc\u5355";
		}
		if (m.backgroundColor == 0) {
			m.backgroundColor = -3;
			m.borderWidth = 1;
		}
		if (m.type == 31) {
			m.bottom = GameMain.screenHeight - 30;
			m.left = 5;
			m.top = m.bottom - m.totalHeight - 5;
		}
		if (push) {
			panelStack.addElement(m);
		}
		return m;
	}

	/**
	 * 创建输入框
	 * 
	 * @param msg
	 *            String
	 * @return InputField3
	 */
	private static InputSpec parseInputSpec(String msg) {
		InputSpec ib = new InputSpec();
		int pos = 6;
		int p = msg.indexOf('>');
		ib.label = msg.substring(p + 1);
		ib.inputMode = 0;
		for (; pos >= 0 && pos < p;) {
			if (msg.startsWith("(@)", pos)) {
				ib.useEmoticonMenu = true;
			} else {
				if (msg.startsWith("(num)", pos)) {
					ib.inputMode = 2;
				} else {
					if (msg.startsWith("(x:", pos)) {
						ib.prefix = msg.substring(pos + 3,
								msg.indexOf(')', pos));
					} else if (msg.startsWith("(phone)", pos)) {
						ib.inputMode = 3;
					} else if (msg.startsWith("(box)", pos)) {
						ib.useForTextbox = true;
					} else if (msg.startsWith("(", pos)) {
						ib.maxSize = Integer.parseInt(msg.substring(pos + 1,
								msg.indexOf(')', pos)));
					}
				}
			}
			pos = msg.indexOf(')', pos);
			pos++;
		}
		int p2;
		if ((p2 = ib.label.indexOf('\u001d')) >= 0) {
			ib.text = ib.label.substring(p2 + 1);
			ib.label = ib.label.substring(0, p2);
		} else {
			ib.text = "";
		}
		ib.show();
		return ib;
	}

	/**
	 * 横幅消息
	 * 
	 * @param msg
	 *            String
	 */
	private void addBubble(String msg, char fontSize) {
		RichText c = new RichText();
		String text = msg.substring(msg
				.indexOf('>') + 1);
		c.layout(text, 0, 100000, fontSize);
		channelMenu.totalHeight += channelMenu.appendItems(text, '9',
				GameMain.screenWidth, '0');
		c.scrollOffset = GameMain.screenWidth;
		pendingMessages.addElement(c);
		if (pendingMessages.size() > 10) {
			pendingMessages.removeElementAt(0);
		}
	}

	private static String[] splitBrackets(String s1, String s2) {
		String[] result = new String[4];
		int p;
		if (s1 != null && (p = s1.indexOf(']')) > 0 && p < s1.length()) {
			result[0] = s1.substring(1, p);
			result[1] = s1.substring(p + 1);
		}
		if (s2 != null && (p = s2.indexOf(']')) > 0 && p < s2.length()) {
			result[2] = s2.substring(1, p);
			result[3] = s2.substring(p + 1);
		}
		return result;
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
		int colon = msg.indexOf(':', bodyStart);
		String addr = msg.substring(bodyStart + 1, colon);
		String body = msg.substring(colon + 1);
		int sent = 0;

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
	private static int findSpecEnd(String s) {
		int p = s.indexOf('>');
		int p3;
		if ((p3 = s.indexOf('<', 1)) < 0 || p3 > p) {
			return p;
		}
		int p2 = s.indexOf('>', p + 1);
		if (p2 > p) {
			return p2; // 标签内含有嵌套的 '<' 时，取其后的下一个 '>'
		}
		return p;
	}

	// 显示频道聊天记录
	private void selectChannel(boolean next) {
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
		String photoDesc;
		int p2, p;
		photoDesc = GameMain.chat.channelNames[p2 = channelMenu.selectedKey - '0'];
		if ((p = photoDesc.indexOf(",")) != -1) {
			photoDesc = photoDesc.substring(0, p);
		}
		if ((p = photoDesc.indexOf("频道")) != -1) {
			photoDesc = photoDesc.substring(0, p);
		}
		photoDesc = photoDesc + "|按7回复按0切换按左右翻页";
		int itemWidth = GameMain.font.charWidth('你');
		channelHint = new RichText();
		channelHint.layout(photoDesc, 0, itemWidth
				* photoDesc.length(), '1');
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
	 * @param jknMessage
	 *            消息编号字符
	 * @return 菜单命令，找不到对应记录时返回 null
	 */
	public static String buildChannelMenu(char jknMessage) {
		String gm = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
		String jknTemp1;
		String jknTemp2;
		String jknTemp3 = null;
		jknTemp3 = (String) GameMain.chat.commandMap.get(jknMessage + " " + GameMain.chat.channelLoads[jknMessage - '0']);
		if (jknTemp3 == null)
			return null;
		int creamNum1;
		if ((creamNum1 = jknTemp3.indexOf("\t")) >= 0) {
			jknTemp1 = jknTemp3.substring(0, creamNum1);
			jknTemp2 = jknTemp3.substring(creamNum1 + 1);
		} else {
			jknTemp1 = null;
			jknTemp2 = null;
		}
		if (!"a".equals(jknTemp2)) {
			gm += "|[\u001b<input(box)(x:chatfb 1 " + jknTemp2
					+ " )>请输入对话内容：]发送消息|[chatfb 2 " + jknTemp2
					+ "]查看资料|[chatfb 3 " + jknTemp2
					+ "]加游戏好友|[chatfb 4 " + jknTemp2 + "]屏蔽此人";
		}
		if (!"a".equals(jknTemp1)) {
			gm += "|[chatfb 5 " + jknTemp1 + "]查看物品";
		}
		return gm;
	}

	public final void removeChannelMenu() {
		panelStack.removeElement(channelMenu);
	}

	public static void sendPendingSms(ChatController chat) {
		chat.sendSms();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("jb");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
