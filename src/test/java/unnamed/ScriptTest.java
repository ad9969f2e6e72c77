/*
 * Drives the booted game through scripted key presses and timed waits, then checks world and
 * player state. Tests cover the opening cutscene, the meadow doors, the elder's quest, the
 * blacksmith and the shop. They all share the static Play.world set up once by boot. Every test
 * except the first starts from Play.newGame and walks to a fixed tile before talking.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest {
    /**
     * Runs once before every test, so each test relies on the one booted Play state rather than
     * its own.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Play.boot();
    }

    @Test
    public void theOpeningCutsceneEndsInTheVillage() throws Exception {
        Play.toTitle();
        Play.press(Play.UP);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                return Play.world.stageId == 36;
            }
        }, 3000);
        // Every caption shows: two lines or more, and a subtitled scene long enough for all.
        String[] captions = Play.world.messages[0];
        for (int k = 0; k < captions.length; k++) {
            int lines = TextUtil.split(captions[k], '\n').length;
            // Every caption needs more than one line. Captions 1 to 3 also need at least 33 frames
            // per line, so a two-line caption needs 66 frames. Caption 0 and captions from 4 on
            // are checked only for their line count.
            assertTrue(captions[k], lines > 1 && (k < 1 || k > 3 || Play.canvas.frames[Play.world.tileSets[0][0]][k].length >= 33 * lines));
        }
        // Makes at most 100 passes with a 200 ms sleep, about 20 seconds in all. FIRE is pressed
        // only while a message box is open, so dialogue advances without sending stray presses to
        // the world.
        for (int i = 0; i < 100 && Play.world.stageId != 1; i++) {
            if (MessageBox.current != null) {
                Play.press(Play.FIRE);
            }
            Thread.sleep(200);
        }
        assertEquals(1, Play.world.stageId);
        assertEquals(9, Play.world.player.state[0]);
        assertEquals(10, Play.world.player.state[1]);
    }

    @Test
    public void theDoorsLeadToTheMeadowAndBack() throws Exception {
        Play.newGame();
        Play.toMeadow();
        assertEquals(2, Play.world.stageId);
        Play.toVillage();
    }

    @Test
    public void theElderGivesHisQuestAndRewardsItOnceWhenItIsDone() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        Play.walkTo(8, 6);
        Play.talk(Play.UP);
        assertEquals("村长", MessageBox.current.speakerName);
        Play.press(Play.FIRE);
        Play.waitForWorldMode(9);
        Play.press(Play.FIRE);
        // Quest progress reads 1 once accepted and 2 after the three kills below.
        assertEquals("accepted", 1, Play.world.questProgress[0][0]);
        Play.waitForWorldMode(10);
        Play.press(Play.FIRE);
        Play.waitForWorldMode(4);
        Play.toMeadow();
        for (int i = 0; i < 3; i++) {
            Play.killOne();
        }
        Play.waitForWorldMode(9);
        assertEquals("done", 2, Play.world.questProgress[0][0]);
        TaskListPanel list = (TaskListPanel) Play.world.activeScreens.elementAt(0);
        // The last label of the task list shows the kill count, which must read 3/3 once the quest
        // is done.
        assertTrue(list.labels[list.labels.length - 1].endsWith("3/3"));
        Play.press(Play.SOFT_R);
        Play.press(Play.SOFT_R);
        Play.waitForWorldMode(4);
        Play.killOne();
        Play.toVillage();
        Play.walkTo(8, 6);
        // Gold and the count at itemRecords[0][2] are taken before both talks. Each pass must then
        // see exactly 200 gold and 3 more, so the second talk must add nothing.
        int gold = p.gold;
        int potions = p.itemRecords[0][2];
        for (int talk = 0; talk < 2; talk++) {
            Play.talk(Play.UP);
            Play.press(Play.FIRE);
            Play.waitForBox();
            Play.press(Play.FIRE);
            Play.waitFor(new Play.Cond() {
                public boolean ok() {
                    return MessageBox.current == null;
                }
            }, 3000);
            assertEquals("the reward is given once", gold + 200, p.gold);
            assertEquals(potions + 3, p.itemRecords[0][2]);
        }
    }

    @Test
    public void theBlacksmithForgesOnlyWithTheMaterials() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        Play.walkTo(14, 4);
        Play.talk(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.waitForWorldMode(16);
        assertEquals(3, Play.world.subState);
        assertEquals("the one recipe", 1, ((StatusPanel) Play.world.activeScreens.elementAt(0)).itemCount);
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        // With no materials the first attempt leaves the item list empty and state[14] at 1.
        assertEquals("refused without the gel", 0, p.items.size());
        assertEquals(1, p.state[14]);
        // Grants the material through grantReward; the asserts below expect it to be used up by
        // the forge.
        p.grantReward(0, 5, 3, false);
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        assertEquals("the iron sword is made", 1, p.items.size());
        assertEquals(1, ((byte[]) p.items.elementAt(0))[0]);
        assertEquals("the gel is used", 0, p.itemRecords[p.itemBase][2]);
        assertEquals("the wooden sword is taken", 0, p.state[14]);
        Play.press(Play.SOFT_R);
        Play.waitForWorldMode(4);
    }

    @Test
    public void theShopRefusesWithoutGoldAndSellsWithIt() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        Play.walkTo(12, 9);
        Play.talk(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        Play.waitForWorldMode(16);
        assertEquals(1, Play.world.subState);
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        assertEquals(0, p.items.size());
        // With 250 gold the sale must leave 150, so one purchase costs 100.
        p.gold = 250;
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        assertEquals(150, p.gold);
        assertEquals(1, p.items.size());
        assertEquals(0, ((byte[]) p.items.elementAt(0))[0]);
        // SOFT_R leaves the shop, and world mode 4 marks the return to walking.
        Play.press(Play.SOFT_R);
        Play.waitForWorldMode(4);
    }
}
