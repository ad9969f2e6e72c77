/*
 * Runs an inventory and equipment screen. drawMenu paints the equipped slots, the stat lines, the
 * bag grid and whichever popup menuState selects, and handleKey moves the cursors and switches
 * menuState. BaseMenu.modeFlag picks the focus: 0 is the six equipped slots, with pageSize as the
 * cursor, and 1 is the bag grid, with subIndex as the cursor. While a bag item of type below 8 is
 * focused, computeBonuses refills the four bonus fields on each frame, so the stat lines preview
 * what equipping it would change. Equipping, using, dropping, enchanting and filling gem holes go
 * through runMenuAction, applyItemChange, setSlotLevel and setSlotItem, which edit player state
 * and then call loadList(2) to rebuild entries.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player arrays follow fixed layouts here. state[14 + slot] holds the equipped id plus one for
 * slots 0 to 5, or 0 when empty. statusTable[slot] holds that slot's copied record, with the
 * enchant level at [4] and gem holes at [5] to [7]. Each bag entry is a byte row with the id at
 * [0], the count at [2], the type at [3], the enchant at [4] and holes from [5].
 */
public final class ItemMenu extends BaseMenu {
    /**
     * First visible row, both in the description box of state 2 and in the gem and stone lists of
     * states 5 and 6. It is set back to 0 each time one of those views opens.
     */
    public int listOffset;
    /**
     * Holds the wrapped description from the last state-2 frame. handleKey reads its length to
     * bound scrolling, so it starts as a one-line array and is never null.
     */
    public String[] descLines = new String[] { "" };
    /**
     * The four bonus fields hold preview deltas from computeBonuses. Each key press zeroes them,
     * and drawMenu refills them only while a bag item of type below 8 is focused, so every other
     * cursor position shows the plain stats.
     */
    public int bonusHp;
    public int bonusAttack;
    public int bonusDefense;
    public int bonusCrit;

    /**
     * Fixes the bag grid shape that drawMenu and handleKey share: rowSizes[0] gives 7 columns,
     * rowSizes[1] gives 3 visible rows and rowSizes[2] a 20-pixel cell pitch, so one page holds 21
     * cells.
     */
    public ItemMenu(GameWorld2 world) {
        super(world);
        this.helper = world.game;
        super.rowSizes[2] = 20;
        super.rowSizes[1] = 3;
        super.rowSizes[0] = 7;
        // This is the same call every later bag change makes to refresh entries. The rest of the
        // class still checks entries for null and bounds indexes by entries.length.
        this.loadList(2);
        // itemCount is used throughout as the number of grid cells, so the cursor bounds and
        // page counts all follow it.
        super.itemCount = super.owner.player.bagSize;
    }

