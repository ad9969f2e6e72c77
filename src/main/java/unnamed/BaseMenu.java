/*
 * Shared base for popup menus. It draws the panel frame, soft-key labels and side arrows from
 * panel layout anchor points, and it turns key codes into moves over a flat cursor grid. loadList
 * builds the entries rows that a subclass lists, and getIconId reads them back. changeCount edits
 * the player's items and itemRecords, and applyEffect edits stats and buffTimers. close resets the
 * shared focusIndex and empties the owner's activeScreens. focusIndex and modeFlag are static, so
 * every menu instance sees the same values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 弹窗菜单基类。
 *
 * 提供公共的面板绘制、光标移动、列表加载、物品数量变更及装备效果应用等能力。
 *
 * entries 每行 8 字节：
 *   [0]、[1] 为表索引，[2] 为数量，[3] 为类型，[4~7] 初始为 0。
 */
public class BaseMenu {

	/**
	 * World that supplies the player, the game tables and the screen stack read by the methods
	 * below; the constructor sets helper to its game.
	 */
	public GameWorld2 owner;
	public TextUtil helper;

	/**
	 * Static and shared by every menu. close() sets it to -1, UpgradeMenu sets it to 7 after each
	 * handled key, and UpgradeMenu's constructor reads it, so it must hold the right layout before
	 * that constructor runs.
	 */
	public static byte focusIndex = -1;  // 当前界面的布局编号（-1 表示已关闭）

	public short pageSize = 0;
	/**
	 * Cursor inside an open submenu; UpgradeMenu keeps it within the two options.
	 */
	public short subIndex = 0;

	public short scrollOffset = 0;
	/**
	 * Highlighted main row. UpgradeMenu uses it both to choose the first visible row and to place
	 * the cursor.
	 */
	public short selected = 0;
	public short itemCount = 0;	// 条目总数
	
	/**
	 * Static, so constructing any menu resets it to 0 for all of them.
	 */
	public static byte modeFlag = 0;
	
	/**
	 * 0 while the main list has focus; UpgradeMenu uses 1..3 for an open submenu.
	 */
	public byte menuState = 0;

	// 对应行对应的显示条目
	public byte[][] entries;
	public byte[] rowSizes;	// 布局参数：[1]=可见行数，[2]=行高

	public String[] labels;
	public String[] flags;

	public byte pageIndex;
	public short pageLines;

	public short textWidth;

	/**
	 * Ten counters, all set to zero by resetCounters.
	 */
	public byte[] counters;
	public byte[] levels;
	
	public String[] menuItems = {
			"装备", "加点",
			"使用", "快捷",
			"附魔", "镶嵌",
			"说明", "丢弃"};
	
	/**
	 * Zeroes every cursor and size field, nulls the label arrays, and allocates rowSizes and
	 * counters. entries and levels are left unallocated; subclasses fill rowSizes afterwards, as
	 * UpgradeMenu does from the panel height.
	 */
	public BaseMenu(GameWorld2 world){
		owner = world;
		helper = world.game;

		subIndex = 0;

		scrollOffset = 0;
		selected = 0;
		pageSize = 0;

		modeFlag = 0;

		itemCount = 0;

		rowSizes = new byte[3];

		labels = null;
		flags = null;
		pageIndex = 0;
		pageLines = 0;
		menuState = 0;
		textWidth = 0;

		counters = new byte[10];
	}

	// 绘制面板底框
	public final void drawPanel(Graphics graphics, int layoutId, int drawFlags) {
        String[] noOutput = null;

        // Both lookups are relative to the screen center. Item 0 of the layout gives the top-left
        // corner and item 1 gives the bottom edge, so the frame is centered horizontally with
        // width screenWidth - 2x. For example, x = 10 on a 240-wide screen gives a 220-wide frame.
        short[] point = this.helper.anchorPoint(noOutput, (this.helper).panelLayout, TextUtil.screenWidth / 2, 
        		TextUtil.screenHeight / 2, layoutId, 0);

        int x = point[0];
        int y = point[1];
        point = this.helper.anchorPoint(noOutput, (this.helper).panelLayout, 
        		TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, layoutId, 1);
        this.helper.drawFrame(graphics, x, y, TextUtil.screenWidth - x * 2, point[1] - y,
        		0x542323, 0x10, 0x10, 0, 7, 1);

        if ((drawFlags & 1) != 0) {
            return;
        }
	}
	
