package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effect {
    public Effect(int count, int param, GameWorld2 w) {
    }

    public void update() {
    }

    public void draw(Graphics g, int style) {
    }
}
