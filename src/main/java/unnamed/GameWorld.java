package unnamed;

import java.util.Vector;

/**
 * The walkable grid of the current stage and a shortest-path search over it, for the units that
 * walk by waypoints.
 */
public final class GameWorld {
    private GameWorld2 world;
    private byte[][] dirs;
    private int cols, rows;
    private boolean[][] walkable;

    /**
     * Only the neighbour offsets and the size are kept; dirs sets the moves a path may take.
     */
    public GameWorld(GameWorld2 w, byte a, byte b, byte c, byte d, byte[][] dirs, int cols, int rows) {
        world = w;
        this.dirs = dirs;
        this.cols = cols;
        this.rows = rows;
    }

    /** A cell is blocked when it has no terrain or its terrain blocks all four quarters. */
    public void load(int[][] cells) {
        walkable = new boolean[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Terrain ids are stored halved in the cell bits, and id 0 means no terrain.
                int id = (cells[r][c] >> world.mapParams[1] & world.bitMasks[0]) * 2;
                // The low four flag bits each block one quarter, so 15 blocks all four.
                walkable[r][c] = id >= 2 && (world.tileFlags[id - 1] & 0xF) != 15;
            }
        }
    }

    public boolean isWalkable(int c, int r) {
        return c >= 0 && r >= 0 && c < cols && r < rows && walkable[r][c];
    }

    /** Cells {col,row} from the one after the start to the goal, or null when none leads there. */
    public Vector findPath(int c0, int r0, int c1, int r1) {
        // The search is breadth-first over dirs, so the path has the fewest steps. from[] holds
        // each reached cell's predecessor, or -1 if unseen.
        int[] from = new int[cols * rows];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        int[] queue = new int[cols * rows];
        int head = 0, tail = 0;
        int start = r0 * cols + c0;
        int goal = r1 * cols + c1;
        from[start] = start;
        queue[tail++] = start;
        // The search stops as soon as the goal is reached. Start and goal must lie inside the
        // grid.
        while (head < tail && from[goal] < 0) {
            int cell = queue[head++];
            for (int d = 0; d < dirs.length; d++) {
                int c = cell % cols + dirs[d][0];
                int r = cell / cols + dirs[d][1];
                int next = r * cols + c;
                // The goal is entered even when blocked, so a unit can plan up to the player's
                // cell.
                if ((isWalkable(c, r) || next == goal) && from[next] < 0) {
                    from[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        if (from[goal] < 0) {
            return null;
        }
        Vector path = new Vector();
        // A start equal to the goal gives an empty path. Inserting at 0 keeps start-to-goal order,
        // and cells are kept as bytes.
        for (int cell = goal; cell != start; cell = from[cell]) {
            path.insertElementAt(new byte[] { (byte) (cell % cols), (byte) (cell / cols) }, 0);
        }
        return path;
    }
}