	/**
	 * Bit 1 of sides draws the left arrow at x = inset; bit 2 draws the right arrow mirrored from the
	 * right screen edge.
	 */
	public final void drawArrows(Graphics graphics, int inset, int y, int sides) {
		if ((sides & 1) != 0) {
            // Both arrows sit at y - 19. The right one is at screenWidth - inset - 17, so on a
            // 240-wide screen with inset 50 the left arrow is at x 53 and the right one at 173.
            this.helper.drawSprite(graphics, this.helper.sprites, inset + 3, y - 14 - 5, 5, 0, null);
        }
        if ((sides & 2) != 0) {
            this.helper.drawSprite(graphics, this.helper.sprites, TextUtil.screenWidth - inset - 14 - 3, y - 14 - 5, 5, 1, null);
        }
	}

	/**
	 * 在指定位置绘制左右软键标签文字（soft key hints）。
	 * 左标签锚点为 BOTTOM|LEFT（向上偏移2px），右标签锚点为 BOTTOM|RIGHT。
	 * 参数为 null 时对应侧不绘制。
	 */
	public static final void drawLabels(Graphics graphics, String leftLabel, 
    		String rightLabel, int x, int y, int color) {
		graphics.setColor(color);
        // The clip is reset to the whole screen first, so the labels draw even if earlier painting
        // left a smaller clip.
        graphics.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        if (leftLabel != null) {
            graphics.drawString(leftLabel, x, y - 2, 36);
        }
        if (rightLabel != null) {
            // The right label mirrors the left: it ends x pixels from the right edge.
            graphics.drawString(rightLabel, TextUtil.screenWidth - x, y - 2, 40);
        }
	}
	
	/**
	 * Measures between two panel anchors: end y minus start y when wantHeight is set, otherwise
	 * end x minus start x, narrowed to short. The result is negative if the end anchor lies above
	 * or to the left of the start. UpgradeMenu uses items 2 and 3 of one layout to get its list
	 * height.
	 */
	public final short pickSpan(int anchorStart, int itemStart, int anchorEnd, int itemEnd, boolean wantHeight) {
		short startY = 0;
		String[] noOutput = null;
        
        short[] start = this.helper.anchorPoint(noOutput, (this.helper).panelLayout, 
        		TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, anchorStart, itemStart);

        short startX = start[0];
        
        startY = start[1];
        short endY;
        
        short[] end = this.helper.anchorPoint(noOutput, (this.helper).panelLayout, 
        		TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, anchorEnd, itemEnd);

        short endX = end[0];
        endY = end[1];

        return wantHeight ? (short)(endY - startY) : (short)(endX - startX);
	}
	
	/**
	 * cursor is a flat grid index with step columns, rows is the row count, and max is the
	 * last valid index. With step 4 and max 9, the last row holds 9 % 4 + 1 = 2 cells (8 and 9).
	 */
	public final int moveCursor(int cursor, int rows
			, int step, int max, int direction) {
		
		int col = cursor % step;	// 在物品的行最左侧值为 0
		int row = cursor / step;	// 行首列增 0,step,step*2
		// Any other key leaves row and col unchanged, so the cursor comes back as given unless it
		// already exceeds max.
		switch(direction){

		// Horizontal keys change only col. In the last row the column count shrinks to (max %
		// step) + 1, so with step 4 and max 9 the moves there span just two columns.
		case -4: // 右
		case -3: // 左
		case 54:
		case 52:
			if ( (row + 1) < rows) {
				col = TextUtil.moveSelection(col, step, direction, 5);
			}
			else{
				col = TextUtil.moveSelection(col, ((max % step) + 1), direction, 5); // 最后一行只有 (max % step) + 1 列
			}
			break;
		// Vertical keys change only row, over all rows. A move that lands past the end of a short
		// last row is handled by the clamp below.
		case -2: // 下
		case -1: // 上
		case 50:
		case 56:
			if(col < ((max % step) + 1)){
				row = TextUtil.moveSelection(row, rows, direction, 2);
			}
			else{
				row = TextUtil.moveSelection(row, rows, direction, 2);
			}
			break;

		// 按左右方向处理
		case 49:
		case 51:
			// Number keys 1 and 3 are remapped to the game-key codes -3 and -4, so moveSelection
			// sees the same codes as for left and right.
			if(direction == 49){
				direction = -3;
			}
			else{
				direction = -4;
			}
			
			if ( (row + 1) < rows) {
				col = TextUtil.moveSelection(col, step, direction, 5);
			}
			else{
				col = TextUtil.moveSelection(col, ((max % step) + 1), direction, 5);
			}
			break;
		}
		
		// 放置格子大于最大格子
		if( row * step + col > max){
			return max;
		}

		return row * step + col;
	}
	
