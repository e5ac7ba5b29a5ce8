/*
 * Draws a text label at x,y, either as bitmap text or as a white string with a black shadow, and
 * slides it toward targetX,targetY. draw moves the label one step every interval ticks and reports
 * when the step counter reaches zero. Plain text is clipped to width, which stays 0 until
 * computeWidth sets it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class FloatingText {
   public String text;
   public int width;
   public int height = GameMain.lineHeight;
   public int x;
   public int y;
   public int targetX;
   public int targetY;
   public int steps;
   public int moving = 0;
   public int interval = 1;
   public boolean useBitmapText;
   public String bitmapText;
   public byte bitmapStyle;

   static {
      MultiME.classLoaded("me");
   }

   public final boolean draw(Graphics g, int tick) {
      if(this.useBitmapText) {
         GameMain.canvas.drawBitmapText(g, this.x, this.y, this.bitmapText, this.bitmapStyle);
      } else {
         g.setClip(this.x, this.y, this.width, this.height);
         g.setColor(0);
         g.drawString(this.text, this.x + 1, this.y + 1, Graphics.LEFT | Graphics.TOP);
         g.setColor(16777215);
         g.drawString(this.text, this.x, this.y, Graphics.LEFT | Graphics.TOP);
      }

      // The label moves only on ticks divisible by interval, and an interval of 0 throws
      // ArithmeticException.
      if(tick % this.interval == 0) {
         if(this.moving > 0) {
            int dx = Math.abs(this.targetX - this.x);
            int dy = Math.abs(this.targetY - this.y);
            // If steps exceeds both gaps, it is capped to the larger gap so each step moves at
            // least one pixel on that axis; gaps of 30 and 10 with 50 steps become 30 steps.
            if(this.steps > dx && this.steps > dy) {
               this.steps = dx > dy ? dx : dy;
            }

            if(this.steps > 0) {
               // Each step covers the remaining distance divided by the steps left, so the final
               // step lands exactly on the target.
               this.x += (this.targetX - this.x) / this.steps;
               this.y += (this.targetY - this.y) / this.steps;
            }
         }

         // steps counts down even when the label is not moving, so draw returns true only on the
         // tick it hits zero and false once it goes negative.
         --this.steps;
      }

      return this.steps == 0;
   }

   public final int computeWidth() {
      int w;
      if(this.useBitmapText) {
         // Bitmap text counts 7 pixels per character.
         w = 7 * this.bitmapText.length();
      } else {
         w = GameMain.font.stringWidth(this.text);
      }

      this.width = w;
      return this.width;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("me");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
