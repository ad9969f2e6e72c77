package unnamed;

public final class GameWorld {
    public GameWorld(GameWorld2 w, byte a, byte b, byte c, byte d, byte[][] dirs, int cols, int rows) {
    }

    public void load(int[][] cells) {
    }
}
