package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.MultiME;

public final class ChatController implements Screen3 {
	public Vector screens;
	public MenuBox3 quickMsgBox;
	public MenuBox3 channelMenu;
	public MenuBox3 chatBox;

	public PilotMenu pilotScreen;

	public Vector messageQueue;
	public TextLine3 currentBanner;
	public int bannerX;
	public int bannerY;
	public int bannerPhase;

	static final int STATE_NORMAL = 0;
	static final int STATE_CHANNEL = 1;
	static final int STATE_IM = 2;
	public byte mode = 0;

	public String menuKey;
	public int chatTimer;
	public boolean chatActive;
	public boolean blocking;
	public String title;
	public ImChannel imController;

	public boolean privateChatBlocked = false;
	public volatile int clickCount;
	public TextLine3 channelHint;
	public String pendingSms;
	public String[] autoConnParams = null;
	public char lastChar;

	public Hashtable commandMap = new Hashtable();

	public boolean loggedIn;
	public boolean muted;
	public boolean hasId;
	public String userId;
	public String userName;
	public int counter;
	public String[] channelNames = { "\u5168\u90e8,7", "\u5723\u65e8,7s1", "\u4e16\u754c,f1", "\u961f\u4f0d,762",
			"\u5e2e\u6d3e,761", "\u4e70\u5356,763" };
	// 频道状态数据
	public int[] channelFlags;
	public int[] channelScores;
	public int[] channelTotals;
	public Vector[] channelPending;
	public Vector[] channelQueues;
	public int[] channelUnread;

	static {
		MultiME.classLoaded("jb");
	}

	public ChatController() {
		screens = new Vector();
		channelMenu = new MenuBox3(5);
		channelMenu.bgColor = -3;
		chatBox = new MenuBox3(6);
		chatBox.bgColor = -3;
		quickMsgBox = new MenuBox3(7);
		quickMsgBox.bgColor = -2;
		messageQueue = new Vector();
		imController = new ImChannel();
	}

	public final int handleKey(int i) {
		// 按键处理
		if (mode == STATE_CHANNEL) {
			if (i == '0') {
				showChannel(true);
			} else if (i == '7') {
				int i1 = channelMenu.channel - '0';
				int i2 = channelNames[i1].indexOf(',');
				GameState3.sendCommand("\u001c" + channelNames[i1].substring(i2 + 1));
			}
		}

		if (i == '*') {
			if (!GameState3.keyHeld || clickCount == -1) {
				clickCount = 0;
				if (!GameState3.hidePlayers) {
					if (pilotScreen != null) {
						pilotScreen.cycleView();
					} else {
						GameState3.playerDisplayMode++;
						if (GameState3.playerDisplayMode >= 4) {
							GameState3.playerDisplayMode = 0;
						}
					}
					return -1000;
				}
			} else {
				if (clickCount < 10) {
					clickCount++;
				} else {
					clickCount = -1;
					GameState3.hidePlayers = !GameState3.hidePlayers;
					if (GameState3.hidePlayers) {
						GameState3.playerDisplayMode = 3;
						GameState3.pendingMessages.addElement("<pmg>你已经开启了屏蔽其他玩家功能，再次长按*号键即可看到其他玩家。");
					} else {
						GameState3.playerDisplayMode = 0;
						GameState3.pendingMessages.addElement("<pmg>你已经关闭了屏蔽其他玩家功能，再次长按*号键即可屏蔽其他玩家。");
					}
				}
				return i;
			}
		} else {
			if (i == '#') {
				if (imController.pendingCount > 0 && loggedIn && mode == 0
						&& imController.state == 0) {
					imController.looking = true;
					imController.showAccount(true);
					GameState3.pendingMessages.addElement("<imAcc " + imController.accountId
							+ " look");
				} else if (imController.state != 2) {
					advanceMode();
					imController.looking = false;
				}
				return -1000;
			}

			if (screens.size() > 0) {
				Screen3 screen = (Screen3) screens.lastElement();
				i = screen.handleKey(i);
				if (i == -1000) { // -1000 是一个控制码，表示该功能已经被所使用，其他代码只需返回
					return -1000;
				}
			}
		}
		return i;
	}

