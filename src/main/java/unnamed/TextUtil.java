/*
 * Loads the game's plain-text resources, draws frames, panels and outlined text for other classes,
 * takes key input, and runs the game thread for a MIDP canvas. The constructor reads texts, tables
 * and graphics, builds the world and save manager, then starts a thread whose run loop checks the
 * mode field. On the title it feeds one polled key to the title menu; in game it hands the latest
 * key to the world's update and repaints, sleeping 60 ms each pass. Key events write the shared
 * key and released fields that run consumes, and paint reads mode, loading and titleIndex to pick
 * what to draw.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import jdev.CatMID;

/**
 * The main Canvas. It loads the game data (texts, tables, frames, stages), draws frames, panels
 * and text for the other classes, takes the keys, and runs the game thread that drives
 * GameWorld2.
 *
 * mode: 100 title menu, 101 in game, 5 save/load menu, 102 paused, 0 the MIDlet has ended.
 */
public class TextUtil extends Canvas implements Runnable {
    /**
     * Used by paint and setClip for full-screen clips and by the title layout; static so the
     * static helpers can read it.
     */
    public static short screenWidth = 240;
    public static short screenHeight = 320;
    /** Bitmap font glyphs: the index of a char is its part in the font frame. */
    private static final String GLYPHS = "0123456789$@+%*#";

    public Font font;
    /**
     * Set once in the constructor to the font height plus 2 px, stored as a byte.
     */
    public byte lineHeight;
    /**
     * Pairs {raw code, mapped code} scanned at even indices by keyPressed; null means codes pass
     * through unchanged.
     */
    public int[] keyMap;
    /**
     * Written by the game thread and by hideNotify/showNotify on the UI thread.
     */
    public byte mode;
    /**
     * Set by release and cleared by cleanup or when update reports a return to the title; while
     * true, paint skips the world.
     */
    public boolean loading;
    public boolean refreshing;
    public boolean dirty;
    public boolean soundOn = true;
    /** Music volume 0-2. */
    public int musicVolume = 1;
    /** World mode a closed menu returns to. */
    public int returnMode = 4;
    public String[] texts;
    /**
     * Each table is laid out as loadTables builds it and read through readTable; a section with an
     * unknown name becomes forgeTable.
     */
    public Vector itemTable, materialTable, monsterTable, dropTable, skillTable, questTable, forgeTable;
    /**
     * frames[sprite][anim] is a list of frame ids; loadGraphics points any anim left empty at anim
     * 0.
     */
    public short[][][] frames;
    /**
     * Packed per sprite from a "sprite" line: delay in the low 4 bits, kind from bit 4, speed from
     * bit 10.
     */
    public int[] frameFlags;
    /**
     * Frame id lists from "bank" lines; drawText looks up a font frame number in sprites to get
     * its frame id.
     */
    public short[] sprites, arrowImages, panelLayout;
    /**
     * Element 0 is {font frame, glyph advance in px}, element 1 a short array sized by the digits
     * line's fourth number.
     */
    public Vector critDigits, damageDigits;
    public byte[] smsCounts = new byte[12];
    public byte[] settings = new byte[8];
    public byte[] scriptFlags = new byte[16];
    /**
     * Stored as bytes by setScript, so ids and steps outside -128..127 wrap; -1 is the starting
     * value.
     */
    public byte scriptId = -1, scriptStep, optionFlag;

    /** Per frame id: its parts, five ints each {x1, y1, x2, y2, colour}. */
    private int[][] frameParts;
    /** Per frame id: base box, attack box and speed scale (see getCellFlags). */
    private int[] cellFlags;
    /**
     * Four signed numbers per box, each offset by 128 into one byte; read through boxData.
     */
    private int[] boxes;
    /** The player's look: part k of his frames is drawn in the colour of look looks[k]. */
    private byte[] looks = new byte[64];
    /**
     * RGB per look id from "look" lines; 0 means no colour was loaded, and setLook refuses such
     * ids.
     */
    private int[] lookColours = new int[64];
    GameWorld2 world;
    /**
     * Replaced by a fresh SaveManager each time a save or load menu opens.
     */
    private SaveManager saveMenu;
    /**
     * Mode saved by hideNotify and restored by showNotify.
     */
    private byte pausedMode;
    /**
     * Title entry under the cursor: 0 new game, 1 load menu, 2 exit.
     */
    private byte titleIndex;
    /**
     * Latest mapped key code written by the UI event thread; 0 means no key. run and pollKey
     * consume it.
     */
    private int key;
    /**
     * Set by any key release regardless of which key; run uses it to drop a held walking key.
     */
    private boolean released;

    /**
     * Resources load before the world and save manager are built, and the thread starts last, so
     * run never sees a null world.
     */
    public TextUtil() {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = (byte) (font.getHeight() + 2);
        loadTexts();
        loadTables();
        loadGraphics();
        world = new GameWorld2(this, 40);
        saveMenu = new SaveManager(world);
        saveMenu.resetSlotNames();
        saveMenu.load();
        // Set before the thread starts so its first pass runs the title.
        mode = 100;
        new Thread(this).start();
    }

