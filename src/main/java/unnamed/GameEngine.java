/*
 * Runs a MIDP game on a GameCanvas. The constructor starts a thread that calls initGame() and then
 * loops forever: it switches states through exitState/enterState when nextState changes, calls
 * updateState, paints, and sleeps so each frame takes about 20 ms. Key events set bits in the
 * static heldKeys and pressedKeys masks, which subclasses read. A frame is drawn either unrotated
 * or into an offscreen image that is rotated on paint, and flushFrame maps the clip to screen
 * coordinates. Static helpers load resources named in base 36, play music and effects on two
 * channels, and keep options in a record store.
 */
package unnamed;

import com.dalnevia.gts.Main;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the abstract hooks. Almost all engine state is static, and instance holds the
 * most recently constructed engine.
 */
public abstract class GameEngine extends GameCanvas implements Runnable {

    /**
     * Key codes of the soft keys; they set bits 29 and 30 of pressedKeys instead of a game-action
     * bit.
     */
    private static int softKeyLeft = -6;
    private static int softKeyRight = -7;
    public static Main app;
    /**
     * Bits of keys that are down now; each bit is cleared when its key is released.
     */
    public static long heldKeys;
    /**
     * Bits of keys pressed since the last resetInput(); releasing a key doesn't clear them, and
     * only resetInput() clears them here.
     */
    public static long pressedKeys;
    /**
     * Direction masks set by setDisplayMode so that up, left, right and down follow the rotated
     * picture; the *Rotated variants also accept the number keys.
     */
    public static long upMask;
    public static long leftMask;
    public static long rightMask;
    public static long downMask;
    public static long upMaskRotated;
    public static long leftMaskRotated;
    public static long rightMaskRotated;
    public static long downMaskRotated;
    /**
     * -1 means no state yet. run() compares the two each frame and performs the switch, and
     * drawFrame draws nothing while the state is negative.
     */
    public static byte currentState = -1;
    public static byte nextState = -1;
    private static long lastFrameTime;
    /**
     * Milliseconds between the last two frames, capped at 100 after the sleep so an update never
     * sees a longer step.
     */
    public static int frameTime;
    private static boolean shown;
    public static boolean repaintNeeded = true;
    public static Font font = null;
    public static int frameCounter;
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Clip in logical (unrotated) canvas coordinates; flushFrame converts it for modes 1 and 2.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Index 1 is the sound mode (0 is off) and index 2 the display mode; both are saved to the
     * GameOptions record when changed. paint() and playSound() read it without a null check.
     */
    public static byte[] options;
    public static String[] texts;
    /**
     * Used only in modes 1 and 2: the frame is drawn here and then copied rotated.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    /**
     * Indexed by the type argument of loadSound: 0 for MIDI, 1 for WAV.
     */
    private static final String[] mimeTypes = new String[]{"audio/midi", "audio/x-wav"};
    /**
     * Current player of each channel; kept even while sound is off, so music can resume later.
     */
    private static Player musicPlayer = null, sfxPlayer = null;
    /**
     * Loop count of the current music. A negative value means endless looping in MMAPI, and
     * resetInput() and setSoundEnabled() restart only such music.
     */
    private static int musicLoopCount;
    public static Image[] images;
    /**
     * Counts load attempts, successful or not, because each loader increments it on every path.
     */
    public static int loadCount;
    private static GameEngine instance;
    /**
     * Paints started by flushFrame and not yet finished by paint(). It is guarded by paintLock and
     * shared by the game loop and SoundThread.
     */
    private static int paintDepth;
    private static Object paintLock = new Object();
    private static SoundThread soundThread = null;
    /**
     * Exception messages and recent key codes collect here as text.
     */
    public static String debugLog = "";

    /**
     * instance is assigned before the loop thread starts, so run() and initGame() can rely on it.
     */
    public GameEngine(Main app) {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        GameEngine.app = app;
        lastFrameTime = System.currentTimeMillis();
        instance = this;
        new Thread(this).start();
    }

    /**
     * Every key press is appended to debugLog after cutting it to its last 256 characters, so the
     * string stays small for the whole session.
     */
    public void keyPressed(int keyCode) {
        debugLog = debugLog.substring(Math.max(0, debugLog.length() - 256)) + "[" + keyCode + "] ";
        // Negative codes are device keys: soft keys set only their pressedKeys bit, and other
        // negative codes become game actions. Positive codes are used as the shift itself, and the
        // int shift keeps five bits, so '2' (50) sets bit 18.
        if (keyCode < 0) {
            if (keyCode == softKeyLeft) {
                pressedKeys |= 0x20000000L;
                return;
            }
            if (keyCode == softKeyRight) {
                pressedKeys |= 0x40000000L;
                return;
            }
            keyCode = getGameAction(keyCode);

        }
        pressedKeys |= (1 << keyCode);
        heldKeys |= (1 << keyCode);
    }