	/**
	 * Passes helper.returnMode to owner.getStateValue, marks the layout closed, empties
	 * activeScreens, then resets helper.
	 */
	public final void close() {
		owner.getStateValue(0, helper.returnMode, true);
        focusIndex = -1;
        owner.activeScreens.removeAllElements();
        helper.reset();
	}
	
	// 汇总数据, 加载列表
	public final void loadList(int listKind) {
		// Each branch first counts the rows it will write and allocates entries with that many
		// rows. It then fills the array, reusing count as the write index. When nothing qualifies,
		// entries stays null, so callers must handle a null list.
		int count = 0;
		byte[] item;
		entries = null;
		int j;
		int k;
		int targetId;
		if(listKind == 1){
			for (j = 0; j <= owner.game.itemTable.size() / 2 - 2; ++j) {
                // An itemTable row is listed when bit subStage of its column 12 is set. The bound
                // size/2 - 2 is inclusive.
                if (((this.helper.readTable(this.helper.itemTable, j, 12, 0, null, false)) >> 
                		owner.subStage & 1) == 1) {
                    ++count;
                }
            }
			if(count > 0){
				entries = new byte[count][8];	// count行
				
				count = 0; // 变量复用
				
				for(int i = 0; i <= owner.game.itemTable.size() / 2 - 2; ++i) {
                    
					if( ((this.helper.readTable(this.helper.itemTable, i, 12, 0, null, false))
                    		>>  owner.subStage & 1) == 1){
                        
                        int type = this.helper.readTable(this.helper.itemTable, i, 1, 0, null, false); // 获取itemTable的第1列
                        // Rows at or past shopOffset are stored relative to it in both [0] and
                        // [1]; earlier rows keep their own index in [0] with 0 in [1]. For
                        // example, with shopOffset 40, row 43 gives [0] = [1] = 3.
                        if(i >= owner.player.shopOffset){
                        	entries[count][0] = (byte) (i - owner.player.shopOffset);
                        	entries[count][1] = entries[count][0];
                        }
                        else{
                        	entries[count][0] = (byte) i;
                        	entries[count][1] = 0;
                        }
                        
                        // Every row from this branch has quantity 1 and uses itemTable column 1 as
                        // its type.
                        entries[count][2] = (byte) (1);
                        entries[count][3] = (byte)type;
                        entries[count][4] = 0;
                        entries[count][5] = 0;
                        entries[count][6] = 0;
                        entries[count][7] = 0;
                        
                        count++;
                    }
				}
			}
		}
		else if (listKind == 2) { // 物品列表：先列 items，再列数量大于 0 的 itemRecords
			j = 0;
            for (k = 0; k < owner.player.itemRecords.length; ++k) {
            	if(owner.player.itemRecords[k][2] > 0){
            		++j;
            	}
            }
            
			// items is counted in full, but the fill below takes only items whose [2] is positive.
			// Any rows not written stay all zero at the end of entries.
			if( (j += owner.player.items.size()) > 0){
				entries = new byte[j][8];
				
				count = 0;	// 变量复用状态
				for (j = 0; j < owner.player.items.size(); ++j) {
					if ((item = (byte[])owner.player.items.elementAt(j))[2] > 0) {
						
						// All eight bytes of the item row are carried over, including [4..7],
						// which other branches set to 0.
						this.entries[count][0] = item[0];
						this.entries[count][1] = item[1];
						this.entries[count][2] = item[2];
						this.entries[count][3] = item[3];
						this.entries[count][4] = item[4];
						this.entries[count][5] = item[5];
						this.entries[count][6] = item[6];
						this.entries[count][7] = item[7];
						
						++count;
					}
				}
				
                for (k = 0; k < owner.player.itemRecords.length; ++k) {
                	
                    if (owner.player.itemRecords[k][2] > 0) {
                        // The itemRecords index itself becomes [0]; quantity and type come
                        // straight from the record.
                        this.entries[count][0] = (byte)k;
                        // Stack types below 13 use their own index in [1]. Higher types read
                        // column 1 of materialTable, relative to itemBase.
                        if (owner.player.itemRecords[k][3] < 13) {
                        	this.entries[count][1] = (byte)k;
                        } else {
                        	this.entries[count][1] = (byte)(helper.readTable(helper.materialTable, 
                            	k - owner.player.itemBase, 1, 0, null, false) + owner.player.itemBase);
                        }
                        this.entries[count][2] = owner.player.itemRecords[k][2];
                        this.entries[count][3] = owner.player.itemRecords[k][3];
                        this.entries[count][4] = 0;
                        this.entries[count][5] = 0;
                        this.entries[count][6] = 0;
                        this.entries[count][7] = 0;
                        ++count;
                    }
                }
			}
		}
		else { // 列出 discovered 中已标记的条目，[1] 取 items 与 statusTable 中的最大等级
            for (j = 0; j < owner.player.discovered.length; ++j) {
            	targetId = (byte)helper.readTable(helper.forgeTable, 
                		j, 0, 0, null, false);
                // A row is included when its forgeTable target is not -1 and either the row itself
                // or its target is marked discovered.
                if (targetId != -1 && ((owner.player.discovered[j] == 1 
                		|| owner.player.discovered[targetId] == 1))) {
                    ++count;
                }
            }
			
			if(count > 0){
				entries = new byte[count][8];
				
				count = 0;
                for (j = 0; j < owner.player.discovered.length; ++j) {
                    if((targetId = (byte)helper.readTable(helper.forgeTable, 
                    		j, 0, 0, null, false)) != -1
                    		&& (owner.player.discovered[j] == 1 
                    		|| owner.player.discovered[targetId] == 1)){
                        // The row index j goes in [0]. The level in [1] is gathered from the
                        // target's matches, while the type in [3] comes from itemTable column 1 of
                        // row j itself.
                        entries[count][0] = (byte)j;
                        int bestLevel = 0;
                        // [1] becomes the highest level found for target targetId in items and in
                        // statusTable (whose ids are 1-based), or 0 if none is found.
                        for (k = 0; k < owner.player.items.size(); ++k) {
                            item = (byte[])owner.player.items.elementAt(k);
                            if (targetId != item[0] || item[1] <= bestLevel) continue;
                            bestLevel = item[1];
                        }
                        
                        for (int i = 0; i < 6; ++i) {
                        	if (targetId != owner.player.statusTable[i][0] - 1 || 
                        			owner.player.statusTable[i][1] <= bestLevel) continue;
                            bestLevel = owner.player.statusTable[i][1];
                        }
                        entries[count][1] = (byte)bestLevel;
                        
                        entries[count][2] = (byte)(1);
                        entries[count][3] = (byte)helper.readTable(helper.itemTable, 
                        		j, 1, 0, null, false);
                        entries[count][4] = 0;
                        entries[count][5] = 0;
                        entries[count][6] = 0;
                        entries[count][7] = 0;
                        ++count;
                    }
                }
            }
		}
	}
	
