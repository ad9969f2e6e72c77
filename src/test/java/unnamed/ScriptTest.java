package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest {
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
        Play.walkTo(9, 3);
        Play.canvas.keyPressed(Play.UP);
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                return Play.world.stageId == 1 && Play.world.getStateValue(0, 0, false) == 4;
            }
        }, 3000);
        Play.canvas.keyReleased(Play.UP);
        assertTrue("by the village's south door", Play.world.player.state[1] >= 15);
    }

    @Test
    public void theElderSpeaksGivesOnceAndHisQuestIsDoneByKillingSlimes() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        Play.walkTo(8, 6);
        Play.talk(Play.UP);
        assertEquals("村长", MessageBox.current.speakerName);
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        Play.waitForWorldMode(9);
        assertEquals(13, p.itemRecords[0][2]);
        Play.press(Play.FIRE);
        assertEquals("accepted", 1, Play.world.questProgress[0][0]);
        Play.waitForWorldMode(10);
        Play.press(Play.FIRE);
        Play.waitForWorldMode(4);
        Play.talk(Play.UP);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.SOFT_R);
        Play.press(Play.SOFT_R);
        Play.waitForWorldMode(4);
        assertEquals("the gift is given once", 13, p.itemRecords[0][2]);
        Play.toMeadow();
        for (int i = 0; i < 3; i++) {
            Play.killOne();
        }
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                return Play.world.questProgress[0][0] == 2;
            }
        }, 8000);
        Play.press(Play.SOFT_L);
        Play.waitForWorldMode(14);
        Play.press(Play.RIGHT);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.waitForWorldMode(9);
        Thread.sleep(200);
        TaskListPanel list = (TaskListPanel) Play.world.activeScreens.elementAt(0);
        assertTrue(list.labels[list.labels.length - 1].endsWith("3/3"));
        Play.press(Play.SOFT_R);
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
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        assertEquals(0, p.items.size());
        p.gold = 250;
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        assertEquals(150, p.gold);
        assertEquals(1, p.items.size());
        assertEquals(0, ((byte[]) p.items.elementAt(0))[0]);
        Play.press(Play.SOFT_R);
        Play.waitForWorldMode(4);
    }
}
