/*
 * Shows a scrollable overview map inside a framed panel. A fixed table of node centres and
 * corridor strips in map coordinates is shifted by offsetX and offsetY onto the screen and drawn
 * with node labels, markers for the current stage and open quests and, when a target arrives
 * through owner.lastTarget, red arrows tracing its route. The constructor centres the view on
 * owner.stageId, and handleKey either scrolls 15 pixels per press or leaves the screen, setting
 * focusIndex and a redraw flag that render clears. drawMap and scroll test the same four extreme
 * nodes, so an edge arrow shows exactly while scrolling that way is still allowed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapScreen extends BaseMenu {
	// 地图坐标
	public short[][] nodePositions;
	// 连线
	public short[][] segments;
	// 每个目标的路线：线段索引与箭头方向成对排列
	public short[][] routes;

	// 每个任务所在的节点，-1 表示不显示
	public short[] questNodes;

	/**
	 * Screen x minus map x: added to every map x coordinate before drawing, and changed by
	 * scroll() in steps of 15.
	 */
	public short offsetX;

	/**
	 * Screen y minus map y, used and scrolled the same way as offsetX.
	 */
	public short offsetY;

	public MapScreen(GameWorld2 world) {
		super(world);
		// Centres of the 80 by 80 node boxes, indexed by node number; entries 26, 27 and 28 repeat
		// entry 24 and entry 31 repeats entry 30, which is why drawMap skips those four indices.
		nodePositions = (new short[][] { { 150, 50 }, { 150, 150 }, { 150, 250 }, { 250, 250 }, { 350, 250 }, { 450, 250 },
				{ 350, 150 }, { 350, 50 }, { 450, 50 }, { 450, 150 }, { 550, 150 }, { 250, 350 }, { 250, 450 }, { 150, 450 },
				{ 150, 350 }, { 150, 550 }, { 250, 550 }, { 350, 550 }, { 450, 550 }, { 450, 450 }, { 550, 450 }, { 350, 650 },
				{ 250, 650 }, { 150, 650 }, { 50, 650 }, { 50, 550 }, { 50, 650 }, { 50, 650 }, { 50, 650 }, { 50, 450 },
				{ 50, 350 }, { 50, 350 }, { 50, 750 }, { 50, 850 }, { 50, 950 }, { 150, 950 } });
		// Each segment lists four corners as x,y pairs at indices 0-1, 2-3, 4-5 and 6-7; segment 0
		// has corners (145,90), (145,110), (155,90), (155,110), a 10-pixel strip filling the gap
		// between node 0's box, which ends at y 90, and node 1's box, which starts at y 110.
		segments = (new short[][] { { 145, 90, 145, 110, 155, 90, 155, 110 }, { 145, 190, 145, 210, 155, 190, 155, 210 },
				{ 190, 245, 210, 245, 190, 255, 210, 255 }, { 290, 245, 310, 245, 290, 255, 310, 255 },
				{ 390, 245, 410, 245, 390, 255, 410, 255 }, { 345, 190, 345, 210, 355, 190, 355, 210 },
				{ 345, 90, 345, 110, 355, 90, 355, 110 }, { 390, 45, 410, 45, 390, 55, 410, 55 },
				{ 445, 90, 445, 110, 455, 90, 455, 110 }, { 490, 145, 510, 145, 490, 155, 510, 155 },
				{ 245, 290, 245, 310, 255, 290, 255, 310 }, { 245, 390, 245, 410, 255, 390, 255, 410 },
				{ 190, 445, 210, 445, 190, 455, 210, 455 }, { 145, 390, 145, 410, 155, 390, 155, 410 },
				{ 145, 490, 145, 510, 155, 490, 155, 510 }, { 190, 545, 210, 545, 190, 555, 210, 555 },
				{ 290, 545, 310, 545, 290, 555, 310, 555 }, { 390, 545, 410, 545, 390, 555, 410, 555 },
				{ 445, 490, 445, 510, 455, 490, 455, 510 }, { 490, 445, 510, 445, 490, 455, 510, 455 },
				{ 345, 590, 345, 610, 355, 590, 355, 610 }, { 290, 645, 310, 645, 290, 655, 310, 655 },
				{ 190, 645, 210, 645, 190, 655, 210, 655 }, { 90, 645, 110, 645, 90, 655, 110, 655 },
				{ 45, 590, 45, 610, 55, 590, 55, 610 }, { 45, 490, 45, 510, 55, 490, 55, 510 },
				{ 45, 390, 45, 410, 55, 390, 55, 410 }, { 45, 690, 45, 710, 55, 690, 55, 710 },
				{ 45, 790, 45, 810, 55, 790, 55, 810 }, { 45, 890, 45, 910, 55, 890, 55, 910 },
				{ 90, 945, 110, 945, 90, 955, 110, 955 } });

		// Indexed by itemCount and read two values at a time as a segment index and a drawCursor
		// direction; row 2, {1, 0, 2, 1}, puts a downward arrow on segment 1 (nodes 1 to 2) and a
		// rightward arrow on segment 2 (nodes 2 to 3), and empty rows draw nothing.
		routes = (new short[][] { new short[0], { 1, 0 }, { 1, 0, 2, 1 }, { 1, 0, 2, 1 }, { 1, 0, 2, 1, 3, 1 },
				{ 12, 1, 11, 2, 10, 2, 3, 1, 5, 2, 6, 2, 7, 1 },
				{ 12, 1, 11, 2, 10, 2, 3, 1, 5, 2, 6, 2, 7, 1, 8, 0, 9, 1 }, { 13, 0, 14, 0 }, { 4, 3, 3, 3, 10, 0 },
				{ 4, 3 }, { 4, 3, 5, 2 }, { 14, 0 }, { 14, 0 }, new short[0], new short[0], new short[0], new short[0],
				{ 0, 2 }, { 0, 2 }, new short[0], new short[0], new short[0] });
		// This is indexed by quest number, so owner.questProgress must not have more than 22
		// rows. Each value other than -1 must be a valid nodePositions index.
		questNodes = (new short[] { 1, 2, 3, 3, 4, 8, 10, 15, 11, 4, 6, 15, 15, -1, -1, 13, 5, 0, 0, -1, -1, -1 });

		// helper is what render, drawMap and every marker method draw through.
		helper = world.game;

		// 以当前关卡为画面中心
		offsetX = (short)(TextUtil.screenWidth / 2 - nodePositions[owner.stageId][0]);
		// Example: with stageId 0, node (150, 50), on a 240 by 320 screen, offsetX = 120 - 150 =
		// -30 and offsetY = 160 - 50 = 110; stageId must be a valid nodePositions index.
		offsetY = (short)(TextUtil.screenHeight / 2 - nodePositions[owner.stageId][1]);

		// itemCount holds the selected target, or -1 when the map was opened without one. It
		// chooses the route in routes and the behaviour of the confirm and back keys.
		itemCount = owner.lastTarget;
	}

	/**
	 * The frame takes its upper-left corner from anchor index 2 and its bottom from the y of
	 * anchor index 3, and its width screenWidth - 2 * x0 keeps it horizontally centred.
	 */
	public final void render(Graphics g, int layoutId) {
		drawPanel(g, focusIndex, 0);
		short p[] = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
				focusIndex, 2);
		short x0 = p[0];
		short y0 = p[1];
		p = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
				focusIndex, 3);
		short y1 = p[1];
		// panel
		helper.drawFrame(g, x0, y0, TextUtil.screenWidth - x0 * 2, y1 - y0, 0xffe9bd, 16, 16, 0, 5, 3);
		drawMap(g);
		if (itemCount != -1) {
			p = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
					focusIndex, 1);
			// Both branches place drawArrows at anchor index 1 mirrored across the screen width;
			// only the last argument differs, 3 with a target and 2 without.
			drawArrows(g, TextUtil.screenWidth - p[0], p[1], 3);
		} else {
			p = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
					focusIndex, 1);
			drawArrows(g, TextUtil.screenWidth - p[0], p[1], 2);
		}
		// Clears the redraw bit that handleKey sets after each key.
		owner.dirtyFlags = 0;
	}

	/**
	 * Draws in a fixed order: boxes and labels, corridor strips over them, stage and fixed
	 * markers, route arrows, quest markers, then edge arrows placed just outside the frame.
	 */
	public final void drawMap(Graphics g) {
		short p[] = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
				focusIndex, 2);
		short x0 = p[0];
		short y0 = p[1];
		p = helper.anchorPoint(null, helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
				focusIndex, 3);
		short x1 = p[0];
		short y1 = p[1];
		// The inner clip starts 4 pixels inside the frame's left and top, and the -7 and -8 end it
		// 3 pixels before x1 and 4 pixels before y1.
		g.setClip(x0 + 4, y0 + 4, (x1 - x0) - 7, (y1 - y0) - 8);

		// 裁剪范围
		short clip[] = new short[4];
		clip[0] = (short)(x0 + 4);
		clip[1] = (short)(y0 + 4);
		// Entries 2 and 3 hold the right and bottom edges, origin plus size, not the size itself.
		clip[2] = (short)((x1 - x0) - 7 + clip[0]);
		clip[3] = (short)((y1 - y0) - 8 + clip[1]);
		for (int i = 0; i < nodePositions.length; i++) {
			// Skipping the duplicate entries keeps a box and label from being drawn twice at one
			// spot.
			if (i != 0x1a && i != 0x1b && i != 0x1c && i != 0x1f) {
				drawNodeBox(g, nodePositions[i][0] + offsetX, nodePositions[i][1] + offsetY);
				// The label is text i of helper.texts[7], centred on the node by subtracting half
				// its width and half the font height.
				String s = helper.getText(helper.texts[7], i);
				TextUtil.drawText((new StringBuffer()).append(s).toString(),
						nodePositions[i][0] + offsetX - helper.font.stringWidth(s) / 2,
						nodePositions[i][1] + offsetY - helper.font.getHeight() / 2, g, 0, 0xffe9bd, 20);
			}
		} // end for

		for (int i = 0; i < segments.length; i++) {
			g.setColor(0xffe9bd);

			g.drawLine(segments[i][0] + offsetX, segments[i][1] + offsetY, segments[i][4] + offsetX,
					segments[i][5] + offsetY);
			g.drawLine(segments[i][2] + offsetX, segments[i][3] + offsetY, segments[i][6] + offsetX,
					segments[i][7] + offsetY);
			g.setColor(0);
			g.drawLine(segments[i][0] + offsetX, segments[i][1] + offsetY, segments[i][2] + offsetX,
					segments[i][3] + offsetY);
			g.drawLine(segments[i][4] + offsetX, segments[i][5] + offsetY, segments[i][6] + offsetX,
					segments[i][7] + offsetY);
		} // end for
		// 箭头
		drawArrowUp(g, nodePositions[owner.stageId][0] + offsetX,
				nodePositions[owner.stageId][1] + offsetY, clip);
		// Nodes 6, 11, 15, 20 and 22 always get the left sprite and nodes 10 and 35 the right
		// sprite, whatever the game state.
		drawArrowLeft(g, nodePositions[6][0] + offsetX, nodePositions[6][1] + offsetY, clip);
		drawArrowLeft(g, nodePositions[11][0] + offsetX, nodePositions[11][1] + offsetY, clip);
		drawArrowLeft(g, nodePositions[15][0] + offsetX, nodePositions[15][1] + offsetY, clip);
		drawArrowLeft(g, nodePositions[20][0] + offsetX, nodePositions[20][1] + offsetY, clip);
		drawArrowLeft(g, nodePositions[22][0] + offsetX, nodePositions[22][1] + offsetY, clip);
		drawArrowRight(g, nodePositions[10][0] + offsetX, nodePositions[10][1] + offsetY, clip);
		drawArrowRight(g, nodePositions[35][0] + offsetX, nodePositions[35][1] + offsetY, clip);
		if (itemCount != -1) {
			// Restores the inner clip before the route arrows, which draw straight through
			// Graphics and take no clip array.
			g.setClip(x0 + 4, y0 + 4, (x1 - x0) - 7, (y1 - y0) - 8);
			// Only length / 2 pairs are read, so an odd trailing value in a row is ignored.
			for (int i = 0; i < routes[itemCount].length / 2; i++) {
				drawCursor(g, routes[itemCount][i * 2], routes[itemCount][i * 2 + 1]);
			}
		}
		// A marker goes 25 pixels below the node only for quests whose first value is 1 or 2 and
		// whose node is not -1; quests sharing a node draw it again at the same place.
		for (int i = 0; i < owner.questProgress.length; i++) {
			if ((owner.questProgress[i][0] != 1 && owner.questProgress[i][0] != 2) || questNodes[i] == -1) {
				continue;
			}
			drawArrowDown(g, nodePositions[questNodes[i]][0] + offsetX, nodePositions[questNodes[i]][1] + offsetY, clip);
		} // end for
		// 拉箭头
		int bob = owner.stateRegs[0] / 2 % 3 + 1;
		// bob = stateRegs[0] / 2 % 3 + 1 cycles 1, 2, 3: values 0-1 give 1, 2-3 give 2, 4-5 give
		// 3, 6 gives 1 again; each edge arrow uses the same node and comparison as scroll(): node
		// 34 below, node 0 above, node 10 right, node 24 left.
		if ((nodePositions[0x22][1] + offsetY) > TextUtil.screenHeight / 2) {
			helper.drawSprite(g, helper.arrowImages, TextUtil.screenWidth / 2 - 4, y1 + bob, 4, 3, null);

		}
		if ((nodePositions[0][1] + offsetY) < TextUtil.screenHeight / 2) {
			helper.drawSprite(g, helper.arrowImages, TextUtil.screenWidth / 2 - 4, y0 - 7 - bob, 4, 2, null);
		}
		if ((nodePositions[10][0] + offsetX) > TextUtil.screenWidth / 2) {
			helper.drawSprite(g, helper.arrowImages, x1 + bob, (y1 + y0) / 2, 4, 1, null);
		}
		if ((nodePositions[24][0] + offsetX) < TextUtil.screenWidth / 2) {
			helper.drawSprite(g, helper.arrowImages, x0 - bob, (y1 + y0) / 2, 4, 0, null);
		}
	}

	/**
	 * An 80 by 80 outline centred on (x, y); its 40-pixel half-size is what the corridor
	 * coordinates in segments line up with.
	 */
	public final void drawNodeBox(Graphics g, int x, int y) {
		g.setColor(0);
		g.drawRect(x - 40, y - 40, 80, 80);
	}

	/**
	 * The four marker methods draw frames 0 to 3 of sprite group 15 at fixed offsets from a node
	 * centre: 25 above, 25 below, or 25 below and 27 to the left or right, each cut to the given
	 * clip array.
	 */
	public final void drawArrowUp(Graphics g, int x, int y, short[] clip) {
		helper.drawSprite(g, helper.sprites, x, y - 25, 15, 0, clip);
	}

	public final void drawArrowDown(Graphics g, int x, int y, short[] clip) {
		helper.drawSprite(g, helper.sprites, x, y + 25, 15, 1, clip);
	}

	public final void drawArrowLeft(Graphics g, int x, int y, short[] clip) {
		helper.drawSprite(g, helper.sprites, x - 27, y + 25, 15, 2, clip);
	}

	public final void drawArrowRight(Graphics g, int x, int y, short[] clip) {
		helper.drawSprite(g, helper.sprites, x + 27, y + 25, 15, 3, clip);
	}

	/**
	 * The arrow is drawn at the midpoint between corner 0 and corner 6 of the given segment. A direction
	 * value outside 0 to 3 draws nothing.
	 */
	public final void drawCursor(Graphics g, int segment, int direction) {
		// For segment 1 this gives (150, 200), the middle of the strip between nodes 1 and 2.
		int x = (segments[segment][0] + segments[segment][6]) / 2 + offsetX;
		int y = (segments[segment][1] + segments[segment][7]) / 2 + offsetY;
		g.setColor(0xff0000);
		// Each case draws a 3-pixel-wide shaft and a four-row triangular head: 0 points down, 1
		// right, 2 up and 3 left.
		switch (direction) {
		case 0:
			g.fillRect(x - 1, y - 5, 3, 5);
			g.drawLine(x - 3, y, x + 3, y);
			g.drawLine(x - 2, y + 1, x + 2, y + 1);
			g.drawLine(x - 1, y + 2, x + 1, y + 2);
			g.drawLine(x, y + 3, x, y + 3);
			break;

		case 1:
			g.fillRect(x - 5, y - 1, 5, 3);
			g.drawLine(x, y - 3, x, y + 3);
			g.drawLine(x + 1, y - 2, x + 1, y + 2);
			g.drawLine(x + 2, y - 1, x + 2, y + 1);
			g.drawLine(x + 3, y, x + 3, y);
			break;

		case 2:
			g.fillRect(x - 1, y, 3, 5);
			g.drawLine(x - 3, y, x + 3, y);
			g.drawLine(x - 2, y - 1, x + 2, y - 1);
			g.drawLine(x - 1, y - 2, x + 1, y - 2);
			g.drawLine(x, y - 3, x, y - 3);
			break;

		case 3:
			g.fillRect(x, y - 1, 5, 3);
			g.drawLine(x, y - 3, x, y + 3);
			g.drawLine(x - 1, y - 2, x - 1, y + 2);
			g.drawLine(x - 2, y - 1, x - 2, y + 1);
			g.drawLine(x - 3, y, x - 3, y);
			break;
		default:
			break;
		}
	}

	/**
	 * Each press moves 15 pixels but only while the extreme node in that direction has not crossed
	 * the screen centre, so the last step can overshoot by up to 14 pixels; 56, 50, 54 and 52 are
	 * the MIDP KEY_NUM8, KEY_NUM2, KEY_NUM6 and KEY_NUM4 codes.
	 */
	public final void scroll(int key) {
		if ((key == -2 || key == 56) && (nodePositions[0x22][1] + offsetY) > TextUtil.screenHeight / 2) {
			offsetY = (short)(offsetY - 15);
		}
		if ((key == -1 || key == 50) && (nodePositions[0][1] + offsetY) < TextUtil.screenHeight / 2) {
			offsetY = (short)(offsetY + 15);
		}
		if ((key == -4 || key == 54) && (nodePositions[10][0] + offsetX) > TextUtil.screenWidth / 2) {
			offsetX = (short)(offsetX - 15);
		}
		if ((key == -3 || key == 52) && (nodePositions[24][0] + offsetX) < TextUtil.screenWidth / 2) {
			offsetX = (short)(offsetX + 15);
		}
	}

	/**
	 * For -6, -5 and KEY_NUM5 (53), a selected target is cleared from owner.lastTarget and the
	 * screen closed; with no target only helper.reset() runs and the map stays open.
	 */
	public final void handleKey(int key, int mode) {
		switch (key) {
		case 50:
		case 54:
		case 56:
		case 52:
		case -1:
		case -2:
		case -4:
		case -3:
			scroll(key);
			break;

		case -6:
		case -5:
		case 53:
			if (itemCount != -1) {
				owner.lastTarget = -1;
				close();
				return;
			} else {
				helper.reset();
			}
			break;
		// The early return skips the focusIndex and redraw-flag update below, because the screen
		// is being left.
		case -7:
			// Unlike the confirm keys, -7 without a target also empties and trims
			// owner.activeScreens and sets hudHidden before resetting helper.
			if (itemCount != -1) {
				owner.lastTarget = -1;
				close();
				return;
			} else {
				owner.getStateValue(0, 14, true);
				owner.activeScreens.removeAllElements();
				owner.activeScreens.trimToSize();
				owner.hudHidden = true;
				helper.reset();
			}
			break;
		default:
			break;
		}
		// Reached by every key except the two closing paths, including keys no case handles.
		focusIndex = 4;
		owner.dirtyFlags |= 1;
	}

}
