/*
 * Draws and drives a menu of eight labelled buttons. drawMenu asks helper.anchorPoint for numbered
 * corner points of helper.panelLayout around the screen centre, frames the outer panel and each
 * button, and then draws a bobbing cursor and arrows. handleKeyInput turns key codes into a column
 * and a row and combines them into subIndex, which both places the cursor and picks the value
 * passed to owner.getStateValue on confirm. The bit that handleKeyInput ORs into owner.dirtyFlags
 * is wiped when drawMenu sets the whole field to 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Main in-game menu page: eight labelled buttons laid out in two columns, a bobbing cursor over
 * the selected one, and arrows, with positions taken from helper.anchorPoint.
 */
public final class MenuPage extends BaseMenu {

    /**
     * Caches owner.game as helper, through which every anchorPoint, drawFrame, drawSprite and
     * reset call in this page goes.
     */
    public MenuPage(GameWorld2 owner) {
        super(owner);
        this.helper = owner.game;
    }

    public final void drawMenu(Graphics g, int layoutId) {
        this.drawPanel(g, focusIndex, 0);
        // Anchor points come in pairs: one index gives a top-left corner in slot[0] and slot[1],
        // and the next index gives the opposite corner, so widths and heights are differences of
        // the two.
        short[] slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            2
        );
        int x = slot[0];
        int y = slot[1];
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            3
        );
        // The outer frame is centred horizontally: its width is the screen width minus twice the
        // left inset, e.g. a 240-pixel screen with x = 10 gives 220. Only the y of anchor 3 is
        // used, for the height.
        this.helper.drawFrame(g, x, y, TextUtil.screenWidth - x * 2, slot[1] - y, 16771517, 16, 16, 0, 5, 3);
        // Button n, counted 0 to 7, spans anchors 4 + 2n and 5 + 2n, which is why the cursor below
        // uses 5 + subIndex * 2.
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            4
        );
        x = slot[0];
        y = slot[1];
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            5
        );
        this.helper.drawFrame(g, x, y, slot[0] - x, slot[1] - y, 16579056, 16, 16, 0, 5, 2);
        // Each label's x is the mean of the button's left and right edges, e.g. edges at 20 and
        // 100 put it at 60, and it sits 3 pixels below the button's top.
        TextUtil.drawText("属性", (x + slot[0]) / 2, y + 3, g, 5912108, 13669736, 17);
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            6
        );
        x = slot[0];
        y = slot[1];
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            7
        );
        this.helper.drawFrame(g, x, y, slot[0] - x, slot[1] - y, 16579056, 16, 16, 0, 5, 2);
        TextUtil.drawText("物品", (x + slot[0]) / 2, y + 3, g, 5912108, 13669736, 17);
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            8
        );
        x = slot[0];
        y = slot[1];
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            9
        );
        this.helper.drawFrame(g, x, y, slot[0] - x, slot[1] - y, 16579056, 16, 16, 0, 5, 2);
        TextUtil.drawText("技能", (x + slot[0]) / 2, y + 3, g, 5912108, 13669736, 17);
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            10
        );
        x = slot[0];
        y = slot[1];
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            11
        );
        this.helper.drawFrame(g, x, y, slot[0] - x, slot[1] - y, 16579056, 16, 16, 0, 5, 2);
        TextUtil.drawText("任务", (x + slot[0]) / 2, y + 3, g, 5912108, 13669736, 17);
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            12
        );
        x = slot[0];
        y = slot[1];
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            13
        );
        this.helper.drawFrame(g, x, y, slot[0] - x, slot[1] - y, 16579056, 16, 16, 0, 5, 2);
        TextUtil.drawText("地图", (x + slot[0]) / 2, y + 3, g, 5912108, 13669736, 17);
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            14
        );
        x = slot[0];
        y = slot[1];
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            15
        );
        this.helper.drawFrame(g, x, y, slot[0] - x, slot[1] - y, 16579056, 16, 16, 0, 5, 2);
        TextUtil.drawText("勋章", (x + slot[0]) / 2, y + 3, g, 5912108, 13669736, 17);
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            16
        );
        x = slot[0];
        y = slot[1];
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            17
        );
        this.helper.drawFrame(g, x, y, slot[0] - x, slot[1] - y, 16579056, 16, 16, 0, 5, 2);
        TextUtil.drawText("系统", (x + slot[0]) / 2, y + 3, g, 5912108, 13669736, 17);
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            18
        );
        x = slot[0];
        y = slot[1];
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            19
        );
        this.helper.drawFrame(g, x, y, slot[0] - x, slot[1] - y, 16579056, 16, 16, 0, 5, 2);
        // This last label passes 16711680 as its first colour value, where the other seven pass
        // 5912108.
        TextUtil.drawText("龙穴", (x + slot[0]) / 2, y + 3, g, 16711680, 13669736, 17);
        // subIndex 0 picks anchor 5, the first button's far corner, and subIndex 7 picks anchor
        // 19, the last button's.
        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            5 + this.subIndex * 2
        );
        // The cursor sprite is drawn 20 pixels left of and 15 pixels above the bottom-right corner
        // of the selected button, inside it, as in the other menus.
        x = slot[0] - 20;
        y = slot[1] - 15;
        if (x != -1 && y != -1) {
            // cursor bobs by 1 to 3 pixels
            int bobOffset = owner.stateRegs[0] / 2 % 3 + 1;
            // The same offset shifts both x and y, so the cursor moves diagonally; e.g.
            // stateRegs[0] = 10 gives 10 / 2 = 5, then 5 % 3 + 1 = 3.
            this.helper.drawSprite(g, this.helper.sprites, x + bobOffset, y + bobOffset, 5, 2, null);
        }

        slot = this.helper.anchorPoint(
            null,
            this.helper.panelLayout,
            TextUtil.screenWidth / 2,
            TextUtil.screenHeight / 2,
            focusIndex,
            1
        );
        // Anchor 1 supplies the arrow position with its x mirrored as screenWidth minus slot[0],
        // so an anchor at x 30 on a 240-wide screen puts the arrows at 210.
        this.drawArrows(g, TextUtil.screenWidth - slot[0], slot[1], 3);
        // Setting dirtyFlags to 0 after drawing means the bit set by handleKeyInput lasts only
        // until the next draw.
        this.owner.dirtyFlags = 0;
    }

    /**
     * Negative codes and the character codes of '2', '4', '5', '6' and '8' share cases; keys not
     * listed fall through to the focus and dirty-flag update at the end.
     */
    public final void handleKeyInput(int key, int action) {
        switch(key) {
            case -6:
            case -5:
            case 53:
                // Confirm passes 6 + subIndex, so the eight buttons map to values 6 through 13,
                // e.g. the fourth button (subIndex 3) gives 9.
                this.owner.getStateValue(0, 6 + this.subIndex, true);

                // After the choice is passed on, every screen in owner.activeScreens is dropped
                // and its capacity trimmed, so the list is empty while hudHidden is true.
                this.owner.activeScreens.removeAllElements();
                this.owner.activeScreens.trimToSize();
                this.owner.hudHidden = true;

                this.helper.reset();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                this.scrollOffset = (byte)TextUtil.moveSelection(this.scrollOffset, 2, key, 5);
                this.selected = (byte)TextUtil.moveSelection(this.selected, 4, key, 6);
                // subIndex is the column plus twice the row: scrollOffset 1 and selected 2 give 5,
                // the sixth button, 勋章.
                this.subIndex = (byte)(this.scrollOffset + this.selected * 2);
                this.helper.reset();
                break;
            case -7:
                // Returning straight after close() leaves focusIndex and dirtyFlags untouched on
                // cancel.
                this.close();
                return;
        }

        // Every other path, including unmatched keys, sets focusIndex to 8, the value drawMenu
        // then passes to each anchorPoint call, and ORs bit 1 into dirtyFlags.
        focusIndex = 8;
        this.owner.dirtyFlags |= 1;
    }
}
