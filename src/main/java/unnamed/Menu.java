/*
 * Menu paints and drives a scrollable list of RichText rows for a J2ME chat screen, with behaviour
 * chosen by type: selectable lists (3, 31) with a highlighted row and an optional popup submenu, a
 * channel log (5) whose scroll window is read from and written back into the per-channel arrays on
 * GameMain.chat, and plain scrolling panels with left and right commands. appendItems lays text
 * out into rows and, for the log, records row numbers in those arrays and trims the log to 200
 * rows. paint reads scrollStart and selected and sets lastDrawn, visibleCount and usedHeight, so
 * it must run before handleKey and navigate, which page using those values. Actions end by sending
 * text through GameMain.sendCommand or commandQueue and removing the menu from panelStack, while
 * popToLevel unwinds GameMain.menuStack.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * A scrollable list of RichText rows, where type selects the behaviour. Types 3 and 31 are
 * selectable lists, type 5 is the channel log, and types 2 and 4 clear popupPending when they
 * close. The first headerCount items are fixed rows, and selected counts from the first row after
 * them.
 */
public final class Menu implements Paintable
{
    static
    {
        // staticClinitSuperClone repeats this same call.
        MultiME.classLoaded("br");
    }

    /**
     * Index in items of the last row the paint loop finished with. handleKey and navigate compare
     * it with items.size() - 1 to decide whether another page exists.
     */
    public int lastDrawn;
    public int type;
    /**
     * Pixel height filled by the last paint, header rows included. Paging divides it by lineHeight
     * to estimate the rows per page.
     */
    public int usedHeight;
    public Vector items;
    public int top;
    public int bottom;
    public int left;
    /**
     * Set to screenWidth - 20 by the constructor.
     */
    public int width;
    /**
     * Read at indexes 0 to 3: [1] and [3] are the soft key labels drawn, and [0] and [2] are the
     * actions for the left and right soft keys, sent with prefix in front.
     */
    public String[] popupLabels;
    /**
     * While non-null, the submenu is painted over this menu and receives the navigation keys
     * first.
     */
    public Menu submenu;
    /**
     * A value above 0 draws a frame, and 2 also passes true to drawSoftKeys.
     */
    public int borderStyle;
    /**
     * Put in front of every command built from an item, popup label or link.
     */
    public String prefix = "";
    /**
     * Recomputed on each paint; the log cursor uses it to page and to cap cursorRow.
     */
    private int rowsPerPage;
    public int backgroundColor;
    /**
     * The first headerCount items are drawn on every paint and never scroll.
     */
    public int headerCount;
    public String leftCommand;
    public String rightCommand;
    /**
     * Each entry is appended after a '|' to a "<menu(s)(nonum)>" spec to build the submenu.
     */
    public String[] subMenus;
    public String footer;
    /**
     * Switches selectItem to connect or forward handling, and limits when the right soft key may
     * close a list.
     */
    public boolean linkMode;
    /**
     * Counts rows the paint loop started on, including one that broke out for not fitting.
     */
    public int visibleCount;
    public int selected;
    public char titleChar;
    /**
     * Index in items of the first scrolling row to draw; paint never starts below headerCount.
     */
    public int scrollStart;
    /**
     * Largest page size seen by navigate; it only grows and sets how far LEFT and RIGHT jump.
     */
    public int scrollStep;
    /**
     * For the log, the items index of the oldest entry still held; an up arrow is drawn while
     * scrollStart is above it.
     */
    public int scrollEnd = 0;
    /**
     * Counts every row ever appended and is not lowered by trimming. The channel arrays store
     * these counts as 1-based row numbers, and number - indexOffset - 1 turns one into a current
     * items index. For example, after 5 trims row 205 maps to 205 - 5 - 1 = 199, the last of 200
     * items.
     */
    public int itemCount;
    public boolean showMenuKeys;
    public char selectedKey;
    /**
     * Number of rows trimmed from the front of the log.
     */
    public int indexOffset;
    /**
     * Sum of the heights of all appended rows; trimming does not lower it.
     */
    public int totalHeight;
    /**
     * Level letter used by popToLevel; a value of 'a' or above also tags new link menus with the
     * next letter.
     */
    public char backChar;

    public Menu(int type)
    {
        this.type = type;
        // Leaves 10 pixels on each side of the screen.
        width = GameMain.screenWidth - 20;
        items = new Vector();
        // '0' selects slot 0, the combined view in the channel arrays. Keys '1' to '9' pick
        // per-channel slots, and channelRows is indexed one lower (key - 49).
        selectedKey = 48;
    }

