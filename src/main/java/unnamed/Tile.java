package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * One of a map's tile types: a byte holding the frame count, then a PNG of 16x16 cells, one
 * row per variant (the cell's second byte) and one column per animation frame.
 */
public final class Tile {
    public int frameCount;
    public Image image;

    static {
        MultiME.classLoaded("ti");
    }

    public Tile(byte[] mapBlob, int start, int length) {
        frameCount = mapBlob[start] & 255;
        if (frameCount == 0) {
            frameCount = 1;
        }
        image = Image.createImage(mapBlob, start + 1, length - 1);
    }

    public void draw(Graphics g, int x, int y, byte variant, int tick) {
        int row = (variant & 255) % (image.getHeight() / 16);
        int column = tick / 2 % frameCount;
        g.setClip(x, y, 16, 16);
        g.drawImage(image, x - 16 * column, y - 16 * row, Graphics.LEFT | Graphics.TOP);
    }
}
