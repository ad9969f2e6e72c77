/*
 * Creates the TextUtil canvas, loads Config and records in saveLoaded whether saved data exists,
 * then shows the canvas. startApp and pauseApp forward to the canvas's showNotify or hideNotify
 * depending on its mode. exit() ends the MIDlet through the static instance.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;
import unnamed.TextUtil;

public class CatMID extends MIDlet {
    private TextUtil canvas;
    public static CatMID instance;
    public static boolean saveLoaded;

    public CatMID() {
        this.canvas = new TextUtil();
        if (this.canvas == null) {
            this.canvas = new TextUtil();
        }
        instance = this;
        Config.load();
        // An empty savedData string means there is no save to resume.
        if (Config.savedData.length() == 0) {
            saveLoaded = false;
        } else {
            saveLoaded = true;
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public final void startApp() {
        if (this.canvas != null && this.canvas.mode == 102) {
            this.canvas.showNotify();
        }
    }

    public final void pauseApp() {
        if (this.canvas != null && this.canvas.mode != 102) {
            this.canvas.hideNotify();
        }
    }

    public final void destroyApp(boolean b) {
    }

    public static final void exit() {
        // instance is cleared afterwards, so calling exit() a second time would throw a
        // NullPointerException.
        instance.notifyDestroyed();
        instance = null;
    }
}