    /**
     * Draws the title, works out the log's scroll window, fills the background, draws the header
     * rows and then scrolling rows from scrollStart until the area is full, and adds footer,
     * arrows, frame, soft keys and any submenu on top. It sets usedHeight, visibleCount and
     * lastDrawn, and in log cursor mode it may adjust GameMain.chat.cursorRow.
     */
    public final void paint(Graphics g)
    {
        // Each row is budgeted lineHeight + 2 pixels; for example 160 pixels with a lineHeight of
        // 14 gives 160 / 16 = 10 rows.
        rowsPerPage = (bottom - top) / (GameMain.lineHeight + 2);
        boolean highlighted = false;

        if (showMenuKeys)
        {
            // The clip covers only a band 30 pixels tall at the top of the screen, so the title
            // and arrows must lie inside it.
            g.setClip(0, 0, width, 30);
            g.setColor(16777215);
            // The title sits centred just above top. The arrows shift by 0 to 3 pixels from frame
            // to frame.
            g.drawString(new StringBuffer().append(titleChar).append("键菜单").toString(), GameMain.screenWidth >> 1, top - 5, Graphics.HCENTER | Graphics.BOTTOM);
            // The left arrow moves right by frameCount % 4 and the right one moves left by the
            // same amount, so they pulse towards the title.
            GameMain.canvas.drawSideArrow(g, left + GameMain.frameCount % 4, top - 20, 1);
            GameMain.canvas.drawSideArrow(g, left + width - GameMain.frameCount % 4 - 15, top - 20, 0);
        }

        int row;

        // type 5 is the channel log; its scroll window comes from the per-channel state
        if (type == 5)
        {
            // In cursor mode the window follows the cursor through channelQueues, which hold the
            // first row number of each entry for the selected slot.
            if (GameMain.chat.cursorMode)
            {
                if (GameMain.chat.channelQueues[selectedKey - 48].size() > 0)
                {
                    // Clamps cursorRow to the range 0..channelCursor[slot] before it is used as an
                    // offset into the queue.
                    if (GameMain.chat.cursorRow < 0)
                    {
                        GameMain.chat.cursorRow = 0;
                    }
                    else if (GameMain.chat.channelCursor[selectedKey - 48] < GameMain.chat.cursorRow)
                    {
                        GameMain.chat.cursorRow = GameMain.chat.channelCursor[selectedKey - 48];
                    }

                    // If the computed queue index would pass the end of the queue, cursorRow grows
                    // by one, which moves the index one entry earlier.
                    if (GameMain.chat.channelCursor[selectedKey - 48] - GameMain.chat.cursorRow >= GameMain.chat.channelQueues[selectedKey - 48].size())
                    {
                        ++GameMain.chat.cursorRow;
                    }

                    // The window starts at the queue entry cursorRow entries before the cursor.
                    // For example, channelCursor 12 and cursorRow 3 read queue element 9; if it
                    // holds row 150 and indexOffset is 40, scrollStart becomes 109.
                    scrollStart = ((Integer)GameMain.chat.channelQueues[selectedKey - 48].elementAt(GameMain.chat.channelCursor[selectedKey - 48] - GameMain.chat.cursorRow)).intValue() - indexOffset - 1;

                    if (GameMain.chat.channelFirstEntry[selectedKey - 48] >= GameMain.chat.channelQueues[selectedKey - 48].size())
                    {
                        // Keeps channelFirstEntry at or below the last queue index before it is used
                        // with elementAt.
                        GameMain.chat.channelFirstEntry[selectedKey - 48] = GameMain.chat.channelQueues[selectedKey - 48].size() - 1;
                    }

                    // scrollEnd is the items index of the first row of the oldest entry still
                    // held, which the up arrow is compared with.
                    scrollEnd = ((Integer)GameMain.chat.channelQueues[selectedKey - 48].elementAt(GameMain.chat.channelFirstEntry[selectedKey - 48])).intValue() - indexOffset - 1;
                }
                else
                {
                    scrollStart = scrollEnd = 0;
                }
            }
            else if (selectedKey > 48)
            {
                // channelRows, indexed selectedKey - 49, holds the row number of every row of that
                // channel, one per row rather than one per entry.
                if (GameMain.chat.channelRows[selectedKey - 49].size() > 0)
                {
                    // In inactive per-channel view, channelScroll[slot] is the scroll position as
                    // an index into that channel's buffer.
                    scrollStart = ((Integer)GameMain.chat.channelRows[selectedKey - 49].elementAt(GameMain.chat.channelScroll[selectedKey - 48])).intValue() - indexOffset - 1;
                    // scrollEnd is the items index of the channel's oldest listed row.
                    scrollEnd = ((Integer)GameMain.chat.channelRows[selectedKey - 49].elementAt(0)).intValue() - indexOffset - 1;
                }
                else
                {
                    scrollStart = scrollEnd = 0;
                }
            }
            else
            {
                // In inactive combined view, channelScroll[0] is used directly as the items index.
                scrollStart = GameMain.chat.channelScroll[selectedKey - 48];
                scrollEnd = 0;
            }
        }

        // backgroundColor 0xffffffff fills the whole screen, 0xfffffffd draws a bar over the menu
        // area, and a positive value fills the area with that color; any other value draws no
        // background.
        if (backgroundColor == 0xffffffff)
        {
            GameMain.canvas.fillBackground(g);
        }
        else if (backgroundColor == 0xfffffffd)
        {
            GameMain.canvas.fillBar(g, left, top, width, bottom - top);
        }
        else if (backgroundColor > 0)
        {
            g.setClip(left, top, width, bottom - top);
            g.setColor(backgroundColor);
            g.fillRect(left, top, width, bottom - top);
        }

        // Header rows count towards usedHeight, so the scrolling rows get only what is left of
        // bottom - top.
        usedHeight = 0;

        int i;
        RichText menuItem;

        // Header rows are drawn in white and laid out from left to screenWidth - left.
        for (row = 0; row < headerCount; ++row)
        {
            menuItem = (RichText)items.elementAt(row);
            g.setClip(left, top, width, bottom - top);
            menuItem.draw(g, 16777215, left, top + usedHeight, left, GameMain.screenWidth - left, false);
            usedHeight += menuItem.height;
        }

        // Scrolling rows start at the larger of headerCount and scrollStart.
        if (row < scrollStart)
        {
            row = scrollStart;
        }

        // The loop stops when the area is full, when items run out, or when the next row would not
        // fit. lastDrawn is set only in the update part, so a row that breaks out is never
        // recorded.
        for (visibleCount = 0; usedHeight < bottom - top && row < items.size(); this.lastDrawn = row++)
        {
            ++visibleCount;
            menuItem = (RichText)items.elementAt(row);

            if (top + usedHeight + menuItem.height > bottom)
            {
                break;
            }

            g.setClip(left, top, width, bottom - top);

            // selected counts from the first row after the headers, so headerCount is added before
            // comparing it with row.
            if (row == selected + headerCount && (type == 3 || type == 31))
            {
                g.setColor(3199231);
                g.fillRect(left, top + usedHeight, width, menuItem.height);
            }

            // In the log, with a key other than '0' selected, rows of other channels are skipped
            // without using height, yet lastDrawn still advances past them.
            if ((menuItem.channel == selectedKey || selectedKey == 48) && type == 5 || type != 5)
            {
                // In a channel view the row's channelIndex is compared with that channel's cursor,
                // and in the combined view its globalIndex with the slot 0 cursor. The highlight
                // spans the full screen width, and highlighted records that the cursor row was
                // seen.
                if (GameMain.chat.channelCursor != null && type == 5 && (selectedKey > 48 && menuItem.channelIndex == GameMain.chat.channelCursor[menuItem.channel - 48] || selectedKey == 48 && menuItem.globalIndex == GameMain.chat.channelCursor[0]) && GameMain.chat.cursorMode)
                {
                    g.setColor(2196636);
                    g.fillRect(left, top + usedHeight, GameMain.screenWidth, menuItem.height);
                    highlighted = true;
                }

                // In log cursor mode, rows with a negative channelIndex are skipped.
                if (GameMain.chat.cursorMode && menuItem.channelIndex >= 0 || !GameMain.chat.cursorMode || type != 5)
                {
                    boolean scrollText = false;
                    // Only the selected row of type 3 or 8 that is wider than the menu scrolls its
                    // text.
                    if (row == selected + headerCount && (type == 3 || type == 8) && menuItem.width > width)
                    {
                        scrollText = true;
                    }

                    menuItem.draw(g, 0, left, top + usedHeight, 0, 1000, scrollText);
                    usedHeight += menuItem.height;
                }
            }
        }

        // When the cursor row was not painted, cursorRow drops by one (not below 0), which changes
        // the window computed on the next paint.
        if (type == 5 && GameMain.chat.cursorMode && !highlighted)
        {
            GameMain.chat.cursorRow--;

            if (GameMain.chat.cursorRow < 0)
            {
                GameMain.chat.cursorRow = 0;
            }
        }

        if (totalHeight > bottom - top)
        {
            --visibleCount;
        }

        if (footer != null)
        {
            // The footer takes one lineHeight below bottom.
            g.setClip(left, bottom, width, GameMain.lineHeight);
            g.setColor(16776960);
            g.fillRect(left, bottom, width, GameMain.lineHeight);
            g.setColor(0);
            g.drawString(footer, GameMain.screenWidth / 2, bottom, Graphics.HCENTER | Graphics.TOP);
        }

        if (type == 5)
        {
            i = GameMain.frameCount % 4;
            // frameCount % 4 bobs the arrows by 0 to 3 pixels, the up arrow upwards and the down
            // arrow downwards.
            if (scrollStart > scrollEnd)
            {
                GameMain.canvas.drawScrollArrow(g, 143, top - i, 2);
            }

            if (selectedKey - 48 > 0)
            {
                // A down arrow is shown while lastDrawn is before the channel's newest row,
                // converted to an items index.
                if (GameMain.chat.channelRows[selectedKey - 49].size() > 0 && this.lastDrawn < ((Integer)GameMain.chat.channelRows[selectedKey - 49].elementAt(GameMain.chat.channelRows[selectedKey - 49].size() - 1)).intValue() - indexOffset - 1)
                {
                    GameMain.canvas.drawScrollArrow(g, 143, bottom - 12 + i, 3);
                }
            }
            else if (this.lastDrawn < items.size() - 1)
            {
                GameMain.canvas.drawScrollArrow(g, 143, bottom - 12 + i, 3);
            }
        }
        else if (totalHeight > bottom - top && type != 6)
        {
            i = GameMain.frameCount % 4;

            if (scrollStart > headerCount)
            {
                GameMain.canvas.drawScrollArrow(g, 143, top - i, 2);
            }

            if (this.lastDrawn < items.size() - 1)
            {
                GameMain.canvas.drawScrollArrow(g, 143, bottom - 12 + i, 3);
            }
        }

        if (borderStyle > 0)
        {
            // The frame reaches 5 pixels below bottom, plus one lineHeight more when a footer is
            // drawn.
            i = bottom + 5;

            if (footer != null)
            {
                i += GameMain.lineHeight;
            }

            GameMain.canvas.drawFrame(g, left - 5, top - 5, left + width + 5, i);
        }

        if (popupLabels != null)
        {
            GameMain.canvas.drawSoftKeys(g, popupLabels[1], popupLabels[3], borderStyle == 2);
        }

        // The submenu is painted last so it sits above everything else.
        if (submenu != null)
        {
            submenu.paint(g);
        }
    }

