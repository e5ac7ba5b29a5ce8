/*
 * Part of the stand-in game server: the world map job. It puts the player on a generated map,
 * follows the player's steps, and answers walking, talking, events and downloads with lines and
 * packets computed from the client's commands.
 */
package standin;

import static standin.MapMaker.join;
import static standin.MapMaker.packet;
import static standin.MapMaker.string;
import static standin.MapMaker.varint;

import java.nio.charset.StandardCharsets;

final class World {
    static final int PLAYER = 1;
    static final int SHADOW = 2;
    static final int NPC = 1001;
    static final int NPC_SPRITE = 21;

    private World() {
    }

    /** Sends map number `map` (pushed with it, or left for the client to ask for) and its actors. */
    static void enter(GameServer server, GameServer.Session session, int map, boolean push) {
        session.map = map;
        session.x = 2;
        session.y = MapMaker.EXIT_Y;
        if (push) {
            session.pending.add(MapMaker.mapRecord(MapMaker.mapName(map), MapMaker.map(map)));
            session.pending.add(MapMaker.imageRecord("coin"));
        }
        byte[] name = MapMaker.mapName(map).getBytes(StandardCharsets.UTF_8);
        byte[] enter = new byte[name.length + 1];
        enter[0] = (byte) (name.length + 128);
        System.arraycopy(name, 0, enter, 1, name.length);
        session.pending.add(packet(1, enter));
        session.pending.add(packet(4, join(
                actor(session.account, PLAYER, 0, PLAYER, session.x, session.y),
                actor("\u5f71\u5b50", PLAYER, 0, SHADOW, session.x + 1, session.y + 2),
                actor("\u5b88\u536b" + map, NPC_SPRITE, 0, NPC, 6, 4))));
        session.pending.add(packet(41, join(varint(NPC), string("\u5730\u56fe" + map))));
        session.pending.add(packet(20, join(varint(SHADOW), varint(3))));
        session.pending.add(packet(31, join(varint(NPC), varint(NPC_SPRITE + 1), varint(0), varint(4), varint(20))));
        server.send(session, "<r>walk " + PLAYER);
        server.send(session, "<smg>\u8fdb\u5165\u5730\u56fe" + map + " {`coin}");
    }

    private static byte[] actor(String title, int sprite, int dir, int id, int x, int y) {
        return join(string(title), varint(sprite), varint(dir), varint(id), varint(x), varint(y));
    }

    static void answer(GameServer server, GameServer.Session session, String command) {
        if (command.startsWith("#map 60 ")) {
            String name = command.substring(8);
            session.pending.add(MapMaker.mapRecord(name, MapMaker.map(Integer.parseInt(name.substring(1, name.length() - 2)))));
        } else if (command.startsWith("#ch 60 ")) {
            int id = Integer.parseInt(command.substring(7));
            session.pending.add(MapMaker.resourceRecord(id, MapMaker.sprite(id)));
        } else if (command.matches("#\\d+")) {
            walk(server, session, Integer.parseInt(command.substring(1)));
        } else if (command.startsWith("o 1 ")) {
            String id = command.substring(4);
            server.send(session, "<menu(g:a)>\u5b88\u536b" + session.map + "|[npc " + id + " 1]\u4ea4\u8c08|[npc " + id
                    + " 2]\u79bb\u5f00");
            server.send(session, "<r>cnt");
        } else if (command.startsWith("npc ")) {
            // talking places the shadow beside the player; leaving shows or hides the sign
            String[] parts = command.split(" ");
            if (parts[2].equals("1")) {
                server.send(session, "<pmg>" + parts[1] + "\uff1a\u4f60\u597d\uff0c" + session.account);
                session.pending.add(packet(7, join(varint(SHADOW), varint(session.x), varint(session.y + 1), varint(0),
                        varint(0), varint(2))));
            } else {
                session.overlayShown = !session.overlayShown;
                server.send(session, (session.overlayShown ? "<r>show " : "<r>hide ") + 1);
            }
            server.send(session, "<r>cnt");
        } else if (command.startsWith("t l ")) {
            int event = Integer.parseInt(command.substring(4));
            if (event >= 4000) {
                enter(server, session, event % 1000, false);
            } else if (event > 2000) { // a cell that leads somewhere: the player is put on the cell below, facing down
                session.pending.add(packet(7, join(varint(PLAYER), varint(session.x), varint(++session.y), varint(0),
                        varint(0), varint(0))));
                server.send(session, "<r>cnt");
            } else {
                server.send(session, "<pmg>\u4e8b\u4ef6" + event + "\uff1a" + session.x + "," + session.y);
                server.send(session, "<r>cnt");
            }
        }
    }

    /** Follows a step of the player (#1..#16, as Npc.move sends them); the shadow mirrors it. */
    private static void walk(GameServer server, GameServer.Session session, int step) {
        if (step > 16) {
            return;
        }
        int[] dx = {0, 0, 0, -1, 1, -1, 1, 0, -1, 1, 0, -1, -1, 0, 1, 1, 0};
        int[] dy = {0, -1, 1, 0, 0, -1, -1, 0, 1, 1, 0, -1, 1, 0, -1, 1, 0};
        session.x += dx[step];
        session.y += dy[step];
        if (dx[step] != 0 || dy[step] != 0) {
            int mirrored = dx[step] > 0 ? 3 : dx[step] < 0 ? 4 : dy[step] > 0 ? 1 : 2;
            session.pending.add(packet(5, join(varint(0), varint(SHADOW), varint(mirrored))));
        }
    }
}
