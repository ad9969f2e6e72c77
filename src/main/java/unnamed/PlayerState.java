/*
 * Holds the player's progression, inventory and on-screen HUD on top of the shared BattleUnit
 * arrays (stats, state, skills, buffTimers). onStep runs once per tick: it recovers skill
 * cooldowns, scrolls the notification queue, regenerates stats[3] and stats[4], and turns key
 * codes into skill use, consumable use or movement through setAction and game.effectManager.
 * grantReward is the single entry point for gold and items and is reached from release,
 * pickRandomMatch and getItemCost. addMessage queues text and position pairs in messages, which
 * onStep moves and paintHud draws.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerState extends BattleUnit {
    /**
     * Fields below are public and read or written directly by game, game.player and the effect
     * manager as well as by this class.
     */
    public byte category;
    public short bonusPoints;
    public byte pendingKind2;
    /**
     * One flag per id; grantReward sets entry id to 1 when it adds a record to items and id is
     * below the array length (104).
     */
    public byte[] discovered;
    public byte stoneCount;
    public short combo;
    public boolean skipNext;
    public SaveManager minigame;
    public boolean sleeping;
    /**
     * Only column 0 of rows 0 to 3 is used: the time in milliseconds at which the matching quick
     * slot's skill was last fired.
     */
    public long[][] cooldownStarts;
    /**
     * Entries 0 to 3 hold skill indices for keys 1, 3, 7 and 9, or -1 when empty; entries 4 and 5
     * hold itemRecords rows for the star and pound keys, or -1.
     */
    public byte[] quickSlots;
    public boolean pendingTick;
    public short seqIndex;
    /**
     * progress[1] / progress[0] sets the fill of the tip box bar in paintHud, so progress[0] must
     * be non-zero while effectTicks is positive.
     */
    public short[] progress;
    public boolean hidden2;
    public short luck;
    public boolean shaking;
    /**
     * byte[8] records {id, rewardType, 1, table value, 0, 0, 0, 0} for reward types other than 4,
     * 5 and 6.
     */
    public Vector items;
    /**
     * Added to a material id to get its itemRecords row for reward type 5; row itemBase - 1 holds
     * the stock that quick slot value 16 consumes.
     */
    public byte itemBase;
    /**
     * Rows searched by markVisited: column 0 is the key matched and column 3 is set to 1 once that
     * row is matched.
     */
    public byte[][] codeTable;
    public String tipText;
    /**
     * 82 rows of {row index, 0, count, table value}; grantReward keeps count at or below 99.
     */
    public byte[][] itemRecords;
    public byte[][] gemList;
    public short level;
    public byte gemCount;
    public short ticketCount;
    public boolean autoRepeat;
    public boolean locked;
    /**
     * Subtracted from an item id to get its itemRecords row for reward type 6; with the defaults
     * item 127 maps to row 33, which equals itemBase - 1.
     */
    public byte shopOffset;
    private TextUtil renderer;
    public int gold;
    public byte[][] statusTable;
    public byte[][] stoneList;
    /**
     * Matched by pickRandomMatch against materialTable column 4: tens digit always, units digit
     * only when its own units digit is non-zero.
     */
    public short targetCode;
    public short bagSize;
    /**
     * {current experience, experience needed for the next level}; paintHud divides by element 1,
     * so it must stay positive.
     */
    public int[] experience;
    public byte lastEvent;
    /**
     * Countdown for the tip box; while positive paintHud draws it, and onStep clears
     * game.pendingReset when it reaches zero.
     */
    public byte effectTicks;
    public byte activeIndex;
    /**
     * Alternating entries: the message text, then an int[2] of {y position, colour}; every index
     * pair must stay together because onStep and paintHud read them as pairs.
     */
    public Vector messages;
    public byte maxLevel;
    public boolean busy;
    public short kills;
    public byte selectedSlot;
    public short talentPoints;

    public PlayerState(GameWorld2 world) {
        super(world);
        this.cooldownStarts = new long[5][2];
        this.items = new Vector();
        this.statusTable = new byte[6][8];
        this.itemRecords = new byte[82][4];
        this.itemBase = 34;
        this.shopOffset = 94;
        this.seqIndex = 0;
        this.discovered = new byte[104];
        // The first level needs 100 experience; addExperience raises the threshold on each level
        // up.
        this.experience = new int[]{0, 100};
        this.messages = new Vector();
        this.gold = 0;
        this.talentPoints = 0;
        this.progress = new short[5];
        this.effectTicks = 0;
        this.selectedSlot = -1;
        this.pendingKind2 = 0;
        this.activeIndex = 0;
        this.bonusPoints = 0;
        this.busy = false;
        this.hidden2 = false;
        this.ticketCount = 0;
        this.lastEvent = 0;
        // level starts at 10, which puts the zero key on its locked path in both onStep and
        // paintHud.
        this.level = 10;
        this.autoRepeat = false;
        this.kills = 0;
        this.sleeping = false;
        this.combo = 0;
        this.shaking = false;
        this.luck = 0;
        this.locked = false;
        this.skipNext = false;
        byte[][] defaultTable = {{30, 20, 3, 3, 3}, {6, 4, 3, 6, 1}, {2, 8, 2, 2, 6}};
        // markVisited scans these rows by their first value, so each first value should be unique
        // for a row to be reachable.
        this.codeTable = new byte[][]{
            {1, 5, 0x1C, 2},
            new byte[]{12, 18, 13, 0},
        };
        this.category = 0;
        this.renderer = world.game;
        this.bagSize = 14;
        allocate(true);
    }

    // Add experience; unless forced, the amount is scaled by settings, buffs and badges
    public final void addExperience(int amount, boolean force) {
        if (!force) {
            // Base gain is multiplied by settings[1] + 1; e.g. amount 50 with settings[1] = 1
            // gives 100, buffTimers[5] = 20 adds 50 * 20 / 100 = 10, and an active badge of level
            // 3 adds 50 * 2 * 3 / 100 = 3, for 113.
            int gained = amount * (renderer.settings[1] + 1);
            gained += (amount * buffTimers[5]) / 100;
            if (game.badgeLevels[6][1] == 1) {
                gained += (amount * 2 * game.badgeLevels[6][0]) / 100;
            }
            experience[0] += gained;
        } else {
            experience[0] += amount;
        }

        // A loop rather than a single check so one large gain can level up several times; e.g.
        // threshold 100, experience 230 and state[5] = 1 gives 130 left and a new threshold of 100
        // + 10 + 100 = 210, so the loop stops.
        while (experience[0] >= experience[1]) {
            if (state[5] < 99) {
                experience[0] -= experience[1];
                // The new threshold is computed from state[5] before loadStats is called with
                // state[5] + 1.
                experience[1] = experience[1] + state[5] * 10 + 100;
                // Level up
                loadStats(state[5] + 1, 1, 1, true);
                state[47] = 17;
                // The point goes to game.player, not necessarily this object.
                game.player.talentPoints++;
                // Show level up message
                addMessage(game.dialogLines[99] + state[5] + game.dialogLines[100]);
            } else {
                // At the cap, experience is pinned one below the threshold so the while condition
                // turns false and the loop ends.
                experience[0] = experience[1] - 1;
            }
        }
    }

    // Reset quick slots and progress to their starting values
    public final void resetTurn() {
        // Fresh arrays replace the old ones, so any earlier references to quickSlots or progress
        // no longer see changes.
        this.quickSlots = new byte[6];
        this.progress = new short[5];
        this.state[13] = 1;
        loadStats(1, 0, 0, false);
        this.seqIndex = 0;
        // Default layout: skill 16 on key 1, keys 3, 7 and 9 empty, star on row 0 (below 3, so
        // boostStat restores stats[3]) and pound on row 3 (so boostStat restores stats[20]).
        this.quickSlots[0] = 16;
        this.quickSlots[1] = -1;
        this.quickSlots[2] = -1;
        this.quickSlots[3] = -1;
        this.quickSlots[4] = 0;
        this.quickSlots[5] = 3;
        this.activeIndex = 0;
    }

    // Mark the codeTable entry whose first value matches and select it
    public final void markVisited(int warpGroup) {
        // Only the first matching row is marked; with no match activeIndex and codeTable stay as
        // they were.
        for (int i = 0; i < codeTable.length; i++) {
            if (warpGroup == codeTable[i][0]) {
                codeTable[i][3] = 1; // Mark as triggered
                activeIndex = (byte) i;
                return;
            }
        }
    }

    // Offer a revival with a reward; otherwise return to the menu
    public final void release() {
        // inBattle and refreshing are held on while the dialogue and choice run and are cleared
        // again on both exit paths.
        this.locked = false;
        this.game.inBattle = true;
        this.renderer.refreshing = true;
        // Dialogue lines; a leading '@' carries portrait and face settings
        String[] msgText = TextUtil.split("@021$1混沌之母:凡人,你的死对我来说是那么微不足道."
                + "但偏偏我对你的命运又充满好奇."
                + "所以,我决定让你复活,并且还送你些小礼物."
                + "作为欣赏你命运的小小回报", '\n');
        short[] face = null;
        // Only lines beginning with '@' or '^' are shown; others are parsed past without display.
        // The loop stops early once game.overlayShown is set.
        for (int i = 0; i < msgText.length; i++) {
            if (game.overlayShown) {
                break;
            }
            face = null;
            char charType = msgText[i].charAt(0);
            if (charType == '@' || charType == '^') {
                msgText[i] = msgText[i].substring(1);
                if (charType == '@') {
                    // An '@' line carries a two-digit portrait index and then a one-digit face
                    // flag before the rest of the text.
                    int portraitIndex = Integer.parseInt(msgText[i].substring(0, 2));
                    msgText[i] = msgText[i].substring(2);
                    int hasFace = Integer.parseInt(msgText[i].substring(0, 1));
                    MessageBox.getInstance(game).portrait = (byte) portraitIndex;
                    msgText[i] = msgText[i].substring(1);
                    if (hasFace > 0) {
                        // Load face
                        face = this.renderer.frames[game.tileSets[0][1]][2];
                    }
                }
                // The '$' prefix is followed by one or two digits; two are tried first and, if
                // they do not parse, one is dropped instead.
                if (msgText[i].charAt(0) == '$') {
                    // Skip a numeric prefix of one or two digits
                    msgText[i] = msgText[i].substring(1);
                    String snd = msgText[i].substring(0, 2);
                    try {
                        Integer.parseInt(snd);
                        msgText[i] = msgText[i].substring(2);
                    } catch (Exception e) {
                        Integer.parseInt(msgText[i].substring(0, 1));
                        msgText[i] = msgText[i].substring(1);
                    }
                }
                // Text before the first ':' becomes the speaker name and is cut from the shown
                // line; without a ':' the speaker name is left as it was.
                for (int j = 0; j < msgText[i].length(); j++) {
                    char ch;
                    if ((ch = msgText[i].charAt(j)) == ':') {
                        MessageBox.getInstance(game).speakerName = msgText[i].substring(0, j);
                        msgText[i] = msgText[i].substring(j + 1);
                        break;
                    }
                }
                game.busy = true;
                MessageBox.getInstance(game).show(msgText[i], face, 1);
            }
        }
        // Reset so the next dialogue run is not cut short by this one's overlay.
        game.overlayShown = false;

        // Reward selection
        int choice = 0;
        String[] choiceLines;
        // The first line is the question and each following line is one option, so option index 0
        // is the first gift line and 1 the second.
        if ((choiceLines = TextUtil.split("请选择复活后获得的礼物吧.\n1个疯狂炼金石.\n2000金币.", '\n')).length > 1) {
            String question = choiceLines[0];
            String[] options = new String[choiceLines.length - 1];
            for (int x = 0; x < options.length; x++) {
                options[x] = choiceLines[x + 1];
            }
            choice = MessageBox.getInstance(game).choose(question, options);
        }
        // A cancelled choice (-1), or game.sendSms returning false, falls through to the
        // return-to-menu path below.
        if (choice != -1) {
            if (game.sendSms(10, " IF11", 1, -1)) {
                // Revive player
                this.renderer.refreshing = false;
                setAction(state[9], state[11], 0);
                game.inBattle = false;
                game.player.reserved1 = 100;
                // Clears popups, buff timers 8 to 13 and state[43], then copies state[31] and
                // state[32] into state[21] and state[22] and refills stats[3] and stats[4] to
                // stats[5] and stats[6].
                popups.removeAllElements();
                for (int i = 0; i < 6; i++) {
                    buffTimers[8 + i] = 0;
                }
                state[43] = 0;
                state[21] = state[31];
                state[22] = state[32];
                stats[3] = stats[5];
                stats[4] = stats[6];
                game.effectManager.useSkill(this, skills[16], state[9]);
                // Chosen reward
                if (choice == 0) {
                    // If the item cannot be granted it is dropped beside the player instead, so
                    // the gift is not lost.
                    if (!game.player.grantReward(127, 6, 1, true)) {
                        // Ground drops are {id, screen x, screen y, reward type, amount}, with the
                        // position taken from the player's grid cell plus
                        // effectManager.offsets[0].
                        short[] drop = new short[5];
                        short[] screenPos = new short[2];
                        int gridX = game.player.state[0] + game.effectManager.offsets[0][0];
                        int gridY = game.player.state[1] + game.effectManager.offsets[0][1];
                        drop[0] = 127;
                        drop[3] = 6;
                        drop[4] = 1;
                        game.gridToScreen(gridX, gridY, screenPos);
                        drop[1] = screenPos[0];
                        drop[2] = screenPos[1];
                        game.effectManager.groundItems.addElement(drop);
                    }
                } else {
                    game.player.gold = game.player.gold + 2000;
                    game.updateBadge(3, true);
                    // Gold is capped at 999999 here and in grantReward.
                    if (game.player.gold > 999999) {
                        game.player.gold = 999999;
                    }
                }

                return;
            }
        }
        // Return to the menu
        this.renderer.refreshing = false;
        this.renderer.release(game);
        if (game.mapView != null) {
            game.mapView = null;
        }
        MessageBox.getInstance(game).close();
        // game.player is cleared, so nothing may use this object through game.player after this
        // point.
        game.player = null;
        this.renderer.cleanup();
        System.gc();
        BaseMenu.focusIndex = -1;
        game.stageId = -1;
        this.renderer.setOption(4, this.renderer.dirty, false);
        this.renderer.setOption(1, this.renderer.soundOn, true);
        // Mode 100 is set together with the option and sound calls to return the game to its menu.
        this.renderer.mode = 100;
        this.renderer.playSound(0, -1);
    }

    // Grant reward (gold, item, etc.)
    public final boolean grantReward(int id, int rewardType, int amount, boolean showMessage) {
        String[] nameBuffer = {""};
        // For type 4, id is the gold amount, not an item id.
        if (rewardType == 4) {
            // Gold reward
            if (game.player.skills[6][1] > 0) {
                // Bonuses are added one after the other with integer division; e.g. id 100 with
                // skills[6][1] = 5 becomes 100 + 10 = 110, then a badge of level 2 adds 110 * 2 /
                // 10 = 22, for 132.
                id += (id * game.player.skills[6][1] * 2) / 100;
            }
            if (game.badgeLevels[3][1] == 1) {
                id += (id * game.badgeLevels[3][0]) / 10;
            }
            gold += id;
            if (gold > 999999) {
                gold = 999999;
            }
            if (showMessage) {
                addMessage(game.dialogLines[41] + id);
            }
            game.updateBadge(3, true);
            return true;
        } else if (rewardType == 5) {
            // Count capped at 99
            if (itemRecords[id + game.player.itemBase][2] + amount > 99) {
                itemRecords[id + game.player.itemBase][2] = 99;
                if (showMessage) {
                    addMessage(game.dialogLines[40]);
                }
                return true;
            }
            // applyItem is checked first; when it refuses, the record is left unchanged and the
            // caller gets false.
            if (!game.effectManager.applyItem(id + game.player.itemBase, renderer.readTable(renderer.materialTable, id, 2, 0, null, false), amount, false)) {
                if (showMessage) {
                    addMessage(game.dialogLines[39]);
                }
                return false;
            }
            itemRecords[id + game.player.itemBase][0] = (byte) (id + game.player.itemBase);
            itemRecords[id + game.player.itemBase][1] = 0;
            // A negative amount lowers the count here, and the message then shows the signed
            // amount with no '+'.
            itemRecords[id + game.player.itemBase][2] += amount;
            itemRecords[id + game.player.itemBase][3] = (byte) renderer.readTable(renderer.materialTable, id, 2, 0, null, false);
            // Load item name
            game.game.readTable(game.game.materialTable, id, 0, 0, nameBuffer, false);
            if (amount < 0) {
                if (showMessage) {
                    addMessage(new StringBuffer(String.valueOf(nameBuffer[0])).append(amount).toString());
                }
            } else {
                // Only type 5 gains advance item tasks; type 6 gains and other types do not call
                // advanceTask.
                advanceTask(id, amount);
                if (showMessage) {
                    addMessage(new StringBuffer(String.valueOf(nameBuffer[0])).append("+").append(amount).toString());
                }
            }
            return true;
        } else if (rewardType == 6) {
            // Count capped at 99
            if (itemRecords[id - game.player.shopOffset][2] + amount > 99) {
                itemRecords[id - game.player.shopOffset][2] = 99;
                if (showMessage) {
                    addMessage(game.dialogLines[40]);
                }
                return true;
            }
            if (!game.effectManager.applyItem(id - game.player.shopOffset, renderer.readTable(renderer.itemTable, id, 1, 0, null, false), amount, false)) {
                if (showMessage) {
                    addMessage(game.dialogLines[39]);
                }
                return false;
            }
            itemRecords[id - game.player.shopOffset][0] = (byte) (id - game.player.shopOffset);
            itemRecords[id - game.player.shopOffset][1] = 0;
            itemRecords[id - game.player.shopOffset][2] += amount;
            itemRecords[id - game.player.shopOffset][3] = (byte) renderer.readTable(renderer.itemTable, id, 1, 0, null, false);
            // Load item name
            game.game.readTable(game.game.itemTable, id, 0, 0, nameBuffer, false);
            if (amount < 0) {
                if (showMessage) {
                    addMessage(new StringBuffer(String.valueOf(nameBuffer[0])).append(amount).toString());
                }
            } else if (showMessage) {
                addMessage(new StringBuffer(String.valueOf(nameBuffer[0])).append("+").append(amount).toString());
            }
            return true;
        } else {
            // Other reward types are kept as records in items
            if (!game.effectManager.applyItem(id, 1, 1, false)) {
                if (showMessage) {
                    addMessage(game.dialogLines[39]);
                }
                return false;
            }
            game.game.readTable(game.game.itemTable, id, 0, 0, nameBuffer, false);
            if (amount < 0) {
                // A negative amount removes only the first record matching both id and rewardType,
                // and nothing when none matches.
                for (int i = 0; i < items.size(); i++) {
                    byte[] record = (byte[]) items.elementAt(i);
                    if (id == record[0] && rewardType == record[1]) {
                        items.removeElementAt(i);
                        break;
                    }
                }
                if (showMessage) {
                    addMessage(new StringBuffer(String.valueOf(nameBuffer[0])).append(amount).toString());
                }
            } else {
                // The id is stored in a byte, so only ids that fit in a byte keep their value in
                // the record.
                byte[] newRecord = new byte[8];
                newRecord[0] = (byte) id;
                newRecord[1] = (byte) rewardType;
                newRecord[2] = 1;
                newRecord[3] = (byte) renderer.readTable(renderer.itemTable, id, 1, 0, null, false);
                newRecord[4] = 0;
                newRecord[5] = 0;
                newRecord[6] = 0;
                newRecord[7] = 0;
                if (id < discovered.length) {
                    discovered[id] = 1;
                }
                items.addElement(newRecord);
                if (showMessage) {
                    addMessage(new StringBuffer(String.valueOf(nameBuffer[0])).append("+").append(amount).toString());
                }
            }
            return true;
        }
    }

    // Add notification
    public final void addMessage(String text) {
        // Skip when the previous message is dialogLines[39]
        if (messages.size() > 1 && game.dialogLines[39].equals(messages.elementAt(messages.size() - 2).toString())) {
            return;
        }
        int[] posAndColor = new int[2];
        // Stack the message below the ones already queued
        posAndColor[0] = (TextUtil.screenHeight - 30) + ((messages.size() / 2) * renderer.lineHeight);
        posAndColor[1] = 0x00FFFFFF;
        messages.addElement(text);
        messages.addElement(posAndColor);
    }

    // Boost stat
    public final void boostStat(int itemIndex) {
        // Potency is column 3 of itemTable at itemIndex + shopOffset, so the star and pound rows
        // are read through the same offset as reward type 6.
        byte potency = (byte) renderer.readTable(game.game.itemTable, itemIndex + game.player.shopOffset, 3, 0, null, false);
        if (itemIndex < 3) {
            // Restore stats[3], capped at stats[5]
            int increase = potency * 10;
            if (game.badgeLevels[5][1] == 1) {
                // An active badge of level L adds 10 * (2L - 1) percent; e.g. level 2 turns 50
                // into 50 + 50 * 10 * 3 / 100 = 65.
                increase += (increase * 10 * ((game.badgeLevels[5][0] * 2) - 1)) / 100;
            }
            stats[3] += increase;
            if (stats[3] > stats[5]) {
                stats[3] = stats[5];
            }
        } else {
            // Restore stats[20]; its cap depends on settings[0]
            int increase = potency * 10;
            if (game.badgeLevels[5][1] == 1) {
                increase += (increase * 10 * ((game.badgeLevels[5][0] * 2) - 1)) / 100;
            }
            stats[20] += increase;
            // The cap on stats[20] is 100 when settings[0] is 0 and 200 otherwise; paintHud scales
            // its bar with the same rule.
            if (game.game.settings[0] == 0) {
                if (stats[20] >= 100) {
                    stats[20] = 100;
                }
            } else {
                if (stats[20] >= 200) {
                    stats[20] = 200;
                }
            }
        }
        // Counted on every use, including when the stat was already at its cap.
        game.forgeCount++;
        game.updateBadge(5, true);
    }

    /** The damage range of his swing (BattleUnit.attack), which his skills roll too. */
    public final void damageRange() {
        // Minimum damage; e.g. stats[21] = 40 and stats[7] = 20 give 40 * 20 / 400 + 40 / 5 + 20 /
        // 2 = 2 + 8 + 10 = 20.
        stats[10] = (short) (stats[21] * stats[7] / 400 + stats[21] / 5 + stats[7] / 2);
        // Maximum damage; with the same values it is 40 + 8 + 10 = 58.
        stats[11] = (short) (stats[21] + stats[21] / 5 + stats[7] / 2);
    }

    // Check if can afford
    public final boolean canAfford(int rewardType, int id, int amount) {
        if (rewardType == 0) {
            // Type 0 prices are in hundreds of gold; e.g. amount 3 needs 300.
            if (game.player.gold >= amount * 100) {
                return true;
            }
        } else if (rewardType == 1) {
            if (game.getItemCount(id, true, true) >= amount) {
                return true;
            }
        } else if (rewardType == 2) {
            if (game.getItemCount(id, false, false) >= amount) {
                return true;
            }
        } else {
            // Types above 2 take a material id and shift it by itemBase, matching the rows
            // grantReward uses for type 5.
            if (game.getItemCount(id + game.player.itemBase, false, false) >= amount) {
                return true;
            }
        }
        return false;
    }

    // Per-tick update and key handling
    public final void onStep(int keyCode, boolean advanced) {
        if (effectTicks > 0) {
            // Popup timer
            effectTicks--;
            if (effectTicks <= 0) {
                game.pendingReset = false;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (this.quickSlots[i] >= 0) {
                // skills[s][4] is the current charge and skills[s][2] the cooldown in seconds;
                // e.g. a cooldown of 3 restores the charge 3000 ms after cooldownStarts for that
                // slot.
                if (skills[this.quickSlots[i]][4] < skills[this.quickSlots[i]][2]) {
                    // Recovery of cooldowns
                    if (System.currentTimeMillis() - cooldownStarts[i][0] >= skills[this.quickSlots[i]][2] * 1000) {
                        skills[this.quickSlots[i]][4] = skills[this.quickSlots[i]][2];
                    }
                }
            }
        }
        // Update notifications
        int baseY = TextUtil.screenHeight - 30 - 50;
        for (int i = 0; i < messages.size() / 2; i++) {
            game.dirtyFlags |= 1;
            int[] posAndColor = (int[]) messages.elementAt((i * 2) + 1);
            if (posAndColor[0] > baseY) {
                posAndColor[0] -= 2;
                if (posAndColor[0] < TextUtil.screenHeight - 60) {
                    // In the top 20 pixels of the rise the colour is recomputed from the remaining
                    // distance; e.g. 10 pixels above baseY gives 255 * 10 / 30 + 140 = 225.
                    posAndColor[1] = (255 * (posAndColor[0] - baseY) / 30) + 140;
                }
            } else {
                // Both removals use the same index: the first drops the text and the second then
                // drops its position array, which has shifted into that index.
                messages.removeElementAt(i * 2);
                messages.removeElementAt(i * 2);
            }
        }
        // Regeneration runs on every tenth value of stateRegs[0], by percentages of the maxima;
        // e.g. stats[5] = 200 and buffTimers[11] = 5 restore 10, then both values are capped at
        // their maxima.
        if (game.stateRegs[0] % 10 == 0) {
            // Periodic regeneration of stats[3] and stats[4]
            stats[3] += (stats[5] * buffTimers[11]) / 100;
            stats[4] += (stats[6] * buffTimers[7]) / 100;
            if (stats[3] > stats[5]) {
                stats[3] = stats[5];
            }
            if (stats[4] > stats[6]) {
                stats[4] = stats[6];
            }
        }
        // A key code of 0 means no key this step.
        if (keyCode == 0) {
            game.dirtyFlags |= 1;
            // When the step is marked advanced, any action other than 0 is reset to 0 with the
            // current facing.
            if (advanced && state[10] != 0) {
                setAction(state[9], state[11], 0);
            }
            if (state[10] == 11) {
                selected = true;
                return;
            }
        } else {
            // Actions 8 and 5 ignore all keys.
            if (state[10] == 8 || state[10] == 5) {
                return;
            }
            // Key input
            byte direction = -1;
            switch (keyCode) {
                case -5:
                case 53: // KEY_NUM5
                    if (locked) {
                        break;
                    }
                    if (canOpenMenu()) {
                        switch (state[10]) {
                            case 0:
                            case 1:
                                state[12] = 0;
                                state[42] = 0;
                                setAction(state[9], state[11], 3);
                                break;
                            case 3:
                                // In action 3, state[12] advances only in the last four frames and
                                // only once per pendingTick, wrapping after 2; e.g. with 10 frames
                                // it needs state[6] above 6.
                                if (state[6] > frames[state[7]].length - 4) {
                                    if (pendingTick) {
                                        state[12]++;
                                        pendingTick = false;
                                    }
                                    if (state[12] > 2) {
                                        state[12] = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        game.dirtyFlags |= 1;
                    }
                    renderer.repaint();
                    break;
                case -1:
                case 50: // KEY_NUM2
                    // Up
                    if (isIdleMode(state[10])) {
                        // Direction codes used by setAction: 0 down, 1 right, 2 up, 3 left.
                        direction = 2;
                    }
                    break;
                case -2:
                case 56: // KEY_NUM8
                    // Down
                    if (isIdleMode(state[10])) {
                        direction = 0;
                    }
                    break;
                case -3:
                case 52: // KEY_NUM4
                    // Left
                    if (isIdleMode(state[10])) {
                        direction = 3;
                    }
                    break;
                case -4:
                case 54: // KEY_NUM6
                    // Right
                    if (isIdleMode(state[10])) {
                        direction = 1;
                    }
                    break;
                case 49: // KEY_NUM1
                    // Slot 1
                    if (game.stageId != 39 && !locked) {
                        // The cost check calls getItemCost with purchase true, so for slot value
                        // 16 with no stock this check itself runs the purchase path and then fails
                        // against the 10000 cost.
                        if (quickSlots[0] >= 0 && stats[20] >= getItemCost(quickSlots[0], true) && game.effectManager.useSkill(this, skills[this.quickSlots[0]], state[9])) {
                            state[44] = this.quickSlots[0];
                            stats[20] -= getItemCost(this.quickSlots[0], true);
                            // Skill 9 spends all of stats[20], not just its cost.
                            if (this.quickSlots[0] == 9) {
                                stats[20] = 0;
                            }
                            // Slot value 16 also consumes one item
                            if (this.quickSlots[0] == 16) {
                                game.effectManager.applyItem(itemBase - 1, 12, -1, false);
                                itemRecords[itemBase - 1][2]--;
                            }
                            // Restarting the timer and zeroing the charge blocks this slot until
                            // the recovery check at the top of onStep sees the cooldown has
                            // passed.
                            cooldownStarts[0][0] = System.currentTimeMillis();
                            skills[quickSlots[0]][4] = 0;
                        }
                        game.dirtyFlags |= 1;
                        renderer.repaint();
                    }
                    break;
                case 51: // KEY_NUM3
                    // Slot 2
                    if (game.stageId != 39 && !locked) {
                        if (quickSlots[1] >= 0 && stats[20] >= getItemCost(quickSlots[1], true) && game.effectManager.useSkill(this, skills[this.quickSlots[1]], state[9])) {
                            state[44] = this.quickSlots[1];
                            stats[20] -= getItemCost(this.quickSlots[1], true);
                            if (this.quickSlots[1] == 9) {
                                stats[20] = 0;
                            }
                            // Slot value 16 also consumes one item
                            if (this.quickSlots[1] == 16) {
                                game.effectManager.applyItem(itemBase - 1, 12, -1, false);
                                itemRecords[itemBase - 1][2]--;
                            }
                            cooldownStarts[1][0] = System.currentTimeMillis();
                            skills[quickSlots[1]][4] = 0;
                        }
                        game.dirtyFlags |= 1;
                        renderer.repaint();
                    }
                    break;
                case 55: // KEY_NUM7
                    // Slot 3
                    if (game.stageId != 39 && !locked) {
                        if (quickSlots[2] >= 0 && stats[20] >= getItemCost(quickSlots[2], true) && game.effectManager.useSkill(this, skills[this.quickSlots[2]], state[9])) {
                            state[44] = this.quickSlots[2];
                            stats[20] -= getItemCost(this.quickSlots[2], true);
                            if (this.quickSlots[2] == 9) {
                                stats[20] = 0;
                            }
                            // Slot value 16 also consumes one item
                            if (this.quickSlots[2] == 16) {
                                game.effectManager.applyItem(itemBase - 1, 12, -1, false);
                                itemRecords[itemBase - 1][2]--;
                            }
                            cooldownStarts[2][0] = System.currentTimeMillis();
                            skills[quickSlots[2]][4] = 0;
                        }
                        game.dirtyFlags |= 1;
                        renderer.repaint();
                    }
                    break;
                case 57: // KEY_NUM9
                    // Slot 4
                    if (game.stageId != 39 && !locked) {
                        if (quickSlots[3] >= 0 && stats[20] >= getItemCost(quickSlots[3], true) && game.effectManager.useSkill(this, skills[this.quickSlots[3]], state[9])) {
                            state[44] = this.quickSlots[3];
                            stats[20] -= getItemCost(this.quickSlots[3], true);
                            if (this.quickSlots[3] == 9) {
                                stats[20] = 0;
                            }
                            // Slot value 16 also consumes one item
                            if (this.quickSlots[3] == 16) {
                                game.effectManager.applyItem(itemBase - 1, 12, -1, false);
                                itemRecords[itemBase - 1][2]--;
                            }
                            cooldownStarts[3][0] = System.currentTimeMillis();
                            skills[quickSlots[3]][4] = 0;
                        }
                        game.dirtyFlags |= 1;
                        renderer.repaint();
                    }
                    break;
                case 35: // KEY_POUND
                    if (game.stageId == 39) {
                        break;
                    }
                    // The pound key uses entry 5: boostStat applies the effect, applyItem with
                    // kind 9 removes one, and the slot is cleared once the row count reaches zero.
                    if (quickSlots[5] != -1) {
                        boostStat(quickSlots[5]);
                        game.effectManager.applyItem(quickSlots[5], 9, -1, false);
                        itemRecords[quickSlots[5]][2]--;
                        if (itemRecords[quickSlots[5]][2] <= 0) {
                            quickSlots[5] = -1;
                        }
                    }
                    game.dirtyFlags |= 1;
                    renderer.repaint();
                    break;
                case 42: // KEY_STAR
                    if (game.stageId == 39) {
                        break;
                    }
                    // The star key works like the pound key with entry 4 and kind 8.
                    if (quickSlots[4] != -1) {
                        boostStat(quickSlots[4]);
                        game.effectManager.applyItem(quickSlots[4], 8, -1, false);
                        itemRecords[quickSlots[4]][2]--;
                        if (itemRecords[quickSlots[4]][2] <= 0) {
                            quickSlots[4] = -1;
                        }
                    }
                    game.dirtyFlags |= 1;
                    renderer.repaint();
                    break;
                case 48: // KEY_NUM0
                    if (game.stageId != 39 && isIdleMode(state[10])) {
                        // The action is free when settings[7] is 1, game.unlocked is set or level
                        // is below 5.
                        if (this.renderer.settings[7] == 1 || game.unlocked || level < 5) {
                            game.effectManager.triggerAction(state[9]);
                        } else {
                            // Otherwise it needs level 5 or more but not 10, fewer than 2 uses in
                            // smsCounts[8] and sendSms returning true; on success settings[7]
                            // becomes 1 and is saved at once through a temporary SaveManager.
                            if (level >= 5 && level != 10 && renderer.smsCounts[8] < 2 && game.sendSms(11, " IF12", 2, 8)) {
                                this.renderer.settings[7] = 1;
                                minigame = new SaveManager(game);
                                minigame.save();
                                minigame = null;
                                MessageBox.getInstance(game).show(game.dialogLines[104], null, 2);
                            }
                        }
                        game.dirtyFlags |= 1;
                        renderer.repaint();
                    }
                    break;
            }
            // Movement keys set direction only in actions 0, 1 and 11.
            if (direction >= 0) {
                selected = false;
                if (state[10] == 11) {
                    // In action 11 the facing changes while the action stays 11, and state[22] is
                    // taken from state[32] unless skipNext asks for one step at 0.
                    if (skipNext) {
                        state[22] = 0;
                        skipNext = false;
                    } else {
                        state[22] = state[32];
                    }
                    setAction(direction, direction, state[10]);
                    game.dirtyFlags |= 1;
                    return;
                }
                // A new direction only turns the unit; a second press in the same direction starts
                // walking (action 1) from frame 1; e.g. facing right in action 0, the first right
                // press does nothing new, since the facing matches and the action becomes 1.
                if (state[9] != direction) {
                    setAction(direction, direction, state[10]);
                    return;
                }
                if (state[10] != 1) {
                    setAction(direction, direction, 1);
                    state[6] = 1;
                    game.dirtyFlags |= 1;
                    return;
                }
            }
        }
    }

    // True for states 0, 1 and 11
    public final boolean isIdleMode(byte action) {
        return action == 0 || action == 1 || action == 11;
    }

    // Move one step unless another unit occupies the target position
    public final void onEvent(int kind, byte action) {
        // While selected is set the step distance is forced to 0, so the target is the current
        // position.
        byte dir = state[22];
        if (selected) {
            dir = 0;
        }
        short[] gridPos = game.isoToScreen(stats[0], stats[1], dir, state[9]);
        short targetGridX = gridPos[0];
        short targetGridY = gridPos[1];
        BattleUnit target;
        // Bytes 2 and 3 of typeBits are passed to pickTarget; the move is made only when no unit
        // is found at the target.
        if ((target = game.pickTarget(targetGridX, targetGridY, (typeBits >> 16) & 0xFF, (typeBits >> 24) & 0xFF, this, true, null, 3)) == null) {
            stats[0] = targetGridX;
            stats[1] = targetGridY;
            // The grid cell in state[0] and state[1] is recomputed from the new position so both
            // stay in step.
            short[] newGridPos = game.screenToGrid(stats[0], stats[1], null, true);
            state[0] = (byte) newGridPos[0];
            state[1] = (byte) newGridPos[1];
            game.dirtyFlags |= 2;
        }
    }

    // Paint HUD (bars, slots, notifications)
    public final void paintHud(Graphics g) {
        if (frames == null) {
            return;
        }
        if (this.hidden2) {
            return;
        }
        // Bars for stats[3], stats[20] and experience
        int i, fontHeight, tipX, barWidth, tipBarWidth;
        short[] corners = new short[4];
        short[] anchor;
        g.setColor(4670015);
        anchor = this.renderer.anchorPoint(null, this.renderer.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 0, 4);
        g.fillRect(anchor[0], anchor[1], 61, 5);
        // Bar widths scale linearly; e.g. stats[3] = 50 of stats[5] = 200 fills 61 * 50 / 200 = 15
        // of the 61 pixels. stats[5] must be non-zero here.
        barWidth = (61 * stats[3] / stats[5]);
        // corners is the {left, top, right, bottom} rectangle handed to drawSprite, so only the
        // filled part of the sprite is shown.
        corners[0] = anchor[0];
        corners[1] = anchor[1];
    	corners[2] = (short)(barWidth + anchor[0]);
    	corners[3] = (short)(5 + anchor[1]);
        this.renderer.drawSprite(g, this.renderer.sprites, anchor[0], anchor[1], 1, 0, corners);
        anchor = this.renderer.anchorPoint(null, this.renderer.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 0, 5);
        g.fillRect(anchor[0], anchor[1], 58, 3);
        if (game.game.settings[0] == 0) {
            barWidth = (58 * stats[20] / 100);
        } else {
            barWidth = (58 * stats[20] / 200);
        }
        corners[0] = anchor[0];
        corners[1] = anchor[1];
    	corners[2] = (short)(barWidth + anchor[0]);
    	corners[3] = (short)(3 + anchor[1]);
        this.renderer.drawSprite(g, this.renderer.sprites, anchor[0], anchor[1], 1, 1, corners);
        anchor = this.renderer.anchorPoint(null, this.renderer.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 0, 6);
        g.fillRect(anchor[0], anchor[1], 54, 2);
        barWidth = (54 * experience[0] / experience[1]);
        corners[0] = anchor[0];
        corners[1] = anchor[1];
    	corners[2] = (short)(barWidth + anchor[0]);
    	corners[3] = (short)(2 + anchor[1]);
        this.renderer.drawSprite(g, this.renderer.sprites, anchor[0], anchor[1], 1, 2, corners);
        this.renderer.drawSprite(g, this.renderer.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 0, -1, null);
        tipBarWidth = barWidth = 0;
        // Timer bars
        g.setColor(1827328);
        if (extraTimer1 > 0) {
            // Timer bars are 20 pixels for 400 ticks; e.g. extraTimer1 = 200 draws 10 pixels.
            barWidth = 20 * extraTimer1 / 400;
        	this.renderer.drawSprite(g, this.renderer.sprites, 2, 55, 8, 18, null);
            g.fillRect(22, 62, barWidth, 3);
        }
        if (extraTimer2 > 0) {
            barWidth = 20 * extraTimer2 / 400;
        	this.renderer.drawSprite(g, this.renderer.sprites, 2, 71, 8, 19, null);
            g.fillRect(22, 78, barWidth, 3);
        }
        if (extraTimer3 > 0) {
            barWidth = 20 * extraTimer3 / 400;
        	this.renderer.drawSprite(g, this.renderer.sprites, 2, 87, 8, 20, null);
            g.fillRect(22, 94, barWidth, 3);
        }
        // Tip box
        fontHeight = this.renderer.font.getHeight();
        tipX = TextUtil.screenWidth - 61 - 30;
        barWidth = 0;
        // The tip box appears only while effectTicks is positive, showing tipText and a 61-pixel
        // progress bar.
        if (effectTicks > 0) {
            tipBarWidth = 61 * this.progress[1] / this.progress[0];
            g.setColor(0);
            g.fillRect(tipX, 5, 80, 35);
            g.setColor(0x00FFFFFF);
            g.setFont(this.renderer.font);
            g.drawString(tipText, tipX + 40, 8, 0x1 | 0x10);
            // Progress bar
            corners[0] = (short)(tipX + 10);
            corners[1] = (short)(5 + fontHeight + 7);
            corners[2] = (short)(tipX + 10 + tipBarWidth);
            corners[3] = (short)(5 + fontHeight + 12);
            game.game.drawSprite(g, game.game.sprites, tipX, 5 + fontHeight + 7, 1, 0, corners);
        }
        // Counter
        if (ticketCount > 0) {
            game.game.drawText(g, TextUtil.screenWidth - 53, 65 + fontHeight, "@", false, null, 7, 13);
            // The count is shifted left 13 pixels per digit so it ends next to the '@' sign; e.g.
            // 42 starts 26 pixels left of it.
            if (ticketCount < 10) {
                game.game.drawText(g, TextUtil.screenWidth - 53 - 13, 65 + fontHeight, "" + ticketCount, false, null, 7, 13);
            } else if (ticketCount < 100) {
                game.game.drawText(g, TextUtil.screenWidth - 53 - 2 * 13, 65 + fontHeight, "" + ticketCount, false, null, 7, 13);
            } else {
                game.game.drawText(g, TextUtil.screenWidth - 53 - 3 * 13, 65 + fontHeight, "" + ticketCount, false, null, 7, 13);
            }
        }
        // Slots 4 and 5 with their counts
        for (i = 0; i < 2; i++) {
            if (quickSlots[i + 4] >= 0) {
                anchor = renderer.anchorPoint(null, renderer.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 0, i + 11);
                // Consumable rows below 3 use icon 7 and the rest icon 8, matching boostStat's
                // split between stats[3] and stats[20].
                this.renderer.drawSprite(g, this.renderer.sprites, anchor[0] - 6, anchor[1] - 8, 9, quickSlots[i + 4] < 3 ? 7 : 8, null);
                // Two-digit counts start 5 pixels further left than one-digit counts.
                if (itemRecords[quickSlots[i + 4]][2] > 9) {
                    game.game.drawText(g, anchor[0] - 1, anchor[1] - 2, "" + itemRecords[quickSlots[i + 4]][2], false, null, 6, 5);
                } else {
                    game.game.drawText(g, anchor[0] + 4, anchor[1] - 2, "" + itemRecords[quickSlots[i + 4]][2], false, null, 6, 5);
                }
            }
            anchor = renderer.anchorPoint(null, renderer.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 0, i + 11);
            this.renderer.drawSprite(g, this.renderer.sprites, anchor[0] - 8, anchor[1] - 9, 6, 14 + i, null);
        }
        // Slots 0 to 3
        for (i = 0; i < 4; i++) {
            anchor = renderer.anchorPoint(null, renderer.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 0, i + 7);
            if (quickSlots[i] >= 0) {
                game.game.drawSprite(g, game.game.sprites, anchor[0], anchor[1], 8, quickSlots[i], null);
                // Overlay when stats[20] does not cover the cost
                if (stats[20] < getItemCost(quickSlots[i], false) && quickSlots[i] != 16) {
                    game.game.drawSprite(g, game.game.sprites, anchor[0], anchor[1], 8, 21, null);
                }
            }
            // Key icons
            renderer.drawSprite(g, renderer.sprites, anchor[0] - 7, anchor[1] - 9, 6, i < 2 ? 2 * i + 1 : 2 * (i + 1) + 1, null);
        }
        anchor = renderer.anchorPoint(null, renderer.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 0, 13);
        // Matches the zero key: with settings[7] at 0 and level 10, onStep neither triggers the
        // action nor offers it, so the icon is greyed.
        if (this.renderer.settings[7] == 0 && level == 10) {
            game.game.drawSprite(g, game.game.sprites, anchor[0], anchor[1], 8, 21, null);
        }
        this.renderer.drawSprite(g, this.renderer.sprites, anchor[0] - 7, anchor[1] - 9, 6, 0, null);
        // Message queue
        for (i = 0; i < this.messages.size() / 2; i++) {
            int[] posAndColor = (int[]) this.messages.elementAt(i * 2 + 1);
            // New messages are placed at or below screenHeight - 30 by addMessage, and lower ones
            // stay hidden until onStep scrolls them up to that line.
            if (posAndColor[0] <= TextUtil.screenHeight - 30) {
                g.setColor(23295);
                g.setColor(0);
                TextUtil.drawText(this.messages.elementAt(i * 2).toString(), TextUtil.screenWidth / 2, posAndColor[0], g, 0, 0x00FFFFFF, 0x1 | 0x10);
            }
        }
        // The clip is reset to the full screen for whatever draws next.
        g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
    }

    public final boolean canOpenMenu() {
        // Returns false for stage types 1, 13, 14 and 24 to 30; onStep uses this to gate the five
        // key.
        int stageType = game.getStateValue(2, 0, false);
        return !(stageType == 1
                || stageType == 13
                || stageType == 14
                || stageType == 24
                || stageType == 25
                || stageType == 26
                || stageType == 27
                || stageType == 28
                || stageType == 29
                || stageType == 30);
    }

    // Grant one random materialTable item whose field 4 matches targetCode
    public final void pickRandomMatch() {
        Vector matches = new Vector();
        // Only entries up to materialTable.size() / 2 - 2 are scanned.
        for (int i = 0; i <= renderer.materialTable.size() / 2 - 2; i++) {
            int code;
            // Tens digits must match; a target with units 0 accepts any units digit, so targetCode
            // 30 matches codes 30 to 39 while 32 matches only 32.
            if ((code = renderer.readTable(renderer.materialTable, i, 4, 0, null, false)) / 10 == targetCode / 10) {
                if (targetCode % 10 == 0) {
                    // Indices are stored as strings in a Vector and parsed back when one is
                    // picked.
                    matches.addElement(new StringBuffer(String.valueOf(i)).toString());
                } else if (code % 10 == targetCode % 10) {
                    matches.addElement(new StringBuffer(String.valueOf(i)).toString());
                }
            }
        }
        // With no match nothing is granted.
        if (matches.size() > 0) {
            // The chosen index is cast to byte, so this assumes materialTable indices under 128.
            grantReward((byte) Integer.parseInt(matches.elementAt((byte) game.randomInt(matches.size())).toString()), 5, 1, true);
        }
    }

    // Check item usage task
    public final void advanceTask(int id, int amount) {
        // Quest rows 11 to 15 are checked: column 0 is status (1 active, 2 done), column 2 the
        // item id, column 3 the goal and column 4 the count.
        for (int i = 0; i < 5; i++) {
            if (game.questProgress[11 + i][0] == 1 && id == game.questProgress[11 + i][2]) {
                game.questProgress[11 + i][4] += amount;
                // Reaching the goal marks the row done and sets game.pendingBadge to 9 only when
                // no badge is already pending.
                if (game.questProgress[11 + i][4] >= game.questProgress[11 + i][3]) {
                    game.questProgress[11 + i][0] = 2;
                    if (game.pendingBadge == 0) {
                        game.pendingBadge = 9;
                        return;
                    }
                }
                // Only the first active row for this id is advanced.
                return;
            }
        }
    }

    // Get item cost for display and validation; slot value 16 is handled separately
    public final short getItemCost(int slotIndex, boolean purchase) {
        // The cost is column 3 of skillTable, narrowed to a byte.
        byte cost = (byte) game.game.readTable(game.game.skillTable, slotIndex, 3, 0, null, false);
        if (slotIndex == 16) {
            // Value 16 costs nothing while row itemBase - 1 has stock.
            if (game.player.itemRecords[itemBase - 1][2] > 0) {
                return 0;
            }
            if (purchase) {
                // On purchase, five of item 127 (type 6) are granted once sendSms returns true, or
                // dropped beside the player when grantReward fails.
                if (game.sendSms(14, " IF15", 1, -1) && !game.player.grantReward(127, 6, 5, true)) {
                    short[] drop = new short[5];
                    short[] screenPos = new short[2];
                    int gridX = game.player.state[0] + game.effectManager.offsets[0][0];
                    int gridY = game.player.state[1] + game.effectManager.offsets[0][1];
                    drop[0] = 127;
                    drop[3] = 6;
                    drop[4] = 5;
                    game.gridToScreen(gridX, gridY, screenPos);
                    drop[1] = screenPos[0];
                    drop[2] = screenPos[1];
                    game.effectManager.groundItems.addElement(drop);
                }
            }
            // 10000 is above the 200 cap of stats[20], so without stock the slot cannot fire in
            // this call even after a purchase.
            return 10000;
        }
        return cost;
    }
}
