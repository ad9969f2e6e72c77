package unnamed;

/**
 * Stand-in for the SMS billing gateway that MessageCanvas drives. The real gateway sends a paid
 * text message through the phone's operator; this stand-in sends nothing and answers "failed" (5),
 * so every purchase, paid revive and unlock stays unpaid. Only a test's own call of answerPaid
 * makes it answer "paid" (4).
 */
public final class GameState {
    private static int phase;
    private static int answer = 5;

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

    /** For tests only. */
    static void answerPaid(boolean paid) {
        answer = paid ? 4 : 5;
    }

    /** Fails unless a test asked for paid: there is no operator to send through. */
    public int sendMessage(String number, String text) {
        phase = answer;
        return answer;
    }
}
