package unnamed;

import javax.microedition.lcdui.Display;

import jdev.CatMID;

/** Boots the real MIDlet once in MicroEmulator's headless runner and drives it through its keys. */
final class Play {
    /**
     * Negative codes as the canvas receives them for the arrows, fire and the two soft keys.
     * Digits, star and hash are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static TextUtil canvas;
    static GameWorld2 world;

    interface Cond {
        boolean ok();
    }

    /**
     * Synchronized and guarded by canvas, so every test class shares one booted MIDlet and later
     * calls return the same canvas.
     */
    static synchronized TextUtil boot() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "jdev.CatMID" });
            waitFor(new Cond() {
                public boolean ok() {
                    return CatMID.instance != null && Display.getDisplay(CatMID.instance).getCurrent() instanceof TextUtil;
                }
            }, 5000);
            canvas = (TextUtil) Display.getDisplay(CatMID.instance).getCurrent();
            world = canvas.world;
        }
        return canvas;
    }

    static void waitFor(Cond c, int ms) throws Exception {
        // The condition is checked first, so one that already holds returns at once. On timeout,
        // the error names the mode, stage, world mode, box and current displayable.
        for (long end = System.currentTimeMillis() + ms; !c.ok(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: mode " + canvas.mode + " stage " + world.stageId + " world mode " + world.getStateValue(0, 0, false)
                        + " box " + (MessageBox.current != null) + " shown " + Display.getDisplay(CatMID.instance).getCurrent());
            }
        }
    }

    /** A short tap, as a user gives it. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        // 80 ms down and 150 ms after release give the game loop frames to see both the press and
        // the release.
        Thread.sleep(80);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** Holds a key down for a while. */
    static void hold(int key, int ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        // 200 ms after release lets movement settle before callers read positions.
        Thread.sleep(200);
    }

    /** Walks to (col, row) along the stage's shortest path, one cell at a time, until a dialog or a door stops him, lining up when a corner stops him. */
    static void walkTo(int col, int row) throws Exception {
        final PlayerState p = world.player;
        int stage = world.stageId;
        // At most 80 steps. It stops early at the target, when any dialog box opens, or when a
        // door changes the stage.
        for (int n = 0; n < 80 && (p.state[0] != col || p.state[1] != row) && MessageBox.current == null && world.stageId == stage; n++) {
            // Recomputed from his current cell every step, since a step can end somewhere else.
            java.util.Vector path = world.pathGrid.findPath(p.state[0], p.state[1], col, row);
            if (path == null || path.size() == 0) {
                return;
            }
            final byte[] next = (byte[]) path.elementAt(0);
            canvas.keyPressed(next[0] > p.state[0] ? RIGHT : next[0] < p.state[0] ? LEFT : next[1] > p.state[1] ? DOWN : UP);
            // Waits up to about a second (50 × 20 ms) for him to reach the next cell.
            for (int m = 0; m < 50 && (p.state[0] != next[0] || p.state[1] != next[1]); m++) {
                Thread.sleep(20);
            }
            canvas.keyReleased(0);
            Thread.sleep(120);
            // Not reaching the cell means a corner caught him. A short nudge to his cell's middle
            // lets the next step pass.
            if ((p.state[0] != next[0] || p.state[1] != next[1]) && lineUp(next) != 0) {
                hold(lineUp(next), 60);
            }
        }
    }

    /** Walks into the unit in that direction until it answers with a dialog box. */
    static void talk(int key) throws Exception {
        canvas.keyPressed(key);
        waitForBox();
        canvas.keyReleased(key);
    }

    static int dir(int key) {
        // Facing index: down 0, right 1, up 2, and any other key 3.
        return key == DOWN ? 0 : key == RIGHT ? 1 : key == UP ? 2 : 3;
    }

    static int living() {
        int n = 0;
        for (int i = 0; i < world.objectList.size(); i++) {
            BattleUnit u = (BattleUnit) world.objectList.elementAt(i);
            // Tier 1 units with hit points above 0 count as living monsters.
            if (u.getTier() == 1 && u.stats[3] > 0) {
                n++;
            }
        }
        return n;
    }

    /** Fights the nearest monster, whichever it is as they move, until one of them dies. */
    static void killOne() throws Exception {
        PlayerState p = world.player;
        int alive = living();
        for (int n = 0; n < 300 && living() == alive; n++) {
            // Below half health, drinks from stack 0 with the star key while any are left.
            if (p.stats[3] < p.stats[5] / 2 && p.itemRecords[0][2] > 0) {
                press('*');
            }
            BattleUnit u = monster();
            int dx = u.stats[0] - p.stats[0];
            int dy = u.stats[1] - p.stats[1];
            int key = Math.abs(dy) > Math.abs(dx) ? (dy > 0 ? DOWN : UP) : (dx > 0 ? RIGHT : LEFT);
            // Strikes only when the smaller gap is under 16 pixels and the larger under 26. For
            // example, dx 10 and dy 20 strike, while dx 0 and dy 30 walk.
            if (Math.min(Math.abs(dx), Math.abs(dy)) >= 16 || Math.max(Math.abs(dx), Math.abs(dy)) >= 26) {
                java.util.Vector path = world.pathGrid.findPath(p.state[0], p.state[1], u.state[0], u.state[1]);
                int side = 0;
                // With a path of one cell the monster is next to him, so the direct key is kept.
                if (path != null && path.size() > 1) {
                    byte[] next = (byte[]) path.elementAt(0);
                    key = next[0] > p.state[0] ? RIGHT : next[0] < p.state[0] ? LEFT : next[1] > p.state[1] ? DOWN : UP;
                    side = lineUp(next);
                }
                hold(side != 0 ? side : key, side != 0 ? 60 : 100);
            } else {
                // Turns to face the monster before FIRE.
                if (p.state[9] != dir(key)) {
                    press(key);
                }
                press(FIRE);
            }
        }
    }

    /** The key that brings him to his cell's middle across his way to next, or 0 when he is there: off it, a wall's corner would stop him. */
    static int lineUp(byte[] next) {
        PlayerState p = world.player;
        short[] mid = world.gridToScreen(p.state[0], p.state[1], new short[2]);
        // Only the offset across the way to next is corrected. For example, for a vertical step
        // with the cell's middle at x 100 and him at 97, off is 3 and the key is RIGHT.
        int off = next[0] == p.state[0] ? mid[0] - p.stats[0] : mid[1] - p.stats[1];
        return off == 0 ? 0 : next[0] == p.state[0] ? (off > 0 ? RIGHT : LEFT) : (off > 0 ? DOWN : UP);
    }

    /** The nearest living monster. */
    static BattleUnit monster() {
        BattleUnit best = null;
        int bd = Integer.MAX_VALUE;
        for (int i = 0; i < world.objectList.size(); i++) {
            BattleUnit u = (BattleUnit) world.objectList.elementAt(i);
            int d = Math.abs(u.stats[0] - world.player.stats[0]) + Math.abs(u.stats[1] - world.player.stats[1]);
            // Manhattan distance in pixels. The result is null when no monster is alive.
            if (u.getTier() == 1 && u.stats[3] > 0 && d < bd) {
                bd = d;
                best = u;
            }
        }
        return best;
    }

    static void waitForMode(final int m) throws Exception {
        waitFor(new Cond() {
            public boolean ok() {
                return canvas.mode == m;
            }
        }, 3000);
    }

    static void waitForWorldMode(final int m) throws Exception {
        waitFor(new Cond() {
            public boolean ok() {
                return world.getStateValue(0, 0, false) == m;
            }
        }, 3000);
    }

    static void waitForBox() throws Exception {
        waitFor(new Cond() {
            public boolean ok() {
                return MessageBox.current != null;
            }
        }, 3000);
    }

    /** Opens the game menu and the screen of its button (0-7, two per row). */
    static void openScreen(int button) throws Exception {
        press(SOFT_L);
        waitForWorldMode(14);
        // Two buttons per row, so button 5 is two DOWNs and a RIGHT. Its screen is world mode 6 +
        // 5 = 11.
        for (int i = 0; i < button / 2; i++) {
            press(DOWN);
        }
        if (button % 2 == 1) {
            press(RIGHT);
        }
        press(FIRE);
        waitForWorldMode(6 + button);
        // Lets the opened screen settle before the next keys.
        Thread.sleep(150);
    }

    /** From the village through its south door into the meadow. */
    static void toMeadow() throws Exception {
        walkTo(9, 19);
        // The door is entered by pressing into it, so DOWN is held until the stage has changed.
        canvas.keyPressed(DOWN);
        waitFor(new Cond() {
            public boolean ok() {
                // Row 19 is still the village's for a moment after the stage changes.
                return world.stageId == 2 && world.player.state[1] >= 3 && world.player.state[1] < 19;
            }
        }, 3000);
        canvas.keyReleased(DOWN);
        Thread.sleep(200);
    }

    /** From the meadow through its north door to the village's south door. */
    static void toVillage() throws Exception {
        walkTo(9, 3);
        canvas.keyPressed(UP);
        waitFor(new Cond() {
            public boolean ok() {
                return world.stageId == 1 && world.player.state[1] >= 15;
            }
        }, 3000);
        canvas.keyReleased(UP);
    }

    /** Back to the title: the world is dropped, as after a failed load. */
    static void toTitle() throws Exception {
        if (canvas.mode != 100) {
            // Raising needsRedraw drops the world back to the title, mode 100.
            world.needsRedraw = true;
            waitForMode(100);
        }
    }

    /** From the title, a new game into the village (the cutscene skipped). */
    static void newGame() throws Exception {
        toTitle();
        press(UP);
        press(UP);
        press(FIRE);
        waitFor(new Cond() {
            public boolean ok() {
                // Stage 36 in world mode 15 is the cutscene. SOFT_R skips it into stage 1 in world
                // mode 4.
                return world.stageId == 36 && world.getStateValue(0, 0, false) == 15;
            }
        }, 3000);
        press(SOFT_R);
        waitFor(new Cond() {
            public boolean ok() {
                return world.stageId == 1 && world.getStateValue(0, 0, false) == 4;
            }
        }, 3000);
    }
}
