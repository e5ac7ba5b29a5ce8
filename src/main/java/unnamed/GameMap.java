/*
 * Keeps one tile map and its actors, turns server packets and text commands into changes of that
 * state, walks the local player from key input and paints the scene. processCommands takes each
 * queued item: a byte array goes to runPacket, whose type 1 loads a map blob through enterMap and
 * loadMap, and a string goes to runCommand. Each frame, handleKey advances the actors and the
 * camera and then either sends a command or moves the focused actor. paint then draws the cached
 * tile background, animated cells, overlays, depth-sorted actors, foreground cover tiles, labels,
 * birds and the dice board. Actor positions are kept in 8-pixel half-cell units while cells are 16
 * pixels, and the camera and the static offsets turn them into screen pixels. The tile background
 * only appears once redrawTiles has built frontImage, which happens when the camera is centred on
 * an actor or a combat screen is prepared.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Paints through paint(Graphics); one instance holds a single map at a time, because loadMap
 * clears the actors and the tables before reading a new blob.
 */
public final class GameMap implements Paintable {
   /**
    * Overlay records of 12 bytes each: byte 0 indexes the image in overlayImages, bytes 4–5 and
    * 6–7 hold the little-endian map x and y in pixels, 8 and 9 the clip width and height, 10 the
    * visible flag, and 11 the id used by the hide, show and anim commands.
    */
   public byte[] overlayData;
   /**
    * Alternating entries: an Integer blob offset at each even index, followed by the image decoded
    * from it, so overlay records always point at odd indexes.
    */
   public Vector overlayImages;
   public byte mapWidth;
   public byte mapHeight;
   public int viewWidth;
   public int viewHeight;
   /**
    * Indexed by the low nibble of a cell's first byte; the nibble value 15 means the cell uses a
    * plain sheet tile instead of a type.
    */
   public Tile[] tileTypes;
   /**
    * For each sheet tile, the number of animation frames it has when used as a cover tile; 0 means
    * the tile is static.
    */
   public byte[] tileFrameCounts;
   /**
    * Horizontal strips of 16 tiles each; tile n lies in strip n / 16 at x offset 16 * (n % 16).
    */
   public Image[] tileImages;
   /**
    * Top-left corner of the view in map pixels, kept inside the map by setCamera.
    */
   public int cameraX;
   public int cameraY;
   /**
    * Camera position that frontImage currently shows; drawTiles compares it with cameraX and
    * cameraY to know how far to shift the cached image.
    */
   public int lastCameraX;
   public int lastCameraY;
   /**
    * Npc objects. Ids below 1000 are players that handleKey ticks and walks; ids from 1000 up are
    * the ones talkAt can open.
    */
   public Vector actors;
   /**
    * Four bytes per cell in row-major order: tile type in the low nibble and height in the high
    * nibble, sheet tile (255 for none), cover tile (255 for none), then flags whose bit 128 lifts
    * the cover tile above the actors.
    */
   public byte[] cellGrid;
   /**
    * Four bytes per event: cell x, cell y, then a little-endian event id.
    */
   public byte[] cellEvents;
   /**
    * Two-byte {x, y} cell positions that paint redraws on top of the cached background every
    * frame, because the cache holds only one frame of each tile.
    */
   public Vector animatedCells;
   /**
    * Id of the actor that the camera follows and the keys move; set by the walk and follow
    * commands and by the dice start command.
    */
   public short playerId;
   /**
    * Number of actors with ids below 1000 now present, checked against GameMain.maxSpawn by the
    * spawn packet and lowered by removeActor.
    */
   public int spawnedCount;
   /**
    * Frame of the last key-driven step, or -1 once keys stop repeating; handleKey uses it to keep
    * walking while a key is held.
    */
   public volatile int keyMoveFrame;
   /**
    * Cached lookup of the playerId actor, filled lazily by handleKey and set again by the commands
    * that change playerId.
    */
   public Npc focusActor;
   public static int lastKillFrame;
   /**
    * Double buffer for the scrolling background: drawTiles builds the next view in backImage from
    * frontImage and then swaps the two.
    */
   public Image backImage;
   public Graphics backGraphics;
   public Image frontImage;
   public Graphics frontGraphics;
   /**
    * 0 lets the keys walk the focus actor, -3 is set by the follow command and -4 by the stop
    * command; enterMap keeps -4 and resets any other value to 0.
    */
   public byte moveMode;
   /**
    * Set to 134 by the first constructor after a reset, then replaced by the killcycle command.
    */
   public static int killCycle;
   /**
    * Set by the monster command and cleared to 0 by enterMap.
    */
   public int encounterOdds;
   /**
    * Non-null while the dice mode runs; every key then goes to updateDice and paint draws the
    * board.
    */
   public Dice dice;
   /**
    * Read cursor shared by readVarInt and readString; each successful read moves it forward, so
    * packet handlers pass it back in as the next offset.
    */
   public int parsePos;
   public boolean birdActive;
   public int[] birdState = new int[7];
   public ResourceImage birdSprite;
   /**
    * Overlay id, jump flag, target x and target y from the anim command; while the array is
    * non-null, paint moves that overlay once per frame.
    */
   public int[] animParams;
   /**
    * Pixel shift that centres a map smaller than the screen; the combat command copies these
    * values into BattleMenu.
    */
   public static int offsetX;
   public static int offsetY;
   /**
    * X of the second label line from the latest drawActorLabel call.
    */
   public int labelX = 0;
   public boolean mapLoaded;

   static {
      MultiME.classLoaded("es");
   }

   public GameMap() {
      this.actors = new Vector();
      this.animatedCells = new Vector();
      // lastKillFrame is 0 only before the first construction or after staticSuperCleaningRoutine,
      // so these defaults are set once per reset.
      if (lastKillFrame == 0) {
         killCycle = 134;
         lastKillFrame = -200;
      }

   }

