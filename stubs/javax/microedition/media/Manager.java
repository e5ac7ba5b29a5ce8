/*
 * Stand-in for the JSR-135 Manager of the host (microemu-midp 2.0.4), whose createPlayer(String)
 * returns null for every locator and offers no registry or property to add a player to. Built
 * into the game's classes, which come first on the class path, it takes the host's place: only
 * the member the game calls, giving the stand-in camera (CapturePlayer) for "capture://video".
 * The host's tone and stream players are out of reach then; the game uses neither.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator)) {
            return new CapturePlayer();
        }
        throw new MediaException("no player for " + locator);
    }
}
