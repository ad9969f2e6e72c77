/*
 * One shared instance backs every dialog: getInstance creates it and close drops it. open stores
 * the text, style and options and points current at the box. It then repaints, sleeps 50 ms and
 * polls a key in a loop until a closing key breaks out. Confirm keys turn the page by rows() and
 * end the loop only on the last page, while -7 ends it at once. paint draws from the fields open
 * set, and show, confirm and choose turn the closing key into their results.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The modal dialog layer. show, confirm and choose block the game thread until a key closes the
 * box, while the canvas goes on painting it on top of the game.
 *
 * Styles: 0 centre, 1 a line spoken with face and name, 2 short notice, 3 over the save menu,
 * 5 cutscene caption.
 */
public final class MessageBox {
    public static MessageBox current;
    private static MessageBox instance;
    public byte portrait;
    public String speakerName;
    private GameWorld2 world;
    private TextUtil game;
    private String[] lines;
    private String[] options;
    private short[] face;
    private int style;
    private int first;
    private int selected;
    private boolean asking;

    private MessageBox(GameWorld2 w) {
        world = w;
        game = w.game;
    }

    public static MessageBox getInstance(GameWorld2 w) {
        if (instance == null) {
            instance = new MessageBox(w);
        }
        return instance;
    }

    public void show(String text, short[] face, int style) {
        // Leaving a spoken line with -7 sets overlayShown, which ActionQueue's SAY case reads to
        // stop the rest of the event.
        if (open(text, face, style, null, false) == -7 && style == 1) {
            world.overlayShown = true;
        }
        // say() sets busy before calling show, so it stays set for the whole time the box is open.
        world.busy = false;
    }

    public boolean confirm(String text, int style) {
        return open(text, null, style, null, true) != -7;
    }

    public int choose(String question, String[] options) {
        // The back key gives -1; any other closing key gives the highlighted option's index.
        return open(question, null, 0, options, true) == -7 ? -1 : selected;
    }

    public void close() {
        current = null;
        instance = null;
    }

    /** Blocks until a confirm key on the last page or the back key; returns that key. */
    private int open(String text, short[] face, int style, String[] options, boolean asking) {
        this.face = face;
        this.style = style;
        this.options = options;
        this.asking = asking;
        // With a face the text is shifted 56 px, so it wraps 96 px narrower than the screen,
        // against 40 px without one; on a 240 px screen that is 144 or 200 px.
        lines = game.wrapText(text, TextUtil.screenWidth - (face != null ? 96 : 40), false, 0, true);
        first = 0;
        selected = 0;
        current = this;
        game.reset();
        int key;
        while (true) {
            game.repaint();
            game.sleep(50);
            key = game.pollKey();
            if (options != null) {
                // Every polled key goes through moveSelection, including the one that closes the
                // box.
                selected = TextUtil.moveSelection(selected, options.length, key, 6);
            }
            if (key == -7) {
                break;
            }
            if (key == -6 || key == -5 || key == 53) {
                // With 8 lines and style 1 (3 rows), first goes 0, then 3, then 6; at 6, 6 + 3 >=
                // 8, so the next confirm key closes.
                if (first + rows() >= lines.length) {
                    break;
                }
                first += rows();
            }
        }
        current = null;
        speakerName = null;
        world.dirtyFlags |= 1;
        game.repaint();
        return key;
    }

    private int rows() {
        // Styles 1 and 5 sit at the bottom with three lines per page; the others are centred with
        // six.
        return style == 1 || style == 5 ? 3 : 6;
    }

    public void paint(Graphics g) {
        // The box is sized for the lines on this page plus one row per option.
        int n = Math.min(rows(), lines.length - first) + (options == null ? 0 : options.length);
        int h = n * game.lineHeight + 16;
        int y = style == 1 || style == 5 ? TextUtil.screenHeight - h - 24 : (TextUtil.screenHeight - h) / 2;
        if (style == 5) {
            g.setColor(0);
            g.fillRect(0, y, TextUtil.screenWidth, h);
            drawTextBox(g, 16, y + 8, TextUtil.screenWidth - 32, h - 16, lines, first, null, 0xffffff, 0, false);
        } else {
            if (style == 1 && speakerName != null) {
                game.drawFrame(g, 8, y - game.lineHeight - 6, game.font.stringWidth(speakerName) + 16, game.lineHeight + 8, 16579056, 16, 16, 0, 5, 2);
                TextUtil.drawText(speakerName, 16, y - game.lineHeight - 2, g, 5912108, 13669736, 20);
            }
            game.drawFrame(g, 8, y, TextUtil.screenWidth - 16, h, 16771517, 16, 16, 0, 5, 3);
            drawTextBox(g, 16, y + 8, TextUtil.screenWidth - 32, h - 16, lines, first, face, 5912108, 13669736, false);
        }
        for (int i = 0; options != null && i < options.length; i++) {
            int oy = y + 8 + (lines.length + i) * game.lineHeight;
            TextUtil.drawText((i == selected ? "> " : "  ") + options[i], 24, oy, g, i == selected ? 0xc00000 : 5912108, 13669736, 20);
        }
        BaseMenu.drawLabels(g, "确定", asking ? "返回" : null, 5, TextUtil.screenHeight, 16777215);
    }

    /** Draws lines[first..] one per lineHeight while they fit in h; a face goes on the left. */
    public void drawTextBox(Graphics g, int x, int y, int w, int h, String[] lines, int first, short[] face, int color, int outline, boolean f) {
        if (face != null) {
            // The face is drawn 24 px in from the text origin, and the text moves 56 px right to
            // clear it.
            game.drawSprite(g, face, x + 24, y + 24, portrait, -1, null);
            x += 56;
        }
        // A line is drawn only while its bottom stays within h plus 2 px of slack.
        for (int i = first; i < lines.length && (i - first + 1) * game.lineHeight <= h + 2; i++) {
            TextUtil.drawText(lines[i], x, y + (i - first) * game.lineHeight, g, color, outline, 20);
        }
    }
}
