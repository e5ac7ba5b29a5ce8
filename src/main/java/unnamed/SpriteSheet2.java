/*
 * Parses an animation pack from a byte array into named actions and per-action blocks of frames,
 * then draws one action as tiled parts. The constructor reads a header with the action and file
 * counts, four-byte names, little-endian offsets and zero-terminated file names, then slices out
 * each action's block. drawFrame finds the action by name and sets the position between start and
 * end by the ticks elapsed. It then walks to the current frame's parts and hands each one to
 * drawer, which must be set for anything to appear.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SpriteSheet2 {
   public String[] names;
   public short[] offsets;
   public String[] fileNames;
   public byte[][] frames;
   public ResourceImage drawer;

   static {
      MultiME.classLoaded("ma");
   }

   public SpriteSheet2(byte[] contents, String name) {
      // Bytes 2 and 3 hold the action and file counts as signed bytes; bytes 0 and 1 are not read.
      int actionCount = contents[2];
      int fileCount = contents[3];
      this.names = new String[actionCount];

      for(int i = 0; i < actionCount; ++i) {
         // Each name is four bytes decoded with the platform default charset, with padding
         // trimmed.
         this.names[i] = (new String(contents, 4 + i * 4, 4)).trim();
      }

      this.offsets = new short[actionCount];
      int pos = 4 + actionCount * 4;

      for(int i = 0; i < actionCount; ++i) {
         // Offsets are two-byte little-endian, so bytes 0x10 and 0x01 give 272; they are stored as
         // short, so values above 32767 turn negative.
         this.offsets[i] = (short)((contents[pos] & 255) + ((contents[pos + 1] & 255) << 8));
         pos += 2;
      }

      // Offset table is padded to a four-byte boundary
      int start = 4 + actionCount * 6;
      // With 3 actions the names and offsets end at 4 + 18 = 22, so the file names start at 24.
      if(actionCount % 2 == 1) {
         start += 2;
      }

      this.fileNames = new String[fileCount];
      int end = start;

      for(int i = 0; i < fileCount; ++i) {
         // Each file name runs to the next zero byte, so contents must hold fileCount terminators,
         // or the scan throws ArrayIndexOutOfBoundsException.
         while(contents[end] != 0) {
            ++end;
         }

         byte[] bytes = new byte[end - start];
         System.arraycopy(contents, start, bytes, 0, end - start);
         this.fileNames[i] = (new StringBuffer()).append(new String(bytes)).append(".ch").toString();
         // start and end both move past the terminator, so the next name begins right after it.
         start = end + 1;
         ++end;
      }

      this.frames = new byte[actionCount][];

      // Each action's block runs up to the next offset, and the last runs to the end of contents, so
      // offsets must ascend.
      for(int i = 0; i < actionCount - 1; ++i) {
         byte[] frame = new byte[this.offsets[i + 1] - this.offsets[i]];
         System.arraycopy(contents, this.offsets[i], frame, 0, frame.length);
         this.frames[i] = frame;
      }

      byte[] last = new byte[contents.length - this.offsets[actionCount - 1]];
      System.arraycopy(contents, this.offsets[actionCount - 1], last, 0, last.length);
      this.frames[actionCount - 1] = last;
   }

   /**
    * Returns -1 before startTick and 1 once the elapsed ticks exceed the action's frame count;
    * otherwise it draws one frame per tick and returns 0.
    */
   public final byte drawFrame(Graphics g, String name, byte flipType, int startX, int startY, int endX, int endY, int startTick, int tick) {
      int elapsed;
      if((elapsed = tick - startTick) < 0) {
         return -1;
      } else {
         // Unknown names fall back to action 5, which needs a pack with at least six actions.
         int index = 5;

         for(int i = 0; i < this.names.length; ++i) {
            if(name.equals(this.names[i])) {
               index = i;
               break;
            }
         }

         byte[] data;
         // In a block, byte 0 is the frame count, byte 1 the flip flag, and the parts start at
         // byte 2.
         byte frameCount = (data = this.frames[index])[0];
         if(elapsed > frameCount) {
            return 1;
         } else {
            int x;
            int y;
            if(elapsed != frameCount) {
               // Position is start plus the part of the distance of the frames gone. E.g. distance 40
               // over 4 frames gives 0, 10, 20, 30, then 40.
               x = (endX - startX) * elapsed / frameCount + startX;
               y = (endY - startY) * elapsed / frameCount + startY;
            } else {
               x = endX;
               y = endY;
            }

            // Each frame is a list of 4-byte parts terminated by -1
            int pos = 2;

            // Skips one -1-terminated part list per elapsed tick to reach the current frame.
            while(elapsed > 0) {
               while(data[pos] != -1) {
                  pos += 4;
               }

               ++pos;
               --elapsed;
            }

            // If the block holds fewer frames than its count, nothing is drawn but 0 is still
            // returned.
            if(pos < data.length) {
               // The first byte of a part only marks the end of the list when it is -1; the next
               // three are tile index, x offset and y offset, all signed.
               while(data[pos] != -1) {
                  int partX;
                  int partFrame;
                  // flipType 1 with the flag set mirrors the x offset and draws frame
                  // index plus one.
                  if(flipType == 1 && data[1] != 0) {
                     partX = x - data[pos + 2];
                     partFrame = data[pos + 1] + 1;
                  } else {
                     partX = x + data[pos + 2];
                     partFrame = data[pos + 1];
                  }

                  int partY = y + data[pos + 3];
                  if(this.drawer != null) {
                     this.drawer.drawTile(g, partX, partY, partFrame);
                  }

                  pos += 4;
               }
            }

            return 0;
         }
      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ma");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