    // key -6 is the left soft key, -7 the right soft key
    public final int handleKey(int key)
    {
        // Every path of handleKey returns -1000, and an input of -1000 returns at once with no
        // action.
        if (key == -1000)
        {
            return -1000;
        }

        int action = GameMain.keyToAction(key);

        // An open submenu takes the keys first: the right soft key closes it, fire or the left
        // soft key runs its selected item, and other keys move within it.
        if (submenu != null)
        {
            if (key == -7)
            {
                submenu = null;
            }
            else if (key != -6 && action != Canvas.FIRE)
            {
                navigate(submenu, action);
            }
            else
            {
                // The sent command is prefix, then for type 3 the command of this menu's selected
                // row, then the submenu row's command. For example "p" + "x" + "y" sends "pxy",
                // after which both menus close.
                String base = prefix;
                RichText item = null;

                if (type == 3)
                {
                    item = (RichText)items.elementAt(selected + headerCount);
                    base = new StringBuffer().append(base).append(item.command).toString();
                }

                item = (RichText)submenu.items.elementAt(submenu.selected + submenu.headerCount);
                GameMain.sendCommand(new StringBuffer().append(base).append(item.command).toString());
                submenu = null;
                GameMain.chat.panelStack.removeElement(this);
            }
        }
        else if (type != 3 && type != 31)
        {
            if (type == 5)
            {
                int slot = selectedKey - 48;

                if (GameMain.chat.cursorMode)
                {
                    // Moves the cursor back one entry, but never below channelFirstEntry, the first
                    // entry still held after trimming.
                    if (action == Canvas.UP)
                    {
                        // cursorRow and channelCursor both move back one, and each stops at 0.
                        if (GameMain.chat.cursorRow > 0)
                        {
                            --GameMain.chat.cursorRow;
                        }

                        if (GameMain.chat.channelCursor[slot] > 0)
                        {
                            --GameMain.chat.channelCursor[slot];
                        }

                        if (GameMain.chat.channelCursor[slot] < GameMain.chat.channelFirstEntry[slot])
                        {
                            GameMain.chat.channelCursor[slot] = GameMain.chat.channelFirstEntry[slot];
                        }
                    }
                    else if (action == Canvas.DOWN)
                    {
                        // maxLine is min(rowsPerPage, channelEntryCount[slot]) - 1. For example, 10
                        // rows and 4 entries give 3.
                        int maxLine = this.rowsPerPage - 1 > GameMain.chat.channelEntryCount[slot] - 1 ? GameMain.chat.channelEntryCount[slot] - 1 : this.rowsPerPage - 1;

                        // DOWN advances the cursor only while it is before the last entry.
                        // cursorRow rises only up to maxLine, so the highlight stays on the page.
                        if (GameMain.chat.channelCursor[slot] < GameMain.chat.channelEntryCount[slot] - 1)
                        {
                            ++GameMain.chat.channelCursor[slot];

                            if (GameMain.chat.cursorRow < maxLine)
                            {
                                ++GameMain.chat.cursorRow;
                            }
                        }
                    }
                    else if (action != Canvas.FIRE && key != -6)
                    {
                        if (action == Canvas.LEFT)
                        {
                            int base;

                            // base is the entry at the top of the window, and the cursor moves a
                            // full page earlier only when one fits. For example, cursor 25, row 5
                            // and 10 rows per page give base 20, so the cursor becomes 10 with row
                            // 0; with base below 10 nothing changes.
                            if ((base = GameMain.chat.channelCursor[slot] - GameMain.chat.cursorRow) - this.rowsPerPage >= 0)
                            {
                                GameMain.chat.channelCursor[slot] = base - this.rowsPerPage;
                                GameMain.chat.cursorRow = 0;
                            }
                        }
                        else if (action == Canvas.RIGHT)
                        {
                            int base;

                            // The page moves forward only while a full page still ends at or
                            // before the last entry, channelEntryCount[slot] - 1.
                            if ((base = GameMain.chat.channelCursor[slot] - GameMain.chat.cursorRow) + this.rowsPerPage <= GameMain.chat.channelEntryCount[slot] - 1)
                            {
                                GameMain.chat.channelCursor[slot] = base + this.rowsPerPage;
                                GameMain.chat.cursorRow = 0;
                            }
                        }
                    }
                    else
                    {
                        String text;

                        // The left soft key or fire queues the text looked up for the selected
                        // key, if there is any.
                        if ((text = ChatClient.buildChannelMenu(selectedKey)) != null)
                        {
                            GameMain.commandQueue.addElement(text);
                        }
                    }
                }
                else
                {
                    // Outside cursor mode, channelScroll[slot] holds the scroll position for the
                    // selected key.
                    if (action == Canvas.UP)
                    {
                        // UP scrolls only when the content is taller than the area, and not below
                        // 0.
                        if (totalHeight > bottom - top && GameMain.chat.channelScroll[slot] > 0)
                        {
                            --GameMain.chat.channelScroll[slot];
                        }
                    }
                    else if (action == Canvas.DOWN)
                    {
                        if (slot > 0)
                        {
                            // DOWN in a channel view scrolls only while rows of that channel lie
                            // beyond lastDrawn.
                            if (GameMain.chat.channelRows[selectedKey - 49].size() > 0 && this.lastDrawn < ((Integer)GameMain.chat.channelRows[selectedKey - 49].elementAt(GameMain.chat.channelRows[selectedKey - 49].size() - 1)).intValue() - indexOffset - 1)
                            {
                                ++GameMain.chat.channelScroll[slot];
                            }
                        }
                        else if (this.lastDrawn < items.size() - 1)
                        {
                            ++GameMain.chat.channelScroll[slot];
                        }
                    }
                    else if (action == Canvas.LEFT)
                    {
                        // A page is estimated as usedHeight / lineHeight rows; for example 140 /
                        // 14 moves back 10, clamped at 0.
                        GameMain.chat.channelScroll[slot] -= usedHeight / GameMain.lineHeight;

                        if (GameMain.chat.channelScroll[slot] < 0)
                        {
                            GameMain.chat.channelScroll[slot] = 0;
                        }
                    }
                    else if (action == Canvas.RIGHT)
                    {
                        if (selectedKey > 48)
                        {
                            int size;

                            // An empty channel cannot be paged, so the key is ignored.
                            if ((size = GameMain.chat.channelRows[selectedKey - 49].size()) == 0)
                            {
                                return -1000;
                            }

                            if (this.lastDrawn < ((Integer)GameMain.chat.channelRows[selectedKey - 49].elementAt(GameMain.chat.channelRows[selectedKey - 49].size() - 1)).intValue() - indexOffset - 1)
                            {
                                // The scroll moves forward one page and is capped at size - page +
                                // 1. For example, size 30 and a page of 10 turn a result of 25
                                // into 21.
                                GameMain.chat.channelScroll[slot] += usedHeight / GameMain.lineHeight;

                                if (GameMain.chat.channelScroll[slot] > size - usedHeight / GameMain.lineHeight)
                                {
                                    GameMain.chat.channelScroll[slot] = size - usedHeight / GameMain.lineHeight + 1;
                                }
                            }
                        }
                        else if (this.lastDrawn < items.size() - 1)
                        {
                            // The combined view jumps to the first row not yet drawn, with the
                            // same page-based cap against items.size().
                            GameMain.chat.channelScroll[slot] = this.lastDrawn + 1;

                            if (GameMain.chat.channelScroll[slot] > items.size() - usedHeight / GameMain.lineHeight)
                            {
                                GameMain.chat.channelScroll[slot] = items.size() - usedHeight / GameMain.lineHeight + 1;
                            }
                        }
                    }

                    // Outside cursor mode, the right soft key or '#' closes the log and resets
                    // panelMode after any movement above, and '5' enters cursor mode.
                    if (key == -7 || key == Canvas.KEY_POUND)
                    {
                        GameMain.chat.panelStack.removeElement(this);
                        GameMain.chat.panelMode = 0;
                    }
                    else if (key == Canvas.KEY_NUM5 && !GameMain.chat.cursorMode)
                    {
                        GameMain.chat.cursorMode = true;
                    }
                }
            }
            else if (action == Canvas.UP)
            {
                // Plain panels scroll one row at a time, and only when the content is taller than
                // the area.
                if (totalHeight > bottom - top && scrollStart > 0)
                {
                    --scrollStart;
                }
            }
            else if (action == Canvas.DOWN)
            {
                if (totalHeight > bottom - top && this.lastDrawn < items.size() - 1)
                {
                    ++scrollStart;
                }
            }
            else
            {
                int sum;

                if (action == Canvas.LEFT)
                {
                    if (scrollStart > 0)
                    {
                        // walk back one page worth of line heights
                        this.lastDrawn = scrollStart - 1;
                        sum = 0;

                        do
                        {
                            if (this.lastDrawn < 0)
                            {
                                return -1000;
                            }

                            // Heights are added going backwards until they exceed the area, and
                            // the new top is the row after the one that overflowed. For example,
                            // an area of 100, rows 30 high and scrollStart 10 add rows 9, 8 and 7
                            // (90); row 6 makes 120, so scrollStart becomes 7.
                            if ((sum += ((RichText)items.elementAt(this.lastDrawn)).height) > bottom - top)
                            {
                                scrollStart = this.lastDrawn + 1;
                                return -1000;
                            }

                            --this.lastDrawn;
                        }
                        while (this.lastDrawn >= 0);

                        scrollStart = 0;
                        return -1000;
                    }

                    // At the top, LEFT sends leftCommand once, clears it, closes the panel and
                    // clears popupPending.
                    if (leftCommand != null)
                    {
                        GameMain.sendCommand(leftCommand);
                        leftCommand = null;
                        GameMain.chat.panelStack.removeElement(this);
                        GameMain.chat.popupPending = false;
                    }
                }
                else if (action == Canvas.RIGHT)
                {
                    // RIGHT jumps to the first undrawn row, capped at items.size() - page + 1. At
                    // the end it sends rightCommand once instead and closes the panel.
                    if (this.lastDrawn < items.size() - 1)
                    {
                        scrollStart = this.lastDrawn + 1;

                        if (scrollStart > items.size() - usedHeight / GameMain.lineHeight)
                        {
                            scrollStart = items.size() - usedHeight / GameMain.lineHeight + 1;
                        }
                    }
                    else if (rightCommand != null)
                    {
                        GameMain.sendCommand(rightCommand);
                        rightCommand = null;
                        GameMain.chat.panelStack.removeElement(this);
                        GameMain.chat.popupPending = false;
                    }
                }
                else if (popupLabels == null && type == 2)
                {
                    // A type 2 panel without popup labels closes on any other key, unwinding the
                    // menu stack to backChar first when backChar is set.
                    if (backChar > 0)
                    {
                        popToLevel(this, backChar);
                    }

                    GameMain.chat.panelStack.removeElement(this);
                    GameMain.chat.popupPending = false;
                }
                else if (type == 5 && (action == Canvas.FIRE || key == -6 || key == -7))
                {
                    GameMain.chat.panelStack.removeElement(this);
                    GameMain.chat.panelMode = 0;
                }
                else if (popupLabels != null)
                {
                    // The left soft key opens subMenus as a submenu when there are any, or else
                    // runs popupLabels[0]; the right soft key runs popupLabels[2].
                    if (popupLabels[1] != null && key == -6)
                    {
                        if (subMenus != null)
                        {
                            submenu = GameMain.chat.buildMenu(buildSubmenuSpec(), false);
                        }
                        else
                        {
                            executeAction(new StringBuffer().append(prefix).append(popupLabels[0]).toString());
                        }
                    }
                    else if (popupLabels[3] != null && key == -7)
                    {
                        executeAction(new StringBuffer().append(prefix).append(popupLabels[2]).toString());
                    }
                }
            }
        }
        else if (key == -7)
        {
            // The right soft key closes the list and unwinds to backChar, but in linkMode only
            // when backChar is above 'a'.
            if (!linkMode || linkMode && backChar > 97)
            {
                popToLevel(this, backChar);
                GameMain.chat.panelStack.removeElement(this);
            }
        }
        else if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9)
        {
            // Keys 1 to 9 choose rows 0 to 8 directly; a number past the last row is ignored by
            // selectItem.
            selectItem(key - Canvas.KEY_NUM1);
        }
        else if (key == -6 || action == Canvas.FIRE)
        {
            selectItem(selected);
        }
        else
        {
            navigate(this, action);
        }

