/*
 * Part of the stand-in game server: generates the small maps, tile sheets and .ch sprites that it
 * sends, and encodes the client's binary records and packets. Plain placeholder art.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class MapMaker {
    public static final int WIDTH = 14;
    public static final int HEIGHT = 12;
    /** Standing here and walking right leads to the next map (event 12000 + its number). */
    public static final int EXIT_X = WIDTH - 2;
    public static final int EXIT_Y = 6;
    /** Standing here and pressing a direction raises event 2500. */
    public static final int SIGN_X = 8;
    public static final int SIGN_Y = 2;
    /** Arriving here raises event 1500. */
    public static final int STEP_X = 3;
    public static final int STEP_Y = 3;

    private MapMaker() {
    }

    /** The name the client asks for with "#map 60 <name>". */
    public static String mapName(int map) {
        return "m" + map + "sj";
    }

    /** The map blob GameMap.loadMap reads: header, tile types, frame counts, one tile sheet, one overlay, events, cells. */
    public static byte[] map(int map) {
        byte[] tileType = concat(new byte[] {2}, png(stripImage(32, 16, new Color(40, 80, 200), new Color(60, 120, 230))));
        byte[] sheet = png(tileSheet(map));
        byte[] overlay = png(stripImage(16, 16, new Color(150, 100, 40), new Color(150, 100, 40)));
        int tiles = 16;
        int cells = 20;
        int tileTable = cells + WIDTH * HEIGHT * 4;
        int frameTable = tileTable + 4;
        int sheetTable = frameTable + tiles;
        int overlayTable = sheetTable + 4;
        int eventTable = overlayTable + 12;
        int data = eventTable + 3 * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = new byte[20];
        head[2] = 1;
        le16(head, 4, tileTable);
        head[6] = (byte) tiles;
        le16(head, 8, frameTable);
        head[10] = 1;
        le16(head, 12, overlayTable);
        head[14] = 3;
        le16(head, 16, eventTable);
        head[18] = WIDTH;
        head[19] = HEIGHT;
        out.write(head, 0, head.length);
        for (int y = 0; y < HEIGHT; ++y) {
            for (int x = 0; x < WIDTH; ++x) {
                boolean wall = x == 0 || y == 0 || x == WIDTH - 1 || y == HEIGHT - 1;
                boolean pond = x >= 9 && x <= 10 && y >= 8 && y <= 9;
                boolean tree = x == 5 && y >= 6 && y <= 8;
                int type = pond ? 0 : 15;
                int tile = wall ? 2 : (y == EXIT_Y ? 1 : 0);
                int cover = tree ? 3 : 255;
                int flags = wall || pond ? 0 : 15;
                out.write(new byte[] {(byte) type, (byte) tile, (byte) cover, (byte) (tree ? flags | 128 : flags)}, 0, 4);
            }
        }
        int at = data;
        out.write(table(at, tileType.length), 0, 4);
        at += tileType.length;
        byte[] frames = new byte[tiles];
        out.write(frames, 0, frames.length);
        out.write(table(at, sheet.length), 0, 4);
        at += sheet.length;
        byte[] over = new byte[12];
        System.arraycopy(table(at, overlay.length), 0, over, 0, 4);
        le16(over, 4, 6 * 16);
        le16(over, 6, 3 * 16);
        over[8] = 16;
        over[9] = 16;
        over[10] = 1;
        over[11] = 1;
        out.write(over, 0, 12);
        out.write(event(STEP_X, STEP_Y, 1500), 0, 4);
        out.write(event(SIGN_X, SIGN_Y, 2500), 0, 4);
        out.write(event(EXIT_X, EXIT_Y, 12000 + map % 2 + 1), 0, 4);
        out.write(tileType, 0, tileType.length);
        out.write(sheet, 0, sheet.length);
        out.write(overlay, 0, overlay.length);
        return out.toByteArray();
    }

    private static byte[] event(int x, int y, int id) {
        return new byte[] {(byte) x, (byte) y, (byte) id, (byte) (id >> 8)};
    }

    private static byte[] table(int start, int length) {
        return new byte[] {(byte) start, (byte) (start >> 8), (byte) length, (byte) (length >> 8)};
    }

    private static void le16(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }

    private static BufferedImage tileSheet(int map) {
        BufferedImage image = new BufferedImage(16 * 16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color[] colors = {new Color(60, 150 - 30 * (map % 2), 60), new Color(190, 160, 100), new Color(110, 110, 110),
                new Color(20, 90, 20)};
        for (int i = 0; i < 16; ++i) {
            g.setColor(i < colors.length ? colors[i] : new Color(i * 15, 200 - i * 10, 120));
            if (i == 3) {
                g.fillOval(i * 16 + 1, 1, 14, 14);
            } else {
                g.fillRect(i * 16, 0, 16, 16);
                g.setColor(g.getColor().darker());
                g.drawRect(i * 16, 0, 15, 15);
            }
        }
        g.dispose();
        return image;
    }

    private static BufferedImage stripImage(int width, int height, Color first, Color second) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int x = 0; x < width; x += 16) {
            g.setColor(x / 16 % 2 == 0 ? first : second);
            g.fillRect(x, 0, 16, height);
        }
        g.dispose();
        return image;
    }

    /** A .ch sprite: the frame count, then 8 frames of 16x24 (down, up, left, right; each standing and stepping). */
    public static byte[] sprite(int id) {
        BufferedImage image = new BufferedImage(8 * 16, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color body = Color.getHSBColor((id * 37 % 100) / 100f, 0.7f, 0.9f);
        for (int frame = 0; frame < 8; ++frame) {
            int x = frame * 16;
            int step = frame % 2 * 2;
            g.setColor(body);
            g.fillRect(x + 4, 9, 8, 10);
            g.setColor(new Color(240, 200, 160));
            g.fillOval(x + 4, 1, 8, 8);
            g.setColor(Color.DARK_GRAY);
            g.fillRect(x + 4, 19, 3, 5 - step);
            g.fillRect(x + 9, 19, 3, 3 + step);
            int facing = frame / 2;
            g.setColor(Color.BLACK);
            if (facing == 0) {
                g.fillRect(x + 6, 4, 1, 2);
                g.fillRect(x + 9, 4, 1, 2);
            } else if (facing == 2) {
                g.fillRect(x + 5, 4, 1, 2);
            } else if (facing == 3) {
                g.fillRect(x + 10, 4, 1, 2);
            }
        }
        g.dispose();
        return concat(new byte[] {8}, png(image));
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // --- records and packets, as the client's connection and GameMap read them

    /** Record 127: a map, [0][0][127][name\0][length u16le][data]. */
    public static byte[] mapRecord(String name, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(127);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n, 0, n.length);
        out.write(0);
        out.write(data.length);
        out.write(data.length >> 8);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** Record 126: an image, [0][0][126][name\0][length u16le][PNG]. */
    public static byte[] imageRecord(String name) {
        byte[] record = mapRecord(name, png(stripImage(16, 16, new Color(230, 190, 40), new Color(230, 190, 40))));
        record[2] = 126;
        return record;
    }

    /** Record 125: one resource, [0][0][125][count][length u16le][id u16le][data]. */
    public static byte[] resourceRecord(int id, byte[] data) {
        byte[] head = {0, 0, 125, 1, (byte) data.length, (byte) (data.length >> 8), (byte) id, (byte) (id >> 8)};
        return concat(head, data);
    }

    /** A game packet: [length hi][length lo][type][payload], length counting the type and payload. */
    public static byte[] packet(int type, byte[] payload) {
        int length = payload.length + 1;
        return concat(new byte[] {(byte) (length >> 8), (byte) length, (byte) type}, payload);
    }

    /** Values below 127 are one byte; others are 127 and a u16le. */
    public static byte[] varint(int value) {
        return value < 127 ? new byte[] {(byte) value} : new byte[] {127, (byte) value, (byte) (value >> 8)};
    }

    /** A string: its byte count plus 129, the UTF-8 bytes, and one closing byte. */
    public static byte[] string(String s) {
        byte[] text = s.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[text.length + 2];
        out[0] = (byte) (text.length + 129);
        System.arraycopy(text, 0, out, 1, text.length);
        return out;
    }

    public static byte[] join(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            all = concat(all, part);
        }
        return all;
    }
}
