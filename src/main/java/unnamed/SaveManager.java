/*
 * Persists game data in the device record store and runs a two-slot save and load menu. save() and
 * load() handle a global record in the store named by storeName: the sound flag, both slot names,
 * two settings arrays, potionUses, and a per-slot summary of level and stage. saveSlot() and
 * loadSlot() write and read the full game state in a separate store per slot, named storeName
 * followed by the slot number. runMenu() is a blocking key loop that switches core.mode while it
 * runs, and draw() paints the two slot boxes from slotNames, slotLevels and slotStages. The static
 * slotNames array and the saving flag are shared between the menu loop and drawing, and a slot
 * counts as empty when its name equals dialogLines[81].
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 全局数据与两个存档位的读写, 以及存档/读档菜单
 */
public final class SaveManager {

    /**
     * Base store name. The global record uses it as is, and slot N uses it with N appended, so
     * slot 1 is stored under "game1" and slot 2 under "game2".
     */
    public String storeName = "game";
    /**
     * Static, so every instance shares the same two names; index i belongs to slot i + 1. An entry
     * equal to dialogLines[81] marks an empty slot; otherwise it holds dialogLines[82 + i], set
     * after a successful save of that slot.
     */
    public static String[] slotNames = new String[2];
    /**
     * Index of the highlighted slot, used directly to index slotNames, slotLevels and slotStages,
     * so it must stay 0 or 1. Every menu exit that restores the mode also sets it back to 0.
     */
    public int selected;
    /**
     * Shrinks the gap between the two lines drawn by drawSeparator; draw() only shows the footer
     * text while it is 0.
     */
    public byte lineOffset;
    public GameWorld2 session;
    public TextUtil core;
    /**
     * 正在保存存档
     */
    public boolean saving = false;

    /**
     * core is taken from world.game once here, while saveSlot() and loadSlot() also reach
     * session.game directly for experience; both name the same object as long as the world's field
     * is not replaced.
     */
    public SaveManager(GameWorld2 world) {
        this.session = world;
        this.core = world.game;
        this.lineOffset = 0;
        this.selected = 0;
    }

    /**
     * Marks both slots empty by giving them the empty-slot text; nothing reaches the record store
     * until save() runs.
     */
    public final void resetSlotNames() {
        slotNames[0] = this.session.dialogLines[81];
        slotNames[1] = this.session.dialogLines[81];
    }

    /**
     * 写入主存档
     * @return 写入结果
     */
    public final boolean save() {
        DataOutputStream os = null;
        ByteArrayOutputStream baos = null;
        boolean result = false;

        // The whole record is built in memory first, so the store is only opened once the bytes
        // are complete.
        baos = new ByteArrayOutputStream();
        os = new DataOutputStream(baos);

        try {
            try {
                // Field order here is the record layout load() reads back: sound flag, two UTF
                // slot names, smsCounts, settings, potionUses, slotLevels, slotStages.
                os.writeBoolean(this.core.soundOn);

                os.writeUTF(slotNames[0]);

                os.writeUTF(slotNames[1]);

                // Each array is written as a one-byte length followed by its bytes. load() reads
                // the length with the signed readByte, so each of these arrays must hold at most
                // 127 entries.
                os.writeByte(this.core.smsCounts.length);
                os.write(this.core.smsCounts);

                os.writeByte(this.core.settings.length);
                os.write(this.core.settings);

                os.writeShort(this.session.potionUses);

                os.writeByte(this.session.slotLevels.length);
                os.write(this.session.slotLevels);

                os.writeByte(this.session.slotStages.length);
                os.write(this.session.slotStages);

                //删除原先的存储
                RecordStore.deleteRecordStore(this.storeName);
            } catch (Exception e) {
            }

            // The inner catch also covers deleteRecordStore, which throws when the store does not
            // exist yet, as on the very first save; execution still reaches this point and the
            // record is written.
            os.close();

            //写入数据
            byte[] data = baos.toByteArray();

            // Opening with the create flag set recreates the store just deleted, so the new data
            // becomes its only record, normally with ID 1.
            RecordStore st = RecordStore.openRecordStore(this.storeName, true);

            try {
                st.addRecord(data, 0, data.length);
            } finally {
                //关闭数据库
                st.closeRecordStore();
            }


            // Reached only if opening the store and adding the record both succeeded. An exception
            // from either step goes to the outer catch, and false is returned.
            result = true;

        } catch (Exception ioe) {
            result = false;
        }

        return result;
    }

