package unnamed;

import multime.MultiME;

public final class ActionCommand
{
	public char type;
	public int time;
	
	// parsed arguments depending on command type
public int actorId;
public int targetId;

public String name;
public String message;
public String sound, effect;
	
	static
	{
		MultiME.classLoaded("bu");
	}
	
	/**
	 * Reads the type from character 6 and comma-separated tokens from index 8. time is frame plus the
	 * first token. E.g. type '1' with "30,5,7,hi" and frame 100 gives time 130, actorId 5, targetId
	 * 7, message "hi". Fields a type does not read keep earlier values, and a malformed number
	 * throws NumberFormatException.
	 */
	public final void parse(String command, int frame)
	{
		type = command.charAt(6);
		
		GameMain.canvas.tokenize(command, 8, ",");
		
		time = frame + Integer.parseInt(GameMain.canvas.nextToken());
		
		if (type == '0')
		{
			actorId = Integer.parseInt(GameMain.canvas.nextToken());
			sound = GameMain.canvas.nextToken();
			effect = GameMain.canvas.nextToken();
			message = GameMain.canvas.nextToken();
		}
		else if (type == '1')
		{
			actorId = Integer.parseInt(GameMain.canvas.nextToken());
			targetId = Integer.parseInt(GameMain.canvas.nextToken());
			message = GameMain.canvas.nextToken();
		}
		else if (type == '2')
		{
			actorId = Integer.parseInt(GameMain.canvas.nextToken());
			name = GameMain.canvas.nextToken();
			sound = GameMain.canvas.nextToken();
			effect = GameMain.canvas.nextToken();
			message = GameMain.canvas.nextToken();
		}
		else if (type == '3')
		{
			actorId = Integer.parseInt(GameMain.canvas.nextToken());
			targetId = Integer.parseInt(GameMain.canvas.nextToken());
			name = GameMain.canvas.nextToken();
			message = GameMain.canvas.nextToken();
		}
		else if (type == '4')
		{
			actorId = Integer.parseInt(GameMain.canvas.nextToken());
		}
		else if (type == '5')
		{
			actorId = Integer.parseInt(GameMain.canvas.nextToken());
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
