/*
 * Starts a new game and holds LEFT: the player must move within 600 ms, stop at a cell whose left
 * neighbour pathGrid reports unwalkable, and stay on that cell when LEFT is held again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    @BeforeClass
    public static void boot() throws Exception {
        Play.boot();
    }

    @Test
    public void newGamePutsThePlayerInTheVillageAndHeWalksUntilAWall() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        assertNotNull(p.frames);
        assertTrue(p.stats[5] > 0);
        int col = p.state[0];
        Play.hold(Play.LEFT, 600);
        assertTrue("walked", p.state[0] < col);
        Play.hold(Play.LEFT, 3000);
        int stopped = p.state[0];
        assertTrue("a wall stopped him", !Play.world.pathGrid.isWalkable(stopped - 1, p.state[1]));
        Play.hold(Play.LEFT, 600);
        assertEquals(stopped, p.state[0]);
    }
}
