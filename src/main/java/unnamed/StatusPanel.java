package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusPanel extends BaseMenu {
    public StatusPanel(GameWorld2 w) {
        super(w);
    }

    public final void handleKey(int key, int mode) {
    }

    public final void paint(Graphics g, int layout) {
    }
}
