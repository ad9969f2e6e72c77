/*
 * Paid-upgrade menu. paintMenu draws six fixed rows from texts[2] and, while menuState is 1..3, a
 * second frame with two options from texts[33..35]. onKeyAction moves selected or subIndex, opens
 * the submenus, and on confirm calls owner.sendSms before applying a purchase to settings, gold,
 * level or bagSize. Most granted purchases are followed by a save() on a fresh SaveManager. Each
 * handled key, except the exitFlag close path, ends by setting focusIndex to 7 and setting bit 0
 * of owner.dirtyFlags, which paintMenu clears after drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 计费购买菜单。
 * 主列表共六项：前三项各打开一个含两个选项的子菜单（menuState=1~3），
 * 后三项直接发起购买。
 */
public final class UpgradeMenu extends BaseMenu {

	/**
	 * Static, and cleared right after it triggers a close.
	 */
	public static int exitFlag = 0; // 非 0 时返回键直接关闭菜单

	/**
	 * Holds a SaveManager only while save() runs; it is set back to null right after.
	 */
	public SaveManager pendingTask;

	public UpgradeMenu(GameWorld2 world){
		super(world);
		helper = world.game;

		// The list height is the span from anchor item 2 to item 3 of the current layout, less 8.
		// A 180-pixel span gives h = 172, a row height of 28 and 6 visible rows. A 120-pixel span
		// gives h = 112; 112 / 6 = 18 is raised to 26, so 4 rows are visible.
		int h = pickSpan(focusIndex, 2, focusIndex, 3, true) - 8;

		itemCount = 6;
		rowSizes[2] = (byte) (h / itemCount);
		if(rowSizes[2] < 26)
			rowSizes[2] = 26;
		rowSizes[1] = (byte) (h / rowSizes[2]);
		if(rowSizes[1] > itemCount)
			rowSizes[1] = (byte) itemCount;
	}
	
