/*
 * The game: loading, menu, play (a level is a stack of floors, one Projection each), the focus
 * state a script can hand control to, and the level-complete screen. All state is static, as in
 * GameEngine; create makes the one instance.
 */
package unnamed;

import com.dalnevia.gts.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Each method below switches on one of the state bytes that follow, and a change of state is only
 * ever asked for by writing nextState. PLAY and FOCUS share the same update, drawing and music
 * code.
 */
public final class GameData extends GameEngine {
    /**
     * Any other state value falls to the default branches and does nothing.
     */
    private static final byte LOADING = 0, MENU = 1, PLAY = 5, FOCUS = 8, COMPLETE = 13;
    /**
     * The complete screen moves on to level index + 1 while that is below 3, and returns to the
     * menu after the last level. The level index also picks the level file (set 8), the title text
     * (set 20 + index), the music (sound 33 + index) and the scripts.
     */
    private static final int LEVEL_COUNT = 3;
    // Fire is the FIRE game action (bit 8) or key 5 (bit 53, taken mod 32); the soft keys are bits 29 and 30.
    static final long FIRE = 0x200100L, SOFT_LEFT = 0x20000000L, SOFT_RIGHT = 0x40000000L;
    // Texts of set 0.
    private static final int T_LOADING = 0, T_TITLE = 1, T_START = 2, T_SOUND_ON = 3, T_SOUND_OFF = 4, T_ROTATE = 5, T_EXIT = 6, T_COMPLETE = 7, T_FIRE = 8, T_YES = 9, T_NO = 10, TEXT_COUNT = 14;
    // Loads counted while the loading screen shows: texts, packed set (2 files, 68 images), PNGs, sounds.
    private static final int LOAD_TOTAL = 96;
    /**
     * These are returned by getSlotTiles: PLAY and FOCUS share one set, the menu has its own, and
     * every other state gets the third.
     */
    private static final byte[] MENU_SLOTS = {49, -1, -1}, PLAY_SLOTS = {-1, -1, 50}, NO_SLOTS = {-1, -1, -1};
    /**
     * A chase ends once chaseTimer, which adds up dt, passes this value.
     */
    private static final int CHASE_TIME = 8000;

    private static final Random rnd = new Random();

    /**
     * player lives for the whole level: startLevel creates it and enterFloor re-inits it on each
     * floor. focusActor is the actor that takes input and the first update while in FOCUS.
     */
    public static Bullet player, focusActor;
    public static Projection currentLevel;
    /**
     * activeObjects is the same Vector as pendingObjects, and enterFloor points it back there.
     * Effects added to it are ticked each frame and drawn unless the floor's own objects already
     * hold them.
     */
    public static Vector actors = new Vector(), pendingObjects = new Vector(), activeObjects = pendingObjects;
    /**
     * runScript empties the first list before each script starts.
     */
    public static Vector[] objectLists = {new Vector()};
    public static int gameMode;
    public static boolean levelDone, chasing, skipNext, soundRequested;
    /**
     * playerState bit 1 mirrors the held Fire key (Bullet.squatting reads it) and bit 2 marks the
     * player as hidden. pendingAction 3 means the yes/no box is open, and 1 or 2 is the answer.
     * scrollDelta shifts the camera while drawing and is zeroed when a script ends.
     */
    public static int chaseTimer, focusPixelX, targetPixelX, pendingPush = -1, pushStrength = 40, playerState, scrollDelta, pendingAction;
    public static Image imageAlert, imageHighlight, imageNearby, imageOpen;
    public static Image[] faceImages, tileImages, backgroundLayers, sideImages, sparkColor, flameImage, sparkleImage, puffImage, glowImage, debrisFrames, fireFrames, fireballImage;
    public static byte[][] tileTemplates;
    public static Player dialogSound;

    /**
     * floors is filled by readLevel, one Projection per floor, and dropped by leaveLevel.
     */
    private static Projection[] floors;
    /**
     * levelIndex -1 means no level is loaded, so leaveLevel has nothing to release and the menu's
     * first item starts level 0.
     */
    private static int levelIndex = -1, floorIndex;
    private static String[] levelTexts;
    private static Player menuMusic, jingle, levelMusic;
    /**
     * menuItem is 0 to 3, choice is 0 for yes and 1 for no, question is a text index of set 0, and
     * choiceY is the box's centre y.
     */
    private static int menuItem, choice, question, choiceY;
    // The door sliding open (doorStep > 0) or shut behind the player.
    private static GameObject door;
    /**
     * moveDoor adds doorStep * dt to door.timer and clamps it to 0..1024. With 4, the timer goes
     * from 0 to 1024 after dt totals 256; with -4 it falls back the same way.
     */
    private static int doorStep;

