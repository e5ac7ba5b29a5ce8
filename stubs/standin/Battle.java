/*
 * Part of the stand-in game server: the battle job. Key 5 on the map ("~5") or the map's random
 * encounter ("kill") starts a fight; each round is played from the player's and the pet's orders
 * as <r>act lines (as ActionCommand.parse reads them, analysis/battle.md section 4).
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Battle {
    static final int PLAYER = 101, PET = 102;

    /** A fight: each unit by id as {side, hp, mp} (0-100), the orders of this round and its script. */
    static final class Fight {
        final Map<Integer, int[]> units = new java.util.LinkedHashMap<>();
        final List<String> script = new ArrayList<>();
        final java.util.Set<Integer> changed = new java.util.TreeSet<>();
        String order, petOrder;
        boolean over, playing;
        int rounds;
    }

    private static final java.util.Timer TIMER = new java.util.Timer(true);

    private Battle() {
    }

    static void start(GameServer server, GameServer.Session session) {
        Fight fight = new Fight();
        session.fight = fight;
        server.send(session, "<r>combat " + PLAYER);
        person(server, session, fight, "021  " + session.account + ",hero", PLAYER, 0, 100);
        person(server, session, fight, "021  :Pup,pet", PET, 0, 100);
        person(server, session, fight, "121  Wolf,wolf", 201, 1, 60);
        person(server, session, fight, "122  Wolf,wolf", 202, 1, 60);
        server.send(session, "<r>skill <menu(g:b)>Skills|[cast 7]Fireball\u0018s1");
        server.send(session, "<r>item <menu(g:b)>Bag|[use 3]Potion\u0018s0|[use 4]Revive\u0018s6");
        server.send(session, "<r>pets<menu(g:b)>Pet skills|[petk 2]Bite\u0018s1");
        server.send(session, "<r>ownpet1");
        server.send(session, "<r>fight");
        if (session.auto) { // auto battle stays on from fight to fight: play at once
            server.send(session, "<r>auto 1");
            round(server, session, fight);
        } else {
            time(server, session, fight);
        }
    }

    private static void person(GameServer server, GameServer.Session session, Fight fight, String spec, int id, int side, int hp) {
        fight.units.put(id, new int[] {side, hp, 100});
        server.send(session, "<r>person " + spec + "," + id + "," + hp + ",100,0");
    }

    static void command(GameServer server, GameServer.Session session, Fight fight, String command) {
        if (command.equals("eft")) {
            if (fight.over) {
                session.fight = null;
                server.send(session, "<r>walk " + PLAYER);
                World.enter(server, session, session.map, false); // the new map screen asks for its map again
            } else if (session.auto) {
                round(server, session, fight);
            } else {
                fight.playing = false;
                time(server, session, fight);
            }
            return;
        }
        if (command.equals("f9")) {
            session.auto = !session.auto;
            server.send(session, "<r>auto " + (session.auto ? 1 : 0));
        } else if (command.startsWith("pet")) {
            fight.petOrder = command;
        } else if (command.equals("escape") || command.startsWith("attack ") || command.startsWith("cast ")
                || command.startsWith("use ")) {
            fight.order = command;
        }
        if (!fight.playing && (session.auto || fight.order != null && fight.petOrder != null)) {
            round(server, session, fight);
        }
    }

    /** When the round's time is over and it has not been played yet, plays it with the orders it has. */
    private static void time(GameServer server, GameServer.Session session, Fight fight) {
        int round = fight.rounds;
        TIMER.schedule(new java.util.TimerTask() {
            public void run() {
                synchronized (server) {
                    if (session.fight == fight && fight.rounds == round) {
                        round(server, session, fight);
                    }
                }
            }
        }, server.roundMillis);
    }

    /** Plays one round from the orders (auto battle: both attack): the <r>act script, <r>lm, act 9. */
    private static void round(GameServer server, GameServer.Session session, Fight fight) {
        String order = fight.order != null ? fight.order : "attack " + firstLiving(fight, 1);
        String petOrder = fight.petOrder != null ? fight.petOrder : "peta " + firstLiving(fight, 1);
        fight.order = fight.petOrder = null;
        fight.playing = true;
        ++fight.rounds;
        int t = 8;
        if (order.equals("escape")) {
            fight.script.add("<r>act3 0," + PLAYER + ",-1,run,Escape");
            fight.over = true;
        } else {
            t = act(fight, act(fight, 0, PLAYER, order), PET, petOrder);
            int wolf = firstLiving(fight, 1);
            if (wolf == 0) {
                fight.over = true;
            } else {
                t = hit(fight, t, wolf, PLAYER, 8);
            }
        }
        for (String line : fight.script) {
            server.send(session, line);
        }
        for (int id : fight.changed) {
            int[] unit = fight.units.get(id);
            server.send(session, "<r>lm " + id + "," + unit[1] + "," + unit[2]);
        }
        if (fight.over) {
            server.send(session, "<r>endfight");
        }
        server.send(session, "<r>act9 " + t);
        fight.script.clear();
        fight.changed.clear();
    }

    /** One unit's order from frame t; returns the frame its actions are over. */
    private static int act(Fight fight, int t, int actor, String order) {
        String[] words = order.split(" ");
        int target = words.length > 1 ? Integer.parseInt(words[words.length - 1]) : 0;
        int[] unit = fight.units.get(target);
        if (fight.units.get(actor)[1] == 0 || unit == null) {
            return t; // "pete", or a knocked-out actor
        }
        if (words[0].equals("use")) {
            if (unit[1] == 0) {
                fight.script.add("<r>act5 " + t + "," + target);
            }
            unit[1] = Math.min(100, unit[1] + 30);
            fight.changed.add(target);
            fight.script.add("<r>act2 " + t + "," + target + ",heal,,30," + (words[1].equals("4") ? "Revive" : "Potion"));
            return t + 7;
        }
        if (unit[1] == 0 && (target = firstLiving(fight, unit[0])) == 0) {
            return t; // the target fell earlier this round: the next one, if any
        }
        if (words[0].equals("attack") || words[0].equals("peta")) {
            return hit(fight, t, actor, target, actor == PLAYER ? 35 : 25);
        }
        // a skill: the missile flies to the target (7 frames), then the hit plays there (6)
        boolean fire = words[0].equals("cast");
        fight.script.add("<r>act3 " + t + "," + actor + "," + target + "," + (fire ? "fire,Fireball" : "bite,Bite"));
        fight.units.get(actor)[2] -= 10;
        fight.changed.add(actor);
        damage(fight, target, 45, "<r>act2 " + (t + 7) + "," + target + ",hit,", t + 13);
        return t + 14;
    }

    /** Melee: the actor runs to the target (6 frames), which recoils with the damage (3). */
    private static int hit(Fight fight, int t, int actor, int target, int amount) {
        fight.script.add("<r>act1 " + t + "," + actor + "," + target);
        damage(fight, target, amount, "<r>act0 " + (t + 4) + "," + target + ",", t + 7);
        return t + 8;
    }

    /** The damage line, and the knock-out at frame end when the hp reach 0. */
    private static void damage(Fight fight, int target, int amount, String act, int end) {
        int[] unit = fight.units.get(target);
        unit[1] = Math.max(0, unit[1] - amount);
        fight.changed.add(target);
        fight.script.add(act + amount);
        if (unit[1] == 0) {
            fight.script.add("<r>act4 " + end + "," + target);
        }
    }

    private static int firstLiving(Fight fight, int side) {
        for (Map.Entry<Integer, int[]> unit : fight.units.entrySet()) {
            if (unit.getValue()[0] == side && unit.getValue()[1] > 0) {
                return unit.getKey();
            }
        }
        return 0;
    }
}
