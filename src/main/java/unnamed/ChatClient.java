/*
 * Turns the server's tagged text commands into chat and UI state, and routes key presses and
 * per-frame painting across the panels it builds. processCommands walks a shared command queue and
 * hands each string to dispatchCommand, which matches the tag prefix and then updates GameMain
 * state or builds a Menu and adds it to panelStack. Most tags share one spec syntax: a head of
 * "(name:value)" options closed by '>' (see findSpecEnd), then body text whose items are written
 * "|[command]label". handleKey treats '*', '#' and channel-mode keys itself and passes other keys
 * to the top panel on panelStack. paint draws the scrolling chat strip, the channel hint, the two
 * topmost panels, the sliding notice bubble, the title and a blinking unread icon, in that order.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.MultiME;

public final class ChatClient implements Paintable {

    public boolean cursorMode;
    /**
     * Index of the chosen entry per channel; buildChannelMenu joins it with the channel digit to
     * form the entrySenders key.
     */
    public int[] channelCursor;
    /**
     * Like the other per-channel arrays, allocated only once, by the first "<channel>" command,
     * with one slot per channel name.
     */
    public int[] channelScroll;
    public Vector[] channelQueues;
    public int cursorRow;
    public int[] channelEntryCount;
    public boolean hasTarget;
    /**
     * Keyed by "channelDigit cursorIndex" (e.g. "2 5"); values hold "itemId\tplayerId", which
     * buildChannelMenu reads.
     */
    public Hashtable entrySenders = new Hashtable();
    public String targetId;
    public String targetName;
    public int[] channelFirstEntry;
    /**
     * Sized one shorter than channelNames when allocated.
     */
    public Vector[] channelRows;
    public boolean bubbleActive;
    public boolean popupPending;
    /**
     * Cycled 0 -> 1 -> 2 -> 0 by advanceMode; 1 shows the channel history (channelMenu), 2 opens
     * the IM panels, 0 is neither.
     */
    public byte panelMode;
    /**
     * Counts key-repeat events of '*' since the press began; -1 marks that this press has already
     * toggled player hiding.
     */
    public volatile int longPressCount;
    public String titleText;
    public Menu channelMenu;
    public Menu chatPanel;
    public Menu quickMsgPanel;
    /**
     * Frame counter for the chat strip; paint uses it to drop the oldest strip line on a fixed
     * cadence.
     */
    public int bubbleTicks;
    /**
     * Panels in stacking order: the last element gets keys first, and paint draws only the last
     * two.
     */
    public Vector panelStack;
    /**
     * Notice bubbles waiting their turn; addBubble keeps at most 10 by dropping the oldest.
     */
    public Vector pendingMessages;
    public RichText currentBubble;
    public int bubbleX;
    public int bubbleY;
    /**
     * Animation state of currentBubble: 0..12 counts hold frames, -1 means scroll sideways,
     * -10..-20 counts down to removal.
     */
    public int bubbleFrame;
    public ImController imController;
    public boolean isLoggedIn;
    public boolean privateChatBlocked = false;
    public PilotMap currentPilot;
    public String menuTarget;
    /**
     * Each entry is "display name,channel code"; the text after the comma is the code that key '7'
     * sends, and the "<channel>" command can replace the whole list.
     */
    public String[] channelNames = {"\u5168\u90e8,7", "\u5723\u65e8,7s1", "\u4e16\u754c,f1", "\u961f\u4f0d,762",
            "\u5e2e\u6d3e,761", "\u4e70\u5356,763"};
    public RichText channelHint;
    /**
     * Either null or exactly three tokens from an "<autoConn>" command; a token is null if the
     * list had fewer.
     */
    public String[] autoConnectHosts = null;
    /**
     * The raw "<sms" command awaiting sendSms; cleared once sending has finished.
     */
    public String pendingSms;
    /**
     * Copied into each menu built with the "(u)" option.
     */
    public char titleChar;

    static {
        MultiME.classLoaded("hu");
    }

    /**
     * Creates the three long-lived panels (channel history, chat strip, quick reply) and the IM
     * controller, so dispatchCommand and paint can use them before any server command arrives.
     */
    public ChatClient() {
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

    public final int handleKey(int key) {
        // In channel mode '0' steps to the next channel and '7' sends a reply command for the
        // selected channel. Neither returns here, so the key still goes through the checks below.
        if (panelMode == 1) {
            if (key == '0') {
                selectChannel(true);
            } else if (key == '7') {
                // selectedKey holds a digit character, so subtracting '0' gives the channelNames
                // index ('3' -> 3).
                int channel = channelMenu.selectedKey - '0';
                int comma = channelNames[channel].indexOf(',');
                GameMain.sendCommand("\u001c" + channelNames[channel].substring(comma + 1));
            }
        }
        if (key == Canvas.KEY_STAR) {
            // long press of '*' toggles hiding other players
            if (GameMain.keyRepeating) {
                // Holding the key: the first press sets the count to 0, repeats 1 to 10 raise it
                // to 10, and the eleventh repeat toggles hiding and sets -1. Later repeats of the
                // same hold do nothing.
                if (longPressCount == -1) {
                    // it toggled already in this press: nothing more until the key is released
                } else if (longPressCount < 10) {
                    ++longPressCount;
                } else {
                    longPressCount = -1;
                    GameMain.hidePlayers = !GameMain.hidePlayers;
                    if (GameMain.hidePlayers) {
                        // Hiding also forces the player filter to its last value 3; showing
                        // players again resets it to 0.
                        GameMain.playerFilter = 3;
                        GameMain.commandQueue.addElement(
                                "<pmg>\u4f60\u5df2\u7ecf\u5f00\u542f\u4e86\u5c4f\u853d\u5176\u4ed6\u73a9\u5bb6\u529f\u80fd\uff0c\u518d\u6b21\u957f\u6309*\u53f7\u952e\u5373\u53ef\u770b\u5230\u5176\u4ed6\u73a9\u5bb6\u3002");
                    } else {
                        GameMain.playerFilter = 0;
                        GameMain.commandQueue.addElement(
                                "<pmg>\u4f60\u5df2\u7ecf\u5173\u95ed\u4e86\u5c4f\u853d\u5176\u4ed6\u73a9\u5bb6\u529f\u80fd\uff0c\u518d\u6b21\u957f\u6309*\u53f7\u952e\u5373\u53ef\u5c4f\u853d\u5176\u4ed6\u73a9\u5bb6\u3002");
                    }
                }
                // Repeat events are never consumed: the key goes back unchanged.
                return key;
            }
            // A fresh press restarts the long-press count.
            longPressCount = 0;
            // A short press while players are visible toggles the pilot's fit or cycles
            // playerFilter 0 -> 1 -> 2 -> 3 -> 0. While hidden, the press falls through and the
            // key is returned.
            if (!GameMain.hidePlayers) {
                if (currentPilot != null) {
                    currentPilot.toggleFit();
                } else {
                    GameMain.playerFilter++;
                    if (GameMain.playerFilter >= 4) {
                        GameMain.playerFilter = 0;
                    }
                }
                // -1000 is the "consumed" signal shared with the panels' handleKey.
                return -1000;
            }
        } else {
            if (key == Canvas.KEY_POUND) {
                // '#' opens the IM account view only when mail is unread, the user is logged in,
                // no mode is active and IM is idle. Otherwise it cycles the mode, unless IM is in
                // state 2.
                if (imController.unreadCount > 0 && isLoggedIn && panelMode == 0 && imController.state == 0) {
                    imController.lookMode = true;
                    imController.showAccount(true);
                    GameMain.commandQueue.addElement("<imAcc " + imController.accountId + " look");
                } else if (imController.state != 2) {
                    advanceMode();
                    imController.lookMode = false;
                }
                return -1000;
            }
            // Only the topmost panel sees the key. It can consume it (-1000) or return a different
            // key, which then becomes this method's result.
            if (panelStack.size() > 0 && (key = ((Paintable) panelStack.lastElement()).handleKey(key)) == -1000) {
                return -1000;
            }
        }
        return key;
    }

    public final void paint(Graphics graphics) {
        // The chat strip is shown only outside channel and IM modes; once its last line is gone it
        // resets and switches off.
        if (bubbleActive && panelMode == 0) {
            chatPanel.paint(graphics);
            if (chatPanel.items.size() == 0) {
                bubbleTicks = 0;
                chatPanel.totalHeight = 0;
                bubbleActive = false;
            }

            // The oldest line leaves at tick 20. After that the counter wraps from 28 back to 21,
            // so one more line leaves every 7 frames (20, 28, 35, ...).
            ++bubbleTicks;
            if (bubbleTicks == 20) {
                RichText first = (RichText) chatPanel.items.firstElement();
                chatPanel.totalHeight -= first.height;
                // Moving top down by the removed height keeps the remaining lines where they were
                // on screen.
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

        if (channelHint != null && panelMode == 1) {
            graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            GameMain.canvas.fillBar(graphics, 0, 0, GameMain.screenWidth, GameMain.lineHeight + 2);
            graphics.setColor(16711680);
            // The final argument is true only when the hint is wider than the screen.
            channelHint.draw(graphics, 49, 0, 0, 0, 1000, channelHint.width > GameMain.screenWidth);
        }

        if (panelStack.size() > 0) {
            // only the two topmost panels are painted
            for (int index = 0; index < panelStack.size(); ++index) {
                // With five panels only indexes 3 and 4 paint, lower first, so the top panel draws
                // over the one beneath it.
                if (index >= panelStack.size() - 2) {
                    ((Paintable) panelStack.elementAt(index)).paint(graphics);
                }
            }
        }

        // One bubble shows at a time: the next one starts just above the screen (y = -height) at x
        // = 0.
        if (pendingMessages.size() > 0 && currentBubble == null) {
            currentBubble = (RichText) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            bubbleFrame = 0;
            bubbleY = -currentBubble.height;
            bubbleX = 0;
        }

        if (currentBubble != null) {
            // The bubble slides down 2 px per frame until fully visible, then holds for 13 frames
            // before bubbleFrame becomes -1.
            if (bubbleY < 0) {
                bubbleY += 2;
            } else if (bubbleFrame >= 0) {
                ++bubbleFrame;
                if (bubbleFrame > 12) {
                    bubbleFrame = -1;
                }
            }

            if (bubbleFrame == -1) {
                // A bubble wider than the screen scrolls left 8 px per frame until its right edge
                // fits. A bubble that already fits gets -20 and is removed after this frame's
                // draw.
                if (bubbleX + currentBubble.width > GameMain.screenWidth) {
                    bubbleX -= 8;
                } else {
                    bubbleFrame = -20;
                }
            }

            GameMain.canvas.fillBar(graphics, 0, bubbleY, GameMain.screenWidth, currentBubble.height);
            currentBubble.draw(graphics, 16777215, bubbleX, bubbleY, 0, GameMain.screenWidth, false);
            // Counts -10 down past -20, so a scrolled bubble stays 11 more frames. Example: width
            // 200 on a 176 screen scrolls to x = -24 in three frames, then gets -10 and leaves 11
            // frames later.
            if (bubbleFrame <= -10) {
                --bubbleFrame;
                if (bubbleFrame < -20) {
                    currentBubble = null;
                }
            } else if (bubbleFrame < 0 && bubbleX + currentBubble.width <= GameMain.screenWidth) {
                bubbleFrame = -10;
            }
        }

        // The title is drawn twice, one pixel apart, in black and then white to give a shadow. It
        // moves down below any showing bubble and is hidden while panels are open.
        if (titleText != null && panelStack.size() == 0) {
            int offset = currentBubble != null ? currentBubble.height : 0;
            GameMain.drawText(graphics, 19, offset + 4, titleText, 0);
            GameMain.drawText(graphics, 18, offset + 3, titleText, 16777215);
        }

        // frameCount / 3 % 2 makes the unread icon visible for 3 frames and hidden for the next 3.
        if (imController.unreadCount > 0 && imController.state != 1 && isLoggedIn && GameMain.frameCount / 3 % 2 == 0) {
            int offset = currentBubble != null ? currentBubble.height : 0;
            GameMain.canvas.drawIcon(graphics, GameMain.screenWidth - 20, offset, 23);
        }
    }

    /**
     * Result codes from dispatchCommand: 0 leaves the entry queued for a later pass, 1 removes it
     * and goes on, and a negative value removes it and ends the pass, returning that value to the
     * caller.
     */
    public final byte processCommands(Vector queue) {
        int index = 0;
        while (index < queue.size()) {
            Object entry = queue.elementAt(index);
            byte result = 0;
            // Array entries are never handled here and stay in the queue.
            if (!entry.getClass().isArray()) {
                result = dispatchCommand((String) entry);
            }

            if (result != 0) {
                // The size check keeps removeElementAt from throwing if the queue became shorter
                // than index during dispatch.
                if (queue.size() > index) {
                    queue.removeElementAt(index);
                }
                if (result < 0) {
                    return result;
                }
                // The index is not advanced because removal shifted the next entry into this slot.
                continue;
            }
            ++index;
        }

        return 0;
    }

    private byte dispatchCommand(String command) {
        // "<r>" entries always return 0, so they stay queued for whatever else reads the queue.
        if (command.startsWith("<r>")) {
            return 0;
        }
        if (command.startsWith("map ")) {
            // A "map " command with no pilot is dropped (returns 1) rather than kept.
            if (currentPilot == null) {
                return 1;
            }
            return currentPilot.runCommand(command);
        }
        if (command.startsWith("<im")) {
            return imController.handleCommand(command);
        }
        if (command.startsWith("<msg")) {
            // 群聊天消息
            handleChatMessage(command);
        } else if (command.startsWith("<cnt>")) {
            GameMain.waitState = -1;
        } else if (command.startsWith("<pmg")) {
            // 生成系统对话框
            GameMain.waitState = -1;
            // showDialog returns 0 while another popup is pending, which keeps this "<pmg" queued
            // until that popup closes.
            return showDialog(command);
        } else if (command.startsWith("<qmsg")) {
            // 快捷回复框
            applyPanelSpec(quickMsgPanel, command, true);
        } else if (command.startsWith("<menu")) {
            // 生成弹出菜单窗口
            GameMain.waitState = -1;
            buildMenu(command, true);
        } else if (command.startsWith("<pop")) {
            // The character at index 5 follows a five-character head such as "<pop>".
            Menu.popToLevel(null, command.charAt(5));
        } else if (command.startsWith("<input")) {
            GameMain.waitState = -1;
            parseInputSpec(command);
        } else if (command.startsWith("<smg")) {
            addBubble(command, '1');
        } else if (command.startsWith("<pilot>")) {
            // Offset 7 is the length of "<pilot>"; the menu target starts at 12, after "menu:".
            if (command.startsWith("delete", 7)) {
                panelStack.removeElement(currentPilot);
                currentPilot = null;
            } else if (command.startsWith("menu:", 7)) {
                menuTarget = command.substring(12);
            }
        } else if (command.startsWith("<title")) {
            // 左上角标题
            titleText = command.substring(command.indexOf(">") + 1);
        } else if (command.startsWith("<clrp")) {
            // The photo key starts one character after "<clrp".
            GameMain.photoCache.remove(command.substring(6));
        } else if (command.startsWith("<cap>")) {
            // A non-numeric value throws NumberFormatException out of the dispatch.
            GameMain.capacity = Integer.parseInt(command.substring(5));
        } else if (command.startsWith("<note>")) {
            // "<note>" is 6 characters, so a body of at most one character clears the notes
            // instead of adding to them.
            if (command.length() < 8) {
                GameMain.canvas.notes.removeAllElements();
            } else {
                // 分隔符为 \u001d
                GameMain.canvas.tokenize(command, 6, "\u001d");
                String note;
                while ((note = GameMain.canvas.nextToken()) != null) {
                    GameMain.canvas.notes.addElement(note);
                }
            }
        } else if (command.startsWith("<cid")) {
            // id与checksum对应关系
            GameMain.clientId = command.substring(5);
            GameMain.clientChecksum = 0;
            // The checksum is the plain sum of the id's character codes; e.g. "ab" gives 97 + 98 =
            // 195.
            for (int index = 0; index < GameMain.clientId.length(); ++index) {
                GameMain.clientChecksum += GameMain.clientId.charAt(index);
            }
        } else if (command.startsWith("<login")) {
            String token = null;
            // The body after "<login" plus one separator is "server|token"; with no '|' at index 1
            // or later the token stays null.
            String server = command.substring(7);
            int bar = server.indexOf('|');
            if (bar > 0) {
                token = server.substring(bar + 1);
                server = server.substring(0, bar);
            }

            // A leading '!' also stores the server in settings and saves them.
            if (server.charAt(0) == '!') {
                server = server.substring(1);
                GameMain.putSetting("svr", server);
                GameMain.saveSettings();
            }

            // Only the text after the last '/' is kept, e.g. "a/b/c" -> "c"; with no '/' the index
            // is -1 + 1 = 0 and the whole string is kept.
            GameMain.loginTarget = server.substring(server.lastIndexOf('/') + 1);
            GameMain.loginToken = token;
            GameMain.gameState = 133;
            GameMain.connect();
            // Returns -1 so processCommands stops the pass once the connection starts.
            return -1;
        } else if (command.startsWith("<cover")) {
            titleText = null;
            GameMain.netConnection = null;
            System.gc();
            GameMain.currentScreen = new CoverScreen4();
        } else if (command.startsWith("<quitgame")) {
            GameMain.netConnection = null;
            GameMain.midlet.notifyDestroyed();
        } else if (command.startsWith("<photo")) {
            new PhotoUploadScreen().startCamera();
        } else if (command.startsWith("<cache")) {
            int colon;
            if ((colon = command.indexOf(':', 7)) > 0) {
                GameMain.putSetting(command.substring(7, colon), command.substring(colon + 1));
            } else {
                GameMain.sendCommand("\u001c" + command.substring(7));
            }
        } else if (command.startsWith("<log_suc")) {
            // 登陆成功
            panelStack.removeAllElements();
            popupPending = false;
            isLoggedIn = true;
            if (!(GameMain.currentScreen instanceof GameMap)) {
                GameMain.currentScreen = new GameMap();
            }

            System.gc();
            return -1;
        } else if (command.startsWith("<newproxy")) {
            GameMain.putSetting("newproxy", command);
        } else if (command.startsWith("<newacc")) {
            int colon = command.indexOf(":");
            // The body after "<newacc" plus one separator is "user:password", split at the first
            // colon and saved at once.
            String user = command.substring(8, colon);
            String password = command.substring(colon + 1);
            GameMain.putSetting("usr", user);
            GameMain.putSetting("pwd", password);
            GameMain.saveSettings();
        } else if (command.startsWith("<setv>")) {
            // The version is stored only when the body is non-empty, but the settings are saved
            // either way.
            if (command.length() > 6) {
                GameMain.putSetting("ver", command.substring(6));
            }

            GameMain.saveSettings();
        } else if (command.startsWith("<down>")) {
            try {
                // Hands the URL to the platform and then ends the MIDlet; any failure is ignored
                // and the game keeps running.
                GameMain.midlet.platformRequest(command.substring(6));
                GameMain.midlet.notifyDestroyed();
            } catch (Exception e) {
            }
        } else if (command.startsWith("<netstop")) {
            GameMain.netConnection = null;
        } else if (command.startsWith("<sms")) {
            pendingSms = command;
            // The command is kept in pendingSms for SmsThread, which receives this client;
            // sendPendingSms is the static entry that reaches sendSms.
            new SmsThread(this).start();
        } else if (command.startsWith("<rule")) {
            // '0' at index 5 quits the game; any other character returns to the cover screen.
            if (command.charAt(5) == '0') {
                GameMain.midlet.notifyDestroyed();
            } else {
                GameMain.currentScreen = new CoverScreen4();
            }
        } else if (command.startsWith("<setting")) {
            // Only digits 0-3 are accepted. Mode 3 shows an explanatory note and then stores mode
            // 2. Modes 0-2 show a confirmation using modeNames, e.g. "<setting1" uses
            // modeNames[1].
            if (command.charAt(8) >= '0' && command.charAt(8) < '4') {
                GameMain.networkMode = command.charAt(8) - '0';
                String[] modeNames = {"\u7f51\u7edcA", "\u7f51\u7edcB", "\u9ad8\u901f1",
                        "\u8bbe\u7f6e\u8bf4\u660e"};
                if (GameMain.networkMode == 3) {
                    GameMain.commandQueue.addElement(
                            "<pmg>\u9ad8\u901f1\uff1a\u6700\u5e38\u7528\u6700\u5feb\u7684\u7f51\u7edc\u8fde\u63a5\u65b9\u5f0f\uff0c\u63a8\u8350\u6240\u6709\u624b\u673a\u7528\u6237\u4f7f\u7528\u3002\u001a\u9ad8\u901f2\uff1a\u4ec5nokia6020\u7c7b\u7684\u673a\u578b\u53ef\u4ee5\u9009\u7528\u001a\u7f51\u7edcA\uff1a\u8f83\u4e3a\u9002\u5408\u5317\u4eac\u5730\u533a\u4f7f\u7528\u7684\u6162\u901f\u7f51\u7edc\u001a\u7f51\u7edcB\uff1a\u8f83\u4e3a\u9002\u5408\u5e7f\u4e1c\u6c5f\u6d59\u7b49\u5730\u7528\u6237\u4f7f\u7528\u7684\u6162\u901f\u7f51\u7edc\u001a\u63a8\u8350\u5c1d\u8bd5\u987a\u5e8f \u9ad8\u901f1>\u7f51\u7edcA>\u7f51\u7edcB>\u9ad8\u901f2\uff0c\u6a21\u62df\u5668\u7528\u6237\u5efa\u8bae\u9009\u7528\u7f51\u7edcB\u8fde\u63a5\u3002");
                    GameMain.networkMode = 2;
                } else {
                    GameMain.commandQueue.addElement("<pmg(x:\u001b)>\u4f60\u9009\u62e9\u4e86" + modeNames[GameMain.networkMode]
                            + "\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u518d\u5c1d\u8bd5\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
                }

                GameMain.putSetting("setting", "" + GameMain.networkMode);
                GameMain.saveSettings();
            }
        } else if (command.startsWith("<getua>")) {
            String url = null;
            // Index 7 is the mode digit; a URL from index 9 is used only when at least two
            // characters follow index 8.
            if (command.length() > 10) {
                url = command.substring(9);
            }

            fetchUserAgent(command.charAt(7) - '0', url);
        } else if (command.startsWith("<wapcz>")) {
            Vector urls = new Vector();
            GameMain.canvas.tokenize(command, 7, "|");
            boolean first = true;

            // Tokens are split on '|', and only the first URL gets the saved user name appended.
            for (String url; (url = GameMain.canvas.nextToken()) != null; first = false) {
                if (first) {
                    url = url + "&tdusrname=" + GameMain.getSetting("usr");
                }
                urls.addElement(url);
            }

            // waitState is set to 1 before the fetch of the "cz" list is started.
            GameMain.waitState = 1;
            new HttpFetcher(urls, "cz", 0, 0L);
        } else if (command.startsWith("<channel>")) {
            String list = command.substring(9);
            Vector names = new Vector();
            int start = 0;

            // Splits on '|', adding the last segment after the loop, so "a|b|c" gives 3 names and,
            // on first allocation, 2 channelRows.
            for (int index = 0; index < list.length(); ++index) {
                if (list.charAt(index) == '|') {
                    names.addElement(list.substring(start, index));
                    start = index + 1;
                }
            }

            names.addElement(list.substring(start));
            this.channelNames = new String[names.size()];
            names.copyInto(this.channelNames);
            // The per-channel arrays are created only on the first list; later lists replace the
            // names but keep the arrays.
            if (this.channelScroll == null) {
                this.channelScroll = new int[this.channelNames.length];
                this.channelEntryCount = new int[this.channelNames.length];
                this.channelFirstEntry = new int[this.channelNames.length];
                this.channelRows = new Vector[this.channelNames.length - 1];
                for (int index = 0; index < this.channelRows.length; ++index) {
                    this.channelRows[index] = new Vector();
                }

                this.channelQueues = new Vector[this.channelNames.length];
                for (int index = 0; index < this.channelQueues.length; ++index) {
                    this.channelQueues[index] = new Vector();
                }

                this.channelCursor = new int[this.channelNames.length];
            }
        } else if (command.startsWith("<ua>finish")) {
            //收到测试网络结束
            GameMain.commandQueue.addElement("<r>finish_getua");
            if (!isLoggedIn) {
                panelStack.removeAllElements();
                popupPending = false;
                GameMain.waitState = -1;
            }

            // A "_0" ending counts as a successful test; the flag is put into settings but not
            // saved here.
            if (command.endsWith("_0")) {
                GameMain.commandQueue.addElement("<pmg>\u8054\u7f51\u6d4b\u8bd5\u6210\u529f");
                GameMain.putSetting("ua_finish", "yes");
            }

            return -1;
        } else if (command.startsWith("<autoConn>")) {
            // "<autoConn>" is 10 characters, so a body shorter than 2 clears the hosts.
            if (command.length() < 12) {
                autoConnectHosts = null;
            } else {
                autoConnectHosts = new String[3];
                GameMain.canvas.tokenize(command, 10, ",");
                for (int index = 0; index < 3; ++index) {
                    autoConnectHosts[index] = GameMain.canvas.nextToken();
                }
            }
        } else if (command.startsWith("<id4login>")) {
            GameMain.loginToken = command.substring(10);
        }
        // Every tag not handled above is consumed too, so unknown commands never block the queue.
        return 1;
    }

    /**
     * Uses the given URL, or builds the default request with the client version when it is under
     * 30 characters (otherwise "0"), and passes 60000 as the fetcher's last argument.
     */
    public static void fetchUserAgent(int mode, String url) {
        Vector urls = new Vector();
        if (url != null) {
            urls.addElement(url);
        } else {
            String base = "http://wap.example/td/idxds.jsp";
            String version;
            String request;
            if ((version = GameMain.canvas.getVersion(null)).length() < 30) {
                request = base + "?ver=" + version;
            } else {
                request = base + "?ver=0";
            }
            urls.addElement(request);
        }

        new HttpFetcher(urls, "CLIENTUA", mode, 60 * 1000L);
    }

    private void advanceMode() {
        // Mode changes are ignored before login.
        if (!isLoggedIn) {
            return;
        }
        ++panelMode;
        if (panelMode > 2) {
            panelMode = 0;
        }

        // Leaving a mode removes its panels: the channel history for mode 1, and the IM list and
        // talk panels plus the IM state for mode 2.
        if (panelMode != 1) {
            panelStack.removeElement(channelMenu);
        }

        if (panelMode != 2) {
            if (imController.listPanel != null) {
                panelStack.removeElement(imController.listPanel);
            }

            if (imController.talkPanel != null) {
                panelStack.removeElement(imController.talkPanel);
            }

            imController.state = 0;
        }
        // Channel mode needs history; with none it falls straight back to mode 0.
        if (panelMode == 1) {
            if (channelMenu.items.size() > 0) {
                selectChannel(false);
            } else {
                panelMode = 0;
            }
        }
        if (panelMode == 2) {
            // When private chat is blocked, mode 2 is refused with a notice and the mode returns
            // to 0.
            if (privateChatBlocked) {
                panelMode = 0;
                GameMain.commandQueue.addElement(
                        "<pmg>\u5728\u5927\u5bcc\u7fc1\u4e2d\u4e0d\u80fd\u4f7f\u7528\u79c1\u804a\u529f\u80fd");
                return;
            }
            // Resets the selected channel to '0' before opening the IM panel.
            channelMenu.selectedKey = '0';
            imController.openPanel();
        }
    }

    public final byte handleChatMessage(String message) {
        // The message text is everything after the head end found by findSpecEnd.
        String text = message.substring(findSpecEnd(message) + 1);
        int imIndex;
        // An "(im:" option inside the head routes the message to IM. Otherwise, while IM is open
        // in a mode, it is also shown as a bubble.
        if ((imIndex = message.indexOf("(im:")) > 0 && imIndex < message.indexOf(">")) {
            imController.addMessage(message, true);
        } else if (imController.state > 0 && panelMode > 0) {
            addBubble(message, '9');
        }

        char channel;
        // The channel is the single character after "(chnl:", defaulting to '0'.
        if (message.indexOf("(chnl:") == -1) {
            channel = '0';
        } else {
            channel = message.charAt(message.indexOf("(chnl:") + 6);
        }
        if (channelNames != null) {
            hasTarget = false;
            targetId = null;
            // Sender id and name come from the head's "(id:...)" and "(name:...)" options; either
            // one marks the message as having a target.
            if (message.indexOf("(id:") != -1) {
                hasTarget = true;
                targetId = message.substring(message.indexOf("id:") + 3,
                        message.indexOf(")", message.indexOf("id:")));
            }

            targetName = null;
            if (message.indexOf("(name:") != -1) {
                targetName = message.substring(message.indexOf("name:") + 5,
                        message.indexOf(")", message.indexOf("name:")));
                hasTarget = true;
            }
            chatPanel.appendItems(text, '9', GameMain.screenWidth, channel);
            // If the strip is not showing yet, it is placed along the bottom edge, full width.
            if (!bubbleActive) {
                chatPanel.top = GameMain.screenHeight;
                chatPanel.bottom = GameMain.screenHeight;
                chatPanel.width = GameMain.screenWidth;
                chatPanel.left = 0;
                bubbleActive = true;
            }
        }
        // Every chat message is also added to the channel history, with its channel character.
        channelMenu.totalHeight += channelMenu.appendItems(text, '9', GameMain.screenWidth, channel);
        int visibleHeight = 0;
        // The strip's top is set so that at most the first six lines fit. E.g. eight 12-px lines
        // give 72, and top = screenHeight - 72.
        for (int index = 0; index < (chatPanel.items.size() > 6 ? 6 : chatPanel.items.size()); ++index) {
            visibleHeight += ((RichText) chatPanel.items.elementAt(index)).height;
        }
        chatPanel.top = GameMain.screenHeight - visibleHeight;
        return 1;
    }

    public final void applyPanelSpec(Menu panel, String spec, boolean show) {
        int specEnd = findSpecEnd(spec);
        // Options start after the five-character "<qmsg". Each step jumps past the next ')', and
        // when none is left indexOf gives -1 + 1 = 0, which ends the loop.
        for (int pos = 5; pos > 0 && pos < specEnd; pos = spec.indexOf(')', pos) + 1) {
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
        }

        // The item count before appending is kept to tell whether the view was at the old last
        // item.
        int oldSize = panel.items.size();
        panel.totalHeight += panel.appendItems(spec.substring(specEnd + 1), '9', GameMain.screenWidth - 10, '0');
        panel.bottom = GameMain.screenHeight - 26;
        if (panel.subMenus != null) {
            // Exactly two choices become soft-key labels: "[cmd]label" gives the command at the
            // even slot and the label at the odd slot, e.g. "[a]OK" -> "a", "OK". Any other count
            // keeps the choices and gets fixed labels.
            if (panel.subMenus.length == 2) {
                panel.popupLabels = new String[4];
                int bracket = panel.subMenus[0].indexOf(']');
                panel.popupLabels[0] = panel.subMenus[0].substring(1, bracket);
                panel.popupLabels[1] = panel.subMenus[0].substring(bracket + 1);
                int bracket1 = panel.subMenus[1].indexOf(']');
                panel.popupLabels[2] = panel.subMenus[1].substring(1, bracket1);
                panel.popupLabels[3] = panel.subMenus[1].substring(bracket1 + 1);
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
        // keep the scroll position unless the view was at the last line
        if (panel.lastDrawn > 0 && panel.lastDrawn != oldSize - 1) {
            return;
        }
        panel.lastDrawn = panel.items.size() - 1;
        panel.scrollStart = panel.lastDrawn;
        int space = panel.bottom - panel.top;
        // Walks back from the last item while the space left stays above one line. E.g. space 100,
        // lineHeight 12 and 30-px items: 70 and 40 pass, 10 fails, so the view starts two items
        // before the last.
        while (panel.scrollStart > 0 && (space -= ((RichText) panel.items.elementAt(panel.scrollStart)).height) > GameMain.lineHeight) {
            panel.scrollStart--;
        }
        if (show && !panelStack.contains(panel)) {
            // Inserted at the bottom of the stack so it does not take key focus from panels
            // already open.
            panelStack.insertElementAt(panel, 0);
        }
    }

    public final byte showDialog(String spec) {
        // Only one popup at a time: while one is pending the command stays queued (0).
        if (popupPending) {
            return 0;
        }
        Menu dialog = new Menu(2);
        int specEnd = findSpecEnd(spec);
        // Options start after the four-character "<pmg".
        for (int pos = 4; pos > 0 && pos < specEnd; pos = spec.indexOf(')', pos) + 1) {
            if (spec.startsWith("(c:", pos)) {
                String keys;
                int bar;
                // The choice list splits into left and right keys at a '|' followed by '['. If the
                // first '|' is not, the next '|' is used, e.g. "[a]x|y|[b]No" splits at the second
                // bar.
                if ((bar = (keys = spec.substring(pos + 3, spec.indexOf(')', pos))).indexOf("|")) > 0) {
                    if (bar < keys.length() - 1 && keys.charAt(bar + 1) != '[') {
                        bar = keys.indexOf('|', bar + 1);
                    }
                    dialog.popupLabels = splitBrackets(keys.substring(0, bar), keys.substring(bar + 1));
                } else {
                    dialog.popupLabels = splitBrackets(keys, "");
                }
            } else if (spec.startsWith("(i)", pos)) {
                dialog.type = 4;
                dialog.backgroundColor = -1;
                dialog.borderStyle = 0;
            } else if (spec.startsWith("(x:", pos)) {
                dialog.prefix = spec.substring(pos + 3, spec.indexOf(')', pos));
            } else if (spec.startsWith("(g:", pos)) {
                dialog.backChar = spec.charAt(pos + 3);
            } else if (spec.startsWith("(im:", pos)) {
                imController.addMessage(spec, true);
            }
        }

        // With no "(g:" option the menu history is cleared. "X" keeps the history but records no
        // group, and any other character registers the spec under that group.
        if (dialog.backChar == '\0') {
            GameMain.menuStack.removeAllElements();
        } else if (dialog.backChar == 'X') {
            dialog.backChar = '\0';
        } else {
            GameMain.registerGroup(spec, dialog.backChar);
        }

        dialog.left = 10;
        dialog.width = GameMain.screenWidth - dialog.left * 2;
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
        // Dialog text is also added to the channel history.
        channelMenu.totalHeight += channelMenu.appendItems(text, '9', GameMain.screenWidth, '0');
        dialog.bottom = GameMain.screenHeight - 25;
        if (dialog.type == 4) {
            dialog.top = 5;
            if (dialog.popupLabels == null) {
                dialog.popupLabels = splitBrackets("[\u001b]\u7ee7\u7eed", null);
            }
        } else {
            // Ordinary dialogs are at least 40 px tall and grow upward from bottom.
            if (dialog.totalHeight > 40) {
                dialog.top = dialog.bottom - dialog.totalHeight;
            } else {
                dialog.top = dialog.bottom - 40;
            }
            // Half the spare height moves the dialog up to centre it. E.g. screen 208, height 50,
            // 12-px line, no labels: slack 128 - 12 = 116, so it moves up 58. The top is kept at
            // 10 or more.
            int slack = GameMain.screenHeight - 30 - (dialog.bottom - dialog.top);
            if (dialog.popupLabels == null) {
                dialog.footer = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
                slack -= GameMain.lineHeight;
            }
            if (slack > 0) {
                dialog.top -= slack / 2;
                dialog.bottom -= slack / 2;
            }
            if (dialog.top < 10) {
                dialog.top = 10;
            }
        }

        // Both dialog types mark a popup as pending, so later "<pmg" commands wait until it is
        // closed.
        popupPending = true;
        panelStack.addElement(dialog);
        return 1;
    }

    public final Menu buildMenu(String spec, boolean show) {
        Menu menu = new Menu(3);
        int specEnd = findSpecEnd(spec);
        int noNumbers = 0;
        int shuffle = 0;
        // Options start after the five-character "<menu"; the loop ends as in applyPanelSpec.
        for (int pos = 5; pos > 0 && pos < specEnd; pos = spec.indexOf(")", pos) + 1) {
            if (spec.startsWith("(c:", pos)) {
                String choiceList = spec.substring(pos + 3, spec.indexOf(')', pos));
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
                menu.selected = Integer.parseInt(spec.substring(pos + 5, spec.indexOf(")", pos)));
            } else if (spec.startsWith("(g:", pos)) {
                menu.backChar = spec.charAt(pos + 3);
            } else if (spec.startsWith("(s)", pos)) {
                // "(s)" selects the compact type 31, which is later anchored near the bottom of
                // the screen.
                menu.type = 31;
                menu.width = 0;
                menu.left = 5;
                menu.borderStyle = 1;
                menu.backgroundColor = 2237098;
            } else if (spec.startsWith("(b)", pos)) {
                menu.linkMode = true;
                menu.backgroundColor = -1;
            } else if (spec.startsWith("(nonum)", pos)) {
                noNumbers = 1;
            } else if (spec.startsWith("(ran)", pos)) {
                shuffle = 1;
                noNumbers = 1;
            } else if (spec.startsWith("(bg)", pos)) {
                menu.backgroundColor = -1;
                menu.borderStyle = 0;
            } else if (spec.startsWith("(u)", pos)) {
                menu.showMenuKeys = true;
                menu.titleChar = titleChar;
            } else if (spec.startsWith("(l:", pos)) {
                menu.leftCommand = spec.substring(pos + 3, spec.indexOf(')', pos));
            } else if (spec.startsWith("(r:", pos)) {
                menu.rightCommand = spec.substring(pos + 3, spec.indexOf(')', pos));
            }
        }

        if (menu.backChar == '\0') {
            // Unlike showDialog, the menu history is cleared only when the menu is actually shown.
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
        // When the body does not start with an item, the text up to the first '|' becomes a
        // header. Its lines are counted in headerCount and skipped by the initial scroll.
        if (!spec.startsWith("|[", specEnd + 1)) {
            // text before the first item is the menu header
            itemsStart = spec.indexOf("|", itemsStart);
            menu.width = GameMain.screenWidth - menu.left * 2;
            menu.totalHeight = menu.appendItems(spec.substring(specEnd + 1, itemsStart), '9', menu.width, '0');
            menu.headerCount = menu.items.size();
            menu.scrollStart = menu.headerCount;
        }

        GameMain.canvas.tokenize(spec, itemsStart + 1, "|[");
        int number = 1;
        String item;
        while ((item = GameMain.canvas.nextToken()) != null) {
            RichText line = new RichText();
            int bracket = item.indexOf("]");
            // Each item is "[command]label" and is numbered from 1 unless numbering is off, e.g.
            // "[buy 3]Sword" -> command "buy 3", label "1.Sword".
            line.command = item.substring(1, bracket);
            String label = item.substring(bracket + 1);
            if (noNumbers == 0) {
                label = number + "." + label;
                number++;
            }
            line.layout(label, 0, 1000, '9');
            menu.totalHeight += line.height;
            menu.items.addElement(line);
            // The menu width grows to its widest item and is clamped to the screen margins below.
            if (menu.width < line.width) {
                menu.width = line.width;
            }
        }

        if (shuffle != 0) {
            // A single swap puts a random item into the first non-header slot. E.g. headerCount 1
            // and 4 items: the remainder mod 3 gives 0..2, so the target is 1..3.
            int target = Math.abs(GameMain.random.nextInt() % (menu.items.size() - menu.headerCount)) + menu.headerCount;
            Object swapped = menu.items.elementAt(target);
            menu.items.setElementAt(menu.items.elementAt(menu.headerCount), target);
            menu.items.setElementAt(swapped, menu.headerCount);
        }

        if (menu.width > GameMain.screenWidth - menu.left * 2) {
            menu.width = GameMain.screenWidth - menu.left * 2;
        }

        // Default placement is just below one text line, with bottom kept between 60 and
        // screenHeight - 25.
        menu.top = GameMain.lineHeight + 10;
        menu.bottom = menu.top + menu.totalHeight;
        if (menu.bottom < 60) {
            menu.bottom = 60;
        }

        if (menu.bottom > GameMain.screenHeight - 25) {
            menu.bottom = GameMain.screenHeight - 25;
        }

        menu.popupLabels = splitBrackets("[]\u786e\u5b9a", "[]\u8fd4\u56de");
        // With a choice list the left soft-key label is replaced.
        if (menu.subMenus != null) {
            menu.popupLabels[1] = "\u83dc\u5355";
        }

        // A background of 0 means no style option set one, so the framed default is used.
        if (menu.backgroundColor == 0) {
            menu.backgroundColor = -3;
            menu.borderStyle = 1;
        }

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
     * Reads the "<input" options, splits the body into a label and initial text, and shows the
     * input right away.
     */
    private static InputSpec parseInputSpec(String spec) {
        InputSpec input = new InputSpec();
        int pos = 6;
        int tagEnd = spec.indexOf('>');
        input.label = spec.substring(tagEnd + 1);
        input.constraints = 0;
        // Options start after the six-character "<input"; a bare "(number)" sets the maximum
        // length.
        for (; pos >= 0 && pos < tagEnd; pos = spec.indexOf(')', pos) + 1) {
            if (spec.startsWith("(@)", pos)) {
                input.useEmoticonMenu = true;
            } else if (spec.startsWith("(num)", pos)) {
                // Constraint values 2 and 3 match the MIDP TextField NUMERIC and PHONENUMBER
                // constants.
                input.constraints = 2;
            } else if (spec.startsWith("(x:", pos)) {
                input.prefix = spec.substring(pos + 3, spec.indexOf(')', pos));
            } else if (spec.startsWith("(phone)", pos)) {
                input.constraints = 3;
            } else if (spec.startsWith("(box)", pos)) {
                input.useTextBox = true;
            } else if (spec.startsWith("(", pos)) {
                input.maxSize = Integer.parseInt(spec.substring(pos + 1, spec.indexOf(')', pos)));
            }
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
     * Bubbles take the text after the first '>' in the given color and start with a scroll offset
     * of one screen width. The text is also added to the channel history.
     */
    private void addBubble(String message, char color) {
        RichText bubble = new RichText();
        String text = message.substring(message.indexOf(">") + 1);
        bubble.layout(text, 0, 100000, color);
        channelMenu.totalHeight += channelMenu.appendItems(text, '9', GameMain.screenWidth, '0');
        bubble.scrollOffset = GameMain.screenWidth;
        pendingMessages.addElement(bubble);
        if (pendingMessages.size() > 10) {
            pendingMessages.removeElementAt(0);
        }
    }

    /**
     * Splits "[cmd]label" pairs into slots 0/1 (left) and 2/3 (right). A null argument or one
     * without a ']' after index 0 leaves its slots null; e.g. ("[]OK", null) -> "", "OK", null,
     * null.
     */
    private static String[] splitBrackets(String left, String right) {
        String[] keys = new String[4];

        int bracket;
        if (left != null && (bracket = left.indexOf(']')) > 0 && bracket < left.length()) {
            keys[0] = left.substring(1, bracket);
            keys[1] = left.substring(bracket + 1);
        }

        int bracket1;
        if (right != null && (bracket1 = right.indexOf(']')) > 0 && bracket1 < right.length()) {
            keys[2] = right.substring(1, bracket1);
            keys[3] = right.substring(bracket1 + 1);
        }

        return keys;
    }

    /**
     * Parses the stored "<sms" spec: "(x:...)" sets the reply prefix and "(n)" the send count, and
     * the body is "number:text". It sends the text count times and reports the number sent.
     */
    private void sendSms() {
        if (this.pendingSms == null) {
            return;
        }
        String spec = this.pendingSms;
        String reply = "sms10 ";
        int count = 1;
        int tagEnd = spec.indexOf('>');
        for (int pos = 4; pos >= 0 && pos < tagEnd; pos = spec.indexOf(')', pos) + 1) {
            if (spec.startsWith("(x:", pos)) {
                reply = spec.substring(pos + 3, spec.indexOf(')', pos));
            } else if (spec.startsWith("(", pos)) {
                count = Integer.parseInt(spec.substring(pos + 1, spec.indexOf(')', pos)));
            }
        }

        int colon = spec.indexOf(':', tagEnd);
        String number = spec.substring(tagEnd + 1, colon);
        String text = spec.substring(colon + 1);
        int sent = 0;

        for (int attempt = 0; attempt < count; ++attempt) {
            Connection connection = null;
            try {
                String url = "sms://" + number;
                SmsConnection stubConnection = new SmsConnection();
                Connection opened;
                // Because the URL is always built with the "sms" scheme, the connection used is
                // the SmsConnection instance and not one from Connector.open.
                if (url.startsWith("sms")) {
                    opened = stubConnection;
                } else {
                    opened = Connector.open(url);
                }
                connection = (MessageConnection) opened;
                TextMessage message;
                (message = (TextMessage) new SmsTextMessage()).setPayloadText(text);
                ((MessageConnection) connection).send(message);
                if (connection != null) {
                    connection.close();
                }
                ++sent;
            } catch (SecurityException e) {
                GameMain.commandQueue.addElement(
                        "<pmg>\u8bf7\u6ce8\u610f\uff0c\u60a8\u9009\u62e9\u4e86\u4e0d\u53d1\u9001\u77ed\u4fe1\uff0c\u90e8\u5206\u624b\u673a\u5728\u9000\u51fa\u6e38\u620f\u4e4b\u524d\uff0c\u65e0\u6cd5\u518d\u6b21\u7528\u77ed\u4fe1\u6362\u53d6\u91d1\u5e01\u3002\u91cd\u65b0\u8fdb\u5165\u6e38\u620f\u4e4b\u540e\u53ef\u6b63\u5e38\u6362\u53d6\u3002");
                break;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // The reply is the prefix followed by "sent/count", e.g. "sms10 2/3".
        this.pendingSms = null;
        GameMain.sendCommand(reply + sent + "/" + count);
    }

    /**
     * Finds the '>' that closes a tag head. E.g. in "<a(x:<b>)>t" the first '>' is at 7, but a '<'
     * at 5 comes before it, so the next '>', at 9, is returned. Only one nested tag is skipped,
     * and -1 means no '>' at all.
     */
    private static int findSpecEnd(String spec) {
        // a nested tag inside the header moves the end to the next '>'
        int end = spec.indexOf('>');
        int nested;
        if ((nested = spec.indexOf('<', 1)) >= 0 && nested <= end) {
            int next;
            if ((next = spec.indexOf('>', end + 1)) > end) {
                return next;
            }
            return end;
        }

        return end;
    }

    /**
     * With next, the digit steps forward and wraps after the last channel, e.g. '5' -> '0' with
     * six names. Without it, the channel resets to '0' and cursorMode is cleared.
     */
    private void selectChannel(boolean next) {
        if (next) {
            if (channelMenu.selectedKey < channelNames.length - 1 + '0') {
                ++channelMenu.selectedKey;
            } else {
                channelMenu.selectedKey = '0';
            }
        } else {
            channelMenu.selectedKey = '0';
            this.cursorMode = false;
        }
        int channel = channelMenu.selectedKey - '0';
        int comma;
        String name;
        if ((comma = GameMain.chat.channelNames[channel].indexOf(",")) != -1) {
            name = GameMain.chat.channelNames[channel].substring(0, comma);
        } else {
            name = GameMain.chat.channelNames[channel];
        }

        int suffix;
        if ((suffix = name.indexOf("\u9891\u9053")) != -1) {
            name = name.substring(0, suffix);
        }

        String hint = name + "|\u63097\u56de\u590d\u63090\u5207\u6362\u6309\u5de6\u53f3\u7ffb\u9875";
        // The hint is laid out with the width of one wide glyph per character.
        int charWidth = GameMain.font.charWidth('\u4f60');
        channelHint = new RichText();
        channelHint.layout(hint, 0, hint.length() * charWidth, '1');
        channelMenu.scrollStart = channelMenu.items.size() - GameMain.screenHeight / GameMain.lineHeight + 2;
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
     * Builds a "<menu" spec for the selected entry of a channel. It returns null when entrySenders
     * has nothing under the key "channelDigit cursor".
     */
    public static String buildChannelMenu(char channel) {
        String menu = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
        String key = channel + " " + GameMain.chat.channelCursor[channel - '0'];
        String entry = (String) GameMain.chat.entrySenders.get(key);
        String playerId = null;
        String itemId = null;
        if (entry == null) {
            return null;
        }
        int tab;
        // The entry is "itemId\tplayerId". A value of "a" leaves out the matching items: the four
        // player actions or the item view.
        if ((tab = entry.indexOf("\t")) >= 0) {
            itemId = entry.substring(0, tab);
            playerId = entry.substring(tab + 1);
        }
        if (!"a".equals(playerId)) {
            menu = menu + "|[\u001b<input(box)(x:chatfb 1 " + playerId
                    + " )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a"
                    + "]\u53d1\u9001\u6d88\u606f|[chatfb 2 " + playerId
                    + "]\u67e5\u770b\u8d44\u6599|[chatfb 3 " + playerId
                    + "]\u52a0\u6e38\u620f\u597d\u53cb|[chatfb 4 " + playerId + "]\u5c4f\u853d\u6b64\u4eba";
        }

        if (!"a".equals(itemId)) {
            menu = menu + "|[chatfb 5 " + itemId + "]\u67e5\u770b\u7269\u54c1";
        }

        return menu;
    }

    public final void removeChannelMenu() {
        panelStack.removeElement(channelMenu);
    }

    /**
     * Static entry point that runs sendSms on the given client.
     */
    public static void sendPendingSms(ChatClient client) {
        client.sendSms();
    }

    /**
     * Makes the same classLoaded call as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hu");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
