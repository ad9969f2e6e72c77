package unnamed;

import java.util.Vector;

/**
 * Runs the game's and the stages' scripts, and is the brain of the monsters.
 *
 * A script is an int[] of records of six ints {event, operation, a, b, c, d}; the records whose
 * event is the one raised run in order. Its strings are the stage's messages[k]. Events: 0 first
 * visit of a stage, 1 every entry, 2 the unit died, 3 leaving the game, 4 touched by the player,
 * 12 stage start.
 */
public final class ActionQueue {
    /** Operation names as the stage files write them; the index is the code. */
    private static final String OPS = " warp say ask give wake quest shop count done";
    /**
     * Each code is the position of its word in OPS, so the constants and the string must change
     * together.
     */
    private static final int WARP = 1, SAY = 2, ASK = 3, GIVE = 4, WAKE = 5, QUEST = 6, SHOP = 7, COUNT = 8, DONE = 9;
    /** The operations that consume the event: the player stops at a unit that runs one. */
    private static final int CONSUMING = 1 << WARP | 1 << SAY | 1 << ASK | 1 << QUEST | 1 << SHOP;
    /** The game-level script: a new game opens with the cutscene stage. */
    private static final int[] GAME = { 0, WARP, 36, 0, 0, 0 };
    /** A monster gives up a chase after this many steps. */
    private static final int CHASE_STEPS = 90;
    private GameWorld2 world;

    public ActionQueue(GameWorld2 w) {
        world = w;
    }

