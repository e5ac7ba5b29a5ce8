package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PhotoTest {

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        GameMain.putSetting("usr", "snapper");
        GameMain.putSetting("pwd", "secret");
        GameMain.putSetting("photo", "http://127.0.0.1:" + Harness.server.port() + "/photo");
        Harness.server.photos.clear();
    }

    private static Displayable current() {
        return Display.getDisplay(GameMain.midlet).getCurrent();
    }

    /** Chooses the soft-key command of that label on the screen shown, as the emulator does, and waits for the next screen. */
    private static void choose(String label) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
                Harness.waitFor("the screen after " + label, () -> current() != screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** <photo, the snapshot, and the name; returns the form that follows. */
    private static Form snapAndName(String name) throws Exception {
        GameMain.commandQueue.addElement("<photo");
        Harness.waitFor("the camera", () -> current() instanceof Form && "拍照".equals(current().getTitle()));
        choose("拍照");
        ((TextField) ((Form) current()).get(0)).setString(name);
        choose("确定");
        return (Form) current();
    }

    private static void send(Form networks) throws Exception {
        ((ChoiceGroup) networks.get(0)).setSelectedIndex(1, true);
        choose("发送");
    }

    @Test
    public void photoTakenNamedAndSentOverNetworkBReachesTheServer() throws Exception {
        int panels = GameMain.chat.panelStack.size();
        send(snapAndName("my photo"));
        Harness.waitFor("the notice", () -> GameMain.chat.panelStack.size() > panels && current() == GameMain.canvas);
        Thread.sleep(450);
        Menu notice = (Menu) GameMain.chat.panelStack.lastElement();
        assertTrue(((RichText) notice.items.elementAt(0)).segments.contains("照片发送成功"));
        byte[] body = Harness.server.photos.get(0);
        String head = "snapper\u001dsecret\u001amy photo\u0000";
        assertEquals(head, new String(body, 0, head.length(), "UTF-8"));
        int length = (body[head.length()] & 255) | (body[head.length() + 1] & 255) << 8;
        assertEquals(body.length - head.length() - 2, length);
        assertEquals((byte) 0x89, body[head.length() + 2]);
        assertEquals(-1, GameMain.waitState);
        GameMain.photoCache.put("7", body);
        GameMain.commandQueue.addElement("<clrp>7");
        Harness.waitFor("the cached photo dropped", () -> GameMain.photoCache.isEmpty());
    }

    @Test
    public void aPhotoSentOverNetworkAGoesThroughTheGateway() throws Exception {
        int panels = GameMain.chat.panelStack.size();
        snapAndName("gate photo");
        choose("发送");
        Harness.waitFor("the notice", () -> GameMain.chat.panelStack.size() > panels && current() == GameMain.canvas);
        assertTrue(Harness.heard("gateway to 127.0.0.1:" + Harness.server.port()));
        assertTrue(Harness.server.heard.toString().contains("photo snapper: gate photo, "));
    }

    @Test
    public void aShortNameBringsThePromptBackWithItsWarning() throws Exception {
        Form again = snapAndName("abc");
        TextField name = (TextField) again.get(0);
        assertEquals("您输入的名字太短了(4~16字)！！！", name.getLabel());
        assertEquals("abc", name.getString());
        name.setString("abcd");
        choose("确定");
        assertEquals("请选择网络连接", ((ChoiceGroup) ((Form) current()).get(0)).getLabel());
        choose("返回");
        TextField back = (TextField) ((Form) current()).get(0);
        assertEquals("请为照片命名(4~16字)", back.getLabel());
        assertEquals("abcd", back.getString());
        choose("返回");
    }

    @Test
    public void backingOutOfTheCameraOrOfTheNamingClosesTheCamera() throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        for (String step : new String[] {"返回", "拍照"}) {
            GameMain.commandQueue.addElement("<photo");
            Harness.waitFor("the camera", () -> current() instanceof Form && "拍照".equals(current().getTitle()));
            PhotoUploadScreen photo = (PhotoUploadScreen) listener.invoke(current());
            choose(step);
            if (!step.equals("返回")) {
                choose("返回");
            }
            assertTrue(current() == GameMain.canvas);
            assertEquals(step, Player.CLOSED, photo.player.getState());
        }
    }

    @Test
    public void aFailedUploadReopensTheNetworkChoiceWithGiveUp() throws Exception {
        GameMain.putSetting("photo", "http://127.0.0.1:" + Harness.server.port() + "/nophoto");
        send(snapAndName("lost one"));
        Harness.waitFor("the network choice", () -> current() instanceof Form
                && ((ChoiceGroup) ((Form) current()).get(0)).getLabel().equals("发送失败，请重新选择网络"));
        assertEquals(1, ((ChoiceGroup) ((Form) current()).get(0)).getSelectedIndex());
        assertEquals(0, Harness.server.photos.size());
        choose("放弃");
        assertTrue(current() == GameMain.canvas);
        assertEquals(-1, GameMain.waitState);
    }
}
