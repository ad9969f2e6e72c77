/*
 * Scatters count specks at random screen positions. Each update moves every speck down by speed
 * and right by half of it, wrapping at the screen edges. draw paints each as a 2x2 square in one
 * colour chosen by style.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Drifting specks over the map: leaves outdoors (style 3), dust elsewhere (style 0). */
public final class Effect {
    private short[] x;
    private short[] y;
    private int speed;

    public Effect(int count, int step, GameWorld2 w) {
        x = new short[count];
        y = new short[count];
        speed = step;
        for (int i = 0; i < count; i++) {
            x[i] = (short) w.randomInt(TextUtil.screenWidth);
            y[i] = (short) w.randomInt(TextUtil.screenHeight);
        }
    }

    public void update() {
        for (int i = 0; i < x.length; i++) {
            // Odd-indexed specks drift one pixel further right; with speed 3, speck 5 moves 3/2 +
            // 1 = 2 px right and 3 px down.
            x[i] = (short) ((x[i] + speed / 2 + i % 2) % TextUtil.screenWidth);
            y[i] = (short) ((y[i] + speed) % TextUtil.screenHeight);
        }
    }

    public void draw(Graphics g, int style) {
        g.setColor(style == 3 ? 0x9ad060 : 0xe0d8c0);
        for (int i = 0; i < x.length; i++) {
            g.fillRect(x[i], y[i], 2, 2);
        }
    }
}
