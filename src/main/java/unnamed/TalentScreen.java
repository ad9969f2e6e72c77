/*
 * Runs the talent-tree screen: paint draws 17 linked talent nodes with their levels, a cursor on
 * the talent in subIndex, a scrolling hint bar, the remaining talent points and, by menuState, one
 * overlay (1 quick-slot picker, 2 talent info, 3 option list, 0 none). handleKey moves subIndex
 * along each talent's neighbour list, opens the option list through buildOptions and runs the
 * chosen option through activate, which spends points or assigns quick slots. Slotted talents have
 * their effects removed with applyTalentEffect(..., -1) before any level or slot change and added
 * back with +1 afterwards. paint clears owner.dirtyFlags and every key press sets bit 1 again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TalentScreen extends BaseMenu {
    /**
     * Pixels the hint text has scrolled left from the right edge of the description box; advanced
     * in paint and set back to 0 on navigation.
     */
    public short tickerOffset = 0;
    /**
     * First visible wrapped line of the info overlay (menuState 2), set to 0 whenever that overlay
     * is opened.
     */
    public int listOffset;
    
    public TalentScreen(GameWorld2 world) {
        super(world);
        this.helper = world.game;
        // Cursor starts on talent 12; the back key sets it to 0 when leaving the screen.
        this.subIndex = 12;
    }
    
    public final void paint(Graphics graphics, int mode) {
        this.drawPanel(graphics, focusIndex, 0);
        
        // 面板区域
        short[] panelTopLeft = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 2);
        // Layout anchors 2 and 3 give the panel's top-left and bottom-right corners; the frame
        // width uses screenWidth - left * 2, so it is centred horizontally.
        short left = panelTopLeft[0];
        short top = panelTopLeft[1];
        short[] panelBottomRight = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 3);
        short right = panelBottomRight[0];
        short bottom = panelBottomRight[1];
        
        // 绘制面板边框
        this.helper.drawFrame(graphics, left, top, TextUtil.screenWidth - left * 2, bottom - top, 
                             16771517, 16, 16, 0, 5, 3);
        
        // 设置裁剪区域
        graphics.setClip(left + 4, top + 4 + 0, right - left - 7, bottom - top - 8 - 0);
        
        // 选择指示器位置
        String[] result = new String[]{""};
        // Anchors 6 to 22 hold the 17 talent nodes, so the cursor reads the anchor for subIndex +
        // 6 and is shifted 39 left and 58 up.
        short[] cursorPos = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, this.subIndex + 6);
        int cursorX = cursorPos[0] - 39;
        int cursorY = cursorPos[1] - 58;
        short[] originPos = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 18);
        // Every node is drawn at its anchor minus this offset; anchor 18 lands 39 pixels left and
        // 58 above screen centre.
        short offsetX = (short)(originPos[0] - TextUtil.screenWidth / 2 + 39);
        short offsetY = (short)(originPos[1] - TextUtil.screenHeight / 2 + 58);
        
        // 绘制连线
        for(int node = 0; node < 17; ++node) {
            short[] nodePos = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, node + 6);
            short nodeX = nodePos[0];
            short nodeY = nodePos[1];
            // Column 5 holds the node's links as "a/b": a line is always drawn to talent a, and
            // also to talent b when b is not 0; an empty cell draws no line. result is replaced by
            // the split array, so later reads write into its first element.
            this.owner.game.readTable(this.helper.skillTable, node, 5, 0, result, false);
            if(!result[0].equals("")) {
                graphics.setColor(0);
                result = TextUtil.split(result[0], '/');
                short[] linkedPos = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, Integer.parseInt(result[0]) + 6);
                graphics.drawLine(nodeX - offsetX, nodeY - offsetY, linkedPos[0] - offsetX, linkedPos[1] - offsetY);
                if(Integer.parseInt(result[1]) != 0) {
                    short[] secondPos = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, Integer.parseInt(result[1]) + 6);
                    graphics.drawLine(nodeX - offsetX, nodeY - offsetY, secondPos[0] - offsetX, secondPos[1] - offsetY);
                }
            }
        }
        
        // 绘制技能图标
        for(int node = 0; node < 17; ++node) {
            short[] nodePos = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, node + 6);
            short nodeX = nodePos[0];
            short nodeY = nodePos[1];
            // Same rectangle as the panel clip but given as edges: left+4 plus width right-left-7
            // ends at right-3, and top+4 plus height bottom-top-8 ends at bottom-4.
            short[] clip = new short[]{(short)(left + 4), (short)(top + 4 + 0), (short)(right - 3), (short)(bottom - 4)};
            // Frame 17 is the empty node background; frame node is that talent's icon drawn on
            // top.
            this.helper.drawSprite(graphics, this.helper.sprites, nodeX - offsetX, nodeY - offsetY, 8, 17, clip);
            this.helper.drawSprite(graphics, this.helper.sprites, nodeX - offsetX, nodeY - offsetY, 8, node, clip);
            // The talent's current level, from skills[node][1], is drawn 8 pixels up and left of
            // the icon.
            this.drawLabel(graphics, nodeX - offsetX - 8, nodeY - offsetY - 8, String.valueOf(this.owner.player.skills[node][1]), clip);
        }
        
        // 剩余天赋点
        TextUtil.drawText("天赋:", TextUtil.screenWidth / 2 + 15, bottom - this.helper.font.getHeight() - 2, graphics, 5912108, 13669736, 20);
        // The point count starts right after the width of the "天赋:" label and 5 pixels lower.
        this.owner.game.drawText(graphics, TextUtil.screenWidth / 2 + 15 + this.helper.font.stringWidth("天赋:"), bottom - this.helper.font.getHeight() - 2 + 5, String.valueOf(this.owner.player.talentPoints), false, null, 6, 5);
        
        // 操作说明框
        short[] descTopLeft = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 23);
        short descX = descTopLeft[0];
        short descY = descTopLeft[1];
        short[] descBottomRight = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 24);
        this.helper.drawFrame(graphics, descX, descY, descBottomRight[0] - descX, descBottomRight[1] - descY, 
                             16579056, 16, 16, 0, 5, 2);
        graphics.setClip(descX + 2, descY, descBottomRight[0] - descX - 4, descBottomRight[1] - descY);
        
        // Hint text is the talent name, its column 11 text and the fixed note that key 0 resets
        // all talent points.
        String text = "";
        text = text + this.getLabel(this.subIndex) + "：";
        this.owner.game.readTable(this.helper.skillTable, this.subIndex, 11, 0, result, false);
        text = text + result[0];
        text = text + "0键可以重置所有天赋点";
        short textWidth = (short)this.helper.font.stringWidth(text);
        // The text's left edge starts at the box's right edge and moves left as tickerOffset
        // grows.
        TextUtil.drawText(text, descBottomRight[0] - this.tickerOffset, descY + 2, graphics, 5912108, 13669736, 20);
        
        // 指针
        if(cursorX != -1 && cursorY != -1) {
            // Outside menuState 0 the cursor stays at offset 1; while browsing it bobs 1 to 3
            // pixels, changing every two ticks of stateRegs[0].
            int bob = 1;
            if(menuState == 0) {
                bob = this.owner.stateRegs[0] / 2 % 3 + 1;
            }
            this.helper.drawSprite(graphics, this.helper.sprites, cursorX + bob, cursorY + bob, 5, 2, null);
        }
        
        // 文字滚动
        if(menuState == 0) {
            // Moves 2 pixels per paint, only while browsing. With textWidth 200 and a 100-pixel
            // box it wraps once the offset passes 300, when the text's right end has passed the
            // box's left edge.
            this.tickerOffset += 2;
            if(this.tickerOffset > textWidth + descBottomRight[0] - descX) {
                this.tickerOffset = 0;
            }
        }
        
        // Full-screen clip restored so the overlays below are not cut to the description box.
        graphics.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        
        // 快捷菜单
        if(menuState == 1) {
            // Quick-slot picker: four slots 28 pixels apart, each showing the slotted talent's
            // icon or just the background when the slot holds -1.
            this.helper.drawFrame(graphics, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 36, 122, 72, 
                                16771517, 16, 16, 0, 5, 3);
            
            for(int slot = 0; slot < 4; ++slot) {
                short slotX = (short)(TextUtil.screenWidth / 2 - 56 + 14 + slot * 28);
                short slotY = (short)(TextUtil.screenHeight / 2 - 36 + 8 + 10);
                this.helper.drawSprite(graphics, this.helper.sprites, slotX, slotY, 8, 17, null);
                if(this.owner.player.quickSlots[slot] != -1) {
                    this.owner.game.drawSprite(graphics, this.owner.game.sprites, slotX, slotY, 8, 
                                             this.owner.player.quickSlots[slot], null);
                }
                // Slot captions come from dialogLines[55] to [58], centred under each slot.
                TextUtil.drawText(this.owner.dialogLines[59 + slot - 4], slotX - this.helper.font.stringWidth(this.owner.dialogLines[59 + slot - 4]) / 2, slotY + 15, graphics, 5912108, 13669736, 20);
                // pageSize serves as the selected slot index in this overlay.
                if(slot == pageSize) {
                    int bob = this.owner.stateRegs[0] / 2 % 3 + 1;
                    this.helper.drawSprite(graphics, this.helper.sprites, slotX + bob, slotY + bob, 5, 2, null);
                }
            }
            this.drawArrows(graphics, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 36, 3);
        }
        
        // 天赋介绍
        if(menuState == 2) {
            this.helper.drawFrame(graphics, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 60, 122, 140, 
                                16771517, 16, 16, 0, 5, 3);
            
            // Info text is the talent name, a newline and column 7, wrapped to 102 pixels, the
            // same way handleKey wraps it for scrolling.
            this.owner.game.readTable(this.helper.skillTable, this.subIndex, 7, 0, result, false);
            String[] lines = this.helper.wrapText(String.valueOf(this.getLabel(this.subIndex)) + "：\n" + result[0], 102, false, 0, true);
            MessageBox.getInstance(this.owner).drawTextBox(graphics, TextUtil.screenWidth / 2 - 56 + 5, TextUtil.screenHeight / 2 - 60 + 4, 122, 116, lines, this.listOffset, null, 5912108, 13669736, false);
            
            // Rows that fit in the 116-pixel text box; the up arrow shows when scrolled down and
            // the down arrow when lines remain below the view.
            int visibleLines = 116 / this.helper.lineHeight;
            if(this.listOffset > 0) {
                this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth / 2 - 10, TextUtil.screenHeight / 2 + 60 - 15 + 20, 4, 2, null);
            }
            if(this.listOffset + visibleLines < lines.length) {
                this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth / 2 + 2, TextUtil.screenHeight / 2 + 60 - 15 + 20, 4, 3, null);
            }
            this.drawArrows(graphics, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 60, 2);
        }
        
        // 操作选项
        if(menuState == 3) {
            // One 24-pixel row per option plus one spare row; three options give a 96-pixel box
            // centred vertically.
            short boxHeight = (short)(24 * (this.levels.length + 1));
            
            this.helper.drawFrame(graphics, TextUtil.screenWidth / 2 - 36 - 5, TextUtil.screenHeight / 2 - boxHeight / 2, 82, boxHeight, 
                                16771517, 16, 16, 0, 5, 3);
            this.drawArrows(graphics, TextUtil.screenWidth / 2 - 36, TextUtil.screenHeight / 2 + boxHeight / 2, 3);
            
            for(int item = 0; item < this.levels.length; ++item) {
                // levels holds option ids from buildOptions, so menuItems is indexed by id, not by
                // row.
                TextUtil.drawText(this.menuItems[this.levels[item]], TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 - boxHeight / 2 + 5 + item * 24, graphics, 5912108, 13669736, 17);
                if(item == this.selected) {
                    int bob = this.owner.stateRegs[0] / 2 % 3 + 1;
                    this.helper.drawSprite(graphics, this.helper.sprites, TextUtil.screenWidth / 2 + 6 + bob, TextUtil.screenHeight / 2 - boxHeight / 2 + 5 + item * 24 + bob + 10, 5, 2, null);
                }
            }
        }
        
        // Anchor 1 supplies the corner arrows, mirrored horizontally.
        short[] arrowPos = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 1);
        this.drawArrows(graphics, TextUtil.screenWidth - arrowPos[0], arrowPos[1], 3);
        
        // Clears the redraw request that handleKey raises.
        this.owner.dirtyFlags = 0;
    }

    /**
     * Key codes 48 to 56 are the ASCII digit keys '0', '2', '4', '5', '6', '8'; the negative codes
     * are handled alongside them.
     */
    public final void handleKey(int keyCode, int keyState) {
        switch(keyCode) {
            case 48:
                // 重置所有天赋点
                if(this.owner.sendSms(12, " IF13", 1, -1)) {
                    int points = 0;
                    for(int talent = 0; talent < this.owner.player.skills.length; ++talent) {
                        points += this.owner.player.skills[talent][1];
                    }
                    // Talent 16 is given back level 1 below, so its point is not refunded: levels
                    // 1 (talent 16), 3 and 2 sum to 6 and refund 5.
                    --points;
                    this.owner.player.talentPoints += points;
                    // Slotted talents lose their effects at their old levels, before the wipe.
                    for(int slot = 0; slot < 4; ++slot) {
                        if(this.owner.player.quickSlots[slot] != 16) {
                            this.owner.effectManager.applyTalentEffect(this.owner.player, this.owner.player.quickSlots[slot], -1);
                        }
                    }
                    // Levels are zeroed only after slotted effects were removed at their old
                    // levels.
                    for(int talent = 0; talent < this.owner.player.skills.length; ++talent) {
                        this.owner.player.skills[talent][1] = 0;
                    }
                    this.owner.player.skills[16][1] = 1;
                    // Slots holding talent 16 keep it, since it stays at level 1; all others are
                    // emptied.
                    for(int slot = 0; slot < 4; ++slot) {
                        if(this.owner.player.quickSlots[slot] != 16) {
                            this.owner.player.quickSlots[slot] = -1;
                        }
                    }
                    MessageBox.getInstance(this.owner).show(this.owner.dialogLines[90], null, 2);
                }
                this.helper.reset();
                break;
                
            // Confirm: in browsing it opens the option list for the talent under the cursor; in
            // the picker it assigns that talent to the selected slot; in the list it runs the
            // selected option.
            case -6:
            case -5:
            case 53:
                if(menuState == 0) {
                    this.buildOptions(this.subIndex);
                    menuState = 3;
                } else if(menuState == 1) {
                    // The old slot occupant's effect is removed before replacement and the new
                    // talent's effect is applied after, so the totals stay balanced.
                    this.owner.effectManager.applyTalentEffect(this.owner.player, this.owner.player.quickSlots[pageSize], -1);
                    this.owner.player.quickSlots[pageSize] = (byte)this.subIndex;
                    this.owner.effectManager.applyTalentEffect(this.owner.player, this.owner.player.quickSlots[pageSize], 1);
                    // A talent may sit in only one slot: any other slot holding the same talent
                    // loses its effect and is set to -1.
                    for(int slot = 0; slot < 5; ++slot) {
                        if(slot != pageSize && this.subIndex == this.owner.player.quickSlots[slot]) {
                            this.owner.effectManager.applyTalentEffect(this.owner.player, this.owner.player.quickSlots[slot], -1);
                            this.owner.player.quickSlots[slot] = -1;
                        }
                    }
                } else if(menuState == 3) {
                    this.activate(this.selected);
                }
                this.helper.reset();
                break;
                
            // Back: from browsing it leaves the screen by clearing the screen stack and hiding the
            // HUD; from an overlay it returns to browsing.
            case -7:
                switch(menuState) {
                    case 0:
                        this.tickerOffset = 0;
                        this.subIndex = 0;
                        this.owner.getStateValue(0, 14, true);
                        this.owner.activeScreens.removeAllElements();
                        this.owner.activeScreens.trimToSize();
                        this.owner.hudHidden = true;
                        break;
                    case 1:
                        pageSize = 0;
                        menuState = 0;
                        break;
                    case 2:
                        menuState = 0;
                        break;
                    case 3:
                        this.selected = 0;
                        this.resetCounters();
                        menuState = 0;
                        break;
                    default:
                        break;
                }
                this.helper.reset();
                break;
                
            // Direction keys, with 2, 8, 6 and 4 handled alongside -1, -2, -4 and -3.
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                if(menuState == 0) {
                    this.tickerOffset = 0;
                    String[] result = new String[]{""};
                    // Column 6 lists neighbours as "down/right/up/left" by the index each key
                    // reads; an empty cell leaves the cursor where it is.
                    this.owner.game.readTable(this.helper.skillTable, this.subIndex, 6, 0, result, false);
                    if(!result[0].equals("")) {
                        String[] neighbours = TextUtil.split(result[0], '/');
                        int next;
                        switch(keyCode) {
                            case 50:
                            case -1:
                                next = Integer.parseInt(neighbours[2]);
                                break;
                            case 56:
                            case -2:
                                next = Integer.parseInt(neighbours[0]);
                                break;
                            case 54:
                            case -4:
                                next = Integer.parseInt(neighbours[1]);
                                break;
                            default:
                                next = Integer.parseInt(neighbours[3]);
                                break;
                        }
                        this.subIndex = (short)next;
                    }
                } else if(menuState == 1) {
                    pageSize = (byte)TextUtil.moveSelection(pageSize, 4, keyCode, 1);
                } else if(menuState == 2) {
                    // The info text is wrapped again here with the same width so the scroll limit
                    // matches what paint shows.
                    String[] result = new String[]{""};
                    this.owner.game.readTable(this.helper.skillTable, this.subIndex, 7, 0, result, false);
                    String[] lines = this.helper.wrapText(String.valueOf(this.getLabel(this.subIndex)) + "：\n" + result[0], 102, false, 0, true);
                    int visibleLines = 116 / this.helper.lineHeight;
                    if(lines.length > visibleLines) {
                        this.listOffset = TextUtil.moveSelection(this.listOffset, lines.length - visibleLines + 1, keyCode, 2);
                    }
                } else if(menuState == 3) {
                    this.selected = (byte)TextUtil.moveSelection(this.selected, this.levels.length, keyCode, 2);
                }
                this.helper.reset();
                break;
                
            default:
                break;
        }
        // Every key, handled or not, sets focusIndex to 2 and requests a repaint.
        focusIndex = 2;
        this.owner.dirtyFlags |= 1;
    }

    /**
     * Column 0 of the skill table holds the talent's display name.
     */
    public final String getLabel(int talentId) {
        String[] result = new String[]{""};
        this.owner.game.readTable(this.helper.skillTable, talentId, 0, 0, result, false);
        return result[0];
    }

    public final void drawLabel(Graphics graphics, int x, int y, String text, short[] clip) {
        this.owner.game.drawText(graphics, x, y, text, false, clip, 6, 5);
    }

    /**
     * Flags option ids in counters, then packs the flagged ids in ascending order into levels.
     * With no other flags set, a type-1 talent gives {1, 6} and any other gives {1, 3, 6}.
     */
    public final void buildOptions(int talentId) {
        byte count = 0;
        this.counters[1] = 1;
        // Option 3 (assign to quick slot) is offered only when the talent type is not 1.
        if(this.owner.effectManager.getTalentType((byte)talentId) != 1) {
            this.counters[3] = 1;
        }
        this.counters[6] = 1;
        for(int option = 0; option < this.counters.length; ++option) {
            if(this.counters[option] == 1) {
                ++count;
            }
        }
        this.levels = new byte[count];
        byte index = 0;
        for(int option = 0; option < this.counters.length; ++option) {
            if(this.counters[option] == 1) {
                this.levels[index] = (byte)option;
                ++index;
            }
        }
    }

    /**
     * option is a row of the list; levels maps it to an option id: 1 adds a point, 3 opens the
     * quick-slot picker, 6 opens the info overlay.
     */
    public final void activate(int option) {
        switch(this.levels[option]) {
            case 1: {
                int allowed = 1;
                String[] result = new String[]{""};
                this.helper.readTable(this.helper.skillTable, this.subIndex, 10, 0, result, false);
                // Column 9 is the talent's maximum level.
                byte maxLevel = (byte)this.helper.readTable(this.owner.game.skillTable, this.subIndex, 9, 0, null, false);
                // Column 10 holds two prerequisites as "talent/level%talent/level"; a talent id of
                // -1 means no requirement. Both must be met.
                String[] requirements = TextUtil.split(result[0], '%');
                String[] firstRequirement = TextUtil.split(requirements[0], '/');
                String[] secondRequirement = TextUtil.split(requirements[1], '/');
                if(Integer.parseInt(firstRequirement[0]) != -1 && this.owner.player.skills[Integer.parseInt(firstRequirement[0])][1] < Integer.parseInt(firstRequirement[1])) {
                    allowed = 0;
                }
                if(Integer.parseInt(secondRequirement[0]) != -1 && this.owner.player.skills[Integer.parseInt(secondRequirement[0])][1] < Integer.parseInt(secondRequirement[1])) {
                    allowed = 0;
                }
                if(allowed != 0) {
                    if(this.owner.player.skills[this.subIndex][1] < maxLevel) {
                        if(this.owner.player.talentPoints >= 1) {
                            // Only the first slot holding this talent has its effect removed and,
                            // after the level rises, applied again, so the effect reflects the new
                            // level.
                            for(int slot = 0; slot < 4; ++slot) {
                                if(this.subIndex == this.owner.player.quickSlots[slot]) {
                                    this.owner.effectManager.applyTalentEffect(this.owner.player, this.owner.player.quickSlots[slot], -1);
                                    break;
                                }
                            }
                            ++this.owner.player.skills[this.subIndex][1];
                            for(int slot = 0; slot < 4; ++slot) {
                                if(this.subIndex == this.owner.player.quickSlots[slot]) {
                                    this.owner.effectManager.applyTalentEffect(this.owner.player, this.owner.player.quickSlots[slot], 1);
                                    break;
                                }
                            }
                            // One point is spent per level; skills[][3] and [][5] are refreshed
                            // from columns 1 and 8 for this talent.
                            --this.owner.player.talentPoints;
                            this.owner.player.skills[this.subIndex][3] = (byte)this.helper.readTable(this.owner.game.skillTable, this.subIndex, 1, 0, null, false);
                            this.owner.player.skills[this.subIndex][5] = (byte)this.helper.readTable(this.owner.game.skillTable, this.subIndex, 8, 0, null, false);
                        } else {
                            // Shown when no talent points remain; the prerequisite and max-level
                            // messages are below.
                            MessageBox.getInstance(this.owner).show(String.valueOf(this.owner.dialogLines[93]) + "1", null, 2);
                        }
                    } else {
                        MessageBox.getInstance(this.owner).show(this.owner.dialogLines[94], null, 2);
                    }
                } else {
                    MessageBox.getInstance(this.owner).show("未达到加点要求", null, 2);
                }
                // Every outcome of adding a point returns to browsing with the option flags
                // cleared.
                menuState = 0;
                this.resetCounters();
                break;
            }
            case 3:
                // Only talents with at least one level can be slotted; otherwise a message is
                // shown and menuState is left unchanged.
                if(this.owner.player.skills[this.subIndex][1] > 0) {
                    this.selected = 0;
                    menuState = 1;
                } else {
                    MessageBox.getInstance(this.owner).show(this.owner.dialogLines[96], null, 2);
                }
                this.resetCounters();
                break;
            case 6:
                // Info always opens scrolled to the top.
                this.listOffset = 0;
                this.selected = 0;
                menuState = 2;
                this.resetCounters();
                break;
            default:
                break;
        }
    }
}
