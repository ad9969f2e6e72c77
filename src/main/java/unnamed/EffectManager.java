package unnamed;

import java.util.Vector;

/**
 * The things of a fight that are not units: the projectile pool, the items lying on the ground,
 * the bag space, skills and loot.
 */
public final class EffectManager {
    /** The player is in flight (action 11); kept across stages and saved with a slot. */
    public static boolean flying;
    /** Items on the ground: {id, x, y, reward type, amount} in world pixels. */
    public Vector groundItems = new Vector();
    /** The stage's pool of projectiles; state[3] == -1 marks a free one. */
    public Vector projectiles = new Vector();
    /** Where drops land around a dead unit, {dcol, drow}. */
    public byte[][] offsets = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 }, { 1, 1 } };
    private GameWorld2 world;
    /**
     * Holds the owner of each pool slot by index, so the pool may hold at most 10 projectiles.
     */
    private BattleUnit[] owners = new BattleUnit[10];
    private int hitId = 10;

    public EffectManager(GameWorld2 w) {
        world = w;
    }

    /**
     * Whether the bag has room for the change: an item of type 7 or below takes a cell of its own,
     * a stack one cell while it holds anything. Removals and forced changes always fit.
     */
    public boolean applyItem(int index, int type, int delta, boolean force) {
        PlayerState p = world.player;
        if (delta <= 0 || force) {
            return true;
        }
        // Used cells are one per equipment item plus one per stack record holding anything.
        int used = p.items.size();
        for (int i = 0; i < p.itemRecords.length; i++) {
            if (p.itemRecords[i][2] > 0) {
                used++;
            }
        }
        // Adding to a stack that already holds something needs no new cell: with bagSize 20 and 20
        // used, it still fits.
        int need = type <= 7 || p.itemRecords[index][2] <= 0 ? 1 : 0;
        return used + need <= p.bagSize;
    }

    /**
     * Starts a projectile or effect of the given kind from the stage's sprite sets. A unit that
     * already has one of that kind running does not start another.
     */
    public void spawn(int x, int y, int dir, int kind, int skill, BattleUnit owner) {
        int sprite = -1;
        for (int n = 0; n < world.tileSets[1].length; n++) {
            // Bits 4..9 of the frame flags hold the kind, and the last matching sprite set wins.
            if ((world.game.frameFlags[world.tileSets[1][n]] >> 4 & 63) == kind) {
                sprite = world.tileSets[1][n];
            }
        }
        int free = -1;
        for (int i = 0; i < projectiles.size(); i++) {
            Projectile p = (Projectile) projectiles.elementAt(i);
            if (p.state[3] == -1) {
                // The first free slot is kept, and the scan goes on to find a running one of the
                // same owner and kind.
                free = free < 0 ? i : free;
            } else if (owners[i] == owner && p.state[4] == kind) {
                return;
            }
        }
        if (sprite < 0 || free < 0) {
            return;
        }
        owners[free] = owner;
        // Hit ids run 11..120 and then wrap to 10, so successive hits differ.
        hitId = hitId >= 120 ? 10 : hitId + 1;
        ((Projectile) projectiles.elementAt(free)).setup(x, y, world.game.frames[sprite], world.game.frameFlags[sprite], kind, dir, skill, owner, hitId);
        world.dirtyFlags |= 2;
    }

    /** Starts a learned skill whose cooldown has run out, if the unit stands or walks. */
    public boolean useSkill(BattleUnit u, byte[] row, int facing) {
        int skill = 0;
        // row must be one of u.skills by reference, or the search runs past the array.
        while (u.skills[skill] != row) {
            skill++;
        }
        // A nonzero row[0] overrides the action from the skill table.
        int action = row[0] != 0 ? row[0] : skillAction(skill);
        // Refused when row[1] is 0 or less, row[4] is below row[2], the skill has no action, or
        // the unit is in an action above 1.
        if (row[1] <= 0 || row[4] < row[2] || action == 0 || u.state[10] > 1) {
            return false;
        }
        u.setAction(facing, facing, action);
        return true;
    }

    /** Key 0: the player takes off into flight or lands. */
    public void triggerAction(int facing) {
        // Any action but 11 takes off, and action 11 lands with action 0.
        flying = world.player.state[10] != 11;
        world.player.setAction(facing, facing, flying ? 11 : 0);
    }

    /** The action that plays the skill (skill table column 2); 0 for a passive talent. */
    public byte skillAction(int skill) {
        return (byte) world.game.readTable(world.game.skillTable, skill, 2, 0, null, false);
    }

    /** 1 for a passive talent, which cannot go on a quick slot. */
    public byte getTalentType(int id) {
        return (byte) (skillAction(id) == 0 ? 1 : 0);
    }

    /**
     * A skill on a quick slot has no standing effect of its own: the talents' bonuses are read
     * from their levels where they apply (damage, defence, experience, gold).
     */
    public void applyTalentEffect(BattleUnit u, int id, int sign) {
    }

    /** Each drop row of the dead unit falls by its chance; its items land around the body. */
    public void dropLoot(BattleUnit dead) {
        int k = 0;
        for (int d = 0; dead.itemDrops != null && d < dead.itemDrops.length; d++) {
            byte[] drop = dead.itemDrops[d];
            // drop[0] is a percent chance: 30 drops when randomInt(100) gives 0..29.
            if (world.randomInt(100) >= drop[0]) {
                continue;
            }
            // {id, amount} pairs follow the chance byte, and an odd last byte is ignored.
            for (int i = 1; i + 1 < drop.length; i += 2) {
                // id 0 is gold, 94 and up a stack, a negative id a material, others equipment.
                int id = drop[i];
                short[] box = new short[5];
                // A negative byte id keeps its low seven bits, so -126 becomes 2.
                box[0] = (short) (id == 0 ? drop[i + 1] : id < 0 ? id & 127 : id);
                // Reward types are 4 gold, 5 material, 6 stack (from shopOffset up) and 0
                // equipment.
                box[3] = (short) (id == 0 ? 4 : id < 0 ? 5 : id >= world.player.shopOffset ? 6 : 0);
                box[4] = drop[i + 1];
                // The next place the player can walk to; the body's own cell is one.
                byte[] off = offsets[0];
                for (int n = 0; n < offsets.length; n++) {
                    // k runs on across items and drops, so successive items take successive
                    // places. When none is reachable, the body's cell is used.
                    byte[] o = offsets[k++ % offsets.length];
                    int c = dead.state[0] + o[0];
                    int r = dead.state[1] + o[1];
                    if (world.pathGrid.isWalkable(c, r) && world.pathGrid.findPath(dead.state[0], dead.state[1], c, r) != null) {
                        off = o;
                        break;
                    }
                }
                short[] pos = world.gridToScreen(dead.state[0] + off[0], dead.state[1] + off[1], new short[2]);
                box[1] = pos[0];
                box[2] = pos[1];
                groundItems.addElement(box);
            }
        }
        world.dirtyFlags |= 1;
    }
}
