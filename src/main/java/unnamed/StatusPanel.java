package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The NPC shop and forge (world mode 16), of the loadList kind in subState that the script set.
 * The shop (kind 1) lists the items whose item-table column 12 has bit subStage set, each at its
 * price (column 16, in hundreds of gold). The forge (kind 3) lists the recipes of the items seen,
 * each by the item it makes and the item it is made from, with the materials of the selected one.
 */
public final class StatusPanel extends BaseMenu {
    public StatusPanel(GameWorld2 w) {
        super(w);
        // itemCount is 0 when loadList found nothing, and confirm then does nothing.
        loadList(owner.subState);
        itemCount = (short) (entries == null ? 0 : entries.length);
    }

    /** The item-table row of a listed entry: stacks are stored relative to shopOffset. */
    private int row(int n) {
        // Entries of type above 7 are stacks, stored relative to shopOffset.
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
            // subState 1 buys, and any other kind forges.
            if (itemCount > 0 && owner.subState == 1) {
                buy(row(selected), entries[selected][3]);
            } else if (itemCount > 0) {
                forge(entries[selected]);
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
        // Every key but back leaves focus on 10 and repaints.
        focusIndex = 10;
        owner.dirtyFlags |= 1;
    }

    private void buy(int id, int type) {
        // The price column is in hundreds, so a price of 3 costs 300 gold.
        int price = helper.readTable(helper.itemTable, id, 16, 0, null, false);
        String[] name = { "" };
        helper.readTable(helper.itemTable, id, 0, 0, name, false);
        // Gold is taken only once grantReward found room, so a full bag costs nothing.
        if (!owner.player.canAfford(0, id, price)) {
            MessageBox.getInstance(owner).show("金币不足", null, 2);
        } else if (owner.player.grantReward(id, type > 7 ? 6 : 0, 1, true)) {
            owner.player.gold -= price * 100;
            MessageBox.getInstance(owner).show("购买了" + name[0], null, 2);
        }
    }

    /**
     * Makes the recipe's item when its materials and the item it is made from are held (in the
     * bag, or else worn): those are taken, and the item made goes into the bag at the level that
     * loadList found.
     */
    private void forge(byte[] recipe) {
        PlayerState p = owner.player;
        // slots[0] is the item made, with its level in [0][3]. The others are {material, count},
        // where a negative material marks an unused slot.
        byte[][] slots = buildSlots(recipe[0], recipe[1]);
        String[] name = { "" };
        // Every check comes before anything is taken, so a refused forge changes nothing.
        for (int s = 1; s < slots.length; s++) {
            if (slots[s][0] >= 0 && !p.canAfford(3, slots[s][0], slots[s][1])) {
                MessageBox.getInstance(owner).show("材料不足", null, 2);
                return;
            }
        }
        helper.readTable(helper.itemTable, recipe[0], 0, 0, name, false);
        if (!p.canAfford(1, recipe[0], 1)) {
            MessageBox.getInstance(owner).show("没有" + name[0], null, 2);
            return;
        }
        // A full bag stops the forge here, before the materials or the base item are taken.
        if (!p.grantReward(slots[0][0], 0, 1, true)) {
            return;
        }
        ((byte[]) p.items.lastElement())[1] = slots[0][3];
        for (int s = 1; s < slots.length; s++) {
            if (slots[s][0] >= 0) {
                // Reward type 5 with a negative amount takes the materials.
                p.grantReward(slots[s][0], 5, -slots[s][1], false);
            }
        }
        int n = 0;
        // The base item is taken from the bag first, and only the first copy goes.
        while (n < p.items.size() && ((byte[]) p.items.elementAt(n))[0] != recipe[0]) {
            n++;
        }
        if (n < p.items.size()) {
            p.items.removeElementAt(n);
        } else {
            // Otherwise the item is worn: state[14 + n] holds item id + 1 for slot n. The loop has
            // no bound, so a slot must hold the item.
            for (n = 0; p.state[14 + n] - 1 != recipe[0]; n++) {
            }
            // The item's bonus is taken back with sign -1 before the slot is emptied.
            applyEffect(recipe[0], p.statusTable[n][3], -1, p.statusTable[n][1]);
            p.statusTable[n][0] = 0;
            p.state[14 + n] = 0;
        }
        helper.readTable(helper.itemTable, slots[0][0], 0, 0, name, false);
        MessageBox.getInstance(owner).show("打造了" + name[0], null, 2);
    }

    public final void paint(Graphics g, int layout) {
        drawPanel(g, focusIndex, 0);
        short[] top = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 2);
        short[] bottom = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 3);
        helper.drawFrame(g, top[0], top[1], TextUtil.screenWidth - top[0] * 2, bottom[1] - top[1], 16771517, 16, 16, 0, 5, 3);
        String[] name = { "" };
        boolean shop = owner.subState == 1;
        for (int n = 0; n < itemCount; n++) {
            // Rows are 28 px apart, and each frame is 24 px tall.
            int y = top[1] + 8 + n * 28;
            // Shop rows name the item sold, and forge rows the item the recipe makes.
            int id = shop ? row(n) : helper.readTable(helper.forgeTable, entries[n][0], 0, 0, null, false);
            helper.drawFrame(g, top[0] + 6, y, TextUtil.screenWidth - top[0] * 2 - 12, 24, 16579056, 16, 16, 0, 5, 2);
            helper.drawSprite(g, helper.sprites, top[0] + 10, y + 5, 9, helper.readTable(helper.itemTable, id, 1, 0, null, false) - 1, null);
            helper.readTable(helper.itemTable, id, 0, 0, name, false);
            TextUtil.drawText(name[0], top[0] + 30, y + 3, g, 5912108, 13669736, 20);
            if (shop) {
                // Shown in gold, so a table price of 3 reads "300金".
                name[0] = helper.readTable(helper.itemTable, id, 16, 0, null, false) * 100 + "金";
            } else {
                // The forge's right column names the base item it is made from.
                helper.readTable(helper.itemTable, entries[n][0], 0, 0, name, false);
                name[0] = "由" + name[0];
            }
            TextUtil.drawText(name[0], TextUtil.screenWidth - top[0] - 12, y + 3, g, 5912108, 13669736, 24);
            if (n == selected) {
                // The cursor bobs 0 to 2 px with stateRegs[0].
                helper.drawSprite(g, helper.sprites, TextUtil.screenWidth - top[0] - 14 + owner.stateRegs[0] / 2 % 3, y + 12, 5, 2, null);
            }
        }
        if (shop) {
            TextUtil.drawText("金币 " + owner.player.gold, top[0] + 6, bottom[1] - helper.lineHeight - 4, g, 5912108, 13669736, 20);
        } else if (itemCount > 0) {
            // The selected recipe: the item made, then each material, held / needed.
            byte[][] slots = buildSlots(entries[selected][0], entries[selected][1]);
            for (int s = 0; s < slots.length; s++) {
                // Recipe lines are stacked up from the panel's bottom, with the made item on top.
                int y = bottom[1] - (slots.length - s) * (helper.lineHeight + 2) - 4;
                if (s == 0) {
                    helper.readTable(helper.itemTable, slots[0][0], 0, 0, name, false);
                    name[0] = name[0] + " x1";
                } else if (slots[s][0] >= 0) {
                    helper.readTable(helper.materialTable, slots[s][0], 0, 0, name, false);
                    // Shows held over needed; material ids are offset by itemBase for
                    // getItemCount.
                    name[0] = name[0] + " " + owner.getItemCount(slots[s][0] + owner.player.itemBase, false, false) + "/" + slots[s][1];
                } else {
                    continue;
                }
                TextUtil.drawText(name[0], top[0] + 6, y, g, 5912108, 13669736, 20);
            }
        }
        short[] arrows = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 1);
        drawArrows(g, TextUtil.screenWidth - arrows[0], arrows[1], 3);
        // All dirty flags are cleared once the panel is drawn.
        owner.dirtyFlags = 0;
    }
}
