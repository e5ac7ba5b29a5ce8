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
	public String[] chunkNames;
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
	public SpriteSheet(byte[] contents, String dirName)
	{
		int len = contents[2];
		int fileLen = contents[3];
		
	// parse image names
	
		names = new String[len];
		for (int i = 0; i < len; i++)
			names[i] = (new String(contents, 4 + i * 4, 4)).trim();
			
	// parse offsets
	
		offsets = new short[len];
		
		int h = 4 + len*4;
		for (int i = 0; i < len; i++)
		{
			offsets[i] = (short)((contents[h] & 255) + ((contents[h+1] & 255) << 8));
			h += 2;		
		}
		
	// parse frame chunk names
		
		int k = 4 + len*6;
		// Pads the name table to a 4-byte boundary: 3 frames give 22, moved to 24. Even counts
		// already land on one.
		if (len % 2 == 1) k += 2; // align?
		
		chunkNames = new String[fileLen];
		int sl = k;
		for (int i = 0; i < fileLen; i++)
		{
			// find 0
			for (; contents[sl] != 0; sl++);
			byte[] name = new byte[sl - k];
			
			// fill name
			System.arraycopy(contents, k, name, 0, sl - k);
			chunkNames[i] = new String(name) + ".ch";
			k = sl + 1;
			sl++;
		}
		
	// parse frames
		
		frames = new byte[len][];
		
		// fill each sprite frames array
		for (int i = 0; i < len-1; i++)
		{
			// Each frame runs up to the next frame's offset; the last runs to the end of contents.
			int size = offsets[i+1] - offsets[i];
			
			frames[i] = new byte[size];
			System.arraycopy(contents, offsets[i], frames[i], 0, size);
		}
		
		// fill last
		int size = contents.length - offsets[len-1];
		frames[len-1] = new byte[size];
		System.arraycopy(contents, offsets[len-1], frames[len-1], 0, size);
	}
	
	// --- Animation
	
	public final byte drawFrame(Graphics g, String name, byte flipType,
		int startX, int startY, int endX, int endY, int moveLen, int h3)
	{

		// Returns -1 before the animation starts, 1 once elapsed steps pass mas[0], otherwise 0.
		int n2 = h3 - moveLen;
		if (n2 < 0) return -1;

		int k = 5; // used when the name is not found
		for (int i = 0; i < names.length; i++) 
			if (name.equals(names[i]))
			{
				k = i;
				break;
			}
			
		byte[] mas = frames[k]; // get
		if (n2 > mas[0]) // bounds
		{
			return 1; // force stop
		}
		
		// calculate movement
		int tmpX = 0, tmpY = 0;
		if (n2 != mas[0])
		{
			// E.g. start 0, end 30, mas[0] 3: step 0 gives 0, step 1 gives 10, step 2 gives 20, and
			// step 3 takes end exactly.
			tmpX = startX + (endX - startX)*n2/mas[0];
			tmpY = startY + (endY - startY)*n2/mas[0];
		}
		else
		{
			tmpX = endX;
			tmpY = endY;
		}
		
		// skip time
		k = 2;
		while (n2 > 0)
		{
			while (mas[k] != -1) k+=4;
			k++;
			n2--;
		}

		// skip when no frame data is left
		if (k < mas.length)
		{
		
		while (mas[k] != -1)
		{
			int realX = 0, opaqueness = 0;
			// Mirrors only when the frame allows it (mas[1] non-zero): the x offset is negated and
			// the next tile index is used.
			if (flipType == 1 && mas[1] != 0)
			{
				realX = tmpX - mas[k+2];
				opaqueness = 1+mas[k+1];
			}
			else
			{
				realX = tmpX + mas[k+2];
				opaqueness = mas[k+1];
			}
			int realY = tmpY + mas[k+3];

			if (drawer != null) 
				drawer.drawTile(g, realX, realY, opaqueness);
				
			k += 4;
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
