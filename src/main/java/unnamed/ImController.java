/*
 * Keeps the private-message accounts, their recent lines and an unread set, and drives two menu
 * panels from them. addMessage files each incoming line and refreshes whichever panel is open,
 * while handleCommand reacts to the "<imAcc" lines those panels send back and openPanel rebuilds
 * the list. The field state records which panel is showing (0 none, 1 list, 2 talk). The accounts
 * vector is ordered oldest-active first, and the list is built from its end, so the most recent
 * account is shown at the top.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * Private messages. Accounts and their lines come from the (im:id,name) part of <msg, <pmg and
 * <qmsg. The list panel links every account ("<imAcc id look" opens its talk panel); the talk
 * panel shows the account's last lines, and choosing one asks for a reply, which is sent as
 * "chatfb 1 id text" like a message from the channel log. Both panels are menus whose prefix
 * brings their back key here as "<imAcc [id ]?".
 */
public final class ImController {
    /**
     * Kept in step with unread: it is raised when an id is added to unread and lowered when one is
     * removed.
     */
    public int unreadCount;
    public int state;
    /**
     * When set, an id that has no stored lines closes everything instead of reopening the list.
     */
    public boolean lookMode;
    public String accountId;
    public Paintable listPanel;
    public Paintable talkPanel;
    /**
     * Each new message moves its id to the end, so the last element is the most recently active
     * account.
     */
    public Vector accounts = new Vector();
    public Vector unread = new Vector();
    public Hashtable names = new Hashtable();
    public Hashtable lines = new Hashtable();

    static {
        MultiME.classLoaded("ic");
    }

    /**
     * Picks the oldest unread account if asked, otherwise the most recent one; with both vectors
     * empty, accountId keeps its old value.
     */
    public void showAccount(boolean unreadFirst) {
        if (unreadFirst && unread.size() > 0) {
            accountId = (String) unread.firstElement();
        } else if (accounts.size() > 0) {
            accountId = (String) accounts.lastElement();
        }
    }

    public byte handleCommand(String line) {
        if (line.startsWith("<imAcc ")) {
            // The last space separates the verb, and the id lies between index 7 and that space.
            // For "<imAcc 42 look", space is 9, so id is "42" and verb is "look". For the list's
            // back key "<imAcc ", space is 6, so id is null and verb is empty.
            int space = line.lastIndexOf(' ');
            String id = space > 6 ? line.substring(7, space) : null;
            String verb = line.substring(space + 1);
            // Both panels are dropped first, so each branch below rebuilds at most one of them.
            closePanels();
            // Queues an input box whose command prefix sends the reply to this id, then falls
            // through to show the talk panel again.
            if (verb.equals("say")) {
                GameMain.commandQueue.addElement("<input(@)(box)(x:chatfb 1 " + id
                        + " )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a");
                verb = "look";
            }
            // An id with no stored lines gives null here and skips the talk branch.
            Vector said = id != null ? (Vector) lines.get(id) : null;
            if (verb.equals("look") && said != null) {
                accountId = id;
                state = 2;
                if (unread.removeElement(id)) {
                    --unreadCount;
                }
                // The selection starts on the last, newest line. The back key sends "<imAcc id "
                // with an empty verb, which reopens the list.
                StringBuffer spec = new StringBuffer("<menu(nonum)(sel:").append(said.size() - 1)
                        .append(")(x:\u001b<imAcc ").append(id).append(" )>").append(names.get(id));
                for (int i = 0; i < said.size(); ++i) {
                    // Every line is a [say] item, so choosing any of them reaches the say branch
                    // above.
                    spec.append("|[say]").append(said.elementAt(i));
                }
                talkPanel = GameMain.chat.buildMenu(spec.toString(), true);
            } else if (id != null && !lookMode) {
                openPanel();
            } else {
                // Reached by the list's back key, and by unknown ids in lookMode; it closes both
                // panels and leaves panel mode 2.
                state = 0;
                lookMode = false;
                if (GameMain.chat.panelMode == 2) {
                    GameMain.chat.panelMode = 0;
                }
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
        // The list's back key carries no id, so handleCommand closes everything.
        StringBuffer spec = new StringBuffer("<menu(nonum)(x:\u001b<imAcc )>\u79c1\u804a");
        // Walks backwards so the most recently active account comes first, and each unread one
        // gets the "{i23}" tag before its name.
        for (int i = accounts.size() - 1; i >= 0; --i) {
            String id = (String) accounts.elementAt(i);
            spec.append("|[").append(id).append(" look]").append(unread.contains(id) ? "{i23}" : "")
                    .append(names.get(id));
        }
        state = 1;
        listPanel = GameMain.chat.buildMenu(spec.toString(), true);
    }

    private void closePanels() {
        GameMain.chat.panelStack.removeElement(listPanel);
        GameMain.chat.panelStack.removeElement(talkPanel);
    }

    /** Keeps the line of a spec with an (im:id,name) part under that account (its last eight). */
    public boolean addMessage(String spec, boolean markUnread) {
        // A missing "(im:" gives indexOf -1, so start is 3 and the check below rejects the spec.
        int start = spec.indexOf("(im:") + 4;
        int end = spec.indexOf(')', start);
        if (start < 4 || end < 0) {
            return false;
        }
        // E.g. "<msg(im:42,Bob)>hi" gives id "42", name "Bob" and the stored line "hi". Without a
        // comma, the name equals the id.
        String account = spec.substring(start, end);
        int comma = account.indexOf(',');
        String id = comma > 0 ? account.substring(0, comma) : account;
        Vector said = (Vector) lines.get(id);
        if (said == null) {
            said = new Vector();
            lines.put(id, said);
        }
        // With no '>' after the part, indexOf returns -1, so the whole spec is stored.
        said.addElement(spec.substring(spec.indexOf('>', end) + 1));
        if (said.size() > 8) {
            said.removeElementAt(0);
        }
        names.put(id, comma > 0 ? account.substring(comma + 1) : account);
        // Removing and then adding the id moves it to the end, so it is listed as most recent.
        accounts.removeElement(id);
        accounts.addElement(id);
        // If this account's talk panel is open, it is rebuilt through "look", which also clears
        // its unread mark, instead of being marked unread.
        if (state == 2 && id.equals(accountId)) {
            handleCommand("<imAcc " + id + " look");
        } else {
            if (markUnread && !unread.contains(id)) {
                unread.addElement(id);
                ++unreadCount;
            }
            // An open list panel is rebuilt to show the new order and marks.
            if (state == 1) {
                openPanel();
            }
        }
        return true;
    }
}