	public final void paintMenu(Graphics graphics, int layoutId) {
		this.drawPanel(graphics, focusIndex, 0);

		String[] noOutput = null;
		int cursorX = -1, cursorY = -1;
		
		short[] point = helper.anchorPoint(noOutput, helper.panelLayout, TextUtil.screenWidth / 2, 
										TextUtil.screenHeight / 2, focusIndex, 2);
		int left = point[0];
        int top = point[1];
		point = helper.anchorPoint(noOutput, helper.panelLayout, TextUtil.screenWidth / 2,
				    		TextUtil.screenHeight / 2, focusIndex, 3);

        // Main list frame between anchor items 2 and 3, centered horizontally.
        helper.drawFrame(graphics, left, top, TextUtil.screenWidth - left * 2, point[1] - top, 0xFFE9BD, 0x10, 0x10, 0, 0x05, 3); // 绘制第一层菜单框

		int size = rowSizes[1];
        int firstRow = 0;
        if (size > size) {
            size = size;
        }
        // 首个可见条目，保证选中项在可见范围内
        firstRow = (firstRow = selected - size + 1) < 0 ? 0 : firstRow;
        int y = top + 8;
        int rowHeight = rowSizes[2];
        for (int j = 0; j < size; ++j) {
            int itemId;
            // % itemCount keeps the index within the six rows, and selDiff is zero only on the
            // selected row.
            int selDiff = (itemId = (j + firstRow) % itemCount) ^ selected;
            
            int rowX = TextUtil.screenWidth / 2 - 70;
            int rowY = y;
            helper.drawFrame(graphics, rowX, rowY, 140, 24, 0xFCF9F0, 0x10, 0x10, 0, 0x05, 2); // 条目底框

            String s;
            // Row text is line itemId of texts[2], centered on the screen.
            TextUtil.drawText(s = TextUtil.split(helper.texts[2], '\n')[itemId],
                    TextUtil.screenWidth / 2 - helper.font.stringWidth(s) / 2, y + 3, graphics, 0x5A362C,
                    0xD09568, 0x14);
            if (selDiff == 0) {
                cursorX = TextUtil.screenWidth / 2 + 30 + 10;
                cursorY = y + 10 + 2;
            }
            y += rowHeight;
        }
        if (cursorX != -1 && cursorY != -1) {
            // bob = stateRegs[0] / 2 % 3 + 1, so values 0..5 give 1, 1, 2, 2, 3, 3. It is held at
            // 0 while a submenu is open, leaving only the submenu cursor moving.
            int bob = owner.stateRegs[0] / 2 % 3 + 1;
            if (menuState != 0) {
                bob = 0;
            }

            helper.drawSprite(graphics, helper.sprites, cursorX + bob , cursorY + bob , 5, 2, null);
        }
		if (menuState > 0) {
            y = 0;
            int dx = 0;
            
            // A 150 by 96 frame centered on the screen; each option is 140 by 24, 30 pixels below
            // the previous one and starting 15 below the frame top.
            helper.drawFrame(graphics, dx + TextUtil.screenWidth / 2 - 70  - 5, y + TextUtil.screenHeight / 2 - 48, 
            		150, 96, 0xFFE9BD, 0x10, 0x10, 0, 0x05, 3); // 绘制第二层框 
            
            for (int j = 0; j < 2; ++j) {
                int optX = TextUtil.screenWidth / 2 - 70 + dx;
                int optY = y + TextUtil.screenHeight / 2 - 48 + j * 30 + 15;
                helper.drawFrame(graphics, optX, 
                		optY, 
                		140, 24, 0xFCF9F0, 0x10, 0x10, 0, 0x05, 2); // 子选项底框
                
                String s;
                // Each submenu takes its two lines from texts[33..35], chosen by menuState
                // 1..3.
                TextUtil.drawText(s = TextUtil.split(
                		helper.texts[33 + menuState - 1], '\n')[j],
                		dx + TextUtil.screenWidth / 2 - helper.font.stringWidth(s) / 2,
                        y + TextUtil.screenHeight / 2 - 48 + j * 30 + 15 + 3, graphics, 0x5A362C,
                        0xD09568, 0x14);
                if (j == subIndex) {
                    cursorX = dx + TextUtil.screenWidth / 2 + 30 + 10;
                    cursorY = y + TextUtil.screenHeight / 2 - 48 + j * 30 + 15 + 10 + 2;
                }
            }
            if (cursorX != -1 && cursorY != -1) {
                int bob = owner.stateRegs[0] / 2 % 3 + 1;
                helper.drawSprite(graphics, helper.sprites, cursorX + bob , cursorY + bob , 5, 2, null);
            }
            
            drawArrows(graphics, TextUtil.screenWidth / 2 - 70, y + TextUtil.screenHeight / 2 + 48, 3);
        }
        // The up hint appears when rows are hidden above the first visible one.
        if (firstRow > 0) {
            helper.drawSprite(graphics, helper.arrowImages, TextUtil.screenWidth / 2 - 4, top, 1, 6, null);
        }
        // Example: with 4 visible rows and selected 1, 1 + 4 < 6, so the down hint is drawn at the
        // list bottom.
        if (selected + size < itemCount) {
            helper.drawSprite(graphics, helper.arrowImages, TextUtil.screenWidth / 2 - 4, point[1], 1, 5, null);
        }
        point = helper.anchorPoint(noOutput, helper.panelLayout, TextUtil.screenWidth / 2,
            	TextUtil.screenHeight / 2, focusIndex, 1);
        drawArrows(graphics, TextUtil.screenWidth - point[0], point[1], 3);
        owner.dirtyFlags = 0;
    }

