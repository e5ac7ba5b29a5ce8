package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Chat, menus and dialogs, text input and private messages against the stand-in server. */
public class ChatTest {
    private static int accounts;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @After
    public void tearDown() {
        GameMain.show(GameMain.canvas);
        GameMain.chat.panelMode = 0;
        GameMain.chat.imController.state = 0;
        GameMain.chat.imController.lookMode = false;
    }

    /** Logs in as an account of its own, so that no other test's lines reach it. */
    private static String logIn() throws Exception {
        String account = "chat" + (++accounts);
        GameMain.putSetting("usr", account);
        GameMain.networkMode = 2;
        Harness.press(-6);
        Harness.waitFor("login", () -> GameMain.chat.isLoggedIn && GameMain.currentScreen instanceof GameMap
                && GameMain.chat.channelScroll != null);
        return account;
    }

    private static Object top() {
        return GameMain.chat.panelStack.isEmpty() ? null : GameMain.chat.panelStack.lastElement();
    }

    private static String text(Menu menu) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < menu.items.size(); ++i) {
            all.append(((RichText) menu.items.elementAt(i)).segments);
        }
        return all.toString();
    }

    private static Displayable current() {
        return Display.getDisplay(GameMain.midlet).getCurrent();
    }

    /** Waits for the input screen, types text into it and runs its command with that label. */
    private static Displayable enter(String text, String command) throws Exception {
        Harness.waitFor("the input", () -> current() instanceof Form || current() instanceof TextBox);
        Displayable input = current();
        if (text != null) {
            if (input instanceof Form) {
                ((TextField) ((Form) input).get(0)).setString(text);
            } else {
                ((TextBox) input).setString(text);
            }
        }
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(input)).commandAction(new Command(command, Command.OK, 1), input);
        return input;
    }

    @Test
    public void aLineSaidInAChannelReachesThatChannelsLogAndKey7RepliesThere() throws Exception {
        String account = logIn();
        int lines = GameMain.chat.channelRows[1].size();
        Harness.press('7');
        Harness.waitFor("the key menu", () -> top() instanceof Menu && ((Menu) top()).showMenuKeys);
        assertEquals('7', ((Menu) top()).titleChar);
        Harness.press('2');
        enter("hi", "\u786e\u5b9a");
        Harness.waitFor("the line", () -> GameMain.chat.channelRows[1].size() > lines);
        assertTrue(text(GameMain.chat.channelMenu).contains(account + "\uff1ahi"));

        Harness.press('#');
        Harness.press('0');
        Harness.press('0');
        assertEquals('2', GameMain.chat.channelMenu.selectedKey);
        Harness.press('7');
        Harness.waitFor("the reply", () -> Harness.heard("cmd " + account + ": \u001c72"));
    }

    @Test
    public void aMenuItemSendsPrefixAndCommandAndItsLinkOpensTheNextLevel() throws Exception {
        String account = logIn();
        String menu = "<menu(x:shop )(g:a)>Smith|[1]sword|[3]mend\u0018;[31]weapon;[32]armour";
        GameMain.commandQueue.addElement(menu);
        Harness.waitFor("the menu", () -> top() instanceof Menu);
        Harness.press('1');
        Harness.waitFor("the item", () -> Harness.heard("cmd " + account + ": shop 1"));

        GameMain.commandQueue.addElement(menu);
        Harness.waitFor("the menu again", () -> top() instanceof Menu);
        Harness.press('2');
        Harness.waitFor("the next level", () -> top() instanceof Menu && text((Menu) top()).contains("armour"));
        Harness.press(-7);
        Harness.waitFor("the first level again", () -> top() instanceof Menu && text((Menu) top()).contains("sword"));
    }

    @Test
    public void aDialogsSoftKeyRunsItsCommandAndADialogWithoutSoftKeysWaitsForAKey() throws Exception {
        String account = logIn();
        GameMain.sendCommand("chatfb 2 " + account);
        Harness.waitFor("the profile", () -> GameMain.chat.popupPending && top() instanceof Menu);
        Harness.press(-6);
        Harness.waitFor("the command", () -> Harness.heard("cmd " + account + ": chatfb 3 " + account));
        Harness.waitFor("the answer", () -> top() instanceof Menu && ((Menu) top()).footer != null);
        Thread.sleep(500);
        assertTrue("still shown", GameMain.chat.popupPending && top() instanceof Menu);
        Harness.press('5');
        assertFalse(GameMain.chat.popupPending);
        assertEquals(null, top());
    }

    @Test
    public void aLongDialogPagesBackToTheRowsJustAboveItsTop() throws Exception {
        StringBuilder dialog = new StringBuilder("<pmg(c:[]ok|[]no)>row 1");
        for (int row = 2; row <= 40; ++row) {
            dialog.append('\u001a').append("row ").append(row);
        }
        GameMain.commandQueue.addElement(dialog.toString());
        Harness.waitFor("the dialog", () -> top() instanceof Menu && ((Menu) top()).lastDrawn > 0);
        Menu shown = (Menu) top();
        Harness.press(GameMain.canvas.getKeyCode(Canvas.RIGHT));
        Harness.press(GameMain.canvas.getKeyCode(Canvas.RIGHT));
        int oldTop = shown.scrollStart;
        assertTrue("two pages down", oldTop > shown.lastDrawn - oldTop + 1);
        Harness.press(GameMain.canvas.getKeyCode(Canvas.LEFT));
        Harness.waitFor("the page before", () -> shown.scrollStart < oldTop);
        Thread.sleep(300);
        assertEquals(oldTop - 1, shown.lastDrawn);
        Harness.press(-7);
        assertFalse(GameMain.chat.panelStack.contains(shown));
    }

    @Test
    public void enteredTextIsSentWithThePrefixAndWithoutControlCharacters() throws Exception {
        String account = logIn();
        GameMain.commandQueue.addElement("<input(box)(x:say 1 )>say:");
        enter("hi\u0007 there\u001b", "\u786e\u5b9a");
        Harness.waitFor("the game again", () -> current() == GameMain.canvas);
        Harness.waitFor("the text", () -> Harness.heard("cmd " + account + ": say 1 hi there"));
    }

    @Test
    public void anEmoticonThatWouldOverflowTheFieldIsNotInserted() throws Exception {
        GameMain.commandQueue.addElement("<input(@)(box)(8)>say:");
        TextBox box = (TextBox) enter("abc", "\u8868\u60c5");
        Harness.waitFor("the picker", () -> current() instanceof InputSpec);
        InputSpec picker = (InputSpec) current();
        picker.keyPressed(Canvas.KEY_NUM1);
        assertEquals("abc{e1}", box.getString());
        Harness.waitFor("the input again", () -> current() == box);
        enter(null, "\u8868\u60c5");
        Harness.waitFor("the picker again", () -> current() == picker);
        picker.keyPressed(Canvas.KEY_NUM2);
        assertEquals("abc{e1}", box.getString());
    }

    @Test
    public void thePickersSoftKeysGoBackToTheTextWithNothingInserted() throws Exception {
        GameMain.commandQueue.addElement("<input(@)(box)>say:");
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (button instanceof SoftButton) {
                TextBox box = (TextBox) enter("abc", "\u8868\u60c5");
                Harness.waitFor("the picker", () -> current() instanceof InputSpec);
                // a click on the skin's soft key reaches a canvas only in full-screen mode
                assertTrue(DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode());
                keys.buttonPressed((J2SEButton) button, '\0');
                keys.buttonReleased((J2SEButton) button, '\0');
                Harness.waitFor("the input again", () -> current() == box);
                assertEquals("abc", box.getString());
            }
        }
    }

    @Test
    public void aPrivateMessageReachesTheTalkPanelAndItsBackKeyClosesIt() throws Exception {
        String account = logIn();
        ImController im = GameMain.chat.imController;
        GameMain.sendCommand("chatfb 1 " + account + " psst");
        Harness.waitFor("the message", () -> im.unreadCount > 0);
        Harness.press('#');
        Harness.waitFor("the talk panel", () -> top() == im.talkPanel && im.state == 2);
        assertTrue(text((Menu) im.talkPanel).contains(account + "\uff1apsst"));
        assertEquals(0, im.unreadCount);
        Harness.press(-7);
        Harness.waitFor("closed", () -> im.state == 0 && top() == null);
    }

    @Test
    public void privateChatIsRefusedDuringTheDiceGame() throws Exception {
        logIn();
        GameMain.commandQueue.addElement("<msg>a line for the log");
        GameMain.commandQueue.addElement("<r>fu0 1,3,4");
        Harness.waitFor("the dice game", () -> GameMain.chat.privateChatBlocked);
        Harness.press('#');
        Harness.press('#');
        Harness.waitFor("the notice", () -> GameMain.chat.popupPending);
        assertEquals(0, GameMain.chat.panelMode);
        assertEquals(0, GameMain.chat.imController.state);
        GameMain.commandQueue.addElement("<r>fu1");
        Harness.waitFor("the end of the game", () -> !GameMain.chat.privateChatBlocked);
    }

    @Test
    public void aBannerSlidingInFromAbovePaints() throws Exception {
        GameMain.commandQueue.addElement("<smg>notice");
        Harness.waitFor("the banner", () -> GameMain.chat.currentBubble != null);
        GameMain.chat.bubbleY = -5;
        GameMain.chat.paint(Image.createImage(GameMain.screenWidth, GameMain.screenHeight).getGraphics());
    }
}
