/*
 * Models one unit on the battle map, the player included, as packed byte and short arrays plus
 * flag fields, and drives it through a per-tick state machine. A unit is constructed, sized with
 * allocate, placed with setFrames and given table stats with loadStats. After that, act(-1, arg)
 * runs each tick to advance the animation, count down timers and handle the current action in
 * state[10], while setAction switches actions and maps each one to an animation index in state[7].
 * Hits are resolved by attack, which scans game.sortedObjects, writes the damage into each
 * target's stats[13] and pushes the target into a hit reaction. The draw methods only read this
 * state, readState and writeState save it in one fixed field order, and the static auraActive flag
 * plus many fields of game.player are shared by every unit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A unit on the battle map: the player, allies, enemies and bosses.
 *
 * state[] holds the byte-sized values:
 *   0,1   tile column and row       2,3   starting tile
 *   4     wait timer                5     level
 *   6     frame within the animation
 *   7     animation index (-1 = nothing to show)
 *   8     script id                 9     facing
 *   10    current action            11    animation direction
 *   12    combo step                13    team (1 = player)
 *   14-19 equipped item ids         21,22 animation delay and move step
 *   31,32 base values of 21 and 22  41    team of the last attacker
 *   43,45 hit effect frames left and kind
 * Indexes above 13 exist only on full units (see allocate).
 *
 * stats[] holds the short-sized values:
 *   0,1 screen position, 3 hit points, 5 maximum hit points,
 *   13 damage of the last hit taken, 20 rage.
 */
public class BattleUnit {

    // script run when the unit has no script of its own
    public static int[] hashKeys = {273678753, 689963808, -1991245422};

    /**
     * Animations indexed by state[7]; each row lists the cell ids that drawSprite and getCellFlags
     * take, with state[6] as the position in the row. When null, the unit is a frameless map
     * object: it never shows an animation, uses a tile-sized area in canReach and never stops a
     * non-player unit's step in act.
     */
    public short[][]   frames;
    /**
     * Optional second sprite drawn by drawOverlay with the same frame index; when it is longer
     * than the current animation, act lets state[6] run on to the overlay's end before wrapping.
     */
    public short[]     overlayFrames;

    public short[]     stats;
    public byte[]      state;
    public byte[]      attackBox; // attack hitbox offset {x1,y1,x2,y2}
    public byte[]      baseBox; // base hitbox offset {x1,y1,x2,y2}
    public short       labelOffset; // height of the first frame
    public short       boxWidth; // width of the first frame

    public boolean     inRange; // visible inside the clip area
    /**
     * Set when the idle loop, an attack, the death action, a hit reaction or action 22 ends; in
     * the code here only setFrames clears it.
     */
    public boolean     actionDone;
    /**
     * When set while game.skipHud is on, a moving non-player unit makes the map view follow it;
     * setFrames and revive clear it.
     */
    public boolean     followed;
    public boolean     selected;
    /**
     * Mirrors whether allocate was called with full: setFrames derives it from the state length,
     * and readState reads it first so the arrays are sized before the rest is loaded.
     */
    public boolean     bigSprite;  // full unit with the larger arrays
    /**
     * Besides the kind field, the low four bits give the frame delay used by kind 50, and bits
     * 16-23 and 24-31 are passed to game.pickTarget when checking a step. Kind 1 takes the
     * player's damage formulas, kinds 2-19 form tier 1 in getTier, and kinds 20 and up are never
     * hit by attack.
     */
    public int         typeBits;   // bits 4-9: unit kind
    /**
     * Set from the phase argument of setFrames, -1 for frameless units, and carried through save
     * and load.
     */
    public int         statusPhase;

    public GameWorld2  game;
    /**
     * Same object as game.scriptRunner; act reports the progress of non-player actions to it
     * through onUnitEvent.
     */
    public ActionQueue eventQueue;
    public EffectManager  effects;
    public Vector      pending;


    /**
     * Counts repeat passes of the circling action 17 and the player's action 19; both leave after
     * the fourth pass, once it has reached 3.
     */
    public byte        stepCounter;
    /**
     * Passed to attack as the attack power on every hit frame.
     */
    public byte        power;
    /**
     * Knockback queued by attack: type 1 from the player's combo frames, type 2 from skills 15 and
     * 27. Action 8 applies it once and resets it to 0, using debuffLevel as the push direction.
     */
    public byte        debuffType;
    public byte        debuffLevel;
    /**
     * Set by attack when skill 14, 29, 32 or 40 lands; action 14 then starts its finisher, and
     * setAction clears it on full units.
     */
    public boolean     piercing;
    public boolean     hidden;
    /**
     * Ticks since the last frame change: act increments it, wraps it at 126 and zeroes it whenever
     * the frame advances, so tickCounter % delay == 0 marks the advance tick.
     */
    public byte        tickCounter;
    public Vector      popups; // damage numbers {value, frames left, crit}

    /**
     * Full units only: one row of six bytes per skill id, indexed directly by the id. Column 0 is
     * the action from effects.skillAction, 1 the level, 2 and 4 the computed cost, 3 and 5 skill
     * table columns 1 and 8; column 3 of row state[44] is what effects.spawn receives.
     */
    public byte[][]    skills;
    /**
     * One row per drop entry: the chance first, then item id and amount pairs; stays null when the
     * monster table lists no drops.
     */
    public byte[][]    itemDrops;
    public short       sourceId; // row in the monster table


    public byte[]      extra;
    public Vector      waypoints; // tiles still to walk to
    /**
     * Multiplies the delay in state[21] to give the ticks per frame; setAction resets it to 1 and
     * applyFrameData mode 0 overwrites it, and a value of 0 makes the animation advance every
     * tick.
     */
    public byte        speedScale; // set from frame data

    /**
     * Passes left in the recoil action 31; each loop decrements it, and the unit charges with
     * action 32 when it reaches 0.
     */
    public byte        chargeCount;
    /**
     * Shots left in action 34, which repeats until it reaches 0.
     */
    public byte        beamCount;
    /**
     * Counted down on even stateRegs[0] ticks; on expiry the move step and its base become 3 and
     * buffTimers[12] is cleared. Death of a kind 10 or 13 unit resets it.
     */
    public short       cooldown;
    /**
     * Uses left of the low-health recovery action 38; loadStats gives kind 10 units one, and the
     * death of a kind 10 or 13 unit restores it.
     */
    public byte        alertCount;
    /**
     * Chooses which of the three extra timers action 41 sets to 400 on its first frame: 1, 2 or 3,
     * any other value sets none.
     */
    public byte        pendingKind;
    /**
     * One-based row of the kind-52 cast sprite that drawCast plays, 0 for none; castFrame is that
     * sprite's current frame.
     */
    public byte        castStage;
    public byte        castFrame;
    /**
     * On game.player these act as shared counters read by other units: reserved1 above 0 stops
     * non-player attacks, reserved2 drives action 23, reserved3 and reserved5 keep the guard
     * action 24 and its counter alive, and reserved4 holds action 10.
     */
    public byte        reserved1;
    public byte        reserved2;
    public byte        reserved3;
    public byte        reserved4;
    public byte        reserved5;

    /**
     * Timers set to 400 by action 41 and saved with the unit. On the player, extraTimer1 above 0
     * raises player damage by a fifth and extraTimer3 halves damage from non-player attackers; on
     * a target, extraTimer2 above 0 skips the hit reaction and lets it be hit again at once.
     */
    public short       extraTimer1;
    public short       extraTimer2;
    public short       extraTimer3;
    /**
     * Action 20 repeats while it is above 0, and a player unit leaves action 21 as soon as it is
     * 0.
     */
    public byte        chantTimer;
    public short       flightX = -1;  // current projectile position
    public short       flightY = -1;
    /**
     * Deflections left while auraActive is on: a hit on a unit with charges uses one and pushes it
     * into action 21 instead of dealing damage; at the end of action 21, a count of 0 ends the
     * stance.
     */
    public byte        charges;
    public short       targetX; // projectile target
    public short       targetY;
    /**
     * True from the end of action 37 until updateProjectile lands the shot at targetX, targetY.
     */
    public boolean     projectileActive;

    /**
     * Full units only, 14 entries, raised by item buff masks for the player. In attack, entries 0,
     * 2, 3 and 6 act as crit bonus, chance to mark the target's entry 9, reflect percent and
     * chance to start the target's entry 10; entries 8 to 10 are timers run on even ticks, 8
     * halving the frame delay, 10 doubling it, and 9 drawing the kind-54 marker and holding back
     * onStep.
     */
    public byte[]      buffTimers;
    /**
     * Base crit chance in percent from monster table column 24; readState reloads it from the
     * table instead of saving it.
     */
    public byte        critChance;

    /**
     * Shared by all units: set while any unit runs action 20 and cleared when action 20 or 21
     * ends; it enables charge deflection in attack.
     */
    public static boolean auraActive;
    /**
     * Alternate walk: moves use animation dirs[4] + 48 instead of + 4, and the player leaves it
     * through action 11 on reaching the last waypoint.
     */
    public boolean     altMode;

    /**
     * Links the unit to the world and its shared script runner and effect manager; the state and
     * stats arrays do not exist until allocate runs, so allocate must come before setFrames,
     * loadStats and act.
     */
    public BattleUnit(GameWorld2 game) {
        this.game      = game;
        this.eventQueue  = game.scriptRunner;
        this.effects    = game.effectManager;
        this.waypoints        = new Vector();
        this.stepCounter  = 0;
        this.power        = 0;
        this.debuffType   = 0;
        this.debuffLevel  = 0;
        this.piercing = false;
        this.hidden     = false;

        this.attackBox = new byte[4];
        this.baseBox = new byte[4];
        this.speedScale             = 1;
    }

    /**
     * Sizes the arrays for a full unit or a light one. Light units get 3 stats (position and the
     * revive countdown) and 14 state bytes, so any path touching stats past 2, state past 13, or
     * skills, popups, pending or buffTimers needs a full unit; several methods test state.length >
     * 14 for this.
     */
    public final void allocate(boolean full) {

        if (full) {
            this.skills       = new byte[22][6];
            this.stats         = new short[24];
            this.state         = new byte[49];
            this.pending        = new Vector();
            this.popups      = new Vector();
            this.buffTimers    = new byte[14];
        } else {
            this.stats         = new short[3];
            this.state         = new byte[14];
        }

        // Starts with no animation, which hides the unit and makes isIncapacitated report true
        // until setAction assigns one.
        this.state[7] = -1;
    }

