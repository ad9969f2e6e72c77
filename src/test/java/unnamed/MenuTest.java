/*
 * Each test opens one screen through Play.openScreen, which presses the left soft key, steps
 * through the two-column button grid and waits for world mode 6 plus the button. It then works the
 * screen with key presses and checks the player, world or canvas field that screen changes. Values
 * the case needs, such as bonus points, talent points, badge levels or volume, are written
 * directly before the screen opens. Backing out returns to world mode 14, the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each screen of the game menu opens from play and does one of its jobs. */
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Play.boot();
    }

    @Test
    public void attributesSpendAPointUntilNoneIsLeft() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        p.bonusPoints = 1;
        int str = p.stats[7];
        Play.openScreen(0);
        Play.press(Play.FIRE);
        assertEquals(str + 1, p.stats[7]);
        assertEquals(0, p.bonusPoints);
        // With no points left, a second FIRE must not raise stats[7].
        Play.press(Play.FIRE);
        assertEquals(str + 1, p.stats[7]);
        Play.press(Play.SOFT_R);
        Play.waitForWorldMode(14);
    }

    @Test
    public void itemsEquipAWeaponFromTheBag() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        p.grantReward(1, 0, 1, false);
        int attack = p.stats[21];
        Play.openScreen(1);
        // Three DOWNs reach the granted iron sword, two FIREs equip it, and the box that follows
        // is dismissed.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        assertEquals("the iron sword is in the weapon slot", 2, p.state[14]);
        // The attack loses the wooden sword's 5 and gains the iron sword's 12.
        assertEquals(attack - 5 + 12, p.stats[21]);
        assertEquals("the wooden sword went back to the bag", 0, ((byte[]) p.items.elementAt(0))[0]);
    }

    @Test
    public void talentsLearnWithAPointAndRefuseWithoutOne() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        p.talentPoints = 1;
        Play.openScreen(2);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(1, p.skills[1][1]);
        assertEquals(0, p.talentPoints);
        // Without a point, learning again brings a box and leaves the level at 1.
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.waitForBox();
        Play.press(Play.FIRE);
        assertEquals(1, p.skills[1][1]);
    }

    @Test
    public void theMapScrollsWithTheArrows() throws Exception {
        Play.newGame();
        Play.openScreen(4);
        MapScreen map = (MapScreen) Play.world.activeScreens.elementAt(0);
        int x = map.offsetX;
        Play.press(Play.RIGHT);
        assertTrue(map.offsetX != x);
    }

    @Test
    public void aWornBadgeGivesItsBonus() throws Exception {
        Play.newGame();
        PlayerState p = Play.world.player;
        // Badge 3 is marked owned at level 1 and cached so the badge screen offers it; three
        // RIGHTs select it.
        Play.world.badgeLevels[3][0] = 1;
        Play.world.badgeCache[3] = 1;
        Play.openScreen(5);
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(1, Play.world.badgeLevels[3][1]);
        p.grantReward(100, 4, 0, false);
        // With the badge worn, a grant of 100 gold becomes 110.
        assertEquals("the gold badge adds a tenth", 110, p.gold);
    }

    @Test
    public void theSystemMenuSetsTheMusicAndResumes() throws Exception {
        Play.newGame();
        Play.openScreen(6);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        // Volume is set to 1 first, so RIGHT and FIRE must give 2; the next RIGHT and FIRE turn
        // the sound off.
        Play.canvas.musicVolume = 1;
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(2, Play.canvas.musicVolume);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertFalse("music off", Play.canvas.soundOn);
        // soundOn is set to true before the load, so only the saved record can make it false.
        new SaveManager(Play.world).save();
        Play.canvas.soundOn = true;
        new SaveManager(Play.world).load();
        assertFalse("off is kept in the global record", Play.canvas.soundOn);
        Play.press(Play.UP);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.waitForWorldMode(4);
    }
}
