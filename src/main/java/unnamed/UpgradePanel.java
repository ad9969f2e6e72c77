/*
 * Shows eight badge slots in a 4-by-2 grid, with text about the chosen slot scrolling upward in a
 * clipped inner box, and lets the player mark one badge active. badgeLevels[slot][0] is 0 for an
 * empty slot and 5 for one that gets the top-tier message, and [1] flags the active slot.
 * handleKey moves the column pageSize (0 to 3) and the row selected (0 to 1), then derives
 * subIndex = 4 * selected + pageSize, which paint uses to pick the text. Confirming clears every
 * active flag, sets the chosen one, and removes and then reapplies slot 7's applyBadgeBonus around
 * the change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UpgradePanel extends BaseMenu {
   /**
    * Being static, the scroll position is shared by all instances and survives between panels. It
    * is reset on every move and on close.
    */
   public static short scrollOffset = 0;

   public UpgradePanel(GameWorld2 world) {
      super(world);
      this.helper = world.game;
   }

   public final void paint(Graphics graphics, int tick) {
      this.drawPanel(graphics, focusIndex, 0);
      short[] outerStart = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 2);
      short outerX = outerStart[0];
      short outerY = outerStart[1];
      short[] outerEnd = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 3);
      short outerEndX = outerEnd[0];
      short outerEndY = outerEnd[1];
      this.helper.drawFrame(graphics, outerX, outerY, TextUtil.screenWidth - outerX * 2, outerEnd[1] - outerY, 16771517, 16, 16, 0, 5, 3);
      short[] innerStart = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 4);
      short innerX = innerStart[0];
      short innerY = innerStart[1];
      short[] innerEnd = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 5);
      this.helper.drawFrame(graphics, innerX, innerY, TextUtil.screenWidth - innerX * 2, innerEnd[1] - innerY, 16771517, 16, 16, 0, 5, 3);
      String title;
      // badgeLevels[i][0] == 0 marks a slot with nothing in it: its name is drawn in the normal
      // colour and no description or colon is added.
      if (owner.badgeLevels[subIndex][0] == 0) {
         title = owner.getRankName(subIndex);
      } else {
         title = (new StringBuffer(String.valueOf(owner.getRankName(subIndex)))).append("：").toString();
      }

      String[] titleLines = this.helper.wrapText(title, TextUtil.screenWidth - (innerX + 5) * 2, false, 0, true);
      // Text is clipped to the inner box minus a 5 px margin, so scrolled lines outside it are
      // hidden.
      graphics.setClip(TextUtil.screenWidth / 2 - (innerEnd[0] - innerX) / 2 + 5, innerY + 5, innerEnd[0] - innerX - 10, innerEnd[1] - innerY - 10);
      int boxHeight = innerEnd[1] - innerY;
      int textY = innerY + 5;

      int line;
      for(line = 0; line < boxHeight && line < titleLines.length; ++line) {
         if (owner.badgeLevels[subIndex][0] == 0) {
            // The first line starts one box height below the clip top, so the text enters from the
            // bottom and rises as scrollOffset grows.
            TextUtil.drawText(titleLines[line], TextUtil.screenWidth / 2 - (innerEnd[0] - innerX) / 2 + 5 + 1, innerEnd[1] - innerY - 10 + textY - scrollOffset, graphics, 5912108, 13669736, 20);
         } else {
            TextUtil.drawText(titleLines[line], TextUtil.screenWidth / 2 - (innerEnd[0] - innerX) / 2 + 5 + 1, innerEnd[1] - innerY - 10 + textY - scrollOffset, graphics, 16711680, 13669736, 20);
         }

         textY += this.helper.lineHeight;
      }

      String desc = "";
      if (owner.badgeLevels[subIndex][0] != 0) {
         desc = owner.getRankBonus(subIndex);
      }

      String[] descLines = this.helper.wrapText(desc, TextUtil.screenWidth - (innerX + 5) * 2, false, 0, true);

      for(line = 0; line < boxHeight && line < descLines.length; ++line) {
         TextUtil.drawText(descLines[line], TextUtil.screenWidth / 2 - (innerEnd[0] - innerX) / 2 + 5 + 1, innerEnd[1] - innerY - 10 + textY - scrollOffset, graphics, 5912108, 13669736, 20);
         textY += this.helper.lineHeight;
      }

      String next;
      if (owner.badgeLevels[subIndex][0] == 5) {
         next = "已为最高级";
      } else {
         next = (new StringBuffer("下一级：")).append(owner.getRankNextName(subIndex)).toString();
      }

      String[] nextLines = this.helper.wrapText(next, TextUtil.screenWidth - (innerX + 5) * 2, false, 0, true);
      graphics.setClip(TextUtil.screenWidth / 2 - (innerEnd[0] - innerX) / 2 + 5, innerY + 5, innerEnd[0] - innerX - 10, innerEnd[1] - innerY - 10);

      for(line = 0; line < boxHeight && line < nextLines.length; ++line) {
         TextUtil.drawText(nextLines[line], TextUtil.screenWidth / 2 - (innerEnd[0] - innerX) / 2 + 5 + 1, innerEnd[1] - innerY - 10 + textY - scrollOffset, graphics, 16711680, 13669736, 20);
         textY += this.helper.lineHeight;
      }

      String need = "";
      if (owner.badgeLevels[subIndex][0] != 5) {
         // The requirement and the next bonus are joined with a newline. Both are omitted when [0]
         // is 5.
         need = (new StringBuffer("需要")).append(owner.getAchievement(subIndex)).append("\n").append(owner.getRankNextBonus(subIndex)).toString();
      }

      String[] needLines = this.helper.wrapText(need, TextUtil.screenWidth - (innerX + 5) * 2, false, 0, true);

      for(line = 0; line < boxHeight && line < needLines.length; ++line) {
         TextUtil.drawText(needLines[line], TextUtil.screenWidth / 2 - (innerEnd[0] - innerX) / 2 + 5 + 1, innerEnd[1] - innerY - 10 + textY - scrollOffset, graphics, 5912108, 13669736, 20);
         textY += this.helper.lineHeight;
      }

      // scroll the text upward and wrap around once it has passed
      scrollOffset += 2;
      // The offset restarts once all the text has risen past the box, e.g. 6 lines * 12 px + 80 =
      // 152.
      if (scrollOffset > (titleLines.length + nextLines.length + descLines.length + needLines.length) * this.helper.lineHeight + innerEnd[1] - innerY - 10) {
         scrollOffset = 0;
      }

      short gridLeft = (short)(outerX + 5);
      short gridRight = (short)(outerEndX - 5);
      short gridTop = (short)(outerY + 5);
      short gridBottom = (short)(outerEndY - 5);

      for(int slot = 0; slot < 8; ++slot) {
         // The column is slot mod 4, with slots 4 to 7 on the second row. x is left + width / 8 +
         // column * width / 4, which is the centre of a quarter: width 200, left 10 and slot 5
         // give 10 + 25 + 50 = 85. y uses height / 4 plus row * height / 2.
         short slotX = (short)((gridRight - gridLeft) / 8 + gridLeft + (slot > 3 ? slot - 4 : slot) * (gridRight - gridLeft) / 4);
         short slotY = (short)((gridBottom - gridTop) / 4 + gridTop + (slot > 3 ? 1 : 0) * (gridBottom - gridTop) / 2);
         if (owner.badgeLevels[slot][0] != 0) {
            this.helper.drawSprite(graphics, this.helper.sprites, slotX, slotY, 10, slot, null);
         } else {
            this.helper.drawSprite(graphics, this.helper.sprites, slotX, slotY, 10, 8, null);
         }

         // The active marker (set 5, frame 3) is drawn over the badge or empty icon.
         if (owner.badgeLevels[slot][1] != 0) {
            this.helper.drawSprite(graphics, this.helper.sprites, slotX, slotY, 5, 3, null);
         }
      }

      // The cursor uses the same grid formula, with pageSize as the column and selected as the
      // row.
      short cursorX = (short)((gridRight - gridLeft) / 8 + gridLeft + pageSize * (gridRight - gridLeft) / 4);
      short cursorY = (short)((gridBottom - gridTop) / 4 + gridTop + this.selected * (gridBottom - gridTop) / 2);
      if (cursorX != -1 && cursorY != -1) {
         int offset = owner.stateRegs[0] / 2 % 3 + 1;
         this.helper.drawSprite(graphics, this.helper.sprites, cursorX + offset, cursorY + offset, 5, 2, null);
      }

      short[] arrows = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 1);
      this.drawArrows(graphics, TextUtil.screenWidth - arrows[0], arrows[1], 3);
      owner.dirtyFlags = 0;
   }

   public final void handleKey(int key, int keyState) {
      switch(key) {
      case -7:
         // Closing clears the grid position, subIndex and the static scroll, so the next panel
         // starts at slot 0.
         pageSize = 0;
         this.selected = 0;
         subIndex = 0;
         scrollOffset = 0;
         owner.getStateValue(0, 14, true);
         owner.activeScreens.removeAllElements();
         owner.activeScreens.trimToSize();
         owner.hudHidden = true;
         this.helper.reset();
         break;
      case -6:
      case -5:
      case 53:
         // Only a non-empty slot can be made active. Otherwise the key only triggers reset.
         if (owner.badgeLevels[subIndex][0] != 0) {
            // Slot 7's bonus is removed before the flags change, and stats[3] is clamped to the
            // new stats[5]. It is reapplied below only if slot 7 is the new choice, so choosing
            // slot 7 again removes the bonus and then restores it.
            if (owner.badgeLevels[7][1] == 1) {
               owner.applyBadgeBonus(owner.badgeLevels[7][0], -1);
               if (owner.player.stats[3] > owner.player.stats[5]) {
                  owner.player.stats[3] = owner.player.stats[5];
               }
            }

            for(int slot = 0; slot < 8; ++slot) {
               owner.badgeLevels[slot][1] = 0;
            }

            owner.badgeLevels[subIndex][1] = 1;
            if (owner.badgeLevels[7][1] == 1) {
               owner.applyBadgeBonus(owner.badgeLevels[7][0], 1);
            }
         }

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
         pageSize = (byte)TextUtil.moveSelection(pageSize, 4, key, 5);
         this.selected = (byte)TextUtil.moveSelection(this.selected, 2, key, 6);
         // Every direction key updates both axes before subIndex is derived, e.g. column 2 on row
         // 1 gives slot 6.
         subIndex = (byte)(4 * this.selected + pageSize);
         scrollOffset = 0;
         this.helper.reset();
      }

      // Layout group 5 is used for this panel's anchor lookups after any key.
      focusIndex = 5;
      owner.dirtyFlags |= 1;
   }
}