    /**
     * 读取主存档
     */
    public final void load() {
        DataInputStream is = null;
        ByteArrayInputStream bais = null;

        try {

            // With the create flag set, a missing store is created empty. The loop below then runs
            // zero times, and every field keeps its current value.
            RecordStore st = RecordStore.openRecordStore(this.storeName, true);

            // Record IDs start at 1 and run up to getNextRecordID() - 1, and deleted or empty IDs
            // are skipped. Every readable record is parsed, so with several records the last one
            // wins.
            for (int record = 1; record < st.getNextRecordID(); ++record) {
                if (st.getRecordSize(record) <= 0) {
                    continue;
                }

                byte[] data = st.getRecord(record);

                if (data == null) {
                    continue;
                }

                bais = new ByteArrayInputStream(data, 0, data.length);
                is = new DataInputStream(bais);

                try {

                    this.core.soundOn = is.readBoolean();

                    slotNames[0] = is.readUTF();

                    slotNames[1] = is.readUTF();

                    // A length byte above 127 comes back negative and makes the allocation throw.
                    // The inner catch then leaves this and every later field with its previous
                    // value, while the fields already read stay replaced.
                    byte length = is.readByte();
                    this.core.smsCounts = new byte[length];
                    is.read(this.core.smsCounts);

                    length = is.readByte();
                    this.core.settings = new byte[length];

                    is.read(this.core.settings);


                    this.session.potionUses = is.readShort();

                    length = is.readByte();
                    this.session.slotLevels = new byte[length];
                    is.read(this.session.slotLevels);

                    length = is.readByte();
                    this.session.slotStages = new byte[length];
                    is.read(this.session.slotStages);

                } catch (Exception e) {
                }

                is.close();

            }
            //关闭数据库
            st.closeRecordStore();


        } catch (Exception e) {
        }

        return;
    }

