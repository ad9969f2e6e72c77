package unnamed;

public final class GameState {
    public static GameState create(MessageCanvas c, int channel) {
        return new GameState();
    }

    public static void reset() {
    }

    public static int getPhase() {
        return 0;
    }

    public int sendMessage(String number, String text) {
        return 5;
    }
}
