package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import jdev.CatMID;

import org.junit.BeforeClass;
import org.junit.Test;

/** Boots the real MIDlet in MicroEmulator's headless runner and plays it through its keys. */
public class GameTest {
    static TextUtil canvas;

    @BeforeClass
    public static void boot() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "jdev.CatMID" });
            for (int i = 0; i < 100 && (CatMID.instance == null || Display.getDisplay(CatMID.instance).getCurrent() == null); i++) {
                Thread.sleep(50);
            }
            canvas = (TextUtil) Display.getDisplay(CatMID.instance).getCurrent();
        }
    }

    @Test
    public void bootsToTheTitleMenu() throws Exception {
        assertEquals(100, canvas.mode);
        assertTrue(canvas.texts[0].startsWith("新的游戏"));
    }
}