    /**
     * 运行存档读档菜单
     * @param save 保存为<code>true</code>;载入为<code>false</code>
     */
    public final byte runMenu(boolean save) {
        // confirmed carries the player's answer from a confirm box into the branch that does the
        // actual save or load. When saving to an empty slot, it is set to true directly.
        boolean confirmed = false;
        // The caller's mode is kept so the exit paths can restore it; mode 5 is in force while the
        // menu runs.
        byte oldMode = this.core.mode;

        this.core.mode = 5;

        this.core.repaint();

        // Blocks the caller until a slot is saved, loaded or the menu is left. Each pass polls one
        // key, then refreshes and sleeps 50 ms, so passes with no key still keep the screen
        // updated.
        while (true) {
            int key = 0;

            if ((key = this.core.pollKey()) != 0) {
                switch (key) {
                    case 50:
                    case 56:
                    case -1:
                    case -2:

                        // These four key codes move the highlight between the two slots via
                        // TextUtil.moveSelection, with both the item count and the last argument
                        // set to 2, followed by a repaint.
                        this.selected = TextUtil.moveSelection(this.selected, 2, key, 2);
                        this.core.repaint();
                        break;
                    // These three key codes act on the highlighted slot, saving or loading
                    // depending on the save argument.
                    case -5:
                    case 53:
                    case -6:
                        if (save) {
                            // Overwriting an occupied slot asks for confirmation first. saving is
                            // raised before the box so draw() can show the saving text, and it is
                            // dropped again if the player declines, which keeps the loop running.
                            if (!slotNames[this.selected].equals(this.session.dialogLines[81])) {
                                this.saving = true;
                                confirmed = MessageBox.getInstance(this.session).confirm(this.core.getText(4, 6), 3);
                                if (!confirmed) {
                                    this.saving = false;
                                }
                            } else {
                                // An empty slot is written without asking.
                                confirmed = true;
                                this.saving = true;
                            }
                            if (confirmed) {
                                // saveSlot() also stores this slot's level and stage in
                                // slotLevels/slotStages. save() must come after it and after the slot
                                // name changes, so that the slot summary persists in the global
                                // store.
                                if (!(this.saveSlot(this.selected + 1))) {
                                    this.saving = false;
                                    MessageBox.getInstance(this.session).show(this.core.getText(4, 5), null, 3);
                                } else {
                                    this.saving = false;
                                    MessageBox.getInstance(this.session).show(this.core.getText(this.core.texts[4], 4), null, 3);
                                    // Only a successful save renames the slot, to dialogLines[82]
                                    // for slot 1 or dialogLines[83] for slot 2, and then rewrites
                                    // the global record so the new name survives a restart. A
                                    // failed save leaves the name and global record untouched.
                                    slotNames[this.selected] = this.session.dialogLines[82 + this.selected];
                                    this.save();
                                }
                                this.core.mode = oldMode;
                                this.core.repaint();
                                // Both save outcomes leave the same way: the mode is restored,
                                // dirtyFlags is set to 127, the selection is reset, and 2 is
                                // returned whether or not the save succeeded.
                                this.session.dirtyFlags = 127;
                                this.selected = 0;
                                return 2;
                            }
                        } else {
                            // Loading is offered only for occupied slots. An empty one shows a
                            // message, and the break keeps the menu open for another choice.
                            if (!slotNames[this.selected].equals(this.session.dialogLines[81])) {
                                confirmed = MessageBox.getInstance(this.session).confirm(this.core.getText(4, 8), 3);
                            } else {
                                MessageBox.getInstance(this.session).show(this.core.getText(this.core.texts[4], 10), null, 3);
                                break;
                            }

                            if (confirmed) {
                                // outcome is 1 for a successful load, and becomes 2 only when the
                                // load fails while the menu was opened from mode 100.
                                byte outcome = 1;

                                // loading stays true for the whole of loadSlot(), which resets the
                                // scene and pauses the session before reading anything.
                                this.core.loading = true;
                                if (!(this.loadSlot(this.selected + 1))) {

                                    // After a failed load from mode 100, a message is shown and
                                    // the normal exit below runs. From any other mode, the method
                                    // returns 1 at once with needsRedraw set, skipping the mode
                                    // restore, the loading reset, the dirtyFlags update and the
                                    // selection reset.
                                    if (oldMode == 100) {
                                        MessageBox.getInstance(this.session).show(this.core.getText(this.core.texts[4], 2), null, 3);
                                        outcome = 2;
                                    } else {
                                        this.session.needsRedraw = true;
                                        return 1;
                                    }
                                }
                                this.core.loading = false;

                                this.core.mode = oldMode;
                                this.core.repaint();
                                this.session.dirtyFlags = 127;
                                this.selected = 0;
                                return outcome;
                            }
                        }
                        break;
                    // The cancel key leaves without saving or loading; the selection, mode and
                    // dirtyFlags are reset as on the other exits, and 0 is returned.
                    case -7:


                        this.selected = 0;
                        this.core.mode = oldMode;
                        this.core.repaint();

                        this.session.dirtyFlags = 127;

                        return 0;
                }
            }
            this.core.refresh();
            this.core.sleep(50);
        }
    }

