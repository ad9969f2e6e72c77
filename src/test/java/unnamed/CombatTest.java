/*
 * Fights in the meadow and checks the combat and item rules: experience and a level from a kill,
 * loot pickup, a monster's bite and the player's step away, skill costs and cooldowns, potion
 * stacks, a full bag, and where loot lands. Tests combine real key presses through Play with
 * direct writes to player and unit arrays, which set up a case quickly. They then poll the shared
 * world with Play.waitFor, because the effects of a press show up over later frames. Each test
 * starts with Play.newGame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest {
    @BeforeClass
    public static void boot() throws Exception {
        Play.boot();
    }

    @Test
    public void aKilledSlimeGivesExperienceALevelAndLootThatIsPickedUp() throws Exception {
        Play.newGame();
        Play.toMeadow();
        PlayerState p = Play.world.player;
        Play.killOne();
        // The anonymous Cond can only read a final variable, hence this copy.
        final PlayerState player = p;
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                return player.state[5] == 2;
            }
        }, 3000);
        assertTrue(p.messages.contains(Play.world.dialogLines[99] + 2 + Play.world.dialogLines[100]));
        assertTrue("loot on the ground", Play.world.effectManager.groundItems.size() > 0);
        short[] gold = null;
        for (int i = 0; i < Play.world.effectManager.groundItems.size(); i++) {
            short[] b = (short[]) Play.world.effectManager.groundItems.elementAt(i);
            // Ground entries whose field 3 is 4 are the gold drop, which must later add 20 to
            // p.gold; the last such entry is kept.
            if (b[3] == 4) {
                gold = b;
            }
        }
        short[] cell = Play.world.screenToGrid(gold[1], gold[2], new short[2], true);
        Play.walkTo(cell[0], cell[1]);
        // Up to 20 short nudges toward the gold's exact pixel on the axis with the larger gap,
        // because reaching its cell need not touch the item.
        for (int i = 0; i < 20 && p.gold == 0; i++) {
            int dx = gold[1] - p.stats[0];
            int dy = gold[2] - p.stats[1];
            Play.hold(Math.abs(dy) > Math.abs(dx) ? (dy > 0 ? Play.DOWN : Play.UP) : (dx > 0 ? Play.RIGHT : Play.LEFT), 60);
        }
        assertEquals(20, p.gold);
        assertFalse(Play.world.effectManager.groundItems.contains(gold));
    }

    @Test
    public void aSlimeNextToThePlayerBitesAndHeStepsAndHitsBack() throws Exception {
        Play.newGame();
        Play.toMeadow();
        final PlayerState p = Play.world.player;
        final BattleUnit slime = Play.monster();
        // On a diagonal cell, a little off the player's line.
        p.stats[0] += 5;
        slime.waypoints.removeAllElements();
        Play.world.gridToScreen(p.state[0] + 1, p.state[1] + 1, slime.stats);
        slime.state[0] = (byte) (p.state[0] + 1);
        slime.state[1] = (byte) (p.state[1] + 1);
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                // stats[3] below stats[5] means the bite has landed.
                return p.stats[3] < p.stats[5];
            }
        }, 3000);
        final int col = p.state[0];
        // He steps after a bite, however few frames a loaded machine gives him.
        Play.canvas.keyPressed(Play.LEFT);
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                return p.state[0] < col;
            }
        }, 3000);
        Play.canvas.keyReleased(Play.LEFT);
        Play.killOne();
        // killOne stops once any monster dies; the slime's stats[3] at 0 shows it was this one.
        assertEquals(0, slime.stats[3]);
    }

    @Test
    public void skillsSpendTheirCostAndPotionsTheirStacks() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        Play.press('1');
        assertEquals("the skill on key 1 uses a stone", 2, p.itemRecords[p.itemBase - 1][2]);
        assertTrue("its damage is rolled from his swing's range", p.stats[10] > 0 && p.stats[11] >= p.stats[10]);
        // state[10] at 12 after a skill matches the value the cooldown test expects after pressing
        // 7.
        assertEquals(12, p.state[10]);
        // '*' takes one from the stack in record 0, leaving 9; '#' takes one from record 3,
        // leaving 2, and stats[20] ends at 50.
        Play.press('*');
        assertEquals(9, p.itemRecords[0][2]);
        Play.press('#');
        assertEquals(2, p.itemRecords[3][2]);
        assertEquals(50, p.stats[20]);
    }

    @Test
    public void aChargeEndsAtItsRangeAndASkillCoolsDownWhateverIsOnTheStarKey() throws Exception {
        Play.newGame();
        final PlayerState p = Play.world.player;
        // Both skills are learned and placed in quick slots before any key is pressed.
        p.skills[2][1] = 1;
        p.skills[3][1] = 1;
        p.quickSlots[1] = 2;
        p.quickSlots[2] = 3;
        // The energy potion (stack 3) on the star key, as the item screen puts it there.
        p.quickSlots[4] = 3;
        Play.press('#');
        int y = p.stats[1];
        Play.press('3');
        final Projectile charge = (Projectile) Play.world.effectManager.projectiles.elementAt(0);
        // The charge is the first projectile, and its state[4] is 22 just after it is fired.
        assertEquals(22, charge.state[4]);
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                // state[3] of -1 marks the charge as finished; p.state[10] must also have fallen
                // to 1 or less.
                return charge.state[3] == -1 && p.state[10] <= 1;
            }
        }, 3000);
        // The charge's final y in params[1], minus the starting y, may be at most 72 pixels.
        assertTrue("it flew " + (charge.params[1] - y), charge.params[1] - y <= 72);
        Play.press('7');
        assertEquals(12, p.state[10]);
        // The 300 ms give frames time to change skills[3][4], which must stay at 0.
        Thread.sleep(300);
        assertEquals("its cooldown holds", 0, p.skills[3][4]);
    }

    @Test
    public void aFullBagRefusesAPickUp() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        // The loop has no body: grantReward returns false once the bag takes no more, and that
        // ends it.
        while (p.grantReward(0, 0, 1, false)) {
        }
        // A full bag holds bagSize minus 3 entries in items.
        assertEquals(p.bagSize, p.items.size() + 3);
        assertTrue("a stack already held still fits", Play.world.effectManager.applyItem(0, 8, 1, false));
        short[] here = Play.world.gridToScreen(p.state[0] + 1, p.state[1], new short[2]);
        Play.world.effectManager.groundItems.addElement(new short[] { 1, here[0], here[1], 0, 1 });
        Play.walkTo(p.state[0] + 1, p.state[1]);
        assertEquals(1, Play.world.effectManager.groundItems.size());
        assertTrue(p.messages.contains(Play.world.dialogLines[39]));
    }

    @Test
    public void lootFallsOnlyWhereThePlayerCanWalk() throws Exception {
        Play.newGame();
        BattleUnit dead = new BattleUnit(Play.world);
        dead.allocate(true);
        dead.state[0] = 1;
        dead.state[1] = 4;
        // A single drop row for a unit at cell (1, 4); dropLoot must put down 6 items, and
        // pathGrid must report each of their cells walkable.
        dead.itemDrops = new byte[][] { { 100, 0, 20, 94, 1, -128, 1, 97, 1, 0, 5, 0, 7 } };
        Play.world.effectManager.dropLoot(dead);
        assertEquals(6, Play.world.effectManager.groundItems.size());
        for (int i = 0; i < 6; i++) {
            short[] b = (short[]) Play.world.effectManager.groundItems.elementAt(i);
            short[] cell = Play.world.screenToGrid(b[1], b[2], new short[2], true);
            assertTrue(cell[0] + "," + cell[1], Play.world.pathGrid.isWalkable(cell[0], cell[1]));
        }
    }
}
