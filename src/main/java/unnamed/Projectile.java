/*
 * Runs one attack effect. setup places it, rolls its damage and sets its behaviour by type. tick
 * advances its animation and then does one of two things: an effect with a zero travel limit
 * hit-tests units against the current frame's box, and any other effect steps along a path until
 * it meets a unit or uses up its range. applyHit filters out targets by their state, and
 * applyDamage works out the final number, queues a popup and updates the target and the player's
 * tracking fields. state[3] holds the active sequence, and -1 means retired.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile {
   /**
    * Effect state: 0-1 grid cell, 2 step length, 3 sequence (-1 retired), 4 type, 5 frame index, 8
    * direction, 12 side flag, 13 hit id, 14 whether frames may hit.
    */
   public byte[] state;
   /**
    * 0-1 screen position, 2 travel limit (0 means the effect stays in place), 3 distance travelled
    * so far, 4 rolled damage.
    */
   public short[] params;
   public short[][] frames;
   /**
    * Bits 0-3 hold the frame delay, bits 10-15 the step length, and bits 16-23 and 24-31 are
    * passed to pickTarget.
    */
   public int packedInfo;
   private GameWorld2 world;
   private BattleUnit owner;
   /**
    * Hit box corners relative to the position (x0, y0, x1, y1), reloaded from frame data by
    * loadFrameData mode 1.
    */
   public byte[] hitOffsets;
   public byte[] extraOffsets;
   public byte frameCounter;
   /**
    * Multiplies the frame delay; it is read from the frame's cell flags in mode 0.
    */
   public byte frameStep;

   public Projectile(GameWorld2 world) {
      this.world = world;
      this.state = new byte[15];
      // A new instance starts retired, so draw skips it until setup assigns a sequence.
      this.state[3] = -1;
      this.frameStep = 1;
      this.hitOffsets = new byte[4];
      this.extraOffsets = new byte[4];
      this.params = new short[5];
   }

   public final void setup(int x, int y, short[][] frames, int packedInfo, int type, int direction, int skillId, BattleUnit owner, int hitId) {
      this.packedInfo = packedInfo;
      this.frames = frames;
      this.owner = owner;
      this.params[3] = 0;
      this.params[0] = (short)x;
      this.params[1] = (short)y;
      if(this.owner != null) {
         // state[10] takes the second entry of the owner's row for this skill; it is read only
         // when an owner exists.
         this.state[10] = this.owner.skills[skillId][1];
      }

      // bits 10-15 of packedInfo hold the heading
      this.state[2] = (byte)(this.packedInfo >> 10 & 63);
      this.state[8] = this.state[3] = (byte)direction;
      if(skillId == 80) {
         this.state[4] = 80;
      } else {
         this.state[4] = (byte)type;
      }

      // Every per-use field is reset here because instances are reused through setup.
      this.state[5] = this.state[6] = 0;
      this.state[9] = 1;
      this.state[7] = 0;
      this.state[11] = 0;
      this.state[12] = 0;
      this.frameCounter = 0;
      this.frameStep = 1;
      this.extraOffsets[0] = 0;
      this.extraOffsets[1] = 0;
      this.extraOffsets[2] = 0;
      this.extraOffsets[3] = 0;
      this.state[13] = (byte)hitId;
      this.state[14] = 1;
      this.params[4] = 0;
      // Loads extraOffsets for frame 0 of sequence 0; they were zeroed just above, so they stay
      // zero when that frame has no box.
      this.loadFrameData(0, 0, 2);
      if(this.owner != null && this.owner.state[13] == 1) {
         // Projectiles from an owner whose state[13] is 1 get side flag 1; tick skips units whose
         // toFlag value matches it.
         this.state[12] = 1;
      }

      if(this.owner == this.world.player) {
         this.world.player.damageRange();
      }

      this.world.game.readTable(this.world.game.skillTable, skillId, 2, 0, null, false);
      switch(this.state[4]) {
      case 21:
         this.params[2] = 0;
         this.state[7] = 0;
         this.state[3] = 0;
         this.state[11] = 0;
         // Damage is a roll between owner stats[10] and stats[11], raised by half; for example, a
         // roll of 16 becomes 16*3/2 = 24.
         this.params[4] = (short)((this.owner.stats[10] + this.world.randomInt(this.owner.stats[11] - this.owner.stats[10] + 1)) * 3 / 2);
         break;
      case 22:
         this.params[4] = (short)(this.owner.stats[10] + this.world.randomInt(this.owner.stats[11] - this.owner.stats[10] + 1));
         // Type 22 travels until params[3] reaches 72; with a step length of 8 that takes nine
         // moves.
         this.params[2] = 72;
         this.state[7] = 0;
         if(this.state[8] % 2 != 0) {
            // On odd directions the start point is lifted by a third of the owner's labelOffset,
            // and then pushed half a box along the direction vector.
            this.params[1] -= this.owner.labelOffset / 3;
         }

         this.params[0] += GameWorld2.directionOffsets[this.state[8]][0] * this.owner.boxWidth / 2;
         if(this.state[8] != 0) {
            this.params[1] += GameWorld2.directionOffsets[this.state[8]][1] * this.owner.labelOffset / 2;
         }

         this.state[3] = 0;
         this.state[11] = 1;
         break;
      case 23:
         this.params[2] = 0;
         this.state[7] = 0;
         this.state[3] = 0;
         this.state[11] = 0;
         this.params[4] = (short)((this.owner.stats[10] + this.world.randomInt(this.owner.stats[11] - this.owner.stats[10] + 1)) * 3 / 2);
         break;
      case 25:
         this.params[4] = (short)(this.owner.stats[10] + this.world.randomInt(this.owner.stats[11] - this.owner.stats[10] + 1));
         this.params[2] = 0;
         this.state[7] = 0;
         this.state[3] = 0;
         this.state[11] = 0;
         break;
      case 27:
         this.params[2] = 0;
         this.state[7] = 0;
         this.state[11] = 0;
         // Damage comes from the player even when someone else owns it: with skill 9 at level 2
         // and stats[20] = 10, it is 300 + 80 + 50 = 430.
         this.params[4] = (short)(300 + this.world.player.skills[9][1] * 40 + this.world.player.stats[20] * 5);
         break;
      case 80:
         this.params[2] = 0;
         this.state[7] = 0;
         // Clearing state[14] stops tick from ever hit-testing this type's frames.
         this.state[14] = 0;
         break;
      default:
         break;
      }

      // The grid cell is cached in state[0] and state[1] and recomputed after each move.
      short[] cell = this.world.screenToGrid(this.params[0], this.params[1], null, true);
      this.state[0] = (byte)cell[0];
      this.state[1] = (byte)cell[1];
   }

   public final byte toFlag(int value) {
      // Maps a side value to the 0/1 form stored in state[12]; any value other than 1 becomes 0.
      return (byte)(value == 1?1:0);
   }

   public final void tick() {
      if(this.state[3] == -1) {
         // A retired effect drops its owner reference and keeps requesting a redraw through dirty
         // bit 2.
         this.owner = null;
         this.world.dirtyFlags |= 2;
      } else {
         boolean finished = false;
         if(this.state[3] >= 0 && this.frames != null) {
            ++this.frameCounter;
            // The counter wraps at 126 so the byte never overflows.
            this.frameCounter = (byte)(this.frameCounter % 126);
            int delay;
            // the low four bits of packedInfo hold the frame delay
            if((delay = this.packedInfo & 15) < 2 || this.frameCounter % (delay * this.frameStep) == 0) {
               this.frameCounter = 0;
               // Stepping past the last frame wraps the index to 0 and sets finished, which the
               // retire checks below rely on.
               if(this.state[5] + 1 < this.frames[this.state[3]].length) {
                  ++this.state[5];
               } else {
                  this.state[5] = 0;
                  finished = true;
               }

               // Mode 0 reloads frameStep for the new frame, so each frame can set its own
               // duration.
               this.loadFrameData(this.state[3], this.state[5], 0);
               this.world.dirtyFlags |= 1;
            }
         }

         // The final sequence with state[7] set retires once it has played through.
         if(this.state[3] == this.frames.length - 1 && this.state[7] == 1) {
            if(finished) {
               this.world.dirtyFlags |= 2;
               this.state[3] = -1;
            }

         } else if(this.params[2] == 0) {
            if(finished) {
               // While the owner still has queued spawns in state[42], each completed cycle uses
               // one up and spawns another effect at the owner's position.
               if(this.owner != null && this.owner.state[42] > 0) {
                  --this.owner.state[42];
                  this.world.effectManager.spawn(this.owner.stats[0], this.owner.stats[1], this.owner.state[9], this.owner.skills[this.owner.state[44]][3], 1, this.owner);
               }

               for(int index = 0; index < this.world.sortedObjects.size(); index++) {
                  ((BattleUnit)this.world.sortedObjects.elementAt(index)).hidden = false;
               }

               this.world.dirtyFlags |= 2;
               this.state[3] = -1;
            } else {
               if(this.state[4] == 13 && this.state[5] == 7) {
                  this.world.mapView.shakeFlags = 1;
                  this.world.mapView.shakeTicks = 4;
               } else if(this.state[4] == 11 && this.state[5] == 1) {
                  this.world.mapView.shakeFlags = 1;
                  this.world.mapView.shakeTicks = 6;
               }

               // bit 1 of the frame data marks a frame that can hit
               if(this.state[4] != 80 && this.state[14] == 1 && (this.loadFrameData(this.state[3], this.state[5], 1) >> 1 & 1) == 1) {
                  short[] hitBox = new short[]{(short)(this.hitOffsets[0] + this.params[0]), (short)(this.hitOffsets[1] + this.params[1]), (short)(this.hitOffsets[2] + this.params[0]), (short)(this.hitOffsets[3] + this.params[1])};
                  for(int index = 0; index < this.world.sortedObjects.size(); index++) {
                     BattleUnit unit;
                     // A unit is hit at most once per hit id: state[41] records the last id, so
                     // other frames of the same attack skip it.
                     if((unit = (BattleUnit)this.world.sortedObjects.elementAt(index)).inRange && !unit.isIncapacitated(true) && this.toFlag(unit.state[13]) != this.state[12] && unit.state[41] != this.state[13] && unit.canReach(hitBox) && unit.frames != null) {
                        this.applyHit(unit, this.owner);
                        unit.state[41] = this.state[13];
                     }
                  }
               }
            }
         } else if(this.params[3] >= this.params[2]) {
            // A moving effect retires once its travelled distance reaches the limit in params[2].
            this.state[3] = -1;
         } else {
            short[] next = this.world.isoToScreen(this.params[0], this.params[1], this.state[2], this.state[8]);
            short nextX = next[0];
            short nextY = next[1];
            // The candidate point is checked before moving, so the effect never steps into a unit.
            BattleUnit target = this.world.pickTarget(nextX, nextY, this.packedInfo >> 16 & 255, this.packedInfo >> 24 & 255, this.owner, true, this, 3);
            if(target != null && target != this.owner) {
               this.applyHit(target, this.owner);
            } else if(target != null) {
               // Meeting its own owner retires the effect without dealing damage.
               this.state[3] = -1;
            }

            // After hitting a target, types 21 and 23 stay alive but stop moving, because the
            // position only advances when nothing was found.
            if(target == null) {
               this.params[0] = nextX;
               this.params[1] = nextY;
               this.params[3] += this.state[2];
               short[] cell = this.world.screenToGrid(this.params[0], this.params[1], null, true);
               this.state[0] = (byte)cell[0];
               this.state[1] = (byte)cell[1];
               this.world.dirtyFlags |= 2;
            }
         }
      }
   }

   public final short rollCritical(BattleUnit target, BattleUnit attacker) {
      short multiplier = 10;
      int roll = this.world.randomInt(100);
      int bonus = 0;
      if(target != this.world.player && this.world.player.statusTable[0][4] % 3 == 0 && this.world.player.statusTable[0][4] > 0) {
         // Player status values that are positive multiples of 3 add a critical bonus against
         // other units; for example, 6 gives (2+1)*5 = 15.
         bonus = (this.world.player.statusTable[0][4] / 3 + 1) * 5;
      }

      if(roll < attacker.critChance + attacker.stats[8] / 20 + attacker.buffTimers[0] + bonus) {
         multiplier = 20;
      }

      // Returns the damage multiplier in tenths: 10 for a normal hit, 20 for a critical one.
      return multiplier;
   }

   public final void applyHit(BattleUnit target, BattleUnit attacker) {
      if(target != null) {
         // Hits on the player are ignored while player.reserved1 is positive.
         if(this.world.player.reserved1 <= 0 || target != this.world.player) {
            if(target.state[10] != 16 && target.state[10] != 17 && target.state[10] != 19 && target.state[10] != 18) {
               if(target.state[10] != 22 && target.state[10] != 23 && target.state[10] != 26) {
                  // A target whose state[10] is 14 can only be hit if it is the player.
                  if(target.state[10] == 14 && target != this.world.player) {
                     return;
                  }

                  if(target.state[10] != 11 && target.state[10] != 36 && target.state[10] != 43) {
                     if(!target.hidden) {
                        byte[] direction = new byte[5];
                        // The fifth byte filled by chooseDirection is the facing passed on to
                        // applyDamage; it is worked out from the owner's position.
                        target.chooseDirection(direction, this.owner.stats[0], this.owner.stats[1]);
                        switch(this.state[4]) {
                        case 21:
                        case 23:
                           this.applyDamage(target, direction[4], (short)0, attacker);
                           return;
                        case 22:
                        case 25:
                           this.applyDamage(target, direction[4], (short)0, attacker);
                           this.state[3] = -1;
                           return;
                        case 27:
                           target.hidden = true;
                           // Type 27 hides the target and deals damage that skips the armour
                           // reduction.
                           this.applyDamage(target, direction[4], (short)1, attacker);
                           this.state[3] = -1;
                           return;
                        case 80:
                           this.state[3] = -1;
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }
            }
         }
      }
   }

   public final void draw(Graphics graphics, short[] clip) {
      // A retired effect has no sequence to draw.
      if(this.state[3] < 0) {
         return;
      }

      int screenX = this.params[0] + this.world.viewport[6];
      int screenY = this.params[1] + this.world.viewport[7];

      // The frame index is clamped to the last frame of the sequence.
      this.world.game.drawSprite(graphics, this.frames[this.state[3]], screenX, screenY, Math.min(this.state[5], this.frames[this.state[3]].length - 1), -1, clip);
   }

   public final int loadFrameData(int sequence, int frame, int mode) {
      // Every call clears hitOffsets and resets frameStep to 1, whatever the mode, so only the
      // matching mode restores frameStep.
      this.hitOffsets[3] = 0;
      this.hitOffsets[2] = 0;
      this.hitOffsets[1] = 0;
      this.hitOffsets[0] = 0;
      this.frameStep = 1;
      int cellFlags;
      if((cellFlags = this.world.game.getCellFlags(this.frames[sequence][frame])) == -1) {
         // Frames without cell flags return 0, leaving hitOffsets zeroed and frameStep at 1.
         return 0;
      } else {
         int result = 0;
         int packed;
         // each offset is stored as an unsigned byte biased by 128
         switch(mode) {
         case 0:
            this.frameStep = (byte)(cellFlags >> 26 & 15);
            result = 1;
            break;
         case 1:
            // Bits 13-25 of the cell flags index the hit box and bits 0-12 the extra box; a packed
            // value of 0 means none. For example, a stored byte of 100 gives an offset of -28.
            if((packed = this.world.game.boxData(cellFlags >> 13 & 8191)) != 0) {
               this.hitOffsets[0] = (byte)((packed >> 24 & 255) - 128);
               this.hitOffsets[1] = (byte)((packed >> 16 & 255) - 128);
               this.hitOffsets[2] = (byte)((packed >> 8 & 255) - 128);
               this.hitOffsets[3] = (byte)((packed & 255) - 128);
               result = 2;
            }
            break;
         case 2:
            if((packed = this.world.game.boxData(cellFlags & 8191)) != 0) {
               this.extraOffsets[0] = (byte)((packed >> 24 & 255) - 128);
               this.extraOffsets[1] = (byte)((packed >> 16 & 255) - 128);
               this.extraOffsets[2] = (byte)((packed >> 8 & 255) - 128);
               this.extraOffsets[3] = (byte)((packed & 255) - 128);
               result = 4;
            }
            break;
         default:
            break;
         }

         // The results 1, 2 and 4 are distinct bits, so the caller can test the bit for the mode
         // it requested.
         return result;
      }
   }

   public final void applyDamage(BattleUnit target, byte direction, short ignoreArmor, BattleUnit attacker) {
      // Set to the owner's state[13] here; the stationary path in tick then overwrites it with the
      // hit id.
      target.state[41] = this.owner.state[13];
      short multiplier = this.rollCritical(target, attacker);
      int base;
      if(attacker != this.world.player) {
         // Against non-player attackers, damage loses a fifth of stats[9] and then a share set by
         // stats[8]+stats[12] per thousand; for example, 100 with stats[9] = 50 and a sum of 100
         // gives 90 - 9 = 81.
         target.stats[13] = (short)(this.params[4] - target.stats[9] / 5 - (this.params[4] - target.stats[9] / 5) * (target.stats[8] + target.stats[12]) / 1000);
         target.stats[13] = (short)(target.stats[13] - target.stats[13] * 1 * this.world.player.skills[0][1] / 100);
         if(this.world.player.extraTimer3 > 0) {
            target.stats[13] = (short)(target.stats[13] / 2);
         }
      } else {
         if(ignoreArmor != 1) {
            base = this.params[4];
            // Player damage drops by stats[12] percent, so 100 becomes 80 at 20.
            target.stats[13] = (short)(base - base * target.stats[12] / 100);
         } else {
            target.stats[13] = this.params[4];
         }

         target.stats[13] = (short)(target.stats[13] + target.stats[13] * 1 * this.world.player.skills[4][1] / 100);
         if(this.world.player.extraTimer1 > 0) {
            target.stats[13] = (short)(target.stats[13] * 6 / 5);
         }

         if(this.world.player.statusTable[0][4] % 3 == 1) {
            base = this.world.player.statusTable[0][4] / 3;
            // A status value of 4 gives a base of 1, which adds (1+2)*5 = 15 percent.
            target.stats[13] = (short)(target.stats[13] + target.stats[13] * (base + 2) * 5 / 100);
         }

         // Bits 4-9 of typeBits give the target category; each active badge adds twice its level
         // in percent for its categories, and badge 4 applies to every category.
         if(this.world.badgeLevels[0][1] == 1 && ((target.typeBits >> 4 & 63) >= 4 && (target.typeBits >> 4 & 63) <= 8 || (target.typeBits >> 4 & 63) == 12)) {
            target.stats[13] = (short)(target.stats[13] + target.stats[13] * 2 * this.world.badgeLevels[0][0] / 100);
         }

         if(this.world.badgeLevels[1][1] == 1 && ((target.typeBits >> 4 & 63) == 13 || (target.typeBits >> 4 & 63) == 14 || (target.typeBits >> 4 & 63) == 15)) {
            target.stats[13] = (short)(target.stats[13] + target.stats[13] * 2 * this.world.badgeLevels[1][0] / 100);
         }

         if(this.world.badgeLevels[2][1] == 1 && ((target.typeBits >> 4 & 63) == 9 || (target.typeBits >> 4 & 63) == 10)) {
            target.stats[13] = (short)(target.stats[13] + target.stats[13] * 2 * this.world.badgeLevels[2][0] / 100);
         }

         if(this.world.badgeLevels[4][1] == 1) {
            target.stats[13] = (short)(target.stats[13] + target.stats[13] * 2 * this.world.badgeLevels[4][0] / 100);
         }
      }

      // The crit multiplier is applied last, so a critical hit doubles the result; the arithmetic
      // is done in int and the cast to short wraps values outside the short range.
      target.stats[13] = (short)(target.stats[13] * multiplier / 10);
      // A popup holds the damage, the length of entry 1 of the critical or normal digit list, and
      // the multiplier.
      short[] popup = new short[]{target.stats[13], multiplier > 10?(short)((short[])this.world.game.critDigits.elementAt(1)).length:(short)((short[])this.world.game.damageDigits.elementAt(1)).length, multiplier};
      target.popups.addElement(popup);
      if(target.state[10] == 11) {
         target.state[21] = target.state[31];
         target.state[22] = target.state[32];
      }

      if(target != this.world.player) {
         this.world.player.ticketCount++;
         this.world.player.lastEvent = 20;
      }

      if(target.state[10] != 31 && target.state[10] != 32 && target.state[10] != 33 && target.state[10] != 34) {
         // Units whose state[10] is 31-34 keep their action and queued spawns unless this hit
         // brings stats[3] to zero, which forces the action change below.
         target.setAction(direction, direction, 8);
         target.state[42] = 0;
      }

      if(target.state[39] == 1) {
         target.state[39] = 2;
      }

      // stats[3] is lowered by the final damage and clamped at zero.
      target.stats[3] -= target.stats[13];
      if(target.stats[3] <= 0) {
         target.stats[3] = 0;
         target.state[42] = 0;
         target.setAction(direction, direction, 8);
      }

      if(multiplier > 10) {
         target.state[43] = 6;
         target.state[45] = 4;
      } else {
         target.state[43] = 5;
         target.state[45] = 0;
      }

      if(target.state[13] > 1) {
         // The first hit on a unit with state[13] above 1 records its values and label text into
         // the player's progress fields; later hits refresh only effectTicks and the current
         // stats[3], and only for the same unit value.
         if(!this.world.pendingReset) {
            this.world.pendingReset = true;
            this.world.player.effectTicks = 30;
            this.world.player.progress[0] = target.stats[5];
            this.world.player.progress[1] = target.stats[3];
            this.world.player.progress[2] = target.state[5];
            this.world.player.progress[3] = target.state[13];
            this.world.player.progress[4] = target.state[24];
            String[] text = new String[]{""};
            this.world.game.readTable(this.world.game.monsterTable, target.sourceId, 0, 0, text, false);
            this.world.player.tipText = text[0];
            return;
         }

         if(target.state[13] == this.world.player.progress[3]) {
            this.world.player.effectTicks = 30;
            this.world.player.progress[1] = target.stats[3];
         }
      }

   }
}
