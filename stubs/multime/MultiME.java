/*
 * Stand-in for the MultiME porting layer (not served by any registry). It holds only the
 * members that the game calls: the class-load hook does nothing, the log goes to System.out,
 * no command is intercepted, and global key events go straight to the canvas's own handlers.
 */
package multime;

import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.misc.PublicKeys;

public final class MultiME {
    public static final PrintStream out = System.out;

    public static void classLoaded(String tag) {
    }

    public static boolean previewCommandAction(CommandListener listener, Command command, Displayable displayable) {
        return false;
    }

    public static void globalKeyPressed(Canvas canvas, int key) {
        ((PublicKeys) canvas).__keyPressed(key);
    }

    public static void globalKeyRepeated(Canvas canvas, int key) {
        ((PublicKeys) canvas).__keyRepeated(key);
    }

    public static void globalKeyReleased(Canvas canvas, int key) {
        ((PublicKeys) canvas).__keyReleased(key);
    }
}