	/**
	 * Types above 12 read column 3 of materialTable relative to itemBase. Types 8..12 read itemTable
	 * column 11 offset by shopOffset, and lower types are offset by baseIndex.
	 */
	public final short getIconId(byte[] entry, int baseIndex) {
        short iconId = 0;
        
        if (entry[3] > 12) {
        	iconId = (short)this.helper.readTable(owner.game.materialTable, 
            		entry[0] - owner.player.itemBase, 3, 0, null, false);
        } 
        else if (entry[3] > 7) {
        	iconId = (short)this.helper.readTable(owner.game.itemTable, 
            		entry[0] + owner.player.shopOffset, 11, 0, null, false);
        } 
        else {
        	iconId = (short)this.helper.readTable(owner.game.itemTable, entry[0] + baseIndex, 11, 0, null, false);
        }

        return iconId;
    }
	
	public final void changeCount(int id, int type, int delta, int level) {
		int i;
		// Types up to 7 are single items: only the first entry matching both id and [1] == level is
		// removed, and delta is ignored.
		if (type <= 7) {	// 从 items 中移除匹配的物品
			for (i = 0; i < owner.player.items.size(); ++i) {
                if (((byte[])owner.player.items.elementAt(i))[0] == id && ((byte[])owner.player.items.elementAt(i))[1] == level) {

                    // applyItem is given -1 before the row is removed, so one item's effect is
                    // undone per call.
                    owner.effectManager.applyItem(id, type, -1, false);

                    owner.player.items.removeElementAt(i);
                    break;
                }
            }
        }
        else{
        	// A removal from an empty stack is ignored. Otherwise applyItem sees the full delta
        	// before the count changes, and the count is floored at 0. For example, count 2 with
        	// delta -5 passes -5 to applyItem and leaves the count at 0.
        	if(delta < 0 && owner.player.itemRecords[id][2] <= 0){
        		return;
        	}

			owner.effectManager.applyItem(id, type, delta, false);
			owner.player.itemRecords[id][2] += delta;
			if (owner.player.itemRecords[id][2] <= 0) {
				owner.player.itemRecords[id][2] = 0;
				return;		// 最小为0
			}
        }
	}
	