    /**
     * Paints the full menu: a filled background, two 120 by 50 slot frames stacked around the
     * vertical centre, each slot's summary or the empty-slot text, a footer hint and the soft-key
     * labels. The highlighted slot's frame and text use colour 16777215; the other slot uses
     * 7829367.
     */
    public final void draw(Graphics g) {
        final short screenW = TextUtil.screenWidth;

        final short screenH = TextUtil.screenHeight;

        g.setColor(2296324);
        g.fillRect(0, 0, screenW, screenH);

        int topX, topY, boxWidth, boxHeight;

        final short[] bottomPos = new short[2];

        // On a 240 by 320 screen, the top frame lands at (60, 100) and the bottom one at (60,
        // 170). The top frame ends at half height minus 10, which leaves a 20-pixel gap between
        // them.
        boxWidth = 120;
        boxHeight = 50;

        topX = (short) ((TextUtil.screenWidth - 120) / 2);
        topY = (short) (TextUtil.screenHeight / 2 - 60);
        bottomPos[0] = (short) ((TextUtil.screenWidth - 120) / 2);
        bottomPos[1] = (short) (TextUtil.screenHeight / 2 + 10);


        if (this.selected == 0) {
            g.setColor(7829367);
            g.drawRect(bottomPos[0], bottomPos[1], boxWidth, boxHeight);
            g.setColor(16777215);
            g.drawRect(topX, topY, boxWidth, boxHeight);
        } else {
            g.setColor(7829367);
            g.drawRect(topX, topY, boxWidth, boxHeight);
            g.setColor(16777215);
            g.drawRect(bottomPos[0], bottomPos[1], boxWidth, boxHeight);
        }
        // An occupied slot shows the level from slotLevels and the stage name looked up from
        // slotStages in text group 7. An empty slot shows the empty-slot text centred instead.
        if (!slotNames[0].equals(this.session.dialogLines[81])) {
            String levelText = this.session.slotLevels[0] + "";
            String locationText = this.core.getText(this.core.texts[7],
                    this.session.slotStages[0]);
            // gap splits the height left after two text lines into three equal parts: above,
            // between and below. With a 16-pixel font, gap is (50 - 32) / 3 = 6, so the level line
            // starts 6 pixels into the frame and the stage line starts at 6 * 2 + 16 = 28.
            int gap = (boxHeight - this.core.font.getHeight() * 2) / 3;

            if (this.selected == 0) {
                g.setColor(16777215);
                g.drawString("等级" + levelText,
                        topX + boxWidth / 2 - this.core.font.stringWidth("等级" + levelText) / 2,
                        topY + gap, 0);
                g.drawString(locationText,
                        topX + boxWidth / 2 - this.core.font.stringWidth(locationText) / 2,
                        topY + gap * 2 + this.core.font.getHeight(), 0);
            } else {
                g.setColor(7829367);
                g.drawString("等级" + levelText,
                        topX + boxWidth / 2 - this.core.font.stringWidth("等级" + levelText) / 2,
                        topY + gap, 0);
                g.drawString(locationText,
                        topX + boxWidth / 2 - this.core.font.stringWidth(locationText) / 2,
                        topY + gap * 2 + this.core.font.getHeight(), 0);
            }
        } else {
            if (this.selected == 0) {
                g.setColor(16777215);

                g.drawString(this.session.dialogLines[81],
                        topX + boxWidth / 2 - this.core.font.stringWidth(this.session.dialogLines[81]) / 2,
                        topY + boxHeight / 2 - this.core.font.getHeight() / 2, 0);
            } else {
                g.setColor(7829367);

                g.drawString(this.session.dialogLines[81],
                        topX + boxWidth / 2 - this.core.font.stringWidth(this.session.dialogLines[81]) / 2,
                        topY + boxHeight / 2 - this.core.font.getHeight() / 2, 0);
            }
        }

        // The bottom slot mirrors the top one, with the colours swapped, because it is highlighted
        // when selected is 1.
        if (!slotNames[1].equals(this.session.dialogLines[81])) {
            String levelText = this.session.slotLevels[1] + "";
            String locationText = this.core.getText(this.core.texts[7],
                    this.session.slotStages[1]);
            int gap = (boxHeight - this.core.font.getHeight() * 2) / 3;

            if (this.selected == 0) {
                g.setColor(7829367);
                g.drawString("等级" + levelText,
                        bottomPos[0] + boxWidth / 2 - this.core.font.stringWidth("等级" + levelText) / 2,
                        bottomPos[1] + gap, 0);
                g.drawString(locationText,
                        bottomPos[0] + boxWidth / 2 - this.core.font.stringWidth(locationText) / 2,
                        bottomPos[1] + gap * 2 + this.core.font.getHeight(), 0);
            } else {
                g.setColor(16777215);
                g.drawString("等级" + levelText,
                        bottomPos[0] + boxWidth / 2 - this.core.font.stringWidth("等级" + levelText) / 2,
                        bottomPos[1] + gap, 0);
                g.drawString(locationText,
                        bottomPos[0] + boxWidth / 2 - this.core.font.stringWidth(locationText) / 2,
                        bottomPos[1] + gap * 2 + this.core.font.getHeight(), 0);
            }
        } else {
            if (this.selected == 0) {
                g.setColor(7829367);
                g.drawString(this.session.dialogLines[81],
                        bottomPos[0] + boxWidth / 2 - this.core.font.stringWidth(this.session.dialogLines[81]) / 2,
                        bottomPos[1] + boxHeight / 2 - this.core.font.getHeight() / 2, 0);
            } else {
                g.setColor(16777215);
                g.drawString(this.session.dialogLines[81],
                        bottomPos[0] + boxWidth / 2 - this.core.font.stringWidth(this.session.dialogLines[81]) / 2,
                        bottomPos[1] + boxHeight / 2 - this.core.font.getHeight() / 2, 0);
            }
        }



        // The footer appears only when no message box is current and lineOffset is 0. It sits at
        // three quarters of the screen height, for example y = 240 on a 320-pixel screen.
        if ((MessageBox.current == null) && this.lineOffset == 0) {
            g.setColor(16777215);

            if (!this.saving) {
                // When not saving, the footer shows dialogLines[82 + selected], the same text
                // runMenu() gives that slot as its name after a successful save.
                g.drawString(this.session.dialogLines[82 + this.selected], screenW / 2 - this.core.font.stringWidth(this.session.dialogLines[82 + this.selected]) / 2,
                        TextUtil.screenHeight - TextUtil.screenHeight / 4, 0);
            } else {
                g.drawString("保存中...", screenW / 2 - this.core.font.stringWidth("保存中...") / 2,
                        TextUtil.screenHeight - TextUtil.screenHeight / 4, 0);
            }
        }

        // The soft-key labels are drawn last, after both slots and the footer.
        BaseMenu.drawLabels( g, "确定", "返回", 5, TextUtil.screenHeight,
                16777215);

        return;
    }

