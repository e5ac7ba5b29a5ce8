package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// Sprite frames packed in a single resource.

public final class SpriteSheet
{
	public ResourceImage drawer;

	// frame chunk names
	
	public String[] names;
	public short[] offsets; // start offsets for images
	public String[] fileNames;
	public byte[][] frames; // each frame is packed array
	
	static
	{
		MultiME.classLoaded("bw");
	}
	
	/**
	 * Layout: byte 2 is the frame count and byte 3 the chunk-name count. Then come 4-byte
	 * space-padded names, 2-byte little-endian offsets into contents, NUL-terminated chunk names,
	 * and the frame data.
	 */
	public SpriteSheet(byte[] contents, String name)
	{
		int actionCount = contents[2];
		int fileCount = contents[3];
		
	// parse image names
	
		names = new String[actionCount];
		for (int i = 0; i < actionCount; i++)
			names[i] = (new String(contents, 4 + i * 4, 4)).trim();
			
	// parse offsets
	
		offsets = new short[actionCount];
		
		int pos = 4 + actionCount*4;
		for (int i = 0; i < actionCount; i++)
		{
			offsets[i] = (short)((contents[pos] & 255) + ((contents[pos+1] & 255) << 8));
			pos += 2;		
		}
		
	// parse frame chunk names
		
		int start = 4 + actionCount*6;
		// Pads the name table to a 4-byte boundary: 3 frames give 22, moved to 24. Even counts
		// already land on one.
		if (actionCount % 2 == 1) start += 2; // align?
		
		fileNames = new String[fileCount];
		int end = start;
		for (int i = 0; i < fileCount; i++)
		{
			// find 0
			for (; contents[end] != 0; end++);
			byte[] bytes = new byte[end - start];
			
			// fill name
			System.arraycopy(contents, start, bytes, 0, end - start);
			fileNames[i] = new String(bytes) + ".ch";
			start = end + 1;
			end++;
		}
		
	// parse frames
		
		frames = new byte[actionCount][];
		
		// fill each sprite frames array
		for (int i = 0; i < actionCount-1; i++)
		{
			// Each frame runs up to the next frame's offset; the last runs to the end of contents.
			int size = offsets[i+1] - offsets[i];
			
			frames[i] = new byte[size];
			System.arraycopy(contents, offsets[i], frames[i], 0, size);
		}
		
		// fill last
		int size = contents.length - offsets[actionCount-1];
		frames[actionCount-1] = new byte[size];
		System.arraycopy(contents, offsets[actionCount-1], frames[actionCount-1], 0, size);
	}
	
	// --- Animation
	
	public final byte drawFrame(Graphics g, String name, byte flipType,
		int startX, int startY, int endX, int endY, int startTick, int tick)
	{

		// Returns -1 before the animation starts, 1 once elapsed steps pass data[0], otherwise 0.
		int elapsed = tick - startTick;
		if (elapsed < 0) return -1;

		int index = 5; // used when the name is not found
		for (int i = 0; i < names.length; i++) 
			if (name.equals(names[i]))
			{
				index = i;
				break;
			}
			
		byte[] data = frames[index]; // get
		if (elapsed > data[0]) // bounds
		{
			return 1; // force stop
		}
		
		// calculate movement
		int x = 0, y = 0;
		if (elapsed != data[0])
		{
			// E.g. start 0, end 30, data[0] 3: step 0 gives 0, step 1 gives 10, step 2 gives 20, and
			// step 3 takes end exactly.
			x = startX + (endX - startX)*elapsed/data[0];
			y = startY + (endY - startY)*elapsed/data[0];
		}
		else
		{
			x = endX;
			y = endY;
		}
		
		// skip time
		index = 2;
		while (elapsed > 0)
		{
			while (data[index] != -1) index+=4;
			index++;
			elapsed--;
		}

		// skip when no frame data is left
		if (index < data.length)
		{
		
		while (data[index] != -1)
		{
			int partX = 0, partFrame = 0;
			// Mirrors only when the frame allows it (data[1] non-zero): the x offset is negated and
			// the next tile index is used.
			if (flipType == 1 && data[1] != 0)
			{
				partX = x - data[index+2];
				partFrame = 1+data[index+1];
			}
			else
			{
				partX = x + data[index+2];
				partFrame = data[index+1];
			}
			int partY = y + data[index+3];

			if (drawer != null) 
				drawer.drawTile(g, partX, partY, partFrame);
				
			index += 4;
		}
	}
	
		return 0;
	}	
	
		public static void staticClinitSuperClone()
		{
			MultiME.classLoaded("bw");
		}
		public static void staticSuperCleaningRoutine()
		{
		}
	
}