    /**
     * Only heldKeys is cleared; the pressedKeys bit stays until resetInput().
     */
    public void keyReleased(int keyCode) {
        if (keyCode < 0) {
            keyCode = getGameAction(keyCode);
        }
        heldKeys &= ~(1 << keyCode);
    }

    public static final void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears input, forces the soft-key tiles to be drawn again, and restarts endless music that
     * hideNotify() stopped.
     */
    public static void resetInput() {
        heldKeys = 0;
        pressedKeys = 0;
        repaintNeeded = true;
        if (musicPlayer != null && musicLoopCount < 0) {
            playSound(musicPlayer, musicLoopCount, false, false);
        }
    }

    public void showNotify() {
        // The shown flag makes GameEngine.resetInput() run once per show; hideNotify clears it, so it
        // runs again on every later show.
        if (shown) return;
        shown = true;
        GameEngine.resetInput();
    }

    /**
     * Stops both players; the next showNotify() resumes endless music through resetInput().
     */
    public void hideNotify() {
        try {
            stopSound();
        } catch (Exception ignored) {
        }
        shown = false;
    }

    /**
     * Maps 0 to 9 onto '0' to '9' and 10 to 35 onto 'A' to 'Z'.
     */
    private static final String digitChar(int value) {
        char[] digit = new char[1];
        if (value < 10) {
            digit[0] = (char) ('0' + value);
        } else {
            digit[0] = (char) ('A' + (value - 10));
        }
        return new String(digit);
    }

    /**
     * Writes value in base 36 with one to three digits and no leading zeros, which covers 0 to
     * 46655. For example, 40 gives level1 1 and level0 4, so "14"; 1300 gives level1 36, which
     * splits into hundreds 1 and tens 0, so "104".
     */
    private static final String encodeBase36(int value) {
        int level1 = value / 36;
        int level0 = value % 36;
        if (level1 == 0) {
            return digitChar(level0);
        }
        int hundreds = level1 / 36;
        int tens = level1 % 36;
        if (hundreds == 0) {
            return digitChar(level1).concat(digitChar(level0));
        }
        return digitChar(hundreds).concat(digitChar(tens).concat(digitChar(level0)));
    }

    private static String resourcePath(int id) {
        return new StringBuffer().append("/").append(encodeBase36(id)).toString();
    }

    private static String pairResourcePath(int folder, int item) {
        return new StringBuffer().append("/")
                .append(encodeBase36(folder))
                .append("/")
                .append(encodeBase36(item)).toString();
    }

    /**
     * Class.getResourceAsStream with a leading slash resolves the name from the root of the JAR.
     */
    private static InputStream openResource(String resourceName) {
        return Runtime.getRuntime().getClass().getResourceAsStream(resourceName);
    }

    public static final InputStream openStream(int id) {
        return openResource(resourcePath(id));
    }

    public static final InputStream openPairStream(int folder, int item) {
        return openResource(pairResourcePath(folder, item));
    }

    /**
     * Reads strings written with writeUTF: it skips offset entries, then returns the next count.
     * Each literal backslash-n pair becomes a newline, so the four characters a, backslash, n, b
     * become three. On failure the array may be null or partly filled, and the load count still
     * rises.
     */
    public static final String[] loadTexts(int setId, int offset, int count) {
        DataInputStream reader = null;
        String[] result = null;

        try {
            reader = new DataInputStream(openStream(setId));
            for (int i = 0; i < offset; i++) {
                reader.readUTF();
            }
            result = new String[count];
            for (int i = 0; i < count; i++) {
                StringBuffer buffer = new StringBuffer(reader.readUTF());
                // deleteCharAt shortens the buffer, so the bound is read again on each pass, and
                // the next index checked is the character after the new newline.
                for (int j = 0; j < buffer.length() - 1; j++) {
                    if (buffer.charAt(j) == '\\' && buffer.charAt(j + 1) == 'n') {
                        buffer.setCharAt(j, '\n');
                        buffer.deleteCharAt(j + 1);
                    }
                }
                result[i] = buffer.toString();
            }
        } catch (Exception e) {
            debugLog += "ex loadTxt " + e.getMessage();
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }
        incrementLoadCount();
        return result;
    }