    /**
     * 在一行文字的上下各画一条横线, 间距随 lineOffset 收缩
     */
    public final void drawSeparator(Graphics g, int x, int y, int endX) {
        // Each line sits lineHeight / 2 - lineOffset away from the text's vertical centre. With
        // font height 16, lineHeight 20 and y 100, centerY is 108; lineOffset 4 puts the lines at
        // 102 and 114, and lineOffset 10 makes both meet at 108.
        int centerY = y + this.core.font.getHeight() / 2;

        g.setColor(16777215);

        g.drawLine(x, centerY - this.core.lineHeight / 2 + this.lineOffset, endX,
                centerY - this.core.lineHeight / 2 + this.lineOffset);

        g.drawLine(x, centerY + this.core.lineHeight / 2 - this.lineOffset, endX,
                centerY + this.core.lineHeight / 2 - this.lineOffset);

        return;
    }

    /**
     * 写入存档
     * @param slot 存档位置
     * @return 写入结果
     */
    public final boolean saveSlot(int slot) {
        // The layout here must match loadSlot() field by field and in the same order. Rows of the
        // 2D arrays are written with no per-row length, so their widths must match the fixed
        // widths loadSlot() allocates: questProgress 5, statusTable 8, items 8, itemRecords 4,
        // badgeLevels 2, codeTable 4, quickSlots 6 and badgeCache 8 bytes.
        DataOutputStream os = null;
        ByteArrayOutputStream baos = null;
        boolean result = false;

        baos = new ByteArrayOutputStream();
        os = new DataOutputStream(baos);

        try {
            try {
                // stateRegs goes through core.writeArray with last argument 1, paired with
                // readArray(is, 0, 1) in loadSlot().
                this.core.writeArray(os, this.session.stateRegs, 1);

                // The number of stageFlags rows is not stored, so loading uses the live array's
                // length as the count. A null row is written as length 0, and since length 0 is
                // read back as null, an empty row also returns as null.
                for (int i = 0; i < this.session.stageFlags.length; ++i) {

                    if (this.session.stageFlags[i] == null) {
                        os.writeByte(0);
                        continue;
                    }

                    os.writeByte(this.session.stageFlags[i].length);
                    os.write(this.session.stageFlags[i]);
                }
                //任务进度
                os.writeByte(this.session.questProgress.length);
                for (int i = 0; i < this.session.questProgress.length; ++i) {
                    os.write(this.session.questProgress[i]);
                }


                //主角数据
                this.session.player.writeState(os);

                // The unit count is written as a short and read back as one. Each unit then
                // serialises itself through writeState, in list order.
                os.writeShort(this.session.objectList.size());

                for (int i = 0; i < this.session.objectList.size(); ++i) {
                    ((BattleUnit) this.session.objectList.elementAt(i)).writeState(os);
                }

                os.write(this.session.player.quickSlots);

                os.writeByte(this.session.player.statusTable.length);
                for (int i = 0; i < this.session.player.statusTable.length; ++i) {
                    os.write(this.session.player.statusTable[i]);
                }

                //技能背包
                os.writeByte(this.session.player.items.size());
                for (int i = 0; i < this.session.player.items.size(); ++i) {
                    os.write( (byte[]) this.session.player.items.elementAt(i));
                }

                os.writeByte(this.session.player.itemRecords.length);
                for (int i = 0; i < this.session.player.itemRecords.length; ++i) {
                    os.write(this.session.player.itemRecords[i]);
                }

                os.writeByte(this.session.player.discovered.length);
                os.write(this.session.player.discovered);

                // experience goes through session.game.writeArray, mirrored by
                // session.game.readArray on load.
                this.session.game.writeArray(os, this.session.player.experience, 1);

                os.writeShort(this.session.player.bonusPoints);

                os.writeShort(this.session.player.talentPoints);

                os.writeByte(this.session.badgeLevels.length);
                for (int i = 0; i < this.session.badgeLevels.length; ++i) {
                    os.write(this.session.badgeLevels[i]);
                }

                os.write(this.session.badgeCache);

                os.writeShort(this.session.totalKills);
                os.writeShort(this.session.beastKills);
                os.writeShort(this.session.soldierKills);
                os.writeShort(this.session.tameCount);
                os.writeShort(this.session.forgeCount);

                os.writeByte(this.session.player.itemBase);
                os.writeByte(this.session.player.shopOffset);

                os.writeInt(this.session.player.gold);

                os.writeByte(this.session.player.level);

                os.writeByte(this.session.stageId);
                os.writeByte(this.session.player.codeTable.length);
                for (int i = 0; i < this.session.player.codeTable.length; ++i) {
                    os.write(this.session.player.codeTable[i]);
                }

                os.writeByte(this.session.player.activeIndex);

                // scriptId is stored plus one; for example, 3 is stored as 4 and -1 as 0.
                // loadSlot() subtracts one before calling setScript.
                os.writeByte(this.core.scriptId + 1);
                os.writeByte(this.core.scriptStep);
                os.writeByte(this.core.scriptFlags.length);
                os.write(this.core.scriptFlags);
                // This int from getStateValue(0, 0, false) is handed back through getStateValue(0,
                // value, true) at the end of loading, after the camera and the sorted list are
                // rebuilt.
                os.writeInt(this.session.getStateValue(0, 0, false));
                os.writeByte(this.core.optionFlag);
                os.writeBoolean(EffectManager.flying);

                os.writeShort(this.session.player.bagSize);

                // slotLevels takes player.state[5] and slotStages takes the current stage id.
                // These in-memory entries change even if the store write below fails.
                this.session.slotLevels[slot - 1] = this.session.player.state[5];
                this.session.slotStages[slot - 1] = this.session.stageId;

                //删除原先的存储
                RecordStore.deleteRecordStore(this.storeName + slot);
            } catch (Exception e) {
            }

            os.close();

            //写入数据
            byte[] data = baos.toByteArray();

            // Each slot has its own store, so saving one slot leaves the other slot and the global
            // record untouched.
            RecordStore st = RecordStore.openRecordStore(this.storeName + slot, true);

            try {
                st.addRecord(data, 0, data.length);
            } finally {
                //关闭数据库
                st.closeRecordStore();
            }


            result = true;

        } catch (Exception ioe) {
            result = false;
        }

        return result;
    }

