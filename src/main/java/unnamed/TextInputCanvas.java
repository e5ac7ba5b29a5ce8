/*
 * Takes a line of text from the user through either a native TextBox or a Form holding one
 * TextField. It removes control characters, puts prefix in front and passes the result to
 * GameMain.sendCommand. When the second command is offered, it switches to this canvas, which
 * paints a three-by-three emoticon picker with two pages. Number keys append the chosen code in
 * braces and return to the input screen. Key events are passed to MultiME's global handlers, and
 * the picker's key logic sits in __keyPressed.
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

public final class TextInputCanvas extends Canvas implements CommandListener, PublicKeys {
   public String label;
   public String text;
   /**
    * The widget's character limit, 32 by default; it also decides whether an emoticon code still
    * fits.
    */
   public int maxSize;
   public int constraints;
   /**
    * Put in front of the entered text when it is sent; empty by default.
    */
   public String prefix;
   public boolean useEmoticonMenu = false;
   public Form form;
   public TextField textField;
   /**
    * 0 or 1; selects emoticon codes 0 to 8 or 9 to 17.
    */
   public int emoticonPage;
   /**
    * Picks the TextBox over the Form with a TextField. It must not change between show() and the
    * command or key handlers, because they read it to choose which widget to query, and the other
    * widget may be null.
    */
   public boolean useTextBox;
   public TextBox textBox;

   static {
      MultiME.classLoaded("m");
   }

   public TextInputCanvas() {
      this.maxSize = 32;
      this.prefix = "";
   }

   /**
    * Builds a new TextBox or Form from the public fields on every call, so changes to label, text,
    * maxSize or constraints take effect on the next open.
    */
   public final void show() {
      if(this.useTextBox) {
         this.textBox = new TextBox(this.label, this.text, this.maxSize, this.constraints);
         this.textBox.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
         // The second command is offered only for unrestricted input, with no modifier flags, and
         // only when useEmoticonMenu is set.
         if(this.constraints == TextField.ANY && this.useEmoticonMenu) {
            this.textBox.addCommand(new Command("\u8868\u60c5", Command.BACK, 2));
         }

         this.textBox.setCommandListener(this);
         GameMain.show(this.textBox);
      } else {
         this.textField = new TextField(this.label, this.text, this.maxSize, this.constraints);
         this.form = new Form("");
         this.form.append(this.textField);
         this.form.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
         if(this.constraints == TextField.ANY && this.useEmoticonMenu) {
            this.form.addCommand(new Command("\u8868\u60c5", Command.BACK, 2));
         }

         this.form.setCommandListener(this);
         GameMain.show(this.form);
      }

   }

   public final void commandAction(Command c, Displayable d) {
      // The label strings, not the command types, pick the action, so they must match the labels
      // added in show(). Commands from any displayable other than this form or text box are
      // ignored.
      if(!MultiME.previewCommandAction(this, c, d) && (d == this.form || d == this.textBox)) {
         if("\u786e\u5b9a".equals(c.getLabel())) {
            // The game canvas is shown again before the text is read and sent.
            GameMain.show(GameMain.canvas);
            String text;
            if(this.useTextBox) {
               text = this.textBox.getString();
            } else {
               text = this.textField.getString();
            }

            // Drop control characters from the entered text
            StringBuffer buffer = new StringBuffer();

            int i;
            for(i = 0; i < text.length(); ++i) {
               // Keeps only characters with code 32 or above, so tabs, newlines and ESC are
               // dropped; a\nb is sent as ab.
               if(text.charAt(i) >= 32) {
                  buffer.append(text.charAt(i));
               }
            }

            GameMain.sendCommand(new StringBuffer().append(this.prefix).append(buffer.toString()).toString());
         } else {
            if("\u8868\u60c5".equals(c.getLabel())) {
               // Shows this canvas as the picker; its paint draws the current page.
               GameMain.show(this);
               this.repaint();
            }

         }
      }
   }

   public final void paint(Graphics g) {
      // The panel is 145 pixels wide and at most 145 tall, centered on screen. Below a 26-pixel
      // title band the rest is split into three rows, so a height of 145 gives rows of 39.
      int height = this.getHeight() < 145 ? this.getHeight() : 145;
      int rowHeight = (height - 26) / 3;
      int x = (this.getWidth() - 145) / 2;
      int y = (this.getHeight() - height) / 2;
      g.setColor(16777215);
      g.fillRect(x, y, 145, height);
      g.setColor(0);
      g.drawRect(x, y, 145, height - 1);
      g.fillRect(x + 2, y + 2, 144, 24);
      g.setColor(16777215);
      g.drawString("\u6309\u6570\u5b57\u952e\u9009\u62e9", this.getWidth() / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
      g.setColor(0);
      int rowY = y + 4 + 21;

      // 3x3 grid of emoticons selectable with keys 1-9
      for(int row = 0; row < 3; ++row) {
         int cellX = x + 2;

         for(int col = 0; col < 3; ++col) {
            // Each cell is clipped to 33 pixels wide: the number sits at cellX, the emoticon 10
            // pixels to the right, and the next cell starts 55 pixels on, at x + 2, x + 57 and x +
            // 112.
            g.setClip(cellX, rowY, 33, rowHeight);
            g.drawString(String.valueOf(row * 3 + col + 1), cellX, rowY, Graphics.LEFT | Graphics.TOP);
            cellX += 10;
            // The emoticon index is page * 9 + row * 3 + col, the same mapping __keyPressed uses
            // for the number keys.
            GameMain.canvas.drawEmoticon(g, cellX, rowY, this.emoticonPage * 9 + row * 3 + col);
            cellX += 45;
         }

         rowY += rowHeight;
      }

      GameMain.canvas.drawIcon(g, x + 2, y + height - 11, 0);
      GameMain.canvas.drawIcon(g, x + 135, y + height - 11, 1);
   }

   public void keyPressed(int key) {
      // Passes the event to MultiME.globalKeyPressed instead of handling it here.
      MultiME.globalKeyPressed(this, key);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("m");
   }

   public void __keyPressed(int key) {
      // Keys '1'..'9' pick emoticonCodes[key - KEY_NUM1 + page*9], e.g. '5' on page 1 picks 13.
      // The code is wrapped in braces.
      if(key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
         String current = this.useTextBox ? this.textBox.getString() : this.textField.getString();
         int limit = this.useTextBox ? this.textBox.getMaxSize() : this.textField.getMaxSize();
         String text;
         // The code is appended only if the result fits the widget's max size; otherwise the text
         // stays unchanged. Either way, the input screen is shown again.
         if((text = new StringBuffer().append(current).append("{").append(GameMain.emoticonCodes[key - Canvas.KEY_NUM1 + this.emoticonPage * 9]).append("}").toString()).length() <= limit) {
            if(this.useTextBox) {
               this.textBox.setString(text);
            } else {
               this.textField.setString(text);
            }
         }

         if(!this.useTextBox) {
            GameMain.show(this.form);
         } else {
            GameMain.show(this.textBox);
         }
      } else if(key != -6 && key != -7) {
         if(key == -3 || key == Canvas.KEY_NUM4 || key == -4 || key == Canvas.KEY_NUM6 || key == -2 || key == -5) {
            // 1 - page swaps between pages 0 and 1, so each of these key codes flips the page and
            // repaints.
            this.emoticonPage = 1 - this.emoticonPage;
            this.repaint();
         }

      } else {
         // Keys -6 and -7 return to the input screen without inserting anything.
         if(this.useTextBox) {
            GameMain.show(this.textBox);
         } else {
            GameMain.show(this.form);
         }

      }
   }

   public void keyRepeated(int key) {
      MultiME.globalKeyRepeated(this, key);
   }

   public void __keyRepeated(int key) {
   }

   public void keyReleased(int key) {
      MultiME.globalKeyReleased(this, key);
   }

   public static void staticSuperCleaningRoutine() {
   }

   public void __keyReleased(int key) {
   }
}