    /**
     * Loops until mode is 0; in modes 5 and 102 a pass only sleeps, so the save menu and the pause
     * screen are driven from elsewhere.
     */
    public void run() {
        while (mode != 0) {
            if (mode == 100) {
                // pollKey clears the key, so each press moves or chooses on the title once.
                runTitle(pollKey());
            } else if (mode == 101) {
                // Snapshot of the shared key, which the UI thread may overwrite during the frame;
                // the later key == k test clears it only if no new key came in meanwhile.
                int k = key;
                // A quest just done opens the quest screen, the world mode pendingBadge holds.
                if (world.pendingBadge != 0 && world.getStateValue(0, 0, false) == 4) {
                    world.getStateValue(0, world.pendingBadge, true);
                    // Cleared so the quest screen opens only once per badge.
                    world.pendingBadge = 0;
                }
                // A soft key in free play opens the in-game menu.
                if ((k == -6 || k == -7) && world.getStateValue(0, 0, false) == 4) {
                    // Drops the held key, and k is zeroed so update does not also act on the soft
                    // key.
                    reset();
                    world.getStateValue(0, 14, true);
                    k = 0;
                }
                // A true result sends the game back to the title, and clearing loading lets paint
                // draw again.
                if (world.update(k)) {
                    loading = false;
                    mode = 100;
                }
                // Walking keys count while held; any other key once per press. A key let go is
                // dropped once a frame has seen it, so a short tap still counts, even one that
                // came while this frame ran.
                if (key == k && (released || !isDirection(k))) {
                    // For example, holding key 54 keeps key at 54 on every frame until keyReleased
                    // sets released; a tap of 53 is cleared after one frame even if still held.
                    released = false;
                    key = 0;
                }
                repaint();
            }
            sleep(60);
        }
    }

    /**
     * Key 0 returns without a repaint. The cursor moves with up/down only and stops at the ends of
     * the three entries; keys -6, -5 and 53 choose.
     */
    private void runTitle(int k) {
        if (k == 0) {
            return;
        }
        titleIndex = (byte) moveSelection(titleIndex, 3, k, 2);
        if (k == -6 || k == -5 || k == 53) {
            if (titleIndex == 0) {
                world.reset();
                mode = 101;
            } else if (titleIndex == 1) {
                // A fresh manager per visit; runMenu returning 1 means a game was loaded, so play
                // starts.
                saveMenu = new SaveManager(world);
                if (saveMenu.runMenu(false) == 1) {
                    mode = 101;
                }
            } else {
                // Exiting hides the canvas, which pauses it (mode 102); mode 0 set after ends run().
                CatMID.exit();
                mode = 0;
            }
        }
        repaint();
    }

    /**
     * Each paint resets the font and the full-screen clip, since helpers such as drawFrame for
     * tiles leave the clip narrowed.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (mode == 100) {
            g.setColor(0x1c1008);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // One title entry per line of texts[0], each 30 px below the last from mid-screen; on
            // a 320 px screen the rows start at y 160, 190 and 220.
            String[] items = split(texts[0], '\n');
            for (int i = 0; i < items.length; i++) {
                int y = screenHeight / 2 + i * 30;
                drawFrame(g, screenWidth / 2 - 60, y, 120, 24, i == titleIndex ? 0xfcfcf0 : 0xc8b48c, 16, 16, 0, 5, 2);
                // Anchor 17 is HCENTER|TOP, so the label is centred in its 120 px box 3 px below
                // its top.
                drawText(items[i], screenWidth / 2, y + 3, g, 5912108, 13669736, 17);
            }
        } else if (mode == 5) {
            saveMenu.draw(g);
        } else if (mode == 102) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawText(texts[3], screenWidth / 2, screenHeight / 2, g, 0xffffff, 0, 17);
        } else if (!loading && world.player != null) {
            world.paint(g);
        }
        if (MessageBox.current != null) {
            // The clip is reset again because the world or save menu may have narrowed it.
            g.setClip(0, 0, screenWidth, screenHeight);
            MessageBox.current.paint(g);
        }
    }

    public void showNotify() {
        // Only a paused canvas resumes; it marks bit 1 of world.dirtyFlags before repainting.
        if (mode == 102) {
            mode = pausedMode;
            world.dirtyFlags |= 1;
            repaint();
        }
    }

    public void hideNotify() {
        // The guard keeps a second hide from saving 102 as pausedMode, which would leave
        // showNotify restoring the pause screen.
        if (mode != 102) {
            pausedMode = mode;
            mode = 102;
        }
    }

    protected void keyPressed(int k) {
        if (keyMap != null) {
            // The first matching pair wins and the loop stops there.
            for (int i = 0; i < keyMap.length; i += 2) {
                if (k == keyMap[i]) {
                    k = keyMap[i + 1];
                    break;
                }
            }
        }
        key = k;
        // Cleared so a release from the previous key does not drop this new press at once.
        released = false;
    }

    protected void keyReleased(int k) {
        released = true;
    }

    /**
     * Codes -1..-4 and 50, 52, 54, 56 are the codes moveSelection treats as up, down, left and
     * right.
     */
    private static boolean isDirection(int k) {
        return k >= -4 && k <= -1 || k == 50 || k == 52 || k == 54 || k == 56;
    }