	public final void paint(Graphics g) {
		if (chatActive && mode == STATE_NORMAL) {
			chatBox.paint(g);
			if (chatBox.lines.size() == 0) {
				chatTimer = 0;
				chatBox.contentHeight = 0;
				chatActive = false;
			}
			chatTimer++;
			if (chatTimer == 20) {
				TextLine3 tl = (TextLine3) chatBox.lines.firstElement();
				chatBox.contentHeight -= tl.height;
				chatBox.top += tl.height;
				chatBox.lines.removeElementAt(0);
			} else if (chatTimer > 27) {
				chatTimer = 21;
				TextLine3 tl = (TextLine3) chatBox.lines.firstElement();
				chatBox.contentHeight -= tl.height;
				chatBox.top += tl.height;
				chatBox.lines.removeElementAt(0);
			}
		}

		if (channelHint != null && mode == STATE_CHANNEL) {
			g.setClip(0, 0, GameState3.screenWidth, GameState3.screenHeight);
			GameState3.ui.fillPanel(g, 0, 0, GameState3.screenWidth,
					GameState3.lineHeight + 2);
			g.setColor(16711680);
			channelHint.draw(g, 49, 0, 0, 0, 1000,
					channelHint.width > GameState3.screenWidth);
		}

		if (screens.size() > 0) {
			int i = 0;
			do {
				if (i >= screens.size()) {
					break;
				}
				if (i >= screens.size() - 2) {
					Screen3 screen = (Screen3) screens.elementAt(i);
					screen.paint(g);
				}
				i++;
			} while (true);
		}

		// 系统提示信息滚动条
		if (messageQueue.size() > 0 && currentBanner == null) {
			currentBanner = (TextLine3) messageQueue.elementAt(0);
			messageQueue.removeElementAt(0);
			bannerPhase = 0;
			bannerY = -currentBanner.height;
			bannerX = 0;
		}

		if (currentBanner != null) {
			if (bannerY < 0) {
				bannerY += 2;
			} else if (bannerPhase >= 0) {
				bannerPhase++;
				if (bannerPhase > 12) {
					bannerPhase = -1;
				}
			}

			if (bannerPhase == -1) {
				if (bannerX + currentBanner.width > GameState3.screenWidth) {
					bannerX -= 8;
				} else {
					bannerPhase = -20;
				}
			}

			GameState3.ui.fillPanel(g, 0, bannerY, GameState3.screenWidth,
					currentBanner.height); // 背景
			currentBanner.draw(g, 0xFFFFFF, bannerX, bannerY, 0,
					GameState3.screenWidth, false);
			if (bannerPhase <= -10) {
				bannerPhase--;
				if (bannerPhase < -20) {
					currentBanner = null;
				}
			} else if (bannerPhase < 0 && bannerX + currentBanner.width <= GameState3.screenWidth) {
				bannerPhase = -10;
			}
		}

		if (title != null && screens.size() == 0) {
			int y = currentBanner != null ? currentBanner.height : 0;
			GameState3.drawString(g, 19, y + 4, title, 0);
			GameState3.drawString(g, 18, y + 3, title, 0xFFFFFF);
		}
		if (imController.pendingCount > 0 && imController.state != 1
				&& loggedIn && (GameState3.frameCount / 3) % 2 == 0) {
			// 私聊提示图标
			int y = currentBanner != null ? currentBanner.height : 0;
			GameState3.ui.drawIcon(g, GameState3.screenWidth - 20, y, '\027');
		}
	}

