package unnamed;

import java.util.Vector;

public final class EffectManager {
    public static boolean active;
    public Vector hitBoxes = new Vector();
    public Vector projectiles = new Vector();
    public byte[][] offsets = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };

    public EffectManager(GameWorld2 w) {
    }

    public boolean applyItem(int index, int type, int delta, boolean force) {
        return true;
    }

    public void spawn(int x, int y, int dir, int kind, int skill, BattleUnit owner) {
    }

    public boolean useSkill(BattleUnit u, byte[] row, int facing) {
        return false;
    }

    public void triggerAction(int facing) {
    }

    public byte skillId(int skill) {
        return 0;
    }

    public byte getTalentType(int id) {
        return 0;
    }

    public void applyTalentEffect(BattleUnit u, int id, int sign) {
    }

    public void dropLoot(BattleUnit dead) {
    }
}