	/**
	 * 对玩家应用装备/卸下效果。
	 * @param factor 方向乘数，所有效果值都乘以它
	 *
	 * 效果数据均取自 itemTable 表：
	 *   index6 → stats[21]（仅 slot 不在 3~6 时）, index7 → stats[12],
	 *   index2（掩码）+ index3.. → stats[5..9]，第 5 位同时以 ×3 加到 stats[5],
	 *   index8（掩码）+ index9.. → buffTimers[0..7]。
	 * slot 在 3~6 时，buffTimers 的加成改为取 state[15..18] 对应条目，
	 * 且仅当这四格满足一致条件时才生效。
	 */
	public final void applyEffect(int id, int slot, int factor, int element) {
		if(id < 0){return;}
		int setBonus = 0;
		
		// Slots 3..6 never touch stats[21]. Their buff bonus applies only when state[15] is
		// nonzero and getItemType() gives the same positive value for state[15..18].
		if (slot > 2 && slot < 7) {
            if (owner.player.state[15] != 0 &&
            		owner.getItemType(owner.player.state[15]) > 0 && 
            		(owner.getItemType(owner.player.state[15]) 
            				== owner.getItemType(owner.player.state[16]))
            		&& (owner.getItemType(owner.player.state[15]) == owner.getItemType(owner.player.state[17]))
            		&& owner.getItemType(owner.player.state[15]) == owner.getItemType(owner.player.state[18])) {
                setBonus = 25;
            }
            // On this path the item adds only its defense (column 7) and its masked stats; column
            // 6 is not read.
            byte mask = (byte) owner.game.readTable(owner.game.itemTable, id, 2, 0, null, false);
            short defense = (short) owner.game.readTable(owner.game.itemTable, id, 7, 0, null, false);
            owner.player.stats[12] += defense * factor;
            byte count = 0;
            if (mask > 0) {
                for (int i = 0; i < 5; ++i) {
                    if ((mask >> i & 1) == 1) {
                        // Values are packed: the k-th set bit of the mask reads column 3 + k. For
                        // example, mask 0b10010 puts column 3 into stats[6] and column 4 into
                        // stats[9], and also adds 3 × column 4 to stats[5].
                        short bonus = (short) owner.game.readTable(owner.game.itemTable, id, 3 + count, 0, null, false);
                        owner.player.stats[i + 5] += bonus * factor;
                        if (i == 4) {
                            owner.player.stats[5] += bonus * factor * 3;
                        }
                        ++count;
                    }
                }
            }
            // Rows state[15..18] - 1 are read, one per piece, so each call with the bonus active
            // adds the buff columns of all four pieces, not only this item's. A call with factor
            // -1 takes the same amounts off again.
            for (int i = 1; i < 5; ++i) {
                byte buffMask;
                if (setBonus > 0 && (buffMask = (byte) owner.game.readTable(owner.game.itemTable,
                		owner.player.state[i + 14] - 1, 8, 0, null, false)) > 0 && setBonus > 0) {
                    byte buffCount = 0;
                    for (int j = 0; j < 8; ++j) {
                        if ((buffMask >> j & 1) == 1) {
                            short buffValue = (short) owner.game.readTable(owner.game.itemTable,
                            		owner.player.state[i + 14] - 1, 9 + buffCount, 0, null, false);
                            owner.player.buffTimers[j] += buffValue * factor;
                            ++buffCount;
                        }
                    }
                }
            }
            return;
        }
		// Outside slots 3..6 the item adds attack from column 6 to stats[21], and its own column 8
		// mask drives buffTimers.
		short attack = (short) owner.game.readTable(owner.game.itemTable, id, 6, 0, null, false);
        owner.player.stats[21] += attack * factor;
        
        short defense = (short) owner.game.readTable(owner.game.itemTable, id, 7, 0, null, false);
        owner.player.stats[12] += defense * factor;
        
        byte mask = (byte) owner.game.readTable(owner.game.itemTable, id, 2, 0, null, false);
        byte count = 0;
        
        if (mask > 0) {
            for (int i = 0; i < 5; ++i) {
                if ((mask >> i & 1) == 1) {
                    short bonus = (short) owner.game.readTable(owner.game.itemTable, id, 3 + count, 0, null, false);
                    owner.player.stats[i + 5] += bonus * factor;
                    if (i == 4) {
                        owner.player.stats[5] += bonus * factor * 3;
                    }
                    ++count;
                }
            }
        }
        
        byte buffMask;
        if ((buffMask = (byte) owner.game.readTable(owner.game.itemTable, id, 8, 0, null, false)) > 0) { // 状态附魔
            byte buffCount = 0;
            for (int j = 0; j < 8; ++j) {
                if ((buffMask >> j & 1) == 1) {
                    short buffValue = (short) owner.game.readTable(owner.game.itemTable, id, 9 + buffCount, 0, null, false);
                    owner.player.buffTimers[j] += buffValue * factor;
                    ++buffCount;
                }
            }
            return;
        }
	}

