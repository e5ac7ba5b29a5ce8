/*
 * Part of the stand-in game server: the pilot (area) map and the dice game ("fuweng") on the
 * world map. Key 9 on the map asks for a menu of both. The area map is record 124 (PilotMap's
 * layout) built from the maps the player has been on; the dice game is a ring of cell events on
 * the current map, and the server answers the client's awards, income and quitting.
 */
package standin;

import static standin.MapMaker.join;
import static standin.MapMaker.packet;
import static standin.MapMaker.varint;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

final class Pilot {
    static final String AREA = "area";
    /** Cells 1..8 of the area map, one per world map: grid x, y (low and high nibble). */
    static final int[] CELLS = {0x11, 0x13, 0x15, 0x17, 0x31, 0x33, 0x35, 0x37};
    /** Links between cells, as pairs of map numbers. */
    static final int[][] LINKS = {{1, 2}, {2, 3}, {3, 4}, {5, 6}, {6, 7}, {7, 8}, {1, 5}, {3, 7}};
    /** The dice board: a clockwise ring on the map, from its top left corner. */
    static final int RING_X = 2, RING_Y = 2, RING_W = 6, RING_H = 4;

    private static final Map<GameServer.Session, Set<Integer>> visited = new WeakHashMap<>();
    /** Coins won in the running dice game; absent while the session plays none. */
    private static final Map<GameServer.Session, Integer> coins = new WeakHashMap<>();

    private Pilot() {
    }

    static void answer(GameServer server, GameServer.Session session, String command) {
        visited.computeIfAbsent(session, s -> new TreeSet<>()).add(session.map);
        if (command.equals("\u001c9")) {
            server.send(session, "<menu>\u529f\u80fd|[~pilot]\u533a\u57df\u5730\u56fe|[~fuweng]\u5927\u5bcc\u7fc1");
        } else if (command.equals("~pilot")) {
            server.send(session, "<pilot>menu:<menu(x:\u001b)>\u533a\u57df\u5730\u56fe|[map move]\u524d\u5f80|[map look]\u67e5\u770b");
            session.pending.add(areaRecord(session));
            server.send(session, "<r>cnt");
        } else if (command.startsWith("~map move " + AREA + " ")) {
            int map = Integer.parseInt(command.substring(command.lastIndexOf(' ') + 1));
            server.send(session, "<pilot>delete");
            World.enter(server, session, map, false);
        } else if (command.startsWith("~map look " + AREA + " ")) {
            int map = Integer.parseInt(command.substring(command.lastIndexOf(' ') + 1));
            server.send(session, "<pmg>\u5730\u56fe" + map + (visited.get(session).contains(map) ? "\uff1a\u4f60\u6765\u8fc7\u8fd9\u91cc" : "\uff1a\u8fd8\u6ca1\u6765\u8fc7"));
        } else if (command.equals("~fuweng")) {
            startDice(server, session);
        } else if (command.startsWith("~award ") && coins.containsKey(session)) {
            // the award is the event's flag nibble, in tens of coins
            int won = (Integer.parseInt(command.substring(7)) >> 4 & 15) * 10;
            coins.put(session, coins.get(session) + won);
            server.send(session, "<r>fu2,<pmg>\u83b7\u5f97" + won + "\u91d1\u5e01\uff0c\u5171" + coins.get(session) + "\u91d1\u5e01");
        } else if (command.equals("~income") && coins.containsKey(session)) {
            server.send(session, "<r>fu3,<pmg(c:[\u001b<r>fu4]\u7ee7\u7eed)>\u6536\u76ca\uff1a" + coins.get(session) + "\u91d1\u5e01");
        } else if (command.equals("~quitfuweng") && coins.containsKey(session)) {
            server.send(session, "<r>fu1");
            server.send(session, "<pmg>\u5927\u5bcc\u7fc1\u7ed3\u675f\uff0c\u5171\u83b7\u5f97" + coins.remove(session) + "\u91d1\u5e01");
            session.pending.add(packet(7, join(varint(World.PLAYER), varint(session.x), varint(session.y), varint(0), varint(0), varint(6))));
        }
    }

    /**
     * Record 124: [0][0][124][name\0][start id u16le][target id u16le][2 key bytes][length u16le]
     * then the map: 2 bytes, cell and link counts, title\0, per cell xy, flags<<4|colour, id u16le,
     * label\0, then an xy pair per link. A visited map is green with a marker, its neighbours cyan,
     * the rest unexplored (colour 5); the target is the first unexplored one.
     */
    static byte[] areaRecord(GameServer.Session session) {
        Set<Integer> been = visited.get(session);
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        map.write(0);
        map.write(0);
        map.write(CELLS.length);
        map.write(LINKS.length);
        write(map, "\u533a\u57df\u5730\u56fe\0".getBytes(StandardCharsets.UTF_8));
        int target = 0xffff;
        for (int id = 1; id <= CELLS.length; ++id) {
            boolean seen = been.contains(id);
            for (int[] link : LINKS) {
                seen |= link[0] == id && been.contains(link[1]) || link[1] == id && been.contains(link[0]);
            }
            if (!seen && target == 0xffff) {
                target = id;
            }
            map.write(CELLS[id - 1]);
            map.write(been.contains(id) ? 1 << 4 | 2 : seen ? 1 : 5);
            map.write(id);
            map.write(0);
            write(map, ("\u5730\u56fe" + id + "\0").getBytes(StandardCharsets.UTF_8));
        }
        for (int[] link : LINKS) {
            map.write(CELLS[link[0] - 1]);
            map.write(CELLS[link[1] - 1]);
        }
        byte[] data = map.toByteArray();
        byte[] record = join(new byte[] {0, 0, 124}, (AREA + "\0").getBytes(StandardCharsets.UTF_8), new byte[] {(byte) session.map,
                (byte) (session.map >> 8), (byte) target, (byte) (target >> 8), 0, 0, (byte) data.length, (byte) (data.length >> 8)});
        return MapMaker.concat(record, data);
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Lays the board out as sand tiles with a cell event each: the low nibble the way on (1 right,
     * 2 left, 4 down, 8 up), every third cell an award in the high nibble. The player starts at
     * the bottom left corner.
     */
    private static void startDice(GameServer server, GameServer.Session session) {
        coins.put(session, 0);
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        int x = RING_X, y = RING_Y;
        for (int i = 0; i < 2 * (RING_W + RING_H - 2); ++i) {
            int way = y == RING_Y && x < RING_X + RING_W - 1 ? 1 : x == RING_X + RING_W - 1 && y < RING_Y + RING_H - 1 ? 4
                    : y == RING_Y + RING_H - 1 && x > RING_X ? 2 : 8;
            int award = i % 3 == 2 ? 1 + i / 3 : 0;
            write(tiles, join(varint(x), varint(y), varint(15), varint(1)));
            write(events, join(varint(x), varint(y), varint(award << 4 | way)));
            x += way == 1 ? 1 : way == 2 ? -1 : 0;
            y += way == 4 ? 1 : way == 8 ? -1 : 0;
        }
        session.pending.add(packet(23, tiles.toByteArray()));
        session.pending.add(packet(29, events.toByteArray()));
        server.send(session, "<r>fu0," + World.PLAYER + "," + RING_X + "," + (RING_Y + RING_H - 1));
        server.send(session, "<r>fu2,<pmg>\u5927\u5bcc\u7fc1\uff1a0\u6536\u76ca\uff0c1\u9000\u51fa");
        server.send(session, "<r>cnt");
    }
}
