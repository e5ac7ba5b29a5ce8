package unnamed;

import multime.MultiME;

public final class ActionCommand
{
	public char type;
	public int time;
	
	// parsed arguments depending on command type
public int value;
public int secondValue;

public String name;
public String message;
public String sound, effect;
	
	static
	{
		MultiME.classLoaded("bu");
	}
	
	/**
	 * Reads the type from character 6 and comma-separated tokens from index 8. time is t plus the
	 * first token. E.g. type '1' with "30,5,7,hi" and t 100 gives time 130, value 5, secondValue
	 * 7, message "hi". Fields a type does not read keep earlier values, and a malformed number
	 * throws NumberFormatException.
	 */
	public final void parse(String c, int t)
	{
		type = c.charAt(6);
		
		GameMain.canvas.tokenize(c, 8, ",");
		
		time = t + Integer.parseInt(GameMain.canvas.nextToken());
		
		if (type == '0')
		{
			value = Integer.parseInt(GameMain.canvas.nextToken());
			sound = GameMain.canvas.nextToken();
			effect = GameMain.canvas.nextToken();
			message = GameMain.canvas.nextToken();
		}
		else if (type == '1')
		{
			value = Integer.parseInt(GameMain.canvas.nextToken());
			secondValue = Integer.parseInt(GameMain.canvas.nextToken());
			message = GameMain.canvas.nextToken();
		}
		else if (type == '2')
		{
			value = Integer.parseInt(GameMain.canvas.nextToken());
			name = GameMain.canvas.nextToken();
			sound = GameMain.canvas.nextToken();
			effect = GameMain.canvas.nextToken();
			message = GameMain.canvas.nextToken();
		}
		else if (type == '3')
		{
			value = Integer.parseInt(GameMain.canvas.nextToken());
			secondValue = Integer.parseInt(GameMain.canvas.nextToken());
			name = GameMain.canvas.nextToken();
			message = GameMain.canvas.nextToken();
		}
		else if (type == '4')
		{
			value = Integer.parseInt(GameMain.canvas.nextToken());
		}
		else if (type == '5')
		{
			value = Integer.parseInt(GameMain.canvas.nextToken());
		}
		
		// empty strings mean none
		if ("".equals(sound)) sound = null;
		if ("".equals(effect)) effect = null;
	}
	
		public static void staticClinitSuperClone()
		{
			MultiME.classLoaded("bu");
		}
		public static void staticSuperCleaningRoutine()
		{
		}
	
}