    /**
     * Returns the code of a word as the stage files write it, or -1 for a word that is not in OPS.
     */
    public static int opCode(String name) {
        String[] names = TextUtil.split(OPS, ' ');
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Raises an event on the current stage's script (stageScope) or on the game's. */
    public void select(int event, boolean stageScope) {
        if (stageScope) {
            // The stage's script and its strings are entry 1 of stageScripts and of messages.
            runScript(world.stageScripts[1], event, world.getFlag(-1, 1, 0, false), world.getFlag(-1, 0, 0, false), world.messages[1], null);
        } else {
            // The game script runs with both flags 1 and no strings, so it may hold no SAY or ASK
            // record.
            runScript(GAME, event, 1, 1, null, null);
        }
    }

    /** Runs the records of this event; true when one of them consumes it. */
    public boolean runScript(int[] script, int event, int ownFlag, int stageFlag, String[] strings, BattleUnit unit) {
        boolean ran = false;
        // A trailing record shorter than six ints is never read, and a null script returns false.
        for (int i = 0; script != null && i + 5 < script.length; i += 6) {
            if (script[i] != event) {
                continue;
            }
            // This is set before the record runs, so a consuming record counts even when it stops
            // the event.
            ran |= (CONSUMING >> script[i + 1] & 1) != 0;
            if (!run(script, i, ownFlag, strings, unit)) {
                break;
            }
        }
        return ran;
    }

    /** One record; false stops the rest of the event. */
    private boolean run(int[] s, int i, int ownFlag, String[] strings, BattleUnit unit) {
        PlayerState p = world.player;
        switch (s[i + 1]) {
        case WARP:
            // A warp always ends the event, because the stage changes under the records that
            // follow.
            enter(s[i + 2], s[i + 3], s[i + 4], s[i + 5]);
            return false;
        case SAY:
            // The player drops into action 0 while the line is shown.
            p.setAction(p.state[9], p.state[11], 0);
            say(strings[s[i + 2]]);
            // show sets overlayShown when the back key closed a spoken line, and that skips the
            // rest of the dialogue.
            if (world.overlayShown) {
                world.overlayShown = false;
                return false;
            }
            return true;
        case ASK: {
            // The first line is the question and the rest are options. Only option 0 lets the
            // event go on; the back key (-1) stops it.
            String[] q = TextUtil.split(strings[s[i + 2]], '\n');
            String[] options = new String[q.length - 1];
            System.arraycopy(q, 1, options, 0, options.length);
            return MessageBox.getInstance(world).choose(q[0], options) == 0;
        }
        case GIVE:
            // This runs only with a nonzero own flag. A granted reward then sets the flag of this
            // script's index.
            if (ownFlag != 0 && p.grantReward(s[i + 2], s[i + 3], s[i + 4], true)) {
                world.getFlag(-1, scriptIndex(s), 0, true);
            }
            return true;
        case WAKE:
            // WAKE needs a unit, so it belongs only in a unit's script. A negative a keeps the
            // unit's stats.
            if (s[i + 2] >= 0) {
                unit.loadStats(s[i + 3], s[i + 2], 0, false);
            }
            unit.setAction(s[i + 4], s[i + 4], 0);
            world.dirtyFlags |= 2;
            return true;
        case QUEST:
            // The quest is offered only while untaken (state 0), and the offer ends the event.
            if (world.questProgress[s[i + 2]][0] == 0) {
                world.lastSelect = (byte) s[i + 2];
                world.getStateValue(0, 9, true);
                return false;
            }
            return true;
        case SHOP:
            // StatusPanel reads these: subStage is the item-table bit the shop sells, subState the
            // kind (1 shop, 3 forge).
            world.subStage = (byte) s[i + 2];
            world.subState = (byte) s[i + 3];
            world.getStateValue(0, 16, true);
            return false;
        case COUNT:
            // The count rises only while the quest is taken (state 1), and checkQuestDone sees the
            // new count at once.
            if (world.questProgress[s[i + 2]][0] == 1) {
                world.questProgress[s[i + 2]][4]++;
                world.checkQuestDone(s[i + 2]);
            }
            return true;
        case DONE:
            // The records after this one run only once the quest is in state 2.
            return world.questProgress[s[i + 2]][0] == 2;
        }
        return true;
    }

    /**
     * Matches by reference, so any other array, such as GAME or a unit's script, gives 0.
     */
    private int scriptIndex(int[] s) {
        for (int k = 0; k < world.stageScripts.length; k++) {
            if (world.stageScripts[k] == s) {
                return k;
            }
        }
        return 0;
    }

    /** Enters a stage with the player on a cell, then places the camera as a load does. */
    private void enter(int stage, int col, int row, int dir) {
        world.hudHidden = false;
        // Stage 36 is the cutscene, so it gets no stats and no camera placement; neither does a
        // failed entry.
        if (!world.enterStage(stage, col, row, dir, false) || stage == 36) {
            return;
        }
        // A new game's player gets his stats on the first stage that shows him.
        if (world.player.state[5] == 0) {
            world.player.loadStats(1, 0, 0, false);
        }
        // The camera goes to the cell one step ahead of the player in dir.
        short[] dst = world.gridToScreen(col + GameWorld2.directionOffsets[dir][0], row + GameWorld2.directionOffsets[dir][1], new short[2]);
        world.scrollX = dst[0];
        world.scrollY = dst[1];
        world.moveCamera(world.scrollX, world.scrollY, false, true);
        world.dirtyFlags |= 3;
    }

    /** A dialogue line "@PPf$SSname:text": portrait, face shown, sound id, speaker. */
    private void say(String line) {
        MessageBox box = MessageBox.getInstance(world);
        short[] face = null;
        // Example "@031$12Guard:Halt": portrait 3, face shown, sound 12 skipped, speaker "Guard",
        // text "Halt". A line without '@' is shown whole.
        if (line.charAt(0) == '@') {
            box.portrait = (byte) Integer.parseInt(line.substring(1, 3));
            if (line.charAt(3) == '1') {
                face = world.game.frames[world.tileSets[0][1]][2];
            }
            line = line.substring(4);
            if (line.charAt(0) == '$') {
                // The sound id has one or two digits: "$5" drops two chars, "$12" three.
                line = line.substring(Character.isDigit(line.charAt(2)) ? 3 : 2);
            }
            int colon = line.indexOf(':');
            if (colon >= 0) {
                box.speakerName = line.substring(0, colon);
                line = line.substring(colon + 1);
            }
        }
        // This stays true while the box blocks, and show clears it.
        world.busy = true;
        box.show(line, face, 1);
    }

    /**
     * The monsters' brain. Events: 0 idle loop ended, 1 moving (flags 1 arrived, 2 blocked),
     * 3/4 attack ended, 7 wait ended, 8 recovered from a hit.
     */
    public void onUnitEvent(BattleUnit u, int event, int flags, int kind) {
        // Units of kind 20 and up have no brain, and nothing acts once the player is dead or
        // absent.
        if (kind >= 20 || world.player == null || world.player.stats[3] <= 0) {
            return;
        }
        // Between cells the unit strikes if the player came into reach, and otherwise keeps
        // walking.
        if (event == 1 && flags == 0) {
            if (inReach(u)) {
                attack(u);
            }
            return;
        }
        if (event == 1 && (flags & 2) != 0 && !inReach(u)) {
            // Blocked by another unit: wait a moment before planning again.
            u.waypoints.removeAllElements();
            // A wait of 5 to 14, counted down in state[4].
            u.state[4] = (byte) (5 + world.randomInt(10));
            u.setAction(u.state[9], u.state[9], 0);
            return;
        }
        if (event == 3 || event == 4) {
            // Every attack is followed by a rest of 8.
            u.state[4] = 8;
            u.setAction(u.state[9], u.state[9], 0);
            return;
        }
        // The idle loop re-plans only once the wait has run out.
        if (event == 0 && u.state[4] > 0) {
            return;
        }
        // Event 8 means the unit was hit, so it chases from any distance.
        think(u, event == 8);
    }

    /** Counts a chase's steps and gives it up when it runs too long. */
    public void onUnitMove(BattleUnit u) {
        // state[40] restarts at 0 with each new path. After 90 steps the unit rests 30.
        if (++u.state[40] > CHASE_STEPS) {
            u.state[40] = 0;
            u.waypoints.removeAllElements();
            u.state[4] = 30;
            u.setAction(u.state[9], u.state[9], 0);
        }
    }

    private void think(BattleUnit u, boolean hit) {
        PlayerState p = world.player;
        if (inReach(u)) {
            attack(u);
            return;
        }
        // Sight is in cells, 5 when state[20] is 0 or less. With sight 5 the unit chases at dc 3,
        // dr 4 (9 + 16 <= 25) but not at dc 4, dr 4.
        int sight = u.state[20] > 0 ? u.state[20] : 5;
        int dc = p.state[0] - u.state[0];
        int dr = p.state[1] - u.state[1];
        if (hit || dc * dc + dr * dr <= sight * sight) {
            Vector path = world.pathGrid.findPath(u.state[0], u.state[1], p.state[0], p.state[1]);
            // An empty path means the unit already stands on the player's cell.
            if (path != null && path.size() > 0) {
                u.waypoints = path;
                u.state[40] = 0;
                u.setAction(u.state[9], u.state[9], 1);
                return;
            }
        }
        // Nothing to chase: wander a step now and then.
        u.state[4] = (byte) (10 + world.randomInt(20));
        int d = world.randomInt(4);
        int c = u.state[0] + GameWorld2.directionOffsets[d][0];
        int r = u.state[1] + GameWorld2.directionOffsets[d][1];
        // One chance in three of a step, and only onto a walkable cell.
        if (world.randomInt(3) == 0 && world.pathGrid.isWalkable(c, r)) {
            u.waypoints.removeAllElements();
            u.waypoints.addElement(new byte[] { (byte) c, (byte) r });
            u.setAction(d, d, 1);
        } else {
            u.setAction(u.state[9], u.state[9], 0);
        }
    }

    /**
     * The player is where a bite toward him lands, and so where his swing lands on the monster:
     * less than a cell aside and less than 26 px ahead.
     */
    private boolean inReach(BattleUnit u) {
        int dx = Math.abs(world.player.stats[0] - u.stats[0]);
        int dy = Math.abs(world.player.stats[1] - u.stats[1]);
        // In pixels, dx 10, dy 20 is in reach (10 < 16, 20 < 26), but dx 0, dy 26 is not.
        return Math.min(dx, dy) < 16 && Math.max(dx, dy) < 26;
    }

    private void attack(BattleUnit u) {
        int dx = world.player.stats[0] - u.stats[0];
        int dy = world.player.stats[1] - u.stats[1];
        // Faces the player: 0 when below, 2 above, 1 to the right, 3 to the left. A tie goes
        // horizontal.
        int d = Math.abs(dy) > Math.abs(dx) ? (dy > 0 ? 0 : 2) : (dx > 0 ? 1 : 3);
        u.waypoints.removeAllElements();
        u.state[12] = 0;
        u.setAction(d, d, 3);
    }
}