    /**
     * The constructor is private, so create is the only way to get an instance.
     */
    private GameData(Main app) {
        super(app);
    }

    public static GameData create(Main app) {
        return new GameData(app);
    }

    /**
     * The game begins in LOADING; entering that state runs load.
     */
    public void initGame() {
        nextState = LOADING;
    }

    public byte[] getSlotTiles(int state) {
        return state == MENU ? MENU_SLOTS : state == PLAY || state == FOCUS ? PLAY_SLOTS : NO_SLOTS;
    }

    /**
     * frameCounter advances only while loading, and drives the animated dots on that screen.
     */
    public void tickState(byte state) {
        if (state == LOADING) {
            frameCounter++;
        }
    }

    /**
     * Menu music starts on every entry to the menu. Level music starts only when coming from
     * outside PLAY/FOCUS, so moving between PLAY and FOCUS never restarts it. The jingle plays
     * once for each soundRequested.
     */
    public void enterState(byte from, byte to) {
        switch (to) {
            case LOADING:
                load();
                break;
            case MENU:
                playSound(menuMusic, -1, true, false);
                break;
            case PLAY:
            case FOCUS:
                Projection.setViewport(0, 0, canvasWidth, canvasHeight);
                if (from != PLAY && from != FOCUS) {
                    playSound(levelMusic, -1, true, false);
                }
                break;
            case COMPLETE:
                if (soundRequested) {
                    soundRequested = false;
                    playSound(jingle, 1, true, false);
                }
                break;
            default:
                break;
        }
    }

    public void exitState(byte from, byte to) {
    }

    /**
     * LOADING leaves for the menu on its first update, because load already ran to the end inside
     * enterState.
     */
    public void updateState(byte state) {
        switch (state) {
            case LOADING:
                nextState = MENU;
                break;
            case MENU:
                updateMenu();
                break;
            case PLAY:
            case FOCUS:
                updatePlay(frameTime);
                break;
            case COMPLETE:
                // Fire on the complete screen starts the next level, or after the last one
                // releases the level and shows the menu.
                if ((pressedKeys & FIRE) != 0) {
                    if (levelIndex + 1 < LEVEL_COUNT) {
                        startLevel(levelIndex + 1);
                        nextState = PLAY;
                    } else {
                        leaveLevel();
                        nextState = MENU;
                    }
                }
                break;
            default:
                break;
        }
        // Clearing pressedKeys after each update means a press is handled in one update only.
        pressedKeys = 0;
    }

