package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the running game: keys as the phone sends them and waits on its states; or, with the
 * game loop held, single play frames run by the test.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final long FIRE_BIT = 0x100L, UP_BIT = 2L, DOWN_BIT = 64L, LEFT_BIT = 4L, RIGHT_BIT = 32L;

    static GameData game() {
        try {
            return (GameData) get(GameEngine.class, "instance");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        game().keyPressed(key);
        game().keyReleased(key);
        GameEngine.sleep(80);
    }

    static void waitFor(int state) {
        for (int i = 0; i < 500; i++) {
            if (GameEngine.currentState == state && GameEngine.nextState == state) {
                return;
            }
            GameEngine.sleep(20);
        }
        fail("state " + GameEngine.currentState + ", waited for " + state);
    }

    // The menu, with no level in progress and the first item selected.
    static void menu() throws Exception {
        if (GameEngine.currentState >= 1) {
            GameEngine.nextState = 1;
        }
        hold(false);
        while (GameEngine.currentState < 1) {
            GameEngine.sleep(20);
        }
        GameEngine.nextState = 1;
        waitFor(1);
        call("leaveLevel");
        set(GameData.class, "menuItem", new Integer(0));
        GameEngine.setDisplayMode((byte) 0);
        Moveable.autoAnimate = true;
    }

    // Level index started through the game's own code, with the loop held for frame().
    static void level(int index) throws Exception {
        menu();
        hold(true);
        call("startLevel", new Integer(index));
    }

    // A paint in progress keeps the game loop waiting; frames then run on the test's thread. The
    // emulator's own late repaints each take one off the depth, so the hold starts well above them.
    static void hold(boolean on) throws Exception {
        set(GameEngine.class, "paintDepth", new Integer(on ? 100 : 0));
        GameEngine.sleep(60);
    }

    static void frame(int n) {
        for (int i = 0; i < n; i++) {
            GameEngine.frameTime = 20;
            game().updateState((byte) 5);
        }
    }

    // One frame with these keys just pressed.
    static void keys(long pressed) {
        GameEngine.pressedKeys = pressed;
        frame(1);
    }

    // Frames until the running script has ended; fire closes dialogs and answers yes.
    static void endScript() {
        for (int i = 0; i < 3000 && ScriptEvent.activeScript != -1; i++) {
            GameEngine.pressedKeys = i % 5 == 0 ? FIRE_BIT : 0;
            frame(1);
        }
        if (ScriptEvent.activeScript != -1) {
            fail("script " + ScriptEvent.activeScript + " still running");
        }
    }

    // Puts the player on a cell, standing still.
    static void put(int col, int row) {
        GameData.player.init((byte) 5, (byte) 0, GameData.currentLevel, col, row);
        GameData.player.resetMotion();
    }

    // Frames with keys held, ending any script they start.
    static void walk(long held, int frames) {
        GameEngine.heldKeys = held;
        for (int i = 0; i < frames; i++) {
            frame(1);
            if (ScriptEvent.activeScript != -1) {
                endScript();
            }
        }
        GameEngine.heldKeys = 0;
    }

    static Graphics screen() {
        return Image.createImage(GameEngine.canvasWidth, GameEngine.canvasHeight).getGraphics();
    }

    static Object call(String name) throws Exception {
        Method m = GameData.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    static Object call(String name, Integer arg) throws Exception {
        Method m = GameData.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    // Floor index entered from floor prev through a door of subtype via, then its script played.
    static void enterFloor(int index, int prev, int via) throws Exception {
        Method m = GameData.class.getDeclaredMethod("enterFloor", int.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, new Integer(index), new Integer(prev), new Integer(via));
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object get(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