    /**
     * Drops every reference and returns null, so a caller can clear and release an array in one
     * assignment.
     */
    public static final String[] clearTexts(String[] strings) {
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                strings[i] = null;
            }
        }
        return null;
    }

    /**
     * Greedy word wrap measured with the static font. targetIndex is the last break point known to
     * fit, and a line is emitted when the text up to the next space or the end is too wide, or
     * when a newline is met. A word wider than maxWidth becomes its own overflowing line, because
     * a break is accepted while targetIndex is -1. For "aa bb cc" where only "aa bb" fits, the
     * spaces at 2 and 5 become targets, the end overflows, "aa bb" is emitted, and then "cc".
     */
    public static void wrapText(String text, Vector output, int maxWidth) {
        int start = 0;
        int search = 0;
        int targetIndex = -1;
        int hitIndex;
        boolean breakLine;
        output.removeAllElements();
        while (start < text.length()) {
            hitIndex = -1;
            breakLine = false;
            int spaceIndex = text.indexOf(' ', search);
            int newlineIndex = text.indexOf('\n', search);
            if (spaceIndex != -1 && newlineIndex != -1) {
                hitIndex = Math.min(spaceIndex, newlineIndex);
            } else {
                hitIndex = Math.max(spaceIndex, newlineIndex);
            }
            if (hitIndex == -1) {
                // At the end of the text a line is always emitted: up to the last fitting break if
                // the rest is too wide, otherwise the whole rest.
                if (font.stringWidth(text.substring(start, text.length())) > maxWidth && targetIndex != -1) {
                    breakLine = true;
                } else {
                    targetIndex = text.length();
                }
                breakLine = true;
            } else if (hitIndex == spaceIndex) {
                if (font.stringWidth(text.substring(start, hitIndex)) > maxWidth && targetIndex != -1) {
                    breakLine = true;
                } else {
                    targetIndex = hitIndex;
                }
            } else if (hitIndex == newlineIndex) {
                if (font.stringWidth(text.substring(start, hitIndex)) <= maxWidth || targetIndex == -1) {
                    targetIndex = hitIndex;
                }
                breakLine = true;
            }
            if (breakLine) {
                output.addElement(text.substring(start, targetIndex));
                // Starting after targetIndex drops the space or newline it pointed at.
                start = targetIndex + 1;
                search = start;
                targetIndex = -1;
            } else {
                // No break yet, so the search continues after this space.
                search = Math.max(search, hitIndex) + 1;
            }
        }
    }

    /**
     * Returns null if the image can't be created; the failure is logged and still counted.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();

            debugLog += "ex loadImg " + path;
        }
        incrementLoadCount();
        return image;
    }

    /**
     * Resource paths have two parts, "/<folder>/<item>", and each part is base-36.
     */
    public static final Image loadImageAt(int folder, int item) {
        return loadImage(pairResourcePath(folder, item));
    }

    /**
     * Loads images whose ids run from offset to offset+count-1 in folder. Any image that fails
     * to load stays null in the array.
     */
    public static final Image[] loadImages(int folder, int offset, int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            images[i] = loadImageAt(folder, i + offset);
        }
        return images;
    }

    public static final Image emptyImage() {
        return null;
    }

    /**
     * Same pattern as clearTexts: the array is emptied and null is returned for reassignment.
     */
    public static final Image[] clearImages(Image[] images) {
        if (images != null) {
            int i = images.length - 1;
            while (i >= 0) {
                images[i] = emptyImage();
                i--;
            }
        }
        return null;
    }

    /**
     * Realizes and prefetches the player so that a later start() has its resources ready. Returns
     * null if any step fails; the load is counted either way.
     */
    private static final Player loadPlayer(int type, String path) {
        InputStream stream = null;
        Player player = null;
        try {
            stream = openResource(path);
            player = Manager.createPlayer(stream, mimeTypes[type]);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            debugLog += "ex loadSnd " + type + " " + e.getMessage();
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        incrementLoadCount();
        return player;
    }

    public static final Player loadSound(int type, int id) {
        return loadPlayer(type, resourcePath(id));
    }

    /**
     * Returns null so callers can write player = closePlayer(player).
     */
    public static final Player closePlayer(Player player) {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Saves the sound mode. Mode 0 stops both channels; any other value restarts the current music
     * if it loops endlessly. options must be set first.
     */
    public static void setSoundEnabled(int mode) {
        options[1] = (byte) mode;
        writeRecord("GameOptions", options);
        if (mode == 0) {
            try {
                musicPlayer.stop();
            } catch (Exception ignored) {
            }
            try {
                sfxPlayer.stop();
            } catch (Exception ignored) {
            }
        } else {
            // sound on: resume looping music
            if (musicLoopCount < 0) {
                playSound(musicPlayer, musicLoopCount, false, false);
            }
        }
    }

    public static int getSoundOption() {
        if (options == null) {
            return 0;
        }
        return options[1];
    }

    /**
     * isSfx chooses the channel. If that channel's player is still playing, the request is dropped
     * unless forceRestart is set and the player differs; in that case the old player is stopped.
     * The new player is remembered even while sound is off, but it is started only when options[1]
     * is non-zero. For example, music given -1 while muted is stored and starts when
     * setSoundEnabled(1) runs.
     */
    public static void playSound(Player player, int loopCount, boolean forceRestart, boolean isSfx) {
        if (player == null) {
            return;
        }
        try {
            if (isSfx) {
                if (sfxPlayer != null && sfxPlayer.getState() == Player.STARTED) {
                    if (!forceRestart || sfxPlayer == player) {
                        return;
                    }
                    if (options[1] != 0) {
                        sfxPlayer.stop();
                    }
                }
                sfxPlayer = player;
            } else {
                if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                    if (!forceRestart || musicPlayer == player) {
                        return;
                    }
                    if (options[1] != 0) {
                        musicPlayer.stop();
                    }
                }
                musicPlayer = player;
                musicLoopCount = loopCount;
            }
            if (options[1] != 0) {
                player.setLoopCount(loopCount);
                player.start();
            }

        } catch (Exception e) {
            debugLog += "ex playSound " + e.getMessage();
        }
    }

    public static void stopSound() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
            if (sfxPlayer != null) {
                sfxPlayer.stop();
            }
        } catch (Exception e) {
            debugLog += "ex stopSound " + e.getMessage();
        }
    }

    /**
     * Sizes the buffer from available() and reads that many bytes. On failure the result is null
     * or partly filled, and the load is counted either way.
     */
    private static final byte[] readBytes(String path) {
        DataInputStream stream = null;
        byte[] data = null;
        try {
            stream = new DataInputStream(openResource(path));
            data = new byte[stream.available()];
            stream.readFully(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        incrementLoadCount();
        return data;
    }

    public static final byte[] loadBytes(int setId, int itemId) {
        return readBytes(pairResourcePath(setId, itemId));
    }

    public static void incrementLoadCount() {
        loadCount++;
    }

    /**
     * True when no SoundThread exists, or when it hasn't finished a cycle since it was created or
     * last marked ready.
     */
    public static boolean isSoundReady() {
        if (soundThread == null || soundThread.ready) return true;
        return false;
    }

    /**
     * Starts a new SoundThread or, if one already exists, marks it ready again.
     */
    public static void startSoundThread() {
        sleep(100);
        if (soundThread == null) {
            soundThread = new SoundThread(instance);
            soundThread.start();
        } else {
            soundThread.ready = true;
        }
    }

    /**
     * join() waits for the thread's loop to end, which can include the rest of one of its sleeps
     * of about 300 ms.
     */
    public static void stopSoundThread() {
        if (soundThread != null) {
            soundThread.stopRunning();
            try {
                soundThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            soundThread = null;
        }
        sleep(100);
    }

    /**
     * Runs forever on the thread started by the constructor. An exception from a hook is printed,
     * and the loop starts again at the top.
     */
    public final void run() {
        setFullScreenMode(true);
        initGame();
        for (; ; ) {
            try {
                while (true) {
                    // Update state
                    if (currentState != nextState) {
                        // Both hooks get the old state first, and currentState changes only after
                        // them. System.gc() runs between them, so the collector can reclaim what
                        // exitState released before enterState loads more.
                        exitState(currentState, nextState);
                        System.gc();
                        enterState(currentState, nextState);
                        repaintNeeded = true;
                        currentState = nextState;
                    }
                    updateState(currentState);
                    flushFrame();

                    // Frame timing
                    frameTime = (int) (System.currentTimeMillis() - lastFrameTime);
                    lastFrameTime = System.currentTimeMillis();

                    // wait until no paint is in progress
                    while (true) {
                        // Aims at 20 ms per frame with a sleep of at least 3 ms: a 12 ms frame
                        // sleeps 8 ms, and a 150 ms frame sleeps 3 ms and is then capped at 100.
                        // The wait repeats while a paint, for example one started by SoundThread,
                        // is still open.
                        sleep(Math.max(20 - frameTime, 3));
                        synchronized (paintLock) {
                            if (paintDepth > 0) {
                                continue;
                            }
                            paintDepth = 0;
                        }
                        frameTime = Math.min(frameTime, 100);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void quit() {
        stopSound();
        app.quit();
    }

    public static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    // Direction masks are bits (1 << game action); the combined masks add the
    // bit of the matching number key (1 << key code, shift taken mod 32).
    public static void setDisplayMode(byte mode) {
        // Modes 1 and 2 swap width and height and draw into an offscreen image that paint() turns
        // by 90 or 270 degrees. The masks are swapped so that keys follow the turned picture.
        // Needs instance and options, and the mode is saved in options[2].
        switch (mode) {
            case 0:
                canvasWidth = instance.getWidth();
                canvasHeight = instance.getHeight();
                offscreenImage = null;
                offscreenGraphics = null;
                upMask = 2L;
                leftMask = 4L;
                rightMask = 32L;
                downMask = 64L;
                upMaskRotated = upMask | 0x40000L;
                leftMaskRotated = leftMask | 0x100000L;
                rightMaskRotated = rightMask | 0x400000L;
                downMaskRotated = downMask | 0x1000000L;
                break;
            case 1:
                canvasWidth = instance.getHeight();
                canvasHeight = instance.getWidth();
                offscreenImage = Image.createImage(canvasWidth, canvasHeight);
                offscreenGraphics = offscreenImage.getGraphics();
                upMask = 32L;
                leftMask = 2L;
                rightMask = 64L;
                downMask = 4L;
                upMaskRotated = upMask | 0x400000L;
                leftMaskRotated = leftMask | 0x40000L;
                rightMaskRotated = rightMask | 0x1000000L;
                downMaskRotated = downMask | 0x100000L;
                break;
            case 2:
                canvasWidth = instance.getHeight();
                canvasHeight = instance.getWidth();
                offscreenImage = Image.createImage(canvasWidth, canvasHeight);
                offscreenGraphics = offscreenImage.getGraphics();
                upMask = 4L;
                leftMask = 64L;
                rightMask = 2L;
                downMask = 32L;
                upMaskRotated = upMask | 0x100000L;
                leftMaskRotated = leftMask | 0x1000000L;
                rightMaskRotated = rightMask | 0x40000L;
                downMaskRotated = downMask | 0x400000L;
                break;
            default:
                throw new IllegalArgumentException("Unsupported display mode");
        }
        setClip(0, 0, canvasWidth, canvasHeight);
        options[2] = (byte) mode;
        writeRecord("GameOptions", options);
    }

    /**
     * Cycles through modes 0, 1, 2 and back to 0.
     */
    public static void nextDisplayMode() {
        setDisplayMode((byte) ((options[2] + 1) % 3));
    }

    /**
     * Paints and flushes one frame. Both the game loop and SoundThread call this, so the
     * paintDepth check lets only one caller paint at a time; a second caller returns without
     * drawing, and paint() closes the count.
     */
    private static final void flushFrame() {
        synchronized (paintLock) {
            paintDepth++;
            if (paintDepth > 1) {
                paintDepth--;
                return;
            }
        }
        instance.paint(instance.getGraphics());
        switch (options[2]) {
            case 0:
                instance.flushGraphics(clipX, clipY, clipWidth, clipHeight);
                break;
            case 1:
                // Maps the logical clip to screen coordinates for the turned picture. With a
                // 320x240 logical canvas and a full clip, mode 1 gives (240-0-240, 0, 240, 320),
                // the whole 240x320 screen.
                instance.flushGraphics(canvasHeight - clipY - clipHeight, clipX, clipHeight, clipWidth);
                break;
            case 2:
                instance.flushGraphics(clipY, canvasWidth - clipX - clipWidth, clipHeight, clipWidth);
                break;
            default:
                break;
        }
        // The soft-key tiles are drawn only while this flag is true, so they are drawn again after
        // a state change or resetInput().
        repaintNeeded = false;
    }

    /**
     * Draws through the GameCanvas buffer. In modes 1 and 2 the frame goes to offscreenImage first
     * and is copied rotated, anchored at the top left. Closes the paintDepth count that flushFrame
     * opened.
     */
    public void paint(Graphics g) {
        switch (options[2]) {
            case 0:
                drawFrame(g, currentState);
                break;
            case 1:
                drawFrame(offscreenGraphics, currentState);
                g.drawRegion(offscreenImage, 0, 0, canvasWidth, canvasHeight, Sprite.TRANS_ROT90, 0, 0, 0);
                break;
            case 2:
                drawFrame(offscreenGraphics, currentState);
                g.drawRegion(offscreenImage, 0, 0, canvasWidth, canvasHeight, Sprite.TRANS_ROT270, 0, 0, 0);
                break;
            default:
                break;
        }
        synchronized (paintLock) {
            paintDepth--;
        }
    }

    /**
     * Any Throwable from drawState is printed, so paint() still finishes and decrements
     * paintDepth.
     */
    private void drawFrame(Graphics g, byte state) {
        try {
            if (state < 0) {
                return;
            }
            g.setFont(font);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            drawState(g, state);

            if (repaintNeeded) {
                // getSlotTiles gives image indices for three slots (left, centre, right), with -1
                // for an empty slot. In mode 0 the tiles sit 5 px above the bottom; in modes 1 and
                // 2 they sit along the logical edge that lies at the bottom of the screen after
                // rotation.
                byte[] slotTiles = getSlotTiles(state);
                for (int i = 0; i < 3; i++) {
                    try {
                        byte tileId;
                        if ((tileId = slotTiles[i]) != -1) {
                            switch (options[2]) {
                                case 0:
                                    g.drawImage(images[tileId], i * (canvasWidth >> 1), canvasHeight - 5, Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : i == 1 ? Graphics.HCENTER : Graphics.RIGHT));
                                    break;
                                case 1:
                                    g.drawImage(images[tileId], canvasWidth, (2 - i) * (canvasHeight >> 1), Graphics.RIGHT | (i == 2 ? Graphics.TOP : i == 1 ? Graphics.VCENTER : Graphics.BOTTOM));
                                    break;
                                case 2:
                                    g.drawImage(images[tileId], 0, i * (canvasHeight >> 1), Graphics.LEFT | (i == 0 ? Graphics.TOP : i == 1 ? Graphics.VCENTER : Graphics.BOTTOM));
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns record 1 of the store, or null if the store doesn't exist or can't be read.
     */
    public static final byte[] readRecord(String recordName) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(recordName, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return data;
    }

    /**
     * Creates the store if needed and keeps the data in record 1, which is added when the store is
     * empty and overwritten otherwise. Errors are ignored.
     */
    public static final void writeRecord(String recordName, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            if (store != null) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Scales each pixel's alpha by alpha/256 and keeps its colour: alpha 128 turns 255 into 127,
     * and 256 leaves 255 unchanged. Returns a new image built from the changed pixels.
     */
    public static Image withAlpha(Image src, int alpha) {
        int[] data = new int[src.getWidth() * src.getHeight()];
        src.getRGB(data, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        for (int i = 0; i < data.length; i++) {
            int px = data[i];
            data[i] = (px & 0x00FFFFFF) | (((alpha * ((px >> 24) & 0xFF)) >> 8) << 24);
        }
        incrementLoadCount();
        return Image.createRGBImage(data, src.getWidth(), src.getHeight(), true);
    }

    /**
     * Restores the previous font, so the font set here doesn't leak into later drawing.
     */
    public static void drawStringWithFont(Graphics g, Font font, String text, int x, int y, int anchor) {
        Font previousFont = g.getFont();
        g.setFont(font);
        g.drawString(text, x, y, anchor);
        g.setFont(previousFont);
    }

    /**
     * Must return at least three entries; drawFrame reads indices 0 to 2.
     */
    public abstract byte[] getSlotTiles(int state);

    /**
     * Called about every 300 ms from SoundThread, concurrently with the game loop.
     */
    public abstract void tickState(byte state);

    /**
     * Called once on the loop thread, before the first frame.
     */
    public abstract void initGame();

    public abstract void updateState(byte state);

    /**
     * exitState and enterState both receive the old state and then the new one.
     */
    public abstract void enterState(byte from, byte to);

    public abstract void exitState(byte from, byte to);

    /**
     * Gets a Graphics that is already clipped and has the font set; in modes 1 and 2 it belongs to
     * the offscreen image.
     */
    public abstract void drawState(Graphics g, byte state);

    /**
     * Lets SoundThread paint through the same paintDepth guard.
     */
    public static void flush() {
        flushFrame();
    }
}