    /**
     * Reports a unit that can't take part: hidden (state[7] below 0), in the death action 5, or,
     * when checkBoss is set, of kind 20 or above. attack passes true, so those kinds are never
     * hit; canReach passes false.
     */
    public final boolean isIncapacitated(boolean checkBoss) {
        if (this.state[7] < 0) return true;
        //倒れてる
        if (this.state[10] == 5) return true;

        if (checkBoss) {
            int kind = (this.typeBits >> 4) & 63;
            if (kind >= 20) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests whether the given box overlaps this unit's base box placed at its position from
     * game.screenToGrid. Frameless units use half the map cell size plus 2 on each side, so
     * mapParams[10] of 32 gives -18..18 horizontally; framed units that are incapacitated never
     * match.
     */
    public final boolean canReach(short[] box) {
        int left = this.baseBox[0];
        int top = this.baseBox[1];
        int right = this.baseBox[2];
        int bottom = this.baseBox[3];
        if (this.frames == null) {
            left = -((this.game.mapParams[10] >> 1) + 2);
            top = -((this.game.mapParams[11] >> 1) + 2);
            right = (this.game.mapParams[10] >> 1) + 2;
            bottom = (this.game.mapParams[11] >> 1) + 2;
        } else if (this.isIncapacitated(false)) {
            return false;
        }

        short[] pos = this.game.screenToGrid(this.stats[0], this.stats[1], null, false);
        short[] bounds = new short[]{(short) (pos[0] + left), (short) (pos[1] + top), (short) (pos[0] + right), (short) (pos[1] + bottom)};
        return TextUtil.intersects(box, bounds);
    }

    /**
     * Switches to an action and picks its animation: anim is the 0-3 direction and each action
     * adds a fixed base, so action 1 with anim 2 gives index 6. Full units also forget their last
     * attacker, which lets that team hit them again, and lose piercing.
     */
    public final void setAction(int facing, int anim, int action) {
        this.state[9] = (byte) facing;
        this.state[10] = (byte) action;
        this.state[11] = (byte) anim;
        if (this.state.length > 14) {
            this.state[41] = -1;
            this.piercing = false;
        }

        // Any speed change from frame data ends with the action.
        this.speedScale = 1;
        if (this.frames == null) {
            this.state[7] = -1;
        } else {
            // Most cases restart at frame 0. Cases 11, 20 and 24 keep state[6], so actions that
            // re-enter themselves each tick still play through; 16, 22 and 23 use fixed indexes
            // whatever the direction.
            switch (this.state[10]) {
                case 0:
                case 7:
                    this.state[12] = 0;
                    this.state[6] = 0;
                    this.state[7] = (byte) anim;
                    break;
                case 1:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + this.state[10] * 4);
                    break;
                case 2:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 44);
                    break;
                // Attack: the combo step in state[12] selects the row, four apart per step. The
                // player uses 20 + step*4 (step 1 with anim 3 gives 27) and sets
                // player.pendingTick; others use 16 + step*4.
                case 3:
                    this.state[6] = 0;
                    if (this.state[13] == 1) {
                        this.game.player.pendingTick = true;
                        this.state[7] = (byte) (anim + 20 + this.state[12] * 4);
                    } else {
                        this.state[7] = (byte) (anim + 16 + this.state[12] * 4);
                    }
                    break;
                case 5:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 12);
                    break;
                case 6:
                    this.state[6] = 0;
                    if (this.state[13] == 1) {
                        this.state[7] = (byte) (anim + 16);
                    } else {
                        this.state[7] = (byte) (anim + 20);
                    }
                    break;
                case 8:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 8);
                    break;
                case 9:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 12);
                    break;
                case 10:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 68);
                    break;
                case 11:
                    this.state[7] = (byte) (anim + 48);
                    break;
                case 12:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 16);
                    break;
                case 13:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 52);
                    break;
                case 14:
                    this.state[6] = 0;
                    if (this.state[13] == 1) {
                        this.state[7] = (byte) (anim + 60);
                    } else {
                        this.state[7] = (byte) (anim + 24);
                    }
                    break;
                case 15:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 56);
                    break;
                case 16:
                    this.state[6] = 0;
                    if (this.state[13] == 1) {
                        this.state[7] = 80;
                    } else {
                        this.state[7] = 40;
                    }
                    break;
                case 17:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 28);
                    break;
                case 18:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 32);
                    break;
                case 19:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 64);
                    break;
                case 20:
                    this.state[7] = (byte) (anim + 32);
                    break;
                case 21:
                    this.state[6] = 0;
                    if (this.state[13] == 1) {
                        this.state[7] = (byte) (anim + 36);
                    } else {
                        this.state[7] = (byte) (anim + 20);
                    }
                    break;
                case 22:
                    this.state[6] = 0;
                    this.state[7] = 41;
                    break;
                case 23:
                    this.state[6] = 0;
                    this.state[7] = 42;
                    break;
                case 24:
                    if (this.state[13] == 1) {
                        this.state[7] = (byte) (anim + 32);
                    } else {
                        this.state[7] = (byte) (anim + 36);
                    }
                    break;
                case 25:
                    this.state[6] = 0;
                    if (this.state[13] == 1) {
                        this.state[7] = (byte) (anim + 24);
                    } else {
                        this.state[7] = (byte) (anim + 16);
                    }
                    break;
                case 26:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 20);
                    break;
                case 27:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 24);
                    break;
                case 28:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 28);
                    break;
                case 29:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 20);
                    break;
                case 30:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 24);
                    break;
                case 31:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 20);
                    break;
                case 32:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 24);
                    break;
                case 33:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 28);
                    break;
                case 34:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 32);
                    break;
                case 35:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 24);
                    break;
                case 36:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 28);
                    break;
                case 37:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 20);
                    break;
                case 38:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 16);
                    break;
                case 39:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 24);
                    break;
                case 40:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 40);
                    break;
                case 41:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 76);
                    break;
                case 42:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 72);
                    break;
                case 43:
                    this.state[6] = 0;
                    this.state[7] = (byte) (anim + 81);
                    break;
                // Unknown actions behave like idle and also reset the combo step.
                default:
                    this.state[12] = 0;
                    this.state[6] = 0;
                    this.state[7] = (byte) anim;
            }
        }
    }

    /**
     * Fills the unit from row monsterId of the monster table, scaled by level; frameless units and
     * kind 50 are left untouched. With levelUp it only applies a level-up to an already loaded
     * unit and returns.
     */
    public final void loadStats(int level, int monsterId, int variant, boolean levelUp) {
        if (this.frames != null && (this.typeBits >> 4 & 63) != 50) {
            if ((this.typeBits >> 4 & 63) == 10) {
                this.alertCount = 1;
            }

            this.state[5] = (byte) level;
            // Level-up: above 99 the level is capped and nothing is gained; otherwise max HP grows
            // by 2 up to level 21, 3 up to 41 and 4 beyond (level 30 gives +3), HP is refilled,
            // stats[4] reset from stats[6], and the player earns 5 bonus points.
            if (levelUp) {
                if (this.state[5] > 99) {
                    this.state[5] = 99;
                    return;
                }

                this.game.updateBadge(6, true);
                if (this.state[5] <= 21) {
                    stats[5] += 2;
                } else if (this.state[5] <= 41) {
                    stats[5] += 3;
                } else {
                    stats[5] += 4;
                }

                stats[3] = stats[5];
                stats[4] = stats[6];
                this.game.player.bonusPoints += 5;
                return;
            }

            // no level given: take the player's level with a small random spread
            if (this.state[5] <= 0) {
                // Adds randomInt(5) - 1 to the player's level and clamps the result into 1..99.
                this.state[5] = this.game.player.state[5];
                this.state[5] += this.game.randomInt(5) - 1;
                if (this.state[5] < 1) {
                    this.state[5] = 1;
                } else if (this.state[5] > 99) {
                    this.state[5] = 99;
                }
            }

            sourceId = (short) monsterId;
            // Columns 11 and 12 are the frame delay and move step; their copies in state[31] and
            // state[32] are the bases that buff timers and revive restore.
            this.state[20] = (byte) this.game.game.readTable(this.game.game.monsterTable, monsterId, 10, 0, null, false);
            this.state[21] = (byte) this.game.game.readTable(this.game.game.monsterTable, monsterId, 11, 0, null, false);
            this.state[31] = this.state[21];
            this.state[22] = (byte) this.game.game.readTable(this.game.game.monsterTable, monsterId, 12, 0, null, false);
            this.state[32] = this.state[22];
            this.state[30] = (byte) this.game.game.readTable(this.game.game.monsterTable, monsterId, 21, 0, null, false);

            // Columns 13-18 fill the six equipment slots state[14..19].
            for (int slot = 0; slot < 6; ++slot) {
                this.state[14 + slot] = (byte) this.game.game.readTable(this.game.game.monsterTable, monsterId, 13 + slot, 0, null, false);
            }

            // four decimal digits go to state[23..26]
            short code = (short) this.game.game.readTable(this.game.game.monsterTable, monsterId, 1, 0, null, false);
            // Splits the code column by powers of ten: 1203 gives 1, 2, 0, 3, subtracting each
            // digit's share before the divisor drops. state[23] later steers chooseDirection and
            // state[24] goes into the player's progress display when the unit is hit.
            int divisor = 1000;
            for (int digit = 0; digit < 4; ++digit) {
                this.state[23 + digit] = (byte) (code / divisor);
                code -= this.state[23 + digit] * divisor;
                divisor /= 10;
            }

            // attack turns a 1 here into 2 when the unit is hit.
            this.state[39] = this.state[24];
            String[] text = new String[]{""};
            this.game.game.readTable(this.game.game.monsterTable, monsterId, 20, 0, text, false);
            // The drop column reads ids%chances, with both lists split on '/' and matched by
            // position; each id is a drop table row whose columns 0 and 1 hold '/'-separated item
            // ids and amounts. Example: ids 3/7 with chances 50/20 build two rows, the first
            // starting with 50.
            if (!text[0].equals("")) {
                text = TextUtil.split(text[0], '%');
                String[] dropIds = TextUtil.split(text[0], '/');
                String[] dropChances = TextUtil.split(text[1], '/');
                String[] itemIds = new String[]{""};
                String[] amounts = new String[]{""};
                this.itemDrops = new byte[dropIds.length][];

                for (int drop = 0; drop < dropIds.length; ++drop) {
                    this.game.game.readTable(this.game.game.dropTable, Integer.parseInt(dropIds[drop]), 0, 0, itemIds, false);
                    this.game.game.readTable(this.game.game.dropTable, Integer.parseInt(dropIds[drop]), 1, 0, amounts, false);
                    itemIds = TextUtil.split(itemIds[0], '/');
                    amounts = TextUtil.split(amounts[0], '/');
                    // Row layout is chance, then item and amount pairs, so two items give five
                    // bytes.
                    this.itemDrops[drop] = new byte[1 + itemIds.length * 2];
                    this.itemDrops[drop][0] = (byte) Integer.parseInt(dropChances[drop]);

                    for (int item = 0; item < itemIds.length; ++item) {
                        this.itemDrops[drop][1 + item * 2] = (byte) Integer.parseInt(itemIds[item]);
                        this.itemDrops[drop][1 + item * 2 + 1] = (byte) Integer.parseInt(amounts[item]);
                    }
                }
            }

            text[0] = "";
            this.game.game.readTable(this.game.game.monsterTable, monsterId, 22, 0, text, false);
            // The skill column uses the same ids%levels layout; each id must be below 22, the
            // number of rows in skills.
            if (!text[0].equals("")) {
                String[] parts = TextUtil.split(text[0], '%');
                String[] skillIds = TextUtil.split(parts[0], '/');
                String[] skillLevels = TextUtil.split(parts[1], '/');

                for (int n = 0; n < skillIds.length; ++n) {
                    byte skill = (byte) Integer.parseInt(skillIds[n]);
                    this.skills[skill][0] = this.effects.skillAction(skill);
                    this.skills[skill][1] = (byte) Integer.parseInt(skillLevels[n]);
                    this.skills[skill][3] = (byte) this.game.game.readTable(this.game.game.skillTable, skill, 1, 0, null, false);
                    this.skills[skill][5] = (byte) this.game.game.readTable(this.game.game.skillTable, skill, 8, 0, null, false);
                    byte baseCost = (byte) this.game.game.readTable(this.game.game.skillTable, skill, 4, 0, null, false);
                    // Cost is base + base*(level-1)*col8/2/100 in integer steps: base 10, level 3
                    // and column 8 of 50 give 10 + 1000/2/100 = 15, stored as both current and
                    // full cost.
                    this.skills[skill][4] = this.skills[skill][2] = (byte) (baseCost + baseCost * (this.skills[skill][1] - 1) * this.skills[skill][5] / 2 / 100);
                    this.effects.applyTalentEffect(this, skill, 1);
                }
            }

            // Growth is a percent per level: each base value gains base*growth*level/100, so base
            // 40 with growth 5 at level 10 becomes 60. stats[5..9] take columns 2-6, stats[10]
            // column 7 and stats[12] column 9.
            byte growth = (byte) this.game.game.readTable(this.game.game.monsterTable, monsterId, 23, 0, null, false);

            for (int n = 0; n < 5; ++n) {
                this.stats[5 + n] = (short) this.game.game.readTable(this.game.game.monsterTable, monsterId, 2 + n, 0, null, false);
                this.stats[5 + n] += this.stats[5 + n] * growth * this.state[5] / 100;
            }

            this.stats[10] = (short) this.game.game.readTable(this.game.game.monsterTable, monsterId, 7, 0, null, false);
            this.stats[10] += this.stats[10] * growth * this.state[5] / 100;
            this.stats[12] = (short) this.game.game.readTable(this.game.game.monsterTable, monsterId, 9, 0, null, false);
            this.stats[12] += this.stats[12] * growth * this.state[5] / 100;
            // For the player team, the player's status table is rebuilt from the player's own
            // equipment ids, and each equipped id within range is marked in discovered.
            if (this.state[13] == 1) {
                for (int slot = 0; slot < this.game.player.statusTable.length; ++slot) {
                    this.game.player.statusTable[slot][0] = this.game.player.state[slot + 14];
                    this.game.player.statusTable[slot][1] = 0;
                    this.game.player.statusTable[slot][2] = 1;
                    this.game.player.statusTable[slot][3] = (byte) this.game.game.readTable(this.game.game.itemTable, this.game.player.state[slot + 14] - 1, 1, 0, null, false);
                    this.game.player.statusTable[slot][4] = 0;
                    this.game.player.statusTable[slot][5] = 0;
                    this.game.player.statusTable[slot][6] = 0;
                    this.game.player.statusTable[slot][7] = 0;
                    if (this.game.player.state[slot + 14] > 0 && this.game.player.state[slot + 14] - 1 < this.game.player.discovered.length) {
                        this.game.player.discovered[this.game.player.state[slot + 14] - 1] = 1;
                    }
                }

                // a full matching set enables the bonuses of every slot
                int setBonus = 0;
                // Slots state[15..18] must share one positive item type; slots 14 and 19 are not
                // compared.
                if (this.state[15] != 0 && this.game.getItemType(this.state[15]) > 0 &&
                        this.game.getItemType(this.state[15]) == this.game.getItemType(this.state[16]) &&
                        this.game.getItemType(this.state[15]) == this.game.getItemType(this.state[17]) &&
                        this.game.getItemType(this.state[15]) == this.game.getItemType(this.state[18])) {
                    setBonus = 25;
                }

                // Item rows are id - 1, and id 0 means an empty slot. Every item adds column 7 to
                // stats[12]; only slot 0 adds column 6 to stats[21].
                for (int slot = 0; slot < 6; ++slot) {
                    if (this.state[slot + 14] != 0) {
                        byte statMask = (byte) this.game.game.readTable(this.game.game.itemTable, this.state[slot + 14] - 1, 2, 0, null, false);
                        byte defense = (byte) this.game.game.readTable(this.game.game.itemTable, this.state[slot + 14] - 1, 7, 0, null, false);
                        this.stats[12] += defense;
                        if (slot == 0) {
                            short attack = (short) this.game.game.readTable(this.game.game.itemTable, this.state[slot + 14] - 1, 6, 0, null, false);
                            this.stats[21] += attack;
                        }

                        // Mask bits 0-4 choose which of stats[5..9] gain a bonus, and the values
                        // sit in consecutive columns from 3 in bit order: mask 18 (bits 1 and 4)
                        // adds column 3 to stats[6] and column 4 to stats[9].
                        byte column = 0;
                        if (statMask > 0) {
                            for (int bit = 0; bit < 5; ++bit) {
                                if ((statMask >> bit & 1) == 1) {
                                    byte bonus = (byte) this.game.game.readTable(this.game.game.itemTable, this.state[slot + 14] - 1, 3 + column, 0, null, false);
                                    this.stats[bit + 5] += bonus;
                                    ++column;
                                }
                            }
                        }

                        // Buff mask bits 0-7 add to buffTimers the same way from column 9, but
                        // only for slots 0 and 5 unless the set bonus is on.
                        byte buffMask;
                        if ((buffMask = (byte) this.game.game.readTable(this.game.game.itemTable, this.state[slot + 14] - 1, 8, 0, null, false)) > 0
                                && (slot == 0 || slot == 5 || setBonus > 0)) {
                            byte buffColumn = 0;

                            for (int bit = 0; bit < 8; ++bit) {
                                if ((buffMask >> bit & 1) == 1) {
                                    byte bonus = (byte) this.game.game.readTable(this.game.game.itemTable, this.state[slot + 14] - 1, 9 + buffColumn, 0, null, false);
                                    this.buffTimers[bit] += bonus;
                                    ++buffColumn;
                                }
                            }
                        }
                    }
                }

            } else {
                // Only non-player units take the upper damage bound from column 8.
                this.stats[11] = (short) this.game.game.readTable(this.game.game.monsterTable, monsterId, 8, 0, null, false);
            }

            // stats[14] is the experience paid on death; then HP is refilled, stats[4] set from
            // stats[6] and rage cleared.
            this.stats[14] = (short) this.game.game.readTable(this.game.game.monsterTable, monsterId, 19, 0, null, false);
            this.critChance = (byte) this.game.game.readTable(this.game.game.monsterTable, monsterId, 24, 0, null, false);
            this.stats[3] = this.stats[5];
            this.stats[4] = this.stats[6];
            this.stats[20] = 0;
        }
    }

    /**
     * Places the unit on a tile and, when frames are given, installs its animations and measures
     * it. Needs allocate first; gridToScreen writes the screen position into stats[0..1].
     */
    public final void setFrames(int col, int row, short[][] frames, int typeBits, int scriptId, int phase) {
        this.state[0] = this.state[2] = (byte) col;
        this.state[1] = this.state[3] = (byte) row;
        if (this.state.length <= 14) {
            this.bigSprite = false;
        } else {
            // -1 in state[27] and state[28] means no target tile for the non-player move in act.
            this.state[27] = -1;
            this.state[28] = -1;
            this.bigSprite = true;
        }

        this.inRange = false;
        this.game.gridToScreen(this.state[2], this.state[3], this.stats);
        this.state[8] = (byte) scriptId;
        this.state[7] = -1;
        this.statusPhase = -1;
        if (frames != null) {
            this.typeBits   = typeBits;
            this.frames         = frames;
            this.statusPhase  = phase;
            // Loads the base hitbox from the first frame of animation 0.
            this.applyFrameData(0, 0, 2);
            short[] bounds = new short[4];
            short[] first = this.frames[0];
            // Only the size of the first cell's bounds is kept: width for boxWidth and height for
            // labelOffset, which lifts popups and overlays above the sprite.
            this.game.game.frameBounds(col, row, first[0], bounds, -1);
            this.boxWidth          = (short) (bounds[2] - bounds[0]);
            this.labelOffset          = (short) (bounds[3] - bounds[1]);
        }

        // Cancels any pending revive countdown.
        this.stats[2] = 0;
        this.actionDone        = false;
        this.followed     = false;
        this.selected        = false;
    }

    /**
     * Sort key for drawing order. Modes below 2 use the screen y; otherwise row*100 + 100 -
     * column, so row 3 column 5 gives 395 and column 6 gives 394, which keeps rows apart while the
     * column stays below 100.
     */
    public final int getDepth(int mode) {
        int depth;
        if (mode < 2) {
            depth = this.stats[1];
        } else {
            depth = this.state[1] * 100 + 100 - this.state[0];
        }

        return depth;
    }

    /**
     * Recomputes visibility and returns it. Hidden framed units are invisible; frameless ones are
     * visible when their tile lies in viewport[2..5] widened by one tile, framed ones when the
     * current cell's bounds at offset viewport[6..7] touch clip. A change sets dirty bit 2.
     */
    public final boolean updateInRange(short[] clip) {
        boolean visible = this.state[7] >= 0 || this.frames == null;
        if (visible) {
            if (this.frames == null) {
                visible = this.state[0] >= this.game.viewport[2] - 1 && this.state[0] < this.game.viewport[4] + 1 && this.state[1] >= this.game.viewport[3] - 1 && this.state[1] < this.game.viewport[5] + 1;
            } else {
                short[] bounds = new short[4];
                int x = this.stats[0] + this.game.viewport[6];
                int y = this.stats[1] + this.game.viewport[7];
                short[] anim = this.frames[this.state[7]];
                // Clamped because state[6] may run past this animation while a longer overlay
                // plays.
                int frame = Math.min(this.state[6], anim.length - 1);
                this.game.game.frameBounds(x, y, anim[frame], bounds, -1);
                visible = TextUtil.intersects(clip, bounds);
            }
        }
        if (this.inRange != visible) {
            this.game.dirtyFlags |= 2;
            this.inRange = visible;
        }
        return visible;
    }

    /**
     * Draws the current frame, then on full units the hit effect, damage numbers, the state[47]
     * effect and the buffTimers[9] marker; hidden units draw nothing.
     */
    public final void draw(Graphics g, short[] clip) {
        if (this.state[7] >= 0) {
            int x = this.stats[0] + this.game.viewport[6];
            int y = this.stats[1] + this.game.viewport[7];
            this.game.game.drawSprite(g, this.frames[this.state[7]], x, y, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
            if (this.state.length > 14) {
                // state[43] counts frames left and falls each tick in act, so length - state[43]
                // plays the effect forward. Kind 4 uses set 1 effect 0, kind 5 set 1 effect 1,
                // anything else set 0 effect 0.
                if (this.state[43] > 0) {
                    int set = 0;
                    int effect = 0;
                    if (this.state[45] == 4) {
                        set = 1;
                        effect = 0;
                    } else if (this.state[45] == 5) {
                        set = 1;
                        effect = 1;
                    }

                    this.game.game.drawSprite(g, this.game.game.frames[this.game.tileSets[0][set]][effect], x, y - 5, this.game.game.frames[this.game.tileSets[0][set]][effect].length - this.state[43], -1, clip);
                    // A set-1 effect on a non-player unit at 5 frames left sets player.category to
                    // 10.
                    if (set == 1 && this != this.game.player && this.state[43] == 5) {
                        this.game.player.category = 10;
                    }
                }

                if (this.popups != null) {
                    // popup[2] holds the crit factor, 20 for a crit; popup[1] counts down from the
                    // digit row length, so 8 - popup[1] and 12 - popup[1] step through the
                    // number's frames.
                    for (int n = 0; n < this.popups.size(); ++n) {
                        short[] popup = (short[]) this.popups.elementAt(n);
                        if (popup[2] == 20) {
                            this.game.game.drawNumber(g, this.game.game.critDigits, x, y - this.labelOffset, 8 - popup[1], String.valueOf(popup[0]), clip);
                        } else {
                            this.game.game.drawNumber(g, this.game.game.damageDigits, x, y - this.labelOffset, 12 - popup[1], String.valueOf(popup[0]), clip);
                        }
                    }
                }

                if (this.state[47] > 0) {
                    this.game.game.drawSprite(g, this.game.game.frames[this.game.tileSets[0][1]][1], x, y, 17 - this.state[47], -1, clip);
                }

                // Uses the first tileSets[1] entry whose kind field is 54, or entry 0 if none,
                // animated by the shared counter stateRegs[0].
                if (this.buffTimers != null && this.buffTimers[9] > 0) {
                    int set = 0;

                    for (int n = 0; n < this.game.tileSets[1].length; ++n) {
                        short id = this.game.tileSets[1][n];
                        if ((this.game.game.frameFlags[id] >> 4 & 63) == 54) {
                            set = n;
                            break;
                        }
                    }

                    this.game.game.drawSprite(g, this.game.game.frames[this.game.tileSets[1][set]][0], x, y - this.labelOffset, this.game.stateRegs[0], -1, clip);
                }
            }

        }
    }

    /**
     * Draws the overlay labelOffset above the unit and then half a tile height back down, with the
     * same clamped frame index as the main sprite.
     */
    public final void drawOverlay(Graphics g, short[] clip) {
        if (this.overlayFrames != null) {
            int x = this.stats[0] + this.game.viewport[6];
            int y = this.stats[1] + this.game.viewport[7] - this.labelOffset + this.game.tileSize[1] / 2;
            this.game.game.drawSprite(g, this.overlayFrames, x, y, Math.min(this.state[6], this.overlayFrames.length - 1), -1, clip);
        }
    }

    /**
     * Plays the kind-52 cast sprite over the unit, one frame per call, so its speed follows the
     * draw rate; after its last frame the stage and frame return to 0. It is drawn without
     * clipping.
     */
    public final void drawCast(Graphics g, short[] clip) {
        if (this.castStage > 0) {
            int set = 0;

            for (int n = 0; n < this.game.tileSets[1].length; ++n) {
                short id = this.game.tileSets[1][n];
                if ((this.game.game.frameFlags[id] >> 4 & 63) == 52) {
                    set = n;
                    break;
                }
            }

            int x = this.stats[0] + this.game.viewport[6];
            int y = this.stats[1] + this.game.viewport[7] - this.labelOffset;
            this.game.game.drawSprite(g, this.game.game.frames[this.game.tileSets[1][set]][this.castStage - 1], x, y, this.castFrame, -1, null);
            ++this.castFrame;
            if (this.castFrame > this.game.game.frames[this.game.tileSets[1][set]][this.castStage - 1].length - 1) {
                this.castFrame = 0;
                this.castStage = 0;
            }
        }

    }

    /**
     * Draws the player's charge aura while player.statusTable[0][4] is positive and a player-team
     * unit idles, moves, reacts or is in action 11. It is placed at the player's position, not
     * this unit's.
     */
    public final void drawCharge(Graphics g, short[] clip) {
        if (this.game.player.statusTable[0][4] > 0 && this.state[13] == 1 && (this.state[10] == 0 || this.state[10] == 1 || this.state[10] == 8 || this.state[10] == 11)) {
            // The value mod 3, with 0 read as 3, picks sprite kind 55, 56 or 57: 4 gives level 1,
            // 6 gives level 3.
            int level = this.game.player.statusTable[0][4] % 3;
            if (level == 0) {
                level = 3;
            }

            int set = 0;

            for (int n = 0; n < this.game.tileSets[1].length; ++n) {
                short id = this.game.tileSets[1][n];
                if ((this.game.game.frameFlags[id] >> 4 & 63) == 55 + level - 1) {
                    set = n;
                    break;
                }
            }

            // Row 0 idle, 1 walk (3 in the player's alt mode), 2 hit reaction, 3 action 11; the
            // sprite is facing + 4*row.
            int row = 0;
            switch (this.state[10]) {
                case 0:
                    row = 0;
                    break;
                case 1:
                    if (this.game.player.altMode) {
                        row = 3;
                    } else {
                        row = 1;
                    }
                    break;
                case 8:
                    row = 2;
                    break;
                case 11:
                    row = 3;
                    break;
                default:
                    break;
            }

            this.game.game.drawSprite(g, this.game.game.frames[this.game.tileSets[1][set]][this.state[9] + 4 * row], this.game.player.stats[0] + this.game.viewport[6], this.game.player.stats[1] + this.game.viewport[7], this.game.stateRegs[0] / 2, -1, null);
        }
    }

    /**
     * Moves the shot a third of the remaining gap each call; act calls it on even ticks. From 0
     * toward 30 it goes 10, 16, 20, 23, 25, 26, 27, 28 and lands once both gaps are under 3; any
     * gap of 3 or more still moves at least 1, so the shot always lands.
     */
    public final void updateProjectile() {
        if (this.projectileActive) {
            int dx = this.targetX - this.flightX;
            int dy = this.targetY - this.flightY;
            this.flightX += dx / 3;
            this.flightY += dy / 3;
            if (Math.abs(this.targetX - this.flightX) < 3 && Math.abs(this.targetY - this.flightY) < 3) {
                this.game.mapView.shakeFlags = 1;
                this.game.mapView.shakeTicks = 15;
                // Landing fires skill 20: the id goes in state[44] and row 20 column 3 goes to
                // effects.spawn at the target point, after a screen shake.
                this.state[44] = 20;
                this.game.effectManager.spawn(this.targetX, this.targetY, 0, this.skills[this.state[44]][3], this.state[44], this);
                this.flightX = -1;
                this.flightY = -1;
                this.projectileActive = false;
            }
        }

    }

    /**
     * Draws the shot with the first kind-24 sprite from tileSets[1], clipped to cameraBounds.
     */
    public final void drawProjectile(Graphics g) {
        if (this.projectileActive) {
            int set = 0;

            for (int n = 0; n < this.game.tileSets[1].length; ++n) {
                short id = this.game.tileSets[1][n];
                if ((this.game.game.frameFlags[id] >> 4 & 63) == 24) {
                    set = n;
                    break;
                }
            }

            int x = this.flightX + this.game.viewport[6];
            int y = this.flightY + this.game.viewport[7];
            this.game.game.drawSprite(g, this.game.game.frames[this.game.tileSets[1][set]][0], x, y, this.game.stateRegs[0] / 2, -1, this.game.cameraBounds);
        }
    }

    /**
     * Hook for subclasses: act calls it for player-team units outside battle while buffTimers[9]
     * is not positive; advanced is true only when a frame changed in an action that does not clear
     * it, such as 0, 1, 4 or 7.
     */
    public void onStep(int arg, boolean advanced) {
    }

    /**
     * Hook for subclasses, called by act on every tick of action 11 with the unit kind and the
     * action.
     */
    public void onEvent(int kind, byte action) {
    }

    /**
     * Runs the unit's stage script with event 2 if it has one, then returns to idle and hides the
     * sprite, so draws skip it and isIncapacitated reports true.
     */
    public void release() {
        if (this.state[8] > 0) {
            this.game.scriptRunner.runScript(this.game.stageScripts[this.state[8]], 2, this.game.getFlag(-1, this.state[8], 0, false), this.game.getFlag(-1, 0, 0, false), this.game.messages[this.state[8]], this);
        }

        this.setAction(this.state[9], this.state[11], 0);
        this.state[7] = -1;
    }

    /**
     * Loads a unit saved by writeState; the field order must match it exactly. allocate sizes
     * state and the full-unit arrays, and stats and the overlay are replaced by the arrays read;
     * fields not read here, frames among them, keep their current values.
     */
    public final void readState(DataInputStream in) throws Exception {
        this.bigSprite          = in.readBoolean();
        this.allocate(this.bigSprite);
        this.stats = (short[]) this.game.game.readArray(in, 0, 2);
        this.overlayFrames = (short[]) this.game.game.readArray(in, 0, 2);

        in.read(this.state);
        in.read(this.attackBox);
        in.read(this.baseBox);
        this.labelOffset          = in.readShort();
        this.boxWidth          = in.readShort();
        this.statusPhase       = in.readInt();
        this.typeBits = in.readInt();
        if (this.state.length > 14) {
            this.sourceId = in.readShort();
            // critChance is not in the stream; it is read again from the monster table by
            // sourceId, and non-player units restart at full HP.
            this.critChance = (byte) this.game.game.readTable(this.game.game.monsterTable, this.sourceId, 24, 0, null, false);
            if (this.state[13] != 1) {
                this.stats[3] = this.stats[5];
            }

            in.read(this.buffTimers);
            // The skill row count comes from the stream, so the loaded array may differ in size
            // from the 22 rows allocate made.
            int skillCount = in.readInt();
            this.skills = new byte[skillCount][6];

            for (int n = 0; n < skillCount; ++n) {
                in.read(this.skills[n]);
            }

            byte dropCount;
            // A count of 0 means no drops and leaves itemDrops as it was.
            if ((dropCount = in.readByte()) != 0) {
                this.itemDrops = new byte[dropCount][];

                for (int n = 0; n < dropCount; ++n) {
                    byte length = in.readByte();
                    this.itemDrops[n] = new byte[length];
                    in.read(this.itemDrops[n]);
                }
            }

            this.extraTimer1       = in.readShort();
            this.extraTimer2     = in.readShort();
            this.extraTimer3    = in.readShort();
        }

    }

    /**
     * Saves the unit in the order readState expects: sprite size, stats, overlay, state bytes,
     * both boxes, label offset, width, phase and type bits, then for full units the source row,
     * buffs, skills, drops and the three extra timers.
     */
    public final void writeState(DataOutputStream out) throws Exception {
        out.writeBoolean(this.bigSprite);
        this.game.game.writeArray(out, this.stats, 2);
        this.game.game.writeArray(out, this.overlayFrames, 2);

        out.write(this.state);
        out.write(this.attackBox);
        out.write(this.baseBox);
        out.writeShort(this.labelOffset);
        out.writeShort(this.boxWidth);
        out.writeInt(this.statusPhase);
        out.writeInt(this.typeBits);
        if (this.state.length > 14) {
            out.writeShort(this.sourceId);
            out.write(this.buffTimers);
            out.writeInt(this.skills.length);

            for (int n = 0; n < this.skills.length; ++n) {
                out.write(this.skills[n]);
            }

            // Counts and row lengths are written as single bytes; null drops are written as count
            // 0.
            if (this.itemDrops != null) {
                out.writeByte(this.itemDrops.length);

                for (int n = 0; n < this.itemDrops.length; ++n) {
                    out.writeByte(this.itemDrops[n].length);
                    out.write(this.itemDrops[n]);
                }
            } else {
                out.writeByte(0);
            }

            out.writeShort(this.extraTimer1);
            out.writeShort(this.extraTimer2);
            out.writeShort(this.extraTimer3);
        }

    }

    /**
     * Orders directions toward a screen point: 0 for a positive row difference, 2 for a negative
     * one, 1 for a positive column difference, 3 otherwise. dirs[0] is the main facing, dirs[1]
     * the secondary one, dirs[3] and dirs[2] their opposites, dirs[4] the animation direction.
     */
    public final void chooseDirection(byte[] dirs, int x, int y) {
        // The point is pushed ten times farther from the unit before conversion, so a nearby
        // target still yields a nonzero tile difference.
        int farX = (x - this.stats[0]) * 10 + this.stats[0];
        int farY = (y - this.stats[1]) * 10 + this.stats[1];
        short[] tile;
        int dx = (tile = this.game.screenToGrid(farX, farY, null, true))[0] - this.state[0];
        int dy;
        // The larger tile difference picks the main axis and ties go to the column axis. Example:
        // unit on tile (5,5), target tile (6,9) gives dx 1 and dy 4, so dirs becomes {0, 1, 3, 2,
        // 0}.
        if (Math.abs(dy = tile[1] - this.state[1]) > Math.abs(dx)) {
            if (dy > 0) {
                dirs[0] = 0;
                dirs[4] = 0;
                dirs[3] = 2;
            } else {
                dirs[0] = 2;
                dirs[4] = 2;
                dirs[3] = 0;
            }

            if (dx > 0) {
                dirs[1] = 1;
                dirs[2] = 3;
                if (this.state[23] == 2) {
                    return;
                }

                // When state[23] is 3 and the main axis is the row axis, the animation direction
                // turns to the column side: 1 while dirs[0] is 2 and dx is positive, 3 while
                // dirs[0] is 0 and dx is not.
                if (this.state[23] == 3 && dirs[0] == 2) {
                    dirs[4] = 1;
                    return;
                }
            } else {
                dirs[1] = 3;
                dirs[2] = 1;
                if (this.state[23] == 2) {
                    if (dirs[0] == 0) {
                        return;
                    }
                } else if (this.state[23] == 3 && dirs[0] == 0) {
                    dirs[4] = 3;
                    return;
                }
            }
        } else {
            if (dx > 0) {
                dirs[0] = 1;
                dirs[4] = 1;
                dirs[3] = 3;
            } else {
                dirs[0] = 3;
                dirs[4] = 3;
                dirs[3] = 1;
            }

            if (dy > 0) {
                dirs[1] = 0;
                dirs[2] = 2;
            } else {
                dirs[1] = 2;
                dirs[2] = 0;
            }
        }

    }

    /**
     * Splits units into two sides for attack: kinds 2-19 return 1 and all others 0; attack only
     * hits a unit of the other tier, which also keeps a unit from hitting itself.
     */
    public final int getTier() {
        int kind;
        if ((kind = (this.typeBits >> 4) & 63) > 1 && kind < 20) {
            return 1;
        }
        return 0;
    }

    /**
     * With event 0 or above, runs the unit's script for that event and returns its result; a
     * framed unit of kind 0 or below ignores events. With a negative event, runs one tick: advance
     * the animation, count down timers, then handle the current action; this path returns false
     * except where a bump script says otherwise.
     */
    public final boolean act(int event, int arg) {
        int kind = (this.typeBits >> 4) & 63;
        if (event >= 0) {
            if (kind <= 0 && this.frames != null) {
                return false;
            }
            if (this.state[8] > 0) {
                return this.game.scriptRunner.runScript(this.game.stageScripts[this.state[8]], event, this.game.getFlag(-1, this.state[8], 0, false), this.game.getFlag(-1, 0, 0, false), this.game.messages[this.state[8]], this);
            }
            // Without a script id, the shared default script in hashKeys runs with message set 0.
            return this.game.scriptRunner.runScript(hashKeys, event, 1, this.game.getFlag(-1, 0, 0, false), this.game.messages[0], this);
        }

        boolean advanced = false;
        boolean finished = false;
        // Only visible framed units animate and run these timers.
        if (this.state[7] >= 0 && this.frames != null) {
            ++this.tickCounter;
            this.tickCounter %= 126;
            // Kind 50 keeps this low-nibble delay and skips every timer below; other kinds switch
            // to state[21] * speedScale.
            int delay = this.typeBits & 15;
            if (kind != 50) {
                if (this.state[43] > 0) {
                    --this.state[43];
                    // A crit effect (kind 4) starts a three-tick shake when three frames are left.
                    if (this.state[45] == 4 && this.state[43] == 3) {
                        this.game.mapView.shakeTicks = 3;
                        this.game.mapView.shakeFlags = 0;
                    }
                }

                if (this.state[47] > 0) {
                    --this.state[47];
                }

                if (this.state[48] > 0) {
                    --this.state[48];
                }

                // Timers run on even values of the shared counter, so at half the tick rate:
                // buffTimers[8] of 10 lasts about 20 ticks. Entry 8 halves the base delay, entry
                // 10 doubles it, and the expiry of any of entries 8 to 10 restores both bases.
                if (this.game.stateRegs[0] % 2 == 0) {
                    for (int n = 0; n < 3; ++n) {
                        if (this.buffTimers[8 + n] > 0) {
                            if (n == 0) {
                                this.state[21] = (byte) (this.state[31] / 2);
                                this.state[22] = this.state[32];
                            } else if (n == 2) {
                                this.state[21] = (byte) (this.state[31] * 2);
                                this.state[22] = this.state[32];
                            }

                            --this.buffTimers[8 + n];
                            if (this.buffTimers[8 + n] <= 0) {
                                this.state[21] = this.state[31];
                                this.state[22] = this.state[32];
                            }
                        }
                    }

                    if (this.cooldown > 0) {
                        --this.cooldown;
                        if (this.cooldown <= 0) {
                            this.cooldown = 0;
                            this.state[22] = 3;
                            this.state[32] = this.state[22];
                            this.buffTimers[12] = 0;
                        }
                    }

                    this.updateProjectile();
                }

                // Ages each damage number, then removes the expired ones; n-- keeps the loop from
                // skipping the element that slides into the removed slot.
                if (this.popups != null && this.popups.size() != 0) {
                    for (int n = 0; n < this.popups.size(); ++n) {
                        short[] popup;
                        if ((popup = (short[]) this.popups.elementAt(n))[1] > 0) {
                            --popup[1];
                        }
                    }

                    for (int n = 0; n < this.popups.size(); ++n) {
                        if (((short[]) this.popups.elementAt(n))[1] <= 0) {
                            this.popups.removeElementAt(n--);
                        }
                    }
                }

                delay = this.state[21] * this.speedScale;
            }

            // Below 2 the frame advances every tick, else on ticks where the counter is a multiple
            // of the delay. With delay 3 the counter runs 1, 2, 3, the frame advances and the
            // counter drops to 0: one frame per three ticks.
            if (delay < 2 || this.tickCounter % delay == 0) {
                this.tickCounter = 0;
                // A longer overlay extends the loop so both sprites finish together.
                int length = this.frames[this.state[7]].length;
                if (this.overlayFrames != null && length < this.overlayFrames.length) {
                    length = this.overlayFrames.length;
                }

                // Wrapping to frame 0 sets finished, which most actions treat as their end.
                if (this.state[6] + 1 < length) {
                    ++this.state[6];
                    if (this.overlayFrames != null && this.state[6] == this.overlayFrames.length * 2 / 3) {
                    }
                } else {
                    this.state[6] = 0;
                    finished = true;
                }

                // Frame data is read only while the index lies inside the main animation; it
                // updates speedScale for the next delay.
                if (this.state[6] < this.frames[this.state[7]].length) {
                    this.applyFrameData(this.state[7], this.state[6], 0);
                }

                // Dirty bit 1 asks for a redraw; advanced tells onStep that a frame changed.
                this.game.dirtyFlags |= 1;
                advanced = true;
            }
        }

        // Per-action handling. The hit-frame actions share one pattern: on a frame past 0 whose
        // attack box loads, attack runs with the box moved to the unit's position; the delay test
        // there matches the one that advanced the frame, so the hit runs on the tick the frame
        // changes, or every tick when the delay is below 2.
        switch (this.state[10]) {
            case 0:
                // state[4] is a wait counter that idle and action 7 run down by one per tick.
                if (this.state[4] > 0) {
                    --this.state[4];
                }

                if (!finished) {
                    break;
                }
                // At the end of an idle loop, a kind 10 unit under 30% HP with an alert left
                // recovers through action 38 (max 100 gives a threshold of 30); other non-player
                // units ask the event queue for their next move.
                if (kind > 1) {
                    if (kind == 10 && this.stats[3] < this.stats[5] * 3 / 10 && this.alertCount > 0) {
                        this.setAction(this.state[9], this.state[11], 38);
                    } else {
                        this.eventQueue.onUnitEvent(this, 0, 0, kind);
                    }
                }

                this.actionDone = true;
                break;
            case 1:
                if (this.frames != null) {
                    byte moveFlags = 0;
                    byte[] dirs = new byte[5];
                    short[] target = new short[2];
                    boolean blocked = false;
                    // Waypoints come first: the head is dropped once the unit is within the move
                    // step of its screen point on both axes, otherwise the unit turns toward it.
                    // The animation index is set directly instead of through setAction so the walk
                    // cycle keeps its frame.
                    if (this.waypoints != null && this.waypoints.size() > 0) {
                        byte[] waypoint = (byte[]) this.waypoints.firstElement();
                        this.game.gridToScreen(waypoint[0], waypoint[1], target);
                        if (Math.abs(this.stats[0] - target[0]) <= this.state[22] && Math.abs(this.stats[1] - target[1]) <= this.state[22]) {
                            this.waypoints.removeElement(waypoint);
                        } else {
                            this.chooseDirection(dirs, target[0], target[1]);
                            this.state[9] = dirs[0];
                            if (this.altMode) {
                                this.state[7] = (byte) (dirs[4] + 48);
                            } else {
                                this.state[7] = (byte) (dirs[4] + 4);
                            }

                            this.state[11] = (byte) (this.state[7] % 4);
                            this.game.scriptRunner.onUnitMove(this);
                        }

                        // After the last waypoint the player idles, or leaves alt mode through
                        // action 11; every kind reports arrival with move flag 1.
                        if (this.waypoints.size() == 0) {
                            if (kind == 1) {
                                if (this.altMode) {
                                    this.altMode = false;
                                    this.setAction(this.state[9], this.state[11], 11);
                                } else {
                                    this.setAction(this.state[9] % 4, this.state[11], 0);
                                }
                            }

                            moveFlags = 1;
                            this.state[40] = 0;
                        }
                    } else if (kind > 1) {
                        // Without waypoints a non-player unit walks to state[27], state[28]; with
                        // no target it idles, reports arrival with flag 1 and returns at once,
                        // skipping the rest of the tick.
                        if (this.state[27] == -1 || this.state[28] == -1) {
                            this.setAction(this.state[9] % 4, this.state[11], 0);
                            this.eventQueue.onUnitEvent(this, 1, 1, kind);
                            this.game.dirtyFlags |= 2;
                            return false;
                        }
                        this.game.gridToScreen(this.state[27], this.state[28], target);
                        if (Math.abs(this.stats[0] - target[0]) <= this.state[22] && Math.abs(this.stats[1] - target[1]) <= this.state[22]) {
                            if (kind > 1) {
                                this.state[27] = -1;
                                this.state[28] = -1;
                                moveFlags = 1;
                                this.state[40] = 0;
                            }
                        } else {
                            this.chooseDirection(dirs, target[0], target[1]);
                            this.state[9] = dirs[0];
                            this.state[7] = (byte) (dirs[4] + 4);
                            this.state[11] = (byte) (this.state[7] % 4);
                            this.game.scriptRunner.onUnitMove(this);
                        }
                    }

                    // The next point is one move step along the facing, and pickTarget looks for
                    // an occupant there. The player bumping a frameless object returns true
                    // without moving, as does a bump whose act(4, 0) script returns true; a framed
                    // occupant stops the player, and stops a non-player unit with move flag 2.
                    short[] next = this.game.isoToScreen(this.stats[0], this.stats[1], this.state[22], this.state[9]);
                    short nextX = next[0];
                    short nextY = next[1];
                    BattleUnit other;
                    if ((other = this.game.pickTarget(nextX, nextY, this.typeBits >> 16 & 255, this.typeBits >> 24 & 255, this, true, null, 3)) != null && other != this) {
                        if (kind == 1) {
                            if (other.frames == null) {
                                return true;
                            }

                            if (other.act(4, 0)) {
                                return true;
                            }
                        } else if (other.frames != null) {
                            moveFlags |= 2;
                            blocked = true;
                            this.eventQueue.onUnitEvent(this, 1, moveFlags, kind);
                        }

                        if (other.frames == null) {
                            other = null;
                        }
                    } else if (other != null) {
                        if (kind > 1) {
                            moveFlags |= 2;
                            blocked = true;
                            this.eventQueue.onUnitEvent(this, 1, moveFlags, kind);
                        } else if (this.game.player.selectedSlot >= 0) {
                            this.moveToward(this.state[22] / 2, this.game.player.selectedSlot);
                            this.game.player.selectedSlot = -1;
                        }
                    }

                    // Frameless occupants were cleared above, so they never stop the step.
                    if (other == null) {
                        this.stats[0] = nextX;
                        this.stats[1] = nextY;
                        short[] tile = this.game.screenToGrid(this.stats[0], this.stats[1], null, true);
                        this.state[0] = (byte) tile[0];
                        this.state[1] = (byte) tile[1];
                        this.game.dirtyFlags |= 2;
                    }

                    if (kind > 1) {
                        if (this.followed && this.game.skipHud) {
                            this.game.mapView.followTarget(this);
                        }

                        // Progress is reported on even frames only, and not on a tick that already
                        // reported a block.
                        if (this.state[6] % 2 == 0 && !blocked) {
                            this.eventQueue.onUnitEvent(this, 1, moveFlags, kind);
                        }
                    }
                }
                break;
            case 2:
                advanced = false;
                if (!finished) {
                    break;
                }

                // Repeats while the player's seqIndex is positive, counting it down and calling
                // pickRandomMatch on each pass.
                if (this.game.player.seqIndex > 0) {
                    --this.game.player.seqIndex;
                    this.game.player.pickRandomMatch();
                    this.setAction(this.state[9], this.state[11], 2);
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 3:
                advanced = false;
                // Bit 1 of the mode-1 result (value 2) means this frame carries an attack box,
                // which becomes the hit area once offset by the unit's screen position.
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 3, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                // Non-player units hand the end of an attack to the event queue.
                if (kind > 1) {
                    this.eventQueue.onUnitEvent(this, 3, 0, kind);
                } else {
                    // Indexes 32-35 are the player's third combo step (20 + 3*4); finishing it
                    // forces step 4 and clears pendingTick, so the chain runs once more. Otherwise
                    // the chain continues only if a step is set and pendingTick was cleared after
                    // setAction set it.
                    if (this.state[7] >= 32 && this.state[7] <= 35) {
                        this.game.player.pendingTick = false;
                        this.state[12] = 4;
                    }

                    if (this.state[12] != 0 && !this.game.player.pendingTick) {
                        this.setAction(this.state[9], this.state[11], 3);
                    } else {
                        this.setAction(this.state[9], this.state[11], 0);
                    }
                }

                this.actionDone = true;
                break;
            case 4:
                // Non-player units report the end of each action 4 loop.
                if (!finished || kind <= 1) {
                    break;
                }
                this.eventQueue.onUnitEvent(this, 4, 0, kind);
                break;
            case 5:
                advanced = false;
                if (!finished) {
                    break;
                }

                if (this.state[13] == 1) {
                    this.state[6] = 4;
                }

                // Clears the marker timer and releases the unit; outside battle, a non-player
                // death then drops loot and pays experience.
                this.buffTimers[9] = 0;
                this.release();
                if (this.state[13] != 1 && !this.game.inBattle) {
                    this.effects.dropLoot(this);
                    // Experience is stats[14] raised by the player's skill 1 level in percent: 50
                    // with level 10 gives 55.
                    int exp = this.stats[14] + this.stats[14] * this.game.player.skills[1][1] / 100;
                    this.game.player.addExperience(exp, false);

                    // Kinds 10 and 13 regain their alert, clear the cooldown and reset the move
                    // step and its base to 3.
                    if (((this.typeBits >> 4) & 63) == 10 || ((this.typeBits >> 4) & 63) == 13) {
                        this.alertCount = 1;
                        this.cooldown = 0;
                        this.state[22] = 3;
                        this.state[32] = this.state[22];
                        this.buffTimers[12] = 0;
                    }

                    // Kill tallies use the same kind groups as the badge damage bonuses in attack:
                    // 4-8 and 12, 13-15, 9-10; the total skips stage 39.
                    if ((this.typeBits >> 4 & 63) >= 4 && (this.typeBits >> 4 & 63) <= 8 || (this.typeBits >> 4 & 63) == 12) {
                        this.game.beastKills++;
                        this.game.updateBadge(0, true);
                    }

                    if ((this.typeBits >> 4 & 63) == 13 || (this.typeBits >> 4 & 63) == 14 || (this.typeBits >> 4 & 63) == 15) {
                        this.game.soldierKills++;
                        this.game.updateBadge(1, true);
                    }

                    if ((this.typeBits >> 4 & 63) == 9 || (this.typeBits >> 4 & 63) == 10) {
                        this.game.tameCount++;
                        this.game.updateBadge(2, true);
                    }

                    if (this.game.stageId != 39) {
                        this.game.totalKills++;
                    }

                    this.game.updateBadge(4, true);
                }

                this.actionDone = true;
                break;
            case 6:
                advanced = false;
                if (!finished) {
                    break;
                }

                // Releases the prepared skill effect from state[44] at the unit's position, then
                // waits in action 9 while state[42] is positive.
                this.effects.spawn(this.stats[0], this.stats[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
                if (this.state[42] > 0) {
                    this.setAction(this.state[9], this.state[11], 9);
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 7:
                if (this.state[4] > 0) {
                    --this.state[4];
                }

                // Like idle, but only non-player units react, with event 7.
                if (!finished || kind <= 1) {
                    break;
                }
                this.eventQueue.onUnitEvent(this, 7, 0, kind);
                break;
            case 8:
                advanced = false;
                // The queued knockback runs once, on the first tick of a new frame after frame 0:
                // five steps of 8 pixels toward debuffLevel, each taken only if the spot is free.
                if (this.state[6] != 0 && !finished && this.tickCounter == 0 && this.debuffType > 0) {
                    switch (this.debuffType) {
                        case 1:
                            for (int n = 0; n < 5; ++n) {
                                this.moveToward(8, this.debuffLevel);
                            }
                            break;
                        case 2:
                            for (int n = 0; n < 5; ++n) {
                                this.moveToward(8, this.debuffLevel);
                            }
                            break;
                        default:
                            break;
                    }

                    this.debuffType = 0;
                }

                if (!finished) {
                    break;
                }
                // At the end of the reaction, 0 HP leads to the death action with state[46] set to
                // 7; a unit with buffTimers[9] running idles without telling the event queue.
                if (this.stats[3] <= 0) {
                    this.state[46] = 7;
                    this.setAction(this.state[9], this.state[11], 5);
                } else if (this.buffTimers[9] <= 0) {
                    this.setAction(this.state[9], this.state[11], 0);
                    if (kind > 1) {
                        this.eventQueue.onUnitEvent(this, 8, 0, kind);
                    }
                } else {
                    this.setAction(this.state[9], this.state[11], 0);
                }

                this.actionDone = true;
                break;
            case 9:
                advanced = false;
                // Holds until state[42] reaches 0; attack zeroes it when the unit is hit.
                if (!finished || this.state[42] > 0) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 10:
                advanced = false;
                // Holds until the player's reserved4 reaches 0, then moves to action 12.
                if (this.game.player.reserved4 == 0) {
                    this.setAction(this.state[9], this.state[11], 12);
                }
                break;
            case 11:
                advanced = false;
                this.onEvent(kind, this.state[10]);
                break;
            case 12:
                advanced = false;
                // Spawns the state[44] effect at the player's position on every tick, not only on
                // frame changes.
                this.effects.spawn(this.game.player.stats[0], this.game.player.stats[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 13:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 13, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 14:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    // The charge moves 10 pixels along the facing on each hit-frame tick before
                    // the box is placed.
                    this.moveToward(10, this.state[9]);
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 14, this.power);
                    }

                    if (kind != 1) {
                        this.game.mapView.shakeFlags = 1;
                        this.game.mapView.shakeTicks = 10;
                    }

                    // A landed hit (attack set piercing) starts the finisher: delay 0 so frames
                    // advance every tick, letterbox on, start point saved in stats[22..23]. Others
                    // go to action 17 and lock the player; the player goes to action 19. setAction
                    // clears piercing, so only one branch runs.
                    if (this.piercing && kind != 1) {
                        this.state[21] = 0;
                        this.game.mapView.letterbox = true;
                        this.stepCounter = 0;
                        this.stats[22] = stats[0];
                        this.stats[23] = stats[1];
                        this.setAction(this.state[9], this.state[11], 17);
                        this.game.player.locked = true;
                    }

                    if (this.piercing && kind == 1) {
                        this.state[21] = 0;
                        this.game.mapView.letterbox = true;
                        this.stepCounter = 0;
                        this.stats[22] = stats[0];
                        this.stats[23] = stats[1];
                        this.setAction(this.state[9], this.state[11], 19);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 15:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 15, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 16:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 16, this.power);
                    }
                }

                // Frame 7 of this attack shakes the screen for 25 ticks.
                if (this.state[6] == 7) {
                    this.game.mapView.shakeFlags = 1;
                    this.game.mapView.shakeTicks = 25;
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 17:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 17, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                // circle around the player, one side per pass
                if (this.stepCounter < 3) {
                    // Each pass jumps 20 pixels from the player against the next direction's
                    // offset and turns a quarter; after four passes the last jump leads into
                    // action 18 with the base delay restored.
                    ++this.stepCounter;
                    this.stats[0] = (short) (this.game.player.stats[0] - GameWorld2.directionOffsets[(this.state[9] + 1) % 4][0] * 20);
                    this.stats[1] = (short) (this.game.player.stats[1] - GameWorld2.directionOffsets[(this.state[9] + 1) % 4][1] * 20);
                    this.setAction((this.state[9] + 1) % 4, (this.state[11] + 1) % 4, 17);
                    break;
                }

                this.stats[0] = (short) (this.game.player.stats[0] - GameWorld2.directionOffsets[(this.state[9] + 1) % 4][0] * 20);
                this.stats[1] = (short) (this.game.player.stats[1] - GameWorld2.directionOffsets[(this.state[9] + 1) % 4][1] * 20);
                this.game.mapView.letterbox = false;
                this.state[21] = this.state[31];
                this.setAction((this.state[9] + 1) % 4, (this.state[11] + 1) % 4, 18);
                break;
            case 18:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 18, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                // Finisher end: unlocks the player and restores delay and view; non-player units
                // return to the point saved when the charge hit.
                this.game.player.locked = false;
                this.state[21] = this.state[31];
                this.game.mapView.letterbox = false;
                if (kind != 1) {
                    this.stats[0] = this.stats[22];
                    this.stats[1] = this.stats[23];
                }

                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 19:
                advanced = false;
                // On frame 1 of each pass, effects.spawn is called at the player with 26 and id 80
                // and no owner.
                if (this.state[6] == 1) {
                    this.effects.spawn(this.game.player.stats[0], this.game.player.stats[1], 0, 26, 80, null);
                }

                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 19, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                // Four passes in all, counted by stepCounter from 0 to 3.
                if (this.stepCounter < 3) {
                    ++this.stepCounter;
                    this.setAction(this.state[9], this.state[11], 19);
                    break;
                }
                this.game.mapView.letterbox = false;
                this.state[21] = this.state[31];
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 20:
                advanced = false;
                // While chantTimer is positive the action re-enters itself each tick; setAction
                // keeps the frame for action 20, so the animation still plays, and auraActive
                // stays on for every unit meanwhile.
                auraActive = true;
                if (this.chantTimer > 0) {
                    this.setAction(this.state[9], this.state[11], 20);
                    break;
                }
                auraActive = false;
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 21:
                advanced = false;
                // A player unit drops the stance as soon as chantTimer is 0; others wait for the
                // loop to end and return to action 20 while charges remain.
                if (kind == 1 && this.chantTimer == 0) {
                    auraActive = false;
                    this.setAction(this.state[9], this.state[11], 0);
                }

                if (!finished) {
                    break;
                }
                if (this.charges == 0) {
                    auraActive = false;
                    this.setAction(this.state[9], this.state[11], 0);
                    break;
                }
                this.setAction(this.state[9], this.state[11], 20);
                break;
            case 22:
                advanced = false;
                if (!finished) {
                    break;
                }
                // Starts the barrage: player.reserved2 of 100 is the counter action 23 watches,
                // with skill 17 prepared.
                this.actionDone = true;
                this.game.player.reserved2 = 100;
                this.state[44] = 17;
                this.setAction(this.state[9], this.state[11], 23);
                break;
            case 23:
                advanced = false;
                // While player.reserved2 is positive, each multiple of 5 spawns three effects
                // within 100 pixels of the player and shakes the screen.
                if (this.game.player.reserved2 > 0) {
                    if (this.game.player.reserved2 % 5 == 0) {
                        for (int n = 0; n < 3; ++n) {
                            this.effects.spawn(this.game.player.stats[0] + this.game.randomInt(200) - 100, this.game.player.stats[1] + this.game.randomInt(200) - 100, this.state[9], this.skills[this.state[44]][3], this.state[44], this);
                        }

                        this.game.mapView.shakeFlags = 1;
                        this.game.mapView.shakeTicks = 20;
                    }
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 24:
                advanced = false;
                // Guard stance held by re-entering each tick: the player while player.reserved5 is
                // positive, others while player.reserved3 is. attack uses the same counters to
                // turn a basic hit into a counter through action 25.
                if (this.game.player.reserved5 > 0 && kind == 1 || this.game.player.reserved3 > 0 && kind != 1) {
                    if (this.state[6] == 1 && kind == 1) {
                        this.effects.spawn(this.game.player.stats[0], this.game.player.stats[1], this.state[9], 28, 80, null);
                    }

                    this.setAction(this.state[9], this.state[11], 24);
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 25:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 25, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 26:
                advanced = false;
                // Holds until player.reserved3 is 0, then charges with action 14.
                if (this.game.player.reserved3 == 0) {
                    this.setAction(this.state[9], this.state[11], 14);
                }
                break;
            case 27:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 27, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 28:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 28, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 29:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    this.moveToward(6, this.state[9]);
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 29, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 30:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 30, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 31: {
                advanced = false;
                // direction opposite to the current one
                byte back = this.state[11] % 4 + 2 > 3 ? (byte) (this.state[11] % 4 - 2) : (byte) (this.state[11] % 4 + 2);
                // Recoils one pixel backward per tick from frame 1 on; each loop uses one charge
                // count, shakes, and cuts the player's move step to 5 below its base until action
                // 32 ends. Back direction example: 3 gives 1, 1 gives 3.
                if (this.state[6] != 0) {
                    this.moveToward(1, back);
                }

                if (!finished) {
                    break;
                }
                --this.chargeCount;
                this.game.mapView.shakeFlags = 1;
                this.game.mapView.shakeTicks = 10;
                this.game.player.state[22] = (byte) (this.game.player.state[32] - 5);
                if (this.chargeCount == 0) {
                    this.setAction(this.state[9], this.state[11], 32);
                    break;
                }
                this.setAction(this.state[9], this.state[11], 31);
                break;
            }
            case 32:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    // Rushes 15 pixels per hit-frame tick; the player's move step is restored when
                    // the charge ends.
                    this.moveToward(15, this.state[9]);
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 32, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.game.player.state[22] = this.game.player.state[32];
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 33:
                advanced = false;
                if (!finished) {
                    break;
                }
                // Prepares skill 19 and starts the beam loop.
                this.state[44] = 19;
                this.setAction(this.state[9], this.state[11], 34);
                break;
            case 34:
                advanced = false;
                if (!finished) {
                    break;
                }
                // Each loop fires a beam at the player's position and repeats until beamCount is
                // 0.
                --this.beamCount;
                this.game.mapView.shakeFlags = 1;
                this.game.mapView.shakeTicks = 20;
                this.effects.spawn(this.game.player.stats[0], this.game.player.stats[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
                if (this.beamCount == 0) {
                    this.setAction(this.state[9], this.state[11], 0);
                    break;
                }
                this.setAction(this.state[9], this.state[11], 34);
                break;
            case 35:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 35, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 36: {
                advanced = false;
                byte back = this.state[11] % 4 + 2 > 3 ? (byte) (this.state[11] % 4 - 2) : (byte) (this.state[11] % 4 + 2);
                // Backs off two pixels per tick, then attacks with action 35.
                if (this.state[6] != 0) {
                    this.moveToward(2, back);
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 35);
                break;
            }
            case 37:
                advanced = false;
                if (!finished) {
                    break;
                }
                // Launches the shot from 5 pixels above the unit toward the player's current
                // position and idles at once; act moves the shot on even ticks.
                this.flightX = this.stats[0];
                this.flightY = (short) (this.stats[1] - 5);
                this.targetX = this.game.player.stats[0];
                this.targetY = this.game.player.stats[1];
                this.projectileActive = true;
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 38:
                advanced = false;
                if (!finished) {
                    break;
                }
                // Recovers to full HP and uses up one alert.
                this.stats[3] = stats[5];
                --this.alertCount;
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 39:
                advanced = false;
                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 40:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    this.moveToward(10, this.state[9]);
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 40, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 41:
                advanced = false;
                if (this.state[6] == 1) {
                    // While on frame 1, sets the timer chosen by pendingKind to 400.
                    switch (this.pendingKind) {
                        case 1:
                            this.extraTimer1 = 400;
                            break;
                        case 2:
                            this.extraTimer2 = 400;
                            break;
                        case 3:
                            this.extraTimer3 = 400;
                            break;
                        default:
                            break;
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 42:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 42, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            case 43:
                advanced = false;
                if (this.state[6] != 0 && (this.applyFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    short[] box = new short[4];
                    box[0] = (short) (this.attackBox[0] + this.stats[0]);
                    box[1] = (short) (this.attackBox[1] + this.stats[1]);
                    box[2] = (short) (this.attackBox[2] + this.stats[0]);
                    box[3] = (short) (this.attackBox[3] + this.stats[1]);
                    int delay;
                    if ((delay = this.state[21] * this.speedScale) < 2 || this.tickCounter % delay == 0) {
                        this.attack(box, 43, this.power);
                    }
                }

                if (!finished) {
                    break;
                }
                this.setAction(this.state[9], this.state[11], 0);
                break;
            default:
                break;
        }

        // onStep runs only for player-team units outside battle and while buffTimers[9] is not
        // positive.
        if (this.state[13] == 1 && !this.game.inBattle && this.buffTimers[9] <= 0) {
            this.onStep(arg, advanced);
        }

        // stats[2] is a revive countdown: when it falls to 0 the unit revives.
        if (this.stats[2] > 0) {
            --this.stats[2];
            if (this.stats[2] <= 0) {
                this.revive();
            }
        }

        return false;
    }

    /**
     * Adds rage from a dealt hit: 5 + damage/40 - playerLevel/30, so 120 damage at level 45 gives
     * 5 + 3 - 1 = 7.
     */
    public final void gainRage(short damage) {
        short gain = (short) (5 + (damage / 40 - this.game.player.state[5] / 30));
        // Skill 13 level gives a level*10 percent chance of one extra point.
        if (this.game.player.skills[13][1] > 0) {
            byte chance = (byte) (this.game.player.skills[13][1] * 10);
            if (this.game.randomInt(100) < chance) {
                ++gain;
            }
        }

        // settings[0] of 2 doubles the gain; the cap is 100 when settings[0] is 0 and 200
        // otherwise.
        if (this.game.game.settings[0] == 2) {
            gain *= 2;
        }
        stats[20] += gain;
        if (this.game.game.settings[0] == 0) {
            if (this.stats[20] >= 100) {
                this.stats[20] = 100;
            }
        } else if (this.stats[20] >= 200) {
            this.stats[20] = 200;
        }

    }

    /**
     * Hits every unit in game.sortedObjects that the box reaches and that may be hit now, writing
     * the damage to its stats[13], subtracting it from HP and starting the hit reaction. Guard
     * counters and deflections return early and end the whole scan, so later units in the list are
     * not hit on that call.
     */
    public final void attack(short[] box, int skill, byte attackPower) {
        byte[] dirs = new byte[5];

        for (int n = 0; n < this.game.sortedObjects.size(); ++n) {
            int kind = (this.typeBits >> 4) & 63;
            BattleUnit target;
            // Targets must be up and below kind 20, of the other tier, not last hit by this team,
            // inside the box, and not in a protected action: 11, 16-19, 22, 23, 26, 36, 43, 14
            // when the attacker is the player, or 3 at stage 39 unless the attacker is the player.
            // Non-player attackers also hold off while player.reserved1 is positive.
            if (!(target = (BattleUnit) this.game.sortedObjects.elementAt(n)).isIncapacitated(true) && this.getTier() != target.getTier()
                    && (kind == 1 || this.game.player.reserved1 <= 0) && target.state[41] != this.state[13]
                    && (!piercing || target.state[41] != this.state[13]) && target.state[10] != 16 && target.state[10] != 17
                    && target.state[10] != 19 && target.state[10] != 18 && target.state[10] != 22 && target.state[10] != 23
                    && target.state[10] != 26 && (target.state[10] != 14 || kind != 1) && target.state[10] != 11
                    && target.state[10] != 36 && target.state[10] != 43
                    && (target.state[10] != 3 || kind == 1 || this.game.stageId != 39) && target.canReach(box)) {
                // Crit is a tenths factor: 10 for a normal hit, 20 doubles the damage.
                short crit = this.rollCritical(target);
                int targetKind;
                if (kind == 1) {
                    this.game.player.damageRange();
                    // Player hit: stats[10] plus randomInt over the span to stats[11], minus
                    // target defense stats[12] as a percent, plus skill 4 level percent. Example:
                    // 100 against defense 20 is 80, and skill 4 at level 5 makes 84.
                    short damage = (short) (this.stats[10] + this.game.randomInt(this.stats[11] - this.stats[10] + 1));
                    target.stats[13] = (short) (damage - damage * target.stats[12] / 100);
                    target.stats[13] = (short) (target.stats[13] + target.stats[13] * 1 * this.game.player.skills[4][1] / 100);
                    // extraTimer1 adds a fifth (84 becomes 100); remainder 1 of statusTable[0][4]
                    // adds (value/3 + 2)*5 percent, so 7 adds 20%.
                    if (this.game.player.extraTimer1 > 0) {
                        target.stats[13] = (short) (target.stats[13] * 6 / 5);
                    }

                    if (this.game.player.statusTable[0][4] % 3 == 1) {
                        int level = this.game.player.statusTable[0][4] / 3;
                        target.stats[13] += (short) (target.stats[13] * (level + 2) * 5 / 100);
                    }

                    targetKind = (target.typeBits >> 4) & 63;
                    // Active badges add 2% per badge level against the matching kind group; badge
                    // 4 applies to every kind.
                    if (this.game.badgeLevels[0][1] == 1 && (targetKind >= 4 && targetKind <= 8 || targetKind == 12)) {
                        target.stats[13] += (short) (target.stats[13] * 2 * this.game.badgeLevels[0][0] / 100);
                    }

                    if (this.game.badgeLevels[1][1] == 1 && (targetKind == 13 || targetKind == 14 || targetKind == 15)) {
                        target.stats[13] += (short) (target.stats[13] * 2 * this.game.badgeLevels[1][0] / 100);
                    }

                    if (this.game.badgeLevels[2][1] == 1 && (targetKind == 9 || targetKind == 10)) {
                        target.stats[13] += (short) (target.stats[13] * 2 * this.game.badgeLevels[2][0] / 100);
                    }

                    if (this.game.badgeLevels[4][1] == 1) {
                        target.stats[13] += (short) (target.stats[13] * 2 * this.game.badgeLevels[4][0] / 100);
                    }

                    // Stage 39 multiplies the hit by 200 before the crit factor.
                    if (this.game.stageId == 39) {
                        target.stats[13] *= 200;
                    }

                    target.stats[13] = (short) (target.stats[13] * crit / 10);
                    if (target.stats[13] < 0) {
                        target.stats[13] = 0;
                    }
                } else {
                    // Non-player hit: damage minus a fifth of target stats[9], then cut by
                    // (stats[8] + stats[12]) per mille of that. Example: 100 with stats[9] 50 and
                    // a sum of 100 gives 90 - 9 = 81, then minus the player's skill 0 level
                    // percent, halved while the player's extraTimer3 runs.
                    short damage = (short) (this.stats[10] + this.game.randomInt(this.stats[11] - this.stats[10] + 1));
                    target.stats[13] = (short) (damage - target.stats[9] / 5 - (damage - target.stats[9] / 5) * (target.stats[8] + target.stats[12]) / 1000);
                    target.stats[13] = (short) (target.stats[13] - target.stats[13] * 1 * this.game.player.skills[0][1] / 100);
                    if (this.game.player.extraTimer3 > 0) {
                        target.stats[13] = (short) (target.stats[13] / 2);
                    }

                    target.stats[13] = (short) (target.stats[13] * crit / 10);
                    if (target.stats[13] < 0) {
                        target.stats[13] = 0;
                    }
                }

                // Skill-specific changes follow. For a basic hit, a guard counter turns the target
                // toward the attacker into action 25 and returns with no damage; a player hit
                // outside stage 39 builds rage, and combo frames 28-31 queue a knockback toward
                // direction anim - 28.
                if (skill == 3) {
                    if (kind == 1) {
                        if (this.game.player.reserved3 > 0 && target.state[10] == 24) {
                            target.chooseDirection(dirs, this.stats[0], this.stats[1]);
                            target.setAction(dirs[4], dirs[4], 25);
                            return;
                        }

                        if (this.game.stageId != 39) {
                            this.gainRage(target.stats[13]);
                            if (this.state[7] >= 28 && this.state[7] <= 31) {
                                target.debuffType = 1;
                                target.debuffLevel = (byte) (this.state[7] - 28);
                            }
                        }
                    } else if (this.game.player.reserved5 > 0 && this.game.player.state[10] == 24) {
                        // For a non-player hit the counter depends on the player being in action
                        // 24 with player.reserved5 positive.
                        target.chooseDirection(dirs, this.stats[0], this.stats[1]);
                        target.setAction(dirs[4], dirs[4], 25);
                        return;
                    }
                } else if (skill == 43) {
                    // Fixed 500 damage, shown as a normal hit.
                    target.stats[13] = 500;
                    crit = 10;
                } else if (skill == 42) {
                    // Several skills scale by the player's skill levels: 42 by level*4/10 with a
                    // 10-tick buffTimers[9] mark (kinds 8 and 11 excepted), 40 by (10 + skill 5
                    // level)/20 with piercing, 14 by (10 + skill 7 level)/10 for the player or
                    // 6/10 otherwise.
                    target.stats[13] = (short) (target.stats[13] * this.game.player.skills[11][1] * 4 / 10);
                    if ((target.typeBits >> 4 & 63) != 8 && (target.typeBits >> 4 & 63) != 11) {
                        target.buffTimers[9] = 10;
                    }
                } else if (skill == 40) {
                    this.piercing = true;
                    target.stats[13] = (short) (target.stats[13] * (10 + this.game.player.skills[5][1]) / 20);
                } else if (skill == 14) {
                    this.piercing = true;
                    if (kind == 1) {
                        target.stats[13] = (short) (target.stats[13] * (10 + this.game.player.skills[7][1]) / 10);
                    } else {
                        target.stats[13] = (short) (target.stats[13] * 6 / 10);
                    }
                } else if (skill == 15) {
                    target.stats[13] = (short) (target.stats[13] * this.game.player.skills[15][1] / 4);
                    target.debuffType = 2;
                } else if (skill == 13) {
                    // Skill 13 keeps a fifth of the damage and marks buffTimers[9] for skill 12
                    // level times 5; 27 keeps the damage but queues a type-2 knockback toward anim
                    // - 24 and marks 20; 29 and 32 pierce, 32 also doubling.
                    target.stats[13] = (short) (target.stats[13] / 5);
                    if ((target.typeBits >> 4 & 63) != 8 && (target.typeBits >> 4 & 63) != 11) {
                        target.buffTimers[9] = (byte) (this.game.player.skills[12][1] * 5);
                    }
                } else if (skill == 16) {
                    if (kind == 1) {
                        target.stats[13] = (short) (target.stats[13] * 2);
                    } else {
                        target.stats[13] = target.stats[13];
                    }
                } else if (skill == 17) {
                    target.stats[13] = (short) (target.stats[13] * 6 / 10);
                } else if (skill == 18) {
                    target.stats[13] = target.stats[13];
                } else if (skill == 19) {
                    target.stats[13] = (short) (target.stats[13] * (10 + this.game.player.skills[7][1]) / 10);
                } else if (skill == 25) {
                    if (kind == 1) {
                        target.stats[13] = (short) (target.stats[13] * this.game.player.skills[2][1] * 4 / 10);
                    } else {
                        target.stats[13] = (short) (target.stats[13] * 3 / 2);
                    }
                } else if (skill == 27) {
                    target.debuffType = 2;
                    target.debuffLevel = (byte) (this.state[7] - 24);
                    target.buffTimers[9] = 20;
                } else if (skill != 28) {
                    if (skill == 29) {
                        this.piercing = true;
                    } else if (skill != 30 && skill == 32) {
                        this.piercing = true;
                        target.stats[13] = (short) (target.stats[13] * 2);
                    }
                }

                // targets that can block or dodge the hit
                if (auraActive && target.charges > 0 || (target.typeBits >> 4 & 63) == 2 || (target.typeBits >> 4 & 63) == 7 || (target.typeBits >> 4 & 63) == 9 || (target.typeBits >> 4 & 63) == 15) {
                    // With the aura on, a target with charges that is not a blocker kind deflects:
                    // one charge is spent, it is pushed 10 pixels backward and turned toward the
                    // attacker in action 21, and the scan ends.
                    if ((target.typeBits >> 4 & 63) != 2 && (target.typeBits >> 4 & 63) != 7 && (target.typeBits >> 4 & 63) != 9 && (target.typeBits >> 4 & 63) != 15) {
                        --target.charges;
                        target.chooseDirection(dirs, this.stats[0], this.stats[1]);
                        target.moveToward(10, target.state[11] % 4 + 2 > 3 ? (byte) (target.state[11] % 4 - 2) : (byte) (target.state[11] % 4 + 2));
                        target.setAction(dirs[4], dirs[4], 21);
                        return;
                    }

                    // Kinds 2, 7, 9 and 15 block a basic hit with 40, 50, 30 and 50 percent chance
                    // when the attacker faces the opposite of the target's direction: a target
                    // with direction 0 blocks an attacker facing 2.
                    byte back = target.state[11] % 4 + 2 > 3 ? (byte) (target.state[11] % 4 - 2) : (byte) (target.state[11] % 4 + 2);
                    int blockChance;
                    if ((target.typeBits >> 4 & 63) == 2) {
                        blockChance = 40;
                    } else if ((target.typeBits >> 4 & 63) == 7) {
                        blockChance = 50;
                    } else if ((target.typeBits >> 4 & 63) == 9) {
                        blockChance = 30;
                    } else {
                        blockChance = 50;
                    }

                    if (this.game.randomInt(100) < blockChance && skill == 3 && this.state[9] == back) {
                        target.chooseDirection(dirs, this.stats[0], this.stats[1]);
                        target.moveToward(10, back);
                        target.setAction(dirs[4], dirs[4], 21);
                        return;
                    }
                }

                // Player hits count up ticketCount and set lastEvent to 20.
                if (kind == 1) {
                    ++this.game.player.ticketCount;
                    this.game.player.lastEvent = 20;
                }

                // Remainder 2 of statusTable[0][4] heals the player (value/3 + 1)*2 percent of a
                // basic hit, at least 1: value 5 gives 4%, so 50 damage heals 2, capped at max HP.
                if (kind == 1 && this.game.player.statusTable[0][4] % 3 == 2 && skill == 3) {
                    int percent = (this.game.player.statusTable[0][4] / 3 + 1) * 2;
                    short heal;
                    if ((heal = (short) (target.stats[13] * percent / 100)) < 1) {
                        heal = 1;
                    }

                    this.game.player.stats[3] += heal;
                    if (this.game.player.stats[3] > this.game.player.stats[5]) {
                        this.game.player.stats[3] = this.game.player.stats[5];
                    }
                }

                if (target.stats[13] < 0) {
                    target.stats[13] = 0;
                }

                if (target.state[39] == 1) {
                    target.state[39] = 2;
                }

                // Units in actions 31-34 or with extraTimer2 running take damage without
                // flinching. Otherwise the target turns to the attacker in action 8, may get a
                // buffTimers[9] mark or a buffTimers[10] timer from the attacker's buff chances,
                // and state[42] is zeroed to end any action-9 wait.
                if (target.state[10] != 31 && target.state[10] != 32 && target.state[10] != 33 && target.state[10] != 34 && target.extraTimer2 == 0) {
                    target.chooseDirection(dirs, this.stats[0], this.stats[1]);
                    target.setAction(dirs[4], dirs[4], 8);
                    if (this.buffTimers[2] > 0 && this.game.randomInt(100) < this.buffTimers[2] && (target.typeBits >> 4 & 63) != 8 && (target.typeBits >> 4 & 63) != 11) {
                        target.buffTimers[9] = this.game.thresholds[2];
                    }

                    if (this.buffTimers[6] > 0 && this.game.randomInt(100) < this.buffTimers[6]) {
                        target.buffTimers[10] = this.game.thresholds[0];
                    }

                    target.state[42] = 0;
                }

                // part of the damage is reflected back to the attacker
                if (target.buffTimers[3] > 0) {
                    // Reflection uses the attacker's popups and can push it into action 8 at 0 HP,
                    // where the end of the reaction leads to death.
                    this.stats[3] -= target.stats[13] * target.buffTimers[3] / 100;
                    short[] reflected = new short[]{(short) (target.stats[13] * target.buffTimers[3] / 100), (short) ((short[]) this.game.game.damageDigits.elementAt(1)).length, 10};
                    this.popups.addElement(reflected);
                    if (this.stats[3] <= 0) {
                        this.stats[3] = 0;
                        this.state[42] = 0;
                        this.setAction(this.state[9], this.state[9], 8);
                    }
                }

                // dirs holds the reaction direction from above, or 0 when the reaction was
                // skipped.
                target.stats[3] -= target.stats[13];
                if (target.stats[3] <= 0) {
                    target.stats[3] = 0;
                    target.state[42] = 0;
                    target.setAction(dirs[4], dirs[4], 8);
                }

                // Team values above 1 feed the player's progress display: the first such hit
                // records max HP, HP, level, team and state[24] with the monster name, and later
                // hits on the same team value refresh only HP; both reset effectTicks to 30.
                if (target.state[13] > 1) {
                    if (!this.game.pendingReset) {
                        this.game.pendingReset = true;
                        this.game.player.effectTicks = 30;
                        this.game.player.progress[0] = target.stats[5];
                        this.game.player.progress[1] = target.stats[3];
                        this.game.player.progress[2] = target.state[5];
                        this.game.player.progress[3] = target.state[13];
                        this.game.player.progress[4] = target.state[24];
                        String[] name = new String[]{""};
                        this.game.game.readTable(this.game.game.monsterTable, target.sourceId, 0, 0, name, false);
                        this.game.player.tipText = name[0];
                    } else if (target.state[13] == this.game.player.progress[3]) {
                        this.game.player.effectTicks = 30;
                        this.game.player.progress[1] = target.stats[3];
                    }
                }

                // Recording the attacker's team blocks further hits from that team until the
                // target's next setAction clears it; extraTimer2 undoes this below.
                target.state[41] = this.state[13];
                // The popup holds the damage, a frame countdown starting at the length of the
                // chosen digit row, and the crit factor that draw tests for 20.
                short[] popup = new short[]{target.stats[13], crit > 10 ? (short) ((short[]) this.game.game.critDigits.elementAt(1)).length : (short) ((short[]) this.game.game.damageDigits.elementAt(1)).length, crit};
                target.popups.addElement(popup);
                // Crits start a 6-frame kind-4 effect, normal hits a 5-frame kind-0 one.
                if (crit > 10) {
                    target.state[43] = 6;
                    target.state[45] = 4;
                } else {
                    target.state[43] = 5;
                    target.state[45] = 0;
                }

                if (target.extraTimer2 > 0) {
                    target.state[41] = -1;
                }
            }
        }
    }

    /** Returns 20 for a critical hit on the target, else 10. */
    public final short rollCritical(BattleUnit target) {
        int multiplier = 10;
        int roll = this.game.randomInt(100);
        int bonus = 0;
        // Targets other than the player get a bonus when statusTable[0][4] is a positive multiple
        // of 3: (value/3 + 1)*5, so 3 gives 10.
        if (target != this.game.player && this.game.player.statusTable[0][4] % 3 == 0 && this.game.player.statusTable[0][4] > 0) {
            bonus = (this.game.player.statusTable[0][4] / 3 + 1) * 5;
        }

        // Threshold example: critChance 5, stats[8] of 100 (adds 5), buffTimers[0] 0 and bonus 10
        // give 20, so rolls below 20 crit.
        if (roll < this.critChance + this.stats[8] / 20 + this.buffTimers[0] + bonus) {
            multiplier = 20;
        }

        return (short) multiplier;
    }

    /**
     * Reads the flags of a frame: mode 0 sets the speed scale, mode 1 loads
     * the attack box and mode 2 the base box. Returns 1, 2 or 4 when that
     * part was set, else 0.
     */
    public final int applyFrameData(int anim, int frame, int mode) {
        // The attack box is cleared on every call, so a frame without box data leaves no attack
        // area.
        this.attackBox[3] = this.attackBox[2] = this.attackBox[1] = this.attackBox[0] = 0;

        int flags;
        // -1 means the cell has no flags. Flag layout: bits 26-29 speed scale, bits 13-25 attack
        // box index, bits 0-12 base box index.
        if ((flags = this.game.game.getCellFlags(this.frames[anim][frame])) != -1) {
            int result = 0;
            switch (mode) {
                case 0:
                    // A scale of 0 makes the delay 0, so act advances every tick.
                    this.speedScale = (byte) (flags >> 26 & 15);
                    result = 1;
                    break;
                case 1: {
                    int data;
                    // boxData packs four bytes, each stored as offset + 128: 118 decodes to -10
                    // and 140 to 12; a result of 0 means no box.
                    if ((data = this.game.game.boxData(flags >> 13 & 8191)) != 0) {
                        this.attackBox[0] = (byte) ((byte) (data >> 24 & 255) - 128);
                        this.attackBox[1] = (byte) ((byte) (data >> 16 & 255) - 128);
                        this.attackBox[2] = (byte) ((byte) (data >> 8 & 255) - 128);
                        this.attackBox[3] = (byte) ((byte) (data & 255) - 128);
                        result = 2;
                    }
                    break;
                }
                case 2: {
                    int data;
                    if ((data = this.game.game.boxData(flags & 8191)) != 0) {
                        this.baseBox[0] = (byte) ((byte) (data >> 24 & 255) - 128);
                        this.baseBox[1] = (byte) ((byte) (data >> 16 & 255) - 128);
                        this.baseBox[2] = (byte) ((byte) (data >> 8 & 255) - 128);
                        this.baseBox[3] = (byte) ((byte) (data & 255) - 128);
                        result = 4;
                    }
                    break;
                }
                default:
                    break;
            }
            return result;
        }

        return 0;
    }

    /**
     * Steps the unit distance pixels along direction only if pickTarget finds nothing at the new
     * point, then updates the tile; a blocked step is dropped and no dirty flag is set.
     */
    public final void moveToward(int distance, int direction) {
        short[] next = this.game.isoToScreen(this.stats[0], this.stats[1], distance, direction);
        short nextX = next[0];
        short nextY = next[1];
        if (this.game.pickTarget(nextX, nextY, this.typeBits >> 16 & 255, this.typeBits >> 24 & 255, this, true, null, 3) == null) {
            this.stats[0] = nextX;
            this.stats[1] = nextY;
            short[] tile = this.game.screenToGrid(this.stats[0], this.stats[1], null, true);
            this.state[0] = (byte) tile[0];
            this.state[1] = (byte) tile[1];
        }

    }

    /** Restores hit points and clears the temporary state. */
    public void revive() {
        // Requires a full unit. Also clears buff timers 8-13, the hit effect and the queues,
        // restores base delay and move step, and returns to idle with dirty bit 2; act calls it
        // when the stats[2] countdown runs out.
        this.stats[3] = this.stats[5];
        this.stats[4] = this.stats[6];
        this.followed = false;
        this.waypoints.removeAllElements();
        this.pending.removeAllElements();
        this.popups.removeAllElements();

        for (int n = 0; n < 6; ++n) {
            this.buffTimers[8 + n] = 0;
        }

        this.state[43] = 0;
        this.state[21] = this.state[31];
        this.state[22] = this.state[32];
        this.setAction(this.state[9], this.state[11], 0);
        this.game.dirtyFlags |= 2;
    }
}
