/*
 * Models a character on the tile map and keeps a resource cache and a short recency list of named
 * byte blobs that all characters share. loadResource looks in the cache first, then GameMain, then
 * the recency list that rememberEntry fills, and otherwise queues a server request. takeRemembered
 * moves each hit to the newest end of that list. tick takes queued digit moves one at a time, and
 * only while prevX/prevY equal posX/posY, then passes them to step or move. move turns the
 * character, checks passage bits in GameMap.cellGrid and changes posX/posY in half-tile units. For
 * the controlled character it also reports the step and may start events or encounters.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;

public final class Npc {
   /**
    * Maps names to ResourceImage objects for every character. The static initializer and
    * staticClinitSuperClone create it, and staticSuperCleaningRoutine sets it to null.
    */
   public static Hashtable resourceCache;
   /**
    * Flat list of alternating entries, oldest first: a name at each even index and that name's
    * byte[] at the next odd index. rememberEntry creates it on first use.
    */
   public static Vector recentEntries = null;
   /**
    * Name of the resource being requested from the server. While it is set, loadResource sends no
    * request for any other name.
    */
   public static String missingName = null;
   /**
    * tick treats ids above 999 as figures that never walk, and getMenuText puts the id into every
    * action tag.
    */
   public short npcId;
   public short overlayY;
   /**
    * Sprite frame: 0, 2, 4 and 6 face down, up, left and right. When the character stands still,
    * tick turns an odd value into the even value below it.
    */
   public byte frame;
   public boolean wandering;
   /**
    * Position in half-tile units: tileX is posX / 2, and one step changes the value by 2.
    */
   public int posX;
   public int posY;
   public int tileX;
   public int tileY;
   /**
    * Position before the last step. When it equals posX/posY, tick treats the character as
    * standing still.
    */
   public int prevX;
   public int prevY;
   /**
    * Queued moves as a string of digits; tick takes one from the front per call.
    */
   public String pendingMoves;
   /**
    * getMenuText uses index 0 as the menu title, and loadLabels fills slots from index 1 up.
    */
   public String[] labels = new String[2];
   public int[] labelWidths = new int[2];
   public int[] labelColors = new int[2];
   /**
    * Action codes of one character each, optionally followed by ';[action]text' entries.
    * getMenuText turns this into menu markup.
    */
   public String menuSource;
   /**
    * When set, getMenuText returns it unchanged; getMenuText itself never assigns it.
    */
   public String cachedMenu;
   public boolean visible;
   public String overlayName;
   public String spriteName;
   public boolean dead;
   public boolean backRow;
   public boolean selected;
   /**
    * Canvas key constant (UP, DOWN, LEFT or RIGHT) for the current facing.
    */
   public int direction;
   public int lastDirection;
   public byte overlayFrame;
   public byte overlayX;
   public byte height;
   public byte side;
   public int hp;
   public int mp;
   public short width;

   static {
      // staticClinitSuperClone does the same work again after staticSuperCleaningRoutine has
      // cleared the statics.
      MultiME.classLoaded("hn");
      resourceCache = new Hashtable();
   }

   /**
    * Returns the image for a name, or null if it is not available yet, in which case callers must
    * ask again later. A hit from findResource or from the recency list is stored in resourceCache,
    * so the next call returns at the first check. On a miss with no request outstanding, the name
    * is recorded in missingName and '#ch 60 <name>' is queued.
    */
   public static ResourceImage loadResource(String name) {
      ResourceImage image = null;
      if((image = (ResourceImage)resourceCache.get(name)) != null) {
         return image;
      } else if((image = GameMain.findResource(name)) != null) {
         resourceCache.put(name, image);
         return image;
      } else {
         byte[] data;
         // takeRemembered has already moved this data to the newest slot; here it is wrapped in a
         // new ResourceImage.
         if((data = takeRemembered(name)) != null) {
            image = new ResourceImage(data, name);
            resourceCache.put(name, image);
            return image;
         } else if(!name.equals(missingName)) {
            // only one missing resource is requested from the server at a time
            if(missingName == null) {
               missingName = name;
               GameMain.outgoingCommands.addElement("#ch 60 " + name);
               return null;
            } else {
               return null;
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Stores or replaces the data for a name, then sends the server a comma-separated list of all
    * remembered names. Example: with a and b stored, a call for c sends '#chs a,b,c'. A later call
    * for b replaces b's data in place and sends '#chs a,b,c' again in the same order.
    */
   public static void rememberEntry(String name, byte[] data) {
      if(recentEntries == null) {
         recentEntries = new Vector();
      }

      // The check runs before adding, so the list can reach 22 elements (11 pairs) before each
      // call drops the oldest pair. The data at index 1 is removed first so that the name is still
      // at index 0 when it is removed.
      if(recentEntries.size() > 20) {
         recentEntries.removeElementAt(1);
         recentEntries.removeElementAt(0);
      }

      StringBuffer names;
      names = new StringBuffer();
      boolean found;
      found = false;
      int i;
      String entryName;
      // A matching name gets its data replaced without changing its age. Every existing name goes
      // into the list sent to the server.
      for(i = 0; i < recentEntries.size(); i += 2) {
         entryName = (String)recentEntries.elementAt(i);
         if(entryName.equals(name)) {
            found = true;
            recentEntries.setElementAt(data, i + 1);
         }

         names.append(entryName);
         names.append(",");
      }

      if(!found) {
         recentEntries.addElement(name);
         recentEntries.addElement(data);
         names.append(name);
      }

      // A name that was already present leaves a trailing comma after the last name, and this
      // removes it.
      if(names.charAt(names.length() - 1) == ',') {
         names.deleteCharAt(names.length() - 1);
      }

      GameMain.sendCommand("#chs " + names.toString());
   }

   /**
    * Searches from the newest pair to the oldest. On a hit, the pair is re-added at the end, so
    * the list stays ordered by last use. Returns null if the list does not exist yet or lacks the
    * name.
    */
   private static byte[] takeRemembered(String name) {
      if(recentEntries == null) {
         return null;
      } else {
         byte[] data = null;

         // moves the found entry to the end so it is the newest
         for(int i = recentEntries.size() - 2; i >= 0; i -= 2) {
            if(name.equals(recentEntries.elementAt(i))) {
               data = (byte[])recentEntries.elementAt(i + 1);
               String entryName = (String)recentEntries.elementAt(i);
               // The data is removed before the name so that index i still points at the name.
               recentEntries.removeElementAt(i + 1);
               recentEntries.removeElementAt(i);
               recentEntries.addElement(entryName);
               recentEntries.addElement(data);
               return data;
            }
         }

         return null;
      }
   }

   /**
    * Returns 2 while the character is moving or still has queued moves, and 0 otherwise, which
    * includes every figure with an id above 999.
    */
   public final int tick(GameMap map) {
      int idle = 0;
      int result;
      byte facing;
      // Every 40th frame a wandering figure faces a random direction by taking frame 0, 2, 4 or 6.
      if(this.npcId > 999) {
         if(this.wandering && GameMain.frameCount % 40 == 0) {
            facing = (byte)(Math.abs(GameMain.random.nextInt()) % 4);
            this.frame = (byte)(facing * 2);
         }

         return 0;
      } else {
         if(this.pendingMoves != null && this.pendingMoves.length() > 0) {
            if(this.prevX == this.posX && this.prevY == this.posY) {
               // queued moves are digits; above 4 steps directly, otherwise goes through move()
               result = this.pendingMoves.charAt(0) - '0';
               if(result > 4) {
                  this.step(directionFor(result), map);
               } else {
                  this.move(directionFor(result), map, false, true);
               }

               this.pendingMoves = this.pendingMoves.substring(1);
               result = 2;
            } else {
               result = 2;
            }
         } else if(this.prevX == this.posX && this.prevY == this.posY) {
            result = idle;
            // An odd frame falls back to the even frame of the same facing, e.g. 5 becomes 4
            // (LEFT).
            if(this.frame % 2 == 1) {
               --this.frame;
               result = idle;
            }
         } else {
            result = 2;
         }

         return result;
      }
   }

   /**
    * Turns to newDirection and then tries to move one tile. If the facing changes and either
    * controlled or stepAfterTurn is false, the call only turns. For the controlled character, the
    * turn is reported as '#13', '#16', '#7' or '#10', an event id above 2000 replaces the step, a
    * successful step is reported, and an encounter may start.
    */
   public final void move(int newDirection, GameMap map, boolean controlled, boolean stepAfterTurn) {
      this.lastDirection = this.direction;
      this.direction = newDirection;
      if(this.direction != this.lastDirection) {
         if(this.direction == Canvas.UP) {
            this.frame = 2;
         } else if(this.direction == Canvas.DOWN) {
            this.frame = 0;
         } else if(this.direction == Canvas.LEFT) {
            this.frame = 4;
         } else if(this.direction == Canvas.RIGHT) {
            this.frame = 6;
         }

         if(controlled) {
            if(this.direction == Canvas.LEFT) {
               GameMain.sendCommand("#13");
            } else if(this.direction == Canvas.RIGHT) {
               GameMain.sendCommand("#16");
            } else if(this.direction == Canvas.UP) {
               GameMain.sendCommand("#7");
            } else if(this.direction == Canvas.DOWN) {
               GameMain.sendCommand("#10");
            }
         }

         if(!stepAfterTurn || !controlled) {
            return;
         }
      }

      this.prevX = this.posX;
      this.prevY = this.posY;
      // Tile coordinates come from the position before the step; e.g. posX 6 gives tileX 3.
      this.tileX = (byte)(this.prevX / 2);
      this.tileY = (byte)(this.prevY / 2);
      // each tile has 4 bytes; the last one holds the passage flags
      int tileIndex = (this.tileY * map.mapWidth + this.tileX) * 4 + 3;
      int trigger;
      String command;
      // getEventIdAt returns an id for the current position and facing. An id above 2000 takes
      // over the move: the client is marked busy, sends 't l <id>' and waits. Ids from 4000 to
      // 19999 also unload the map and, when tips exist and no chat message is pending, show a
      // random tip as a bubble.
      if(controlled && (trigger = map.getEventIdAt(this.prevX, this.prevY, this.direction)) > 2000) {
         GameMain.busy = true;
         GameMain.sendCommand("t l " + trigger);
         GameMain.waitState = 1;
         if(trigger >= 4000 && trigger < 20000) {
            GameMain.mapName = null;
            GameMain.mapData = null;
            int size;
            if((size = GameMain.canvas.notes.size()) > 0 && GameMain.chat.pendingMessages.size() == 0) {
               String tip = (String)GameMain.canvas.notes.elementAt(Math.abs(GameMain.random.nextInt()) % size);
               RichText bubble;
               (bubble = new RichText()).layout(tip, 0, 1000, '9');
               GameMain.chat.currentBubble = bubble;
               GameMain.chat.bubbleFrame = 0;
               GameMain.chat.bubbleY = -bubble.width;
               GameMain.chat.bubbleX = 0;
            }

            map.mapLoaded = false;
         }

         return;
      }

      command = null;
      if(this.direction == Canvas.LEFT) {
         // A character on an edge tile stops here, before any neighbouring cell is read, so
         // tileIndex - 4 stays within this row.
         if(this.tileX == 0) {
            return;
         }

         // For the controlled character, if talkAt reports a target on the next tile (2 position
         // units away), the move ends there.
         if(controlled && map.talkAt(this.prevX - 2, this.prevY)) {
            return;
         }

         // To step left, the target tile's flag byte needs bit 4; steps right, up and down need
         // bits 2, 8 and 1. Example: with mapWidth 10 at tile (3, 2), tileIndex is (2*10+3)*4+3 =
         // 95, and the left neighbour's flags are at 91.
         if((map.cellGrid[tileIndex - 4] & 4) > 0) {
            this.posX -= 2;
            command = "#3";
         }

         // If the way left is blocked, bit 16 on the current tile lets the character slide up
         // instead. This needs the tile above to be in range and to have the same bit 8 that a
         // plain upward step checks.
         if(command == null && (map.cellGrid[tileIndex] & 16) > 0 && this.tileY > 0 && (map.cellGrid[tileIndex - map.mapWidth * 4] & 8) > 0) {
            this.posY -= 2;
            command = "#11";
         }

         if(command == null && (map.cellGrid[tileIndex] & 32) > 0 && this.tileY < map.mapHeight - 1 && (map.cellGrid[tileIndex + map.mapWidth * 4] & 1) > 0) {
            this.posY += 2;
            command = "#12";
         }
      } else if(this.direction == Canvas.RIGHT) {
         if(this.tileX == map.mapWidth - 1) {
            return;
         }

         if(controlled && map.talkAt(this.prevX + 2, this.prevY)) {
            return;
         }

         if((map.cellGrid[tileIndex + 4] & 2) > 0) {
            this.posX += 2;
            command = "#4";
         }

         if(command == null && (map.cellGrid[tileIndex] & 16) > 0 && this.tileY > 0 && (map.cellGrid[tileIndex - map.mapWidth * 4] & 8) > 0) {
            this.posY -= 2;
            command = "#14";
         }

         if(command == null && (map.cellGrid[tileIndex] & 32) > 0 && this.tileY < map.mapHeight - 1 && (map.cellGrid[tileIndex + map.mapWidth * 4] & 1) > 0) {
            this.posY += 2;
            command = "#15";
         }
      } else if(this.direction == Canvas.UP) {
         if(this.tileY == 0) {
            return;
         }

         if(controlled && map.talkAt(this.prevX, this.prevY - 2)) {
            return;
         }

         // For vertical moves the fallbacks go sideways: bit 16 leads left and bit 32 leads right.
         // The neighbour needs bit 4 or bit 2, as in plain horizontal steps.
         if((map.cellGrid[tileIndex - map.mapWidth * 4] & 8) > 0) {
            this.posY -= 2;
            command = "#1";
         }

         if(command == null && (map.cellGrid[tileIndex] & 16) > 0 && this.tileX > 0 && (map.cellGrid[tileIndex - 4] & 4) > 0) {
            this.posX -= 2;
            command = "#5";
         }

         if(command == null && (map.cellGrid[tileIndex] & 32) > 0 && this.tileX < map.mapWidth - 1 && (map.cellGrid[tileIndex + 4] & 2) > 0) {
            this.posX += 2;
            command = "#6";
         }
      } else if(this.direction == Canvas.DOWN) {
         if(this.tileY == map.mapHeight - 1) {
            return;
         }

         if(controlled && map.talkAt(this.prevX, this.prevY + 2)) {
            return;
         }

         if((map.cellGrid[tileIndex + map.mapWidth * 4] & 1) > 0) {
            this.posY += 2;
            command = "#2";
         }

         if(command == null && (map.cellGrid[tileIndex] & 16) > 0 && this.tileX > 0 && (map.cellGrid[tileIndex - 4] & 4) > 0) {
            this.posX -= 2;
            command = "#8";
         }

         if(command == null && (map.cellGrid[tileIndex] & 32) > 0 && this.tileX < map.mapWidth - 1 && (map.cellGrid[tileIndex + 4] & 2) > 0) {
            this.posX += 2;
            command = "#9";
         }
      }

      // Only the controlled character sends commands; other characters move without reporting.
      if(controlled) {
         if(command != null) {
            GameMain.sendCommand(command);
         }

         // Checked on every controlled call that reaches this point, whether or not a step
         // happened. It needs encounterOdds above 0 and more than killCycle frames since the last
         // encounter. For example, odds of 10 give roughly a one-in-ten chance once that wait has
         // passed.
         if(map.encounterOdds > 0 && GameMain.frameCount - GameMap.lastKillFrame > GameMap.killCycle && GameMain.random.nextInt() % map.encounterOdds == 0) {
            GameMap.lastKillFrame = GameMain.frameCount;
            GameMain.sendCommand("kill");
            GameMain.waitState = 1;
            map.moveMode = -1;
         }

      }
   }

   /**
    * Moves one tile, held only at the map bounds. It ignores frames, passage flags, events and
    * commands, and setting lastDirection equal to direction records no turn.
    */
   private void step(int newDirection, GameMap map) {
      this.lastDirection = newDirection;
      this.direction = newDirection;
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.tileX = (byte)(this.prevX / 2);
      this.tileY = (byte)(this.prevY / 2);
      if(this.direction == Canvas.LEFT) {
         if(this.tileX > 0) {
            this.posX -= 2;
         }

      } else if(this.direction == Canvas.RIGHT) {
         if(this.tileX < map.mapWidth - 1) {
            this.posX += 2;
         }

      } else if(this.direction == Canvas.UP) {
         if(this.tileY > 0) {
            this.posY -= 2;
         }

      } else if(this.direction == Canvas.DOWN) {
         if(this.tileY < map.mapHeight - 1) {
            this.posY += 2;
         }

      }
   }

   /**
    * Maps a digit by its remainder mod 4: 1 is UP, 2 DOWN, 3 LEFT and 0 RIGHT; e.g. 5 gives UP and
    * 8 gives RIGHT.
    */
   private static int directionFor(int move) {
      return move % 4 == 1?Canvas.UP:(move % 4 == 2?Canvas.DOWN:(move % 4 == 3?Canvas.LEFT:Canvas.RIGHT));
   }

   /**
    * Returns null if any action code before the first ';' has no entry in GameMain.optionLabels.
    * Example: for id 7, menuSource 'ab;[x]Go' and labels a→Talk, b→Trade, the result is
    * '<menu(g:a)>' + labels[0] + '|[npc 7 a]Talk|[npc 7 b]Trade|[npc 7 x]Go'.
    */
   public final String getMenuText() {
      if(this.cachedMenu != null) {
         return this.cachedMenu;
      } else if(this.menuSource != null) {
         String menu = "<menu(g:a)>" + this.labels[0];
         int end;
         if((end = this.menuSource.indexOf(";")) < 0) {
            end = this.menuSource.length();
         }

         int i;
         String part;
         // single-character actions before the first ';'
         for(i = 0; i < end; ++i) {
            part = "" + this.menuSource.charAt(i);
            String actionLabel;
            if((actionLabel = (String)GameMain.optionLabels.get(part)) == null) {
               return null;
            }

            menu = menu + "|[npc " + this.npcId + " " + part + "]" + actionLabel;
         }

         // then entries of the form ";[action]text"
         if(end < this.menuSource.length()) {
            i = 0;

            while(end >= 0) {
               int open = this.menuSource.indexOf("[", end);
               int close = this.menuSource.indexOf("]", end);

               // Skips each ';' that does not begin a new ';[' entry, so entry text may contain
               // ';'. The loop stops at the next ';[' or sets end to -1 when no ';' remains, which
               // also ends the while loop.
               for(end = this.menuSource.indexOf(";", end + 1); !this.menuSource.startsWith(";[", end) && end > 0; end = this.menuSource.indexOf(";", end + 1)) {
                  ;
               }

               part = menu + "|[npc " + this.npcId + " " + this.menuSource.substring(open + 1, close) + "]";
               if(end > 0) {
                  menu = part + this.menuSource.substring(close + 1, end);
               } else {
                  menu = part + this.menuSource.substring(close + 1);
               }
            }
         }

         return menu;
      } else {
         return null;
      }
   }

   /**
    * Splits source on 0x1D and fills labels from index 1; with two slots, only index 1 is filled.
    * A token with a 0x1E separator after its first character gives the text plus a hex colour, and
    * other tokens get white (0xFFFFFF). A colour part that is not valid hex makes parseInt throw.
    */
   public final void loadLabels(String source) {
      int index = 1;
      GameMain.canvas.tokenize(source, 0, "\u001d");

      String token;
      do {
         if((token = GameMain.canvas.nextToken()) == null) {
            break;
         }

         this.labels[index] = token;
         int separator;
         if((separator = token.indexOf("\u001e")) > 0) {
            this.labels[index] = token.substring(0, separator);
            this.labelColors[index] = Integer.parseInt(token.substring(separator + 1), 16);
         } else {
            this.labelColors[index] = 16777215;
         }

         this.labelWidths[index] = GameMain.font.stringWidth(this.labels[index]);
         ++index;
      } while(index < this.labels.length);

   }

   /**
    * Recreates only the cache and leaves recentEntries and missingName as they are.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("hn");
      resourceCache = new Hashtable();
   }

   /**
    * Clears all static state. loadResource then needs staticClinitSuperClone to run first, since
    * it reads resourceCache straight away.
    */
   public static void staticSuperCleaningRoutine() {
      resourceCache = null;
      recentEntries = null;
      missingName = null;
   }
}
