/*
 * Checks small rules the game code relies on, mostly by calling TextUtil, GameWorld, ActionQueue
 * and the loaded tables directly on the booted canvas. They cover split keeping empty fields,
 * selection that stops or wraps, table reads that give 0 outside their data, arrays written to and
 * read back from data streams, box overlap, path finding and script ops. The three tests that need
 * the village's grid, a live script runner or a player start a new game first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: text and table lookups, keys, saves' arrays, bag space, paths, scripts. */
public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Play.boot();
    }

    @Test
    public void splitKeepsEmptyFieldsSoIndexesHold() {
        assertArrayEquals(new String[] { "a", "", "b", "" }, TextUtil.split("a||b|", '|'));
        assertEquals("", Play.world.dialogLines[42]);
        assertEquals("获得金币+", Play.world.dialogLines[41]);
    }

    @Test
    public void selectionMovesOnItsAxisAndStopsOrWraps() {
        // The same UP move from 0 stops at 0 when the last argument is 2 but wraps to 2 when it is
        // 6; DOWN from 2 with 6 wraps to 0.
        assertEquals(0, TextUtil.moveSelection(0, 3, Play.UP, 2));
        assertEquals(2, TextUtil.moveSelection(0, 3, Play.UP, 6));
        assertEquals(0, TextUtil.moveSelection(2, 3, Play.DOWN, 6));
        assertEquals(1, TextUtil.moveSelection(1, 3, Play.LEFT, 2));
        // Key '6' moves 1 to 2, while LEFT with a last argument of 2 leaves 1 in place.
        assertEquals(2, TextUtil.moveSelection(1, 3, '6', 1));
        assertEquals("a list that fits on its page does not scroll", 0, TextUtil.moveSelection(0, -2, Play.DOWN, 2));
    }

    @Test
    public void tableLookupsGiveZeroForMissingRowsAndColumns() {
        TextUtil t = Play.canvas;
        String[] out = { "x" };
        // Rows -1 and 50, skill row 80 and column 99 all read as 0, and out[0] keeps its "x".
        assertEquals(0, t.readTable(t.itemTable, -1, 1, 0, out, false));
        assertEquals(0, t.readTable(t.itemTable, 50, 1, 0, out, false));
        assertEquals(0, t.readTable(t.skillTable, 80, 2, 0, out, false));
        assertEquals(0, t.readTable(t.itemTable, 0, 99, 0, out, false));
        assertEquals("x", out[0]);
        assertEquals(12, t.readTable(t.itemTable, 1, 6, 0, out, false));
        t.readTable(t.monsterTable, 1, 22, 0, out, false);
        assertEquals("", out[0]);
    }

    @Test
    public void savedArraysComeBackAndNullStaysNull() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The third argument is the same on write and read, 1 for the int array and 2 for the
        // short ones; a null written reads back as null.
        Play.canvas.writeArray(out, new int[] { 7, -1, 100000 }, 1);
        Play.canvas.writeArray(out, null, 2);
        Play.canvas.writeArray(out, new short[] { 3, -4 }, 2);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new int[] { 7, -1, 100000 }, (int[]) Play.canvas.readArray(in, 0, 1));
        assertNull(Play.canvas.readArray(in, 0, 2));
        assertArrayEquals(new short[] { 3, -4 }, (short[]) Play.canvas.readArray(in, 0, 2));
    }

    @Test
    public void boxesThatOnlyTouchDoNotOverlap() {
        // Boxes whose edges meet at 16 do not overlap, while sharing the one pixel at 15 does.
        assertFalse(TextUtil.intersects(new short[] { 0, 0, 16, 16 }, new short[] { 16, 0, 32, 16 }));
        assertTrue(TextUtil.intersects(new short[] { 0, 0, 16, 16 }, new short[] { 15, 15, 32, 32 }));
    }

    @Test
    public void aStageThatIsNotShippedCannotBeEnteredAndSaysWhich() throws Exception {
        Play.newGame();
        // Stage 2's script is replaced with a warp to stage 5, so the south door runs it; the
        // box's private lines are read through reflection.
        Play.world.stageScripts[2] = new int[] { 4, ActionQueue.opCode("warp"), 5, 1, 1, 0 };
        Play.walkTo(9, 19);
        Play.talk(Play.DOWN);
        java.lang.reflect.Field lines = MessageBox.class.getDeclaredField("lines");
        lines.setAccessible(true);
        assertEquals("无法进入关卡5", ((String[]) lines.get(MessageBox.current))[0]);
        Play.press(Play.FIRE);
        // Confirming the box drops the game back to the title, mode 100.
        Play.waitForMode(100);
    }

    @Test
    public void pathsGoRoundWallsOneCellAtATime() throws Exception {
        Play.newGame();
        GameWorld g = Play.world.pathGrid;
        // From (1,4) to (1,1) the path holds 3 cells; the start cell is not in it, as the first
        // step is checked against it.
        Vector path = g.findPath(1, 4, 1, 1);
        assertEquals(3, path.size());
        path = g.findPath(3, 4, 3, 1);
        byte[] last = { 3, 4 };
        for (int i = 0; i < path.size(); i++) {
            byte[] step = (byte[]) path.elementAt(i);
            assertEquals(1, Math.abs(step[0] - last[0]) + Math.abs(step[1] - last[1]));
            assertTrue(g.isWalkable(step[0], step[1]));
            last = step;
        }
        assertTrue("round the house", path.size() > 3);
        // findPath gives null when no route exists.
        assertNull("the corner behind two walls", g.findPath(1, 1, 0, 0));
    }

    @Test
    public void scriptsConsumeOnlyWhatStopsThePlayerAndCountOnlyAcceptedQuests() throws Exception {
        Play.newGame();
        ActionQueue q = Play.world.scriptRunner;
        PlayerState p = Play.world.player;
        assertFalse(q.runScript(BattleUnit.hashKeys, 4, 1, 1, Play.world.messages[0], p));
        int potions = p.itemRecords[0][2];
        // A "done" check on quest 0 guards a "give"; the quest is not done, so record 0's stack
        // stays the same.
        int[] reward = { 4, ActionQueue.opCode("done"), 0, 0, 0, 0, 4, ActionQueue.opCode("give"), 94, 6, 1, 0 };
        q.runScript(reward, 4, 1, 1, null, p);
        assertEquals("no reward before the quest is done", potions, p.itemRecords[0][2]);
        // "count" on quest 0 must leave questProgress[0][4] at 0, because the quest was never
        // accepted.
        q.runScript(new int[] { 2, ActionQueue.opCode("count"), 0, 0, 0, 0 }, 2, 1, 1, null, p);
        assertEquals("a quest not accepted does not count", 0, Play.world.questProgress[0][4]);
    }

}
