/*
 * Draws a character attribute screen and lets the player spend bonus points on three stats. paint
 * lays out framed rows at positions that helper.anchorPoint reads from panelLayout, with row
 * indexes paired as start and end corners, and fills each row with an icon and a value from
 * owner.player. It then draws a bouncing cursor on the box chosen by selected. handleKey moves
 * selected, spends bonus points or empties owner.activeScreens. It then sets bit 1 of
 * owner.dirtyFlags, which paint clears to 0 once drawn, and resets focusIndex to 0, which paint
 * passes to every layout lookup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AttributePanel extends BaseMenu {
   public AttributePanel(GameWorld2 world) {
      super(world);
      // helper holds world.game, and every layout lookup, frame and sprite in this panel goes
      // through it.
      this.helper = world.game;
   }

   public final void paint(Graphics graphics, int tick) {
      this.drawPanel(graphics, focusIndex, 0);
      // anchorPoint is called with a row index (2, 3, 4, ...) and its first two shorts are used as
      // an x,y anchor; rows come in start/end pairs, so 2 and 3 bound the outer frame.
      short[] outerStart = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 2);
      short outerX = outerStart[0];
      short outerY = outerStart[1];
      short[] outerEnd = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 3);
      // The width is screenWidth minus twice the left x, so the frame is centred with equal
      // margins; the height comes from the end row's y minus the start row's y.
      this.helper.drawFrame(graphics, outerX, outerY, TextUtil.screenWidth - outerX * 2, outerEnd[1] - outerY, 16771517, 16, 16, 0, 5, 3);
      short[] innerStart = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 4);
      short innerX = innerStart[0];
      short innerY = innerStart[1];
      short[] innerEnd = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 5);
      this.helper.drawFrame(graphics, innerX, innerY, TextUtil.screenWidth - innerX * 2, innerEnd[1] - innerY, 16771517, 16, 16, 0, 5, 3);
      short[] levelRow = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 6);
      this.helper.drawSprite(graphics, this.helper.sprites, levelRow[0] + 5, levelRow[1] + 3, 16, 0, null);
      // Row 6 shows player.state[5] as plain text, 32 px to the right of where its icon starts.
      this.drawLabel(graphics, levelRow[0] + 37, levelRow[1] + 5, (new StringBuffer()).append(owner.player.state[5]).toString());
      short[] slotRow = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 7);
      this.helper.drawSprite(graphics, this.helper.sprites, slotRow[0] + 5, slotRow[1] + 3, 16, 1, null);
      // Set to 1 once any slot has its flag at [1] equal to 1, so that the empty icon is drawn
      // only when no slot matched by the final iteration.
      int equipped = 0;

      // All eight slots are scanned; if several have badgeLevels[slot][1] == 1, each is drawn at
      // the same spot and the last one ends up on top.
      for(int slot = 0; slot < 8; ++slot) {
         if (owner.badgeLevels[slot][1] == 1) {
            this.helper.drawSprite(graphics, this.helper.sprites, slotRow[0] + 48, slotRow[1] + 10, 10, slot, null);
            equipped = 1;
         }

         // nothing equipped: draw the empty slot icon
         if (slot == 7 && equipped == 0) {
            this.helper.drawSprite(graphics, this.helper.sprites, slotRow[0] + 48, slotRow[1] + 10, 10, 8, null);
         }
      }

      short[] hpRow = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 8);
      this.helper.drawSprite(graphics, this.helper.sprites, hpRow[0] + 5, hpRow[1] + 3, 16, 2, null);
      // The clamp is written back to player.stats[3], so painting also corrects the stored value;
      // e.g. 130/120 becomes 120/120 before it is shown.
      if (owner.player.stats[3] > owner.player.stats[5]) {
         owner.player.stats[3] = owner.player.stats[5];
      }

      this.drawLabel(graphics, hpRow[0] + 37, hpRow[1] + 5, (new StringBuffer()).append(owner.player.stats[3]).append("/").append(owner.player.stats[5]).toString());
      short[] energyRow = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 9);
      this.helper.drawSprite(graphics, this.helper.sprites, energyRow[0] + 5, energyRow[1] + 3, 16, 3, null);
      // settings[0] chooses only the maximum shown: 0 gives "/100", any other value gives "/200".
      // stats[20] itself is printed without a cap.
      if (owner.game.settings[0] == 0) {
         this.drawLabel(graphics, energyRow[0] + 37, energyRow[1] + 5, (new StringBuffer()).append(owner.player.stats[20]).append("/100").toString());
      } else {
         this.drawLabel(graphics, energyRow[0] + 37, energyRow[1] + 5, (new StringBuffer()).append(owner.player.stats[20]).append("/200").toString());
      }

      // Rows 10 to 19 pair into five boxes whose width is end x minus start x, unlike the centred
      // frames above.
      short[] box = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 10);
      short boxX = box[0];
      short boxY = box[1];
      short[] boxEnd = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 11);
      this.helper.drawFrame(graphics, boxX, boxY, boxEnd[0] - boxX, boxEnd[1] - boxY, 16579056, 16, 16, 0, 5, 2);
      this.helper.drawSprite(graphics, this.helper.sprites, boxX + 5, boxY + 3, 16, 4, null);
      // The value shown is capped at 255, the same limit handleKey enforces. The plus sprite (set
      // 6, frame 12) appears only while points remain and this stat is below the cap.
      this.drawLabel(graphics, boxX + 37, boxY + 5, (new StringBuffer()).append(Math.min(owner.player.stats[7], 255)).toString());
      if (owner.player.bonusPoints > 0 && owner.player.stats[7] < 255) {
         this.helper.drawSprite(graphics, this.helper.sprites, boxX + 55, boxY + 5, 6, 12, null);
      }

      box = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 12);
      boxX = box[0];
      boxY = box[1];
      boxEnd = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 13);
      this.helper.drawFrame(graphics, boxX, boxY, boxEnd[0] - boxX, boxEnd[1] - boxY, 16579056, 16, 16, 0, 5, 2);
      this.helper.drawSprite(graphics, this.helper.sprites, boxX + 5, boxY + 3, 16, 5, null);
      this.drawLabel(graphics, boxX + 37, boxY + 5, (new StringBuffer()).append(Math.min(owner.player.stats[8], 255)).toString());
      if (owner.player.bonusPoints > 0 && owner.player.stats[8] < 255) {
         this.helper.drawSprite(graphics, this.helper.sprites, boxX + 55, boxY + 5, 6, 12, null);
      }

      box = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 14);
      boxX = box[0];
      boxY = box[1];
      boxEnd = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 15);
      this.helper.drawFrame(graphics, boxX, boxY, boxEnd[0] - boxX, boxEnd[1] - boxY, 16579056, 16, 16, 0, 5, 2);
      this.helper.drawSprite(graphics, this.helper.sprites, boxX + 5, boxY + 3, 16, 6, null);
      this.drawLabel(graphics, boxX + 37, boxY + 5, (new StringBuffer()).append(Math.min(owner.player.stats[9], 255)).toString());
      if (owner.player.bonusPoints > 0 && owner.player.stats[9] < 255) {
         this.helper.drawSprite(graphics, this.helper.sprites, boxX + 55, boxY + 5, 6, 12, null);
      }

      // The bonus point count is placed under the third box, using the end corner of rows 14 and
      // 15. It must stay before box is reassigned to row 16.
      this.helper.drawSprite(graphics, this.helper.sprites, boxX + 5, boxEnd[1] + 3, 16, 7, null);
      this.drawLabel(graphics, boxX + 47, boxEnd[1] + 5, (new StringBuffer()).append(owner.player.bonusPoints).toString());
      box = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 16);
      boxX = box[0];
      boxY = box[1];
      boxEnd = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 17);
      this.helper.drawFrame(graphics, boxX, boxY, boxEnd[0] - boxX, boxEnd[1] - boxY, 16579056, 16, 16, 0, 5, 2);
      this.helper.drawSprite(graphics, this.helper.sprites, boxX + 5, boxY + 3, 16, 8, null);
      // Derived value with integer division: stats[21] + stats[7] / 2, e.g. 10 + 25 / 2 = 22.
      this.drawLabel(graphics, boxX + 37, boxY + 5, (new StringBuffer()).append(owner.player.stats[21] + owner.player.stats[7] / 2).toString());
      box = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 18);
      boxX = box[0];
      boxY = box[1];
      boxEnd = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 19);
      this.helper.drawFrame(graphics, boxX, boxY, boxEnd[0] - boxX, boxEnd[1] - boxY, 16579056, 16, 16, 0, 5, 2);
      this.helper.drawSprite(graphics, this.helper.sprites, boxX + 5, boxY + 3, 16, 9, null);
      // stats[12] + stats[8] / 2 + stats[9], e.g. 8 + 15 / 2 + 6 = 21.
      this.drawLabel(graphics, boxX + 37, boxY + 5, (new StringBuffer()).append(owner.player.stats[12] + owner.player.stats[8] / 2 + owner.player.stats[9]).toString());
      box = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 20);
      boxX = box[0];
      boxY = box[1];
      boxEnd = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 21);
      this.helper.drawFrame(graphics, boxX, boxY, boxEnd[0] - boxX, boxEnd[1] - boxY, 16579056, 16, 16, 0, 5, 2);
      this.helper.drawSprite(graphics, this.helper.sprites, boxX + 5, boxY + 3, 16, 10, null);
      int skillBonus = 0;
      // A bonus applies only when statusTable[0][4] is a positive multiple of 3: 3 gives (1 + 1) *
      // 5 = 10, 6 gives 15, and 4 or 0 give 0.
      if (owner.player.statusTable[0][4] % 3 == 0 && owner.player.statusTable[0][4] > 0) {
         skillBonus = (owner.player.statusTable[0][4] / 3 + 1) * 5;
      }

      // Percentage: critChance + stats[8]/20 + buffTimers[0] + skillBonus; e.g. 5 + 40/20 + 0 + 15
      // = 22%.
      this.drawLabel(graphics, boxX + 37, boxY + 5, (new StringBuffer(String.valueOf(owner.player.critChance + owner.player.stats[8] / 20 + owner.player.buffTimers[0] + skillBonus))).append("%").toString());
      // Row selected * 2 + 11 is the end corner of a stat box: 0 gives row 11, 1 gives 13, 2 gives
      // 15. The cursor therefore sits 12 px up and left of the chosen box's bottom-right corner.
      short[] cursor = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, this.selected * 2 + 11);
      int cursorX = cursor[0] - 12;
      int cursorY = cursor[1] - 12;
      if (cursorX != -1 && cursorY != -1) {
         // The offset cycles 1, 2, 3 and changes every two counts of stateRegs[0]: 0 and 1 give 1,
         // 2 and 3 give 2, 4 and 5 give 3, and 6 gives 1 again.
         int offset = owner.stateRegs[0] / 2 % 3 + 1;
         this.helper.drawSprite(graphics, this.helper.sprites, cursorX + offset, cursorY + offset, 5, 2, null);
      }

      short[] arrows = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 1);
      // The hint is placed by mirroring row 1's x from the right edge of the screen.
      this.drawArrows(graphics, TextUtil.screenWidth - arrows[0], arrows[1], 3);
      owner.dirtyFlags = 0;
   }

   /**
    * Every label on this panel goes through owner.game.drawText with the same fixed style
    * arguments, 6 and 5.
    */
   public final void drawLabel(Graphics graphics, int x, int y, String text) {
      owner.game.drawText(graphics, x, y, text, false, null, 6, 5);
   }

   public final void handleKey(int key, int keyState) {
      switch(key) {
      // This branch calls getStateValue(0, 14, true), empties and trims the screen stack and sets
      // hudHidden, so this panel is no longer among the active screens.
      case -7:
         owner.getStateValue(0, 14, true);
         owner.activeScreens.removeAllElements();
         owner.activeScreens.trimToSize();
         owner.hudHidden = true;
         this.helper.reset();
         break;
      case -6:
      case -5:
      // 53 is the MIDP code for the 5 key. A press spends at most one point, and only on a stat
      // still below 255; if no points are left, nothing changes.
      case 53:
         if (owner.player.bonusPoints > 0) {
            switch(this.selected) {
            case 0:
               if (owner.player.stats[7] < 255) {
                  ++owner.player.stats[7];
                  --owner.player.bonusPoints;
               }
               break;
            case 1:
               if (owner.player.stats[8] < 255) {
                  ++owner.player.stats[8];
                  --owner.player.bonusPoints;
               }
               break;
            case 2:
               if (owner.player.stats[9] < 255) {
                  ++owner.player.stats[9];
                  --owner.player.bonusPoints;
                  // The third stat also raises stats[5] by 3, which is the maximum that paint
                  // clamps stats[3] to.
                  owner.player.stats[5] += 3;
               }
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
         // selected moves among 3 entries, matching the three boxes that the cursor row formula in
         // paint covers.
         this.selected = (byte)TextUtil.moveSelection(this.selected, 3, key, 2);
         this.helper.reset();
      }

      // After any key, paint goes back to layout group 0 and a repaint is requested.
      focusIndex = 0;
      owner.dirtyFlags |= 1;
   }
}
