/*
 * Draws the scrolling map view and the screen effects on top of it. followTarget eases the map's
 * scroll toward a unit. render reads the scroll offset, then drawWorld keeps an off-screen image
 * as a wrap-around cache of 16-pixel tiles, repainting only the columns and rows that newly come
 * into view before copying the visible part to the screen. drawLayers then walks the grid cell by
 * cell, interleaving tile sprites with depth-sorted units and projectiles. The offsets, the cached
 * tile range and needsRedraw are static and shared; reset sets needsRedraw so the next render
 * repaints the whole cache.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    private GameWorld2 map;
    private int lastStage = -1;
    private static int lastOffsetX = 0, lastOffsetY = 0;
    /**
     * World pixel position of the view's top-left corner, taken from the negated viewport[6] and
     * viewport[7] on each render and read by drawWorld.
     */
    public static int offsetX = 0, offsetY = 0;

    /**
     * Created lazily on the first render, at view size rounded down to 16 pixels plus two spare
     * tiles: a width of 240 gives (15 + 2) * 16 = 272.
     */
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    private int bufferWidth = 0, bufferHeight = 0;
    public short width = 0, height = 0;

    /**
     * Inclusive tile column and row range currently painted into the buffer; refreshTiles compares
     * it with the visible range to find the tiles it must paint.
     */
    private static int cachedCol, cachedColEnd, cachedRow, cachedRowEnd;
    private static boolean needsRedraw = true;
    /**
     * Vertical destination offset for every blit; nothing in this class assigns it, so it remains
     * 0.
     */
    private static int bufferShiftY = 0;

    /**
     * Shake countdown. Bit 1 of shakeFlags keeps shakeX from being re-rolled, and bit 2 does the
     * same for shakeY.
     */
    public byte shakeTicks;
    public byte shakeFlags;
    public byte shakeX, shakeY;
    /**
     * On even values drawFlash paints the screen white. drawLayers draws tile sprites only when
     * this is zero or odd.
     */
    public byte flashTicks;
    public boolean blackScreen, hidden = false;
    public boolean letterbox;
    public short barHeight;

    public MapView(GameWorld2 map) {
        this.map = map;
        this.width = TextUtil.screenWidth;
        // The view height is the fourth entry of the map's camera bounds, not the screen height.
        this.height = this.map.cameraBounds[3];
    }

    public final void reset() {
        needsRedraw = true;
        flashTicks = 0;
        blackScreen = false;
        shakeTicks = 0;
        shakeFlags = 0;
        shakeY = 0;
        shakeX = 0;
        letterbox = false;
        barHeight = 0;
    }

    /**
     * Scroll target is the unit's position plus its direction offset times the tile size. Each
     * call moves a full step while more than two tiles away, snaps exactly when closer than half a
     * step, and otherwise moves half a step. With 16-pixel tiles, step 8 and scrollX 100: targetX
     * 150 gives 108, targetX 103 gives 103, and targetX 110 gives 104.
     */
    public final void followTarget(BattleUnit target) {
        short prevX = this.map.scrollX;
        short prevY = this.map.scrollY;

        // The step size is the 6-bit field at bits 10 to 15 of typeBits.
        int step = (target.typeBits >> 10) & 0x3f;
        int halfX = step / 2;
        int halfY = step / 2;

        int targetX = target.stats[0];
        targetX += GameWorld2.directionOffsets[target.state[9]][0] * this.map.tileSize[0];
        if (targetX > this.map.scrollX) {
            if (targetX - this.map.scrollX > this.map.tileSize[0] * 2) {
                this.map.scrollX += step;
            } else if (halfX > targetX - this.map.scrollX) {
                this.map.scrollX += targetX - this.map.scrollX;
            } else {
                this.map.scrollX += halfX;
            }
        } else if (targetX < this.map.scrollX) {
            if (targetX - this.map.scrollX < -this.map.tileSize[0] * 2) {
                this.map.scrollX -= step;
            } else if (halfX > this.map.scrollX - targetX) {
                this.map.scrollX -= this.map.scrollX - targetX;
            } else {
                this.map.scrollX -= halfX;
            }
        }
        int targetY = target.stats[1];
        targetY += GameWorld2.directionOffsets[target.state[9]][1] * this.map.tileSize[1];
        if (targetY > this.map.scrollY) {
            if (targetY - this.map.scrollY > this.map.tileSize[1] * 2) {
                this.map.scrollY += step;
            } else if (halfY > targetY - this.map.scrollY) {
                this.map.scrollY += targetY - this.map.scrollY;
            } else {
                this.map.scrollY += halfY;
            }
        } else if (targetY < this.map.scrollY) {
            if (targetY - this.map.scrollY < -this.map.tileSize[1] * 2) {
                this.map.scrollY -= step;
            } else if (halfY > this.map.scrollY - targetY) {
                this.map.scrollY -= this.map.scrollY - targetY;
            } else {
                this.map.scrollY -= halfY;
            }
        }

        // Compares the target with the scroll values at entry. Whenever they differ the camera is
        // moved and bit 2 of dirtyFlags is set.
        if (targetY != prevY || targetX != prevX) {
            this.map.moveCamera(this.map.scrollX, this.map.scrollY, false, false);
            this.map.dirtyFlags |= 2;
        }
    }

    public final synchronized void render(Graphics graphics) {
        offsetX = -this.map.viewport[6];
        offsetY = -this.map.viewport[7];
        // Example: a 240 by 200 view gets a 272 by 224 buffer.
        if (this.buffer == null) {
            this.bufferWidth = (this.width / 16 + 2) * 16;
            this.bufferHeight = (this.height / 16 + 2) * 16;
            this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.bufferGraphics = this.buffer.getGraphics();
        }
        if (needsRedraw) {
            // A change in this state value resets the offsets before they are recorded.
            int stage = this.map.getStateValue(2, 0, false);
            if (this.lastStage != stage) {
                this.lastStage = stage;
                offsetX = -this.map.viewport[6];
                offsetY = -this.map.viewport[7];
            }
            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
        }
        if (lastOffsetX != offsetX || lastOffsetY != offsetY) {
            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
        }
        this.drawWorld(graphics);
        // Blits leave the clip set to the last piece drawn, so it is reset to the whole view for
        // later drawing.
        graphics.setClip(0, 0, this.width, this.height);
    }

    /**
     * Clips to the w by h rectangle at (dstX, dstY) and places the whole buffer so that its point
     * (srcX, srcY) lands there. For example, source (100, 0) drawn to (0, 0) puts the buffer at x
     * = -100.
     */
    private void blitBuffer(Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, w, h);
        graphics.drawImage(this.buffer, dstX - srcX, dstY - srcY, 0);
    }

    public final void drawWorld(Graphics graphics) {
        this.refreshTiles(graphics, offsetX, offsetY);
    }

    // The off-screen buffer is a wrap-around tile cache: only newly exposed columns/rows are redrawn.
    private void refreshTiles(Graphics graphics, int worldX, int worldY) {
        // The extra column and row cover tiles cut off at the edges. With a width of 240 and
        // worldX 35, columns 2 to 17 are visible.
        int firstCol = worldX / 16;
        int lastCol = firstCol + this.width / 16 + 1;
        int firstRow = worldY / 16;
        int lastRow = firstRow + this.height / 16 + 1;

        if (needsRedraw) {
            needsRedraw = false;
            this.drawTiles(this.bufferGraphics, firstCol, firstRow, lastCol, lastRow);
            cachedCol = firstCol;
            cachedRow = firstRow;
            cachedColEnd = lastCol;
            cachedRowEnd = lastRow;
        }

        // After a horizontal scroll, only the new columns are painted. Moving right paints from
        // cachedColEnd + 1 to lastCol, so a cached range of 10 to 26 and a new firstCol of 11
        // paints column 27 alone. Moving left paints firstCol to cachedCol - 1. The columns that
        // scrolled out are overwritten in place.
        if (cachedCol != firstCol) {
            int startCol, endCol;
            if (cachedCol < firstCol) {
                startCol = cachedColEnd + 1;
                endCol = lastCol;
            } else {
                startCol = firstCol;
                endCol = cachedCol - 1;
            }
            this.drawTiles(this.bufferGraphics, startCol, firstRow, endCol, lastRow);
            cachedCol = firstCol;
            cachedColEnd = lastCol;
        }

        // The same rule applies to rows. It runs after the column update, so the new rows span the
        // already updated column range.
        if (cachedRow != firstRow) {
            int startRow, endRow;
            if (cachedRow < firstRow) {
                startRow = cachedRowEnd + 1;
                endRow = lastRow;
            } else {
                startRow = firstRow;
                endRow = cachedRow - 1;
            }
            this.drawTiles(this.bufferGraphics, firstCol, startRow, lastCol, endRow);
            cachedRow = firstRow;
            cachedRowEnd = lastRow;
        }

        // Finds where the view's corners fall inside the wrapping buffer. With a buffer width of
        // 272, a width of 240 and worldX 300: bufX is 28 and endX is 268, so no horizontal wrap
        // occurs.
        int bufX = worldX % this.bufferWidth;
        int bufY = worldY % this.bufferHeight;
        int endX = (worldX + this.width) % this.bufferWidth;
        int endY = (worldY + this.height) % this.bufferHeight;

        // Blit in up to four pieces depending on where the visible area wraps inside the buffer.
        if (endX > bufX) {
            if (endY > bufY) {
                this.blitBuffer(graphics, bufX, bufY, this.width, this.height, 0, bufferShiftY);
            } else {
                this.blitBuffer(graphics, bufX, bufY, this.width, this.height - endY, 0, bufferShiftY);
                this.blitBuffer(graphics, bufX, 0, this.width, endY, 0, bufferShiftY + this.height - endY);
            }
        } else if (endY > bufY) {
            // Horizontal wrap example: with worldX 100, bufX is 100 and endX is 68. Buffer x 100
            // to 271 fills screen x 0 to 171, and buffer x 0 to 67 fills screen x 172 to 239.
            this.blitBuffer(graphics, bufX, bufY, this.width - endX, this.height, 0, bufferShiftY);
            this.blitBuffer(graphics, 0, bufY, endX, this.height, this.width - endX, bufferShiftY);
        } else {
            this.blitBuffer(graphics, bufX, bufY, this.width - endX, this.height - endY, 0, bufferShiftY);
            this.blitBuffer(graphics, bufX, 0, this.width - endX, endY, 0, bufferShiftY + this.height - endY);
            this.blitBuffer(graphics, 0, bufY, endX, this.height - endY, this.width - endX, bufferShiftY);
            this.blitBuffer(graphics, 0, 0, endX, endY, this.width - endX, bufferShiftY + this.height - endY);
        }
    }

    /**
     * Clamps the range to the map grid, then paints each cell into the 16-pixel slot at its row
     * and column modulo the buffer size.
     */
    private void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
        if (startRow < 0) startRow = 0;
        if (endRow > this.map.cellTypes.length - 1) endRow = this.map.cellTypes.length - 1;
        if (startCol < 0) startCol = 0;
        if (endCol > this.map.cellTypes[0].length - 1) endCol = this.map.cellTypes[0].length - 1;

        int pixelY = (startRow * 16) % this.bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int pixelX = (startCol * 16) % this.bufferWidth;
            for (int col = startCol; col <= endCol; col++) {
                int tileId;
                // The tile field is read with shift mapParams[1] and mask bitMasks[0], then
                // doubled. A field value of 3 gives tileId 6, which draws tileFlags[4] centered in
                // the cell. A zero field, or one past the table, fills the cell with black.
                if ((tileId = (this.map.cellTypes[row][col] >> this.map.mapParams[1] & this.map.bitMasks[0]) * 2) > 0 && tileId <= this.map.tileFlags.length) {
                    this.map.game.drawFrame(graphics, this.map.tileFlags[tileId - 2], pixelX + 8, pixelY + 8, null, 0, this.bufferWidth, this.bufferHeight);
                } else {
                    // The clip keeps the black fill inside this cell, because the buffer's clip
                    // may hold a previous tile's area.
                    graphics.setClip(pixelX, pixelY, 16, 16);
                    graphics.setColor(0);
                    graphics.fillRect(pixelX, pixelY, 16, 16);
                }
                // Wrapping by subtraction matches the modulo used for the starting pixel. One
                // 16-pixel step never passes the buffer edge by more than one width.
                pixelX += 16;
                if (pixelX >= this.bufferWidth) pixelX -= this.bufferWidth;
            }
            pixelY += 16;
            if (pixelY >= this.bufferHeight) pixelY -= this.bufferHeight;
        }
    }

    public final void drawLayers(Graphics graphics) {
        if (this.map.cellTypes == null) return;
        // The drawn range extends 3 columns right, 3 columns left and 5 rows down past the
        // viewport, clamped to the grid. Columns run from lastCol downward. The starting screen
        // point is read from viewport[0] and viewport[1] after gridToScreen, plus the scroll in
        // viewport[6] and viewport[7].
        int lastCol = this.map.viewport[4] + 3;
        if (lastCol > this.map.cellTypes[0].length - 1) lastCol = this.map.cellTypes[0].length - 1;
        this.map.gridToScreen(lastCol, this.map.viewport[3], this.map.viewport);

        int baseX = this.map.viewport[0] + this.map.viewport[6];
        int baseY = this.map.viewport[1] + this.map.viewport[7];

        int objIndex = 0;
        BattleUnit unit;
        boolean unitsVisible, projectilesVisible;
        int halfW = this.map.mapParams[10] >> 1;
        int halfH = this.map.mapParams[11] >> 1;
        int projIndex = 0;
        Projectile proj;
        int projAnim;

        int startRow = this.map.viewport[3], endRow = this.map.viewport[5] + 5, minCol;
        if ((minCol = this.map.viewport[2] - 3) < 0) minCol = 0;
        if (endRow > this.map.cellTypes.length) endRow = this.map.cellTypes.length;

        for (int row = startRow; row < endRow; row++) {
            int screenX = baseX;
            int screenY = baseY;

            for (int col = lastCol; col >= minCol; col--) {
                unitsVisible = projectilesVisible = false;

                // Cell-visibility test using half of mapParams[10] and mapParams[11] as the cell
                // extent. It allows 72 pixels of margin on each side and 120 pixels below the
                // camera bounds. Units and projectiles in cells that fail the test are passed over
                // without being drawn.
                if (screenX + halfW > this.map.cameraBounds[0] - 72 && screenY + halfH > this.map.cameraBounds[1] && screenX - halfW < this.map.cameraBounds[2] + 72 && screenY - halfH < this.map.cameraBounds[3] + 120) {
                    unitsVisible = true;
                    projectilesVisible = true;
                    int tileIndex;
                    // A second tile field, read with shift mapParams[2] and mask bitMasks[1],
                    // selects tileSets[0][field - 1]. Zero means the cell has no sprite, and
                    // sprites are skipped during blackout and on even flash ticks.
                    if ((tileIndex = this.map.cellTypes[row][col] >> this.map.mapParams[2] & this.map.bitMasks[1]) > 0 && !this.blackScreen && (this.flashTicks == 0 || this.flashTicks % 2 == 1)) {
                        this.map.game.drawSprite(graphics, this.map.game.frames[this.map.tileSets[0][tileIndex - 1]][0], screenX, screenY, this.map.stateRegs[0] / 2, -1, this.map.cameraBounds);
                        // When player.state[10] is 0xb, the player is drawn right after each tile
                        // sprite, which places it above that tile.
                        if (this.map.player.state[10] == 0xb) this.map.player.draw(graphics, this.map.cameraBounds);
                    }
                }

                // Objects are depth-sorted; draw every one that lies at or before this cell.
                while (objIndex < this.map.sortedObjects.size() && ((unit = ( BattleUnit) this.map.sortedObjects.elementAt(objIndex)).state[1] <= row && (unit.state[1] != row || unit.state[0] >= col))) {
                    // sortedObjects must be ordered by row, then by descending column, to match
                    // this walk. objIndex carries over between cells, so each unit is taken once,
                    // at the first cell at or after its own cell. Units in cells that fail the
                    // visibility test are consumed without being drawn.
                    if (unitsVisible) {
                        // The player is skipped entirely while hidden2 is set. It starts with
                        // drawCharge, while other units start with drawProjectile.
                        if (unit == this.map.player) {
                            if (!this.map.player.hidden2) {
                                unit.drawCharge(graphics, this.map.cameraBounds);
                                unit.draw(graphics, this.map.cameraBounds);
                                unit.drawOverlay(graphics, this.map.cameraBounds);
                                unit.drawCast(graphics, this.map.cameraBounds);
                            }
                        } else {
                            unit.drawProjectile(graphics);
                            unit.draw(graphics, this.map.cameraBounds);
                            unit.drawOverlay(graphics, this.map.cameraBounds);
                            unit.drawCast(graphics, this.map.cameraBounds);
                        }
                    }
                    objIndex++;
                }

                while (projIndex < this.map.effectManager.projectiles.size()) {
                    projAnim = (proj = ( Projectile) this.map.effectManager.projectiles.elementAt(projIndex)).state[3];
                    // A projectile whose state[3] is -1 is skipped and also ends the projectile
                    // walk for this cell.
                    if (projAnim == -1) {
                        projIndex++;
                        break;
                    }
                    // Projectiles are consumed with the same row and column rule as units, so
                    // their list needs the same ordering.
                    if (proj.state[1] <= row && (proj.state[1] != row || proj.state[0] >= col)) {
                        if (projectilesVisible) proj.draw(graphics, this.map.cameraBounds);
                        projIndex++;
                    } else {
                        break;
                    }
                }

                // Each step to a lower column moves left by mapParams[6] and down by mapParams[7].
                // Each new row shifts the base point by mapParams[9] and mapParams[8].
                screenX -= this.map.mapParams[6];
                screenY += this.map.mapParams[7];
            }

            baseX += this.map.mapParams[9];
            baseY += this.map.mapParams[8];
        }
    }

    /**
     * While ticks remain, each call counts down and re-rolls each unfrozen axis to (randomInt(3) -
     * 1) * 3. If randomInt(3) returns 0 to 2, that gives -3, 0 or 3. On the last tick the offsets
     * go back to zero, and once ticks run out the axis locks in shakeFlags are cleared.
     */
    public final void shake(Graphics graphics) {
        if (this.shakeTicks <= 0) {
            this.shakeFlags = 0;
            return;
        }

        if (this.shakeTicks > 0) this.shakeTicks--;
        if ((this.shakeFlags & 1) == 0) this.shakeX = (byte)((this.map.randomInt(3) - 1) * 3);
        if ((this.shakeFlags & 2) == 0) this.shakeY = (byte)((this.map.randomInt(3) - 1) * 3);
        if (this.shakeTicks <= 0) {
            this.shakeY = 0;
            this.shakeX = 0;
        }
        // The translation applies to everything drawn afterwards with this Graphics.
        graphics.translate(this.shakeX, this.shakeY);
    }

    /**
     * This method does not count flashTicks down. It returns true when the white fill covers the
     * view.
     */
    public final boolean drawFlash(Graphics graphics) {
        if (this.flashTicks <= 0) return false;
        if (this.flashTicks % 2 == 0) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, this.width, this.height);
            return true;
        }
        return false;
    }

    public final boolean drawBlackout(Graphics graphics) {
        if (this.blackScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            return true;
        }
        return false;
    }

    /**
     * The bars grow 4 pixels per call up to 40, reaching full height after 10 calls from zero.
     * When letterbox is off they shrink 4 per call until they are gone. The bottom rectangle is
     * screenHeight tall, so it extends past the screen edge.
     */
    public final void drawLetterbox(Graphics graphics) {
        if (this.letterbox) {
            if (this.barHeight < 40) this.barHeight += 4;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.barHeight);
            graphics.fillRect(0, TextUtil.screenHeight - this.barHeight, this.width, TextUtil.screenHeight);
        } else if (this.barHeight > 0) {
            this.barHeight -= 4;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.barHeight);
            graphics.fillRect(0, TextUtil.screenHeight - this.barHeight, this.width, TextUtil.screenHeight);
        }
    }
}
