package unnamed;

public final class ActionQueue {
    public ActionQueue(GameWorld2 w) {
    }

    public void select(int event, boolean stageScope) {
    }

    public boolean runScript(int[] script, int event, int ownFlag, int stageFlag, String[] strings, BattleUnit unit) {
        return false;
    }

    public void onUnitEvent(BattleUnit u, int event, int flags, int kind) {
    }

    public void onUnitMove(BattleUnit u) {
    }
}
