/*
 * Turns a packed byte map into parallel arrays of grid cells, labels and link endpoints, puts
 * itself on GameMain.chat's panel stack as the current map, and draws and navigates it. loadMap
 * must succeed before handleKey or paint, because both index cells and labels through cursor.
 * handleKey moves the cursor, toggles a fitted view or opens a menu from GameMain.chat.buildMenu.
 * Menu choices come back as strings through processCommands and runCommand, which send map
 * commands carrying mapName and the cursor cell's id. paint also shifts the offsets when the
 * cursor leaves the view, so the map scrolls over successive frames.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PilotMap implements Paintable
{
	public byte[] key;
	/**
	 * loadMap does not set this; runCommand appends it to every command it sends.
	 */
	public String mapName;
	public String title;
	
	// parsed content
	
	public int cellCount;
	/**
	 * Six bytes per cell, read with the C_ offsets below. x and y are grid positions 0..15. C_ID_LOW
	 * and C_ID_HIGH hold the low and high byte of the cell id.
	 */
	public byte[] cells;    			// |x|y|flags|color|id low|id high|
	
		private static final int C_X   = 0;
		private static final int C_Y   = 1;
		private static final int C_FLAGS  = 2;
		private static final int C_COLOR = 3;
		private static final int C_ID_LOW  = 4;
		private static final int C_ID_HIGH  = 5;
	
	public String[] labels;
	public byte[] links;
	/**
	 * Indexes into cells and labels, or -1 when the map names no such cell; paint draws a marker
	 * only for non-negative ones.
	 */
	public int startCell, targetCell;
	/**
	 * loadMap points it at the target cell, else the start cell, else leaves its earlier value.
	 */
	public int cursor;
	public static Image markerImage;
	
	public Menu menu;

	// view
	
	public int defaultCellSize, cellSize, panStep;
	public boolean fitView;
	public int offsetX, offsetY;
	public int minX, minY, maxX, maxY;
	public int viewHeight;
	
	// color for blocks
	
	public int[] palette =
	{
		0xffffff, 0x00ffff, 0x00ff00, 0xff0000, 0xffff00, 0xc0c0c0, 0xff00ff
	};

	static
	{
		MultiME.classLoaded("bq");
	}

	/**
	 * Byte 2 is the cell count and byte 3 the link count, both 0..255. A zero-terminated UTF-8
	 * title starts at byte 4, then each cell takes four bytes plus a zero-terminated label, then
	 * each link two bytes. Any exception, such as reading past the end of short data, is printed
	 * and yields false, with fields left partly filled.
	 */
	public final boolean loadMap(byte[] contents, int startId, int targetId)
	{
		viewHeight = GameMain.screenHeight - GameMain.lineHeight - 22;
		panStep = 12;
		defaultCellSize = GameMain.lineHeight * 8 / 3;
		
	// --- Parse cell data
		
		cellCount = contents[2] & 0x00ff;
		
		labels = new String[cellCount];
		cells = new byte[cellCount*6];
		
		int linkCount = contents[3] & 0x00ff;
		links = new byte[linkCount*4];
		
		try
		{
		
		// find map title
			int i = 4, j;
			// Without a zero byte the title keeps its earlier value and cell data starts at byte
			// 4.
			for (j = 4; j < contents.length; j++)
				if (contents[j] == 0)
				{
					byte[] bytes = new byte[j-4];
					System.arraycopy(contents, 4, bytes, 0, bytes.length);
					title = new String(bytes, "UTF-8");
					i = j+1;
					break;
				}
			
		// parse cells
		
			startCell = -1;
			targetCell = -1;
			
			for (j = 0; j < cellCount; j++)
			{
				// The first byte packs x in the low nibble and y in the high one, e.g. 0x3A gives
				// x 10 and y 3.
				cells[j*6 + C_X] = (byte)(contents[i] & 0x0f);		// icon_x
				cells[j*6 + C_Y] = (byte)((contents[i] >> 4) & 0x0f); // icon_y
				
				// Flag bits: 1 draws a marker icon, 2 marks the target, 4 greys the block in
				// paint.
				cells[j*6 + C_FLAGS] = (byte)((contents[i+1] >> 4) & 0x0f);

				if ((cells[j*6 + C_FLAGS] & 2) > 0) // target flag
					targetCell = j;
					
				cells[j*6 + C_COLOR] = (byte)(contents[i+1] & 0x0f); 			//color
				
				cells[j*6 + C_ID_LOW] = contents[i+2];
				cells[j*6 + C_ID_HIGH] = contents[i+3];
				i += 4;
				
				int k;
				for (k = i; k < contents.length; k++)
					if (contents[k] == 0)
					{
						byte[] bytes = new byte[k-i];
						System.arraycopy(contents, i, bytes, 0, bytes.length);
						labels[j] = new String(bytes, "UTF-8");
						i = k+1;
						break;
					}
					
				// Little-endian id, e.g. low 0x34 and high 0x12 give 0x1234. A startId or targetId
				// of 0xffff matches nothing, and for the target the last cell matching by flag or
				// id wins.
				int id = (cells[j*6+C_ID_LOW] & 255) + ((cells[j*6+C_ID_HIGH] & 255) << 8);
				if (id == startId && startId != 0xffff)
					startCell = j;
					
				if (id == targetId && targetId != 0xffff)
					targetCell = j;
			}
			
			// Link bytes follow the last label without advancing i; each byte holds one endpoint,
			// x in the low nibble and y in the high one, so a link stores four grid values.
			for (j = 0; j < linkCount; j++)
			{
				links[j*4 + 0] = (byte)(contents[i+j*2] & 0x0f); 
				links[j*4 + 1] = (byte)((contents[i+j*2] >> 4) & 0x0f);

				links[j*4 + 2] = (byte)(contents[i+j*2+1] & 0x0f); 
				links[j*4 + 3] = (byte)((contents[i+j*2+1] >> 4) & 0x0f);
			}
			
			if (targetCell != -1)
				cursor = targetCell;
			else if (startCell != -1)
				cursor = startCell;
			
		// calculate sizes etc
		
			fitView();
			// The image is shared by every map and loaded only while null.
			if (markerImage == null)
				markerImage = GameMain.loadImage("mp");
				
			// remove previous map
			if (GameMain.chat.currentPilot != null)
				GameMain.chat.panelStack.removeElement(GameMain.chat.currentPilot);
			GameMain.chat.currentPilot = this;
			GameMain.chat.panelStack.addElement(this);
			GameMain.focusIndex = -1;
			
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}
	
	// --- Event-related
	
	public final int handleKey(int key)
	{
		// A menu closed by its own back key has left the panel stack without a map command.
		if (menu != null && !GameMain.chat.panelStack.contains(menu))
			menu = null;
		// Every path returns -1000; while a menu is still on the panel stack, keys are left to it.
		if (key == -1000 || menu != null)
			return -1000;
	// key-press
		
		int action = GameMain.keyToAction(key);
		if (action == Canvas.LEFT) // move cursor
		{
			// Left and right walk cell index order with wrap, e.g. with 5 cells, left from 0 goes
			// to 4.
			cursor--;
			if (cursor < 0) cursor = cellCount - 1;
		}
		else if (action == Canvas.RIGHT)
		{
			cursor++;
			if (cursor > cellCount-1) cursor = 0;
		}
		else if (action == Canvas.UP)
			moveCursor(true);
		else if (action == Canvas.DOWN)
			moveCursor(false);
		
		else if (key == Canvas.KEY_STAR)
			toggleFit();
		
		else if (action == Canvas.FIRE || key == -6)
		{
			if (menu != null)
				GameMain.chat.panelStack.removeElement(menu);
			menu = GameMain.chat.buildMenu(GameMain.chat.menuTarget, true);
		}
		else if (key == -7)
		{
			if (menu != null)
				GameMain.chat.panelStack.removeElement(menu);
			GameMain.chat.panelStack.removeElement(this);
			GameMain.chat.currentPilot = null;
			GameMain.mapShown = false;
		}
			
		return -1000;
	}

	/**
	 * Hands each non-array item, which must be a String, to runCommand; a non-zero result removes
	 * it and the same index is checked again. runCommand returns 1 on every path, so all strings
	 * are consumed and arrays remain.
	 */
	public final byte processCommands(Vector list)
	{
		byte result;
		
		for (int i = 0; i < list.size();)
		{
			result = 0;
			Object item = list.elementAt(i);
			if (!item.getClass().isArray())
				result = runCommand((String)item);
			if (result != 0)
			{
				if (list.size() > i)
					list.removeElementAt(i);
				if (result < 0) // explicit block
				{
					return result;
				}
				continue;
			}
			
			i++;
		}
		
		return 0; // default, ok
	}
	
	public final byte runCommand(String cmd)
	{
		if (cmd.startsWith("map move"))
		{
			// A color-5 cell queues a local notice on GameMain.commandQueue instead of sending a
			// command.
			if (cells[cursor*6 + C_COLOR] == 5) // not approached yet
				GameMain.commandQueue.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
			else
			{
				int id = (cells[cursor*6+C_ID_LOW] & 255) + ((cells[cursor*6+C_ID_HIGH] & 255) << 8);
				// E.g. cmd "map move", mapName "m1" and id 4660 send "~map move m1 4660".
				GameMain.sendCommand("~" + cmd + " " + mapName + " " + id);
			}
		}
		else
		if (cmd.startsWith("map ") && !cmd.endsWith(" ?"))
		{
			int id = (cells[cursor*6+C_ID_LOW] & 255) + ((cells[cursor*6+C_ID_HIGH] & 255) << 8);
			GameMain.sendCommand("~" + cmd + " " + mapName + " " + id);
		}
		
		menu = null;
		return 1;
	}
	
	/**
	 * Turning fit on can fail inside fitView, which then sets fitView back to false.
	 */
	public final void toggleFit()
	{
		fitView = !fitView;
		if (fitView)
			fitView();
		else cellSize = defaultCellSize;
	}
	
	private boolean fitView()
	{
		// 100 starts the minimum above any 0..15 grid value; these bounds are kept even when
		// fitting fails, and paint draws relative to minX and minY.
		minX = 100;
		maxX = 0;
		minY = 100;
		maxY = 0;
	
		for (int i = 0; i < cellCount; i++)
		{
			if (minX > cells[i*6 + C_X])
				minX = cells[i*6 + C_X];
			if (maxX < cells[i*6 + C_X])
				maxX = cells[i*6 + C_X];
				
			if (minY > cells[i*6 + C_Y])
				minY = cells[i*6 + C_Y];
			if (maxY < cells[i*6 + C_Y])
				maxY = cells[i*6 + C_Y];
		}
		
		int columns = (maxX - minX + 1);
		int rows = (maxY - minY + 1);
		if (columns > 10 || rows > 10)
			panStep = 18;
		else
			panStep = 12;
		
		// The pitch is the smaller of width per column and view height per row, capped at 20. E.g.
		// width 176 over 8 columns gives 22 and height 160 over 6 rows gives 26, so 20, and
		// offsetX becomes 88 - 80 = 8.
		cellSize = GameMain.screenWidth / columns;
		if (cellSize > viewHeight/rows) cellSize = viewHeight/rows;
		cellSize = (cellSize > 20 ? 20 : cellSize);
		// Below 5 pixels the map falls back to the default size and keeps its old offsets.
		if (cellSize < 5)
		{
			fitView = false;
			cellSize = defaultCellSize;
			return false;
		}
		
		offsetX = GameMain.screenWidth/2 - columns*cellSize/2;
		offsetY = (GameMain.screenHeight-GameMain.lineHeight)/2 - rows*cellSize/2;
		
		fitView = true;
		return true;
	}
	
	/**
	 * On the top row going up the cursor wraps to the last index, and on the bottom row going down
	 * to index 0. Otherwise it scans only indexes before (up) or after (down) the cursor and picks
	 * the smallest squared distance among cells on another row; if none qualifies, cursor becomes
	 * 0.
	 */
	private void moveCursor(boolean up)
	{
		if (cells[cursor*6 + C_Y] == minY && up) 
		{
			cursor = cellCount-1;
			return;
		}
		
		if (cells[cursor*6 + C_Y] == maxY && !up)
		{
			cursor = 0;
			return;
		}
		
		int[] distances = new int[cellCount];
		for (int i = 0; i < cellCount; i++)
			distances[i] = 
			(cells[i*6+C_X]-cells[cursor*6+C_X])*(cells[i*6+C_X]-cells[cursor*6+C_X])
			+
			(cells[i*6+C_Y]-cells[cursor*6+C_Y])*(cells[i*6+C_Y]-cells[cursor*6+C_Y]);
		
		int min = 10000;
		int nearest = 0;
		for (int i = cursor + (up ? -1 : 1); i >= 0 && i < cellCount; i += (up ? -1 : 1))
		{
			if (min > distances[i] && cells[i*6+C_Y] != cells[cursor*6+C_Y])
			{
				nearest = i;
				min = distances[i];
			}
		}
		
		cursor = nearest;
	}
	
	// --- Rendering
	
	private static void drawMarker(Graphics g, int x, int y, int index)
	{
		// markerImage is a strip of 16-pixel frames; shifting it left by index*16 under a 16x16
		// clip shows one frame, and callers restore the clip afterwards.
		g.setClip(x, y, 16, 16);
		g.drawImage(markerImage, -index*16 + x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public final void paint(Graphics g)
	{	
		GameMain.canvas.fillBar(g, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	
	// paint map blocks
		
		// draw lines
		g.setColor(0xffffff);
		for (int i = 0; i < links.length/4; i++)
		{
			// Links join points a third of a cell into each block.
			int x2 = (cellSize*(links[i*4 + 0] - minX) + cellSize/3);
			int y2 = (cellSize*(links[i*4 + 1] - minY) + cellSize/3);
			int x1 = (cellSize*(links[i*4 + 2] - minX) + cellSize/3);
			int y1 = (cellSize*(links[i*4 + 3] - minY) + cellSize/3);
			
			g.drawLine(offsetX+x2, offsetY+y2, offsetX+x1, offsetY+y1);
		}
		
		for (int i = 0; i < cellCount; i++)
		{
			if ((cells[i*6 + C_FLAGS] & 4) > 0)
				g.setColor(0xc0c0c0);
			else
			g.setColor(palette[cells[i*6 + C_COLOR] & 0x0f]);
			int x1 = (cellSize*(cells[i*6 + C_X] - minX));
			int y1 = (cellSize*(cells[i*6 + C_Y] - minY));
			
			x1 += offsetX;
			y1 += offsetY;
			
			g.fillRect(x1, y1, cellSize*3/4, cellSize*3/4);
			g.setColor(0);
			g.drawRect(x1, y1, cellSize*3/4, cellSize*3/4);
			
			// flagged cells get an icon
			if ((cells[i*6 + C_FLAGS] & 1) > 0)
			{
				drawMarker(g, x1+cellSize/2, y1+cellSize/2, 1);
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			}
			
			// display cell labels
			if (!fitView)
			{
				g.setColor(0);
				// Labels of three or more characters split after the second, e.g. "ABCD" draws
				// "AB" and then "CD" one line lower.
				if (labels[i].length() < 3)
					g.drawString(labels[i], x1, y1, Graphics.LEFT | Graphics.TOP);
				else
				{
					g.drawString(labels[i].substring(0, 2), x1, y1, Graphics.LEFT | Graphics.TOP);
					y1 += GameMain.lineHeight;
					g.drawString(labels[i].substring(2), x1, y1, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
			
		// draw cursor
		int x1 = (cellSize*(cells[cursor*6 + C_X] - minX));
		int y1 = (cellSize*(cells[cursor*6 + C_Y] - minY));
			
		x1 += offsetX;
		y1 += offsetY;
		
		// The cursor frame shows on 3 of every 5 frames, so it blinks.
		if ((GameMain.frameCount % 5) < 3)
		{
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			g.setColor(0xa0ffa0);
			int w = cellSize * 3/4 + 4;
			g.drawRect(x1 - 2, y1 - 2, w, w);
			g.drawRect(x1 - 3, y1 - 3, w + 2, w + 2);
		}
		
		// Without fit, an off-view cursor shifts the offsets by panStep on each paint, so the map
		// scrolls over several frames. The visible band runs from lineHeight to lineHeight plus
		// viewHeight.
		if (!fitView)
		{
			if (x1 < 0)
				offsetX += panStep;
			else if (x1 + cellSize > GameMain.screenWidth)
				offsetX -= panStep;
			if (y1 < GameMain.lineHeight)
				offsetY += panStep;
			else if (y1 + cellSize > GameMain.lineHeight + viewHeight)
				offsetY -= panStep;
		}
		
		// draw markers
		if (startCell >= 0)
		{
			x1 = (cellSize*(cells[startCell*6 + C_X] - minX));
			y1 = (cellSize*(cells[startCell*6 + C_Y] - minY));
				
			x1 += offsetX;
			y1 += offsetY;
			drawMarker(g, x1+cellSize/4-12, y1+cellSize/2, 0);
		}

		if (targetCell >= 0)
		{
			x1 = (cellSize*(cells[targetCell*6 + C_X] - minX));
			y1 = (cellSize*(cells[targetCell*6 + C_Y] - minY));
				
			x1 += offsetX;
			y1 += offsetY;
			drawMarker(g, x1+cellSize/2, y1+cellSize/2-8, 2);
		}
	
	// paint map name
	
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		g.setColor(0);
		// The title is drawn in black one pixel down and right, then in white on top, which gives
		// it a shadow.
		g.drawString(title, GameMain.screenWidth/2 + 1, 1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		
		g.drawString(title, GameMain.screenWidth/2, 0, Graphics.HCENTER | Graphics.TOP);
		
		if (fitView)
		{
			y1 = GameMain.screenHeight - GameMain.lineHeight - 2;
			g.setColor(0);
			g.drawString(labels[cursor], GameMain.screenWidth/2 + 1, y1+1, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString(labels[cursor], GameMain.screenWidth/2, y1, Graphics.HCENTER | Graphics.TOP);
		}
		
		if (menu == null)
			GameMain.canvas.drawSoftKeys(g, "选择", "退出", false);
			
		drawMarker(g, GameMain.screenWidth - 24, 8, 4);
	}
	
		public static void staticClinitSuperClone()
		{
			MultiME.classLoaded("bq");
		}
		public static void staticSuperCleaningRoutine()
		{
			// Drops the shared image so the next loadMap loads it again.
			markerImage = null;
		}	
}
