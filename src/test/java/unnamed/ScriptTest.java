/*
 * Tests for the game's script engine, run under the Emulator runner, that drive level 0 frame by
 * frame through Play and inspect the static state of ScriptEvent, GameData, Bullet and GameEngine.
 * Each test first loads level 0 with Play.level(0), and most then skip or play through scripts
 * with Play.endScript and Play.enterFloor. The helpers runTo and choose advance frames while
 * tapping fire so that dialogs close. toEnding places the player on the floor whose script ends
 * the level. Tests cover locks while a script runs, dialog typing and scrolling, scripted actor
 * moves, the yes/no break point, the level ending, replaying a script and decoding events.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ScriptTest {
    // Frames, closing dialogs with fire, until the event at index runs or has run.
    private static void runTo(int index) {
        // The script active at the call is captured, so an event counts as reached through
        // blockHas only while that same script is still running.
        int script = ScriptEvent.activeScript;
        // The 1000-frame cap turns a stalled script into a test failure instead of an endless
        // loop.
        for (int i = 0; i < 1000; i++) {
            // done catches events that have already finished; blockHas catches an event inside the
            // running block that may still be holding the block, such as a pose.
            if (ScriptEvent.scripts[script][index].done || ScriptEvent.activeScript == script && blockHas(index)) {
                return;
            }
            // Fire is set on frames 0, 5, 10 and so on and cleared in between, so each press is
            // followed by four frames with no keys.
            GameEngine.pressedKeys = i % 5 == 0 ? Play.FIRE_BIT : 0;
            Play.frame(1);
        }
        fail("event " + index + " never ran");
    }

    /**
     * Reads firstIndex and lastIndex through Play.get and wraps any failure as unchecked, so runTo
     * can call it inside its loop condition.
     */
    private static boolean blockHas(int index) throws RuntimeException {
        try {
            int first = ((Integer) Play.get(ScriptEvent.class, "firstIndex")).intValue();
            int last = ((Integer) Play.get(ScriptEvent.class, "lastIndex")).intValue();
            return first <= index && index <= last;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aFloorsScriptHoldsInputCameraAndLevelUntilItEnds() throws Exception {
        Play.level(0);
        Moveable pusher = GameData.getMovingObject(3);
        int x = pusher.pixelX;
        Play.frame(30);
        // Thirty frames into level 0 the floor's script holds all three flags at once.
        assertTrue(Bullet.inputLocked && Bullet.cameraLocked && Bullet.updatePaused);
        // The pusher keeps its position while updates are paused.
        assertEquals(x, pusher.pixelX);
        Play.endScript();
        assertFalse(Bullet.inputLocked || Bullet.cameraLocked || Bullet.updatePaused);
        Play.frame(30);
        assertTrue(pusher.pixelX != x);
    }

    @Test
    public void theLevelsFirstBlockIsTheEntranceStepAlone() throws Exception {
        Play.level(0);
        Play.frame(1);
        // After one frame no dialog slot is open and the player is still walking, so the first
        // block holds only the entrance step.
        assertEquals(-1, ScriptEvent.dialogSlot);
        assertTrue(GameData.player.moving);
        runTo(1);
        // When the player stands on cell row 5, the row base sits one row above the player's row;
        // otherwise it equals that row.
        assertEquals(Projection.rowBase, Projection.rowAt(GameData.player.pixelY >> 8) - 1 + (GameData.player.cellY == 5 ? 0 : 1));
    }

    @Test
    public void aDialogTypesScrollsAndCloses() throws Exception {
        Play.level(0);
        runTo(1);
        Play.frame(2);
        assertTrue(ScriptEvent.phase > 0);
        // These are the text lines of the open dialog; more than three lines leave room to scroll.
        ScriptText[] lines = ScriptEvent.loadedScripts[ScriptEvent.dialogSlot];
        assertTrue(lines.length > 3);
        Play.game().drawState(Play.screen(), (byte) 5);
        assertEquals(2, ImageDrawer.getScale());
        // Fire while the text is typing sets phase to -1.
        Play.keys(Play.FIRE_BIT);
        assertEquals(-1, ScriptEvent.phase);
        Play.keys(Play.DOWN_BIT);
        Play.keys(Play.DOWN_BIT);
        Play.keys(Play.UP_BIT);
        // Two downs and one up leave frameCount at 1.
        assertEquals(1, ScriptEvent.frameCount);
        Play.keys(Play.FIRE_BIT);
        assertTrue(ScriptEvent.scripts[0][1].done || ScriptEvent.dialogSlot == -1);
    }

    @Test
    public void scriptedActorsMoveTurnPoseCarryAndTakeControl() throws Exception {
        Play.level(0);
        Play.endScript();
        Play.enterFloor(1, 0, 0);
        Bullet npc = (Bullet) GameData.getMovingObject(5);
        int x = npc.pixelX;
        runTo(3);
        // Positions are fixed point with 8 fraction bits, so with a tile size of 16 the scroll is
        // 3 * 16 << 8 = 12288.
        assertEquals(3 * Projection.tileSize << 8, GameData.scrollDelta);
        runTo(6);
        assertEquals(x + (2 * Projection.tileSize << 8), npc.pixelX);
        assertEquals(2, npc.getFrame());
        assertEquals(45, npc.scriptIndex);
        Play.endScript();
        // After the script ends, one active object of type 6 remains, the next state is 8 and the
        // NPC holds focus.
        assertEquals(1, GameData.activeObjects.size());
        assertEquals(6, GameData.elementAt(GameData.activeObjects, 0).type);
        assertEquals(8, GameEngine.nextState);
        assertSame(npc, GameData.focusActor);
        // In state 8 the keys and the camera follow the focus actor; fire hands them back.
        GameEngine.currentState = 8;
        Play.frame(20);
        Play.walk(Play.RIGHT_BIT, 10);
        assertTrue(npc.pixelX > x + (2 * Projection.tileSize << 8));
        // viewWidth << 7 is half the view width in fixed point, so the camera keeps the actor at
        // the middle of the view.
        assertEquals(npc.pixelX - (Projection.viewWidth << 7), GameData.focusPixelX);
        Play.keys(Play.FIRE_BIT);
        assertEquals(5, GameEngine.nextState);
        GameEngine.currentState = 1;
    }

    // Level 0's last floor, entered from the floor before it: its script ends the level.
    private static void toEnding() throws Exception {
        Play.level(0);
        Play.endScript();
        Play.enterFloor(2, 1, 0);
    }

    private static void choose(int key) {
        // Frames run, with fire tapped every fifth frame, until pendingAction is 3, which marks
        // the choice as open.
        for (int i = 0; i < 1000 && GameData.pendingAction != 3; i++) {
            GameEngine.pressedKeys = i % 5 == 0 ? Play.FIRE_BIT : 0;
            Play.frame(1);
        }
        // With key 0 the first option stays selected; any key other than RIGHT sends no bits.
        if (key != 0) {
            Play.keys(key == Play.RIGHT ? Play.RIGHT_BIT : 0);
        }
        Play.keys(Play.FIRE_BIT);
    }

    @Test
    public void yesLetsTheBreakPointReachTheGoal() throws Exception {
        toEnding();
        // Taking the first option lets the break point through, and the level is done two frames
        // later.
        choose(0);
        Play.frame(2);
        assertTrue(GameData.levelDone);
    }

    @Test
    public void noSkipsTheBreakPoint() throws Exception {
        toEnding();
        choose(Play.RIGHT);
        Play.frame(2);
        assertFalse(GameData.levelDone);
        assertFalse(GameData.skipNext);
    }

    @Test
    public void theEndingDropsActorsAndCompletesTheLevel() throws Exception {
        toEnding();
        runTo(6);
        // DROP_OBJECT fills the spawn slots in run order: an actor (5), a mover (4), a plain object.
        Object[] spawned = (Object[]) Play.get(ScriptEvent.class, "spawnedObjects");
        assertEquals(Bullet.class, spawned[0].getClass());
        assertEquals(Moveable.class, spawned[1].getClass());
        assertEquals(GameObject.class, spawned[2].getClass());
        // The plain object is added to objectLists[0].
        assertTrue(GameData.objectLists[0].contains(spawned[2]));
        Bullet actor = (Bullet) spawned[0];
        // The pose holds the block until it has run.
        assertEquals(-1, actor.getFrameStatus());
        runTo(7);
        assertEquals(3, actor.getFrameStatus());
        int y = actor.pixelY;
        runTo(8);
        // The scripted move shifts the actor down one tile in fixed point.
        assertEquals(y + (Projection.tileSize << 8), actor.pixelY);
        Play.endScript();
        assertFalse(GameData.activeObjects.contains(actor));
        // The ending asks for state 13, sets the player's frame to 13 and raises a sound request.
        assertEquals(13, GameEngine.nextState);
        assertEquals(13, GameData.player.getFrame());
        assertTrue(GameData.soundRequested);
        // Entering state 13 from state 5 clears the request and starts the jingle player.
        Play.game().enterState((byte) 5, (byte) 13);
        assertFalse(GameData.soundRequested);
        assertEquals(Player.STARTED, ((Player) Play.get(GameData.class, "jingle")).getState());
    }

    @Test
    public void levelCompleteLeadsToTheNextLevelAndAfterTheLastToTheMenu() throws Exception {
        Play.level(0);
        GameEngine.pressedKeys = Play.FIRE_BIT;
        // In state 13, fire moves the level index from 0 to 1 and asks for state 5.
        Play.game().updateState((byte) 13);
        assertEquals(1, GameData.getLevelIndex());
        assertEquals(5, GameEngine.nextState);
        // After level 2 starts, the same fire gives level index -1 and state 1.
        Play.call("startLevel", new Integer(2));
        GameEngine.pressedKeys = Play.FIRE_BIT;
        Play.game().updateState((byte) 13);
        assertEquals(-1, GameData.getLevelIndex());
        assertEquals(1, GameEngine.nextState);
    }

    @Test
    public void aReplayedScriptRunsAsTheFirstTime() throws Exception {
        Play.level(0);
        Play.endScript();
        Play.enterFloor(1, 0, 0);
        Play.endScript();
        Play.enterFloor(0, 1, 1);
        Play.endScript();
        Play.enterFloor(1, 0, 0);
        Bullet npc = (Bullet) GameData.getMovingObject(5);
        int x = npc.pixelX;
        // After script 1 is replayed, its walk event still holds the distance of two tiles, and
        // the NPC again moves two tiles.
        ScriptEvent walk = ScriptEvent.scripts[1][3];
        assertEquals(2 * Projection.tileSize << 8, walk.positionX);
        runTo(4);
        assertEquals(x + (2 * Projection.tileSize << 8), npc.pixelX);
    }

    @Test
    public void eventsDecodeFromTheirInts() throws Exception {
        Play.level(0);
        ScriptEvent[][] s = ScriptEvent.scripts;
        // Level 0 decodes into three scripts.
        assertEquals(3, ScriptEvent.scriptCount);
        assertTrue(s[0][0].breakPoint);
        assertEquals(0, s[0][0].eventType);
        assertEquals(Projection.tileSize << 8, s[0][0].positionY);
        assertEquals(2, s[1][1].eventType);
        assertEquals(1, s[1][1].dialogIndex);
        // Face 5 shows as face 2 in game mode 0.
        assertEquals(2, s[2][1].faceIndex);
        assertEquals(5, s[2][2].objectCategory);
        assertEquals(6, s[2][2].objectType);
        assertEquals(4, s[2][2].positionY);
        assertEquals(500, s[0][3].waitTime);
        assertEquals(-1, s[0][2].lookingDir);
        assertFalse(s[2][5].existing);
        // The event added from a dialog index and a face lands at row scriptCount as a break-point
        // dialog event of type 2.
        ScriptEvent.addEvent((short) 4, (byte) 3);
        ScriptEvent trigger = s[ScriptEvent.scriptCount][0];
        assertTrue(trigger.breakPoint);
        assertEquals(2, trigger.eventType);
        assertEquals(4, trigger.dialogIndex);
        assertEquals(3, trigger.faceIndex);
    }
}