        return -1000;
    }

    /**
     * Moves the selection and the window of menu, which is either this menu or its submenu.
     * leftCommand, rightCommand and the panel removed always belong to this menu. UP and DOWN wrap
     * around the ends of the list.
     */
    private void navigate(Menu menu, int action)
    {
        // delta is the number of rows the last paint covered. For example, scrollStart 4 and
        // lastDrawn 11 give 8, and scrollStep keeps the largest value seen.
        int delta = menu.lastDrawn - menu.scrollStart + 1;

        if (menu.scrollStep < delta)
        {
            menu.scrollStep = delta;
        }

        int overflow;

        if (action == Canvas.UP)
        {
            if (menu.selected > 0)
            {
                --menu.selected;
            }
            else
            {
                menu.selected = menu.items.size() - menu.headerCount - 1;
            }
        }
        else if (action == Canvas.DOWN)
        {
            if (menu.selected < menu.items.size() - menu.headerCount - 1)
            {
                ++menu.selected;
            }
            else
            {
                menu.selected = 0;
            }
        }
        else if (action == Canvas.LEFT)
        {
            if (menu.scrollStart > menu.headerCount)
            {
                // The window, lastDrawn and the selection all move back by the same step, then
                // scrollStart is clamped to headerCount and selected to 0.
                menu.scrollStart -= menu.scrollStep;
                menu.lastDrawn -= menu.scrollStep;
                menu.selected -= menu.scrollStep;

                if (menu.scrollStart < menu.headerCount)
                {
                    menu.scrollStart = menu.headerCount;
                }

                if (menu.selected < 0)
                {
                    menu.selected = 0;
                }
            }
            else if (leftCommand != null)
            {
                GameMain.sendCommand(leftCommand);
                leftCommand = null;
                GameMain.chat.panelStack.removeElement(this);
            }
        }
        else if (action == Canvas.RIGHT)
        {
            if (menu.lastDrawn < menu.items.size() - 1)
            {
                // Moving forward, scrollStart is clamped to the last items index and selected to
                // the last selectable row.
                menu.scrollStart += menu.scrollStep;
                menu.lastDrawn += menu.scrollStep;
                menu.selected += menu.scrollStep;

                if ((overflow = menu.items.size() - 1 - menu.scrollStart) < 0)
                {
                    menu.scrollStart += overflow;
                }

                if ((overflow = menu.items.size() - 1 - menu.headerCount - menu.selected) < 0)
                {
                    menu.selected += overflow;
                }
            }
            else if (rightCommand != null)
            {
                GameMain.sendCommand(rightCommand);
                rightCommand = null;
                GameMain.chat.panelStack.removeElement(this);
            }
        }

        // keep the selection inside the visible window
        for (; menu.scrollStart > menu.selected + menu.headerCount; --menu.scrollStart)
        {
        }

        // scrollStart moves forward once for each row the selection lies past lastDrawn. For
        // example, lastDrawn 11 with the selected row at index 13 gives two steps; lastDrawn
        // itself is refreshed only by the next paint.
        for (overflow = 0; menu.lastDrawn + overflow < menu.selected + menu.headerCount; ++overflow)
        {
            ++menu.scrollStart;
        }
    }

    /**
     * index counts from the first row after the headers, and an index outside the list does
     * nothing.
     */
    private void selectItem(int index)
    {
        String command;

        if (index >= 0 && index + headerCount < items.size())
        {
            selected = index;
            RichText menuItem = (RichText)items.elementAt(selected + headerCount);
            int markerPos;

            // char 24 marks a link to a submenu or option list
            if ((markerPos = menuItem.segments.indexOf(24)) > 0)
            {
                // Without subMenus, the link is turned into a new menu or select command on
                // commandQueue, and this menu closes.
                if (subMenus == null)
                {
                    this.buildMenuLink(menuItem, markerPos);
                    GameMain.chat.panelStack.removeElement(this);
                    return;
                }

                StringBuffer spec = new StringBuffer("<menu(s)(nonum)>");

                // 'z' after the marker lists every subMenu. Otherwise each following character
                // picks one: '0' to '9' give 0 to 9 and letters from 'a' give 10 upward, so "3b"
                // picks 3 and 11. Codes of 36 ('$') or more, including characters below '0' that
                // wrap to large char values, are skipped.
                if (menuItem.segments.charAt(markerPos + 1) == 'z')
                {
                    for (int i = 0; i < subMenus.length; ++i)
                    {
                        spec.append('|');
                        spec.append(subMenus[i]);
                    }
                }
                else
                {
                    for (int i = markerPos + 1; i < menuItem.segments.length(); ++i)
                    {
                        char code;

                        if ((code = menuItem.segments.charAt(i)) >= 97)
                        {
                            code = (char)(code - 97 + 10);
                        }
                        else
                        {
                            code = (char)(code - 48);
                        }

                        if (code >= 0 && code < '$')
                        {
                            spec.append('|');
                            spec.append(subMenus[code]);
                        }
                    }
                }

                // The submenu opens over this menu, which stays on panelStack until a submenu item
                // is run.
                submenu = GameMain.chat.buildMenu(spec.toString(), false);
            }
            else
            {
                if (!linkMode)
                {
                    // The command is prefix followed by the row's command.
                    command = new StringBuffer().append(prefix).append(menuItem.command).toString();

                    // An empty command sends nothing, but the menu still closes. waitState is
                    // set only when the command starts with a character at or above a space.
                    if (command.length() > 0)
                    {
                        GameMain.sendCommand(command);

                        if (command.charAt(0) >= ' ')
                        {
                            GameMain.waitState = 1;
                        }
                    }

                    GameMain.chat.panelStack.removeElement(this);
                }
                else if (menuItem.command.charAt(0) == '1')
                {
                    // A command starting with '1' gives a connect target. Without '#' only the
                    // part after the last '/' is kept, so "1a/b/c" gives "c"; with no '/' the
                    // whole remainder is kept. prefix becomes the login token before connecting.
                    if ((command = menuItem.command.substring(1)).indexOf("#") < 0)
                    {
                        GameMain.loginTarget = command.substring(command.lastIndexOf(47) + 1);
                    }
                    else
                    {
                        GameMain.loginTarget = command;
                    }

                    GameMain.loginToken = prefix;
                    GameMain.gameState = 133;
                    GameMain.connect();
                    GameMain.chat.panelStack.removeElement(this);
                }
                else if (menuItem.command.charAt(0) == 28)
                {
                    // A command starting with char 28 is sent unchanged, without prefix.
                    GameMain.sendCommand(menuItem.command);
                    GameMain.chat.panelStack.removeElement(this);
                }
            }
        }
    }

    private String buildSubmenuSpec()
    {
        // Gives the same spec as selectItem's 'z' case: the header followed by every subMenu, each
        // after a '|'.
        StringBuffer spec = new StringBuffer("<menu(s)(nonum)>");

        for (int i = 0; i < subMenus.length; ++i)
        {
            spec.append('|');
            spec.append(subMenus[i]);
        }

        return spec.toString();
    }

    private void executeAction(String action)
    {
        // The single escape character unwinds the menu stack to backChar instead of being sent,
        // and an empty action sends nothing; the panel closes in every case.
        if (action.equals("\u001b"))
        {
            popToLevel(this, backChar);
        }
        else if (action.length() > 0)
        {
            GameMain.sendCommand(action);
        }

        if (type == 2 || type == 4)
        {
            GameMain.chat.popupPending = false;
        }

        GameMain.chat.panelStack.removeElement(this);
    }

    /**
     * menu may be null, in which case "?" is sent without a prefix. The loop needs a character
     * after each "(g:" it finds.
     */
    public static void popToLevel(Menu menu, char backChar)
    {
        String spec;
        int marker;

        // pop stacked menus whose "(g:" level is not below backChar
        for (spec = null; !GameMain.menuStack.empty() && (marker = (spec = (String)GameMain.menuStack.pop()).indexOf("(g:")) >= 0 && spec.charAt(marker + 3) >= backChar; spec = null)
        {
        }

        // spec is the first popped entry that has no "(g:" level or whose level is below backChar;
        // it is pushed back and queued again. A null spec means the stack emptied.
        if (spec != null)
        {
            GameMain.commandQueue.addElement(spec);
            GameMain.menuStack.push(spec);

            // For backChar in 'c', 'e', ... 'w' (an even distance above 'a' and below 'y'), "?" is also
            // sent. It is prefixed for a menu and not sent at all in linkMode.
            if (backChar > 97 && backChar < 'y' && (backChar - 'a') % 2 == 0)
            {
                if (menu == null)
                {
                    GameMain.sendCommand("?");
                }
                else if (!menu.linkMode)
                {
                    GameMain.sendCommand(new StringBuffer().append(menu.prefix).append("?").toString());
                }
            }
        }
        else
        {
            if (menu != null)
            {
                GameMain.sendCommand(new StringBuffer().append(menu.prefix).append("?").toString());
            }
            else
            {
                GameMain.sendCommand("?");
            }

            // menuActive is cleared here only after the whole stack has been popped.
            GameMain.menuActive = false;
        }
    }

    /**
     * markerPos is the index of the char 24 marker in the row's segments.
     */
    private void buildMenuLink(RichText menuItem, int markerPos)
    {
        if (menuItem.segments.charAt(markerPos + 1) == 's')
        {
            // A marker followed by 's' queues "<r>select", the next character, a space, prefix and
            // the row's command. For example, "s2" with prefix "p" and command "go" gives
            // "<r>select2 pgo".
            String markup = new StringBuffer().append("<r>select").append(menuItem.segments.charAt(markerPos + 2)).append(" ").toString();

            if (prefix != null)
            {
                markup = new StringBuffer().append(markup).append(prefix).toString();
            }

            GameMain.commandQueue.addElement(new StringBuffer().append(markup).append(menuItem.command).toString());
        }
        else
        {
            // The options run from after the marker to the first ';' after it, or to the end when
            // there is none.
            int end = menuItem.segments.indexOf(";", markerPos + 1);
            // The title lies between the first '.' and the marker; with no '.' it starts at index
            // 0.
            String newTitle = menuItem.segments.substring(menuItem.segments.indexOf(".") + 1, markerPos);
            StringBuffer spec = new StringBuffer("<menu");

            // A backChar of 'a' or above tags the new menu with the next level letter, which
            // popToLevel later compares when unwinding.
            if (backChar >= 97)
            {
                spec.append("(g:");
                spec.append((char)(backChar + 1));
                spec.append(")");
            }

            spec.append(">");
            spec.append(newTitle);

            if (end < 0)
            {
                end = menuItem.segments.length();
            }

            int pos;

            char letter;

            String value;

            for (pos = markerPos + 1; pos < end; ++pos)
            {
                // Each letter 'a' to 'r' takes its label from optionLabels and adds "|[" + prefix
                // + command + " " + letter + "]" + label, so prefix "p", command "m" and 'b'
                // labelled "Two" give "|[pm b]Two". A letter with no label ends the method with
                // nothing queued.
                if ((letter = menuItem.segments.charAt(pos)) >= 97 && letter <= 114)
                {
                    if ((value = (String)GameMain.optionLabels.get(new StringBuffer().append("").append(letter).toString())) == null)
                    {
                        return;
                    }

                    spec.append("|[");

                    if (prefix != null)
                    {
                        spec.append(prefix);
                    }

                    spec.append(menuItem.command);
                    spec.append(" ");
                    spec.append(letter);
                    spec.append("]");
                    spec.append(value);
                }
            }

            // The text after end is split on ';' and '[' into further options.
            GameMain.canvas.tokenize(menuItem.segments, end + 1, ";[");

            while ((value = GameMain.canvas.nextToken()) != null)
            {
                pos = value.indexOf("]");
                spec.append("|[");

                if (prefix != null)
                {
                    spec.append(prefix);
                }

                spec.append(menuItem.command);
                spec.append(" ");
                // substring(1, pos) drops the token's first character; the text up to ']' becomes
                // the key and the rest becomes the label.
                spec.append(value.substring(1, pos));
                spec.append("]");
                spec.append(value.substring(pos + 1));
            }

            GameMain.commandQueue.addElement(spec.toString());
        }
    }

    public final byte processCommands(Vector queue)
    {
        return 0;
    }

    /**
     * Parses itemText into rows, each one carrying forward the color left by the previous row.
     * Returns the height added by this call; totalHeight keeps the running sum.
     */
    public final int appendItems(String itemText, char startColor, int itemWidth, char channel)
    {
        // index is where the next row starts; layout returns the index after the text it consumed.
        int index = 0;
        RichText menuItem;
        int addedHeight = 0;
        char color = startColor;
        boolean queued = false;

        while (index < itemText.length())
        {
            (menuItem = new RichText()).channel = channel;
            index = menuItem.layout(itemText, index, itemWidth, color);
            // currentColor carries the color at the end of each row into the next one, so markup
            // spanning rows keeps its color.
            color = RichText.currentColor;
            addedHeight += menuItem.height;
            totalHeight += menuItem.height;

            // Every row from one call gets the same entry numbers, because the counts are raised
            // only after the loop.
            if (GameMain.chat.channelEntryCount != null && GameMain.chat.hasTarget && channel > 48 && type == 5)
            {
                menuItem.channelIndex = GameMain.chat.channelEntryCount[channel - 48];
                menuItem.globalIndex = GameMain.chat.channelEntryCount[0];
            }

            items.addElement(menuItem);
            ++itemCount;

            if (channel > 48 && type == 5)
            {
                // Every row's 1-based number goes into channelRows, but only the first row of the
                // call is queued in channelQueues, for the channel slot and slot 0, so the queues
                // hold one number per entry.
                GameMain.chat.channelRows[channel - 49].addElement(new Integer(itemCount));

                if (!queued && GameMain.chat.hasTarget)
                {
                    queued = true;
                    GameMain.chat.channelQueues[channel - 48].addElement(new Integer(itemCount));
                    GameMain.chat.channelQueues[0].addElement(new Integer(itemCount));
                }
            }
        }

        if (GameMain.chat.channelEntryCount != null && GameMain.chat.hasTarget && type == 5)
        {
            if (GameMain.chat.targetId == null)
            {
                // A missing id or name is stored as "a".
                GameMain.chat.targetId = "a";
            }

            if (GameMain.chat.targetName == null)
            {
                GameMain.chat.targetName = "a";
            }

            // The keys have the form "<channel char> <level>", for example "3 7", with a matching key
            // for slot 0. The level is raised once per call after the labels are stored.
            String groupKey = new StringBuffer().append(channel).append(" ").append(GameMain.chat.channelEntryCount[channel - 48]).toString();
            GameMain.chat.entrySenders.put(groupKey, new StringBuffer().append(GameMain.chat.targetId).append("\t").append(GameMain.chat.targetName).toString());
            String allKey = new StringBuffer().append("0 ").append(GameMain.chat.channelEntryCount[0]).toString();
            GameMain.chat.entrySenders.put(allKey, new StringBuffer().append(GameMain.chat.targetId).append("\t").append(GameMain.chat.targetName).toString());

            if (channel > 48 && type == 5)
            {
                ++GameMain.chat.channelEntryCount[channel - 48];
                ++GameMain.chat.channelEntryCount[0];
            }
        }

        // the channel log keeps at most 200 lines
        if (type == 5)
        {
            // Each removed row raises indexOffset, which keeps row number - indexOffset - 1
            // aligned with the current items index.
            for (; items.size() > 200; ++indexOffset)
            {
                menuItem = (RichText)items.elementAt(0);

                // When a trimmed row belongs to an entry, channelFirstEntry moves to the next
                // entry and the cursors are pushed forward, for the channel slot and slot 0 alike.
                if (menuItem.channelIndex > 0 && menuItem.channel > 48 && type == 5)
                {
                    GameMain.chat.channelFirstEntry[menuItem.channel - 48] = menuItem.channelIndex + 1;

                    if (GameMain.chat.channelCursor[menuItem.channel - 48] < menuItem.channelIndex + 1)
                    {
                        GameMain.chat.channelCursor[menuItem.channel - 48] = menuItem.channelIndex + 1;
                    }

                    GameMain.chat.channelFirstEntry[0] = menuItem.globalIndex + 1;

                    if (GameMain.chat.channelCursor[0] < menuItem.globalIndex + 1)
                    {
                        GameMain.chat.channelCursor[0] = menuItem.globalIndex + 1;
                    }
                }

                // The channel's oldest recorded row number is dropped with the row, but only while
                // its newest number is at least indexOffset.
                if (GameMain.chat.channelRows != null && menuItem.channel > 48 && GameMain.chat.channelRows[menuItem.channel - 49].size() > 0 && ((Integer)GameMain.chat.channelRows[menuItem.channel - 49].elementAt(GameMain.chat.channelRows[menuItem.channel - 49].size() - 1)).intValue() >= indexOffset)
                {
                    GameMain.chat.channelRows[menuItem.channel - 49].removeElementAt(0);
                }

                // Each slot's first entry is kept at or below its entry count minus one.
                for (int slot = 0; slot < GameMain.chat.channelFirstEntry.length; ++slot)
                {
                    if (GameMain.chat.channelFirstEntry[slot] >= GameMain.chat.channelEntryCount[slot])
                    {
                        GameMain.chat.channelFirstEntry[slot] = GameMain.chat.channelEntryCount[slot] - 1;
                    }
                }

                items.removeElementAt(0);
            }
        }

        return addedHeight;
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    /**
     * Repeats the call made by the static initializer.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("br");
    }
}
