/*
 * Collects a line of text through either a TextBox or a Form holding a TextField, chosen by
 * useTextBox, and sends prefix plus that text, with characters below 0x20 dropped, through
 * GameMain.sendCommand when the OK command fires. When useEmoticonMenu is set and constraints is
 * TextField.ANY, a second command shows this canvas, which paints a 3x3 numbered emoticon grid for
 * the current page. Digit keys then append a "{code}" token to the active widget and return to it.
 * show() must run first, since the command and key handlers read the widgets it creates.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class InputSpec extends Canvas
implements CommandListener, PublicKeys
{

	/**
	 * label titles the widget and text seeds its first content; the submitted string is read back
	 * from the widget, so typing does not update text.
	 */
	public String label, text;
	/**
	 * maxSize defaults to 32 and becomes the widget's limit, which __keyPressed checks again
	 * before inserting an emoticon.
	 */
	public int maxSize, constraints;
	public String prefix;
	public boolean useEmoticonMenu = false;
	
	static
	{
		MultiME.classLoaded("bt");
	}
	
	public InputSpec()
	{
		maxSize = 32;
		prefix = "";
		// the host hands soft keys to a canvas only in full-screen mode
		setFullScreenMode(true);
	}
	
	/**
	 * Each call builds a fresh widget, so anything typed earlier is lost unless it was copied into
	 * text first.
	 */
	public final void show()
	{
		if (useTextBox)
		{
			textBox = new TextBox(label, text, maxSize, constraints);
			textBox.addCommand(new Command("确定", Command.OK, 1));
			// Emoticons are offered only for unconstrained input.
			if (constraints == TextField.ANY && useEmoticonMenu)
				textBox.addCommand(new Command("表情", Command.BACK, 2));
			textBox.setCommandListener(this);
			GameMain.show(textBox);
		}
		else
		{
			textField = new TextField(label, text, maxSize, constraints);
			form = new Form("");
			form.append(textField);
			form.addCommand(new Command("确定", Command.OK, 1));
			if (constraints == TextField.ANY && useEmoticonMenu)
				form.addCommand(new Command("表情", Command.BACK, 2));
			form.setCommandListener(this);
			GameMain.show(form);
		}
	}
	
	public final /* overrides */ void commandAction(Command cmd, Displayable display)
	{
		if (MultiME.previewCommandAction(this, cmd, display))
			return;
		
		// Commands from any other displayable, such as a widget replaced by a later show(), are
		// ignored.
		if (display != form && display != textBox) return;
		
			if ("确定".equals(cmd.getLabel()))
			{
				GameMain.show(GameMain.canvas);
				
				String text;
				
				// useTextBox must not change between show() and this point, or the widget that was
				// never built is read.
				if (useTextBox) text = textBox.getString();
				else
					text = textField.getString();
					
				// E.g. typed "a\tb" with prefix "say " sends "say ab".
				StringBuffer buf = new StringBuffer();
				// strip control characters
				for (int i = 0; i < text.length(); i++)
					if (text.charAt(i) >= 0x20)
						buf.append((text.charAt(i)));
				GameMain.sendCommand(prefix + buf.toString());
			}
			else if ("表情".equals(cmd.getLabel()))
			{
				GameMain.show(this);
				repaint();
			}
	}
	
	public final void paint(Graphics g)
	{	
		int width = 145;
		// The box is 145 pixels wide and at most the screen height; at full height each of the
		// three rows gets (145-26)/3 = 39 pixels.
		int height = 145 > getHeight() ? getHeight() : 145;
		int headerHeight = 26;
		int rowHeight = (height - headerHeight)/3;
		
		int x = (getWidth() - width)/2;
		int y = (getHeight() - height)/2;
		
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		g.setColor(0);
		g.drawRect(x, y, width, height-1);
		
		g.fillRect(2 + x, 2 + y, width - 1, headerHeight - 2);
		g.setColor(0xffffff);
		g.drawString("按数字键选择", getWidth()/2, 2 + y, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0);
		
		// print options: digit followed by its emoticon
		
		int yStart = y + 4 + 21;
		for (int row = 0; row < 3; row++)
		{
			int xStart = x + 2;
			for (int col = 0; col < 3; col++)
			{
				// Each cell is clipped to 33 pixels wide; the digit sits at its left, the emoticon
				// 10 pixels further right, and the next cell starts 55 pixels on.
				g.setClip(xStart, yStart, 33, rowHeight);
				g.drawString(String.valueOf(row*3 + col + 1), xStart, yStart, Graphics.LEFT | Graphics.TOP);
				xStart += 10;
				// The index is emoticonPage*9 + slot, so page 0 covers 0..8 and page 1 covers 9..17.
				GameMain.canvas.drawEmoticon(g, xStart, yStart, emoticonPage*9 + row*3 + col);
				xStart += 45;
			}
			yStart += rowHeight;
		}
		
		GameMain.canvas.drawIcon(g, x + 2, y + height - 11, 0);
		GameMain.canvas.drawIcon(g, x + 135, y + height - 11, 1);
	}
	
	// --- text input
	
	public boolean useTextBox; // force TextBox use
	public TextBox textBox;
	public TextField textField;
	public Form form;
	public int emoticonPage;
	
	public void keyPressed(int code)
	{
		MultiME.globalKeyPressed(this, code);
	}
	
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bt");
	}
	
	public void __keyPressed(int code)		
	{
		// Keys 1..9 map to slots 0..8, e.g. page 1 and key 3 give emoticonCodes[11]. If the token
		// would push the text past the widget's maximum size, nothing is inserted, but the input
		// screen is shown again either way.
		if (code >= Canvas.KEY_NUM1 && code <= Canvas.KEY_NUM9)
		{
			// get Symbol and append to the active input
			String current = useTextBox ? textBox.getString() : textField.getString();
			int limit = useTextBox ? textBox.getMaxSize() : textField.getMaxSize();
			String text = 
			current + "{" + GameMain.emoticonCodes[emoticonPage*9 + (code-Canvas.KEY_NUM1)] + "}";
			if (text.length() <= limit)
			{
				if (useTextBox) textBox.setString(text);
				else
				textField.setString(text);
			}
			
			if (useTextBox) GameMain.show(textBox);
				else
				GameMain.show(form);
		}
		else
		{
			if (code == -6 || code == -7)
			{
				if (useTextBox) GameMain.show(textBox);
				else
				GameMain.show(form);
			}
			else if (code == -3 || code == Canvas.KEY_NUM4
				|| code == -4 || code == Canvas.KEY_NUM6
				|| code == -2 || code == -5)
			{
				// Each press flips the page, so emoticonPage stays 0 or 1 when it starts at 0.
				emoticonPage = 1 - emoticonPage;
				repaint();
			}
	}
	}
	
	public void keyRepeated(int code)
	{
		MultiME.globalKeyRepeated(this, code);
	}
	
	public void __keyRepeated(int code)
	{}
	
	public void keyReleased(int code)
	{
		MultiME.globalKeyReleased(this, code);
	}
	
	public void __keyReleased(int code)
	{}
	
		public static void staticSuperCleaningRoutine()
		{}
	
}
