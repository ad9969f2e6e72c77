package unnamed;

/**
 * Stand-in for the SMS billing gateway that MessageCanvas drives. The real gateway sends a paid
 * text message through the phone's operator; this stand-in sends nothing and never answers
 * "paid" (4), so every purchase, paid revive and unlock stays unpaid.
 */
public final class GameState {
    private static int phase;

    public static GameState create(MessageCanvas c, int channel) {
        return new GameState();
    }

    public static void reset() {
        phase = 0;
    }

    /** 0 the confirm page; 1-3 sending; 4-5 finished, waiting for a key. */
    public static int getPhase() {
        return phase;
    }

    /** Always fails: there is no operator to send through. */
    public int sendMessage(String number, String text) {
        phase = 5;
        return 5;
    }
}
