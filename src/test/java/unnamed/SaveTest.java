/*
 * Saves a game through the system menu, goes back to the title, loads the save, and compares the
 * loaded player with the old one field by field. A second test pauses and resumes the MIDlet and
 * checks that frames stop and then run again. slotMenu picks a row of the system menu, waits for
 * the slot screen (mode 5), takes slot 1 and confirms its box. The load builds a new PlayerState,
 * so the old one is kept as p for the comparison.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jdev.CatMID;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    @BeforeClass
    public static void boot() throws Exception {
        Play.boot();
    }

    /** In the system menu, picks row 1 (save) or 3 (load) and slot 1, answering any question. */
    static void slotMenu(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Play.waitForMode(5);
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
    }

    @Test
    public void aSavedGameContinuesFromTheTitleWithTheSamePlayer() throws Exception {
        Play.newGame();
        final PlayerState p = Play.world.player;
        // Two walks bring him below row 10, a position the load must restore.
        Play.walkTo(9, 14);
        Play.walkTo(5, 14);
        assertTrue(p.state[1] > 10);
        p.grantReward(1, 0, 1, false);
        p.gold = 1234;
        Play.openScreen(6);
        slotMenu(1);
        // A further box or a still-open slot screen is answered with one more FIRE.
        if (MessageBox.current != null || Play.canvas.mode == 5) {
            Play.waitForBox();
            Play.press(Play.FIRE);
        }
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                return Play.canvas.mode == 101 && MessageBox.current == null;
            }
        }, 3000);
        assertEquals(SaveManager.slotNames[0], Play.world.dialogLines[82]);
        // These presses and the confirming box end at the title, mode 100.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        Play.waitForMode(100);
        // From the title, DOWN and FIRE reach the slots, FIRE takes slot 1, and the box is
        // confirmed.
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                // A different player object shows the load built a new one.
                return Play.canvas.mode == 101 && Play.world.player != p;
            }
        }, 3000);
        PlayerState q = Play.world.player;
        assertEquals(1, Play.world.stageId);
        assertEquals(p.state[0], q.state[0]);
        assertEquals(p.state[1], q.state[1]);
        assertEquals(p.stats[0], q.stats[0]);
        assertEquals(1234, q.gold);
        assertEquals(1, ((byte[]) q.items.elementAt(0))[0]);
        assertEquals(p.state[5], q.state[5]);
        assertEquals(p.itemRecords[0][2], q.itemRecords[0][2]);
        assertEquals("crit chance", 5, q.critChance);
    }

    @Test
    public void theGameStopsWhileTheMidletIsPaused() throws Exception {
        Play.newGame();
        // pauseApp sets mode 102, and the frame counter in stateRegs[0] must hold still for 300
        // ms; startApp brings back mode 101, and the counter advances again.
        CatMID.instance.pauseApp();
        assertEquals(102, Play.canvas.mode);
        int frame = Play.world.stateRegs[0];
        Thread.sleep(300);
        assertEquals(frame, Play.world.stateRegs[0]);
        CatMID.instance.startApp();
        assertEquals(101, Play.canvas.mode);
        Thread.sleep(300);
        assertTrue(Play.world.stateRegs[0] > frame);
    }
}