    /**
     * 读取存档
     * @param slot 存档位置
     * @return 返回读取结果
     */
    public final boolean loadSlot(int slot) {
        int i = 0;
        byte length;

        // The scene is reset before anything is read, so even a missing or unreadable slot leaves
        // the world reinitialised and paused. result becomes true only when the record parses to
        // the end and enterStage succeeds.
        this.session.initScene();

        boolean result = false;
        DataInputStream is = null;
        ByteArrayInputStream bais = null;
        try {
            this.session.paused = true;

            // A missing store is created empty, the loop finds no record, and false is returned.
            RecordStore st = RecordStore.openRecordStore(this.storeName + slot, true);

            // Unlike load(), only the first readable record is parsed. The break after it ends the
            // scan whether or not parsing succeeded.
            for (int record = 1; record < st.getNextRecordID(); ++record) {
                if (st.getRecordSize(record) <= 0) {
                    continue;
                }

                byte[] data = st.getRecord(record);

                if (data == null) {
                    continue;
                }

                bais = new ByteArrayInputStream(data, 0, data.length);
                is = new DataInputStream(bais);

                try {
                    this.session.stateRegs = (int[]) this.core.readArray(is, 0, 1);

                    for (i = 0; i < this.session.stageFlags.length; ++i) {
                        if ((length = is.readByte()) == 0) {
                            this.session.stageFlags[i] = null;
                            continue;
                        }

                        this.session.stageFlags[i] = new byte[length];
                        is.read(this.session.stageFlags[i]);
                    }

                    //任务进度
                    length = is.readByte();
                    this.session.questProgress = new byte[length][5];
                    for (int j = 0; j < length; ++j) {
                        is.read(this.session.questProgress[j]);
                    }
                    // needsRedraw is cleared here; runMenu() sets it again only after a failed
                    // load outside mode 100.
                    this.session.needsRedraw = false;

                    //主角数据
                    this.session.player = new PlayerState(this.session);
                    // The player is rebuilt from a new PlayerState rather than updated in place,
                    // and readState fills it from the stream.
                    this.session.player.readState(is);

                    // The stage to enter comes from getStateValue(2, 0, false) once the player is
                    // read. If enterStage returns false, the rest of the record is not read and
                    // false is returned.
                    if (this.session.enterStage(this.session.getStateValue(2, 0, false), -1, -1, 0, true)) {

                        // The saved units replace those of the stage entered above, whose list
                        // the loop below fills from index 0.
                        this.session.objectList.removeAllElements();
                        short unitCount = is.readShort();

                        for (i = 0; i < unitCount; ++i) {
                            this.session.objectList.addElement(new BattleUnit(this.session));
                            ((BattleUnit) this.session.objectList.elementAt(i)).readState(is);

                            // A unit with a non-negative statusPhase gets its frames from
                            // core.frames at that index; a negative phase leaves frames as the new
                            // unit set them.
                            if (((BattleUnit) this.session.objectList.elementAt(i)).statusPhase >= 0) {
                                ((BattleUnit) this.session.objectList.elementAt(i)).frames = this.core.frames[((BattleUnit) this.session.objectList.elementAt(i)).statusPhase];
                            }
                        }

                        this.session.player.quickSlots = new byte[6];
                        is.read(this.session.player.quickSlots);

                        length = is.readByte();

                        this.session.player.statusTable = new byte[length][8];

                        for (i = 0; i < this.session.player.statusTable.length; ++i) {
                            is.read(this.session.player.statusTable[i]);
                        }

                        // These calls assume at least two statusTable rows. For example, if
                        // statusTable[1][0] is 25, then (25 - 1 - 20) / 4 + 29 = 30.
                        this.core.setLook(9, this.session.player.statusTable[0][0] - 1 + 9);
                        this.core.setLook(29, (this.session.player.statusTable[1][0] - 1 - 20) / 4 + 29);

                        //技能背包
                        length = is.readByte();
                        // Each item is read as a fixed 8-byte array and added to a new Vector
                        // sized by the count byte.
                        this.session.player.items = new Vector(length);
                        for (i = 0; i < length; ++i) {
                            byte[] skill = new byte[8];

                            is.read(skill);
                            this.session.player.items.addElement(skill);
                        }

                        length = is.readByte();
                        this.session.player.itemRecords = new byte[length][4];

                        for (i = 0; i < this.session.player.itemRecords.length; ++i) {
                            is.read(this.session.player.itemRecords[i]);
                        }

                        length = is.readByte();
                        this.session.player.discovered = new byte[length];

                        is.read(this.session.player.discovered);

                        this.session.player.experience = (int[]) this.session.game.readArray(is, 0, 1);

                        this.session.player.bonusPoints = is.readShort();

                        this.session.player.talentPoints = is.readShort();

                        length = is.readByte();
                        this.session.badgeLevels = new byte[length][2];
                        for (i = 0; i < this.session.badgeLevels.length; ++i) {
                            is.read(this.session.badgeLevels[i]);
                        }
                        this.session.badgeCache = new byte[8];
                        is.read(this.session.badgeCache);

                        this.session.totalKills = is.readShort();
                        this.session.beastKills = is.readShort();
                        this.session.soldierKills = is.readShort();
                        this.session.tameCount = is.readShort();
                        this.session.forgeCount = is.readShort();

                        this.session.player.itemBase = is.readByte();
                        this.session.player.shopOffset = is.readByte();

                        this.session.player.gold = is.readInt();

                        this.session.player.level = is.readByte();

                        this.session.stageId = is.readByte();
                        length = is.readByte();
                        this.session.player.codeTable = new byte[length][4];
                        for (i = 0; i < this.session.player.codeTable.length; ++i) {
                            is.read(this.session.player.codeTable[i]);
                        }

                        this.session.player.activeIndex = is.readByte();

                        // The stored id is one above the saved scriptId, so setScript receives the
                        // original id; a stored 4 restarts script 3 at the saved step.
                        this.core.scriptId = is.readByte();
                        this.core.scriptStep = is.readByte();
                        this.core.setScript(this.core.scriptId - 1, this.core.scriptStep);
                        length = is.readByte();
                        this.core.scriptFlags = new byte[length];

                        is.read(this.core.scriptFlags);

                        // This value is held until the camera and the sorted object list are
                        // rebuilt, then passed to getStateValue as the last state step.
                        int cameraStateId = is.readInt();
                        final short[] dst = new short[2];
                        // The camera is centred on the cell next to the player, in the direction
                        // given by state[9].
                        this.session.gridToScreen(this.session.player.state[0]
                                + GameWorld2.directionOffsets[this.session.player.state[9]][0], this.session.player.state[1]
                                + GameWorld2.directionOffsets[this.session.player.state[9]][1], dst);

                        this.session.scrollX = dst[0];
                        this.session.scrollY = dst[1];

                        this.session.moveCamera(this.session.scrollX, this.session.scrollY, false, true);
                        // The draw-order list is rebuilt from scratch through addSorted: the
                        // player first, then each unit in objectList order.
                        this.session.sortedObjects.removeAllElements();
                        this.session.addSorted(this.session.player);
                        for (i = 0; i < this.session.objectList.size(); ++i) {
                            this.session.addSorted((BattleUnit) this.session.objectList.elementAt(i));
                        }

                        this.session.getStateValue(0, cameraStateId, true);
                        this.core.optionFlag = is.readByte();
                        // These last three fields close the record and must stay last, matching
                        // the order saveSlot() writes them.
                        EffectManager.flying = is.readBoolean();
                        this.session.player.bagSize = is.readShort();
                        this.session.updateBadge(7, false);

                        result = true;
                    }

                } catch (Exception e) {
                }

                is.close();

                break;
            }

            //关闭数据库
            st.closeRecordStore();


        } catch (Exception e) {
        }

        // false covers a missing or empty store, a failed enterStage, and any read error; in each
        // case the scene has already been reset and the session paused.
        return result;
    }
}
