package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen or panel: it takes keys (-1000 = consumed), paints itself and consumes queued
 * server lines (0 leave, 1 consumed, below 0 stop; -2 the screen was replaced and the line kept).
 */
public interface Paintable {
    int handleKey(int key);

    void paint(Graphics g);

    byte processCommands(Vector queue);
}
