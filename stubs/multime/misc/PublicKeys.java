/*
 * Stand-in for the MultiME porting layer's key interface: a canvas that takes its key events
 * through MultiME.globalKey* implements these.
 */
package multime.misc;

public interface PublicKeys {
    void __keyPressed(int key);

    void __keyRepeated(int key);

    void __keyReleased(int key);
}