    /**
     * The hole count is column 14 of the itemTable row id.
     */
    public final byte getHoleCount(int id) {
        byte holes = 0;
        holes = (byte)this.helper.readTable(helper.itemTable, id, 14, 0, null, false);
        return holes;
    }

    /**
     * Returns null when the forgeTable entry for id is -1. Otherwise row 0 is the target itself
     * with count 1, and rows 1 and 2 read the column pairs (1, 2) and (3, 4). Every row carries
     * index in [3].
     */
    public final byte[][] buildSlots(int id, int index) {
        byte[][] slots = null;
        byte targetId;
        if ((targetId = (byte)this.helper.readTable(helper.forgeTable,
        		id, 0, 0, null, false)) != -1) {
            slots = new byte[3][4];
            
            for (int slot = 0; slot < slots.length; ++slot) {
                if (slot == 0) {
                    // Column 0 is read again here, so [0] and [2] of slot 0 both equal targetId.
                    byte sourceId = (byte)this.helper.readTable(helper.forgeTable, id, slot, 0, null, false);
                    slots[slot][0] = sourceId;
                    slots[slot][1] = 1;
                    slots[slot][2] = sourceId;
                    slots[slot][3] = (byte)index;
                    continue;
                }
                // Slot 1 reads forgeTable columns 1 and 2, and slot 2 reads columns 3 and 4. [2]
                // then takes column 1 of the material's materialTable row.
                byte materialId = (byte)this.helper.readTable(helper.forgeTable, id, 1 + (slot - 1) * 2, 0, null, false);
                byte amount = (byte)this.helper.readTable(helper.forgeTable, id, slot * 2, 0, null, false);
                slots[slot][0] = materialId;
                slots[slot][1] = amount;
                slots[slot][2] = (byte)this.helper.readTable(helper.materialTable, materialId, 1, 0, null, false);
                slots[slot][3] = (byte)index;
            }
        }
        return slots;
    }
    
    /**
     * 将计数器数组全部清零。
     */
    public final void resetCounters() {
        for (int i = 0; i < counters.length; ++i) {
            counters[i] = 0;
        }
    }

}
