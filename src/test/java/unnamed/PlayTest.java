/*
 * Plays the running game through the Play helpers and checks what follows: floor building, walls
 * and squatting, lane changes, doors between floors, gates, pushers and hiding, guards and chases,
 * dialogs, drawing, particle effects, rotation and the release of a level. Each test starts a
 * level with Play.level, which passes through the menu and holds the game loop so that frames run
 * on the test's thread. Most tests then call Play.endScript so the floor's starting script has
 * ended before keys are sent. Every test that turns Moveable.autoAnimate off sets it back at its
 * end, and Play.menu also resets it for the next test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class PlayTest {
    /**
     * Counts the objects in list whose type and subtype both match, reading each element as a
     * GameObject through GameData.elementAt.
     */
    private static int count(Vector list, int type, int subtype) {
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            GameObject o = GameData.elementAt(list, i);
            n += o.type == type && o.subtype == subtype ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startBuildsTheFirstFloorAndThePlayerStepsOut() throws Exception {
        Play.level(0);
        Projection lv = GameData.currentLevel;
        assertTrue(lv.built);
        assertEquals(0, lv.currentRow());
        assertEquals(3, GameData.player.cellY);
        // pixelY is kept before the starting script runs, so the step out can be measured from it.
        int y = GameData.player.pixelY;
        // Each door gets its face sign, and tiles of the level's game mode their decorations.
        assertEquals(2, count(lv.objects, 0, 10));
        assertEquals(2, count(lv.objects, 3, 0));
        Play.endScript();
        // Positions are fixed point with 8 fraction bits, so tileSize << 8 is one tile: the script
        // has moved the player down by at least a tile.
        assertTrue(GameData.player.pixelY - y >= Projection.tileSize << 8);
        assertTrue(GameData.player.cellY >= Projection.rowBase);
        // One draw of the play state, which must not throw.
        Play.game().drawState(Play.screen(), (byte) 5);
    }

    @Test
    public void wallsStopTheWalkAndSquattingPassesLowOnes() throws Exception {
        Play.level(0);
        Play.endScript();
        Play.put(7, 5);
        Play.walk(Play.RIGHT_BIT, 40);
        // The low block (type 1) at column 8 stops the player's front edge at its left side.
        assertEquals(8 * Projection.tileSize - GameData.player.getHalfWidth(), GameData.player.pixelX >> 8);
        // Holding fire with right squats, which carries the player past the low block to a column
        // beyond 8.
        Play.walk(Play.RIGHT_BIT | Play.FIRE_BIT, 40);
        assertTrue(GameData.player.cellX > 8);
        // Walking left turns the player round, so facing becomes -1.
        Play.walk(Play.LEFT_BIT, 20);
        assertEquals(-1, GameData.player.facing);
    }

    @Test
    public void upAndDownChangeLane() throws Exception {
        Play.level(0);
        Play.endScript();
        Play.put(3, 5);
        // One frame with up just pressed starts the move, and 30 frames later pixelY is exactly
        // row 4's y in fixed point, not merely close to it.
        Play.keys(Play.UP_BIT);
        Play.frame(30);
        assertEquals(Projection.rowToY(4) << 8, GameData.player.pixelY);
        // A second up from row 4 leaves the player on row 4.
        Play.keys(Play.UP_BIT);
        Play.frame(30);
        assertEquals(4, GameData.player.cellY);
        Play.keys(Play.DOWN_BIT);
        Play.frame(30);
        assertEquals(5, GameData.player.cellY);
    }

    @Test
    public void doorsLeadToTheNextFloorAndBack() throws Exception {
        Play.level(0);
        Play.endScript();
        Projection first = GameData.currentLevel;
        // Standing at the door in column 17 of row 4, up takes the player to floor 1 within 20
        // frames.
        Play.put(17, 4);
        Play.keys(Play.UP_BIT);
        Play.frame(20);
        Projection second = GameData.currentLevel;
        assertEquals(1, second.currentRow());
        assertEquals(0, second.prevIndex);
        // The floor left behind has null tiles, the state that Projection.cleanup leaves (see
        // RulesTest).
        assertNull(first.tiles);
        assertEquals(2, GameData.player.cellX);
        assertEquals(4, GameData.player.cellY);
        // The new floor holds exactly one object of type 5, subtype 9; after the floor is entered
        // again with enterFloor, there is still exactly one, so entering adds no duplicate.
        assertEquals(1, count(second.objects, 5, 9));
        Play.endScript();
        // The door the player came through closes before it takes keys again.
        Play.frame(20);
        Play.keys(Play.UP_BIT);
        Play.frame(20);
        assertSame(first, GameData.currentLevel);
        assertEquals(17, GameData.player.cellX);
        // Entered through a door, the floor's script skips the entrance step.
        Play.endScript();
        assertEquals(4, GameData.player.cellY);
        Play.enterFloor(1, 0, 0);
        assertEquals(1, count(second.objects, 5, 9));
    }

    @Test
    public void gatesOpenForAnActorAndCloseWhenNobodyIsNear() throws Exception {
        Play.level(0);
        Play.enterFloor(1, 0, 0);
        Play.endScript();
        Projection lv = GameData.currentLevel;
        GameObject gate = GameData.findActor(lv.objects, 0, 4, 13, 4, 1, 1, null);
        // With automatic animation off, the gate's phase changes only through the game's own
        // rules.
        Moveable.autoAnimate = false;
        Play.frame(20);
        Play.put(12, 4);
        Play.walk(Play.RIGHT_BIT, 30);
        // Walking right from (12, 4) for 30 frames brings the player to the gate, which opens to
        // phase 1.
        assertEquals(1, gate.phase);
        Play.walk(Play.RIGHT_BIT, 60);
        assertTrue(GameData.player.cellX > 14);
        // Once the player is moved far away to column 3, a single frame closes the gate to phase
        // 0, and cell (13, 4) again stops a standing sprite (canPass with false).
        Play.put(3, 4);
        Play.frame(1);
        assertEquals(0, gate.phase);
        assertFalse(lv.canPass(13, 4, false));
        Moveable.autoAnimate = true;
    }

    @Test
    public void pushersPushBackUnlessThePlayerHides() throws Exception {
        Play.level(0);
        Play.endScript();
        Moveable.autoAnimate = false;
        Moveable pusher = GameData.getMovingObject(3);
        // Walking into a pusher, the player is held outside its cell and pushed back, sparks flying left.
        Play.put(pusher.cellX - 1, pusher.cellY);
        Play.walk(Play.RIGHT_BIT, 20);
        assertTrue(GameData.player.cellX < pusher.cellX);
        // The push spawns exactly one effect of type 6, subtype 11 among the active objects.
        assertEquals(1, count(GameData.activeObjects, 6, 11));
        Play.frame(30);
        // After 30 more frames pendingPush is back to -1, as it is once a push has slid out, and
        // the player lies left of the cell in front of the pusher.
        assertEquals(-1, GameData.pendingPush);
        assertTrue(GameData.player.pixelX < (pusher.cellX - 1) * Projection.tileSize << 8);
        // Up at the hiding place hides the player; a pusher then leaves it alone.
        Play.put(11, 4);
        Play.keys(Play.UP_BIT);
        // Direction 15 is the hidden state, and hiding spawns one effect of type 6, subtype 8.
        assertEquals(15, GameData.player.direction);
        assertEquals(1, count(GameData.activeObjects, 6, 8));
        // The player is placed on the pusher's cell, hidden, 8 pixels left of it (8 << 8 in fixed
        // point); 5 frames must leave its x exactly unchanged.
        Play.put(pusher.cellX, pusher.cellY);
        GameData.player.direction = 15;
        int x = GameData.player.pixelX = pusher.pixelX - (8 << 8);
        Play.frame(5);
        assertEquals(x, GameData.player.pixelX);
        // Down leaves the hiding place and sets direction back to 0.
        Play.keys(Play.DOWN_BIT);
        assertEquals(0, GameData.player.direction);
        Moveable.autoAnimate = true;
    }

    @Test
    public void guardsWalkAndTheirChasersRestartTheLevel() throws Exception {
        Play.level(0);
        Play.enterFloor(1, 0, 0);
        Play.endScript();
        Moveable guard = GameData.getMovingObject(4);
        int x = guard.pixelX;
        // Over 60 frames the guard's walk increases its x.
        Play.frame(60);
        assertTrue(guard.pixelX > x);
        // 5 - cellY + 4 swaps rows 4 and 5: for a guard on row 4 the player goes one column behind
        // it on row 5, then one frame later onto the guard's own cell.
        Play.put(guard.cellX - 1, 5 - guard.cellY + 4);
        Play.frame(1);
        Play.put(guard.cellX, guard.cellY);
        Play.frame(1);
        assertTrue(GameData.chasing);
        // The chaser the chase spawns is the last element of GameData.actors.
        Bullet chaser = (Bullet) GameData.actors.lastElement();
        assertTrue(chaser.active);
        // The chaser's sideDir is the opposite of directionTo applied to its offset from the
        // player, so it heads toward the player.
        assertEquals(-GameData.directionTo(chaser.pixelX - GameData.player.pixelX, true), chaser.sideDir);
        // At most 500 frames are allowed for the chase to end; the level then restarts at row 0
        // with the player on row 3, as at the start.
        for (int i = 0; i < 500 && GameData.chasing; i++) {
            Play.frame(1);
        }
        assertFalse(GameData.chasing);
        assertEquals(0, GameData.currentLevel.currentRow());
        assertEquals(3, GameData.player.cellY);
    }

    @Test
    public void aChaseEndsAfterAWhileAndItsChasersAreGone() throws Exception {
        Play.level(0);
        Play.enterFloor(1, 0, 0);
        Play.endScript();
        Moveable.autoAnimate = false;
        Moveable guard = GameData.getMovingObject(4);
        Play.put(guard.cellX, guard.cellY);
        Play.frame(1);
        Bullet chaser = (Bullet) GameData.actors.lastElement();
        // With the player 4 columns away and chaseTimer set to 8000, a single frame ends the
        // chase.
        Play.put(guard.cellX + 4, 5);
        GameData.chaseTimer = 8000;
        Play.frame(1);
        assertFalse(GameData.chasing);
        // The ended chaser has health 0 and has left both the actors list and, after a trip to
        // floor 0 and back, the floor's objects.
        assertEquals(0, chaser.health);
        assertFalse(GameData.actors.contains(chaser));
        Play.enterFloor(0, 1, 1);
        Play.enterFloor(1, 0, 0);
        assertFalse(GameData.currentLevel.objects.contains(chaser));
        Moveable.autoAnimate = true;
    }

    @Test
    public void aTriggerShowsItsOneLineDialogOnce() throws Exception {
        Play.level(0);
        Play.endScript();
        Play.put(5, 4);
        // Two frames at (5, 4) start the trigger's dialog, which runs as script number
        // scriptCount, and its loaded dialog holds one line.
        Play.frame(2);
        assertEquals(ScriptEvent.scriptCount, ScriptEvent.activeScript);
        assertEquals(1, ScriptEvent.loadedScripts[ScriptEvent.dialogSlot].length);
        Play.endScript();
        // Stepping off to (4, 5) and then onto (5, 5) starts no script, so the trigger fires only
        // once.
        Play.put(4, 5);
        Play.frame(1);
        Play.put(5, 5);
        Play.frame(1);
        assertEquals(-1, ScriptEvent.activeScript);
    }

    @Test
    public void theAlertImageShowsWhenThePlayerIsInFront() throws Exception {
        Play.level(0);
        Play.endScript();
        GameObject block = GameData.findActor(GameData.currentLevel.objects, 0, 2, 18, 5, 1, 1, null);
        Play.put(18, 4);
        Image screen = Image.createImage(GameEngine.canvasWidth, GameEngine.canvasHeight);
        // ox lies 60 pixels left of the block, and the probe reads one pixel at 60 +
        // spriteOffsets[12], 4 pixels above the block's screen y.
        int ox = (block.pixelX >> 8) - 60;
        block.render(screen.getGraphics(), ox, 0);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 60 + GameObject.spriteOffsets[12], Projection.screenY(0, block.pixelY >> 8) - 4, 1, 1);
        // & 0xFFFFFF drops the alpha byte, so only the colour must be pure red.
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void everyParticleEffectMovesAndRemovesItself() throws Exception {
        Play.level(0);
        Play.endScript();
        // Effect kinds 0 to 12 inclusive: each one is added to the active objects, drawn once and
        // ticked 20 times at 20 ms.
        for (byte i = 0; i <= 12; i++) {
            ParticleEffect e = new ParticleEffect(i, GameData.currentLevel, 3, 4, 100, 100);
            GameData.activeObjects.addElement(e);
            e.render(Play.screen(), 0, 0);
            for (int t = 0; t < 20; t++) {
                e.tick(20);
            }
            // After those 400 ms, every particle of kinds 10 and 11 has a positive velY, moving
            // down.
            if (i == 10 || i == 11) {
                // Sparks start upward and gravity turns them down.
                Vector particles = (Vector) Play.field(e, "particles");
                for (int p = 0; p < particles.size(); p++) {
                    assertTrue(((Integer) Play.field(particles.elementAt(p), "velY")).intValue() > 0);
                }
            }
            // Up to 600 more ticks are allowed for the effect to remove itself from the active
            // objects.
            for (int t = 0; t < 600 && GameData.activeObjects.contains(e); t++) {
                e.tick(20);
            }
            assertFalse("effect " + i, GameData.activeObjects.contains(e));
        }
    }

    @Test
    public void rotatingMidLevelKeepsPlayWorking() throws Exception {
        Play.level(0);
        Play.endScript();
        // Display mode 1, then a re-entry into state 1 from state 5, fits the view to the new
        // canvas width.
        GameEngine.setDisplayMode((byte) 1);
        Play.game().enterState((byte) 1, (byte) 5);
        assertEquals(GameEngine.canvasWidth, Projection.viewWidth);
        Play.put(3, 4);
        // The arrow keys follow the turn.
        Play.walk(GameEngine.rightMaskRotated & 0xFF, 10);
        // (3 * 32 + 16) << 8 is 112 pixels in fixed point, the centre of column 3 at 32 pixels a
        // column, so the player has moved right.
        assertTrue(GameData.player.pixelX > (3 * 32 + 16) << 8);
        Play.game().drawState(Play.screen(), (byte) 5);
        GameEngine.setDisplayMode((byte) 0);
    }

    @Test
    public void everyLevelLoadsAndEveryFloorBuildsTicksAndDraws() throws Exception {
        // Counts objects by type across levels 0 to 2; each of types 0 to 5 must occur at least
        // once.
        int[] kinds = new int[8];
        for (int level = 0; level < 3; level++) {
            Play.level(level);
            int floors = ((Projection[]) Play.get(GameData.class, "floors")).length;
            for (int f = 0; f < floors; f++) {
                if (f > 0) {
                    // Each floor after the first is entered from the floor before it through a
                    // door of subtype 0.
                    Play.enterFloor(f, f - 1, 0);
                }
                java.util.Vector objects = GameData.currentLevel.objects;
                for (int i = 0; i < objects.size(); i++) {
                    GameObject o = GameData.elementAt(objects, i);
                    // Every object on every floor gets one 60 ms tick, and each floor is drawn
                    // once.
                    o.tick(60);
                    kinds[o.type]++;
                }
                Play.game().drawState(Play.screen(), (byte) 5);
            }
        }
        for (int type = 0; type < 6; type++) {
            assertTrue("type " + type, kinds[type] > 0);
        }
        // The blinking decoration of game mode 2 shows after its first tick.
        GameObject blink = GameData.findActor(GameData.currentLevel.objects, 3, 6, 6, 1, 1, 1, null);
        assertNull(blink);
        Play.enterFloor(0, 1, 1);
        blink = GameData.findActor(GameData.currentLevel.objects, 3, 6, 6, 1, 1, 1, null);
        blink.tick(1);
        assertEquals(1, blink.direction);
    }

    @Test
    public void leavingALevelReleasesItsImagesTextsAndMusic() throws Exception {
        Play.level(0);
        // The array is kept so the test can check that leaveLevel also empties it, besides nulling
        // the field.
        Image[] tiles = GameData.tileImages;
        Play.call("leaveLevel");
        assertNull(GameData.tileImages);
        assertNull(tiles[0]);
        assertNull(Play.get(GameData.class, "levelTexts"));
        assertNull(Play.get(GameData.class, "levelMusic"));
        assertNull(ScriptEvent.scripts);
    }
}
