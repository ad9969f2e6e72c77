/*
 * Runs a five-item settings menu whose third item shows a music level. The constructor derives
 * that level from the game's sound state and sizes the rows. paintMenu draws a scrolling window of
 * rows with a bobbing cursor on the selected one. handleKey moves the selection, steps the level,
 * runs the chosen item or leaves the menu. The static musicLevel is shared by all three, and
 * dirtyFlags links keys to painting: keys set bit 1, painting clears the flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//音乐菜单
public final class MusicMenu extends BaseMenu {
	/**
	 * Values 0, 1 and 2 mirror musicVolume and 3 means sound is off; being static, it keeps its
	 * last value when sound is on but musicVolume is outside 0 to 2.
	 */
	public static short musicLevel = 0;
	public MusicMenu(GameWorld2 world) {
		super(world);
		helper = world.game;
		if (helper.soundOn) {
			if (helper.musicVolume == 0) {
				musicLevel = 0;
			} else if (helper.musicVolume == 1) {
				musicLevel = 1;
			} else if (helper.musicVolume == 2) {
				musicLevel = 2;
			}
		} else {
			musicLevel = 3;
		}
		// Usable height between the panel's anchor points 2 and 3, less 8 pixels of padding.
		int height = pickSpan(this.focusIndex, 2, this.focusIndex, 3, true) - 8;
		itemCount = 5;
		// Row height is a fifth of that height but at least 26, and the visible row count follows
		// from it, capped at five; for example, height 100 gives 20, raised to 26, so 100 / 26 = 3
		// rows show.
		rowSizes[2] = (byte) (height / this.itemCount);
		if (rowSizes[2] < 26) {
			rowSizes[2] = 26;
		}
		rowSizes[1] = (byte) (height / rowSizes[2]);
		if (rowSizes[1] > this.itemCount) {
			rowSizes[1] = (byte) this.itemCount;
		}
	}

	public final void paintMenu(Graphics g, int layoutId) {
		drawPanel(g, this.focusIndex, 0);
		short[] bounds = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, this.focusIndex, 2);
		int item_x = bounds[0];
		int item_y = bounds[1];
		short[] layout = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, this.focusIndex, 3);
		helper.drawFrame(g, item_x, item_y, TextUtil.screenWidth - item_x * 2, layout[1] - item_y, 16771517, 16, 16, 0, 5, 3);
		int visibleRows = rowSizes[1];
		int cursorY = -1;
		int cursorX = -1;
		byte visible_count = (byte) visibleRows;
		if (visibleRows > rowSizes[1]) {
			visible_count = rowSizes[1];
		}
		int page_start;
		// Scrolls so the selected item is the last visible row; selected 4 with 3 visible rows
		// starts at item 2 and shows items 2, 3 and 4.
		if ((page_start = this.selected - visible_count + 1) < 0) {
			page_start = 0;
		}
		int row_y = item_y + 8;
		byte row_height = rowSizes[2];
		for (int item_index = 0; item_index < visible_count; item_index++) {
			int item_id = (item_index + page_start) % this.itemCount;
			helper.drawFrame(g, TextUtil.screenWidth / 2 - 60 - 10, row_y, 70 + 20 + 20 + 30, 24, 16579056, 16, 16, 0, 5, 2);
			// Item 2 shows the level held in musicLevel with arrows on either side of it; any
			// other item takes its label from the matching newline-separated line of texts[1].
			if (item_id == 2) {
				if (musicLevel == 0) {
					TextUtil.drawText("音乐    小", TextUtil.screenWidth / 2 - helper.font.stringWidth("音乐    小") / 2, row_y + 3, g, 5912108, 13669736, 20);
				} else if (musicLevel == 1) {
					TextUtil.drawText("音乐    中", TextUtil.screenWidth / 2 - helper.font.stringWidth("音乐    中") / 2, row_y + 3, g, 5912108, 13669736, 20);
				} else if (musicLevel == 2) {
					TextUtil.drawText("音乐    大", TextUtil.screenWidth / 2 - helper.font.stringWidth("音乐    大") / 2, row_y + 3, g, 5912108, 13669736, 20);
				} else {
					TextUtil.drawText("音乐    关", TextUtil.screenWidth / 2 - helper.font.stringWidth("音乐    关") / 2, row_y + 3, g, 5912108, 13669736, 20);
				}
				helper.drawSprite(g, helper.arrowImages, TextUtil.screenWidth / 2 + helper.font.stringWidth("音乐关") / 2 - 10, row_y + 10 + 3, 4, 0, null);
				helper.drawSprite(g, helper.arrowImages, TextUtil.screenWidth / 2 + helper.font.stringWidth("音乐关") / 2 + 10, row_y + 10 + 3, 4, 1, null);
			} else {
				String[] lines = TextUtil.split(helper.texts[1], '\n');
				int halfWidth = helper.font.stringWidth(lines[item_id]) / 2;
				TextUtil.drawText(lines[item_id], TextUtil.screenWidth / 2 - halfWidth, row_y + 3, g, 5912108, 13669736, 20);
			}
			if (item_id == this.selected) {
				int indicator_y = row_y + 10 + 2;
				cursorX = TextUtil.screenWidth / 2 + 30 + 10;
				cursorY = indicator_y;
			}
			row_y += row_height;
		}
		if (cursorX != -1 && cursorY != -1) {
			// The phase changes every two ticks of the counter and cycles through 0, 1 and 2, so
			// the cursor shifts diagonally by 1 to 3 pixels.
			byte phase = (byte) (owner.stateRegs[0] / 2 % 3);
			int bob = phase + 1;
			helper.drawSprite(g, helper.sprites, cursorX + bob, cursorY + bob, 5, 2, null);
		}
		// The up arrow shows when rows are hidden above, and the down arrow when rows remain
		// below.
		if (page_start > 0) {
			helper.drawSprite(g, helper.arrowImages, TextUtil.screenWidth / 2 - 4, item_y, 1, 6, null);
		}
		if (page_start + visible_count < this.itemCount) {
			helper.drawSprite(g, helper.arrowImages, TextUtil.screenWidth / 2 - 4, layout[1], 1, 5, null);
		}
		short[] layoutB = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, this.focusIndex, 1);
		drawArrows(g, TextUtil.screenWidth - layoutB[0], layoutB[1], 3);
		// Clears the repaint request that handleKey sets.
		owner.dirtyFlags = 0;
	}

	public final void handleKey(int keyCode, int mode) {
		switch(keyCode) {
			case -7: {
				// Leaves the menu entirely by emptying the active screen list and hiding the HUD.
				owner.getStateValue(0, 14, true);
				owner.activeScreens.removeAllElements();
				owner.activeScreens.trimToSize();
				owner.hudHidden = true;
				helper.reset();
				break;
			}
			case -6: 
			case -5: 
			case 53: {
				helper.reset();
				// Runs the selected item; on success the menu closes and returns before focus and
				// repaint are set.
				if (helper.runSystemMenuItem(this.selected, 0)) {
					close();
					return;
				} else {
					helper.reset();
				}
				break;
			}
			case -4: 
			case -3: 
			case -2: 
			case -1: 
			case 50: 
			case 52: 
			case 54: 
			case 56: {
				// Moves among the five items; only when the selection lands on item 2 does the
				// same key also step musicLevel within its four values.
				this.selected = (byte) TextUtil.moveSelection(this.selected, 5, keyCode, 6);
				if (this.selected == 2) {
					musicLevel = (byte) TextUtil.moveSelection(musicLevel, 4, keyCode, 5);
				}
				helper.reset();
			}
		}
		// Runs after every key, including ones no case handles, but not after the early return
		// when runSystemMenuItem succeeds.
		this.focusIndex = 6;
		owner.dirtyFlags |= 1;
	}
}