	public final void onKeyAction(int key, int mode){
		switch(key) {

			// At top level, a set exitFlag closes the menu through close() and returns early.
			// Otherwise it calls getStateValue(0, 14, true), empties and trims activeScreens and
			// hides the HUD. Inside a submenu it only goes back to the main list with subIndex
			// reset.
			case -7: // 返回
				if (menuState == 0) {
					if (exitFlag != 0) {
						close();
						exitFlag = 0;
						return;
					}
					owner.getStateValue(0, 14, true);
					owner.activeScreens.removeAllElements();
					owner.activeScreens.trimToSize();
					owner.hudHidden = true;
				}
				else {
					subIndex = 0;
					menuState = 0;
				}
				helper.reset();
				break;

			case -6:
			case -5:
			case 53: // 确认
				
				if (menuState == 0) {
                    switch (selected) {
                        case 0: {
                            menuState = 1;
                            break;
                        }
                        case 1: {
                            menuState = 2;
                            break;
                        }
                        case 2: {
                            menuState = 3;
                            break;
                        }
                        case 3: {
                        	// sendSms is checked last, so no purchase request goes out while the
                        	// level is already 99 or smsCounts[7] is 2 or more.
                        	if (owner.player.state[5] < 99 && helper.smsCounts[7] < 2 && owner.sendSms(7, " IF8", 2, 7)) {
                                helper.smsCounts[7] = 0;
                                
                                // Grants rowCount(2, settings[2]) = 2 * (settings[2] + 1)
                                // level-ups, each worth experience[1] - experience[0]. With
                                // settings[2] = 0 that is 2, and after the increment below the
                                // next purchase gives 4.
                                for(int i = 0; i < rowCount(2, helper.settings[2]); i++)
                                {
                                	owner.player.addExperience(owner.player.experience[1] - owner.player.experience[0], true);
                                }
                                
                                helper.settings[2]++;
                                pendingTask = new SaveManager(owner);
    							pendingTask.save();
                                pendingTask = null;
                                break;
                            }
                        	// Only level 99 shows a message; a refused request or an exhausted
                        	// smsCounts[7] shows nothing.
                        	if (owner.player.state[5] == 99) {
                        		MessageBox.getInstance(owner).show(
        	                    		"等级已经最高", null, 2);
                        	}
                            break;
                        }
                        case 4: {
                            // A one-time unlock: settings[3] goes from 0 to 1 and is never sent
                            // again once it is 1.
                            if (helper.settings[3] == 0 && helper.smsCounts[10] < 2 && owner.sendSms(15, " IF16", 2, 10)) {
                            	helper.settings[3] = 1;
                            	pendingTask = new SaveManager(owner);
    							pendingTask.save();
    							pendingTask = null;
                            } else if (helper.settings[3] == 1){
                            	MessageBox.getInstance(owner).show(
        	                    		"已经购买", null, 2);
                            }
                            break;
                        }
                        case 5: {
                            // Repeatable: each granted request adds 14 to bagSize.
                            if (owner.sendSms(4, " IF5", 1, -1))
                                owner.player.bagSize += 14;
                            break;
                        }
                    }
                } else if (menuState == 1){
                	
                	if (subIndex == 0) {
						// && binds before ||, so when settings[0] is already 2 no request is sent
						// and only the owned message shows.
						if (helper.settings[0] == 2 || helper.smsCounts[2] < 2 && owner.sendSms(0, " IF1", 2, 2)) {
							
							if (helper.settings[0] != 2) {
								helper.settings[0] = 2;
								pendingTask = new SaveManager(owner);
								pendingTask.save();
								pendingTask = null;
							}
							else {
								MessageBox.getInstance(owner).show(
	                    				"已经购买超级能量", null, 2);
							}
						}
					}
		            else {
		            	// settings[0] levels: 1 is the double option, 2 is super. This option is
		            	// requested only while the level is below 1, so it never lowers a super
		            	// purchase.
		            	if (helper.settings[0] >= 1 || owner.sendSms(1, " IF2", 1, -1)) {
		            		if (helper.settings[0] < 1) {
		            			helper.settings[0] = 1;
		            			pendingTask = new SaveManager(owner);
		            			pendingTask.save();
		            			pendingTask = null;
			                	// 无法直接发放时，在玩家位置附近放入特效队列
			                	if(!owner.player.grantReward(99, 6, 10, true)) {
			                	    short[] growthParts = new short[5];
			                	    short[] screenPos = new short[2];
			                	    
			                	    int coord;
			                	    
			                	    // Player grid position from state[0] and state[1], shifted by
			                	    // the first effect offset, then converted to screen
			                	    // coordinates below.
			                	    coord = owner.player.state[0] + 
			                	    		owner.effectManager.offsets[0][0];
			                	    int gridX = coord;
			                	    coord = owner.player.state[1] + 
			                	    		owner.effectManager.offsets[0][1];
			                	    
			                	    // The queued entry holds the same 99, 6 and 10 passed to
			                	    // grantReward, with the screen position in [1] and [2].
			                	    growthParts[0] = 99;
			                	    growthParts[3] = 6;
	    							growthParts[4] = 10;
	    							owner.gridToScreen(gridX, coord, screenPos);
	    							growthParts[1] = screenPos[0];
	    							growthParts[2] = screenPos[1];
			                	    
			                	    owner.effectManager.groundItems.addElement(growthParts);
			                	}
		            		}
		            		else {
		            			if (helper.settings[0] == 1) {
		            				MessageBox.getInstance(owner).show(
		                    				"已经购买2倍能量槽", null, 2);
		            			}
		            			else if (helper.settings[0] == 2) {
									MessageBox.getInstance(owner).show(
		                    				"已经购买超级能量", null, 2);
								}
		            		}
		                }
		    		}
                } else if (menuState == 2) {
                	if (subIndex == 0) {
                		// settings[1] is 4 after the first option and 1 after the second. The
                		// second option is not offered again once either is owned.
                		if (helper.settings[1] == 4 || helper.smsCounts[0] < 2 && owner.sendSms(2, " IF3", 2, 0)) {
                			if (helper.settings[1] != 4) {
								helper.settings[1] = 4;
								pendingTask = new SaveManager(owner);
								pendingTask.save();
								pendingTask = null;
                			}
                			else {
                				MessageBox.getInstance(owner).show(
		                    			"目前经验倍数已为5倍", null, 2);
                			}
                		}
                	}
		            else {
		            	// Requested only while settings[1] is below 1. Once it is 1 or 4, the
		            	// matching message shows instead and no request is made.
		            	if (helper.settings[1] >= 1 || owner.sendSms(3, " IF4", 1, -1)) {
		            		if (helper.settings[1] < 1) {
								helper.settings[1] = 1;
								pendingTask = new SaveManager(owner);
								pendingTask.save();
								pendingTask = null;
		            		}
		            		else {
		            			if (helper.settings[1] == 1) {
		            				MessageBox.getInstance(owner).show(
		                    				"为您所想！5倍经验就在楼上！打怪练级的不二选择！", null, 2);
		            			}
		            			else if (helper.settings[1] == 4) {
									MessageBox.getInstance(owner).show(
		                    				"目前经验倍数已为5倍", null, 2);
								}
		            		}
		                }
		    		}
                } else if (menuState == 3) {
                	if (subIndex == 0) {
                		// Gold is capped at 999999 after each grant; for example, 980000 + 30000
                		// ends at 999999.
                		if (helper.smsCounts[1] < 2 && owner.sendSms(8, " IF9", 2, 1)) {
							helper.smsCounts[1] = 0;
							pendingTask = new SaveManager(owner);
							pendingTask.save();
							pendingTask = null;
	                        owner.player.gold += 30000;
	                        owner.updateBadge(3, true);
	                        if (owner.player.gold > 999999) {
	                            owner.player.gold = 999999;
	                        }
						}
                	}
		            else {
		                // Repeatable and not gated by smsCounts: each granted request adds 10000
		                // gold under the same cap.
		                if (owner.sendSms(9, " IF10", 1, -1)) {
		                    owner.player.gold += 10000;
		                    owner.updateBadge(3, true);
		                    if (owner.player.gold > 999999) {
		                        owner.player.gold = 999999;
		                    }
		                }
		    		}
                }
		        helper.reset();
            	break;

			case -4:  // 游戏键盘 右
			case -3:  // 游戏键盘 左
			case -2:  // 游戏键盘 下
			case -1:  // 游戏键盘 上
			case 50:  // 数字键盘 2 上
			case 52:  // 数字键盘 4 左
			case 54:  // 数字键盘 6 右
			case 56:  // 数字键盘 8 下

            	if(menuState == 0) {
                    // selected moves over the six main rows; while a submenu is open only subIndex
                    // moves, over its two options.
                    selected = (byte) TextUtil.moveSelection(selected, 6, key, 6);
                }
            	else {
            		subIndex = (byte) TextUtil.moveSelection(subIndex, 2, key, 6);
            	}
            	
                helper.reset();
			    break;
		}
		
		// Runs for every key, handled or not; only the exitFlag close path skips it by returning
		// first.
		focusIndex = 7;
		owner.dirtyFlags |= 1;
    }

	/**
	 * The result depends only on bought; n is not used. For example, bought = 0 gives 2 and bought = 3 gives
	 * 8.
	 */
	public static final int rowCount(int n, int bought) {
        return 0x2 * (bought + 1);
	}

}
