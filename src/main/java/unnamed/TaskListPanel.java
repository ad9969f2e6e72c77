/*
 * Shows quests whose questProgress[task][0] is 1 or 2, one at a time as wrapped, scrollable text,
 * or shows a single quest offered for acceptance. The constructor counts eligible quests into
 * pageSize and sizes the text area, then reloadTask chooses the task from owner.lastSelect.
 * wrapTaskText splits texts[10 + task] into labels, and paint draws pageLines of them starting at
 * subIndex. handleKey pages between quests, scrolls subIndex, or accepts or declines the offered
 * quest by writing questProgress[task][0] and setting lastSelect back to -1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 任务列表面板 - 显示当前可接受的任务列表
 */
public final class TaskListPanel extends BaseMenu {
   public TaskListPanel(GameWorld2 world) {
      super(world);
      this.helper = world.game;
      // pageLines is how many text lines fit between layout rows 2 and 3 after 8 px of padding; textWidth
      // is the usable text width.
      this.pageLines = (short)((this.pickSpan(focusIndex, 2, focusIndex, 3, true) - 8) / this.helper.lineHeight);
      short[] start = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 2);
      this.textWidth = (short)(TextUtil.screenWidth - start[0] * 2 - 10);
      
      // 统计可显示的任务数
      for(int task = 0; task < owner.questProgress.length; ++task) {
         if(owner.questProgress[task][0] == 1 || owner.questProgress[task][0] == 2) {
            // pageSize is counted only here, so it is the range for left and right paging. A quest
            // whose status changes later is not reflected until a new panel is built.
            ++this.pageSize;
         }
      }
      this.reloadTask();
   }

   public final void reloadTask() {
      // modeFlag of -1 means browsing the task list; any other value shows that one task for
      // accepting or declining.
      modeFlag = owner.lastSelect;
      // In browse mode the first eligible quest is shown. If there is none, labels is left
      // untouched, and while it is null paint shows dialogLines[98] instead.
      if(modeFlag == -1) {
         for(int task = 0; task < owner.questProgress.length; ++task) {
            if(owner.questProgress[task][0] == 1 || owner.questProgress[task][0] == 2) {
               this.itemCount = (short)task;
               this.wrapTaskText(this.itemCount, this.textWidth);
               return;
            }
         }
      } else {
         // These values are recomputed the same way as in the constructor before the offered task
         // is wrapped.
         this.pageLines = (short)((this.pickSpan(focusIndex, 2, focusIndex, 3, true) - 8) / this.helper.lineHeight);
         short[] start = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 2);
         this.textWidth = (short)(TextUtil.screenWidth - start[0] * 2 - 10);
         this.wrapTaskText(modeFlag, this.textWidth);
      }
   }

   public final void paint(Graphics graphics, int tick) {
      this.drawPanel(graphics, focusIndex, 0);
      short[] start = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 2);
      short left = start[0];
      short top = start[1];
      short[] end = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 3);
      this.helper.drawFrame(graphics, left, top, TextUtil.screenWidth - left * 2, end[1] - top, 16771517, 16, 16, 0, 5, 3);
      byte lineHeight = this.helper.lineHeight;
      short visibleLines = this.pageLines;
      int textY = top + 4;
      // 绘制任务标题或提示信息
      if(this.labels != null) {
         // At most pageLines lines are drawn, starting at subIndex, and drawing stops early when
         // labels runs out.
         for(int line = 0; line < visibleLines; ++line) {
            int index = line + this.subIndex;
            if(index >= this.labels.length) {
               break;
            }
            TextUtil.drawText(this.labels[index], left + 5, textY, graphics, 5912108, 13669736, 20);
            textY += lineHeight;
         }
      } else {
         // The fallback message is centred horizontally by its font width and vertically within
         // the frame.
         TextUtil.drawText(owner.dialogLines[98], TextUtil.screenWidth / 2 - this.helper.font.stringWidth(owner.dialogLines[98]) / 2, textY + (end[1] - top) / 2 - this.helper.font.getHeight() / 2, graphics, 5912108, 13669736, 20);
      }
      // 上下箭头
      if(this.subIndex > 0) {
         this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth / 2 - 4, top - 7, 4, 2, null);
      }
      if(this.labels != null && this.subIndex + visibleLines < this.labels.length) {
         this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth / 2 - 4, end[1], 4, 3, null);
      }
      // 左右箭头
      if(modeFlag == -1) {
         // The side arrows bounce outward by 1 to 3 px, using the same stateRegs[0] cycle as the
         // cursors elsewhere.
         int offset = owner.stateRegs[0] / 2 % 3 + 1;
         this.helper.drawSprite(graphics, this.helper.arrowImages, left - offset, (end[1] + top) / 2, 4, 0, null);
         this.helper.drawSprite(graphics, this.helper.arrowImages, TextUtil.screenWidth - left + offset, (end[1] + top) / 2, 4, 1, null);
         short[] arrows = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 1);
         this.drawArrows(graphics, TextUtil.screenWidth - arrows[0], arrows[1], 2);
      } else {
         short[] arrows = this.helper.anchorPoint(null, this.helper.panelLayout, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, focusIndex, 1);
         this.drawArrows(graphics, TextUtil.screenWidth - arrows[0], arrows[1], 3);
      }

      owner.dirtyFlags = 0;
   }

   public final void handleKey(int key, int keyState) {
      switch(key) {
      case -7:
         // 取消/关闭
         if(modeFlag != -1) {
            // 查看特定任务时，取消任务
            owner.questProgress[modeFlag][0] = 0;
            owner.lastSelect = -1;
            this.close();
            // Returning here skips the focusIndex and dirtyFlags updates at the end of handleKey,
            // because the panel has already closed.
            MessageBox.getInstance(owner).show("任务未接受！", null, 2);
            return;
         } else {
            this.subIndex = 0;
            owner.lastSelect = -1;
            owner.getStateValue(0, 14, true);
            owner.activeScreens.removeAllElements();
            owner.activeScreens.trimToSize();
            owner.hudHidden = true;
            this.helper.reset();
         }
         break;
      case -6:
      case -5:
      case 53:
         // 确定键 - 接受任务
         if(modeFlag != -1) {
            // Accepting sets the status to 1, records the task in lastTarget and pushes a
            // MapScreen. It returns with focusIndex 4 instead of the 3 set for other keys.
            owner.questProgress[modeFlag][0] = 1;
            owner.lastSelect = -1;
            this.close();
            owner.lastTarget = modeFlag;
            owner.activeScreens.addElement(new MapScreen(owner));
            owner.getStateValue(0, 10, true);
            focusIndex = 4;
            return;
         }
         this.helper.reset();
         break;
      case -4:
      case -3:
      case 52:
      case 54:
         // 左右键 - 切换任务
         if(modeFlag == -1) {
            this.subIndex = 0;
            // pageIndex wraps within pageSize, and the loop picks the pageIndex-th eligible quest.
            // For example, statuses [0, 1, 0, 2] with pageIndex 1 select task 3.
            this.pageIndex = (byte)TextUtil.moveSelection(this.pageIndex, this.pageSize, key, 1);
            byte position = 0;
            for(int task = 0; task < owner.questProgress.length; ++task) {
               if(owner.questProgress[task][0] == 1 || owner.questProgress[task][0] == 2) {
                  if(position == this.pageIndex) {
                     this.itemCount = (short)task;
                     this.wrapTaskText(this.itemCount, this.textWidth);
                     break;
                  }
                  ++position;
               }
            }
         }
         this.helper.reset();
         break;
      case -2:
      case -1:
      case 50:
      case 56:
         // 上下键 - 滚动文本
         if(this.labels != null) {
            // The range labels.length - pageLines + 1 lets the top line move until the last page is
            // full.
            this.subIndex = (byte)TextUtil.moveSelection(this.subIndex, this.labels.length - this.pageLines + 1, key, 2);
         }
         this.helper.reset();
      }

      // Layout group 3 is used for this panel's anchor lookups after any key that falls through.
      focusIndex = 3;
      owner.dirtyFlags |= 1;
   }

   public final void wrapTaskText(int task, int width) {
      Vector lines = new Vector();
      // flags is reused to hold the quest text split at '\n'. Each part is wrapped separately, so
      // a newline always starts a new line.
      this.flags = TextUtil.split(this.helper.texts[10 + task], '\n');

      for(int part = 0; part < this.flags.length; ++part) {
         // Only the third text part (index 2) gets a progress suffix; questProgress[task][1] chooses
         // how current progress is computed, and [3] is the target.
         if(part == 2 && owner.questProgress[task][1] != 0) {
            if(owner.questProgress[task][1] == 1) {
               // Type 1 counts item questProgress[task][2] + itemBase and caps it at the target,
               // e.g. 7 owned with a target of 5 shows "5/5". Type 3 counts with the flags set to
               // true and is not capped. Other types print the stored progress in [4].
               this.flags[part] = this.flags[part] + "   " + Math.min(owner.getItemCount(owner.questProgress[task][2] + owner.player.itemBase, false, false), owner.questProgress[task][3]) + "/" + owner.questProgress[task][3];
            } else if(owner.questProgress[task][1] == 3) {
               this.flags[part] = this.flags[part] + "   " + owner.getItemCount(owner.questProgress[task][2], true, true) + "/" + owner.questProgress[task][3];
            } else {
               this.flags[part] = this.flags[part] + "   " + owner.questProgress[task][4] + "/" + owner.questProgress[task][3];
            }
         }

         String[] wrapped = owner.game.wrapText(this.flags[part], width, false, 0, true);
         for(int line = 0; line < wrapped.length; ++line) {
            lines.addElement(wrapped[line]);
         }
      }

      // The lines are copied into a fresh array so that paint can index them directly.
      this.labels = new String[lines.size()];

      for(int line = 0; line < lines.size(); ++line) {
         this.labels[line] = (String)lines.elementAt(line);
      }

      lines.removeAllElements();
   }
}