    /**
     * Takes the key and clears it, so a press is seen once.
     */
    public int pollKey() {
        int k = key;
        key = 0;
        released = false;
        return k;
    }

    /**
     * Clears only the key; released keeps its value.
     */
    public void reset() {
        key = 0;
    }

    public void refresh() {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so callers know the screen is
        // current.
        serviceRepaints();
    }

    public void sleep(int ms) {
        try {
            // An interrupt only ends the sleep early; the game loop carries on.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public void vibrate(int ms) {
        Display.getDisplay(CatMID.instance).vibrate(ms);
    }

    /**
     * New index in 0..count-1. Mode bits: 1 left/right keys, 2 up/down keys, 4 wrap around
     * (otherwise the index stops at the ends).
     */
    public static int moveSelection(int cur, int count, int key, int mode) {
        // The left/right checks come first, so with both mode bits set a key is tested against
        // those pairs before up/down.
        int step = 0;
        if ((mode & 1) != 0 && (key == -3 || key == 52)) {
            step = -1;
        } else if ((mode & 1) != 0 && (key == -4 || key == 54)) {
            step = 1;
        } else if ((mode & 2) != 0 && (key == -1 || key == 50)) {
            step = -1;
        } else if ((mode & 2) != 0 && (key == -2 || key == 56)) {
            step = 1;
        }
        // Example: cur 2, count 3, down key, mode 2 gives 3, clamped back to 2; with mode 6 it
        // wraps to 0. Count 0 always returns 0.
        cur += step;
        if (cur >= count) {
            cur = (mode & 4) != 0 ? 0 : count - 1;
        }
        if (cur < 0) {
            cur = (mode & 4) != 0 && count > 0 ? count - 1 : 0;
        }
        return cur;
    }

    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        // Each separator ends a part, so "a\n\nb" gives {"a", "", "b"}, a trailing separator gives
        // a trailing empty part, and an empty string gives one empty part.
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    public String getText(int block, int line) {
        return getText(texts[block], line);
    }

    public String getText(String text, int line) {
        // A negative line returns the whole block; a line past the block's last line throws
        // ArrayIndexOutOfBoundsException.
        if (line < 0) {
            return text;
        }
        return split(text, '\n')[line];
    }

    /** Fills the placeholders {0}, {1} ... of the template. */
    public String format(String tmpl, String[] args) {
        // Placeholders are replaced in index order, {0} first, through GameWorld2.replaceAll.
        for (int i = 0; i < args.length; i++) {
            tmpl = GameWorld2.replaceAll(tmpl, "{" + i + "}", args[i]);
        }
        return tmpl;
    }

    /** Breaks the text into lines no wider than width; '\n' breaks a line. */
    public String[] wrapText(String s, int width, boolean centre, int zero, boolean b) {
        Vector lines = new Vector();
        String[] paragraphs = split(s, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            // Greedy fit: n shrinks one char at a time until the prefix fits, but never below 1,
            // so a char wider than width still advances; lines break at any character, not only at
            // spaces.
            do {
                int n = rest.length();
                while (n > 1 && font.substringWidth(rest, 0, n) > width) {
                    n--;
                }
                lines.addElement(rest.substring(0, n));
                rest = rest.substring(n);
            } while (rest.length() > 0);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Text with a one-pixel outline; anchor as in Graphics.drawString. */
    public static void drawText(String s, int x, int y, Graphics g, int color, int outline, int anchor) {
        // The outline is drawn at four 1 px offsets before the fill colour so the fill sits on
        // top; g is left set to color.
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Text in one of the bitmap fonts (UI frames 6, 7, 17, 18), one glyph every advance px. */
    public void drawText(Graphics g, int x, int y, String s, boolean b, short[] clip, int fontFrame, int advance) {
        // Each char is drawn with a bold system font, large when advance exceeds 6, coloured from
        // the font frame's part whose index is the char's place in GLYPHS. Example: '3' is glyph
        // 3, coloured from parts[19]. Chars outside GLYPHS, or without a part, draw white.
        setClip(g, clip);
        Font glyphFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, advance > 6 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
        g.setFont(glyphFont);
        int[] parts = frameParts[sprites[fontFrame]];
        for (int i = 0; i < s.length(); i++) {
            // Positions use i * advance, so a skipped char still leaves its gap.
            int glyph = GLYPHS.indexOf(s.charAt(i));
            if (glyph == 10) {
                continue;
            }
            drawText(s.substring(i, i + 1), x + i * advance, y, g, glyph >= 0 && glyph * 5 + 4 < parts.length ? parts[glyph * 5 + 4] & 0xffffff : 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the canvas font and the full-screen clip for the next caller.
        g.setFont(font);
        setClip(g, null);
    }

    /** A damage number rising over a unit; digits = {font frame, life ticks}. */
    public void drawNumber(Graphics g, Vector digits, int x, int y, int tick, String v, short[] clip) {
        short[] info = (short[]) digits.elementAt(0);
        // Centres the string on x using the advance in info[1] and rises 2 px per tick from 12 px
        // above y; for "123", advance 8, tick 3, it starts at x - 12, y - 18.
        drawText(g, x - v.length() * info[1] / 2, y - 12 - tick * 2, v, false, clip, info[0], info[1]);
    }

    /**
     * Returns -1 for an id out of range or a frame without parts; otherwise base in bits 0-12,
     * attack in bits 13-25 and speed from bit 26, as loadGraphics packs them.
     */
    public int getCellFlags(int frameId) {
        if (frameId < 0 || frameId >= cellFlags.length || frameParts[frameId] == null) {
            return -1;
        }
        return cellFlags[frameId];
    }

    /**
     * Id 0 and ids out of range read as 0. Example: box values -2 -2 4 4 pack to 0x7E7E8484, the
     * first value in the top byte.
     */
    public int boxData(int id) {
        return id > 0 && id < boxes.length ? boxes[id] : 0;
    }

    public void frameBounds(int x, int y, int frameId, short[] out, int tr) {
        // Sentinels make the first part set every bound; results are cut to short.
        out[0] = out[1] = Short.MAX_VALUE;
        out[2] = out[3] = Short.MIN_VALUE;
        int[] p = frameParts[frameId];
        for (int i = 0; p != null && i < p.length; i += 5) {
            out[0] = (short) Math.min(out[0], x + p[i]);
            out[1] = (short) Math.min(out[1], y + p[i + 1]);
            out[2] = (short) Math.max(out[2], x + p[i + 2]);
            out[3] = (short) Math.max(out[3], y + p[i + 3]);
        }
        // A frame with no parts leaves min above max, so the box collapses to the point (x, y).
        if (out[0] > out[2]) {
            out[0] = out[2] = (short) x;
            out[1] = out[3] = (short) y;
        }
    }

    /**
     * Draws frame list[i] at (x, y), the index taken round the list; part -1 draws the whole frame,
     * another value only that part. clip is {x1, y1, x2, y2} or null for the screen.
     */
    public void drawSprite(Graphics g, short[] list, int x, int y, int i, int part, short[] clip) {
        // A null or empty list draws nothing and leaves the clip untouched.
        if (list == null || list.length == 0) {
            return;
        }
        // The index wraps both ways: i = -1 with four frames draws frame 3.
        i %= list.length;
        if (i < 0) {
            i += list.length;
        }
        setClip(g, clip);
        drawParts(g, list[i], x, y, part);
        setClip(g, null);
    }

    /** Draws the frame's boxes; like an image, this leaves the Graphics' colour as it was. */
    private void drawParts(Graphics g, int frameId, int x, int y, int part) {
        // Part index is i / 5, and a negative colour (the loader's value for an unknown marker)
        // hides the part.
        int colour = g.getColor();
        int[] p = frameParts[frameId];
        for (int i = 0; p != null && i < p.length; i += 5) {
            if ((part < 0 || part == i / 5) && p[i + 4] >= 0) {
                int c = p[i + 4];
                // Bit 0x2000000 takes the colour of look looks[c & 63] from lookColours; otherwise
                // the low 24 bits are RGB.
                g.setColor((c & 0x2000000) != 0 ? lookColours[looks[c & 63]] : c & 0xffffff);
                if ((c & 0x1000000) != 0) {
                    // Bit 0x1000000 outlines the part; the -1 on width and height makes the
                    // outline cover the same pixels a fill would.
                    g.drawRect(x + p[i], y + p[i + 1], p[i + 2] - p[i] - 1, p[i + 3] - p[i + 1] - 1);
                } else {
                    g.fillRect(x + p[i], y + p[i + 1], p[i + 2] - p[i], p[i + 3] - p[i + 1]);
                }
            }
        }
        g.setColor(colour);
    }

    private void setClip(Graphics g, short[] clip) {
        if (clip == null) {
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            // Clips are stored as corners {x1, y1, x2, y2} and turned into width and height here.
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
    }

    /** One 16 px ground tile centred on (x, y) in MapView's buffer. */
    public void drawFrame(Graphics g, short frameId, int x, int y, short[] clip, int tr, int wrapW, int wrapH) {
        // Leaves the clip on the 16 px tile after drawing.
        g.setClip(x - 8, y - 8, 16, 16);
        drawParts(g, frameId, x, y, -1);
    }

    /** A window box; style 5 menus, 7 panels, 0 the SMS dialog. */
    public void drawFrame(Graphics g, int x, int y, int w, int h, int fill, int cw, int ch, int zero, int style, int variant) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        // Style 7 gets the light border colour, every other style the dark one; two rectangles 2
        // px apart form a double border.
        g.setColor(style == 7 ? 0xd09568 : 0x5a362c);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /** The point of layout item `item` in frame bank[group], relative to (cx, cy). */
    public short[] anchorPoint(Object out, short[] bank, int cx, int cy, int group, int item) {
        // Uses the top-left (x1, y1) of part item as the offset; a missing frame or part returns
        // the centre itself. A new array is made each call.
        int[] p = frameParts[bank[group]];
        if (p == null || item * 5 + 1 >= p.length) {
            return new short[] { (short) cx, (short) cy };
        }
        return new short[] { (short) (cx + p[item * 5]), (short) (cy + p[item * 5 + 1]) };
    }

    public static boolean intersects(short[] a, short[] b) {
        // Strict comparisons, so boxes that only touch edges do not intersect: {0,0,10,10} and
        // {10,0,20,10} give false.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** The number in a cell (0 for a missing row or column); out[0] gets the cell's text. */
    public int readTable(Vector t, int row, int col, int zero, String[] out, boolean f) {
        // Row r lives in slots 2 + 2r (numbers) and 3 + 2r (text), so row 1 is slots 4 and 5; a
        // missing row or column returns 0 and leaves out untouched.
        if (row < 0 || 3 + row * 2 >= t.size() || t.elementAt(2 + row * 2) == null) {
            return 0;
        }
        int[] numbers = (int[]) t.elementAt(2 + row * 2);
        if (col < 0 || col >= numbers.length) {
            return 0;
        }
        if (out != null) {
            // A non-numeric cell returns 0 but still hands its text back.
            out[0] = ((String[]) t.elementAt(3 + row * 2))[col];
        }
        return numbers[col];
    }

    public Object readArray(DataInputStream in, int zero, int type) throws java.io.IOException {
        // Format shared with writeArray: a short count, -1 for null, then the elements; type 1
        // ints, 2 shorts, anything else bytes.
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        if (type == 1) {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) {
                a[i] = in.readInt();
            }
            return a;
        }
        if (type == 2) {
            short[] a = new short[n];
            for (int i = 0; i < n; i++) {
                a[i] = in.readShort();
            }
            return a;
        }
        byte[] a = new byte[n];
        in.readFully(a);
        return a;
    }

    public void writeArray(DataOutputStream out, Object a, int type) throws java.io.IOException {
        // Lengths are written as shorts, so arrays must hold at most 32767 elements to read back.
        if (a == null) {
            out.writeShort(-1);
        } else if (type == 1) {
            int[] v = (int[]) a;
            out.writeShort(v.length);
            for (int i = 0; i < v.length; i++) {
                out.writeInt(v[i]);
            }
        } else if (type == 2) {
            short[] v = (short[]) a;
            out.writeShort(v.length);
            for (int i = 0; i < v.length; i++) {
                out.writeShort(v[i]);
            }
        } else {
            byte[] v = (byte[]) a;
            out.writeShort(v.length);
            out.write(v);
        }
    }

    /** Loads stage data file /s{stage}.txt into the world; false when it cannot. */
    public boolean loadStage(int stage, GameWorld2 w, boolean b) {
        String[] ls = readLines("/s" + stage + ".txt");
        if (ls == null) {
            return false;
        }
        Vector keys = new Vector();
        Vector grid = new Vector();
        Vector scripts = new Vector();
        Vector strings = new Vector();
        Vector current = null;
        for (int i = 0; i < ls.length; i++) {
            // Tokens split on single spaces, so repeated spaces give empty tokens that parseInt
            // rejects.
            String[] t = split(ls[i], ' ');
            String k = t[0];
            if (k.equals("params")) {
                w.mapParams = new byte[12];
                for (int j = 0; j < 12; j++) {
                    w.mapParams[j] = (byte) Integer.parseInt(t[j + 1]);
                }
            } else if (k.equals("masks")) {
                w.bitMasks = new int[4];
                for (int j = 0; j < 4; j++) {
                    w.bitMasks[j] = Integer.parseInt(t[j + 1]);
                }
            } else if (k.equals("tiles")) {
                w.tileFlags = shorts(t, 1);
            } else if (k.equals("set0")) {
                w.tileSets[0] = shorts(t, 1);
            } else if (k.equals("set1")) {
                w.tileSets[1] = shorts(t, 1);
            } else if (k.equals("key")) {
                keys.addElement(t);
            } else if (k.equals("grid")) {
                // Grid rows are read raw, skipping the keyword test, up to a line that is exactly
                // "end".
                while (!ls[++i].equals("end")) {
                    grid.addElement(ls[i]);
                }
            } else if (k.equals("script")) {
                current = new Vector();
                put(scripts, Integer.parseInt(t[1]), current);
            } else if (k.equals("msg")) {
                int s = Integer.parseInt(t[1]);
                Vector v = (Vector) get(strings, s);
                if (v == null) {
                    put(strings, s, v = new Vector());
                }
                // The text starts after the third space: in "msg 2 5 Hello world" the search from
                // index 4 finds the space at 5, then the one at 7, giving "Hello world".
                String text = ls[i].substring(ls[i].indexOf(' ', ls[i].indexOf(' ', 4) + 1) + 1);
                put(v, Integer.parseInt(t[2]), GameWorld2.replaceAll(text, "\\n", "\n"));
            } else if (current != null) {
                // A script line: event, operation name, up to four numbers.
                int[] op = new int[6];
                op[0] = Integer.parseInt(k);
                op[1] = ActionQueue.opCode(t[1]);
                for (int j = 2; j < t.length; j++) {
                    op[j] = Integer.parseInt(t[j]);
                }
                current.addElement(op);
            }
        }
        // At least three slots, each given an array even when empty, so stageScripts[s] and
        // messages[s] are never null below n.
        int n = Math.max(Math.max(scripts.size(), strings.size()), 3);
        w.stageScripts = new int[n][];
        w.messages = new String[n][];
        for (int s = 0; s < n; s++) {
            Vector ops = (Vector) get(scripts, s);
            w.stageScripts[s] = new int[ops == null ? 0 : ops.size() * 6];
            for (int j = 0; ops != null && j < ops.size(); j++) {
                // Ops are stored flat, six ints per op, so op j of script s starts at j * 6.
                System.arraycopy(ops.elementAt(j), 0, w.stageScripts[s], j * 6, 6);
            }
            Vector v = (Vector) get(strings, s);
            w.messages[s] = new String[v == null ? 0 : v.size()];
            if (v != null) {
                v.copyInto(w.messages[s]);
            }
        }
        int rows = grid.size();
        // The column count comes from the first grid row; w.mapParams must already hold the shifts
        // and cell sizes, so the file needs a params line unless the world still has them.
        int cols = rows == 0 ? 0 : ((String) grid.elementAt(0)).length();
        w.cellTypes = new int[rows][cols];
        for (int r = 0; r < rows; r++) {
            String line = (String) grid.elementAt(r);
            for (int c = 0; c < cols; c++) {
                for (int j = 0; j < keys.size(); j++) {
                    String[] t = (String[]) keys.elementAt(j);
                    if (t[1].charAt(0) == line.charAt(c)) {
                        for (int f = 0; f < 4; f++) {
                            // Every key whose char matches ORs its four numbers in at shifts
                            // mapParams[1..4]; a key "# 1 0 2 0" with shifts 0, 4, 8, 12 gives 1 |
                            // 2 << 8 = 0x201.
                            w.cellTypes[r][c] |= Integer.parseInt(t[f + 2]) << w.mapParams[f + 1];
                        }
                    }
                }
            }
        }
        // Slots 8 and 9 get the map size as cols times mapParams[10] and rows times mapParams[11];
        // slots 10 and 11 get the cell counts.
        w.viewport[8] = (short) (cols * w.mapParams[10]);
        w.viewport[9] = (short) (rows * w.mapParams[11]);
        w.viewport[10] = (short) cols;
        w.viewport[11] = (short) rows;
        return true;
    }

    /**
     * Frees the stage's units and shots when the game goes back to the title; the frame that is
     * running then ends without the camera or a redraw, as the player is gone. No paint of the
     * world starts from here until cleanup, and one that is running ends first.
     */
    public void release(GameWorld2 w) {
        // loading is set before the forced paint, so that paint already skips the world while its
        // lists are emptied.
        loading = true;
        refresh();
        w.objectList.removeAllElements();
        w.sortedObjects.removeAllElements();
        w.activeScreens.removeAllElements();
        w.effectManager.projectiles.removeAllElements();
        w.skipHud = true;
        w.dirtyFlags = 0;
    }

    /** The world is not valid again until a new game or a load. */
    public void cleanup() {
        loading = false;
        world.needsRedraw = true;
        // Drops any key pressed during loading so it does not reach the next game.
        key = 0;
    }

    /** The player's look: part 9 shows weapon look 9+id, part 29 armour set look 29+set. */
    public void setLook(int part, int repl) {
        // Ignored when part is past the table, repl is out of range, or repl has no colour loaded;
        // a negative part throws.
        if (part < looks.length && repl >= 0 && repl < lookColours.length && lookColours[repl] != 0) {
            looks[part] = (byte) repl;
        }
    }

    public void setFlag(boolean b) {
        optionFlag = (byte) (b ? 1 : 0);
    }

    public void setScript(int id, int step) {
        // Both values are stored as bytes and wrap outside -128..127.
        scriptId = (byte) id;
        scriptStep = (byte) step;
    }

    /** The game ships no music: tracks are silent. */
    public void playSound(int track, int loops) {
    }

    public void setOption(int id, boolean v, boolean apply) {
        // Ids other than 1 and 4 change nothing.
        if (id == 1) {
            soundOn = v;
        } else if (id == 4) {
            dirty = v;
        }
    }

    /** An item of the system menu (texts[1]): true closes the menu. */
    public boolean runSystemMenuItem(int item, int ctx) {
        // Item 0 closes the menu, 1 opens runMenu(true) and stays, 2 copies MusicMenu.musicLevel
        // with sound on below level 3, 3 closes only when runMenu(false) returns 1, and any other
        // item returns to the title if world.exitToMenu allows it.
        if (item == 0) {
            return true;
        }
        if (item == 1) {
            saveMenu = new SaveManager(world);
            saveMenu.runMenu(true);
            return false;
        }
        if (item == 2) {
            musicVolume = MusicMenu.musicLevel;
            setOption(1, MusicMenu.musicLevel < 3, true);
            return false;
        }
        if (item == 3) {
            saveMenu = new SaveManager(world);
            return saveMenu.runMenu(false) == 1;
        }
        if (world.exitToMenu()) {
            mode = 100;
            playSound(0, -1);
            return true;
        }
        return false;
    }

    static String[] readLines(String name) {
        InputStream in = TextUtil.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        try {
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = r.read()) >= 0) {
                // Carriage returns are dropped so CRLF files split the same as LF files.
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            r.close();
        } catch (java.io.IOException e) {
            return null;
        }
        Vector out = new Vector();
        String[] all = split(sb.toString(), '\n');
        for (int i = 0; i < all.length; i++) {
            // Empty lines and lines starting with ';' are skipped, so resource files can hold
            // comments and blank spacing.
            if (all[i].length() > 0 && all[i].charAt(0) != ';') {
                out.addElement(all[i]);
            }
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private static Object get(Vector v, int i) {
        // Past the end reads as null instead of throwing.
        return i < v.size() ? v.elementAt(i) : null;
    }

    private static void put(Vector v, int i, Object o) {
        // Grows the vector with null slots as needed, so indexes may be set out of order.
        if (v.size() <= i) {
            v.setSize(i + 1);
        }
        v.setElementAt(o, i);
    }

    private static short[] shorts(String[] t, int from) {
        short[] a = new short[t.length - from];
        for (int i = 0; i < a.length; i++) {
            // Values are cut to short without range checks.
            a[i] = (short) Integer.parseInt(t[from + i]);
        }
        return a;
    }

    /** /texts.txt: "B=text" is block B ("\n" breaks lines), "B.L=text" is line L of block B. */
    private void loadTexts() {
        String[] ls = readLines("/texts.txt");
        Vector blocks = new Vector();
        for (int i = 0; i < ls.length; i++) {
            int eq = ls[i].indexOf('=');
            String k = ls[i].substring(0, eq);
            String v = ls[i].substring(eq + 1);
            int dot = k.indexOf('.');
            // Only whole-block values get the two-character "\n" turned into a line break; dotted
            // lines are used as written.
            if (dot < 0) {
                put(blocks, Integer.parseInt(k), GameWorld2.replaceAll(v, "\\n", "\n"));
            } else {
                int b = Integer.parseInt(k.substring(0, dot));
                Vector lines = (Vector) get(blocks, b);
                if (lines == null) {
                    put(blocks, b, lines = new Vector());
                }
                put(lines, Integer.parseInt(k.substring(dot + 1)), v);
            }
        }
        texts = new String[40];
        for (int b = 0; b < blocks.size(); b++) {
            Object o = blocks.elementAt(b);
            if (o instanceof Vector) {
                Vector lines = (Vector) o;
                StringBuffer sb = new StringBuffer();
                // Dotted lines are joined with line breaks, and gaps become empty lines: "4.0=Yes"
                // and "4.2=No" make block 4 "Yes\n\nNo".
                for (int l = 0; l < lines.size(); l++) {
                    if (l > 0) {
                        sb.append('\n');
                    }
                    if (lines.elementAt(l) != null) {
                        sb.append(lines.elementAt(l));
                    }
                }
                o = sb.toString();
            }
            // Block ids must be below 40, the size of texts.
            texts[b] = (String) o;
        }
    }

    /**
     * /tables.txt: "[name]" starts a table, "row|cell|cell..." is a row. A table is a Vector of
     * two header slots, then per row an int[] of the cells' numbers and a String[] of their text.
     */
    private void loadTables() {
        String[] ls = readLines("/tables.txt");
        Vector t = null;
        for (int i = 0; i < ls.length; i++) {
            if (ls[i].charAt(0) == '[') {
                t = new Vector();
                // Slots 0 and 1 stay null as the header, so rows begin at slot 2.
                t.setSize(2);
                String name = ls[i];
                if (name.equals("[item]")) {
                    itemTable = t;
                } else if (name.equals("[itemA]")) {
                    materialTable = t;
                } else if (name.equals("[monster]")) {
                    monsterTable = t;
                } else if (name.equals("[drop]")) {
                    dropTable = t;
                } else if (name.equals("[skill]")) {
                    skillTable = t;
                } else if (name.equals("[quest]")) {
                    questTable = t;
                } else {
                    forgeTable = t;
                }
                continue;
            }
            String[] cells = split(ls[i], '|');
            int row = Integer.parseInt(cells[0]);
            String[] text = new String[cells.length - 1];
            int[] numbers = new int[text.length];
            for (int c = 0; c < text.length; c++) {
                text[c] = cells[c + 1];
                try {
                    // Non-numeric cells keep their text but count as 0.
                    numbers[c] = Integer.parseInt(text[c]);
                } catch (NumberFormatException e) {
                    numbers[c] = 0;
                }
            }
            // put grows the vector past slot 3 + 2r first, so the plain setElementAt at 2 + 2r has
            // a slot to fill.
            put(t, 3 + row * 2, text);
            t.setElementAt(numbers, 2 + row * 2);
        }
    }

    /**
     * /gfx.txt, the placeholder art: boxes, frames made of coloured boxes, sprites with their
     * animations, the UI banks and the damage digits.
     */
    private void loadGraphics() {
        String[] ls = readLines("/gfx.txt");
        // The first line's second, third and fourth numbers size the frame, sprite and box arrays;
        // ids in later lines must fit them.
        String[] size = split(ls[0], ' ');
        frameParts = new int[Integer.parseInt(size[1])][];
        cellFlags = new int[frameParts.length];
        frames = new short[Integer.parseInt(size[2])][][];
        frameFlags = new int[frames.length];
        boxes = new int[Integer.parseInt(size[3])];
        for (int i = 1; i < ls.length; i++) {
            String[] t = split(ls[i], ' ');
            String k = t[0];
            if (k.equals("box")) {
                int v = 0;
                for (int j = 2; j < 6; j++) {
                    // Each value is shifted up 128 into 0..255, the first ending in the top byte.
                    v = v << 8 | (Integer.parseInt(t[j]) + 128);
                }
                boxes[Integer.parseInt(t[1])] = v;
            } else if (k.equals("frame")) {
                // frame id base attack speed, then x1 y1 x2 y2 colour per part
                int id = Integer.parseInt(t[1]);
                cellFlags[id] = Integer.parseInt(t[2]) | Integer.parseInt(t[3]) << 13 | Integer.parseInt(t[4]) << 26;
                // Only whole five-value parts are kept: twelve tokens after the header give two
                // parts.
                int[] p = new int[(t.length - 5) / 5 * 5];
                for (int j = 0; j < p.length; j++) {
                    String v = t[5 + j];
                    if (j % 5 < 4) {
                        p[j] = Integer.parseInt(v);
                    } else if (v.charAt(0) == '#') {
                        p[j] = Integer.parseInt(v.substring(1), 16);
                    } else if (v.charAt(0) == '@') {
                        p[j] = Integer.parseInt(v.substring(1)) | 0x2000000;
                    } else if (v.charAt(0) == 'o') {
                        p[j] = Integer.parseInt(v.substring(1), 16) | 0x1000000;
                    } else {
                        p[j] = -1;
                    }
                }
                frameParts[id] = p;
            } else if (k.equals("sprite")) {
                // sprite id kind speed delay animations
                int id = Integer.parseInt(t[1]);
                frameFlags[id] = Integer.parseInt(t[4]) | Integer.parseInt(t[2]) << 4 | Integer.parseInt(t[3]) << 10;
                frames[id] = new short[Integer.parseInt(t[5])][];
            } else if (k.equals("anim")) {
                // anim sprite first last frame,frame,...
                short[] list = shorts(split(t[4], ','), 0);
                // Every anim from first to last, inclusive, shares the same list array.
                for (int a = Integer.parseInt(t[2]); a <= Integer.parseInt(t[3]); a++) {
                    frames[Integer.parseInt(t[1])][a] = list;
                }
            } else if (k.equals("bank")) {
                short[] list = shorts(split(t[2], ','), 0);
                if (t[1].equals("sprites")) {
                    sprites = list;
                } else if (t[1].equals("arrows")) {
                    arrowImages = list;
                } else {
                    panelLayout = list;
                }
            } else if (k.equals("look")) {
                int id = Integer.parseInt(t[1]);
                // Each look starts as its own colour, so part k draws look k until setLook changes
                // it.
                looks[id] = (byte) id;
                lookColours[id] = Integer.parseInt(t[2].substring(1), 16);
            } else if (k.equals("digits")) {
                Vector v = new Vector();
                v.addElement(new short[] { (short) Integer.parseInt(t[2]), (short) Integer.parseInt(t[3]) });
                v.addElement(new short[Integer.parseInt(t[4])]);
                // Any set name other than "crit" fills damageDigits.
                if (t[1].equals("crit")) {
                    critDigits = v;
                } else {
                    damageDigits = v;
                }
            }
        }
        for (int s = 0; s < frames.length; s++) {
            for (int a = 0; frames[s] != null && a < frames[s].length; a++) {
                if (frames[s][a] == null) {
                    // Missing anims borrow anim 0's list, which may itself be null.
                    frames[s][a] = frames[s][0];
                }
            }
        }
    }
}