   // Parses a map blob: tile types, animated tile table, tile sheets, overlays, cell events and the cell grid.
   private void loadMap(byte[] data) {
      // Actors and animated cells from the previous map are dropped here.
      this.actors.removeAllElements();
      this.animatedCells.removeAllElements();
      // An empty array rather than null, so the loops over overlayData.length / 12 find no records
      // on a map without overlays.
      this.overlayData = new byte[0];
      this.overlayImages = null;
      // Only the low nibble counts, which caps the map at 15 tile types and leaves the nibble
      // value 15 free to mean a plain sheet tile.
      int tileTypeCount = data[2] & 15;
      // Header offsets are little-endian 16-bit values; each table entry begins with a 16-bit
      // start offset and a 16-bit length into the same blob.
      int tileTypeTable = (data[4] & 255) + ((data[5] & 255) << 8);
      this.tileTypes = new Tile[tileTypeCount];

      for(int i = 0; i < tileTypeCount; ++i) {
         int start = (data[tileTypeTable + 4 * i] & 255) + ((data[tileTypeTable + 4 * i + 1] & 255) << 8);
         int length = (data[tileTypeTable + 4 * i + 2] & 255) + ((data[tileTypeTable + 4 * i + 3] & 255) << 8);
         this.tileTypes[i] = new Tile(data, start, length);
      }

      int tileCount = data[6] & 255;
      int frameCountOffset = (data[8] & 255) + ((data[9] & 255) << 8);
      this.tileFrameCounts = new byte[tileCount];
      System.arraycopy(data, frameCountOffset, this.tileFrameCounts, 0, this.tileFrameCounts.length);
      // Sheets hold 16 tiles each, rounded up: 20 tiles give 20 / 16 = 1 sheet, plus one more for
      // the remainder of 4, so 2 sheets.
      int sheetCount = tileCount / 16;
      if (tileCount % 16 != 0) {
         ++sheetCount;
      }

      this.tileImages = new Image[sheetCount];
      // The sheet table sits right after the frame counts, with one 4-byte start/length entry per
      // sheet.
      int sheetTable = frameCountOffset + tileCount;

      for(int i = 0; i < sheetCount; ++i) {
         int start = (data[sheetTable + 4 * i] & 255) + ((data[sheetTable + 4 * i + 1] & 255) << 8);
         int length = (data[sheetTable + 4 * i + 2] & 255) + ((data[sheetTable + 4 * i + 3] & 255) << 8);
         this.tileImages[i] = Image.createImage(data, start, length);
      }

      int overlayCount;
      if ((overlayCount = data[10] & 255) > 0) {
         this.overlayImages = new Vector();
         int overlayTable = (data[12] & 255) + ((data[13] & 255) << 8);
         // Each overlay record is copied whole; its first bytes still hold the blob start and
         // length until byte 0 is replaced by the image index below.
         this.overlayData = new byte[overlayCount * 12];
         System.arraycopy(data, overlayTable, this.overlayData, 0, this.overlayData.length);

         for(int i = 0; i < overlayCount; ++i) {
            int start = (data[overlayTable + 12 * i] & 255) + ((data[overlayTable + 12 * i + 1] & 255) << 8);
            int length = (data[overlayTable + 12 * i + 2] & 255) + ((data[overlayTable + 12 * i + 3] & 255) << 8);
            boolean found = false;

            // overlayImages holds pairs of (data offset, decoded image) so shared images are decoded once
            for(int k = 0; k < this.overlayImages.size(); k += 2) {
               if (start == ((Integer)this.overlayImages.elementAt(k)).intValue()) {
                  // Slot k holds the Integer offset, so the matching image sits at k + 1.
                  this.overlayData[i * 12] = (byte)(k + 1);
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.overlayImages.addElement(new Integer(start));
               this.overlayImages.addElement(Image.createImage(data, start, length));
               // The image was just appended, so its index is size - 1, which is always odd.
               this.overlayData[i * 12] = (byte)(this.overlayImages.size() - 1);
            }
         }
      }

      int eventCount = data[14] & 255;
      int eventTable = (data[16] & 255) + ((data[17] & 255) << 8);
      this.cellEvents = new byte[eventCount * 4];
      System.arraycopy(data, eventTable, this.cellEvents, 0, this.cellEvents.length);
      this.mapWidth = data[18];
      this.mapHeight = data[19];
      // Four bytes per cell, starting at byte 20 of the blob; a 10 x 8 map copies 320 bytes.
      this.cellGrid = new byte[this.mapWidth * this.mapHeight * 4];
      System.arraycopy(data, 20, this.cellGrid, 0, this.cellGrid.length);

      // collect the cells whose tiles are animated, so they can be redrawn every frame
      for(int y = 0; y < this.mapHeight; ++y) {
         for(int x = 0; x < this.mapWidth; ++x) {
            int cell = (y * this.mapWidth + x) * 4;
            int tileType;
            // A cell is listed at most once: a typed tile with more than one frame, or else a
            // plain sheet tile with a frame count, or failing those an animated cover tile. The
            // last two count only when flag bit 128 is clear; a flagged cover is already redrawn
            // every frame by drawCoverTiles.
            if ((tileType = this.cellGrid[cell] & 15) < 15) {
               if (this.tileTypes[tileType].frameCount > 1) {
                  byte[] cellPos = new byte[2];
                  cellPos[0] = (byte)x;
                  cellPos[1] = (byte)y;
                  this.animatedCells.addElement(cellPos);
                  continue;
               }
            } else {
               int tile;
               if ((tile = this.cellGrid[cell + 1] & 255) < 255 && (this.cellGrid[cell + 3] & 128) == 0 && this.tileFrameCounts[tile] > 0) {
                  byte[] cellPos = new byte[2];
                  cellPos[0] = (byte)x;
                  cellPos[1] = (byte)y;
                  this.animatedCells.addElement(cellPos);
                  continue;
               }
            }

            int cover;
            if ((cover = this.cellGrid[cell + 2] & 255) < 255 && (this.cellGrid[cell + 3] & 128) == 0 && this.tileFrameCounts[cover] > 0) {
               byte[] cellPos = new byte[2];
               cellPos[0] = (byte)x;
               cellPos[1] = (byte)y;
               this.animatedCells.addElement(cellPos);
            }
         }
      }

      // Example: a 10-cell-wide map is 160 pixels, so on a 176-pixel screen viewWidth becomes 160
      // and offsetX becomes (176 - 160) / 2 = 8, which centres the map.
      this.viewWidth = this.mapWidth * 16 > GameMain.screenWidth ? GameMain.screenWidth : this.mapWidth * 16;
      this.viewHeight = this.mapHeight * 16 > GameMain.screenHeight ? GameMain.screenHeight : this.mapHeight * 16;
      if (this.mapWidth * 16 < GameMain.screenWidth) {
         offsetX = (GameMain.screenWidth - this.mapWidth * 16) / 2;
      } else {
         offsetX = 0;
      }

      if (this.mapHeight * 16 < GameMain.screenHeight) {
         offsetY = (GameMain.screenHeight - this.mapHeight * 16) / 2;
      } else {
         offsetY = 0;
      }

      // Restores the font and the full-screen clip on the shared screen graphics after loading.
      GameMain.graphics.setFont(GameMain.font);
      GameMain.graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
   }

   /**
    * Returns the key unchanged when nothing used it, or -1000 once a branch consumed it.
    */
   public final int handleKey(int key) {
      // In dice mode every key goes to updateDice, and none reaches the walking code below.
      if (this.dice != null) {
         this.updateDice(key);
         key = -1000;
      }

      // Actors with ids below 1000 advance here. A tick result of 2 takes one half-cell step
      // toward posX and posY, and the camera is recentred on the player's current 8-pixel
      // position.
      for(int i = 0; i < this.actors.size(); ++i) {
         Npc actor;
         if ((actor = (Npc)this.actors.elementAt(i)).npcId < 1000) {
            if (actor.tick(this) == 2) {
               this.stepActor(actor);
            }

            if (actor.npcId == this.playerId) {
               this.setCamera(actor.prevX * 8 - this.viewWidth / 2, actor.prevY * 8 - this.viewHeight / 2);
            }
         }
      }

      if (key != -1000) {
         int movement = GameMain.keyToAction(key);
         if (!GameMain.busy) {
            int digit;
            // key - KEY_NUM0 sends the digits 0, 1, 3, 7 and 9 to the else branch as a
            // control-character command carrying the digit; every other key, non-digit keys
            // included, is checked inside this branch.
            if ((digit = key - Canvas.KEY_NUM0) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
               // Digit 5 sets busy, which blocks further key commands until noenter, cnt or
               // enterMap clears it.
               if (digit == 5) {
                  GameMain.sendCommand("~" + digit);
                  GameMain.busy = true;
                  key = -1000;
               } else if (key == -6) {
                  GameMain.sendCommand("\u001c1");
                  key = -1000;
               } else if (key == -7) {
                  GameMain.sendCommand("\u001c0");
                  key = -1000;
               } else if (movement == Canvas.UP || movement == Canvas.DOWN || movement == Canvas.LEFT || movement == Canvas.RIGHT) {
                  // When the focus actor is first looked up, the key is marked consumed, but if
                  // the lookup succeeded the move below still happens in the same call.
                  if (this.focusActor == null) {
                     this.focusActor = this.findActor(this.playerId);
                     key = -1000;
                  }

                  // Key walking needs walk mode 0 and a visible actor.
                  if (this.focusActor != null && this.moveMode == 0 && this.focusActor.visible) {
                     this.focusActor.move(movement, this, true, GameMain.keyRepeating);
                     this.keyMoveFrame = GameMain.frameCount;
                     key = -1000;
                  }
               }
            } else {
               GameMain.sendCommand("\u001c" + String.valueOf(digit));
               key = -1000;
            }
         }
      }

      // Once keys stop repeating, the held-walk timer is cleared and the focus actor gets one more
      // tick.
      if (!GameMain.keyRepeating) {
         this.keyMoveFrame = -1;
         if (this.focusActor != null) {
            this.focusActor.tick(this);
            key = -1000;
         }
      }

      // While a key stays held and no command is pending, the actor keeps walking in its last
      // direction, but only from a full cell where both half-cell coordinates are even. Example:
      // prevX 6 and prevY 4 qualify, while prevX 7 waits for the current step to finish.
      if (this.keyMoveFrame > 0 && this.moveMode == 0) {
         // A pending command cancels the held walk.
         if (GameMain.busy) {
            this.keyMoveFrame = -1;
            return key;
         }

         // key held down: keep walking once the actor stands on a full cell
         if (GameMain.frameCount > this.keyMoveFrame + 1) {
            if (this.focusActor == null) {
               this.focusActor = this.findActor(this.playerId);
            }

            if (this.focusActor != null && this.focusActor.prevX % 2 == 0 && this.focusActor.prevY % 2 == 0) {
               this.focusActor.move(this.focusActor.direction, this, true, false);
            }
         }
      }

      return key;
   }

   /**
    * The draw order sets the layering: cached tiles, animated cells, overlays, actors from the top
    * of the map downward, foreground cover tiles, labels and birds. The dice board comes after the
    * map translation is undone, so it stays in screen coordinates.
    */
   public final void paint(Graphics graphics) {
      if (offsetX != 0 || offsetY != 0) {
         graphics.translate(offsetX, offsetY);
      }

      // Visible cell range, padded by one cell on each side. Example: cameraX 40 with viewWidth
      // 176 gives columns 40 / 16 - 1 = 1 through 216 / 16 + 1 = 14.
      int firstCol = this.cameraX / 16 - 1;
      int lastCol = (this.cameraX + this.viewWidth) / 16 + 1;
      int firstRow = this.cameraY / 16 - 1;
      int lastRow = (this.cameraY + this.viewHeight) / 16 + 1;
      this.drawTiles(graphics, firstCol, lastCol, firstRow, lastRow);
      this.drawAnimatedCells(graphics);
      if (this.overlayData != null) {
         this.drawOverlays(graphics);
      }

      // Re-sorted every frame, because actors move between frames.
      sortByDepth(this.actors);

      for(int i = 0; i < this.actors.size(); ++i) {
         Npc actor = (Npc)this.actors.elementAt(i);
         int x = actor.prevX * 8 - this.cameraX;
         int y = actor.prevY * 8 - this.cameraY;
         // An actor may hang off the left edge by up to its width but is skipped once its top is
         // above the view.
         if (x >= -actor.width && x <= this.viewWidth && y >= 0 && y <= this.viewHeight) {
            this.drawActor(graphics, actor, x, y);
         }
      }

      this.drawCoverTiles(graphics, firstCol, lastCol, firstRow, lastRow);
      // Labels are drawn only when playerFilter is positive and the actor has a first label.
      if (GameMain.playerFilter > 0) {
         for(int i = 0; i < this.actors.size(); ++i) {
            Npc actor = (Npc)this.actors.elementAt(i);
            int x = actor.prevX * 8 - this.cameraX;
            int y = actor.prevY * 8 - this.cameraY;
            if (x >= -actor.width && x <= this.viewWidth && y >= 0 && y <= this.viewHeight && actor.visible && actor.labels[0] != null) {
               this.drawActorLabel(graphics, actor, x, y);
            }
         }
      }

      if (this.birdActive) {
         this.drawBird(graphics);
      }

      if (this.animParams != null) {
         // Moves the animated overlay one step per frame, so its speed follows the frame rate.
         this.runAnim(this.animParams, false);
      }

      if (offsetX != 0 || offsetY != 0) {
         graphics.translate(-offsetX, -offsetY);
      }

      if (this.dice != null) {
         this.dice.animateRoll(graphics);
         this.dice.drawBoard(graphics, this.viewWidth / 2 - 30, 2);
         if (GameMain.chat.panelStack.size() == 0) {
            GameMain.canvas.drawCursor(graphics, this.dice.popupPos[0], this.dice.popupPos[1], false);
         }
      }

   }

   /**
    * Returns 0 once the whole vector has been walked, -1 while a map is still awaited, or the
    * negative result that stopped processing, such as -2 after combat switches screens.
    */
   public final byte processCommands(Vector commands) {
      // After a map request nothing runs until the map blob is stored in GameMain; the map is then
      // entered once and the saved copy is dropped.
      if (GameMain.needsLoad) {
         if (GameMain.mapName != null && GameMain.mapData != null) {
            this.enterMap(GameMain.mapData);
            GameMain.clearSavedMap();
            GameMain.needsLoad = false;
         } else {
            return -1;
         }
      }

      byte result = -1;
      int i = 0;

      // An item that returns 0 stays in the vector and the index moves on; any other result
      // removes it, so the index stays put and now points at the next item.
      while(i < commands.size()) {
         Object cmd = commands.elementAt(i);
         if (cmd.getClass().isArray()) {
            result = this.runPacket((byte[]) cmd);
         } else {
            result = this.runCommand((String) cmd);
         }
         if (result != 0) {
            if (commands.size() > i) {
               commands.removeElementAt(i);
            }
            if (result < 0) {
               return result;
            }
         } else {
            i = i + 1;
         }
      }

      return 0;
   }

   /**
    * Returns 1 for a consumed command, 0 for text that starts with neither "<cid" nor "<r>" (left
    * in the queue), and -2 for combat.
    */
   private byte runCommand(String command) {
      if (command.startsWith("<cid")) {
         GameMain.clientId = command.substring(5);
         GameMain.clientChecksum = 0;

         // The checksum is the sum of the id's char codes: "ab" gives 97 + 98 = 195.
         for(int i = 0; i < GameMain.clientId.length(); ++i) {
            GameMain.clientChecksum += GameMain.clientId.charAt(i);
         }

         return 1;
      }

      if (command.equals("<r>bird")) {
         this.birdActive = true;
         this.birdState = new int[7];
         return 1;
      }

      if (command.equals("<r>stop")) {
         this.moveMode = -4;
         return 1;
      }

      if (command.equals("<r>noenter")) {
         GameMain.busy = false;
         GameMain.waitState = -1;
         return 1;
      }

      if (command.startsWith("<r>auto")) {
         // The flag sits after "<r>auto" and one separator character, at index 8.
         if (command.charAt(8) == '1') {
            GameMain.autoBattle = true;
         } else {
            GameMain.autoBattle = false;
         }

         return 1;
      }

      if (command.equals("<r>cnt")) {
         GameMain.busy = false;
         GameMain.waitState = -1;
         return 1;
      }

      if (command.startsWith("<r>npc")) {
         Npc actor;
         // The actor id lies between the prefix and the first colon, and the rest of the command
         // is kept on the actor; text for an unknown id is ignored.
         if ((actor = this.findActor(Integer.parseInt(command.substring(7, command.indexOf(":"))))) != null) {
            actor.menuSource = command.substring(command.indexOf(":") + 1);
         }

         return 1;
      }

      if (command.startsWith("<r>info")) {
         Npc actor;
         if ((actor = this.findActor(Integer.parseInt(command.substring(8, command.indexOf(":"))))) != null) {
            actor.cachedMenu = command.substring(command.indexOf(":") + 1);
         }

         return 1;
      }

      if (command.startsWith("<r>turn")) {
         // Each comma-separated id after the prefix marks a present actor as wandering.
         GameMain.canvas.tokenize(command, 8, ",");

         String id;
         while((id = GameMain.canvas.nextToken()) != null) {
            Npc actor;
            if ((actor = this.findActor(Integer.parseInt(id))) != null) {
               actor.wandering = true;
            }
         }

         return 1;
      }

      if (command.startsWith("<r>walk")) {
         // Takes control of the given actor, centres the camera on it and enables key walking.
         this.playerId = (short)Integer.parseInt(command.substring(8));
         this.focusActor = this.findActor(this.playerId);
         if (this.focusActor != null) {
            this.centerCameraOn(this.focusActor);
         }

         this.moveMode = 0;
         return 1;
      }

      if (command.startsWith("<r>follow")) {
         this.playerId = (short)Integer.parseInt(command.substring(10));
         this.focusActor = this.findActor(this.playerId);
         if (this.focusActor != null) {
            this.centerCameraOn(this.focusActor);
         }

         this.moveMode = -3;
         return 1;
      }

      if (command.startsWith("<r>monster")) {
         this.encounterOdds = Integer.parseInt(command.substring(11));
         return 1;
      }

      if (command.startsWith("<r>killcycle ")) {
         // Scales the number with integer arithmetic: 30 gives 30 * 1000 / 150 = 200.
         killCycle = Integer.parseInt(command.substring(13)) * 1000 / 150;
         return 1;
      }

      if (command.startsWith("<r>combat")) {
         // Builds the battle background from the map centre: the camera moves to the middle, a
         // fresh frontImage gets foreground cover tiles drawn on it, then a bar and a window are
         // painted over it. With no map loaded, a blank screen-sized image is used instead.
         BattleMenu battle = new BattleMenu();
         BattleMenu.offsetX = offsetX;
         BattleMenu.offsetY = offsetY;
         GameMain.chat.currentPilot = null;
         battle.pickId = (short)Integer.parseInt(command.substring(10));
         Graphics g;
         if (this.viewWidth > 0 && this.viewHeight > 0) {
            this.setCamera(this.mapWidth / 2 * 16 - this.viewWidth / 2, this.mapHeight / 2 * 16 - this.viewHeight / 2);
            this.redrawTiles(this.cameraX, this.cameraY);
            // The battle screen receives frontImage itself, so it shares that image with this
            // map's scroll buffer.
            battle.backgroundImage = this.frontImage;
            g = battle.backgroundImage.getGraphics();
            this.drawCoverTiles(g, this.cameraX / 16 - 1, (this.cameraX + this.viewWidth) / 16 + 1, this.cameraY / 16 - 1, (this.cameraY + this.viewHeight) / 16 + 1);
         } else {
            this.viewWidth = GameMain.screenWidth;
            this.viewHeight = GameMain.screenHeight;
            battle.backgroundImage = Image.createImage(this.viewWidth, this.viewHeight);
            g = battle.backgroundImage.getGraphics();
         }

         GameMain.canvas.fillBar(g, 0, 0, this.viewWidth, this.viewHeight);
         GameMain.canvas.drawWindow(g, GameMain.screenWidth / 2 - 66 - offsetX, GameMain.screenHeight / 2 - 30 - offsetY);
         GameMain.currentScreen = battle;
         GameMain.chat.panelStack.removeAllElements();
         // -2 makes processCommands stop at once and leaves the later commands queued.
         return -2;
      }

      if (command.startsWith("<r>hide")) {
         this.setOverlayVisible(command, (byte)0);
         return 1;
      }

      if (command.startsWith("<r>show")) {
         this.setOverlayVisible(command, (byte)1);
         return 1;
      }

      if (command.startsWith("<r>anim")) {
         this.loadAnimParams(command);
         return 1;
      }

      if (command.startsWith("<r>fu")) {
         this.runDiceCommand(command);
         return 1;
      }

      // Unknown "<r>" commands are consumed so they do not stay in the queue.
      if (command.startsWith("<r>")) {
         return 1;
      }

      return 0;
   }

   /**
    * Packets are laid out as length high byte, length low byte, type, then payload. Every path
    * returns 1 (consumed) except a map change whose blob is not yet available, which returns -1.
    */
   private byte runPacket(byte[] data) {
      if (data.length < 3) {
         return 1;
      }

      // the first two bytes hold the payload length
      if (data.length < data[0] * 256 + (data[1] & 255) + 2) {
         return 1;
      }

      this.parsePos = 3;
      if (data[2] == 1) {
         // Byte 3 is the name length with 128 added; a 0 there means no name was sent.
         if (data[this.parsePos] == 0 || data.length < 7) {
            return 1;
         }

         // A length byte of 140 reads 140 - 128 = 12 name bytes starting at offset 4.
         String nameRaw = new String(data, 4, (data[3] & 255) - 128).trim();
         if ("".equals(nameRaw)) {
            return 1;
         }

         // The last two characters of the name are replaced by "sj" to form the stored map name.
         String mapName = nameRaw.substring(0, nameRaw.length() - 2) + "sj";
         byte[] mapData = null;
         if (GameMain.mapName != null && GameMain.mapData != null && mapName.equals(GameMain.mapName)) {
            mapData = GameMain.mapData;
            GameMain.clearSavedMap();
         } else {
            // a saved map of another name is stale: it must not be entered while this one is asked for
            GameMain.clearSavedMap();
            mapData = GameMain.loadMap(mapName);
         }

         // A missing map is requested from the server, and needsLoad makes processCommands hold
         // everything until it arrives.
         if (mapData == null) {
            GameMain.sendCommand("#map 60 " + mapName);
            GameMain.needsLoad = true;
            GameMain.waitState += 2;
            return -1;
         }

         // The Npc resource cache is emptied before the new map is entered.
         Npc.resourceCache.clear();
         this.enterMap(mapData);
      } else if (data[2] == 4) {
         // Each record is a string followed by five varints, and the loop stops once six or fewer
         // bytes remain. Players past GameMain.maxSpawn are still parsed but not added, so the
         // cursor stays aligned.
         while(this.parsePos < data.length - 6) {
            String title = this.readString(data, this.parsePos);
            int sprite = this.readVarInt(data, this.parsePos);
            byte dir = (byte)this.readVarInt(data, this.parsePos);
            short id = (short)this.readVarInt(data, this.parsePos);
            int tileX = this.readVarInt(data, this.parsePos);
            int tileY = this.readVarInt(data, this.parsePos);
            if (id < 1000) {
               if (this.spawnedCount < GameMain.maxSpawn) {
                  this.addActor(title, sprite, dir, id, tileX, tileY);
                  ++this.spawnedCount;
               }
               continue;
            }

            this.addActor(title, sprite, dir, id, tileX, tileY);
         }
      } else if (data[2] == 5) {
         // The first varint of a move packet is skipped.
         this.readVarInt(data, this.parsePos);

         while(this.parsePos < data.length) {
            short id = (short)this.readVarInt(data, this.parsePos);
            byte value = (byte)this.readVarInt(data, this.parsePos);
            Npc actor;
            if ((actor = this.findActor(id)) != null) {
               if (actor.pendingMoves == null) {
                  actor.pendingMoves = "";
               }

               // Each step value is appended as decimal text, so a step of 3 added to "12" gives
               // "123".
               actor.pendingMoves = actor.pendingMoves + value;
            }
         }
      } else if (data[2] == 6) {
         while(this.parsePos < data.length) {
            this.removeActor(this.readVarInt(data, this.parsePos));
         }
      } else if (data[2] == 7) {
         // Two varints between the tile and the direction are skipped; the direction becomes the
         // actor's frame and facing.
         int id = this.readVarInt(data, this.parsePos);
         byte tileX = (byte)this.readVarInt(data, this.parsePos);
         byte tileY = (byte)this.readVarInt(data, this.parsePos);
         this.readVarInt(data, this.parsePos);
         this.readVarInt(data, this.parsePos);
         byte dir = (byte)this.readVarInt(data, this.parsePos);
         Npc actor;
         if ((actor = this.findActor(id)) != null) {
            setPosition(actor, tileX, tileY);
            actor.frame = dir;
            setDirectionFromFrame(actor);
         }
      } else if (data[2] == 13) {
         Npc actor;
         if ((actor = this.findActor(this.readVarInt(data, this.parsePos))) != null) {
            actor.labels[0] = this.readString(data, this.parsePos);
         }
      } else if (data[2] == 15) {
         // Puts the first actor on the second actor's tile; both must exist.
         Npc actor = this.findActor(this.readVarInt(data, this.parsePos));
         Npc target = this.findActor(this.readVarInt(data, this.parsePos));
         this.readVarInt(data, this.parsePos);
         this.readVarInt(data, this.parsePos);
         byte dir = (byte)this.readVarInt(data, this.parsePos);
         if (actor != null && target != null) {
            setPosition(actor, target.tileX, target.tileY);
            actor.frame = dir;
            setDirectionFromFrame(actor);
         }
      } else if (data[2] == 19) {
         Npc actor = this.findActor(this.readVarInt(data, this.parsePos));
         int sprite = this.readVarInt(data, this.parsePos);
         if (actor != null) {
            // A new sprite resets width and height to 0.
            actor.spriteName = "" + sprite;
            actor.width = 0;
            actor.height = 0;
         }
      } else if (data[2] == 20) {
         // Id and colour-index pairs, read until one byte or less remains.
         while(this.parsePos < data.length - 1) {
            short id = (short)this.readVarInt(data, this.parsePos);
            byte color = (byte)this.readVarInt(data, this.parsePos);
            Npc actor;
            if ((actor = this.findActor(id)) != null) {
               actor.labelColors[0] = colorOf(color);
            }
         }
      } else if (data[2] == 23) {
         // Rewrites the base bytes 0 and 1 of each listed cell; isCell skips coordinates outside
         // the map.
         while(this.parsePos < data.length) {
            byte x = (byte)this.readVarInt(data, this.parsePos);
            byte y = (byte)this.readVarInt(data, this.parsePos);
            byte tileType = (byte)this.readVarInt(data, this.parsePos);
            byte tile = (byte)this.readVarInt(data, this.parsePos);
            if (this.isCell(x, y)) {
               this.cellGrid[(y * this.mapWidth + x) * 4] = tileType;
               this.cellGrid[(y * this.mapWidth + x) * 4 + 1] = tile;
            }
         }
      } else if (data[2] == 25) {
         // Rewrites the cover tile and flags, bytes 2 and 3 of each listed cell.
         while(this.parsePos < data.length) {
            byte x = (byte)this.readVarInt(data, this.parsePos);
            byte y = (byte)this.readVarInt(data, this.parsePos);
            byte cover = (byte)this.readVarInt(data, this.parsePos);
            byte flags = (byte)this.readVarInt(data, this.parsePos);
            if (this.isCell(x, y)) {
               this.cellGrid[(y * this.mapWidth + x) * 4 + 2] = cover;
               this.cellGrid[(y * this.mapWidth + x) * 4 + 3] = flags;
            }
         }
      } else if (data[2] == 27) {
         while(this.parsePos < data.length) {
            byte x = (byte)this.readVarInt(data, this.parsePos);
            byte y = (byte)this.readVarInt(data, this.parsePos);
            byte flags = (byte)this.readVarInt(data, this.parsePos);
            if (this.isCell(x, y)) {
               this.cellGrid[(y * this.mapWidth + x) * 4 + 3] = flags;
            }
         }
      } else if (data[2] == 29) {
         while(this.parsePos < data.length) {
            byte x = (byte)this.readVarInt(data, this.parsePos);
            byte y = (byte)this.readVarInt(data, this.parsePos);
            short eventId = (short)this.readVarInt(data, this.parsePos);
            boolean found = false;

            // An existing event on the cell gets the new id; otherwise the table grows by one
            // 4-byte entry.
            for(int i = 0; i < this.cellEvents.length / 4; ++i) {
               if (this.cellEvents[i * 4] == x && this.cellEvents[i * 4 + 1] == y) {
                  this.cellEvents[i * 4 + 2] = (byte)(eventId & 255);
                  // Stored little-endian: id 1500 is written as 220 and then 5.
                  this.cellEvents[i * 4 + 3] = (byte)(eventId >> 8 & 255);
                  found = true;
                  break;
               }
            }

            if (!found) {
               byte[] newEvents = new byte[this.cellEvents.length + 4];
               System.arraycopy(this.cellEvents, 0, newEvents, 0, this.cellEvents.length);
               newEvents[this.cellEvents.length] = x;
               newEvents[this.cellEvents.length + 1] = y;
               newEvents[this.cellEvents.length + 2] = (byte)(eventId & 255);
               newEvents[this.cellEvents.length + 3] = (byte)(eventId >> 8 & 255);
               this.cellEvents = newEvents;
            }
         }
      } else if (data[2] == 31) {
         Npc actor;
         if ((actor = this.findActor(this.readVarInt(data, this.parsePos))) != null) {
            // A packet that ends right after the id removes the actor's overlay.
            if (this.parsePos < data.length) {
               actor.overlayName = "" + this.readVarInt(data, this.parsePos);
               actor.overlayFrame = (byte)this.readVarInt(data, this.parsePos);
               actor.overlayX = (byte)this.readVarInt(data, this.parsePos);
               actor.overlayY = (byte)this.readVarInt(data, this.parsePos);
            } else {
               actor.overlayName = null;
            }
         }
      } else if (data[2] == 41) {
         short id = (short)this.readVarInt(data, this.parsePos);
         String text = this.readString(data, this.parsePos);
         Npc actor;
         if ((actor = this.findActor(id)) != null) {
            actor.loadLabels(text);
         }
      }

      return 1;
   }

   /**
    * The null check lets cell packets arrive before any map is loaded without failing.
    */
   private boolean isCell(int x, int y) {
      return this.cellGrid != null && x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight;
   }

   /**
    * Spawns an actor standing on a full cell: prevX, prevY and the targets posX, posY all equal
    * twice the tile coordinates, so it does not walk until moves arrive.
    */
   private void addActor(String title, int sprite, int dir, int id, int tileX, int tileY) {
      Npc actor;
      (actor = new Npc()).visible = true;
      actor.labels[0] = title;
      actor.labelWidths[0] = GameMain.font.stringWidth(actor.labels[0]);
      if (sprite > 0) {
         actor.spriteName = "" + sprite;
      }

      actor.frame = (byte)dir;
      actor.npcId = (short)id;
      actor.tileX = tileX;
      actor.tileY = tileY;
      actor.prevX = actor.tileX * 2;
      actor.prevY = actor.tileY * 2;
      actor.posX = actor.prevX;
      actor.posY = actor.prevY;
      // ids above 4096 carry a name colour index in their top bits
      if (actor.npcId >= 0 && actor.npcId <= 4096) {
         actor.labelColors[0] = 16777215;
      } else {
         // Example: id 8200 is 2 * 4096 + 8, so the label gets colorOf(2) and the id becomes 8.
         actor.labelColors[0] = colorOf(actor.npcId >> 12);
         actor.npcId &= 4095;
      }

      // Facing is derived from the frame only for ids below 999.
      if (actor.npcId < 999) {
         setDirectionFromFrame(actor);
      }

      this.actors.addElement(actor);
   }

   /**
    * Frames come in pairs per facing: 0–1 down, 2–3 up, 4–5 left, 6 and above right; stepActor
    * writes frames 1, 3, 5 and 7 to match.
    */
   private static int setDirectionFromFrame(Npc actor) {
      if (actor.frame < 2) {
         actor.direction = Canvas.DOWN;
      } else if (actor.frame < 4) {
         actor.direction = Canvas.UP;
      } else if (actor.frame < 6) {
         actor.direction = Canvas.LEFT;
      } else {
         actor.direction = Canvas.RIGHT;
      }

      return actor.direction;
   }

   /**
    * Ids start after the 8-character "<r>hide " or "<r>show " prefix. Each id changes only the
    * first overlay record that carries it, and unknown ids are ignored.
    */
   private void setOverlayVisible(String command, byte visible) {
      GameMain.canvas.tokenize(command, 8, ",");

      String token;
      while((token = GameMain.canvas.nextToken()) != null) {
         int overlayId = Integer.parseInt(token);

         for(int i = 0; i < this.overlayData.length / 12; ++i) {
            if ((this.overlayData[12 * i + 11] & 255) == overlayId) {
               this.overlayData[12 * i + 10] = visible;
               break;
            }
         }
      }

   }

   /**
    * Expects four comma-separated integers after the 8-character prefix; with fewer, nextToken
    * yields null and Integer.parseInt throws.
    */
   private void loadAnimParams(String command) {
      this.animParams = new int[4];
      GameMain.canvas.tokenize(command, 8, ",");

      for(int i = 0; i < this.animParams.length; ++i) {
         this.animParams[i] = Integer.parseInt(GameMain.canvas.nextToken());
      }

   }

   // params: overlay id, instant flag, target x, target y
   private void runAnim(int[] params, boolean instant) {
      // An id with no overlay record leaves every overlay unchanged.
      int index = -1;

      for(int i = 0; i < this.overlayData.length / 12; ++i) {
         if ((this.overlayData[i * 12 + 11] & 255) == params[0]) {
            index = i;
            break;
         }
      }

      if (index == -1) {
         return;
      }

      int base = index * 12;
      int x = (this.overlayData[base + 4] & 255) + ((this.overlayData[base + 5] & 255) << 8);
      int y = (this.overlayData[base + 6] & 255) + ((this.overlayData[base + 7] & 255) << 8);
      // Without the jump flag the overlay moves at most 8 pixels per axis each call and stops once
      // it is within 8 pixels. Example: x 100 heading for 84 moves to 92, then to 84, then stays.
      if (params[1] == 0 && !instant) {
         if (Math.abs(x - params[2]) >= 8) {
            x += x > params[2] ? -8 : 8;
         }

         if (Math.abs(y - params[3]) >= 8) {
            y += y > params[3] ? -8 : 8;
         }
      } else {
         x = params[2];
         y = params[3];
      }

      // Written back little-endian into the record that drawOverlays reads.
      this.overlayData[base + 4] = (byte)(x & 255);
      this.overlayData[base + 5] = (byte)(x >> 8 & 255);
      this.overlayData[base + 6] = (byte)(y & 255);
      this.overlayData[base + 7] = (byte)(y >> 8 & 255);
      if (Math.abs(x - params[2]) <= 8) {
         Math.abs(y - params[3]);
      }
   }

   /**
    * Rebuilds frontImage from scratch for the given camera. centerCameraOn then sets lastCameraX
    * and lastCameraY to match, so drawTiles sees no movement and does not shift it.
    */
   private void redrawTiles(int camX, int camY) {
      this.frontImage = Image.createImage(this.viewWidth, this.viewHeight);
      this.frontGraphics = this.frontImage.getGraphics();
      this.frontGraphics.setFont(GameMain.font);
      int firstCol = camX / 16 - 1;
      int lastCol = (camX + this.viewWidth) / 16 + 1;
      int firstRow = camY / 16 - 1;
      int lastRow = (camY + this.viewHeight) / 16 + 1;

      for(int row = firstRow; row < lastRow; ++row) {
         if (row >= 0 && row < this.mapHeight) {
            int y = row * 16 - camY;

            for(int col = firstCol; col < lastCol; ++col) {
               int x;
               // Cells are drawn when they lie partly inside the view; the range is padded by one
               // cell each side.
               if (col >= 0 && col < this.mapWidth && (x = col * 16 - camX) >= -16 && x <= this.viewWidth && y >= -16 && y <= this.viewHeight) {
                  this.drawTileAt(this.frontGraphics, col, row, x, y);
               }
            }
         }
      }

      // Also clears GameMain.waitState.
      GameMain.waitState = -1;
   }

   // Scrolls the cached background: shifts the old image and redraws only the newly exposed cells.
   private void drawTiles(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow) {
      // Nothing is drawn until redrawTiles has built the first cached view.
      if (this.frontImage == null) {
         return;
      }

      if (this.cameraX != this.lastCameraX || this.cameraY != this.lastCameraY) {
         // backImage is created lazily at view size and reused after each swap.
         if (this.backImage == null) {
            this.backImage = Image.createImage(this.viewWidth, this.viewHeight);
            this.backGraphics = this.backImage.getGraphics();
            this.backGraphics.setFont(GameMain.font);
         }

         this.backGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
         if (this.cameraX != this.lastCameraX) {
            // The old view is copied shifted by the camera delta, and only the strip it cannot
            // supply is redrawn. Example: lastCameraX 64 and cameraX 56 shift the image 8 pixels
            // right, and the columns become 56 / 16 - 1 = 2 through 64 / 16 = 4.
            this.backGraphics.drawImage(this.frontImage, this.lastCameraX - this.cameraX, 0, Graphics.LEFT | Graphics.TOP);
            if (this.lastCameraX - this.cameraX > 0) {
               lastCol = this.lastCameraX / 16;
            } else {
               // When the camera moves right, the new columns start at the old right edge.
               firstCol = (this.lastCameraX + this.viewWidth) / 16;
            }

            this.lastCameraX = this.cameraX;
         }

         if (this.cameraY != this.lastCameraY) {
            this.backGraphics.drawImage(this.frontImage, 0, this.lastCameraY - this.cameraY, Graphics.LEFT | Graphics.TOP);
            if (this.lastCameraY - this.cameraY > 0) {
               lastRow = this.lastCameraY / 16;
            } else {
               firstRow = (this.lastCameraY + this.viewHeight) / 16;
            }

            this.lastCameraY = this.cameraY;
         }

         // Bounds are inclusive here; cells outside the map or the view are skipped.
         for(int row = firstRow; row <= lastRow; ++row) {
            if (row >= 0 && row < this.mapHeight) {
               int y = row * 16 - this.cameraY;

               for(int col = firstCol; col <= lastCol; ++col) {
                  int x;
                  if (col >= 0 && col < this.mapWidth && (x = col * 16 - this.cameraX) > -16 && x < this.viewWidth && y > -16 && y < this.viewHeight) {
                     this.drawTileAt(this.backGraphics, col, row, x, y);
                  }
               }
            }
         }

         // The freshly built image becomes the one shown and compared next frame.
         Image swapImage = this.frontImage;
         this.frontImage = this.backImage;
         this.backImage = swapImage;
         Graphics swapGraphics = this.frontGraphics;
         this.frontGraphics = this.backGraphics;
         this.backGraphics = swapGraphics;
      }

      // The blit is clipped to the view, so padding cells drawn outside it never reach the screen.
      graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
      graphics.drawImage(this.frontImage, 0, 0, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Draws one cell's base layer: typed tiles go through Tile.draw with the frame count, and other
    * cells get a 16 x 16 window of the sheet strip. A cover tile without the foreground flag is
    * drawn on top straight away.
    */
   private void drawTileAt(Graphics graphics, int col, int row, int x, int y) {
      int cell = (row * this.mapWidth + col) * 4;
      int tileType;
      if ((tileType = this.cellGrid[cell] & 15) < 15) {
         this.tileTypes[tileType].draw(graphics, x, y, this.cellGrid[cell + 1], GameMain.frameCount);
      } else {
         graphics.setClip(x, y, 16, 16);
         int tile;
         if ((tile = this.cellGrid[cell + 1] & 255) < 255) {
            // Example: tile 37 lies in strip 2 at column 5, so the strip is drawn at x - 80 and
            // the clip shows only that tile.
            graphics.drawImage(this.tileImages[tile / 16], x - 16 * (tile % 16), y, Graphics.LEFT | Graphics.TOP);
         }
      }

      if ((this.cellGrid[cell + 3] & 128) == 0) {
         this.drawCoverTile(graphics, col, row, x, y, GameMain.frameCount);
      }
   }

   private void drawAnimatedCells(Graphics graphics) {
      int count = this.animatedCells.size();

      // Each listed cell is redrawn in full, base and non-foreground cover, when it is at least
      // partly visible.
      for(int i = 0; i < count; ++i) {
         byte[] cellPos = (byte[])this.animatedCells.elementAt(i);
         int y = cellPos[1] * 16 - this.cameraY;
         int x;
         if ((x = cellPos[0] * 16 - this.cameraX) > -16 && x < this.viewWidth && y > -16 && y < this.viewHeight) {
            this.drawTileAt(graphics, cellPos[0], cellPos[1], x, y);
         }
      }

   }

   /**
    * Records with byte 10 at zero are hidden. Visible ones are culled against the view by their
    * width and height and clipped to that box, then the clip is reset to the full screen.
    */
   private void drawOverlays(Graphics g) {
      for(int i = 0; i < this.overlayData.length / 12; i++) {
         int base = i * 12;
         if (this.overlayData[base + 10] != 0) {
            int ox = (this.overlayData[base + 4] & 0xFF) + (this.overlayData[base + 5] & 0xFF) * 256 - this.cameraX;
            int oy = (this.overlayData[base + 6] & 0xFF) + (this.overlayData[base + 7] & 0xFF) * 256 - this.cameraY;
            if (ox > -(this.overlayData[base + 8] & 0xFF) && ox < this.viewWidth &&
                oy > -(this.overlayData[base + 9] & 0xFF) && oy < this.viewHeight) {
               g.setClip(ox, oy, this.overlayData[base + 8] & 0xFF, this.overlayData[base + 9] & 0xFF);
               Image overlay = (Image)this.overlayImages.elementAt(this.overlayData[base]);
               g.drawImage(overlay, ox, oy, Graphics.LEFT | Graphics.TOP);
               g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            }
         }
      }
   }

   /**
    * Draws the cover layer of cells flagged as foreground, so it appears over the actors.
    */
   private void drawCoverTiles(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow) {
      // Inclusive bounds, matching the range paint passes to drawTiles.
      for(int row = firstRow; row < lastRow + 1; ++row) {
         if (row >= 0 && row < this.mapHeight) {
            int y = row * 16 - this.cameraY;

            for(int col = firstCol; col < lastCol + 1; ++col) {
               int x;
               if (col >= 0 && col < this.mapWidth && (x = col * 16 - this.cameraX) > -16 && x < this.viewWidth && y > -16 && y < this.viewHeight
                     && (this.cellGrid[(row * this.mapWidth + col) * 4 + 3] & 128) > 0) {
                  this.drawCoverTile(graphics, col, row, x, y, GameMain.frameCount);
               }
            }
         }
      }

   }

   private void drawCoverTile(Graphics graphics, int col, int row, int x, int y, int frame) {
      int cell = (row * this.mapWidth + col) * 4;
      int tile;
      if ((tile = this.cellGrid[cell + 2] & 255) == 255) {
         return;
      }

      // Animated covers advance one frame every two paint frames through consecutive sheet tiles:
      // with 3 frames and frame 10, 10 / 2 % 3 = 2, so tile + 2 is drawn.
      if (this.tileFrameCounts[tile] > 0) {
         tile += frame / 2 % this.tileFrameCounts[tile];
      }

      graphics.setClip(x, y, 16, 16);
      graphics.drawImage(this.tileImages[tile / 16], x - 16 * (tile % 16), y, Graphics.LEFT | Graphics.TOP);
   }

   // birdState: [0] direction, then per bird (active, x, y)
   private void drawBird(Graphics graphics) {
      // A new flight can start only when both birds are inactive, with about one chance in 60 per
      // call; two birds fly when the next random number is positive.
      if (this.birdState[1] <= 0 && this.birdState[4] <= 0) {
         if (GameMain.random.nextInt() % 60 == 0) {
            int count = 1;
            if (GameMain.random.nextInt() > 0) {
               count = 2;
            }

            this.birdState = new int[7];
            // Direction 0 flies down, 1 up, 2 left and 3 right.
            this.birdState[0] = Math.abs(GameMain.random.nextInt() % 4);

            for(int i = 0; i < count; ++i) {
               this.birdState[1 + 3 * i] = 1;
               // Directions 2 and 3 enter from the right or left edge near the middle row, and 0
               // and 1 from the top or bottom edge near the middle column; the second bird is
               // offset by 10 pixels.
               if (this.birdState[0] != 0 && this.birdState[0] != 1) {
                  this.birdState[3 + 3 * i] = this.mapHeight * 8 + GameMain.random.nextInt() % 8;
                  if (this.birdState[0] == 2) {
                     this.birdState[2 + 3 * i] = 16 * this.mapWidth - i * 10;
                  } else {
                     this.birdState[2 + 3 * i] = 0 + i * 10;
                  }
               } else {
                  this.birdState[2 + 3 * i] = this.mapWidth * 8 + GameMain.random.nextInt() % 8;
                  if (this.birdState[0] == 0) {
                     this.birdState[3 + 3 * i] = 0 + i * 10;
                  } else {
                     this.birdState[3 + 3 * i] = 16 * this.mapHeight - i * 10;
                  }
               }
            }
         }
      } else {
         if (this.birdSprite == null) {
            this.birdSprite = Npc.loadResource("66");
         }

         if (this.birdSprite != null) {
            for(int i = 0; i < 2; ++i) {
               // Each bird moves 6 pixels along its direction and, in about one call in three,
               // drifts 3 pixels sideways at random.
               if (this.birdState[0] != 2 && this.birdState[0] != 3) {
                  if (this.birdState[0] == 0) {
                     this.birdState[3 + 3 * i] += 6;
                  } else {
                     this.birdState[3 + 3 * i] -= 6;
                  }

                  if (GameMain.random.nextInt() % 3 == 0) {
                     if (GameMain.random.nextInt() > 0) {
                        this.birdState[2 + 3 * i] += 3;
                     } else {
                        this.birdState[2 + 3 * i] -= 3;
                     }
                  }
               } else {
                  if (this.birdState[0] == 2) {
                     this.birdState[2 + 3 * i] -= 6;
                  } else {
                     this.birdState[2 + 3 * i] += 6;
                  }

                  if (GameMain.random.nextInt() % 3 == 0) {
                     if (GameMain.random.nextInt() > 0) {
                        this.birdState[3 + 3 * i] += 3;
                     } else {
                        this.birdState[3 + 3 * i] -= 3;
                     }
                  }
               }

               // A bird outside the view is marked inactive rather than drawn.
               if (this.birdState[3 * i + 2] >= -12 && this.birdState[3 * i + 2] <= this.viewWidth && this.birdState[3 * i + 3] >= 0 && this.birdState[3 * i + 3] <= this.viewHeight) {
                  this.birdSprite.drawFrame(graphics, this.birdState[3 * i + 2], this.birdState[3 * i + 3], this.birdState[0] * 2 + 1, GameMain.frameCount + GameMain.random.nextInt() % 2);
               } else {
                  this.birdState[3 * i + 1] = 0;
               }
            }
         }
      }

   }

   private void drawActor(Graphics graphics, Npc actor, int x, int y) {
      // With hidePlayers on, other players (ids below 1000 that are not playerId) are skipped.
      if (!GameMain.hidePlayers || actor.npcId >= 1000 || actor.npcId == this.playerId) {
         if (actor.visible && actor.spriteName != null) {
            int height;
            // Height is the high nibble of the actor's cell; values 12–15 wrap to -3–0, and the
            // sprite is drawn 12 - height pixels lower. Example: nibble 14 gives -1, so drawY = y
            // + 13.
            if ((height = this.cellGrid[(actor.tileX + actor.tileY * this.mapWidth) * 4] >> 4 & 15) > 11) {
               height -= 15;
            }

            int drawY = y + (12 - height);
            ResourceImage sprite;
            if ((sprite = Npc.loadResource(actor.spriteName)) != null) {
               sprite.draw(graphics, actor, x, drawY, GameMain.frameCount);
            }

            ResourceImage overlay;
            if (actor.overlayName != null && (overlay = Npc.loadResource(actor.overlayName)) != null) {
               // 127 means the overlay follows the actor's direction
               byte frameIndex = actor.overlayFrame == 127 ? actor.frame : actor.overlayFrame;
               int overlayX = x + actor.overlayX;
               // With labels on, the overlay is shifted left by half the first label's width plus
               // 2.
               if (GameMain.playerFilter != 0) {
                  overlayX -= actor.labelWidths[0] / 2 + 2;
               }

               overlay.drawFrame(graphics, overlayX, drawY - actor.overlayY, frameIndex, GameMain.frameCount);
            }

         }
      }
   }

   /**
    * playerFilter 0 labels only the own actor, 3 drops other players' labels, and 2 puts labels[0]
    * one line above labels[1] when that second label exists. Each line gets a one-pixel shadow.
    */
   private void drawActorLabel(Graphics graphics, Npc actor, int x, int y) {
      if (!GameMain.hidePlayers || actor.npcId >= 1000 || actor.npcId == this.playerId) {
         if (GameMain.playerFilter != 3 && !GameMain.hidePlayers || actor.npcId >= 1000 || actor.npcId == this.playerId) {
            if (GameMain.playerFilter == 0 && actor.npcId != this.playerId) {
               return;
            }

            int height;
            if ((height = this.cellGrid[(actor.tileX + actor.tileY * this.mapWidth) * 4] >> 4 & 15) > 11) {
               height -= 15;
            }

            // Each label is centred on the sprite at x + width / 2 - labelWidth / 2 and placed one
            // text line above the sprite's top.
            this.labelX = x + actor.width / 2 - actor.labelWidths[1] / 2;
            int baseY = y + (12 - height);
            x += actor.width / 2 - actor.labelWidths[0] / 2;
            y = baseY - actor.height - GameMain.lineHeight;
            if (GameMain.playerFilter == 2 && actor.labels[1] != null) {
               GameMain.drawText(graphics, this.labelX + 1, y + 1, actor.labels[1], 0);
               GameMain.drawText(graphics, this.labelX, y, actor.labels[1], actor.labelColors[1]);
               // The two colours 16711680 and 255 get a 16777215 shadow instead of 0.
               if (actor.labelColors[0] != 16711680 && actor.labelColors[0] != 255) {
                  GameMain.drawText(graphics, x + 1, y + 1 - GameMain.lineHeight, actor.labels[0], 0);
               } else {
                  GameMain.drawText(graphics, x + 1, y + 1 - GameMain.lineHeight, actor.labels[0], 16777215);
               }

               GameMain.drawText(graphics, x, y - GameMain.lineHeight, actor.labels[0], actor.labelColors[0]);
            } else {
               if (actor.labelColors[0] != 16711680 && actor.labelColors[0] != 255) {
                  GameMain.drawText(graphics, x + 1, y + 1, actor.labels[0], 0);
               } else {
                  GameMain.drawText(graphics, x + 1, y + 1, actor.labels[0], 16777215);
               }

               GameMain.drawText(graphics, x, y, actor.labels[0], actor.labelColors[0]);
            }
         }
      }
   }

   /**
    * Loads a map blob and resets per-map state; dropping both images leaves the background blank
    * until redrawTiles runs for the new map.
    */
   private void enterMap(byte[] data) {
      this.loadMap(data);
      this.frontImage = this.backImage = null;
      if (this.moveMode != -4) {
         this.moveMode = 0;
      }

      this.keyMoveFrame = -1;
      this.birdActive = false;
      GameMain.chat.titleText = null;
      this.encounterOdds = 0;
      this.spawnedCount = 0;
      GameMain.busy = false;
   }

   /**
    * Moves one half-cell toward the target, trying x before y and never leaving the map, and
    * updates tileX, tileY and the facing frame. Each arrival on a full cell looks up an event
    * below it and reports ids 1001–1999 with a "t l" command. Always returns 2.
    */
   private byte stepActor(Npc actor) {
      if (actor.posX < actor.prevX) {
         if (actor.prevX > 0) {
            --actor.prevX;
            actor.tileX = actor.prevX / 2;
            actor.frame = 5;
         }
      } else if (actor.posX > actor.prevX) {
         // (mapWidth - 1) * 2 is the last full-cell half position, for example 20 on an
         // 11-cell-wide map.
         if (actor.prevX < (this.mapWidth - 1) * 2) {
            ++actor.prevX;
            actor.tileX = actor.prevX / 2;
            actor.frame = 7;
         }
      } else if (actor.posY < actor.prevY) {
         if (actor.prevY > 0) {
            --actor.prevY;
            actor.tileY = actor.prevY / 2;
            actor.frame = 3;
         }
      } else if (actor.posY > actor.prevY) {
         if (actor.prevY < (this.mapHeight - 1) * 2) {
            ++actor.prevY;
            actor.tileY = actor.prevY / 2;
            actor.frame = 1;
         }
      }

      int eventId;
      if (actor.prevX % 2 == 0 && actor.prevY % 2 == 0 && (eventId = this.getEventIdAt(actor.prevX, actor.prevY, 0)) > 999 && eventId < 2000) {
         GameMain.sendCommand("t l " + eventId);
      }

      return 2;
   }

   /**
    * Places an actor on a full cell with nothing left to walk and drops any queued moves; returns
    * 1.
    */
   private static byte setPosition(Npc actor, int tileX, int tileY) {
      actor.tileX = tileX;
      actor.tileY = tileY;
      actor.posX = tileX * 2;
      actor.posY = tileY * 2;
      actor.prevX = actor.posX;
      actor.prevY = actor.posY;
      if (actor.pendingMoves != null) {
         actor.pendingMoves = null;
      }

      return 1;
   }

   private void removeActor(int id) {
      // Only the first actor with the id is removed, and the spawn count drops only for players.
      for(int i = 0; i < this.actors.size(); ++i) {
         Npc actor;
         if ((actor = (Npc)this.actors.elementAt(i)).npcId == id) {
            this.actors.removeElementAt(i);
            if (actor.npcId < 1000) {
               --this.spawnedCount;
            }
            break;
         }
      }

   }

   /**
    * Clamps to the map: on a 30-cell map (480 pixels) with a 176-pixel view, x stays within 0 to
    * 304. When the map is no wider than the screen, viewWidth equals the map width and the limit
    * is 0.
    */
   private void setCamera(int x, int y) {
      this.cameraX = x;
      this.cameraY = y;
      if (this.cameraX < 0) {
         this.cameraX = 0;
      } else if (this.cameraX > this.mapWidth * 16 - this.viewWidth) {
         this.cameraX = this.mapWidth * 16 - this.viewWidth;
      }

      if (this.cameraY < 0) {
         this.cameraY = 0;
      } else if (this.cameraY > this.mapHeight * 16 - this.viewHeight) {
         this.cameraY = this.mapHeight * 16 - this.viewHeight;
      }

   }

   private void centerCameraOn(Npc actor) {
      this.setCamera(actor.tileX * 16 - this.viewWidth / 2, actor.tileY * 16 - this.viewHeight / 2);
      this.redrawTiles(this.cameraX, this.cameraY);
      this.lastCameraX = this.cameraX;
      this.lastCameraY = this.cameraY;
   }

   /**
    * Searches from the end, so the most recently added actor wins when ids repeat; returns null
    * when none matches.
    */
   private Npc findActor(int id) {
      for(int i = this.actors.size() - 1; i >= 0; i -= 1) {
         Npc actor = (Npc)this.actors.elementAt(i);
         if (actor.npcId == id) {
            return actor;
         }
      }

      return null;
   }

   /**
    * Coordinates are in half-cell units and are accepted when both are even or either is at most
    * 2. The first actor with id 1000 or more on that cell is opened: its menu text is queued if it
    * has one, otherwise the server is asked and waitState becomes 1, with busy set either way.
    */
   public final boolean talkAt(int x, int y) {
      if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
         for(int i = 0; i < this.actors.size(); ++i) {
            Npc actor;
            if ((actor = (Npc)this.actors.elementAt(i)).tileX == x / 2 && actor.tileY == y / 2 && actor.npcId >= 1000) {
               String text = actor.getMenuText();
               GameMain.busy = true;
               if (text != null) {
                  GameMain.commandQueue.addElement(text);
               } else {
                  GameMain.sendCommand("o 1 " + actor.npcId);
                  GameMain.waitState = 1;
               }

               return true;
            }
         }

         return false;
      }

      return false;
   }

   // direction selects which range of the 4000..19999 event ids may match
   public final int getEventIdAt(int x, int y, int direction) {
      // Uses the same position test as talkAt. Ids 1001–3999 match in any direction, while
      // 4000–19999 match only in the given direction's band, so 4000–4999 never match and
      // direction 0, as stepActor passes, matches none of them.
      if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
         int cellX = x / 2;
         int cellY = y / 2;

         for(int i = 0; i < this.cellEvents.length / 4; ++i) {
            if (this.cellEvents[i * 4] == cellX && this.cellEvents[i * 4 + 1] == cellY) {
               short eventId;
               if ((eventId = (short)((this.cellEvents[i * 4 + 2] & 255) + ((this.cellEvents[i * 4 + 3] & 255) << 8))) > 1000 && eventId < 4000) {
                  return eventId;
               }

               if (eventId >= 4000 && eventId < 20000) {
                  if (direction == Canvas.RIGHT && eventId >= 12000) {
                     return eventId;
                  }

                  if (direction == Canvas.LEFT && eventId >= 8000 && eventId < 12000) {
                     return eventId;
                  }

                  if (direction == Canvas.DOWN && eventId >= 6000 && eventId < 8000) {
                     return eventId;
                  }

                  if (direction == Canvas.UP && eventId >= 5000 && eventId < 6000) {
                     return eventId;
                  }
               }
            }
         }

         return 0;
      } else {
         return 0;
      }
   }

   // A leading 127 marks a two-byte little-endian value; smaller bytes are the value itself.
   private int readVarInt(byte[] data, int offset) {
      // Example: bytes 127, 52, 18 give 18 * 256 + 52 = 4660 and advance parsePos by 3, while a
      // single byte 9 gives 9 and advances it by 1. Bytes are signed, so values above 127 come
      // back negative.
      if (data[offset] == Byte.MAX_VALUE) {
         this.parsePos = offset + 3;
         return ((data[offset + 2] & 255) << 8) + (data[offset + 1] & 255);
      } else if (data[offset] < Byte.MAX_VALUE) {
         this.parsePos = offset + 1;
         return data[offset];
      } else {
         return -1;
      }
   }

   private String readString(byte[] packet, int offset) {
      try {
         // Example: a length byte of 133 gives length 5, so 4 bytes after the length byte are
         // decoded as UTF-8 and parsePos moves to offset + 6.
         int length = (packet[offset] & 255) - 128;
         byte[] bytes = new byte[length - 1];
         System.arraycopy(packet, offset + 1, bytes, 0, length - 1);
         this.parsePos = offset + length + 1;
         return new String(bytes, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Maps an index to one of eight RGB values, wrapping with % 8, so 10 gives the same colour as
    * 2.
    */
   private static int colorOf(int index) {
      int[] colors = new int[]{16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255};
      return colors[index % 8];
   }

   /**
    * Selection sort by ascending prevY, so actors lower on the map are drawn later and appear in
    * front.
    */
   private static void sortByDepth(Vector actors) {
      int count = actors.size();

      for(int i = 0; i < count - 1; ++i) {
         Npc lowest = (Npc)actors.elementAt(i);
         int lowestIndex = i;

         for(int k = i + 1; k < count; ++k) {
            Npc other;
            if (lowest.prevY > (other = (Npc)actors.elementAt(k)).prevY) {
               lowest = other;
               lowestIndex = k;
            }
         }

         if (i != lowestIndex) {
            Object previous = actors.elementAt(i);
            actors.setElementAt(lowest, i);
            actors.setElementAt(previous, lowestIndex);
         }
      }

   }

   private void updateDice(int key) {
      // Key -7 or the 1 key quits the dice mode at the end of this method; any other key, or none,
      // drives the state machine below.
      if (key != -7 && key != Canvas.KEY_NUM1) {
         // countdown, started at 20 by dice command 2, counts calls; at zero the popup panels
         // close and the die is marked finished with frame 24 and phase 2.
         if (this.dice.countdown > 0) {
            --this.dice.countdown;
            if (this.dice.countdown == 0) {
               GameMain.chat.panelStack.removeAllElements();
               GameMain.chat.popupPending = false;
               this.dice.frame = 24;
               this.dice.phase = 2;
            }
         }

         // A positive delay pauses the mode for that many calls.
         if (this.dice.delay > 0) {
            --this.dice.delay;
            return;
         }

         // Phase 1 means a request is outstanding; nothing happens until phase changes, for
         // example through dice command 4.
         if (this.dice.phase == 1) {
            return;
         }

         if (key == -6 || key == Canvas.KEY_NUM0) {
            GameMain.sendCommand("~income");
            this.dice.phase = 1;
         }

         // The roll animation runs until frame reaches 24.
         if (this.dice.frame < 24) {
            return;
         }

         // Acts only while the player stands on a full cell, and takes the event id of that cell,
         // or 0 if it has none.
         if (this.focusActor.prevX % 2 == 0 && this.focusActor.prevY % 2 == 0) {
            int eventId = 0;

            for(int i = 0; i < this.cellEvents.length; i += 4) {
               if (this.focusActor.tileX == this.cellEvents[i] && this.focusActor.tileY == this.cellEvents[i + 1]) {
                  eventId = (this.cellEvents[i + 2] & 255) + ((this.cellEvents[i + 3] & 255) << 8);
                  break;
               }
            }

            // While steps from the roll remain, a new one is queued only after pendingMoves has
            // emptied. Dice.pickRoll picks each step from the cell event and a random 0–3, and a
            // result of 0 or less puts the actor back on dice.cellX, dice.cellY and ends the
            // moves.
            if (this.dice.hitsLeft > 0) {
               if (this.focusActor.pendingMoves == null) {
                  this.focusActor.pendingMoves = "";
               }

               if (this.focusActor.pendingMoves.length() > 0) {
                  return;
               }

               int roll;
               if ((roll = Dice.pickRoll(eventId, Math.abs(GameMain.random.nextInt() % 4))) > 0) {
                  this.focusActor.pendingMoves = this.focusActor.pendingMoves + roll;
                  --this.dice.hitsLeft;
                  return;
               }

               setPosition(this.focusActor, this.dice.cellX, this.dice.cellY);
               this.dice.hitsLeft = 0;
               return;
            }

            // An event with any bit of the mask 240 set sends one award request before a new roll
            // can start.
            if ((eventId & 240) > 0 && this.dice.phase < 2) {
               if (this.dice.phase == 0) {
                  GameMain.sendCommand("~award " + eventId);
                  this.dice.phase = 1;
               }

               return;
            }

            // delay -1 marks a finished turn: the first pass waits 6 more calls, and the next pass
            // starts a roll.
            if (this.dice.delay == -1) {
               this.dice.delay = 6;
               return;
            }

            this.dice.phase = 0;
            // A roll of 1–6 becomes the number of steps; the die starts centred at y 20 with a
            // horizontal speed of -2 or 2 picked from the frame count.
            this.dice.value = 1 + Math.abs(GameMain.random.nextInt() % 6);
            this.dice.frame = 0;
            this.dice.x = this.viewWidth / 2;
            this.dice.y = 20;
            this.dice.hitsLeft = this.dice.value;
            this.dice.speedX = GameMain.frameCount % 4 < 2 ? -2 : 2;
            this.dice.delay = -1;
         }

         return;
      }

      GameMain.sendCommand("~quitfuweng");
      this.dice.phase = 1;
   }

   /**
    * The mode is the character right after "<r>fu", and its data starts at index 7.
    */
   private void runDiceCommand(String command) {
      char mode;
      // Mode 0 starts the dice mode with the tokens player id, cell x and cell y, puts the focus
      // actor on that cell and centres the camera.
      if ((mode = command.charAt(5)) == '0') {
         GameMain.chat.privateChatBlocked = true;
         this.dice = new Dice();
         this.dice.frame = -1;
         this.dice.delay = -1;
         GameMain.canvas.tokenize(command, 7, ",");
         int field = 0;

         String token;
         while((token = GameMain.canvas.nextToken()) != null) {
            if (field == 0) {
               this.playerId = (short)Integer.parseInt(token);
            } else if (field == 1) {
               this.dice.cellX = Integer.parseInt(token);
            } else {
               this.dice.cellY = Integer.parseInt(token);
               break;
            }

            ++field;
         }

         if (this.focusActor == null) {
            this.focusActor = this.findActor(this.playerId);
         }

         if (this.focusActor != null) {
            this.focusActor.tileX = this.dice.cellX;
            this.focusActor.tileY = this.dice.cellY;
            this.focusActor.prevX = 2 * this.focusActor.tileX;
            this.focusActor.prevY = 2 * this.focusActor.tileY;
            this.focusActor.posX = this.focusActor.prevX;
            this.focusActor.posY = this.focusActor.prevY;
            this.centerCameraOn(this.focusActor);
         }
      } else if (mode == '1') {
         // Mode 1 ends the dice mode and allows private chat again.
         GameMain.chat.privateChatBlocked = false;
         this.dice = null;
      } else if (mode != '2' && mode != '3') {
         if (mode == '4') {
            // Mode 4 reopens the state machine after an outstanding request; any other mode is
            // ignored.
            this.dice.phase = 0;
         }
      } else {
         // Modes 2 and 3 close the popups and queue the text from index 7 as a command; mode 2
         // also starts the 20-call countdown.
         GameMain.chat.panelStack.removeAllElements();
         GameMain.chat.popupPending = false;
         GameMain.commandQueue.addElement(command.substring(7));
         if (mode == '2') {
            this.dice.countdown = 20;
         }
      }

   }

   public static void staticClinitSuperClone() {
      // Repeats the static initializer's registration call.
      MultiME.classLoaded("es");
   }

   /**
    * Zeroes the static state. The next constructor restores the killCycle and lastKillFrame
    * defaults, and the offsets stay 0 until a map loads.
    */
   public static void staticSuperCleaningRoutine() {
      lastKillFrame = 0;
      killCycle = 0;
      offsetX = 0;
      offsetY = 0;
   }
}
