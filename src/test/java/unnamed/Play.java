package unnamed;

import javax.microedition.lcdui.Display;

import jdev.CatMID;

/** Boots the real MIDlet once in MicroEmulator's headless runner and drives it through its keys. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static TextUtil canvas;
    static GameWorld2 world;

    interface Cond {
        boolean ok();
    }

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
        for (long end = System.currentTimeMillis() + ms; !c.ok(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: mode " + canvas.mode + " stage " + world.stageId + " world mode " + world.getStateValue(0, 0, false));
            }
        }
    }

    /** A short tap, as a user gives it. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(80);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** Holds a key down for a while. */
    static void hold(int key, int ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        Thread.sleep(200);
    }

    /** Back to the title (the world is dropped as after a failed load), then a new game into the village. */
    static void newGame() throws Exception {
        if (canvas.mode != 100) {
            world.needsRedraw = true;
            waitFor(new Cond() {
                public boolean ok() {
                    return canvas.mode == 100;
                }
            }, 3000);
        }
        press(UP);
        press(UP);
        press(FIRE);
        waitFor(new Cond() {
            public boolean ok() {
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
