/*
 * Shows a full-screen exit panel. Its text is either a configured note split into eight-character
 * lines or three built-in lines, drawn in white and centered on black above two soft-key labels.
 * Key -6 makes a platform request with the version appended and then ends the MIDlet. Key -7 only
 * ends it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Registers itself in GameMain.chat.panelStack on construction.
 */
public final class QuitScreen implements Paintable {
   public String[] lines;

   static {
      MultiME.classLoaded("md");
   }

   public QuitScreen() {
      String note;
      if((note = GameMain.getSetting("quitNote")) != null) {
         // Split the note into lines of eight characters
         this.lines = new String[(note.length() + 7) / 8];

         // The line count rounds up, so a 20-character note gives lines of 8, 8 and 4 characters.
         // The last line takes the rest via substring(i * 8), and an empty note gives no lines.
         for(int i = 0; i < this.lines.length; ++i) {
            if(i * 8 + 8 >= note.length()) {
               this.lines[i] = note.substring(i * 8);
               break;
            }

            this.lines[i] = note.substring(i * 8, i * 8 + 8);
         }
      } else {
         this.lines = new String[3];
         this.lines[0] = "\u8bbf\u95ee\u624b\u673a\u6e38\u620f\u4e13\u4e1a\u7f51\u7ad9";
         this.lines[1] = "\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39";
         this.lines[2] = "\u7cbe\u5f69\u6e38\u620f\u548c\u5b9e\u7528\u7a0b\u5e8f";
      }

      GameMain.chat.panelStack.addElement(this);
   }

   public final int handleKey(int key) {
      if(key == -6) {
         // If the platform request or notifyDestroyed throws, the exception is swallowed and the
         // MIDlet keeps running.
         try {
            GameMain.midlet.platformRequest(new StringBuffer().append("http://portal.example/exit.jsp?ver=").append(GameMain.canvas.getVersion(null)).toString());
            GameMain.midlet.notifyDestroyed();
         } catch (Exception e) {
            ;
         }
      } else if(key == -7) {
         GameMain.midlet.notifyDestroyed();
      }

      // -1000 is returned for every key, whether it was handled or not.
      return -1000;
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
      g.setColor(16777215);
      // Integer halving of the line count means 3 lines start one line height above the middle,
      // the same as 2 lines.
      int y = GameMain.screenHeight / 2 - this.lines.length / 2 * GameMain.lineHeight;

      for(int i = 0; i < this.lines.length; ++i) {
         g.drawString(this.lines[i], GameMain.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
         y += GameMain.lineHeight;
      }

      GameMain.canvas.drawSoftKeys(g, "\u786e\u5b9a", "\u53d6\u6d88", false);
   }

   /**
    * Queued commands are not looked at; this always returns 0.
    */
   public final byte processCommands(Vector queue) {
      return 0;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("md");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