    /**
     * Draws back to front in one pass: frames, stat lines, equipped slots, bag grid, item name,
     * then one popup chosen by menuState, and the back hint last. cursorX and cursorY start at -1
     * and take the position of the matching cursor. The blinking arrow is drawn only when a
     * position was found and modeFlag agrees.
     */
    public final void drawMenu(Graphics graphics, int frame) {
        super.drawPanel(graphics, BaseMenu.focusIndex, 0);
        int cursorX = -1;
        int cursorY = -1;
        short[] topLeft;
        // anchorPoint returns an x,y short pair for a layout anchor around the screen centre.
        // Anchors 2 and 3 bound the first frame, 6 and 7 the stats box, 4 and 5 the bag grid, 8 to
        // 13 the equipped slots, 14 the gold counter and 1 the back hint.
        short topX = (topLeft = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.focusIndex, 2))[0];
        short topY = topLeft[1];
        short[] bottomRight = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.focusIndex, 3);
        // The width is screenWidth - 2 * topX, so the frame is centred horizontally, and only the
        // y of the bottom anchor is used.
        this.helper.drawFrame(graphics, topX, topY, TextUtil.screenWidth - topX * 2, bottomRight[1] - topY, 16771517, 16, 16, 0, 5, 3);
        short[] statsTopLeft;
        short statsX = (statsTopLeft = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.focusIndex, 6))[0];
        short statsY = statsTopLeft[1];
        short[] statsBottomRight = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.focusIndex, 7);
        this.helper.drawFrame(graphics, statsX, statsY, statsBottomRight[0] - statsX, statsBottomRight[1] - statsY, 16579056, 16, 16, 0, 5, 2);
        // Recomputed on every frame while a bag item is focused. The bound checks skip the preview
        // when subIndex sits on an empty cell at or past entries.length.
        if (BaseMenu.modeFlag == 1 && super.entries != null && super.subIndex < super.entries.length && super.entries[super.subIndex][3] < 8) {
            this.computeBonuses(super.entries[super.subIndex]);
        }

        this.helper.drawSprite(graphics, this.helper.sprites, statsBottomRight[0] + 23, statsY, 6, 16, null);
        // As a side effect of drawing, stats[3] is clamped so it never exceeds stats[5].
        // setSlotItem and applyItemChange can both lower stats[5].
        if (super.owner.player.stats[3] > super.owner.player.stats[5]) {
            super.owner.player.stats[3] = super.owner.player.stats[5];
        }

        // Each stat line has three forms. A positive bonus draws the previewed total in style 17
        // and a negative bonus draws it in style 18, each followed by the marker string. With no
        // bonus, the plain total is drawn in style 6.
        if (this.bonusHp > 0) {
            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 2, new StringBuffer().append(super.owner.player.stats[5] + this.bonusHp).append("$@").toString(), false, null, 17, 5);
        } else if (this.bonusHp < 0) {
            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 2, new StringBuffer().append(super.owner.player.stats[5] + this.bonusHp).append("$@").toString(), false, null, 18, 5);
        } else {
            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 2, new StringBuffer().append(super.owner.player.stats[5]).toString(), false, null, 6, 5);
        }

        this.helper.drawSprite(graphics, this.helper.sprites, statsBottomRight[0] + 22, statsY + 15, 6, 17, null);
        if (this.bonusAttack > 0) {
            // Attack is stats[21] plus half of stats[7], truncated. For stats[21]=30 and
            // stats[7]=15 that is 30 + 7 = 37, and a bonusAttack of 2 shows 39.
            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 16, new StringBuffer().append(super.owner.player.stats[21] + super.owner.player.stats[7] / 2 + this.bonusAttack).append("$@").toString(), false, null, 17, 5);
        } else if (this.bonusAttack < 0) {
            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 16, new StringBuffer().append(super.owner.player.stats[21] + super.owner.player.stats[7] / 2 + this.bonusAttack).append("$@").toString(), false, null, 18, 5);
        } else {
            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 16, new StringBuffer().append(super.owner.player.stats[21] + super.owner.player.stats[7] / 2).toString(), false, null, 6, 5);
        }

        this.helper.drawSprite(graphics, this.helper.sprites, statsBottomRight[0] + 22, statsY + 30, 6, 18, null);
        if (this.bonusDefense > 0) {
            // Defense is stats[12] + stats[8] / 2 + stats[9]. For 20, 9 and 4 that is 20 + 4 + 4 =
            // 28.
            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 31, new StringBuffer().append(super.owner.player.stats[12] + super.owner.player.stats[8] / 2 + super.owner.player.stats[9] + this.bonusDefense).append("$@").toString(), false, null, 17, 5);
        } else if (this.bonusDefense < 0) {
            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 31, new StringBuffer().append(super.owner.player.stats[12] + super.owner.player.stats[8] / 2 + super.owner.player.stats[9] + this.bonusDefense).append("$@").toString(), false, null, 18, 5);
        } else {
            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 31, new StringBuffer().append(super.owner.player.stats[12] + super.owner.player.stats[8] / 2 + super.owner.player.stats[9]).toString(), false, null, 6, 5);
        }

        this.helper.drawSprite(graphics, this.helper.sprites, statsBottomRight[0] + 22, statsY + 45, 6, 19, null);
        // The slot-0 enchant adds crit only on every third level. A level of 3 gives (1 + 1) * 5 =
        // 10, a level of 6 gives 15, and levels 4 and 5 give nothing.
        int enchantBonus = 0;
        if (super.owner.player.statusTable[0][4] % 3 == 0 && super.owner.player.statusTable[0][4] > 0) {
            enchantBonus = (super.owner.player.statusTable[0][4] / 3 + 1) * 5;
        }

        if (this.bonusCrit > 0) {
            short luck;
            // The padding string is chosen by the digit count of the previewed value (100 and up,
            // 10 to 99, or below 10) and is drawn at the same spot before the number. A value of
            // 45 gives 45 / 100 = 0 and 45 / 10 = 4, so the middle form is used.
            if ((luck = (short)(super.owner.player.critChance + super.owner.player.stats[8] / 20 + super.owner.player.buffTimers[0] + enchantBonus + this.bonusCrit)) / 100 > 0) {
                super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 46, "$$$%", false, null, 6, 5);
            } else if (luck / 10 > 0) {
                super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 46, "$$%", false, null, 6, 5);
            } else {
                super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 46, "$%", false, null, 6, 5);
            }

            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 46, new StringBuffer(String.valueOf(luck)).append("$$@").toString(), false, null, 17, 5);
        } else if (this.bonusCrit < 0) {
            short luck;
            if ((luck = (short)(super.owner.player.critChance + super.owner.player.stats[8] / 20 + super.owner.player.buffTimers[0] + enchantBonus + this.bonusCrit)) / 100 > 0) {
                super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 46, "$$$%", false, null, 6, 5);
            } else if (luck / 10 > 0) {
                super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 46, "$$%", false, null, 6, 5);
            } else {
                super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 46, "$%", false, null, 6, 5);
            }

            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 46, new StringBuffer(String.valueOf(luck)).append("$$@").toString(), false, null, 18, 5);
        } else {
            // With no preview, the crit total is drawn in one pass with a % suffix, so no padding
            // string is needed.
            super.owner.game.drawText(graphics, statsBottomRight[0] + 35, statsY + 46, new StringBuffer(String.valueOf(super.owner.player.critChance + super.owner.player.stats[8] / 20 + super.owner.player.buffTimers[0] + enchantBonus)).append("%").toString(), false, null, 6, 5);
        }

        // The glow appears only when slot 0 has an enchant. Its tier cycles 1, 2, 3 with the
        // level: levels 1, 4 and 7 give tier 1, and levels 3 and 6 give tier 3.
        if (super.owner.player.statusTable[0][4] > 0) {
            short[] clip = new short[] { (short)(statsX + 2), (short)(statsY + 3), (short)(statsBottomRight[0] - 2), (short)(statsBottomRight[1] - 3) };
            int enchantLevel;
            if ((enchantLevel = super.owner.player.statusTable[0][4] % 3) == 0) {
                enchantLevel = 3;
            }

            int effectIndex = 0;
            // Finds the first cell in tileSets[1] whose frameFlags bits 4 to 9 equal 54 + tier,
            // which is 55, 56 or 57. If none matches, effectIndex stays 0 and the first cell's
            // frame is drawn.
            for (int k = 0; k < super.owner.tileSets[1].length; k++) {
                short cellId = super.owner.tileSets[1][k];
                if ((super.owner.game.frameFlags[cellId] >> 4 & 0x3f) == 55 + enchantLevel - 1) {
                    effectIndex = k;
                    break;
                }
            }

            // The glow is clipped to the stats box inset by 2 and 3 pixels and uses the same
            // stateRegs[0] / 2 argument as the player sprite. The player sprite is drawn next, 4
            // pixels to the right, on top of it.
            super.owner.game.drawSprite(graphics, super.owner.game.frames[super.owner.tileSets[1][effectIndex]][0], statsBottomRight[0] - (statsBottomRight[0] - statsX) / 2, statsBottomRight[1] - 16, super.owner.stateRegs[0] / 2, -1, clip);
        }

        this.helper.drawSprite(graphics, super.owner.player.frames[0], statsBottomRight[0] - (statsBottomRight[0] - statsX) / 2 + 4, statsBottomRight[1] - 16, super.owner.stateRegs[0] / 2, -1, super.owner.cameraBounds);

        // The equipped slots use anchors 8 to 13 in slot order. In mode 0, pageSize is the slot
        // cursor, so the matching slot's position is kept for the cursor drawn below.
        for (int slot = 0; slot < 6; slot++) {
            short[] slotPos = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.focusIndex, slot + 8);
            this.helper.drawSprite(graphics, this.helper.arrowImages, slotPos[0], slotPos[1], 4, 4, null);
            if (slot == super.pageSize) {
                cursorX = slotPos[0];
                cursorY = slotPos[1];
            }

            if (super.owner.player.state[14 + slot] > 0) {
                // Slot 0 uses icon frame 0 instead of 1 when its record's type is 1. Every other
                // filled slot uses frame slot + 1.
                if (slot == 0 && super.owner.player.statusTable[0][3] == 1) {
                    this.helper.drawSprite(graphics, this.helper.sprites, slotPos[0] - 7, slotPos[1] - 7, 9, slot, null);
                } else {
                    this.helper.drawSprite(graphics, this.helper.sprites, slotPos[0] - 7, slotPos[1] - 7, 9, slot + 1, null);
                }
            }
        }

        if (cursorX != -1 && cursorY != -1 && BaseMenu.modeFlag == 0) {
            // The cursor alternates between frames 11 and 12 by stateRegs[0] / 4 % 2: values 0 to
            // 3 give frame 11, 4 to 7 give frame 12, and 8 starts over.
            int blink = super.owner.stateRegs[0] / 4 % 2;
            this.helper.drawSprite(graphics, this.helper.arrowImages, cursorX, cursorY, 11 + blink, -1, null);
        }

        short[] goldPos = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.focusIndex, 14);
        this.helper.drawSprite(graphics, this.helper.sprites, goldPos[0], goldPos[1], 9, 20, null);
        super.owner.game.drawText(graphics, goldPos[0] + 18, goldPos[1] + 2, new StringBuffer(String.valueOf(super.owner.player.gold)).toString(), false, null, 6, 6);
        short[] gridTopLeft;
        short gridX = (gridTopLeft = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.focusIndex, 4))[0];
        short gridY = gridTopLeft[1];
        short[] gridBottomRight = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.focusIndex, 5);
        this.helper.drawFrame(graphics, gridX, gridY, TextUtil.screenWidth - gridX * 2, gridBottomRight[1] - gridY, 16771517, 16, 16, 0, 5, 3);
        byte cellSize = super.rowSizes[2];
        byte columns = super.rowSizes[0];
        // The margins centre columns cells at a pitch of cellSize with a 16-pixel last cell. For a
        // grid 160 pixels wide, (160 - 20 * 6 - 16) / 2 = 12 pixels on each side.
        int marginX = (gridBottomRight[0] - gridX - cellSize * (columns - 1) - 16) / 2;
        int marginY = (gridBottomRight[1] - gridY - cellSize * (super.rowSizes[1] - 1) - 16) / 2;
        // Integer ceiling of itemCount / columns. 30 cells give 4 + (2 + 6) / 7 = 5 rows, and 28
        // cells give 4 + 6 / 7 = 4.
        int totalRows = super.itemCount / columns + (super.itemCount % columns + (columns - 1)) / columns;
        int visibleRows = totalRows;
        // Only rowSizes[1] rows fit, so one page holds visibleRows * columns cells, which is 21
        // here once there are three or more rows.
        if (totalRows > super.rowSizes[1]) {
            visibleRows = super.rowSizes[1];
        }

        // The start of the page holding subIndex, rounded down to a page multiple. With 21 cells a
        // page, subIndex 23 gives 23 / 21 * 21 = 21, so cells 21 onward are drawn.
        int pageStart = super.subIndex / (visibleRows * columns) * (visibleRows * columns);
        // rowY starts 12 pixels above the margin and grows by one cell pitch per row.
        int rowY = gridY + marginY - 12;
        int index = 0;
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                index = row * columns + col + pageStart;
                int cellX = gridX + col * cellSize + marginX;
                // Cells stop at itemCount. The outer break below ends the rows as well, so a
                // short last page draws only the cells it has.
                if (index >= super.itemCount) {
                    break;
                }

                this.helper.drawSprite(graphics, this.helper.arrowImages, cellX + 8, rowY + 8, 4, 4, null);
                // Cells at or past entries.length but below itemCount are empty bag slots: they
                // get only the cell sprite, with no icon or count.
                if (super.entries != null && index < super.entries.length) {
                    // The icon frame is the entry type minus one. A count above 9 starts at x + 6
                    // and a single digit at x + 11.
                    this.helper.drawSprite(graphics, this.helper.sprites, cellX + 1, rowY + 1, 9, super.entries[index][3] - 1, null);
                    if (super.entries[index][2] > 9) {
                        super.owner.game.drawText(graphics, cellX + 6, rowY + 7, new StringBuffer().append(super.entries[index][2]).toString(), false, null, 6, 5);
                    } else {
                        super.owner.game.drawText(graphics, cellX + 11, rowY + 7, new StringBuffer().append(super.entries[index][2]).toString(), false, null, 6, 5);
                    }
                }

                // The grid cursor is only set when subIndex falls on this page, and pageStart
                // ensures that it does.
                if (index == super.subIndex) {
                    cursorX = cellX + 8;
                    cursorY = rowY + 8;
                }
            }

            if (index >= super.itemCount) {
                break;
            }

            rowY += cellSize;
        }

        if (cursorX != -1 && cursorY != -1 && BaseMenu.modeFlag == 1) {
            int blink = super.owner.stateRegs[0] / 4 % 2;
            this.helper.drawSprite(graphics, this.helper.arrowImages, cursorX, cursorY, 11 + blink, -1, null);
        }

        // The up arrow shows on any page after the first.
        if (super.subIndex >= visibleRows * columns) {
            this.helper.drawSprite(graphics, this.helper.arrowImages, gridBottomRight[0] - 11, gridY + 13, 4, 2, null);
        }

        // The down arrow shows while subIndex is before the start of the last page. With 30 cells
        // and 21 per page, the last page starts at 29 / 21 * 21 = 21, so the arrow shows for
        // subIndex 0 to 20.
        if (super.subIndex < (super.itemCount - 1) / (visibleRows * columns) * (visibleRows * columns)) {
            this.helper.drawSprite(graphics, this.helper.arrowImages, gridBottomRight[0] - 11, gridY + 54, 4, 3, null);
        }

        // The name and rarity follow the active cursor: the equipped slot under pageSize in mode
        // 0, or the bag entry under subIndex in mode 1.
        String itemName = this.getItemName(BaseMenu.modeFlag == 1 ? super.subIndex : super.pageSize);
        int rarity = 0;
        if (BaseMenu.modeFlag == 0) {
            if (super.owner.player.state[14 + super.pageSize] > 0) {
                rarity = this.helper.readTable(this.helper.itemTable, super.owner.player.state[14 + super.pageSize] - 1, 15, 0, null, false);
            }
        } else if (BaseMenu.modeFlag == 1 && super.entries != null && super.subIndex < super.entries.length && super.entries[super.subIndex][3] < 13) {
            // Types below 8 look up the rarity by item id. Types 8 to 12 add shopOffset. Types of
            // 13 and above keep rarity 0.
            rarity = this.helper.readTable(this.helper.itemTable, super.entries[super.subIndex][3] < 8 ? super.entries[super.subIndex][0] : super.entries[super.subIndex][0] + super.owner.player.shopOffset, 15, 0, null, false);
        }

        // Column 15 picks the colour for the name. Rarities 0 and 1 share a colour, and any value
        // outside 0 to 6 keeps whatever colour earlier drawing left set.
        switch (rarity) {
            case 0:
            case 1:
                graphics.setColor(7829367);
                break;
            case 2:
                graphics.setColor(444697);
                break;
            case 3:
                graphics.setColor(1312457);
                break;
            case 4:
                graphics.setColor(12648664);
                break;
            case 5:
                graphics.setColor(16339479);
                break;
            case 6:
                graphics.setColor(16711680);
                break;
            default:
                break;
        }

        graphics.drawString(itemName, TextUtil.screenWidth / 2, gridBottomRight[1] - 25, 17);
        // State 1 is the action popup. Its height is 24 pixels per action plus one spare row. Each
        // label is menuItems indexed by the action code stored in levels, not by the row number.
        if (super.menuState == 1) {
            short boxHeight = (short)(24 * (super.levels.length + 1));
            this.helper.drawFrame(graphics, TextUtil.screenWidth / 2 - 36 - 5, TextUtil.screenHeight / 2 - boxHeight / 2, 82, boxHeight, 16771517, 16, 16, 0, 5, 3);
            this.drawArrows(graphics, TextUtil.screenWidth / 2 - 36, TextUtil.screenHeight / 2 + boxHeight / 2, 3);

            for (int k = 0; k < super.levels.length; k++) {
                TextUtil.drawText(super.menuItems[super.levels[k]], TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 - boxHeight / 2 + 5 + k * 24, graphics, 5912108, 13669736, 17);
                if (k == super.selected) {
                    // The pointer offset cycles 1, 2, 3 as stateRegs[0] / 2 runs mod 3, and it is
                    // added to both x and y.
                    int bob = super.owner.stateRegs[0] / 2 % 3 + 1;
                    this.helper.drawSprite(graphics, this.helper.sprites, TextUtil.screenWidth / 2 + 6 + bob, TextUtil.screenHeight / 2 - boxHeight / 2 + 5 + k * 24 + bob + 10, 5, 2, null);
                }
            }
        }

        // State 2 builds the text on each frame from the name, the description and an extra block
        // for the enchant and each gem hole. It then wraps the text to 102 pixels.
        if (super.menuState == 2) {
            this.helper.drawFrame(graphics, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 60, 122, 120, 16771517, 16, 16, 0, 5, 3);
            String extra = "";
            // The enchant line is added for slot 0 in mode 0 or for bag types 1 and 2. Mode 0
            // reads statusTable[0][4] and mode 1 reads the entry's own [4].
            if (BaseMenu.modeFlag == 0 && super.pageSize == 0 || BaseMenu.modeFlag == 1 && (super.entries[super.subIndex][3] == 1 || super.entries[super.subIndex][3] == 2)) {
                String[] enchantName = new String[] { "" };
                if ((BaseMenu.modeFlag == 0 ? super.owner.player.statusTable[0][4] : super.entries[super.subIndex][4]) > 0) {
                    // Enchant names sit at row level + shopOffset + 23, column 13. A level of 0
                    // shows a fixed string instead.
                    this.helper.readTable(this.helper.itemTable, (BaseMenu.modeFlag == 0 ? super.owner.player.statusTable[0][4] : super.entries[super.subIndex][4]) + super.owner.player.shopOffset + 24 - 1, 13, 0, enchantName, false);
                } else {
                    enchantName[0] = "\u65e0";
                }

                extra = new StringBuffer(String.valueOf(extra)).append("\n\u9644\u9b54\uff1a").append(enchantName[0]).toString();
            }

            byte holes;
            // Hole lines appear for any equipped item with holes, but in the bag only for types
            // below 8. The hole count comes from the equipped id minus one or from the entry's id.
            if ((holes = this.getHoleCount(BaseMenu.modeFlag == 1 ? super.entries[super.subIndex][0] : super.owner.player.state[14 + super.pageSize] - 1)) > 0 && BaseMenu.modeFlag == 0
                    || holes > 0 && BaseMenu.modeFlag == 1 && super.entries[super.subIndex][3] < 8) {
                for (int hole = 0; hole < holes; hole++) {
                    String[] gemName = new String[] { "" };
                    if ((BaseMenu.modeFlag == 0 ? super.owner.player.statusTable[super.pageSize][5 + hole] : super.entries[super.subIndex][5 + hole]) > 0) {
                        // Gem names come from row gem + shopOffset + 5, column 13, the same rows
                        // computeBonuses reads gem stats from.
                        this.helper.readTable(this.helper.itemTable, (BaseMenu.modeFlag == 0 ? super.owner.player.statusTable[super.pageSize][5 + hole] : super.entries[super.subIndex][5 + hole]) + super.owner.player.shopOffset + 6 - 1, 13, 0, gemName, false);
                    } else {
                        gemName[0] = "\u65e0";
                    }

                    extra = new StringBuffer(String.valueOf(extra)).append("\n\u5b54").append(hole + 1).append("\uff1a").append(gemName[0]).toString();
                }
            }

            // The text is rewrapped on every frame, so descLines is refreshed for the item shown
            // before handleKey next bounds scrolling with it.
            this.descLines = this.helper.wrapText(new StringBuffer(String.valueOf(this.getItemName(BaseMenu.modeFlag == 1 ? super.subIndex : super.pageSize))).append("\uff1a\n").append(this.getItemDesc(BaseMenu.modeFlag == 1 ? super.subIndex : super.pageSize)).append(extra).toString(), 102, false, 0, true);
            MessageBox.getInstance(super.owner).drawTextBox(graphics, TextUtil.screenWidth / 2 - 56 + 5, TextUtil.screenHeight / 2 - 60 + 5, 122, 115, this.descLines, this.listOffset, null, 5912108, 13669736, false);
            // visibleLines is how many wrapped lines fit in 110 pixels. A lineHeight of 16 gives
            // 6, and the down arrow then shows while listOffset + 6 is below the line count.
            int visibleLines = 110 / this.helper.lineHeight;
            if (this.listOffset > 0) {
                this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth / 2 - 10, TextUtil.screenHeight / 2 + 60 - 15, 4, 2, null);
            }

            if (this.listOffset + visibleLines < this.descLines.length) {
                this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth / 2 + 2, TextUtil.screenHeight / 2 + 60 - 15, 4, 3, null);
            }

            this.drawArrows(graphics, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 60, 2);
        }

        // State 3 centres one to three hole sprites. With base = screenWidth / 2 - 42, three holes
        // sit at base + 14, 42 and 70, two at base + 28 and 56, and one at base + 42, the screen
        // centre.
        if (super.menuState == 3) {
            byte holes = this.getHoleCount(BaseMenu.modeFlag == 1 ? super.entries[super.subIndex][0] : super.owner.player.state[14 + super.pageSize] - 1);
            this.helper.drawFrame(graphics, TextUtil.screenWidth / 2 - 42 - 5, TextUtil.screenHeight / 2 - 36, 94, 72, 16771517, 16, 16, 0, 5, 3);
            short holeY = (short)(TextUtil.screenHeight / 2 - 36 + 8 + 10);

            for (int hole = 0; hole < holes; hole++) {
                short holeX;
                if (holes == 3) {
                    holeX = (short)(TextUtil.screenWidth / 2 - 42 + 14 + hole * 28);
                } else if (holes == 2) {
                    holeX = (short)(TextUtil.screenWidth / 2 - 42 + 28 + hole * 28);
                } else {
                    holeX = (short)(TextUtil.screenWidth / 2 - 42 + 42);
                }

                this.helper.drawSprite(graphics, this.helper.sprites, holeX, holeY, 8, 17, null);
                // A filled hole gets frame 9 over it. Hole numbers 0 to holes - 1 map to record
                // indexes 5 to 7, and pageIndex is the hole cursor.
                if ((BaseMenu.modeFlag == 0 ? super.owner.player.statusTable[super.pageSize][5 + hole] : super.entries[super.subIndex][5 + hole]) > 0) {
                    this.helper.drawSprite(graphics, this.helper.sprites, holeX - 7, holeY - 7, 9, 9, null);
                }

                // The name shown is always the gem in the hole under pageIndex, and it is redrawn
                // on each loop pass at the same spot.
                if ((BaseMenu.modeFlag == 0 ? super.owner.player.statusTable[super.pageSize][5 + super.pageIndex] : super.entries[super.subIndex][5 + super.pageIndex]) > 0) {
                    String[] gemName = new String[] { "" };
                    this.helper.readTable(this.helper.itemTable, (BaseMenu.modeFlag == 0 ? super.owner.player.statusTable[super.pageSize][5 + super.pageIndex] : super.entries[super.subIndex][5 + super.pageIndex]) + super.owner.player.shopOffset + 6 - 1, 13, 0, gemName, false);
                    TextUtil.drawText(gemName[0], TextUtil.screenWidth / 2, holeY + 15, graphics, 5912108, 13669736, 17);
                } else {
                    TextUtil.drawText("\u65e0", TextUtil.screenWidth / 2, holeY + 15, graphics, 5912108, 13669736, 17);
                }

                if (hole == super.pageIndex) {
                    int bob = super.owner.stateRegs[0] / 2 % 3 + 1;
                    this.helper.drawSprite(graphics, this.helper.sprites, holeX + bob, holeY + bob, 5, 2, null);
                }
            }

            this.drawArrows(graphics, TextUtil.screenWidth / 2 - 42, TextUtil.screenHeight / 2 + 36, 3);
        }

        // State 4 shows the single enchant slot at the centre, with the same name lookup as the
        // description. An enchanted item gets frame 10 over the slot.
        if (super.menuState == 4) {
            this.helper.drawFrame(graphics, TextUtil.screenWidth / 2 - 42 - 5, TextUtil.screenHeight / 2 - 36, 94, 72, 16771517, 16, 16, 0, 5, 3);
            short slotX = (short)(TextUtil.screenWidth / 2 - 42 + 42);
            short slotY = (short)(TextUtil.screenHeight / 2 - 36 + 8 + 10);
            this.helper.drawSprite(graphics, this.helper.sprites, slotX, slotY, 8, 17, null);
            if ((BaseMenu.modeFlag == 0 ? super.owner.player.statusTable[0][4] : super.entries[super.subIndex][4]) > 0) {
                this.helper.drawSprite(graphics, this.helper.sprites, slotX - 7, slotY - 7, 9, 10, null);
                String[] enchantName = new String[] { "" };
                this.helper.readTable(this.helper.itemTable, (BaseMenu.modeFlag == 0 ? super.owner.player.statusTable[0][4] : super.entries[super.subIndex][4]) + super.owner.player.shopOffset + 24 - 1, 13, 0, enchantName, false);
                TextUtil.drawText(enchantName[0], TextUtil.screenWidth / 2, slotY + 15, graphics, 5912108, 13669736, 17);
            } else {
                TextUtil.drawText("\u65e0", TextUtil.screenWidth / 2, slotY + 15, graphics, 5912108, 13669736, 17);
            }

            int bob = super.owner.stateRegs[0] / 2 % 3 + 1;
            this.helper.drawSprite(graphics, this.helper.sprites, slotX + bob, slotY + bob, 5, 2, null);
            this.drawArrows(graphics, TextUtil.screenWidth / 2 - 42, TextUtil.screenHeight / 2 + 36, 3);
        }

        // State 5 lists the gem stacks that handleKey gathered into player.gemList, one
        // name-and-count row per 24 pixels, with the selected stack's description near the bottom.
        if (super.menuState == 5) {
            this.helper.drawFrame(graphics, TextUtil.screenWidth / 2 - 64 - 5, TextUtil.screenHeight / 2 - 72, 138, 144, 16771517, 16, 16, 0, 5, 3);
            if (super.owner.player.gemCount != 0) {
                for (int k = 0; k < super.owner.player.gemCount; k++) {
                    // Only four rows fit. Rows are drawn from listOffset, so k + listOffset must
                    // stay below gemCount.
                    if (k <= 3) {
                        short rowX = (short)(TextUtil.screenWidth / 2);
                        short lineY = (short)(TextUtil.screenHeight / 2 - 72 + 8 + k * 24);
                        String[] name = new String[] { "" };
                        // Each gemList row holds the gem id, its count and the bag index it came
                        // from. Names here use row id + shopOffset, not the + 5 used for gems
                        // already in holes.
                        this.helper.readTable(this.helper.itemTable, super.owner.player.gemList[k + this.listOffset][0] + super.owner.player.shopOffset, 0, 0, name, false);
                        TextUtil.drawText(new StringBuffer(String.valueOf(name[0])).append("   ").append(super.owner.player.gemList[k + this.listOffset][1]).toString(), rowX, lineY, graphics, 5912108, 13669736, 17);
                        if (k + this.listOffset == super.selected) {
                            String[] desc = new String[] { "" };
                            this.helper.readTable(this.helper.itemTable, super.owner.player.gemList[k + this.listOffset][0] + super.owner.player.shopOffset, 13, 0, desc, false);
                            TextUtil.drawText(desc[0], TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
                            int bob = super.owner.stateRegs[0] / 2 % 3 + 1;
                            this.helper.drawSprite(graphics, this.helper.sprites, TextUtil.screenWidth / 2 - 5 + bob, lineY + 10 + bob, 5, 2, null);
                        }
                    }
                }

                // Scroll arrows appear only when there are more than four stacks.
                if (super.owner.player.gemCount > 4) {
                    if (super.selected > 0) {
                        this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth / 2 - 10, TextUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
                    }

                    if (this.listOffset + super.selected < super.owner.player.gemCount) {
                        this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth / 2 + 2, TextUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
                    }
                }

                this.drawArrows(graphics, TextUtil.screenWidth / 2 - 64, TextUtil.screenHeight / 2 + 72, 3);
            } else {
                // With nothing to list, a fixed message replaces the rows and drawArrows gets 2
                // instead of 3.
                TextUtil.drawText("\u6ca1\u6709\u6750\u6599", TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 - this.helper.font.getHeight() / 2, graphics, 5912108, 13669736, 17);
                this.drawArrows(graphics, TextUtil.screenWidth / 2 - 64, TextUtil.screenHeight / 2 + 72, 2);
            }
        }

        // State 6 mirrors state 5 for the stone stacks in stoneList.
        if (super.menuState == 6) {
            this.helper.drawFrame(graphics, TextUtil.screenWidth / 2 - 64 - 5, TextUtil.screenHeight / 2 - 72, 138, 144, 16771517, 16, 16, 0, 5, 3);
            if (super.owner.player.stoneCount != 0) {
                for (int k = 0; k < super.owner.player.stoneCount; k++) {
                    if (k <= 3) {
                        short rowX = (short)(TextUtil.screenWidth / 2);
                        short lineY = (short)(TextUtil.screenHeight / 2 - 72 + 8 + k * 24);
                        String[] name = new String[] { "" };
                        this.helper.readTable(this.helper.itemTable, super.owner.player.stoneList[k + this.listOffset][0] + super.owner.player.shopOffset, 0, 0, name, false);
                        TextUtil.drawText(new StringBuffer(String.valueOf(name[0])).append("   ").append(super.owner.player.stoneList[k + this.listOffset][1]).toString(), rowX, lineY, graphics, 5912108, 13669736, 17);
                        if (k + this.listOffset == super.selected) {
                            String[] desc = new String[] { "" };
                            this.helper.readTable(this.helper.itemTable, super.owner.player.stoneList[k + this.listOffset][0] + super.owner.player.shopOffset, 13, 0, desc, false);
                            TextUtil.drawText(desc[0], TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
                            int bob = super.owner.stateRegs[0] / 2 % 3 + 1;
                            this.helper.drawSprite(graphics, this.helper.sprites, TextUtil.screenWidth / 2 - 5 + bob, lineY + 10 + bob, 5, 2, null);
                        }
                    }
                }

                if (super.owner.player.stoneCount > 4) {
                    if (super.selected > 0) {
                        this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth / 2 - 10, TextUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
                    }

                    if (this.listOffset + super.selected < super.owner.player.stoneCount) {
                        this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth / 2 + 2, TextUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
                    }
                }

                this.drawArrows(graphics, TextUtil.screenWidth / 2 - 64, TextUtil.screenHeight / 2 + 72, 3);
            } else {
                TextUtil.drawText("\u6ca1\u6709\u6750\u6599", TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 - this.helper.font.getHeight() / 2, graphics, 5912108, 13669736, 17);
                this.drawArrows(graphics, TextUtil.screenWidth / 2 - 64, TextUtil.screenHeight / 2 + 72, 2);
            }
        }

        // The back hint mirrors anchor 1 horizontally, at screenWidth minus its x.
        short[] backPos = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.focusIndex, 1);
        this.drawArrows(graphics, TextUtil.screenWidth - backPos[0], backPos[1], 3);
        // Clearing dirtyFlags marks the frame as drawn. handleKey sets bit 0 again after each key.
        super.owner.dirtyFlags = 0;
    }

    /**
     * Each handled key first zeroes the preview fields, then acts on the current menuState and
     * calls helper.reset(). Every key, handled or not, then sets focusIndex to 1 and bit 0 of
     * dirtyFlags. The codes 50, 52, 53, 54 and 56 are the ASCII digits 2, 4, 5, 6 and 8.
     */
    public final void handleKey(int key, int repeat) {
        switch (key) {
            // Code -7 backs out one level: from the lists to the hole or enchant view, from a
            // popup to the grid, and from the grid it closes the screen.
            case -7:
                this.bonusCrit = 0;
                this.bonusDefense = 0;
                this.bonusAttack = 0;
                this.bonusHp = 0;
                switch (super.menuState) {
                    case 0:
                        super.subIndex = 0;
                        super.pageSize = 0;
                        // Both cursors go back to 0 before getStateValue(0, 14, true) runs and the
                        // screen list is emptied, so the next opening starts on index 0 in
                        // whichever mode was last active.
                        super.owner.getStateValue(0, 14, true);
                        super.owner.activeScreens.removeAllElements();
                        super.owner.activeScreens.trimToSize();
                        // Closing drops all pending messages and frees the vector's capacity
                        // before setting hudHidden.
                        super.owner.hudHidden = true;
                        break;
                    case 1:
                        super.selected = 0;
                        // buildActionList only ever sets flags to 1, so each path that leaves
                        // state 1 calls resetCounters before another popup is built.
                        this.resetCounters();
                        super.menuState = 0;
                        break;
                    case 2:
                        super.menuState = 0;
                        break;
                    case 3:
                        super.pageIndex = 0;
                        super.menuState = 0;
                        break;
                    case 4:
                        super.menuState = 0;
                        break;
                    // Backing out of the gem list returns to the hole view, and backing out of the
                    // stone list returns to the enchant view, with the list selection reset.
                    case 5:
                        super.selected = 0;
                        super.menuState = 3;
                        break;
                    case 6:
                        super.selected = 0;
                        super.menuState = 4;
                        break;
                    default:
                        break;
                }

                this.helper.reset();
                break;
            // Confirm keys. In state 0 they open the action popup, but only for an occupied
            // equipped slot or for an index inside entries.
            case -6:
            case -5:
            case 53:
                this.bonusCrit = 0;
                this.bonusDefense = 0;
                this.bonusAttack = 0;
                this.bonusHp = 0;
                if (super.menuState == 0) {
                    if (BaseMenu.modeFlag == 0 && super.owner.player.state[14 + super.pageSize] > 0) {
                        this.buildActionList(super.pageSize);
                        super.menuState = 1;
                    }

                    if (BaseMenu.modeFlag == 1 && super.entries != null && super.subIndex < super.entries.length) {
                        this.buildActionList(super.subIndex);
                        super.menuState = 1;
                    }
                } else if (super.menuState == 1) {
                    // selected is a popup row, and runMenuAction maps it through levels to an
                    // action code.
                    this.runMenuAction(super.selected);
                } else if (super.menuState == 3) {
                    // Opening the gem list copies every type-10 bag entry into gemList. The array
                    // is sized by countGems first, so count never runs past it. State 5 is entered
                    // even with no gems, and drawMenu then shows the empty message.
                    this.listOffset = 0;
                    super.owner.player.gemCount = this.countGems();
                    if (super.owner.player.gemCount > 0) {
                        super.owner.player.gemList = new byte[super.owner.player.gemCount][3];
                        byte count = 0;

                        for (int k = 0; k < super.entries.length; k++) {
                            if (super.entries[k][3] == 10) {
                                super.owner.player.gemList[count][0] = super.entries[k][0];
                                super.owner.player.gemList[count][1] = super.entries[k][2];
                                // setSlotItem uses this stored bag index to find the stack it
                                // takes one gem from.
                                super.owner.player.gemList[count][2] = (byte) k;
                                count++;
                            }
                        }
                    }

                    super.menuState = 5;
                } else if (super.menuState == 4) {
                    // Same as the gem list, but for type-11 entries, which go into stoneList and
                    // lead to state 6.
                    this.listOffset = 0;
                    super.owner.player.stoneCount = this.countStones();
                    if (super.owner.player.stoneCount > 0) {
                        super.owner.player.stoneList = new byte[super.owner.player.stoneCount][3];
                        byte count = 0;

                        for (int k = 0; k < super.entries.length; k++) {
                            if (super.entries[k][3] == 11) {
                                super.owner.player.stoneList[count][0] = super.entries[k][0];
                                super.owner.player.stoneList[count][1] = super.entries[k][2];
                                super.owner.player.stoneList[count][2] = (byte) k;
                                count++;
                            }
                        }
                    }

                    super.menuState = 6;
                } else if (super.menuState == 5) {
                    if (super.owner.player.gemCount > 0) {
                        // Column 2 of the chosen gem's row is the value written into hole
                        // pageIndex, which is kept from state 3. The view then returns to the
                        // holes.
                        this.setSlotItem(super.subIndex, this.helper.readTable(this.helper.itemTable, super.owner.player.gemList[super.selected][0] + super.owner.player.shopOffset, 2, 0, null, false));
                        super.selected = 0;
                        super.menuState = 3;
                    }
                } else if (super.menuState == 6 && super.owner.player.stoneCount > 0) {
                    // Column 2 of the chosen stone's row becomes the enchant level that
                    // setSlotLevel writes.
                    this.setSlotLevel(super.subIndex, this.helper.readTable(this.helper.itemTable, super.owner.player.stoneList[super.selected][0] + super.owner.player.shopOffset, 2, 0, null, false));
                    super.selected = 0;
                    super.menuState = 4;
                }

                this.helper.reset();
                break;
            // Direction keys. In the checks for crossing between slots and grid, -1 and 50 act as
            // up and -2 and 56 as down. Otherwise the raw key goes to moveCursor or moveSelection.
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                this.bonusCrit = 0;
                this.bonusDefense = 0;
                this.bonusAttack = 0;
                this.bonusHp = 0;
                if (super.menuState == 0) {
                    switch (BaseMenu.modeFlag) {
                        case 0:
                            // Down from slot 4 or 5, the bottom row of the slot layout that
                            // moveCursor gets as 3 rows by 2 columns, moves the focus to bag cell
                            // 0.
                            if (super.pageSize >= 4 && (key == -2 || key == 56)) {
                                BaseMenu.modeFlag = 1;
                                super.pageSize = 0;
                                super.subIndex = 0;
                                break;
                            }

                            super.pageSize = (short) this.moveCursor(super.pageSize, 3, 2, 5, key);
                            break;
                        case 1: {
                            // Up from the top grid row (subIndex below 7) returns to equipped slot
                            // 4. rows is the same ceiling division drawMenu uses, and the top
                            // index passed is itemCount - 1.
                            if (super.subIndex < super.rowSizes[0] && (key == -1 || key == 50)) {
                                BaseMenu.modeFlag = 0;
                                super.pageSize = 4;
                                super.subIndex = 0;
                                break;
                            }

                            int rows = super.itemCount / super.rowSizes[0] + (super.itemCount % super.rowSizes[0] + (super.rowSizes[0] - 1)) / super.rowSizes[0];
                            super.subIndex = (short) this.moveCursor(super.subIndex, rows, super.rowSizes[0], super.itemCount - 1, key);
                            break;
                        }
                        default:
                            break;
                    }
                } else if (super.menuState == 1) {
                    super.selected = (byte) TextUtil.moveSelection(super.selected, super.levels.length, key, 2);
                } else if (super.menuState == 2) {
                    // The description scrolls only when it has more lines than fit. The bound
                    // passed is descLines.length - visibleLines + 1, so 10 lines with 6 visible
                    // give 5.
                    int visibleLines = 110 / this.helper.lineHeight;
                    if (this.descLines.length > visibleLines) {
                        this.listOffset = TextUtil.moveSelection(this.listOffset, this.descLines.length - visibleLines + 1, key, 2);
                    }
                } else if (super.menuState == 3) {
                    // Holes are counted from the item under the active cursor, as drawMenu does,
                    // so pageIndex moves over that item's holes.
                    byte holes = this.getHoleCount(BaseMenu.modeFlag == 1 ? super.entries[super.subIndex][0] : super.owner.player.state[14 + super.pageSize] - 1);
                    super.pageIndex = (byte) TextUtil.moveSelection(super.pageIndex, holes, key, 1);
                } else if (super.menuState == 5) {
                    if (super.owner.player.gemCount > 0) {
                        super.selected = (byte) TextUtil.moveSelection(super.selected, super.owner.player.gemCount, key, 2);
                        // Past the third row, the list scrolls so the selection lands on the
                        // fourth visible row. selected 5 gives listOffset 2, which shows stacks 2
                        // to 5.
                        if (super.selected > 2) {
                            this.listOffset = (short)(super.selected - 3);
                        }
                    }
                } else if (super.menuState == 6 && super.owner.player.stoneCount > 0) {
                    super.selected = (byte) TextUtil.moveSelection(super.selected, super.owner.player.stoneCount, key, 2);
                    if (super.selected > 2) {
                        this.listOffset = (short)(super.selected - 3);
                    }
                }

                this.helper.reset();
                break;
            default:
                break;
        }

        // Runs for every key, including unhandled ones, so drawMenu always sees bit 0 set
        // afterwards.
        BaseMenu.focusIndex = 1;
        super.owner.dirtyFlags |= 1;
    }

    /**
     * Works out the stat change from replacing the piece in item's slot with item. New and old
     * contributions are summed separately, and the differences are taken at the end. Types 3 to 6
     * include a set check; other types also read attack, crit and enchant directly. Gems in the
     * old and new holes are added for every type.
     */
    public final void computeBonuses(byte[] item) {
        this.bonusCrit = 0;
        this.bonusDefense = 0;
        this.bonusAttack = 0;
        this.bonusHp = 0;
        short oldHp = 0;
        short oldAtk = 0;
        short oldDef = 0;
        short oldStr = 0;
        short oldAgi = 0;
        short oldVit = 0;
        short oldCrit = 0;
        short newHp = 0;
        short newAtk = 0;
        short newStr = 0;
        short newAgi = 0;
        short newVit = 0;
        short newCrit = 0;
        // setBonus only works as a flag: any positive value turns on the crit sum over all four
        // set slots below.
        int setBonus = 0;
        short newDef;
        // Types 3 to 6 map to equip slots 1 to 4, stored at state[12 + type], that is state[15] to
        // state[18]. A set exists when the new item and the other three slots share a positive
        // getItemType.
        if (item[3] > 2 && item[3] < 7) {
            switch (item[3]) {
                case 3:
                    // getItemType is given an id + 1 because the equipped slots store ids shifted by one,
                    // with 0 meaning empty.
                    if (super.owner.getItemType((short)(item[0] + 1)) > 0 && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[16])
                            && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[17]) && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[18])) {
                        setBonus = 25;
                    }
                    break;
                case 4:
                    if (super.owner.getItemType((short)(item[0] + 1)) > 0 && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[15])
                            && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[17]) && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[18])) {
                        setBonus = 25;
                    }
                    break;
                case 5:
                    if (super.owner.getItemType((short)(item[0] + 1)) > 0 && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[15])
                            && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[16]) && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[18])) {
                        setBonus = 25;
                    }
                    break;
                case 6:
                    if (super.owner.getItemType((short)(item[0] + 1)) > 0 && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[15])
                            && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[16]) && super.owner.getItemType((short)(item[0] + 1)) == super.owner.getItemType(super.owner.player.state[17])) {
                        setBonus = 25;
                    }
                    break;
                default:
                    break;
            }

            // Column 2 is a mask of which stat columns the row fills. Values are packed from
            // column 3 in bit order, so fieldIndex counts set bits, not bit numbers. For mask 21
            // (bits 0, 2 and 4), column 3 is HP, column 4 is strength and column 5 is vitality.
            byte fieldMask = (byte) super.owner.game.readTable(super.owner.game.itemTable, item[0], 2, 0, null, false);
            newDef = (short)(0 + (short) super.owner.game.readTable(super.owner.game.itemTable, item[0], 7, 0, null, false));
            byte fieldIndex = 0;
            if (fieldMask > 0) {
                for (int bit = 0; bit < 5; bit++) {
                    if ((fieldMask >> bit & 1) == 1) {
                        short value = (short) super.owner.game.readTable(super.owner.game.itemTable, item[0], 3 + fieldIndex, 0, null, false);
                        // Bit 1 still uses up a column but is not counted. Vitality also adds
                        // three HP per point.
                        switch (bit) {
                            case 0:
                                newHp += value;
                                break;
                            case 2:
                                newStr += value;
                                break;
                            case 3:
                                newAgi += value;
                                break;
                            case 4:
                                newVit += value;
                                newHp += value * 3;
                                break;
                            default:
                                break;
                        }

                        fieldIndex++;
                    }
                }
            }

            // With a set, crit is summed over slots 1 to 4. For the slot that item would fill,
            // item's own row is read instead of the equipped one.
            for (int slot = 1; slot < 5; slot++) {
                if (setBonus > 0) {
                    byte extraMask;
                    // item[3] - 2 turns types 3 to 6 into slots 1 to 4, matching the loop
                    // variable.
                    if (item[3] - 2 == slot) {
                        extraMask = (byte) super.owner.game.readTable(super.owner.game.itemTable, item[0], 8, 0, null, false);
                    } else {
                        extraMask = (byte) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[slot + 14] - 1, 8, 0, null, false);
                    }

                    if (extraMask > 0 && setBonus > 0) {
                        byte extraIndex = 0;
                        // Column 8 is a second mask for values from column 9 onward, walked the
                        // same way. Only bit 0, crit, is kept.
                        for (int bit = 0; bit < 8; bit++) {
                            if ((extraMask >> bit & 1) == 1) {
                                short value;
                                if (item[3] - 2 == slot) {
                                    value = (short) super.owner.game.readTable(super.owner.game.itemTable, item[0], 9 + extraIndex, 0, null, false);
                                } else {
                                    value = (short) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[slot + 14] - 1, 9 + extraIndex, 0, null, false);
                                }

                                if (bit == 0) {
                                    newCrit += value;
                                }

                                extraIndex++;
                            }
                        }
                    }
                }
            }

            // The old side repeats the set check on the pieces worn now. state[15] must be
            // non-zero, so an empty first set slot never counts as a set.
            int oldSetBonus = 0;
            if (super.owner.player.state[15] != 0 && super.owner.getItemType(super.owner.player.state[15]) > 0 && super.owner.getItemType(super.owner.player.state[15]) == super.owner.getItemType(super.owner.player.state[16])
                    && super.owner.getItemType(super.owner.player.state[15]) == super.owner.getItemType(super.owner.player.state[17]) && super.owner.getItemType(super.owner.player.state[15]) == super.owner.getItemType(super.owner.player.state[18])) {
                oldSetBonus = 25;
            }

            // Old stats come from the piece now in item's slot. Its id is stored plus one, hence
            // the - 1.
            byte oldMask = (byte) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[12 + item[3]] - 1, 2, 0, null, false);
            oldDef = (short)(0 + (short) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[12 + item[3]] - 1, 7, 0, null, false));
            byte oldIndex = 0;
            if (oldMask > 0) {
                for (int bit = 0; bit < 5; bit++) {
                    if ((oldMask >> bit & 1) == 1) {
                        short value = (short) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[12 + item[3]] - 1, 3 + oldIndex, 0, null, false);
                        switch (bit) {
                            case 0:
                                oldHp += value;
                                break;
                            case 2:
                                oldStr += value;
                                break;
                            case 3:
                                oldAgi += value;
                                break;
                            case 4:
                                oldVit += value;
                                oldHp += value * 3;
                                break;
                            default:
                                break;
                        }

                        oldIndex++;
                    }
                }
            }

            for (int slot = 1; slot < 5; slot++) {
                byte extraMask;
                if (oldSetBonus > 0 && (extraMask = (byte) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[slot + 14] - 1, 8, 0, null, false)) > 0 && oldSetBonus > 0) {
                    byte extraIndex = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((extraMask >> bit & 1) == 1) {
                            short value = (short) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[slot + 14] - 1, 9 + extraIndex, 0, null, false);
                            if (bit == 0) {
                                oldCrit += value;
                            }

                            extraIndex++;
                        }
                    }
                }
            }
        } else {
            // Other types read attack from column 6 and defense from column 7, and take crit from
            // the column-8 mask without any set check.
            newAtk = (short)(0 + (short) super.owner.game.readTable(super.owner.game.itemTable, item[0], 6, 0, null, false));
            newDef = (short)(0 + (short) super.owner.game.readTable(super.owner.game.itemTable, item[0], 7, 0, null, false));
            byte fieldMask = (byte) super.owner.game.readTable(super.owner.game.itemTable, item[0], 2, 0, null, false);
            byte fieldIndex = 0;
            if (fieldMask > 0) {
                for (int bit = 0; bit < 5; bit++) {
                    if ((fieldMask >> bit & 1) == 1) {
                        short value = (short) super.owner.game.readTable(super.owner.game.itemTable, item[0], 3 + fieldIndex, 0, null, false);
                        switch (bit) {
                            case 0:
                                newHp += value;
                                break;
                            case 2:
                                newStr += value;
                                break;
                            case 3:
                                newAgi += value;
                                break;
                            case 4:
                                newVit += value;
                                newHp += value * 3;
                                break;
                            default:
                                break;
                        }

                        fieldIndex++;
                    }
                }
            }

            byte extraMask;
            if ((extraMask = (byte) super.owner.game.readTable(super.owner.game.itemTable, item[0], 8, 0, null, false)) > 0) {
                byte extraIndex = 0;
                for (int bit = 0; bit < 8; bit++) {
                    if ((extraMask >> bit & 1) == 1) {
                        short value = (short) super.owner.game.readTable(super.owner.game.itemTable, item[0], 9 + extraIndex, 0, null, false);
                        if (bit == 0) {
                            newCrit += value;
                        }

                        extraIndex++;
                    }
                }
            }

            // item's own enchant gives crit on every third level, as in drawMenu, except for type
            // 7.
            int enchantBonus = 0;
            if (item[4] % 3 == 0 && item[4] > 0 && item[3] != 7) {
                enchantBonus = (item[4] / 3 + 1) * 5;
            }

            newCrit += enchantBonus;
            // Types 0 to 2 all compare against slot 0, state[14]. Higher types use state[12 +
            // type], so type 7 compares against state[19]. The old piece is read only when that
            // slot is occupied.
            if (super.owner.player.state[12 + (item[3] > 1 ? item[3] : (byte) 2)] - 1 >= 0) {
                oldAtk = (short)(0 + (short) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[12 + (item[3] > 1 ? item[3] : (byte) 2)] - 1, 6, 0, null, false));
                oldDef = (short)(0 + (short) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[12 + (item[3] > 1 ? item[3] : (byte) 2)] - 1, 7, 0, null, false));
                byte oldMask = (byte) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[12 + (item[3] > 1 ? item[3] : (byte) 2)] - 1, 2, 0, null, false);
                byte oldIndex = 0;
                if (oldMask > 0) {
                    for (int bit = 0; bit < 5; bit++) {
                        if ((oldMask >> bit & 1) == 1) {
                            short value = (short) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[12 + (item[3] > 1 ? item[3] : (byte) 2)] - 1, 3 + oldIndex, 0, null, false);
                            switch (bit) {
                                case 0:
                                    oldHp += value;
                                    break;
                                case 2:
                                    oldStr += value;
                                    break;
                                case 3:
                                    oldAgi += value;
                                    break;
                                case 4:
                                    oldVit += value;
                                    oldHp += value * 3;
                                    break;
                                default:
                                    break;
                            }

                            oldIndex++;
                        }
                    }
                }

                byte oldExtraMask;
                if ((oldExtraMask = (byte) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[12 + (item[3] > 1 ? item[3] : (byte) 2)] - 1, 8, 0, null, false)) > 0) {
                    byte extraIndex = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((oldExtraMask >> bit & 1) == 1) {
                            short value = (short) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.state[12 + (item[3] > 1 ? item[3] : (byte) 2)] - 1, 9 + extraIndex, 0, null, false);
                            if (bit == 0) {
                                oldCrit += value;
                            }

                            extraIndex++;
                        }
                    }
                }
            }

            // The old enchant always comes from the slot-0 record, which is where drawMenu also
            // reads it from.
            int oldEnchantBonus = 0;
            if (super.owner.player.statusTable[0][4] % 3 == 0 && super.owner.player.statusTable[0][4] > 0 && item[3] != 7) {
                oldEnchantBonus = (super.owner.player.statusTable[0][4] / 3 + 1) * 5;
            }

            oldCrit += oldEnchantBonus;
        }

        // Gems in the slot being replaced come from statusTable row type - 2, with types below 2
        // using row 0.
        byte oldHoles;
        if (super.owner.player.state[12 + (item[3] > 1 ? item[3] : (byte) 2)] - 1 >= 0
                && (oldHoles = this.getHoleCount(super.owner.player.state[12 + (item[3] > 1 ? item[3] : (byte) 2)] - 1)) > 0) {
            for (int hole = 0; hole < oldHoles; hole++) {
                byte gem;
                if ((gem = super.owner.player.statusTable[(item[3] > 1 ? item[3] : (byte) 2) - 2][5 + hole]) > 0) {
                    for (int stat = 0; stat < 4; stat++) {
                        byte value;
                        // Gem text rows sit at gem + shopOffset + 5. Columns 3 to 6 hold strength,
                        // agility, vitality and crit. A value of 0 is skipped.
                        if ((value = (byte) super.owner.game.readTable(super.owner.game.itemTable, gem + super.owner.player.shopOffset + 6 - 1, stat + 3, 0, null, false)) != 0) {
                            switch (stat) {
                                case 0:
                                    oldStr += value;
                                    break;
                                case 1:
                                    oldAgi += value;
                                    break;
                                case 2:
                                    oldVit += value;
                                    oldHp += value * 3;
                                    break;
                                case 3:
                                    oldCrit += value;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // New gems come from item's own holes, with the hole count taken from item's id.
        byte newHoles;
        if ((newHoles = this.getHoleCount(item[0])) > 0) {
            for (int hole = 0; hole < newHoles; hole++) {
                byte gem;
                if ((gem = item[5 + hole]) > 0) {
                    for (int stat = 0; stat < 4; stat++) {
                        byte value;
                        if ((value = (byte) super.owner.game.readTable(super.owner.game.itemTable, gem + super.owner.player.shopOffset + 6 - 1, stat + 3, 0, null, false)) != 0) {
                            switch (stat) {
                                case 0:
                                    newStr += value;
                                    break;
                                case 1:
                                    newAgi += value;
                                    break;
                                case 2:
                                    newVit += value;
                                    newHp += value * 3;
                                    break;
                                case 3:
                                    newCrit += value;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // bonusHp holds the change in the value shown next to stats[5], which is new minus old
        // HP, including the triple HP from vitality.
        this.bonusHp = newHp - oldHp;
        // bonusAttack matches the second stat line, stats[21] + stats[7]/2. Both halves are
        // recomputed with integer division so the preview equals what will be drawn. For example,
        // stats[7]=11 with +1 strength gives 12/2 - 11/2 = 6 - 5 = 1.
        this.bonusAttack = newAtk - oldAtk + (super.owner.player.stats[7] + newStr - oldStr) / 2 - super.owner.player.stats[7] / 2;
        // bonusDefense matches the third line, stats[12] + stats[8]/2 + stats[9]. Agility is halved
        // the same way and vitality adds one for one.
        this.bonusDefense = newDef - oldDef + (super.owner.player.stats[8] + newAgi - oldAgi) / 2 - super.owner.player.stats[8] / 2 + newVit - oldVit;
        // bonusCrit matches the fourth line, which adds stats[8]/20. For example, stats[8]=39 with
        // +1 agility gives 40/20 - 39/20 = 2 - 1 = 1.
        this.bonusCrit = newCrit - oldCrit + (super.owner.player.stats[8] + newAgi - oldAgi) / 20 - super.owner.player.stats[8] / 20;
    }

    /**
     * Action 0 equips item into slot, and action 1 returns the slot's current record to the bag.
     * Gem stats go straight into stats and buffTimers[0], so an equip and an unequip must pair up
     * to keep them balanced. runMenuAction runs action 1 on the old record before action 0 on the
     * new one.
     */
    public final void applyItemChange(byte[] item, int action, int slot) {
        switch (action) {
            case 0: {
                // The record keeps the id plus one so that 0 means empty, and state[14 + slot] is
                // kept equal to it.
                super.owner.player.statusTable[slot][0] = (byte)(item[0] + 1);
                super.owner.player.statusTable[slot][1] = item[1];
                super.owner.player.statusTable[slot][2] = item[2];
                super.owner.player.statusTable[slot][3] = item[3];
                super.owner.player.statusTable[slot][4] = item[4];
                super.owner.player.statusTable[slot][5] = item[5];
                super.owner.player.statusTable[slot][6] = item[6];
                super.owner.player.statusTable[slot][7] = item[7];
                super.owner.player.state[14 + slot] = (byte)(item[0] + 1);
                // Each gem adds columns 3 to 5 to stats[7], stats[8] and stats[9], and column 6 to
                // buffTimers[0]. Vitality also adds three per point to stats[5], so a gem with
                // vitality 2 raises stats[9] by 2 and stats[5] by 6.
                byte holes;
                if ((holes = this.getHoleCount(item[0])) > 0) {
                    for (int hole = 0; hole < holes; hole++) {
                        byte gem;
                        if ((gem = super.owner.player.statusTable[slot][5 + hole]) > 0) {
                            for (int stat = 0; stat < 4; stat++) {
                                byte value;
                                if ((value = (byte) super.owner.game.readTable(super.owner.game.itemTable, gem + super.owner.player.shopOffset + 6 - 1, stat + 3, 0, null, false)) != 0) {
                                    if (stat < 3) {
                                        super.owner.player.stats[7 + stat] += value;
                                        if (stat == 2) {
                                            super.owner.player.stats[5] += value * 3;
                                        }
                                    } else {
                                        super.owner.player.buffTimers[0] += value;
                                    }
                                }
                            }
                        }
                    }
                }

                // The whole stack, item[2], leaves the bag, and entries is rebuilt, so indexes
                // into entries taken before this call can point at a different row afterwards.
                this.changeCount(item[0], item[3], -item[2], item[1]);
                this.loadList(2);
                return;
            }
            case 1: {
                // The returned record is a single item with the stored id shifted back down by
                // one.
                byte[] removed;
                (removed = new byte[8])[0] = (byte)(item[0] - 1);
                removed[1] = item[1];
                removed[2] = 1;
                removed[3] = item[3];
                removed[4] = item[4];
                removed[5] = item[5];
                removed[6] = item[6];
                removed[7] = item[7];
                // An empty slot gives an id of -1, and then nothing is added and no gem stats are
                // removed.
                if (removed[0] >= 0) {
                    // The record is appended to player.items and also passed to
                    // effectManager.applyItem with the flag true.
                    super.owner.player.items.addElement(removed);
                    super.owner.effectManager.applyItem(removed[0], removed[3], removed[2], true);
                    byte holes;
                    // Gem stats are subtracted using the same columns as when equipping. The slot
                    // record itself stays in statusTable until the next equip overwrites it.
                    if ((holes = this.getHoleCount(item[0] - 1)) > 0) {
                        for (int hole = 0; hole < holes; hole++) {
                            byte gem;
                            if ((gem = super.owner.player.statusTable[slot][5 + hole]) > 0) {
                                for (int stat = 0; stat < 4; stat++) {
                                    byte value;
                                    if ((value = (byte) super.owner.game.readTable(super.owner.game.itemTable, gem + super.owner.player.shopOffset + 6 - 1, stat + 3, 0, null, false)) != 0) {
                                        if (stat < 3) {
                                            super.owner.player.stats[7 + stat] -= value;
                                            if (stat == 2) {
                                                super.owner.player.stats[5] -= value * 3;
                                            }
                                        } else {
                                            super.owner.player.buffTimers[0] -= value;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * index is the popup row, and levels[index] is the action code set by buildActionList. Codes
     * 0, 2 and 3 end back in state 0 with selected and the counters cleared. Code 7 does the same
     * only after confirmation, and codes 4, 5 and 6 open the enchant, hole and description views.
     */
    public final void runMenuAction(int index) {
        switch (super.levels[index]) {
            case 0: {
                String[] name = new String[] { "" };
                this.helper.readTable(super.owner.game.itemTable, super.entries[super.subIndex][0], 0, 0, name, false);
                // Announces the equip with dialogLines[102] followed by the item's name.
                MessageBox.getInstance(super.owner).show(new StringBuffer(String.valueOf(super.owner.dialogLines[102])).append(name[0]).toString(), null, 2);
                // Types below 3 go to slot 0. The old piece's effect is removed with -1 before the
                // swap, and the new one is applied with 1 after it, reading the new item back from
                // statusTable[0].
                if (super.entries[super.subIndex][3] < 3) {
                    this.applyEffect(super.owner.player.statusTable[0][0] - 1, super.entries[super.subIndex][3], -1, super.owner.player.statusTable[0][1]);
                    this.helper.setLook(9, super.entries[super.subIndex][0] + 9);
                    this.applyItemChange(super.owner.player.statusTable[0], 1, 0);
                    this.applyItemChange(super.entries[super.subIndex], 0, 0);
                    this.applyEffect(super.owner.player.statusTable[0][0] - 1, super.owner.player.statusTable[0][3], 1, super.owner.player.statusTable[0][1]);
                } else {
                    // Other types go to slot type - 2, with the old effect removed first in the
                    // same way.
                    this.applyEffect(super.owner.player.statusTable[super.entries[super.subIndex][3] - 2][0] - 1, super.entries[super.subIndex][3], -1, super.owner.player.statusTable[super.entries[super.subIndex][3] - 2][1]);
                    // Type 3 also changes the look, to (id - 20) / 4 + 29, so id 28 gives 2 + 29 =
                    // 31.
                    if (super.entries[super.subIndex][3] == 3) {
                        this.helper.setLook(29, (super.entries[super.subIndex][0] - 20) / 4 + 29);
                    }

                    this.applyItemChange(super.owner.player.statusTable[super.entries[super.subIndex][3] - 2], 1, super.entries[super.subIndex][3] - 2);
                    // Copy the entry before the list is rebuilt by applyItemChange
                    byte[] equippedItem;
                    (equippedItem = new byte[4])[0] = super.entries[super.subIndex][0];
                    equippedItem[1] = super.entries[super.subIndex][1];
                    equippedItem[2] = super.entries[super.subIndex][2];
                    equippedItem[3] = super.entries[super.subIndex][3];
                    this.applyItemChange(super.entries[super.subIndex], 0, super.entries[super.subIndex][3] - 2);
                    // After the equip, entries[subIndex] may be a different row, so the new effect
                    // is read from the copy.
                    this.applyEffect(equippedItem[0], equippedItem[3], 1, equippedItem[1]);
                }

                super.menuState = 0;
                super.selected = 0;
                this.resetCounters();
                return;
            }
            // Code 2 uses one item: boostStat takes the id and the stack drops by one. The count
            // is read before loadList, so a value of 1 or less means the stack has just run out,
            // and any quick slot 4 or 5 holding that id is set to -1.
            case 2:
                super.owner.player.boostStat(super.entries[super.subIndex][0]);
                this.changeCount(super.entries[super.subIndex][0], super.entries[super.subIndex][3], -1, super.entries[super.subIndex][1]);
                if (super.entries[super.subIndex][2] <= 1) {
                    if (super.entries[super.subIndex][0] == super.owner.player.quickSlots[4]) {
                        super.owner.player.quickSlots[4] = -1;
                    }

                    if (super.entries[super.subIndex][0] == super.owner.player.quickSlots[5]) {
                        super.owner.player.quickSlots[5] = -1;
                    }
                }

                this.loadList(2);
                super.menuState = 0;
                super.selected = 0;
                this.resetCounters();
                return;
            // Code 3 binds the item to a quick slot: ids below 3 go to slot 4 and the rest to slot
            // 5.
            case 3:
                if (super.entries[super.subIndex][0] < 3) {
                    super.owner.player.quickSlots[4] = super.entries[super.subIndex][0];
                } else {
                    super.owner.player.quickSlots[5] = super.entries[super.subIndex][0];
                }

                super.menuState = 0;
                super.selected = 0;
                this.resetCounters();
                return;
            case 4:
                super.menuState = 4;
                super.selected = 0;
                this.resetCounters();
                return;
            case 5:
                super.menuState = 3;
                super.selected = 0;
                this.resetCounters();
                return;
            case 6:
                this.listOffset = 0;
                super.menuState = 2;
                super.selected = 0;
                this.resetCounters();
                return;
            // Code 7 drops the whole stack once dialogLines[91] is confirmed. If it is declined,
            // nothing changes and the popup stays open.
            case 7:
                if (MessageBox.getInstance(super.owner).confirm(super.owner.dialogLines[91], 0)) {
                    this.changeCount(super.entries[super.subIndex][0], super.entries[super.subIndex][3], -super.entries[super.subIndex][2], super.entries[super.subIndex][1]);
                    if (super.entries[super.subIndex][0] == super.owner.player.quickSlots[4]) {
                        super.owner.player.quickSlots[4] = -1;
                    }

                    if (super.entries[super.subIndex][0] == super.owner.player.quickSlots[5]) {
                        super.owner.player.quickSlots[5] = -1;
                    }

                    this.loadList(2);
                    super.menuState = 0;
                    super.selected = 0;
                    this.resetCounters();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the empty string for an empty equipped slot or an index outside entries, since
     * name[0] keeps its start value when no row is read.
     */
    public final String getItemName(int index) {
        String[] name = new String[]{""};
        if (BaseMenu.modeFlag == 0) {
            if (super.owner.player.state[14 + index] > 0) {
                this.helper.readTable(this.helper.itemTable, super.owner.player.state[14 + index] - 1, 0, 0, name, false);
            }
        } else if (BaseMenu.modeFlag == 1 && super.entries != null && index < super.entries.length) {
            // Types of 13 and above read from materialTable at entry[1] - itemBase. Types 8 to 12
            // read itemTable at entry[1] + shopOffset. Other types read by entry[0].
            if (super.entries[index][3] >= 13) {
                this.helper.readTable(this.helper.materialTable, super.entries[index][1] - super.owner.player.itemBase, 0, 0, name, false);
            } else if (super.entries[index][3] >= 8) {
                this.helper.readTable(this.helper.itemTable, super.entries[index][1] + super.owner.player.shopOffset, 0, 0, name, false);
            } else {
                this.helper.readTable(this.helper.itemTable, super.entries[index][0], 0, 0, name, false);
            }
        }

        return name[0];
    }

    /**
     * Covers the same cases as getItemName, so an empty slot or an out-of-range index also gives
     * the empty string.
     */
    public final String getItemDesc(int index) {
        String[] desc = new String[]{""};
        if (BaseMenu.modeFlag == 0) {
            if (super.owner.player.state[14 + index] > 0) {
                this.helper.readTable(this.helper.itemTable, super.owner.player.state[14 + index] - 1, 13, 0, desc, false);
            }
        } else if (BaseMenu.modeFlag == 1 && super.entries != null && index < super.entries.length) {
            // Descriptions use the same row choice as getItemName, with column 5 for materialTable
            // and 13 for itemTable.
            if (super.entries[index][3] >= 13) {
                this.helper.readTable(this.helper.materialTable, super.entries[index][1] - super.owner.player.itemBase, 5, 0, desc, false);
            } else if (super.entries[index][3] >= 8) {
                this.helper.readTable(this.helper.itemTable, super.entries[index][1] + super.owner.player.shopOffset, 13, 0, desc, false);
            } else {
                this.helper.readTable(this.helper.itemTable, super.entries[index][0], 13, 0, desc, false);
            }
        }

        return desc[0];
    }

    /**
     * Raises flags in counters for the actions the item allows, then packs their indexes in
     * ascending order into levels for the popup. No flag is cleared here. A bag item of type 1
     * with holes sets 0, 4, 5, 6 and 7. An equipped item allows 6, plus 5 if it has holes and 4 in
     * slot 0.
     */
    public final void buildActionList(int index) {
        byte count = 0;
        if (BaseMenu.modeFlag == 0) {
            if (super.owner.player.state[14 + index] > 0) {
                super.counters[6] = 1;
                if (this.getHoleCount(super.owner.player.state[14 + index] - 1) > 0) {
                    super.counters[5] = 1;
                }

                if (index == 0) {
                    super.counters[4] = 1;
                }
            }
        } else if (BaseMenu.modeFlag == 1 && super.entries != null && index < super.entries.length) {
            super.counters[6] = 1;
            // Types 8 and 9 get codes 2 and 3. Types below 8 get 0, plus 5 if they have holes and
            // 4 for types 1 and 2. Types 10 and above get only 6 and 7.
            if (super.entries[index][3] < 10) {
                if (super.entries[index][3] >= 8) {
                    super.counters[2] = 1;
                    super.counters[3] = 1;
                } else {
                    super.counters[0] = 1;
                    if (this.getHoleCount(super.entries[index][0]) > 0) {
                        super.counters[5] = 1;
                    }

                    if (super.entries[index][3] == 1 || super.entries[index][3] == 2) {
                        super.counters[4] = 1;
                    }
                }
            }

            super.counters[7] = 1;
        }

        // The first pass counts the flags so levels is sized exactly, and the second pass fills
        // it.
        for (int k = 0; k < super.counters.length; ++k) {
            if (super.counters[k] == 1) {
                ++count;
            }
        }

        super.levels = new byte[count];
        byte next = 0;

        for (int k = 0; k < super.counters.length; ++k) {
            if (super.counters[k] == 1) {
                super.levels[next] = (byte) k;
                ++next;
            }
        }
    }

    /**
     * Counts type-11 bag entries, the ones handleKey copies into stoneList. A null entries gives
     * 0.
     */
    public final byte countStones() {
        if (super.entries == null) {
            return 0;
        } else {
            byte count = 0;

            for (int k = 0; k < super.entries.length; ++k) {
                if (super.entries[k][3] == 11) {
                    ++count;
                }
            }

            return count;
        }
    }

    /**
     * Counts type-10 entries for gemList in the same way.
     */
    public final byte countGems() {
        if (super.entries == null) {
            return 0;
        } else {
            byte count = 0;

            for (int k = 0; k < super.entries.length; ++k) {
                if (super.entries[k][3] == 10) {
                    ++count;
                }
            }

            return count;
        }
    }

    /**
     * Writes level as the enchant of the focused item, then takes one stone from its stack. In
     * mode 0 only the slot-0 record changes, which is where drawMenu and computeBonuses read the
     * enchant. In mode 1, both the entry and the player.items element at the same position are
     * updated.
     */
    public final void setSlotLevel(int index, int level) {
        if (BaseMenu.modeFlag == 0) {
            super.owner.player.statusTable[0][4] = (byte) level;
        } else if (BaseMenu.modeFlag == 1) {
            super.entries[index][4] = (byte) level;

            // Writes only element index, the same as elementAt(index) when index is below size.
            for (int k = 0; k < super.owner.player.items.size(); ++k) {
                if (index == k) {
                    ((byte[]) super.owner.player.items.elementAt(k))[4] = (byte) level;
                }
            }
        }

        // The consumed stack is found through player.stoneList[selected][2], so selected and entries
        // must still be the ones from when the list was built. loadList runs only after that.
        this.changeCount(super.entries[super.owner.player.stoneList[super.selected][2]][0], super.entries[super.owner.player.stoneList[super.selected][2]][3], -1, super.entries[super.owner.player.stoneList[super.selected][2]][1]);
        // Rebuilding after the decrement keeps entries matching the bag that changeCount just
        // changed.
        this.loadList(2);
    }

    /**
     * Puts a gem id into hole pageIndex and keeps equipped stats consistent.
     */
    public final void setSlotItem(int index, int gemId) {
        // In mode 0 the slot under pageSize is being worn, so the old gem's stats are subtracted
        // before the hole is overwritten and the new gem's are added after. Dropping either step
        // would leave stats out of step with the gems.
        if (BaseMenu.modeFlag == 0) {
            if (super.owner.player.statusTable[super.pageSize][5 + super.pageIndex] > 0) {
                for (int stat = 0; stat < 4; ++stat) {
                    byte value;
                    if ((value = (byte) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.statusTable[super.pageSize][5 + super.pageIndex] + super.owner.player.shopOffset + 6 - 1, stat + 3, 0, null, false)) != 0) {
                        if (stat < 3) {
                            super.owner.player.stats[7 + stat] -= value;
                            if (stat == 2) {
                                super.owner.player.stats[5] -= value * 3;
                            }
                        } else {
                            super.owner.player.buffTimers[0] -= value;
                        }
                    }
                }
            }

            // The new gem adds through the same columns: 3 to 5 go to stats[7] to stats[9], and 6
            // goes to buffTimers[0].
            super.owner.player.statusTable[super.pageSize][5 + super.pageIndex] = (byte) gemId;

            for (int stat = 0; stat < 4; ++stat) {
                byte value;
                if ((value = (byte) super.owner.game.readTable(super.owner.game.itemTable, super.owner.player.statusTable[super.pageSize][5 + super.pageIndex] + super.owner.player.shopOffset + 6 - 1, stat + 3, 0, null, false)) != 0) {
                    if (stat < 3) {
                        super.owner.player.stats[7 + stat] += value;
                        if (stat == 2) {
                            super.owner.player.stats[5] += value * 3;
                        }
                    } else {
                        super.owner.player.buffTimers[0] += value;
                    }
                }
            }
        } else if (BaseMenu.modeFlag == 1) {
            // In mode 1 the item is not worn, so only the stored hole changes, both in entries and
            // in the player.items element at that position.
            super.entries[index][5 + super.pageIndex] = (byte) gemId;

            for (int k = 0; k < super.owner.player.items.size(); ++k) {
                if (index == k) {
                    ((byte[]) super.owner.player.items.elementAt(k))[5 + super.pageIndex] = (byte) gemId;
                }
            }
        }

        // One gem is taken from the stack recorded at gemList[selected][2]. selected still points
        // at that list row, because handleKey clears it only after this returns.
        this.changeCount(super.entries[super.owner.player.gemList[super.selected][2]][0], super.entries[super.owner.player.gemList[super.selected][2]][3], -1, super.entries[super.owner.player.gemList[super.selected][2]][1]);
        this.loadList(2);
    }
}
