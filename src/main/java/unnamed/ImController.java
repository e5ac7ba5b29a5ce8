package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * Private messages. Accounts and their lines come from the (im:id,name) part of <msg, <pmg and
 * <qmsg; "<imAcc id look" opens the talk panel of an account, "<imAcc id back" closes it. The
 * list panel links every account, the talk panel shows its lines and replies through an input
 * whose text is sent as "im id text".
 */
public final class ImController {
    public int unreadCount;
    public int state;
    public boolean lookMode;
    public String accountId;
    public Paintable listPanel;
    public Paintable talkPanel;
    public Vector accounts = new Vector();
    public Vector unread = new Vector();
    public Hashtable names = new Hashtable();
    public Hashtable lines = new Hashtable();

    static {
        MultiME.classLoaded("ic");
    }

    public void showAccount(boolean unreadFirst) {
        if (unreadFirst && unread.size() > 0) {
            accountId = (String) unread.firstElement();
        } else if (accounts.size() > 0) {
            accountId = (String) accounts.lastElement();
        }
    }

    public byte handleCommand(String line) {
        if (line.startsWith("<imAcc ")) {
            int space = line.indexOf(' ', 7);
            String id = space > 0 ? line.substring(7, space) : line.substring(7);
            closePanels();
            if (line.endsWith(" look") && lines.get(id) != null) {
                accountId = id;
                state = 2;
                if (unread.removeElement(id)) {
                    --unreadCount;
                }
                talkPanel = GameMain.chat.buildMenu("<menu(nonum)>" + names.get(id) + "\u001a" + lines.get(id)
                        + "|[\u001b<input(box)(x:im " + id + " )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a]\u56de\u590d"
                        + "|[\u001b<imAcc " + id + " back]\u8fd4\u56de", true);
            } else {
                state = 0;
                lookMode = false;
            }
        }
        return 1;
    }

    public void openPanel() {
        closePanels();
        if (accounts.size() == 0) {
            GameMain.chat.panelMode = 0;
            state = 0;
            return;
        }
        StringBuffer spec = new StringBuffer("<menu(nonum)>\u79c1\u804a");
        for (int i = accounts.size() - 1; i >= 0; --i) {
            String id = (String) accounts.elementAt(i);
            spec.append("|[\u001b<imAcc ").append(id).append(" look]").append(unread.contains(id) ? "*" : "")
                    .append(names.get(id));
        }
        state = 1;
        listPanel = GameMain.chat.buildMenu(spec.toString(), true);
    }

    private void closePanels() {
        GameMain.chat.panelStack.removeElement(listPanel);
        GameMain.chat.panelStack.removeElement(talkPanel);
    }

    /** Keeps the line of a spec with an (im:id,name) part under that account. */
    public boolean addMessage(String spec, boolean markUnread) {
        int start = spec.indexOf("(im:") + 4;
        int end = spec.indexOf(')', start);
        if (start < 4 || end < 0) {
            return false;
        }
        String account = spec.substring(start, end);
        int comma = account.indexOf(',');
        String id = comma > 0 ? account.substring(0, comma) : account;
        String name = comma > 0 ? account.substring(comma + 1) : account;
        String text = spec.substring(spec.indexOf('>', end) + 1);
        String old = (String) lines.get(id);
        lines.put(id, old == null ? text : old + "\u001a" + text);
        names.put(id, name);
        accounts.removeElement(id);
        accounts.addElement(id);
        if (state == 2 && id.equals(accountId)) {
            handleCommand("<imAcc " + id + " look");
        } else if (markUnread && !unread.contains(id)) {
            unread.addElement(id);
            ++unreadCount;
        }
        return true;
    }
}
