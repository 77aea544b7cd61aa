/*
 * Starts the game: the first startApp builds the shared GameData screen and shows it, and later
 * calls show that same screen again and call GameEngine.resetInput. quit runs once, clearing the display
 * before notifying destruction.
 */
package com.dalnevia.gts;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameData;
import unnamed.GameEngine;

// Entry point for the game application.
public class Main extends MIDlet {
    private static GameData instance;
    private static boolean destroyed = false;

    public void startApp() {
        if (instance != null) {
            Display display = Display.getDisplay(this);
            // Setting the current screen again would hide it after showing it on MicroEmulator.
            if (display.getCurrent() != instance)
                display.setCurrent(instance);
            GameEngine.resetInput();
            return;
        }
        Display.getDisplay(this).setCurrent(instance = GameData.create(this));
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        // The static flag turns repeat quit calls into no-ops.
        if (!destroyed) {
            destroyed = true;
            Display.getDisplay(this).setCurrent(null);
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
