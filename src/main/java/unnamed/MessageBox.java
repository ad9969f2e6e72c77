package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    public static MessageBox current;
    public byte portrait;
    public String speakerName;

    public static MessageBox getInstance(GameWorld2 w) {
        return null;
    }

    public void show(String text, short[] face, int style) {
    }

    public boolean confirm(String text, int style) {
        return false;
    }

    public int choose(String question, String[] options) {
        return -1;
    }

    public void close() {
    }

    public void drawTextBox(Graphics g, int x, int y, int w, int h, String[] lines, int first, short[] face, int color, int outline, boolean f) {
    }

    public void paint(Graphics g) {
    }
}
