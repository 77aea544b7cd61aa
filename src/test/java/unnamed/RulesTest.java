/*
 * Checks single rules by calling the game's classes directly: floor build and cleanup, the view's
 * row window, collision and tile-flag queries, a guard's step script, the step counter, exact row
 * moves and pushes, and the cells that objects mark. Most tests load level 0 through Play.level,
 * so its floors are ready and the loop is held. computeWindowFitsTheRowsToTheView needs no level
 * and sets the viewport back to the canvas when it ends.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class RulesTest {
    @Test
    public void buildAddsDecorationsAndRespawnsThatCleanupTakesAway() throws Exception {
        Play.level(0);
        Projection floor = ((Projection[]) Play.get(GameData.class, "floors"))[1];
        int placed = floor.objects.size();
        // Floor 1 is not built yet, so build adds its extra objects on top of the placed ones.
        floor.build();
        int built = floor.objects.size();
        // Two door signs, the gate's companion, one tile decoration and one respawned actor.
        assertEquals(placed + 5, built);
        // The respawned copy (packedState bit 30) stands on its row, as a placed actor does.
        GameObject respawned = null;
        for (int i = 0; i < built; i++) {
            if ((GameData.elementAt(floor.objects, i).packedState & 0x40000000) != 0) {
                respawned = GameData.elementAt(floor.objects, i);
            }
        }
        assertEquals(Projection.rowToY(respawned.cellY) << 8, respawned.pixelY);
        // Cleanup removes just the added objects and releases the tiles and flags; a second build
        // then gives the same count again, so a floor can be rebuilt after cleanup.
        floor.cleanup();
        assertEquals(placed, floor.objects.size());
        assertNull(floor.tiles);
        assertNull(floor.tileFlags);
        floor.build();
        assertEquals(built, floor.objects.size());
    }

    @Test
    public void computeWindowFitsTheRowsToTheView() {
        // A 176 by 208 view shows rows 0 to 7 with scroll offset 8.
        Projection.setViewport(0, 0, 176, 208);
        assertEquals(0, Projection.firstRow);
        assertEquals(7, Projection.lastRow);
        assertEquals(8, Projection.scrollOffset);
        // Five rows or fewer: a bottom view that ends at maxRow.
        Projection.setViewport(0, 0, 176, 128);
        assertEquals(1, Projection.firstRow);
        assertEquals(6, Projection.lastRow);
        assertEquals(32, Projection.scrollOffset);
        Projection.setViewport(0, 0, GameEngine.canvasWidth, GameEngine.canvasHeight);
    }

    @Test
    public void collisionQueries() throws Exception {
        Play.level(0);
        Projection lv = GameData.currentLevel;
        // The low block (type 1, tile type 4) stops a standing sprite only.
        assertFalse(lv.canPass(8, 5, false));
        // canPass with true, the squatting case, passes the low block.
        assertTrue(lv.canPass(8, 5, true));
        assertFalse(lv.isWalkable(8, 1));
        assertTrue(lv.isWalkable(7, 1));
        // The two-cell block's cells have diagonal edges: the limit is the y offset in the row.
        Bullet b = GameData.player;
        // Moving right in column 18 from x 606 (18 * 32 + 30) at y 182 gives a limit of 22 and
        // records tile type 1 in the sprite passed in.
        assertEquals(22, lv.collideX(18, 5, 1, 18 * 32 + 30, 182, b, false));
        assertEquals(1, b.tileType);
        // Moving left in column 19 from x 613 (19 * 32 + 5) gives the same 22; a plain cell in
        // column 3 gives back 10, the offset passed in.
        assertEquals(22, lv.collideX(19, 5, -1, 19 * 32 + 5, 182, null, false));
        assertEquals(10, lv.collideX(3, 5, 1, 3 * 32 + 10, 182, null, false));
        // Raw flags tell doors; otherwise only hiding places read through.
        assertEquals(2, lv.getTileFlags(17, 4));
        // The static switch is turned off only for these two reads and set back to true for the
        // other tests.
        Bullet.useRawTileFlags = false;
        assertEquals(0, lv.getTileFlags(17, 4));
        assertEquals(6, lv.getTileFlags(11, 4));
        Bullet.useRawTileFlags = true;
    }

    @Test
    public void aGuardWalksItsStepsWaitsAndChangesRow() throws Exception {
        Play.level(0);
        Play.enterFloor(1, 0, 0);
        Moveable guard = GameData.getMovingObject(4);
        // Step 0x13: right, three tiles, then a 1000 ms wait.
        assertEquals(13, GameData.bits(guard.packedState, 15, 8));
        assertEquals(1, guard.facing);
        // At most 400 updates of 20 ms; the first non-zero frame marks the wait, and by then the
        // guard stands at column 13's centre in fixed point.
        for (int i = 0; i < 400 && guard.getFrame() == 0; i++) {
            guard.update(20);
        }
        assertEquals((13 * 32 + 16) << 8, guard.pixelX);
        // At most 200 more updates, until bits(packedState, 23, 6) becomes non-zero.
        for (int i = 0; i < 200 && GameData.bits(guard.packedState, 23, 6) == 0; i++) {
            guard.update(20);
        }
        // Step 0x90: down a row.
        assertTrue(guard.moving);
        assertEquals(5, guard.targetRow);
    }

    @Test
    public void theStepCounterCountsQuartersOfTheFrameTime() throws Exception {
        Play.level(0);
        Moveable m = GameData.getMovingObject(3);
        // With frame 1, 24 calls of advanceCounter(40, 1000) return false and the 25th returns
        // true; with a limit of 0, the next call returns true at once.
        m.setFrame(1);
        for (int i = 0; i < 24; i++) {
            assertFalse(m.advanceCounter(40, 1000));
        }
        assertTrue(m.advanceCounter(40, 1000));
        assertTrue(m.advanceCounter(40, 0));
    }

    @Test
    public void anActorStepsRowsExactlyAndAPushSlidesAndHurts() throws Exception {
        Play.level(0);
        Play.endScript();
        Play.put(3, 4);
        Bullet b = GameData.player;
        // The first row move is accepted, and a second one is refused while the first is still
        // running.
        assertTrue(b.tryStartMove(1, true));
        assertFalse(b.tryStartMove(1, true));
        for (int i = 0; i < 40; i++) {
            b.update(20);
        }
        // After 40 updates of 20 ms the player rests exactly on row 5's y and is no longer moving.
        assertEquals(Projection.rowToY(5) << 8, b.pixelY);
        assertFalse(b.moving);
        int x = b.pixelX;
        // A push of 40 with pendingPush at 0 takes one health (3 to 2), slides the player exactly
        // 40 pixels right and sets pendingPush back to -1.
        GameData.pendingPush = 0;
        b.health = 3;
        b.push(1, true, 1, null, 40);
        assertEquals(2, b.health);
        for (int i = 0; i < 40; i++) {
            b.update(20);
        }
        assertEquals(x + (40 << 8), b.pixelX);
        assertEquals(-1, GameData.pendingPush);
    }

    @Test
    public void objectsMarkTheirCellsAndTick() throws Exception {
        Play.level(0);
        Projection lv = GameData.currentLevel;
        // Both tiles entries of column 17 read -1, and cell (11, 4) carries flags 6.
        assertEquals(-1, lv.tiles[3][17]);
        assertEquals(-1, lv.tiles[2][17]);
        assertEquals(6, lv.getTileFlags(11, 4));
        GameObject spinner = GameData.findActor(lv.objects, 0, 14, 6, 2, 1, 1, null);
        // A 51 ms tick takes the spinner to phase 1, and after four ticks in all it is back at
        // phase 0.
        spinner.tick(51);
        assertEquals(1, spinner.phase);
        for (int i = 0; i < 3; i++) {
            spinner.tick(51);
        }
        assertEquals(0, spinner.phase);
        GameObject pusher = GameData.getMovingObject(3);
        pusher.tick(20);
        // After one tick, the pusher's timer holds 0xFF in bits 16 to 23, and its two low bytes
        // are equal.
        assertEquals(0xFF0000, pusher.timer & 0xFF0000);
        assertEquals(pusher.timer >> 8 & 0xFF, pusher.timer & 0xFF);
        // Actor kinds flagged 1 mark their cell and the mirrored row.
        Play.enterFloor(1, 0, 0);
        assertEquals(10, GameData.currentLevel.getTileFlags(16, 5));
        assertEquals(10, GameData.currentLevel.getTileFlags(16, 4));
    }
}
