/*
 * Drives the SMS purchase dialog with key presses and checks what a purchase changes in settings,
 * message counts, potion uses and the saved record. The helpers chain together: offer starts a new
 * game and opens menu screen 7, dialog polls until the display shows a MessageCanvas, and send
 * presses FIRE twice, first until GameState's phase reaches 4 and then until the dialog stops
 * running. GameState.answerPaid decides whether a send counts as paid. The paid test turns it back
 * off in a finally block, so the other tests see unpaid sends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import jdev.CatMID;

import org.junit.BeforeClass;
import org.junit.Test;

/** SMS purchases through the billing stand-in, and the revive offer at death. */
public class BillingTest {
    /**
     * Play.boot starts the emulator only while its canvas is still null, so each test class can
     * call it.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Play.boot();
    }

    /** Waits for the SMS dialog. */
    static MessageCanvas dialog() throws Exception {
        final Display d = Display.getDisplay(CatMID.instance);
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                return d.getCurrent() instanceof MessageCanvas;
            }
        }, 5000);
        // The display is read again after the wait; a timeout throws from waitFor before this cast
        // is reached.
        return (MessageCanvas) d.getCurrent();
    }

    /** One press of a key; the dialog goes on within a few frames. */
    static void press(MessageCanvas sms, int key, Play.Cond until) throws Exception {
        sms.keyPressed(key);
        Play.waitFor(until, 2000);
    }

    /** Sends, then leaves the result page with a key. */
    static void send(MessageCanvas sms) throws Exception {
        press(sms, Play.FIRE, new Play.Cond() {
            public boolean ok() {
                // A phase of 4 or more is taken as the result page; the second FIRE then closes
                // the dialog.
                return GameState.getPhase() >= 4;
            }
        });
        press(sms, Play.FIRE, closed(sms));
    }

    static Play.Cond closed(final MessageCanvas sms) {
        return new Play.Cond() {
            public boolean ok() {
                return !sms.running;
            }
        };
    }

    /** A new game, then the SMS shop's first offer (energy, super energy) in its dialog. */
    static MessageCanvas offer() throws Exception {
        Play.newGame();
        Play.openScreen(7);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        return dialog();
    }

    @Test
    public void anUnpaidPurchaseGrantsNothingAndBackCancels() throws Exception {
        MessageCanvas sms = offer();
        // potionUses is read before any send, since the paid test expects it to rise by 2.
        short sent = Play.world.potionUses;
        String text = "";
        // The dialog's text is spread over lines, so they are joined before searching; indexOf > 0
        // also requires that neither substring opens the text.
        for (int i = 0; i < sms.lines.length; i++) {
            text += sms.lines[i];
        }
        assertTrue(text, text.indexOf("资费4元") > 0 && text.indexOf("还需发送2条") > 0);
        // SOFT_R backs out without sending, and mode 101 is the return to play.
        press(sms, Play.SOFT_R, closed(sms));
        Play.waitForMode(101);
        assertEquals("nothing sent", sent, Play.world.potionUses);
        // FIRE reopens the offer, which is then sent while unpaid; settings[0], smsCounts[2] and
        // potionUses must stay as they were.
        Play.press(Play.FIRE);
        send(dialog());
        Play.waitForMode(101);
        assertEquals(0, Play.canvas.settings[0]);
        assertEquals(0, Play.canvas.smsCounts[2]);
        assertEquals(sent, Play.world.potionUses);
    }

    @Test
    public void aPaidPurchaseIsCountedSavedAndGranted() throws Exception {
        MessageCanvas sms = offer();
        short sent = Play.world.potionUses;
        GameState.answerPaid(true);
        try {
            send(sms);
        } finally {
            GameState.answerPaid(false);
        }
        Play.waitForBox(); // the new badge for messages sent
        Play.press(Play.FIRE);
        assertEquals("the rage doubling is bought", 2, Play.canvas.settings[0]);
        assertEquals("both messages counted", 2, Play.canvas.smsCounts[2]);
        assertEquals(sent + 2, Play.world.potionUses);
        // Clearing settings[0] before load shows the value comes back from the saved record, not
        // from memory.
        Play.canvas.settings[0] = 0;
        new SaveManager(Play.world).load();
        assertEquals("the global record holds it", 2, Play.canvas.settings[0]);
        // Undoes the purchase in memory and saves it, so later tests start from a record without
        // it.
        Play.canvas.settings[0] = 0;
        Play.canvas.smsCounts[2] = 0;
        Play.world.potionUses = sent;
        new SaveManager(Play.world).save();
    }

    @Test
    public void deathOffersAPaidReviveThenGoesBackToTheTitle() throws Exception {
        Play.newGame();
        Play.toMeadow();
        PlayerState p = Play.world.player;
        // One point left in stats[3], so the first hit brings it to 0, as asserted after the box
        // appears.
        p.stats[3] = 1;
        BattleUnit m = Play.monster();
        Play.walkTo(m.state[0], m.state[1] - 1);
        Play.waitFor(new Play.Cond() {
            public boolean ok() {
                return MessageBox.current != null;
            }
        }, 20000);
        assertEquals(0, p.stats[3]);
        final Display d = Display.getDisplay(CatMID.instance);
        // Up to 20 FIRE presses page through the death messages until the SMS dialog replaces the
        // canvas.
        for (int i = 0; i < 20 && !(d.getCurrent() instanceof MessageCanvas); i++) {
            Play.press(Play.FIRE);
        }
        MessageCanvas sms = dialog();
        assertTrue(sms.lines[0].startsWith("原地复活"));
        send(sms);
        Play.waitForMode(100);
    }
}
