package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The NPC shop (world mode 16): the items whose item-table column 12 has bit subStage set, each
 * at its price (column 16, in hundreds of gold).
 */
public final class StatusPanel extends BaseMenu {
    public StatusPanel(GameWorld2 w) {
        super(w);
        loadList(1);
        itemCount = (short) (entries == null ? 0 : entries.length);
    }

    /** The item-table row of a listed entry: stacks are stored relative to shopOffset. */
    private int row(int n) {
        return entries[n][3] > 7 ? entries[n][0] + owner.player.shopOffset : entries[n][0];
    }

    public final void handleKey(int key, int mode) {
        switch (key) {
        case -7:
            close();
            return;
        case -6:
        case -5:
        case 53:
            if (itemCount > 0) {
                buy(row(selected), entries[selected][3]);
            }
            helper.reset();
            break;
        case -2:
        case -1:
        case 50:
        case 56:
            selected = (short) TextUtil.moveSelection(selected, itemCount, key, 6);
            helper.reset();
            break;
        }
        focusIndex = 10;
        owner.dirtyFlags |= 1;
    }

    private void buy(int id, int type) {
        int price = helper.readTable(helper.itemTable, id, 16, 0, null, false);
        String[] name = { "" };
        helper.readTable(helper.itemTable, id, 0, 0, name, false);
        if (!owner.player.canAfford(0, id, price)) {
            MessageBox.getInstance(owner).show("金币不足", null, 2);
        } else if (owner.player.grantReward(id, type > 7 ? 6 : 0, 1, true)) {
            owner.player.gold -= price * 100;
            MessageBox.getInstance(owner).show("购买了" + name[0], null, 2);
        }
    }

    public final void paint(Graphics g, int layout) {
        drawPanel(g, focusIndex, 0);
        short[] top = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 2);
        short[] bottom = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 3);
        helper.drawFrame(g, top[0], top[1], TextUtil.screenWidth - top[0] * 2, bottom[1] - top[1], 16771517, 16, 16, 0, 5, 3);
        String[] name = { "" };
        for (int n = 0; n < itemCount; n++) {
            int y = top[1] + 8 + n * 28;
            helper.drawFrame(g, top[0] + 6, y, TextUtil.screenWidth - top[0] * 2 - 12, 24, 16579056, 16, 16, 0, 5, 2);
            helper.drawSprite(g, helper.sprites, top[0] + 10, y + 5, 9, entries[n][3] - 1, null);
            helper.readTable(helper.itemTable, row(n), 0, 0, name, false);
            TextUtil.drawText(name[0], top[0] + 30, y + 3, g, 5912108, 13669736, 20);
            TextUtil.drawText(helper.readTable(helper.itemTable, row(n), 16, 0, null, false) * 100 + "金", TextUtil.screenWidth - top[0] - 12, y + 3, g, 5912108, 13669736, 24);
            if (n == selected) {
                helper.drawSprite(g, helper.sprites, TextUtil.screenWidth - top[0] - 14 + owner.stateRegs[0] / 2 % 3, y + 12, 5, 2, null);
            }
        }
        TextUtil.drawText("金币 " + owner.player.gold, top[0] + 6, bottom[1] - helper.lineHeight - 4, g, 5912108, 13669736, 20);
        short[] arrows = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 1);
        drawArrows(g, TextUtil.screenWidth - arrows[0], arrows[1], 3);
        owner.dirtyFlags = 0;
    }
}
