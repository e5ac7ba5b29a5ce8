package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class RichText {
   public int channelIndex = -1;
   public int globalIndex = -1;
   public int width;
   public int height;
   public String command;
   public String segments;
   public int scrollOffset;
   public static char currentColor;
   public static int[] palette;
   public char channel = '0';

   static {
      MultiME.classLoaded("mc");
      palette = new int[]{0, 16711680, 16776960, 65280, 255, 16711935, 10485760, 160, 40960, 16777215};
   }

   private static int colorOf(int code) {
      return code >= 48 && code <= 57 ? palette[code - 48] : 16777215;
   }

   // Lays out one line into tab-separated segments: a color change starts with ESC,
   // emoticons, icons and images start with the characters 1, 2 and 3.
   public final int layout(String text, int start, int maxWidth, char color) {
      StringBuffer buffer = new StringBuffer(text.length() - start + 1);
      buffer.append('\u001b');
      buffer.append(color);
      buffer.append('\t');
      int pos = start;
      this.scrollOffset = 0;
      this.width = 0;
      this.segments = "";
      this.height = GameMain.lineHeight + 2;
      currentColor = color;

      for(; pos < text.length(); ++pos) {
         char ch;
         if((ch = text.charAt(pos)) == '\u001b') {
            ++pos;
            if(pos < text.length()) {
               buffer.append('\t');
               buffer.append(ch);
               char code = text.charAt(pos);
               buffer.append(code);
               buffer.append('\t');
               currentColor = code;
            }
         } else if(ch == '{') {
            int end;
            if((end = text.indexOf(125, pos)) > pos) {
               if(end > pos + 1) {
                  String token = text.substring(pos + 1, end);
                  String segment = null;
                  int tokenWidth = 16;
                  int tokenHeight = 16;
                  if(!token.startsWith("`")) {
                     int index;
                     for(index = 0; index < GameMain.emoticonCodes.length; ++index) {
                        if(token.equals(GameMain.emoticonCodes[index])) {
                           segment = new StringBuffer().append("\u0001").append(index).toString();
                           break;
                        }
                     }

                     if(index >= GameMain.emoticonCodes.length) {
                        for(int iconIndex = 0; iconIndex < GameMain.iconCodes.length; ++iconIndex) {
                           if(token.equals(GameMain.iconCodes[iconIndex])) {
                              tokenWidth = 10;
                              tokenHeight = 10;
                              segment = new StringBuffer().append("\u0002").append(iconIndex).toString();
                              break;
                           }
                        }
                     }
                  } else {
                     String name = token.substring(1);
                     Image image;
                     if((image = (Image)GameMain.images.get(name)) != null) {
                        tokenWidth = image.getWidth();
                        tokenHeight = image.getHeight();
                        segment = new StringBuffer().append("\u0003").append(name).toString();
                     }
                  }

                  if(segment != null) {
                     if(this.width + tokenWidth >= maxWidth && this.width != 0) {
                        break;
                     }

                     buffer.append('\t');
                     buffer.append(segment);
                     buffer.append('\t');
                     this.width += tokenWidth;
                     if(this.height < tokenHeight) {
                        this.height = tokenHeight;
                     }
                  }
               }

               pos = end;
            } else {
               pos = text.length();
            }
         } else if(ch == 24) {
            buffer.append('\t');
            buffer.append(text.substring(pos));
            ++pos;
            break;
         } else if(ch == 26) {
            ++pos;
            break;
         } else {
            int charWidth = GameMain.font.charWidth(ch);
            if(this.width + charWidth > maxWidth) {
               break;
            }

            this.width += charWidth;
            buffer.append(ch);
         }
      }

      buffer.append('\t');
      this.segments = buffer.toString();
      return pos;
   }

   public final void draw(Graphics g, int color, int x, int y, int clipLeft, int clipRight, boolean scroll) {
      int drawX = x + this.scrollOffset;
      int start = 0;

      int end;
      while((end = this.segments.indexOf(9, start)) >= start) {
         if(end > start) {
            String segment;
            if((segment = this.segments.substring(start, end)).startsWith("\u001b")) {
               color = colorOf(segment.charAt(1));
            } else if(segment.startsWith("\u0003")) {
               Image image;
               if(GameMain.images != null && (image = (Image)GameMain.images.get(segment.substring(1))) != null) {
                  g.setClip(drawX, y, this.width, this.height);
                  g.drawImage(image, drawX, y, Graphics.LEFT | Graphics.TOP);
                  drawX += image.getWidth();
               }
            } else if(segment.startsWith("\u0001")) {
               GameMain.canvas.drawEmoticon(g, drawX, y, Integer.parseInt(segment.substring(1)));
               drawX += 16;
            } else if(segment.startsWith("\u0002")) {
               GameMain.canvas.drawIcon(g, drawX, y + (this.height - 10) / 2, Integer.parseInt(segment.substring(1)));
               drawX += 10;
            } else {
               if(segment.startsWith("\u0018")) {
                  break;
               }

               if(drawX < clipLeft) {
                  g.setClip(clipLeft, y, clipRight - clipLeft, this.height);
               } else {
                  g.setClip(drawX, y, clipRight - drawX, this.height);
               }

               g.setColor(color);
               g.drawString(segment, drawX, y, Graphics.LEFT | Graphics.TOP);
               drawX += GameMain.font.stringWidth(segment);
            }
         }

         start = end + 1;
      }

      if(scroll) {
         if(this.scrollOffset >= -this.width) {
            this.scrollOffset -= 8;
            return;
         }

         this.scrollOffset = GameMain.screenWidth;
         return;
      }

      this.scrollOffset = 0;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("mc");
      palette = new int[]{0, 16711680, 16776960, 65280, 255, 16711935, 10485760, 160, 40960, 16777215};
   }

   public static void staticSuperCleaningRoutine() {
      currentColor = 0;
      palette = null;
   }
}