	/**
	 * 处理消息队列中的消息
	 * 
	 * @param msgQueue
	 *            消息队列
	 * @return 处理结果，小于 0 时中止处理
	 */
	public final byte processMessages(Vector msgQueue) {
		int i = 0;
		while (i < msgQueue.size()) {
			Object msg = msgQueue.elementAt(i);
			byte result = 0;
			if (!msg.getClass().isArray()) {
				result = handleCommand((String) msg);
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
	private byte handleCommand(String msg) {
		if (msg.startsWith("<r>")) {
			return 0;
		} else {
			if (msg.startsWith("map ")) {
				if (pilotScreen == null) {
					return 1;
				} else {
					return pilotScreen.handleCommand(msg);
				}
			}

			if (msg.startsWith("<im")) {
				return imController.handleCommand(msg);
			} else if (msg.startsWith("<msg")) {
				handleMessage(msg);
			} else if (msg.startsWith("<cnt>")) {
				GameState3.netState = -1;
			} else if (msg.startsWith("<pmg")) {
				GameState3.netState = -1;
				return handleDialog(msg);
			} else if (msg.startsWith("<qmsg")) {
				layoutMenu(quickMsgBox, msg, true);
			} else if (msg.startsWith("<menu")) {
				GameState3.netState = -1;
				createDialog(msg, true);
			} else {
				if (msg.startsWith("<pop")) {
					MenuBox3.showPopup(null, msg.charAt('\005'));
				} else if (msg.startsWith("<input")) {
					GameState3.netState = -1;
					parseInputBox(msg);
				} else if (msg.startsWith("<smg")) {
					queueBanner(msg, '1');
				} else if (msg.startsWith("<pilot>")) {
					if (msg.startsWith("delete", '\007')) {
						screens.removeElement(pilotScreen);
						pilotScreen = null;
					} else if (msg.startsWith("menu:", '\007')) {
						menuKey = msg.substring('\f');
					}
				} else {
					if (msg.startsWith("<title")) {
						title = msg
								.substring(msg.indexOf(62) + 1);
					} else if (msg.startsWith("<clrp")) {
						GameState3.popupCache.remove(msg
								.substring('\006'));
					} else if (msg.startsWith("<cap>")) {
						GameState3.capacity = Integer
								.parseInt(msg.substring('\005'));
					} else {
						if (msg.startsWith("<note>")) {
							if (msg.length() < 8) {
								GameState3.ui.notes
										.removeAllElements();
							} else {
								GameState3.ui.tokenize(msg, 6,
										"\u001d");
								String ng;
								while ((ng = GameState3.ui
										.nextToken()) != null) {
									GameState3.ui.notes
											.addElement(ng);
								}
							}
						} else {
							if (msg.startsWith("<cid")) {
								GameState3.clientId = msg
										.substring('\005');
								GameState3.clientIdSum = 0;
								int i = 0;
								do {
									if (i >= GameState3.clientId
											.length()) {
										break;
									}
									GameState3.clientIdSum += GameState3.clientId
											.charAt(i);
									i++;
								} while (true);
							} else if (msg.startsWith("<login")) {
								String s1 = msg
										.substring('\007');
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
									GameState3.setSetting("svr",
											s1);
									GameState3.saveSettings();
								}
								GameState3.serverName = s1
										.substring(s1
												.lastIndexOf('/') + 1);
								GameState3.loginId = s2;
								GameState3.nextState = 133;
								GameState3.reconnect();
								return -1;
							} else if (msg.startsWith("<cover")) {
								title = null;
								GameState3.connection = null;
								System.gc();
								GameState3.currentScreen = new LoadingScreen();
							} else if (msg.startsWith("<quitgame")) {
								GameState3.connection = null;
								GameState3.midlet
										.notifyDestroyed();
							} else if (msg.startsWith("<photo")) {
								PhotoScreen3 pr = new PhotoScreen3();
								pr.open();
							} else if (msg.startsWith("<cache")) {
								int ci = msg.indexOf(':',
										7);
								if (ci > 0) {
									GameState3
											.setSetting(
													msg.substring(
															7,
															ci),
													msg.substring(ci + 1));
								} else {
									GameState3
											.sendCommand("\u001c"
													+ msg.substring(7));
								}
							} else if (msg
									.startsWith("<log_suc")) {
								screens
										.removeAllElements();
								blocking = false;
								loggedIn = true;
								if (!(GameState3.currentScreen instanceof LoginScreen)) {
									GameState3.currentScreen = new LoginScreen();
								}
								System.gc();
								return -1;
							} else if (msg
									.startsWith("<newproxy")) {
								GameState3.setSetting(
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
								GameState3.setSetting("usr",
										acc);
								GameState3.setSetting("pwd",
										pwd);
								GameState3.saveSettings();
							} else if (msg.startsWith("<setv>")) {
								if (msg.length() > 6) {
									GameState3.setSetting(
											"ver",
											msg.substring(6));
								}
								GameState3.saveSettings();
							} else if (msg.startsWith("<down>")) {
								try {
									GameState3.midlet
											.platformRequest(msg
													.substring(6));
									GameState3.midlet.notifyDestroyed();
								} catch (Exception e) {
								}
							} else if (msg.startsWith("<netstop")) {
								GameState3.connection = null;
							} else if (msg.startsWith("<sms")) {
								pendingSms = msg;
								new SmsSender5(this).start();
							} else if (msg.startsWith("<rule")) {
								if (msg.charAt('\005') == '0') {
									GameState3.midlet
											.notifyDestroyed();
								} else {
									GameState3.currentScreen = new LoadingScreen();
								}
							} else if (msg
									.startsWith("<setting")
									&& msg.charAt(8) >= '0'
									&& msg.charAt(8) < '5') {

								GameState3.networkSetting = msg
										.charAt(8) - '0';
								String[] s = new String[] {
										"\u7f51\u7edcA",
										"\u7f51\u7edcB",
										"\u9ad8\u901f1",
										"\u8bbe\u7f6e\u8bf4\u660e" };
								if (GameState3.networkSetting == 3) {
									GameState3.pendingMessages
											.addElement("<pmg>高速1：最常用最快的网络连接方式，推荐所有手机用户使用。\u001a高速2：仅nokia6020类的机型可以选用\u001a网络A：较为适合北京地区使用的慢速网络\u001a网络B：较为适合广东江浙等地用户使用的慢速网络\u001a推荐尝试顺序 高速1>网络A>网络B>高速2，模拟器用户建议选用网络B连接。");
									GameState3.networkSetting = 2;
								} else {
									GameState3.pendingMessages
											.addElement("<pmg(x:\u001b)>你选择了"
													+ s[GameState3.networkSetting]
													+ "，如果此连接无法进入游戏，请再尝试其他连接方式。");
								}
								GameState3.setSetting("setting",
										GameState3.networkSetting
												+ "");
								GameState3.saveSettings();
							} else if (msg.startsWith("<getua>")) {
								String ua = null;
								if (msg.length() > 10) {
									ua = msg.substring(9);
								}
								fetchUserAgent(
										msg.charAt('\007') - '0',
										ua);
							} else if (msg.startsWith("<wapcz>")) {
								Vector v = new Vector();
								GameState3.ui.tokenize(msg, 7, "|");
								int i = 1;
								String s;
								while ((s = GameState3.ui
										.nextToken()) != null) {
									if (i != 0) {
										s += "&tdusrname="
												+ GameState3
														.getSetting("usr");
									}
									v.addElement(s);
									i = 0;
								}
								GameState3.netState = 1;
								new HttpTask3(v, "cz", 0, 0L);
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

								if (channelFlags == null) {
									channelFlags = new int[channelNames.length];
									channelScores = new int[channelNames.length];
									channelTotals = new int[channelNames.length];
									channelPending = new Vector[channelNames.length - 1];
									for (int be = 0; be < channelPending.length; be++) {
										channelPending[be] = new Vector();
									}
									channelQueues = new Vector[channelNames.length];
									for (int be = 0; be < channelQueues.length; be++) {
										channelQueues[be] = new Vector();
									}
									channelUnread = new int[channelNames.length];
								}
							} else {
								if (msg.startsWith("<ua>finish")) {
									GameState3.pendingMessages
											.addElement("<r>"
													+ "finish_getua");
									if (!loggedIn) {
										screens
												.removeAllElements();
										blocking = false;
										GameState3.netState = -1;
									}
									if (msg.endsWith("_0")) {
										GameState3.pendingMessages
												.addElement("<pmg>联网测试成功");
										GameState3.setSetting(
												"ua_finish",
												"yes");
									}
									return -1;
								}
								if (msg.startsWith("<autoConn>")) {
									if (msg.length() < 12) {
										autoConnParams = null;
									} else {
										autoConnParams = new String[3];
										GameState3.ui.tokenize(
												msg,
												10,
												",");
										for (int ab = 0; ab < 3; ab++) {
											autoConnParams[ab] = GameState3.ui
													.nextToken();
										}
									}
								} else {
									if (msg
											.startsWith("<id4login>")) {
										GameState3.loginId = msg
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
			String ua = GameState3.ui.getVersion(null);
			if (ua.length() < 30) {
				s += "?ver=" + ua;
			} else {
				s += "?ver=0";
			}
			v.addElement(s);
		}
		new HttpTask3(v, "CLIENTUA", constantId, 60000L);
	}

	private void advanceMode() {
		if (!loggedIn) {
			return;
		}
		mode++;
		if (mode > STATE_IM) {
			mode = STATE_NORMAL;
		}
		if (mode != STATE_CHANNEL) {
			screens.removeElement(channelMenu);
		}
		if (mode != STATE_IM) {
			if (imController.listScreen != null)
				screens.removeElement(imController.listScreen);
			if (imController.chatScreen != null)
				screens.removeElement(imController.chatScreen);
			imController.state = 0;
		}
		if (mode == STATE_CHANNEL) {
			if (channelMenu.lines.size() > 0) {
				showChannel(false);
			} else {
				mode = STATE_NORMAL;
			}
		}
		if (mode == STATE_IM) {
			if (privateChatBlocked) {
				mode = STATE_NORMAL;
				GameState3.pendingMessages
						.addElement("<pmg>在大富翁中不能使用私聊功能");
				return;
			}
			channelMenu.channel = '0';
			imController.start();
		}
	}

	/**
	 * 处理聊天消息
	 * 
	 * @return 总是 1
	 */
	public final byte handleMessage(String msg) {
		String content = msg.substring(findTagEnd(msg) + 1);
		int p;
		if ((p = msg.indexOf("(im:")) > 0 && p < msg.indexOf(">")) {
			imController.addMessage(msg, true);
		} else {
			if (imController.state > 0 && mode > STATE_NORMAL) {
				queueBanner(msg, '9');
			}
		}
		p = 0;
		char chl = (msg.indexOf("(chnl:") == -1) ? '0' : msg
				.charAt(msg.indexOf("(chnl:") + 6);
		if (channelNames != null) {
			hasId = false;
			userId = null;
			if (msg.indexOf("(id:") != -1) {
				hasId = true;
				userId = msg.substring(
						msg.indexOf("id:") + 3,
						msg.indexOf(")", msg.indexOf("id:")));
			}
			userName = null;
			if (msg.indexOf("(name:") != -1) {
				userName = msg.substring(
						msg.indexOf("name:") + 5,
						msg.indexOf(")", msg.indexOf("name:")));
				hasId = true;
			}
			chatBox.addText(content, '9', GameState3.screenWidth, chl);
			if (!chatActive) {
				chatBox.top = GameState3.screenHeight;
				chatBox.bottom = GameState3.screenHeight;
				chatBox.width = GameState3.screenWidth;
				chatBox.margin = 0;
				chatActive = true;
			}
		}
		channelMenu.contentHeight +=
				channelMenu.addText(content, '9', GameState3.screenWidth, chl);
		int i45 = 0;
		for (int i67 = 0; i67 < (chatBox.lines.size() > 6 ? 6 : chatBox.lines
				.size()); i67++) {
			i45 += ((TextLine3) chatBox.lines.elementAt(i67)).height;
		}
		chatBox.top = GameState3.screenHeight - i45;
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
	 *            是否插入 screens
	 */
	public final void layoutMenu(MenuBox3 m, String msg, boolean lastField) {
		int p = findTagEnd(msg);
		for (int pos = 5; pos > 0 && pos < p;) {
			if (msg.startsWith("(c:", pos)) {
				String s2 = msg.substring(pos + 3, msg.indexOf(')', pos));
				Vector v = new Vector();
				GameState3.ui.tokenize(s2, 0, "|[");
				String s3;
				while ((s3 = GameState3.ui.nextToken()) != null) {
					v.addElement(s3);
				}
				if (v.size() > 0) {
					m.commands = new String[v.size()];
					v.copyInto(m.commands);
				}
			} else if (msg.startsWith("(x:", pos)) {
				m.extraCommand = msg.substring(pos + 3, msg.indexOf(')', pos));
			} else if (msg.startsWith("(clr)", pos)) {
				m.lines.removeAllElements();
				m.contentHeight = 0;
				m.top = 0;
				m.bottom = 0;
				m.commands = null;
				m.softKeys = null;
				m.lastItem = null;
				m.scrollTop = 0;
				m.lastIndex = 0;
			} else if (msg.startsWith("(im:", pos)) {
				imController.addMessage(msg, true);
			}
			pos = msg.indexOf(')', pos);
			pos++;
		}
		int past = m.lines.size();
		int creamCol = GameState3.screenWidth;
		m.contentHeight += m.addText(msg.substring(p + 1), '9',
				creamCol - 10, '0');
		m.bottom = GameState3.screenHeight - 26;
		if (m.commands != null) {
			if (m.commands.length == 2) {
				m.softKeys = new String[4];
				int pp = m.commands[0].indexOf(']');
				m.softKeys[0] = m.commands[0].substring(1, pp);
				m.softKeys[1] = m.commands[0].substring(pp + 1);
				pp = m.commands[1].indexOf(']');
				m.softKeys[2] = m.commands[1].substring(1, pp);
				m.softKeys[3] = m.commands[1].substring(pp + 1);
				m.commands = null;
			} else {
				m.softKeys = new String[4];
				m.softKeys[0] = "";
				m.softKeys[1] = "\u83dc\u5355";
				m.softKeys[2] = "";
				m.softKeys[3] = "\u8fd4\u56de";
			}
		}
		m.bgColor = -1;
		m.margin = 5;
		if (m.lastIndex > 0 && m.lastIndex != past - 1) {
			return;
		}
		m.lastIndex = m.lines.size() - 1;
		m.scrollTop = m.lastIndex;
		int rest = m.bottom - m.top;
		while (m.scrollTop > 0) {
			rest -= ((TextLine3) m.lines.elementAt(m.scrollTop)).height;
			if (rest <= GameState3.lineHeight) {
				break;
			}
			m.scrollTop--;
		}
		if (lastField && !screens.contains(m)) {
			screens.insertElementAt(m, 0);
		}
	}

	/**
	 * 处理弹窗消息（&lt;pmg&gt;）（含大信息消息框）
	 * 
	 * @param msg
	 *            服务器消息
	 * @return 已有弹窗时返回 0，否则返回 1
	 */
	public final byte handleDialog(String msg) {
		if (blocking) {
			return 0;
		}
		MenuBox3 m = new MenuBox3(2);
		int p = findTagEnd(msg);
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
					m.softKeys = splitPair(jknTemp.substring(0, creamNum1), jknTemp
							.substring(creamNum1 + 1));
				} else {
					m.softKeys = splitPair(jknTemp, "");
				}
			} else {
				if (msg.startsWith("(i)", pos)) {
					m.style = 4;
					m.bgColor = -1;
					m.frameStyle = 0;
				} else if (msg.startsWith("(x:", pos)) {
					m.extraCommand = msg.substring(pos + 3,
							msg.indexOf(')', pos));
				} else if (msg.startsWith("(g:", pos)) {
					m.group = msg.charAt(pos + 3);
				} else if (msg.startsWith("(im:", pos)) {
					imController.addMessage(msg, true);
				}
			}
			pos = msg.indexOf(')', pos);
			pos++;
		}

		if (m.group == '\0') {
			GameState3.groupMessages.removeAllElements();
		} else if (m.group == 'X') {
			m.group = '\0';
		} else {
			GameState3.addGroupMessage(msg, m.group);
		}

		m.margin = 10;
		m.width = GameState3.screenWidth - (m.margin * 2);

		if (m.style == 4) {
		    int separatorPos = msg.indexOf(29, p);
		    m.contentHeight += m.addText(msg.substring(p + 1, separatorPos), '9', m.width, '0');
		    p = separatorPos;
		} else {
		    blocking = true;
		    m.bgColor = -3;
		    m.frameStyle = 1;
		}

		String text = msg.substring(p + 1);
		m.contentHeight += m.addText(text, '9', m.width, '0');
		channelMenu.contentHeight += channelMenu.addText(text, '9',
		        GameState3.screenWidth, '0');

		m.bottom = GameState3.screenHeight - 25;
		if (m.style == 4) {
		    m.top = 5;
		    if (m.softKeys == null) {
		        m.softKeys = splitPair("[\u001b]\u7ee7\u7eed", null);
		    }
		} else {
		    // 非 (i) 模式：计算居中位置
		    if (m.contentHeight > 40)
		        m.top = m.bottom - m.contentHeight;
		    else
		        m.top = m.bottom - 40;

		    int creamNum1 = GameState3.screenHeight - 30 - (m.bottom - m.top);
		    if (m.softKeys == null) {
		        m.hint = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
		        creamNum1 -= GameState3.lineHeight;
		    }
		    if (creamNum1 > 0) {
		        m.top -= creamNum1 / 2;
		        m.bottom -= creamNum1 / 2;
		    }
		    if (m.top < 10)
		        m.top = 10;
		}

		blocking = true;
		screens.addElement(m);
		return 1;
	}

	/**
	 * 创建菜单框
	 * 
	 * @param msg
	 *            String
	 * @param push
	 *            bool 是否压入 screens Stack
	 * @return MenuBox3
	 */
	public final MenuBox3 createDialog(String msg, boolean push) {
		MenuBox3 m = new MenuBox3(3);
		int i2 = 0;
		boolean shuffle = false;
		int p = findTagEnd(msg);
		int pos = 5;
		for (; pos > 0 && pos < p;) {
			if (msg.startsWith("(c:", pos)) {
				String s0 = msg.substring(pos + 3,
						msg.indexOf(')', pos));
				Vector v = new Vector();
				GameState3.ui.tokenize(s0, 0, "|[");
				String s1;
				while ((s1 = GameState3.ui.nextToken()) != null) {
					v.addElement(s1);
				}
				if (v.size() > 0) {
					m.commands = new String[v.size()];
					v.copyInto(m.commands);
				}
			} else if (msg.startsWith("(x:", pos)) {
				m.extraCommand = msg.substring(pos + 3, msg.indexOf(')', pos));
			} else if (msg.startsWith("(sel:", pos)) {
				m.selectedIndex = Integer.parseInt(msg.substring(pos + 5, msg.indexOf(
						")", pos)));
			} else if (msg.startsWith("(g:", pos)) {
				m.group = msg.charAt(pos + 3);
			} else {
				if (msg.startsWith("(s)", pos)) {
					m.style = 31;
					m.width = 0;
					m.margin = 5;
					m.frameStyle = 1;
					m.bgColor = 2237098;
				} else if (msg.startsWith("(b)", pos)) {
					m.boxed = true;
					m.bgColor = -1;
				} else if (msg.startsWith("(nonum)", pos)) {
					// 无序号
					i2 = 1;
				} else if (msg.startsWith("(ran)", pos)) {
					shuffle = true;
					i2 = 1;
				} else if (msg.startsWith("(bg)", pos)) {
					m.bgColor = -1;
					m.frameStyle = 0;
				} else if (msg.startsWith("(u)", pos)) {
					m.useKey = true;
					m.keyChar = lastChar;
				} else if (msg.startsWith("(l:", pos)) {
					m.leftLabel = msg.substring(pos + 3,
							msg.indexOf(')', pos));
				} else if (msg.startsWith("(r:", pos)) {
					m.rightLabel = msg.substring(pos + 3,
							msg.indexOf(')', pos));
				}
			}
			pos = msg.indexOf(')', pos);
			pos++;
		}

		if (m.group == '\0') {
			if (push) {
				GameState3.groupMessages.removeAllElements();
			}
		} else if (m.group == 'X') {
			m.group = '\0';
		} else {
			GameState3.addGroupMessage(msg, m.group);
		}

		m.margin = 10;
		int p2 = p + 1;
		if (!msg.startsWith("|[", p + 1)) {
			p2 = msg.indexOf("|", p2);
			m.width = GameState3.screenWidth - (m.margin * 2);
			m.contentHeight = m.addText(
					msg.substring(p + 1, p2), '9', m.width,
					'0');
			m.headerLines = m.lines.size();
			m.scrollTop = m.headerLines;
		}
		GameState3.ui.tokenize(msg, p2 + 1, "|[");
		String option;
		int co = 1;
		while ((option = GameState3.ui.nextToken()) != null) {
			TextLine3 tl = new TextLine3();
			int p1 = option.indexOf("]");
			tl.command = option.substring(1, p1);
			String text = option.substring(p1 + 1);
			if (i2 == 0) {
				text = co + "." + text;
				co++;
			}
			tl.setText(text, 0, 1000, '9');
			m.contentHeight += tl.height;
			m.lines.addElement(tl);
			if (m.width < tl.width) {
				m.width = tl.width;
			}
		}

		// 随机交换第一个选项的位置
		if (shuffle) {
			int ran = Math.abs(GameState3.random.nextInt()
					% (m.lines.size() - m.headerLines))
					+ m.headerLines;
			Object temp = m.lines.elementAt(ran);
			m.lines
					.setElementAt(m.lines.elementAt(m.headerLines), ran);
			m.lines.setElementAt(temp, m.headerLines);
		}

		if (m.width > GameState3.screenWidth - (m.margin * 2)) {
			m.width = GameState3.screenWidth - (m.margin * 2);
		}
		m.top = GameState3.lineHeight + 10;
		m.bottom = m.top + m.contentHeight;
		if (m.bottom < 60) {
			m.bottom = 60;
		}
		if (m.bottom > GameState3.screenHeight - 25) {
			m.bottom = GameState3.screenHeight - 25;
		}
		m.softKeys = splitPair("[]\u786e\u5b9a", "[]\u8fd4\u56de");
		if (m.commands != null) {
			m.softKeys[1] = "\u83dc\u5355";
		}
		if (m.bgColor == 0) {
			m.bgColor = -3;
			m.frameStyle = 1;
		}
		if (m.style == 31) {
			m.bottom = GameState3.screenHeight - 30;
			m.margin = 5;
			m.top = m.bottom - m.contentHeight - 5;
		}
		if (push) {
			screens.addElement(m);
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
	private static InputField3 parseInputBox(String msg) {
		InputField3 ib = new InputField3();
		int pos = 6;
		int p = msg.indexOf('>');
		ib.prompt = msg.substring(p + 1);
		ib.inputType = 0;
		for (; pos >= 0 && pos < p;) {
			if (msg.startsWith("(@)", pos)) {
				ib.atMode = true;
			} else {
				if (msg.startsWith("(num)", pos)) {
					ib.inputType = 2;
				} else {
					if (msg.startsWith("(x:", pos)) {
						ib.command = msg.substring(pos + 3,
								msg.indexOf(')', pos));
					} else if (msg.startsWith("(phone)", pos)) {
						ib.inputType = 3;
					} else if (msg.startsWith("(box)", pos)) {
						ib.boxMode = true;
					} else if (msg.startsWith("(", pos)) {
						ib.maxLength = Integer.parseInt(msg.substring(pos + 1,
								msg.indexOf(')', pos)));
					}
				}
			}
			pos = msg.indexOf(')', pos);
			pos++;
		}
		int p2;
		if ((p2 = ib.prompt.indexOf(29)) >= 0) {
			ib.defaultText = ib.prompt.substring(p2 + 1);
			ib.prompt = ib.prompt.substring(0, p2);
		} else {
			ib.defaultText = "";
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
	private void queueBanner(String msg, char fontSize) {
		TextLine3 c = new TextLine3();
		String text = msg.substring(msg
				.indexOf('>') + 1);
		c.setText(text, 0, 100000, fontSize);
		channelMenu.contentHeight += channelMenu.addText(text, '9',
				GameState3.screenWidth, '0');
		c.maxWidth = GameState3.screenWidth;
		messageQueue.addElement(c);
		if (messageQueue.size() > 10) {
			messageQueue.removeElementAt(0);
		}
	}

	private static String[] splitPair(String s1, String s2) {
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
				mc = (MessageConnection) (connAddr.startsWith("sms") ? new SmsConnection3()
						: Connector.open(connAddr));
				String cmdName = "text";
				TextMessage message = (TextMessage) new SmsMessage();
				((TextMessage) message).setPayloadText(body);
				MultiME.out.println("anon cracked");
				if (mc != null) {
					mc.close();
				}
				sent++;
			} catch (SecurityException se) {
				GameState3.pendingMessages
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
		GameState3.sendCommand(total + sent + "/" + totalToSend);
	}

	/**
	 * 查找标签结束的 '&gt;' 位置
	 */
	private static int findTagEnd(String s) {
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
	private void showChannel(boolean next) {
		if (next) {
			if (channelMenu.channel < (char) ('0' + (channelNames.length - 1))) {
				channelMenu.channel++;
			} else {
				channelMenu.channel = '0';
			}
		} else {
			channelMenu.channel = '0';
			muted = false;
		}
		String photoDesc;
		int p2, p;
		photoDesc = GameState3.chat.channelNames[p2 = channelMenu.channel - '0'];
		if ((p = photoDesc.indexOf(",")) != -1) {
			photoDesc = photoDesc.substring(0, p);
		}
		if ((p = photoDesc.indexOf("频道")) != -1) {
			photoDesc = photoDesc.substring(0, p);
		}
		photoDesc = photoDesc + "|按7回复按0切换按左右翻页";
		int itemWidth = GameState3.font.charWidth('你');
		channelHint = new TextLine3();
		channelHint.setText(photoDesc, 0, itemWidth
				* photoDesc.length(), '1');
		MenuBox3 m = channelMenu;
		m.scrollTop = m.lines.size() - GameState3.screenHeight / GameState3.lineHeight
				+ 2;
		if (channelMenu.scrollTop < 0) {
			channelMenu.scrollTop = 0;
		}
		channelMenu.bottom = GameState3.screenHeight;
		m = channelMenu;
		p = 2;
		m.top = GameState3.lineHeight + p;
		channelMenu.width = GameState3.screenWidth;
		channelMenu.margin = 0;
		if (!screens.contains(channelMenu)) {
			screens.addElement(channelMenu);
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
		jknTemp1 = jknMessage + " " + GameState3.chat.channelUnread[jknMessage - '0'];
		jknTemp3 = (String) GameState3.chat.commandMap.get(jknTemp1);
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
		screens.removeElement(channelMenu);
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
