package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * A .ch sprite: one byte holding the frame count, then a PNG strip of that many frames of
 * equal width. Frames are drawn with their bottom left corner at the given point.
 */
public final class ResourceImage {
    public String name;
    public Image image;
    public int frames;
    public int frameWidth;

    static {
        MultiME.classLoaded("ri");
    }

    public ResourceImage(byte[] data, String name) {
        this.name = name;
        frames = data[0] & 255;
        if (frames == 0) {
            frames = 1;
        }
        image = Image.createImage(data, 1, data.length - 1);
        frameWidth = image.getWidth() / frames;
    }

    /** Draws the unit's frame (0-1 down, 2-3 up, 4-5 left, 6-7 right) and gives it the sprite's size. */
    public void draw(Graphics g, Npc unit, int x, int y, int tick) {
        unit.width = (short) frameWidth;
        unit.height = (byte) image.getHeight();
        drawFrame(g, x, y, unit.frame, tick);
    }

    public void drawFrame(Graphics g, int x, int y, int frame, int tick) {
        drawTile(g, x, y - image.getHeight(), frame);
    }

    public void drawTile(Graphics g, int x, int y, int frame) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(x, y, frameWidth, image.getHeight());
        g.drawImage(image, x - (Math.abs(frame) % frames) * frameWidth, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
    }
}
