package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main Canvas: loader of the game data, renderer helpers, key input and the game thread.
 */
public class TextUtil extends Canvas implements Runnable {
    public static short screenWidth = 240;
    public static short screenHeight = 320;

    public Font font;
    public byte lineHeight;
    public int[] keyMap;
    public byte mode;
    public boolean loading;
    public boolean refreshing;
    public boolean dirty;
    public boolean soundOn;
    public boolean smartKeys;
    public int objectList;
    public int hud = 4;
    public String[] texts;
    public Vector itemTable, tableA, monsterTable, dropTable, skillTable, records, thresholds;
    public short[][][] frames;
    public int[] frameFlags;
    public short[] sprites, arrowImages, panelLayout;
    public Vector critDigits, damageDigits;
    public byte[] smsCounts = new byte[12];
    public byte[] settings = new byte[8];
    public byte[] scriptFlags = new byte[32];
    public byte scriptId, scriptStep, optionFlag;

    public TextUtil() {
    }

    public void run() {
    }

    protected void paint(Graphics g) {
    }

    public void showNotify() {
    }

    public void hideNotify() {
    }

    public static void drawText(String s, int x, int y, Graphics g, int color, int outline, int anchor) {
    }

    public static String[] split(String s, char sep) {
        return null;
    }

    public static boolean intersects(short[] a, short[] b) {
        return false;
    }

    public static int moveSelection(int cur, int count, int key, int mode) {
        return cur;
    }

    public int readTable(Vector t, int row, int col, int zero, String[] out, boolean f) {
        return 0;
    }

    public short[] anchorPoint(Object out, short[] bank, int cx, int cy, int group, int item) {
        return null;
    }

    public void drawSprite(Graphics g, short[] list, int x, int y, int i, int part, short[] clip) {
    }

    public void drawFrame(Graphics g, int x, int y, int w, int h, int fill, int cw, int ch, int zero, int style, int variant) {
    }

    public void drawFrame(Graphics g, short frameId, int x, int y, short[] clip, int tr, int wrapW, int wrapH) {
    }

    public void drawText(Graphics g, int x, int y, String s, boolean b, short[] clip, int font, int advance) {
    }

    public void drawNumber(Graphics g, Vector digits, int x, int y, int tick, String v, short[] clip) {
    }

    public String getText(int block, int line) {
        return null;
    }

    public String getText(String text, int line) {
        return null;
    }

    public String format(String tmpl, String[] args) {
        return null;
    }

    public String[] wrapText(String s, int width, boolean centre, int zero, boolean b) {
        return null;
    }

    public int getCellFlags(int frameId) {
        return -1;
    }

    public int boxData(int id) {
        return 0;
    }

    public void frameBounds(int x, int y, int frameId, short[] out, int tr) {
    }

    public boolean checkStage(int stage, GameWorld2 w, boolean b) {
        return false;
    }

    public void release(GameWorld2 w) {
    }

    public void cleanup() {
    }

    public void setIndex(int part, int repl) {
    }

    public void setFlag(boolean b) {
    }

    public void setScript(int id, int step) {
    }

    public void playSound(int track, int loops) {
    }

    public void setOption(int id, boolean v, boolean apply) {
    }

    public boolean applyBadgeBonus(int item, int ctx) {
        return false;
    }

    public Object readArray(DataInputStream in, int zero, int type) {
        return null;
    }

    public void writeArray(DataOutputStream out, Object a, int type) {
    }

    public int pollKey() {
        return 0;
    }

    public void reset() {
    }

    public void refresh() {
    }

    public void flush() {
    }

    public void sleep(int ms) {
    }

    public void vibrate(int ms) {
    }
}
