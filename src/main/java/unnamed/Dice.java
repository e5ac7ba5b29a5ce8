/*
 * Draws a board strip and a rolling die, each cut from a preloaded image by clipping. Each call to
 * animateRoll advances the frame counter and moves the die along a bouncing path. It shows random
 * faces while the die moves, then settles on the face for value. pickRoll separately turns a
 * four-bit mask into a roll value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class Dice {
   public Image boardImage;
   public Image diceImage;
   public int cellX;
   public int cellY;
   public int value;
   /**
    * Animation step: a negative value draws nothing, and the step stops advancing at 24.
    */
   public int frame;
   public int x;
   public int y;
   public int speedX;
   public int phase;
   public int delay;
   public int hitsLeft;
   public byte countdown;
   public String[] choiceLabels = new String[]{"\u6536\u76ca", "\u9000\u51fa"};
   public int[] popupPos = new int[2];

   static {
      MultiME.classLoaded("mf");
   }

   public Dice() {
      this.boardImage = GameMain.loadImage("hang");
      this.diceImage = GameMain.loadImage("saizi");
   }

   public final void drawBoard(Graphics g, int x, int y) {
      if(this.boardImage != null) {
         g.setClip(x, y, 62, 22);
         g.drawImage(this.boardImage, x, y, Graphics.LEFT | Graphics.TOP);
      }

   }

   public final void animateRoll(Graphics g) {
      if(this.frame < 0) {
         return;
      }

      // Bouncing throw: moves sideways for 18 frames and drops in three arcs
      if(this.frame < 24) {
         if(this.frame < 18) {
            this.x += this.speedX;
         }

         // Heights by frame are 0, 16, 64 and 144, then 114 down to 82 and up to 154 by frame 9,
         // then 139 down to 127 and up to 154 by frame 15; from frame 16 on, y stays put.
         if(this.frame <= 3) {
            this.y = 16 * this.frame * this.frame;
         } else if(this.frame <= 9) {
            this.y = 82 + 8 * (6 - this.frame) * (6 - this.frame);
         } else if(this.frame <= 15) {
            this.y = 127 + 3 * (12 - this.frame) * (12 - this.frame);
         }

         ++this.frame;
      }

      // The frame has already been stepped, so random faces 0 to 11 show until it reaches 16;
      // after that the face is value - 1, so value must be at least 1.
      if(this.frame < 16) {
         drawDie(g, this.x, this.y, Math.abs(GameMain.random.nextInt() % 12));
      } else {
         drawDie(g, this.x, this.y, this.value - 1);
      }

   }

   // Returns 8 minus the first set bit of the low four bits, searching from start and wrapping around; 0 if none
   public static int pickRoll(int bits, int start) {
      int i;
      // For bits 5 and start 1, bit 1 is clear and bit 2 is set, giving 6; with start 3 the scan
      // wraps to bit 0 and gives 8.
      for(i = start; i < 4; ++i) {
         if((bits & 1 << i) > 0) {
            return 8 - i;
         }
      }

      for(i = 0; i < start; ++i) {
         if((bits & 1 << i) > 0) {
            return 8 - i;
         }
      }

      return 0;
   }

   private void drawDie(Graphics g, int x, int y, int face) {
      if(this.diceImage != null) {
         g.setClip(x, y, 21, 22);
         // Faces sit side by side 21 pixels apart, so shifting the image left by 21 * face puts
         // that face under the clip; face 3 draws the image at x - 63.
         g.drawImage(this.diceImage, x - 21 * face, y, Graphics.LEFT | Graphics.TOP);
      }

   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("mf");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
