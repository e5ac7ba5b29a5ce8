package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

public final class Npc {
   public static Hashtable classCache;
   public static Vector recentEntries = null;
   public static String missingName = null;
   public short npcId;
   public short spawnX;
   public byte frame;
   public boolean wandering;
   public int posX;
   public int posY;
   public int tileX;
   public int tileY;
   public int prevX;
   public int prevY;
   public String pendingMoves;
   public String[] menuItems = new String[2];
   public int[] itemWidths = new int[2];
   public int[] itemColors = new int[2];
   public String menuSource;
   public String cachedMenu;
   public boolean menuOpen;
   public String label;
   public String title;
   public boolean isHidden;
   public boolean isDead;
   public boolean isBoss;
   public int direction;
   public int lastDirection;
   public byte hitPoints;
   public byte attackPower;
   public byte defense;
   public byte speed;
   public int moveCountdown;
   public int moveDelay;
   public short killTimer;

   static {
      MultiME.classLoaded("hn");
      classCache = new Hashtable();
   }

   public static ResourceImage loadResource(String name) {
      ResourceImage image = null;
      if((image = (ResourceImage)classCache.get(name)) != null) {
         return image;
      } else if((image = GameMain.findResource(name)) != null) {
         classCache.put(name, image);
         return image;
      } else {
         byte[] data;
         if((data = takeRemembered(name)) != null) {
            image = new ResourceImage(data, name);
            classCache.put(name, image);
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

   public static void rememberEntry(String name, byte[] data) {
      if(recentEntries == null) {
         recentEntries = new Vector();
      }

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

      if(names.charAt(names.length() - 1) == 44) {
         names.deleteCharAt(names.length() - 1);
      }

      entryName = names.toString();
      GameMain.sendCommand("#chs " + entryName);
   }

   private static byte[] takeRemembered(String name) {
      if(recentEntries == null) {
         return null;
      } else {
         byte[] data = null;

         // moves the found entry to the end so it is the newest
         for(int i = recentEntries.size() - 2; i >= 0; i -= 2) {
            if(name.equals((String)recentEntries.elementAt(i))) {
               data = (byte[])recentEntries.elementAt(i + 1);
               String entryName = (String)recentEntries.elementAt(i);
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

   public final int tick(LoggedInScreen3 map) {
      int idle = 0;
      int result;
      byte facing;
      if(this.npcId > 999) {
         if(this.wandering && GameMain.tickCount % 40 == 0) {
            facing = (byte)(Math.abs(GameMain.random.nextInt()) % 4);
            this.frame = (byte)(facing * 2);
         }

         return 0;
      } else {
         if(this.pendingMoves != null && this.pendingMoves.length() > 0) {
            if(this.prevX == this.posX && this.prevY == this.posY) {
               // queued moves are digits; above 4 steps directly, otherwise goes through move()
               result = this.pendingMoves.charAt(0) - 48;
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

   public final void move(int newDirection, LoggedInScreen3 map, boolean controlled, boolean stepAfterTurn) {
      this.lastDirection = this.direction;
      this.direction = newDirection;
      if(this.direction != this.lastDirection) {
         if(this.direction == 1) {
            this.frame = 2;
         } else if(this.direction == 6) {
            this.frame = 0;
         } else if(this.direction == 2) {
            this.frame = 4;
         } else if(this.direction == 5) {
            this.frame = 6;
         }

         if(controlled) {
            if(this.direction == 2) {
               GameMain.sendCommand("#13");
            } else if(this.direction == 5) {
               GameMain.sendCommand("#16");
            } else if(this.direction == 1) {
               GameMain.sendCommand("#7");
            } else if(this.direction == 6) {
               GameMain.sendCommand("#10");
            }
         }

         if(!stepAfterTurn || !controlled) {
            return;
         }
      }

      this.prevX = this.posX;
      this.prevY = this.posY;
      this.tileX = (byte)(this.prevX / 2);
      this.tileY = (byte)(this.prevY / 2);
      // each tile has 4 bytes; the last one holds the passage flags
      int tileIndex = (this.tileY * map.mapWidth + this.tileX) * 4 + 3;
      int trigger;
      String command;
      if(controlled && (trigger = map.triggerAt(this.prevX, this.prevY, this.direction)) > 2000) {
         GameMain.teleporting = true;
         GameMain.sendCommand("t l " + trigger);
         GameMain.loadingState = 1;
         if(trigger >= 4000 && trigger < 20000) {
            GameMain.sceneImage = null;
            GameMain.sceneData = null;
            int size;
            if((size = GameMain.canvas.loadingTips.size()) > 0 && GameMain.chatPanel.pendingMessages.size() == 0) {
               String tip = (String)GameMain.canvas.loadingTips.elementAt(Math.abs(GameMain.random.nextInt()) % size);
               ChatBubble bubble;
               (bubble = new ChatBubble()).setText(tip, 0, 1000, '9');
               GameMain.chatPanel.bubble = bubble;
               GameMain.chatPanel.scrollStep = 0;
               GameMain.chatPanel.scrollX = -bubble.width;
               GameMain.chatPanel.scrollY = 0;
            }

            map.mapLoaded = false;
         }

         return;
      }

      command = null;
      if(this.direction == 2) {
         if(this.tileX == 0) {
            return;
         }

         if(controlled && map.isBlocked(this.prevX - 2, this.prevY)) {
            return;
         }

         if((map.tiles[tileIndex - 4] & 4) > 0) {
            this.posX -= 2;
            command = "#3";
         }

         if(command == null && (map.tiles[tileIndex] & 16) > 0 && this.tileY > 0 && (map.tiles[tileIndex - map.mapWidth * 4] & 8) > 0) {
            this.posY -= 2;
            command = "#11";
         }

         if(command == null && (map.tiles[tileIndex] & 32) > 0 && this.tileY < map.mapHeight - 1 && (map.tiles[tileIndex + map.mapWidth * 4] & 1) > 0) {
            this.posY += 2;
            command = "#12";
         }
      } else if(this.direction == 5) {
         if(this.tileX == map.mapWidth - 1) {
            return;
         }

         if(controlled && map.isBlocked(this.prevX + 2, this.prevY)) {
            return;
         }

         if((map.tiles[tileIndex + 4] & 2) > 0) {
            this.posX += 2;
            command = "#4";
         }

         if(command == null && (map.tiles[tileIndex] & 16) > 0 && this.tileY > 0 && (map.tiles[tileIndex - map.mapWidth * 4] & 8) > 0) {
            this.posY -= 2;
            command = "#14";
         }

         if(command == null && (map.tiles[tileIndex] & 32) > 0 && this.tileY < map.mapHeight - 1 && (map.tiles[tileIndex + map.mapWidth * 4] & 1) > 0) {
            this.posY += 2;
            command = "#15";
         }
      } else if(this.direction == 1) {
         if(this.tileY == 0) {
            return;
         }

         if(controlled && map.isBlocked(this.prevX, this.prevY - 2)) {
            return;
         }

         if((map.tiles[tileIndex - map.mapWidth * 4] & 8) > 0) {
            this.posY -= 2;
            command = "#1";
         }

         if(command == null && (map.tiles[tileIndex] & 16) > 0 && this.tileX > 0 && (map.tiles[tileIndex - 4] & 4) > 0) {
            this.posX -= 2;
            command = "#5";
         }

         if(command == null && (map.tiles[tileIndex] & 32) > 0 && this.tileX < map.mapWidth - 1 && (map.tiles[tileIndex + 4] & 2) > 0) {
            this.posX += 2;
            command = "#6";
         }
      } else if(this.direction == 6) {
         if(this.tileY == map.mapHeight - 1) {
            return;
         }

         if(controlled && map.isBlocked(this.prevX, this.prevY + 2)) {
            return;
         }

         if((map.tiles[tileIndex + map.mapWidth * 4] & 1) > 0) {
            this.posY += 2;
            command = "#2";
         }

         if(command == null && (map.tiles[tileIndex] & 16) > 0 && this.tileX > 0 && (map.tiles[tileIndex - 4] & 4) > 0) {
            this.posX -= 2;
            command = "#8";
         }

         if(command == null && (map.tiles[tileIndex] & 32) > 0 && this.tileX < map.mapWidth - 1 && (map.tiles[tileIndex + 4] & 2) > 0) {
            this.posX += 2;
            command = "#9";
         }
      }

      if(controlled) {
         if(command != null) {
            GameMain.sendCommand(command);
         }

         if(map.encounterRate > 0 && GameMain.tickCount - LoggedInScreen3.lastEncounterTick > LoggedInScreen3.encounterInterval && GameMain.random.nextInt() % map.encounterRate == 0) {
            LoggedInScreen3.lastEncounterTick = GameMain.tickCount;
            GameMain.sendCommand("kill");
            GameMain.loadingState = 1;
            map.battleState = -1;
         }

      }
   }

   private void step(int newDirection, LoggedInScreen3 map) {
      this.lastDirection = newDirection;
      this.direction = newDirection;
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.tileX = (byte)(this.prevX / 2);
      this.tileY = (byte)(this.prevY / 2);
      if(this.direction == 2) {
         if(this.tileX > 0) {
            this.posX -= 2;
         }

      } else if(this.direction == 5) {
         if(this.tileX < map.mapWidth - 1) {
            this.posX += 2;
         }

      } else if(this.direction == 1) {
         if(this.tileY > 0) {
            this.posY -= 2;
         }

      } else if(this.direction == 6) {
         if(this.tileY < map.mapHeight - 1) {
            this.posY += 2;
         }

      }
   }

   private static int directionFor(int move) {
      return move % 4 == 1?1:(move % 4 == 2?6:(move % 4 == 3?2:5));
   }

   public final String getMenuText() {
      if(this.cachedMenu != null) {
         return this.cachedMenu;
      } else if(this.menuSource != null) {
         String menu = "<menu(g:a)>" + this.menuItems[0];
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
            if((actionLabel = (String)GameMain.npcActionLabels.get(part)) == null) {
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

   public final void loadMenu(String source) {
      int index = 1;
      GameMain.canvas.beginTokens(source, 0, "\u001d");

      String token;
      do {
         if((token = GameMain.canvas.nextToken()) == null) {
            break;
         }

         this.menuItems[index] = token;
         int separator;
         if((separator = token.indexOf("\u001e")) > 0) {
            this.menuItems[index] = token.substring(0, separator);
            this.itemColors[index] = Integer.parseInt(token.substring(separator + 1), 16);
         } else {
            this.itemColors[index] = 16777215;
         }

         this.itemWidths[index] = GameMain.font.stringWidth(this.menuItems[index]);
         ++index;
      } while(index < this.menuItems.length);

   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("hn");
      classCache = new Hashtable();
   }

   public static void staticSuperCleaningRoutine() {
      classCache = null;
      recentEntries = null;
      missingName = null;
   }
}