    /**
     * Options (byte 1 sound, byte 2 display mode), font and display mode first, then every
     * resource while the sound thread draws the progress.
     */
    private static void load() {
        // If there is no saved record, the defaults are sound on (byte 1 = 1) and display mode 0.
        options = readRecord("GameOptions");
        if (options == null) {
            options = new byte[]{0, 1, 0};
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setDisplayMode(options[2]);
        // The loop polls every 20 ms until isSoundReady returns false, and only then starts the
        // loads that the progress bar counts.
        startSoundThread();
        while (isSoundReady()) {
            sleep(20);
        }
        texts = loadTexts(0, 0, TEXT_COUNT);
        // The packed image set comes from two files of set 1; the CRC table is cleared once
        // unpacking is done.
        images = ImageUnpacker.createImages(loadBytes(1, 0), loadBytes(1, 1));
        ImageUnpacker.clearCrcTable();
        imageAlert = loadImageAt(2, 0);
        imageHighlight = loadImageAt(2, 1);
        imageNearby = loadImageAt(2, 2);
        imageOpen = loadImageAt(2, 3);
        sparkColor = loadImages(2, 4, 1);
        flameImage = loadImages(2, 5, 1);
        sparkleImage = loadImages(2, 6, 1);
        puffImage = loadImages(2, 7, 1);
        glowImage = loadImages(2, 8, 1);
        fireballImage = loadImages(2, 9, 1);
        debrisFrames = loadImages(3, 0, 3);
        fireFrames = loadImages(3, 3, 3);
        faceImages = loadImages(4, 0, 6);
        menuMusic = loadSound(0, 30);
        jingle = loadSound(0, 31);
        dialogSound = loadSound(1, 32);
        // The thread is stopped only after every resource has been loaded.
        stopSoundThread();
    }

    /**
     * Up and down wrap over the four items: (item + 3) % 4 is one step back, so 0 goes to 3. Fire
     * or the left soft key picks the item.
     */
    private static void updateMenu() {
        if ((pressedKeys & upMaskRotated) != 0) {
            menuItem = (menuItem + 3) % 4;
            repaintNeeded = true;
        }
        if ((pressedKeys & downMaskRotated) != 0) {
            menuItem = (menuItem + 1) % 4;
            repaintNeeded = true;
        }
        if ((pressedKeys & (FIRE | SOFT_LEFT)) == 0) {
            return;
        }
        repaintNeeded = true;
        switch (menuItem) {
            case 0:
                // A level left for the menu goes on where it was.
                if (levelIndex < 0) {
                    startLevel(0);
                }
                nextState = PLAY;
                break;
            case 1:
                // This flips options[1] between 0 and 1.
                setSoundEnabled(1 - options[1]);
                break;
            case 2:
                nextDisplayMode();
                break;
            default:
                // Item 3 quits.
                quit();
                break;
        }
    }

    /**
     * Level file (loadBytes(8, level)), all values bytes unless named:
     * gameMode; template count, then per template its length and tiles;
     * floor count, then per floor: column x, columns, flags, offsetX (face of its signs),
     * mapRows row templates (-1 = empty row), spawn count and per spawn its length and bytes
     * (tile, row, columns...), object count and per object type, subtype, column, row, then for
     * type 4 its id, step count and steps, for type 5 its id; respawn count and per respawn
     * Bullet its kind, column, row and id; trigger count and per trigger a short
     * (column << 8 | type); link count and per link two indices into the floor's objects.
     */
    private static void readLevel(byte[] data) throws Exception {
        // All counts and lengths are signed bytes, so each one can only be 0 to 127.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        gameMode = in.readByte();
        tileTemplates = new byte[in.readByte()][];
        for (int i = 0; i < tileTemplates.length; i++) {
            // The length is read first to size the array, and readFully then fills it from the
            // bytes that follow.
            in.readFully(tileTemplates[i] = new byte[in.readByte()]);
        }
        floors = new Projection[in.readByte()];
        for (int f = 0; f < floors.length; f++) {
            // Java evaluates arguments left to right, so column x, columns and flags are read in
            // file order, with -f passed between them.
            Projection p = floors[f] = new Projection(in.readByte(), -f, in.readByte(), in.readByte());
            p.offsetX = in.readByte();
            // readFully reads exactly as many bytes as the constructor gave rowTemplates.
            in.readFully(p.rowTemplates);
            p.spawnData = new byte[in.readByte()][];
            for (int i = 0; i < p.spawnData.length; i++) {
                in.readFully(p.spawnData[i] = new byte[in.readByte()]);
            }
            // The count is read once when the loop starts, and each pass reads one object record.
            for (int i = in.readByte(); i > 0; i--) {
                byte type = in.readByte(), sub = in.readByte(), col = in.readByte(), row = in.readByte();
                GameObject o;
                if (type == 4) {
                    Moveable m = new Moveable(sub, p, col, row);
                    m.id = in.readByte();
                    in.readFully(m.script = new byte[in.readByte()]);
                    // The first script step is written only after the script bytes have been read
                    // into m.script.
                    m.writeStep(0, true, true);
                    o = m;
                } else if (type == 5) {
                    Bullet b = new Bullet(sub, p, col, row);
                    b.id = in.readByte();
                    o = b;
                } else {
                    o = new GameObject(type, sub, p, col, row);
                }
                p.objects.addElement(o);
            }
            for (int i = in.readByte(); i > 0; i--) {
                // The arguments are read left to right as kind, column, row, and then the id
                // follows.
                Bullet b = new Bullet(in.readByte(), p, in.readByte(), in.readByte());
                b.id = in.readByte();
                p.respawnTemplates.addElement(b);
            }
            p.triggerData = new short[in.readByte()];
            p.triggerEnabled = new boolean[p.triggerData.length];
            for (int i = 0; i < p.triggerData.length; i++) {
                p.triggerData[i] = in.readShort();
                p.triggerEnabled[i] = true;
            }
            p.linkedPairs = new GameObject[in.readByte()][];
            p.linkDrawn = new boolean[p.linkedPairs.length];
            for (int i = 0; i < p.linkedPairs.length; i++) {
                // Link indices are positions in p.objects in file order, because objects are
                // appended as they are read.
                p.linkedPairs[i] = new GameObject[]{elementAt(p.objects, in.readByte()), elementAt(p.objects, in.readByte())};
            }
        }
    }

    /**
     * leaveLevel runs first so the previous level's images, music and scripts are released before
     * the new ones are loaded.
     */
    private static void startLevel(int index) {
        leaveLevel();
        levelIndex = index;
        tileImages = loadImages(5, 0, 52);
        backgroundLayers = loadImages(6, 0, 2);
        sideImages = loadImages(7, 0, 3);
        levelTexts = loadTexts(20 + index, 0, 1);
        levelMusic = loadSound(0, 33 + index);
        ScriptEvent.loadScripts(9, index);
        // A failure while reading is appended to debugLog instead of being thrown.
        try {
            readLevel(loadBytes(8, index));
        } catch (Exception e) {
            debugLog += "ex level " + e;
        }
        levelDone = chasing = skipNext = false;
        door = null;
        pendingAction = scrollDelta = 0;
        pendingPush = -1;
        (player = new Bullet((byte) 0, floors[0], 0, Projection.rowBase)).id = 0;
        // Passing startLevelIndex as prev marks this as the start of the level for enterFloor.
        enterFloor(0, Projection.startLevelIndex, 0);
    }

    // Releases the level's images, texts, music and scripts.
    private static void leaveLevel() {
        if (levelIndex < 0) {
            return;
        }
        tileImages = clearImages(tileImages);
        backgroundLayers = clearImages(backgroundLayers);
        sideImages = clearImages(sideImages);
        levelTexts = clearTexts(levelTexts);
        levelMusic = closePlayer(levelMusic);
        ScriptEvent.unloadAll();
        floors = null;
        currentLevel = null;
        actors.removeAllElements();
        levelIndex = -1;
    }

    /**
     * Leaves the current floor (cleanup) and builds floor index. The level begins at floor 0's
     * door to the previous floor, from where the script's first event walks the player out; a
     * door of subtype via leads to the new floor's door of the other subtype.
     */
    private static void enterFloor(int index, int prev, int via) {
        // currentLevel is null on the first floor of a level. Otherwise the player is taken off
        // the old floor before cleanup, so cleanup never sees it.
        if (currentLevel != null) {
            endChase();
            currentLevel.objects.removeElement(player);
            currentLevel.cleanup();
        }
        floorIndex = index;
        currentLevel = floors[index];
        Projection.setViewport(0, 0, canvasWidth, canvasHeight);
        currentLevel.prevIndex = prev;
        // build runs after prevIndex is set.
        currentLevel.build();
        boolean begin = prev == Projection.startLevelIndex;
        GameObject at = null;
        for (int i = 0; i < currentLevel.objects.size() && at == null; i++) {
            GameObject o = elementAt(currentLevel.objects, i);
            // At the start the player appears at a subtype 1 door. After using a door of subtype
            // via, it appears at the other subtype: leaving by subtype 0 (next floor) arrives at
            // subtype 1, and leaving by subtype 1 arrives at subtype 0.
            if (o.type == 0 && o.subtype == (begin ? 1 : 1 - via)) {
                at = o;
            }
        }
        // A matching door must exist on the floor. After a floor change the player stands one row
        // below the door, the same place openDoor looks from (door at cellY - 1).
        player.init((byte) 5, (byte) 0, currentLevel, at.cellX, begin ? at.cellY : at.cellY + 1);
        player.resetMotion();
        player.direction = 0;
        playerState = 0;
        if (!begin) {
            (door = at).timer = 1024;
            doorStep = -4;
        }
        currentLevel.objects.addElement(player);
        // actors is rebuilt from every Bullet on the new floor, the player included.
        actors.removeAllElements();
        for (int i = 0; i < currentLevel.objects.size(); i++) {
            if (elementAt(currentLevel.objects, i) instanceof Bullet) {
                actors.addElement(currentLevel.objects.elementAt(i));
            }
        }
        // Effects from the old floor are dropped.
        pendingObjects.removeAllElements();
        activeObjects = pendingObjects;
        // The camera jumps straight to the player before the floor's script starts.
        follow(player);
        runScript(index);
    }

    /**
     * The script starts from the tile column at the camera's left edge: (focusPixelX >> 8) /
     * tileSize.
     */
    private static void runScript(int index) {
        objectLists[0].removeAllElements();
        ScriptEvent.startScript(index, (focusPixelX >> 8) / Projection.tileSize);
    }

    private static void updatePlay(int dt) {
        // Play redraws everything each frame, so the soft-key tile is drawn each frame too.
        repaintNeeded = true;
        // The right soft key goes to the menu without leaving the level, so Start in the menu
        // resumes it.
        if ((pressedKeys & SOFT_RIGHT) != 0) {
            nextState = MENU;
            return;
        }
        // While the yes/no box is open, left or right toggles the choice. Fire stores 1 for yes or
        // 2 for no, sets skipNext on no, and clears pressedKeys so the same press is not seen
        // again this frame.
        if (pendingAction == 3) {
            if ((pressedKeys & (leftMaskRotated | rightMaskRotated)) != 0) {
                choice = 1 - choice;
            }
            if ((pressedKeys & FIRE) != 0) {
                pendingAction = choice + 1;
                skipNext = choice == 1;
                pressedKeys = 0;
            }
        }
        // runFrame returns true when the script ends; the three locks and the scroll offset are
        // then released, and the script picks the next state.
        if (ScriptEvent.activeScript != -1 && ScriptEvent.runFrame(dt)) {
            Bullet.inputLocked = Bullet.cameraLocked = Bullet.updatePaused = false;
            scrollDelta = 0;
            nextState = ScriptEvent.nextState;
        }
        // In FOCUS the script's actor takes input and is updated first; the player is updated with
        // the rest.
        Bullet actor = currentState == FOCUS ? focusActor : player;
        // Input is ignored while a script locks it, while the yes/no box or an answer is pending,
        // or while a door moves.
        if (!Bullet.inputLocked && pendingAction == 0 && door == null) {
            control(actor);
        }
        if (!Bullet.updatePaused) {
            // targetPixelX records the player's x from before this frame's updates.
            targetPixelX = player.pixelX;
            actor.update(dt);
            Vector objects = currentLevel.objects;
            // The actor was already updated above, so it is skipped here. Moveables get update and
            // other objects get tick.
            for (int i = 0; i < objects.size(); i++) {
                GameObject o = elementAt(objects, i);
                if (o == actor) {
                    continue;
                }
                if (o instanceof Moveable) {
                    ((Moveable) o).update(dt);
                } else {
                    o.tick(dt);
                }
            }
            // An effect may remove itself during tick. When the size changes the index steps back,
            // so the element that moved into slot i is not skipped: if i = 2 removes itself from 5
            // items, slot 2 is visited again.
            for (int i = 0; i < activeObjects.size(); i++) {
                int size = activeObjects.size();
                elementAt(activeObjects, i).tick(dt);
                if (size != activeObjects.size()) {
                    --i;
                }
            }
            moveDoor(dt);
            checkTriggers();
            // If a chaser caught the player, the level has been restarted, so the old floor's
            // camera and sorting are skipped.
            if (chasing && chase(dt)) {
                return;
            }
        }
        // The camera follows the acting actor unless a script holds it.
        if (!Bullet.cameraLocked) {
            follow(actor);
        }
        // Keys are not recomputed here, since the updates above refresh them; the list is only
        // reordered.
        sortByDepth(currentLevel.objects, false);
    }

    /**
     * For the player, playerState bit 1 follows the held Fire key. For the focus actor, Fire ends
     * FOCUS instead.
     */
    private static void control(Bullet actor) {
        if (actor == player) {
            playerState = (heldKeys & FIRE) != 0 ? playerState | 1 : playerState & ~1;
        } else if ((pressedKeys & FIRE) != 0) {
            // Fire hands control back to the player.
            nextState = PLAY;
            return;
        }
        // Direction 15 means hidden, and render skips it. Only up or down leaves the hiding place,
        // which also clears bit 2.
        if (actor.direction == 15) {
            if ((pressedKeys & (upMaskRotated | downMaskRotated)) != 0) {
                actor.direction = 0;
                playerState &= ~2;
            }
            return;
        }
        // Left wins when both left and right are held.
        if ((heldKeys & leftMaskRotated) != 0) {
            actor.commandMove(-1, false);
        } else if ((heldKeys & rightMaskRotated) != 0) {
            actor.commandMove(1, false);
        }
        if ((pressedKeys & upMaskRotated) != 0) {
            // On the player's tile, flag 2 opens the door above and flag 6 hides the player with
            // an effect. Otherwise up moves a row up if the player is below rowBase and the cell
            // is walkable.
            int flag = currentLevel.getTileFlags(actor.cellX, actor.cellY);
            if (actor == player && flag == 2) {
                openDoor();
            } else if (actor == player && flag == 6) {
                actor.direction = 15;
                playerState |= 2;
                activeObjects.addElement(new ParticleEffect((byte) 8, currentLevel, actor.cellX, actor.cellY, actor.pixelX >> 8, (actor.pixelY >> 8) - 16));
            } else if (actor.cellY > Projection.rowBase && currentLevel.isWalkable(actor.cellX, -1)) {
                actor.tryStartMove(-1, true);
            }
        } else if ((pressedKeys & downMaskRotated) != 0 && actor.cellY < Projection.maxRow && currentLevel.isWalkable(actor.cellX, 1)) {
            actor.tryStartMove(1, true);
        }
    }

    // Door above the player: subtype 0 leads to the next floor, 1 to the previous one.
    private static void openDoor() {
        // Only a door exactly one row above the player counts. The loop returns at the first one
        // it finds, even when that door has no floor beyond it.
        for (int i = 0; i < currentLevel.objects.size(); i++) {
            GameObject o = elementAt(currentLevel.objects, i);
            if (o.type == 0 && o.subtype <= 1 && o.cellX == player.cellX && o.cellY == player.cellY - 1) {
                int target = floorIndex + (o.subtype == 0 ? 1 : -1);
                if (target >= 0 && target < floors.length) {
                    door = o;
                    doorStep = 4;
                    // The effect appears one tile above the door's base.
                    activeObjects.addElement(new ParticleEffect((byte) 9, currentLevel, o.cellX, o.cellY, o.pixelX >> 8, (o.pixelY >> 8) - Projection.tileSize));
                }
                return;
            }
        }
    }

    /**
     * When the door is fully open while opening, it leads to the next floor (subtype 0) or the
     * previous one (subtype 1). When it is fully shut, it is released. door is cleared before
     * enterFloor, because enterFloor sets it again for the closing door on arrival.
     */
    private static void moveDoor(int dt) {
        if (door == null) {
            return;
        }
        door.timer = Math.max(0, Math.min(1024, door.timer + doorStep * dt));
        if (door.timer == 1024 && doorStep > 0) {
            GameObject d = door;
            door = null;
            enterFloor(floorIndex + (d.subtype == 0 ? 1 : -1), floorIndex, d.subtype);
        } else if (door.timer == 0) {
            door = null;
        }
    }

    // A trigger under the player shows its one-line dialog (its type) once.
    private static void checkTriggers() {
        // No trigger fires while a script runs or while the player is above rowBase.
        Projection lv = currentLevel;
        if (ScriptEvent.activeScript != -1 || player.cellY < Projection.rowBase) {
            return;
        }
        for (int i = 0; i < lv.triggerData.length; i++) {
            // The high byte of a trigger is its column and the low byte its type: 0x0503 fires in
            // column 5 with type 3. A trigger is disabled once it fires and is only re-enabled
            // when the level is read again.
            if (lv.triggerEnabled[i] && (lv.triggerData[i] >> 8 & 0xff) == player.cellX) {
                lv.triggerEnabled[i] = false;
                byte type = (byte) lv.triggerData[i];
                // A type of -1 (low byte 0xFF) uses up the trigger without adding an event.
                if (type != -1) {
                    ScriptEvent.addEvent(type, (byte) lv.offsetX);
                    runScript(ScriptEvent.scriptCount);
                }
            }
        }
    }

    // Returns true when a chaser has caught the player and the level started again.
    private static boolean chase(int dt) {
        // Any active chaser on the player's cell restarts the level. The state stays PLAY, so
        // enterState does not run, and the music is started here instead.
        chaseTimer += dt;
        for (int i = 0; i < actors.size(); i++) {
            Bullet b = (Bullet) actors.elementAt(i);
            if (b.active && b.cellX == player.cellX && b.cellY == player.cellY) {
                startLevel(levelIndex);
                playSound(levelMusic, -1, true, false);
                return true;
            }
        }
        if (chaseTimer > CHASE_TIME) {
            endChase();
        }
        return false;
    }

    /**
     * The loop runs backwards so removals do not shift the entries still to be checked. Only
     * active actors are killed (health 0, so update and render skip them) and removed; the player
     * stays.
     */
    private static void endChase() {
        chasing = false;
        for (int i = actors.size() - 1; i >= 0; i--) {
            Bullet b = (Bullet) actors.elementAt(i);
            if (b.active) {
                b.active = false;
                b.health = 0;
                actors.removeElementAt(i);
                activeObjects.addElement(new ParticleEffect((byte) 4, b.level, b.cellX, b.cellY, b.pixelX >> 8, (b.pixelY >> 8) - 16));
            }
        }
    }

    /**
     * The actor is centred, since viewWidth << 7 is half the view width in 8.8, and the result is
     * clamped to the map. With 20 columns of 16 px and a 176 px view, max is 144; an actor at x
     * 300 would give 212, which is clamped to 144. A map narrower than the view gives 0.
     */
    private static void follow(Bullet actor) {
        int max = (currentLevel.mapColumns * Projection.tileSize - Projection.viewWidth) << 8;
        focusPixelX = Math.max(0, Math.min(max, actor.pixelX - (Projection.viewWidth << 7)));
    }

    /**
     * Loading is drawn every frame; the menu and complete screens only when repaintNeeded is set.
     */
    public void drawState(Graphics g, byte state) {
        switch (state) {
            case LOADING:
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.setColor(0xffffff);
                // This draws 0 to 3 dots, cycling with frameCounter.
                g.drawString("...".substring(0, frameCounter % 4), canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawRect(10, (canvasHeight >> 1) + 4, canvasWidth - 21, 8);
                // The bar fills in proportion to loadCount, capped at LOAD_TOTAL: 48 of 96 on a
                // 240 px canvas fills 110 px.
                g.fillRect(10, (canvasHeight >> 1) + 4, Math.min(loadCount, LOAD_TOTAL) * (canvasWidth - 20) / LOAD_TOTAL, 8);
                // Texts are null until load has read them.
                if (texts != null) {
                    g.drawString(texts[T_LOADING], canvasWidth >> 1, (canvasHeight >> 1) - font.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                }
                break;
            case MENU:
                if (!repaintNeeded) {
                    return;
                }
                g.setColor(0x102040);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.setColor(0xffffff);
                g.drawString(texts[T_TITLE], canvasWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
                int[] items = {T_START, options[1] != 0 ? T_SOUND_ON : T_SOUND_OFF, T_ROTATE, T_EXIT};
                for (int i = 0; i < items.length; i++) {
                    g.setColor(i == menuItem ? 0xffff00 : 0xa0a0a0);
                    g.drawString(texts[items[i]], canvasWidth >> 1, 60 + i * (font.getHeight() + 6), Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case PLAY:
            case FOCUS:
                drawPlay(g);
                break;
            case COMPLETE:
                if (!repaintNeeded) {
                    return;
                }
                g.setColor(0x104010);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.setColor(0xffffff);
                g.drawString(levelTexts[0], canvasWidth >> 1, (canvasHeight >> 1) - 2 * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                g.drawString(texts[T_COMPLETE], canvasWidth >> 1, (canvasHeight >> 1) - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                g.drawString(texts[T_FIRE], canvasWidth >> 1, (canvasHeight >> 1) + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                break;
        }
    }

    /**
     * The drawing order is top layer, background, tiles, floor objects, effects not on the floor,
     * dialog, then the yes/no box, so later items cover earlier ones.
     */
    private static void drawPlay(Graphics g) {
        Projection lv = currentLevel;
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        int cx = (focusPixelX + scrollDelta) >> 8;
        lv.drawTopLayer(g, cx, 0);
        lv.drawBackground(g, cx, 0);
        lv.drawTiles(g, cx, 0);
        lv.clearLinkMarks();
        for (int i = 0; i < lv.objects.size(); i++) {
            elementAt(lv.objects, i).render(g, cx, 0);
        }
        for (int i = 0; i < activeObjects.size(); i++) {
            if (!lv.objects.contains(activeObjects.elementAt(i))) {
                elementAt(activeObjects, i).render(g, cx, 0);
            }
        }
        drawDialog(g);
        if (pendingAction == 3) {
            // The box is two lines plus 12 px tall and centred on choiceY. Yes and no sit at the
            // one-quarter and three-quarter points of its width.
            int w = canvasWidth - 40, h = font.getHeight() * 2 + 12, y = choiceY - (h >> 1);
            g.setColor(0x400000);
            g.fillRect(20, y, w, h);
            g.setColor(0xffffff);
            g.drawRect(20, y, w - 1, h - 1);
            g.drawString(texts[question], canvasWidth >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < 2; i++) {
                g.setColor(i == choice ? 0xffff00 : 0x808080);
                g.drawString(texts[T_YES + i], 20 + w * (1 + 2 * i) / 4, y + 8 + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    // The dialog box: face on the left, three lines typed out by ScriptEvent.phase, scrolled by frameCount.
    private static void drawDialog(Graphics g) {
        // Nothing is drawn without a dialog slot or loaded scripts.
        if (ScriptEvent.dialogSlot < 0 || ScriptEvent.loadedScripts == null) {
            return;
        }
        ScriptText[] lines = ScriptEvent.loadedScripts[ScriptEvent.dialogSlot];
        // The box is at least 32 px of content plus 8, along the bottom edge.
        int lh = font.getHeight(), h = Math.max(3 * lh, 32) + 8, y = canvasHeight - h;
        g.setColor(0x000040);
        g.fillRect(0, y, canvasWidth, h);
        g.setColor(0xffffff);
        g.drawRect(0, y, canvasWidth - 1, h - 1);
        if (ScriptEvent.currentFace >= 0) {
            ImageDrawer.setScale((byte) 2);
            ImageDrawer.drawImage(g, faceImages[ScriptEvent.currentFace], 4, y + 4, Graphics.TOP | Graphics.LEFT);
        }
        // phase / 1000 characters are typed across all lines, and a negative phase shows
        // everything. For lines of 10 and 12 characters and phase 15000, the first line shows 10
        // characters and the second 5.
        int left = ScriptEvent.phase < 0 ? Integer.MAX_VALUE : ScriptEvent.phase / 1000;
        int first = Math.min(ScriptEvent.frameCount, Math.max(0, lines.length - 3));
        for (int i = 0; i < lines.length; i++) {
            String s = lines[i].line;
            if (i >= first && i < first + 3 && left > 0) {
                g.drawString(s.substring(0, Math.min(s.length(), left)), 44, y + 4 + (i - first) * lh, Graphics.TOP | Graphics.LEFT);
            }
            // Lines scrolled out of view still use up their share of the typed count.
            left -= s.length();
        }
    }

    /**
     * >>> 1 makes the value non-negative, so the result is 0 to n - 1; n must be positive.
     */
    public static int random(int n) {
        return (rnd.nextInt() >>> 1) % n;
    }

    /**
     * For example, bits(0xABCD, 4, 8) is 0xBC.
     */
    public static int bits(int v, int shift, int count) {
        return (v >>> shift) & ((1 << count) - 1);
    }

    /**
     * Returns the sign of v; flag does not change the result.
     */
    public static byte directionTo(int v, boolean flag) {
        return (byte) (v > 0 ? 1 : v < 0 ? -1 : 0);
    }

    // First object of the list (not exclude) of that type and subtype (-1 = any) within the w x h cells centred on (x, y).
    public static GameObject findActor(Vector list, int type, int subtype, int x, int y, int w, int h, GameObject exclude) {
        for (int i = 0; i < list.size(); i++) {
            GameObject o = elementAt(list, i);
            if (o != exclude && (type == -1 || o.type == type) && (subtype == -1 || o.subtype == subtype)
                    && Math.abs(o.cellX - x) <= w >> 1 && Math.abs(o.cellY - y) <= h >> 1) {
                return o;
            }
        }
        return null;
    }

    /**
     * The player is checked first, so it is found even when it is not in the floor's list.
     */
    public static Moveable getMovingObject(int id) {
        if (player != null && player.id == id) {
            return player;
        }
        for (int i = 0; i < currentLevel.objects.size(); i++) {
            Object o = currentLevel.objects.elementAt(i);
            if (o instanceof Moveable && ((Moveable) o).id == id) {
                return (Moveable) o;
            }
        }
        return null;
    }

    public static void removeObject(Vector list, GameObject o) {
        list.removeElement(o);
    }

    public static GameObject elementAt(Vector list, int i) {
        return (GameObject) list.elementAt(i);
    }

    // Draw order: larger depth keys (further back) first; refresh recomputes every key.
    public static void sortByDepth(Vector list, boolean refresh) {
        for (int i = 0; i < list.size(); i++) {
            GameObject o = elementAt(list, i);
            if (refresh) {
                o.updateDepth();
            }
            int j = i;
            while (j > 0 && elementAt(list, j - 1).depthKey < o.depthKey) {
                j--;
            }
            if (j != i) {
                list.removeElementAt(i);
                list.insertElementAt(o, j);
            }
        }
    }

    // Inserts o at its place in draw order, once.
    public static void addObject(Vector list, GameObject o) {
        if (list.contains(o)) {
            return;
        }
        int j = 0;
        while (j < list.size() && elementAt(list, j).depthKey >= o.depthKey) {
            j++;
        }
        list.insertElementAt(o, j);
    }

    /**
     * Reads the byte as unsigned, 0 to 255, so -1 becomes 255.
     */
    public static int columnIndex(byte b) {
        return b & 0xff;
    }

    public static String[] toNameArray(Vector shorts) {
        String[] names = new String[shorts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(((Short) shorts.elementAt(i)).shortValue());
        }
        return names;
    }

    /**
     * Each entry is nulled, and null is returned so the caller can assign it back.
     */
    public static ScriptText[][] releaseScripts(ScriptText[][] scripts) {
        if (scripts != null) {
            for (int i = 0; i < scripts.length; i++) {
                scripts[i] = null;
            }
        }
        return null;
    }

    public static int getLevelIndex() {
        return levelIndex;
    }

    // Opens the yes/no box with question text (a text of set 0) centred between top and bottom.
    public static void showDialog(int text, int top, int bottom) {
        question = text;
        choiceY = (top + bottom) >> 1;
        choice = 0;
        pendingAction = 3;
    }

    /**
     * True once the yes/no box has been answered, or when none is open.
     */
    public static boolean isTransitionDone() {
        return pendingAction != 3;
    }

    // The level's goal is reached: no more chases.
    public static void advance() {
        // Together with ending the running chase, this marks the level as done and shows effect 7,
        // 24 px above the player.
        levelDone = true;
        endChase();
        activeObjects.addElement(new ParticleEffect((byte) 7, currentLevel, player.cellX, player.cellY, player.pixelX >> 8, (player.pixelY >> 8) - 24));
    }
}
