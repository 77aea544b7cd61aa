/*
 * A type-5 level object: the player (kind 0), the chasers a guard calls (kind 2) and the actors
 * that scripts move; 17 kinds in all. update moves it by row steps (tryStartMove) and by walks that
 * commandMove asks for, both lasting one frame like Moveable's commands, and it clips walks with
 * Projection's collision queries. Poses (frame 2 and up, set with setFrame) last POSE_TIME ms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Bullet extends Moveable {

    // Kinds with flag 1 also mark the mirrored row in spawnEffects.
    public static final byte[] kindFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0};

    // With raw flags getTileFlags reports every tile type; otherwise only hiding places.
    public static boolean useRawTileFlags = true;
    public static boolean collisionEnabled = true;

    /**
     * Script locks: ScriptEvent.runFrame clears them while a script frame runs and sets them
     * after it; GameData then leaves input, camera and level updates alone until the script ends.
     */
    public static boolean inputLocked;
    public static boolean cameraLocked;
    public static boolean updatePaused;

    // First actor image in GameData.images; the kind is added to it.
    private static final int IMAGE_BASE = 51;
    private static final int POSE_TIME = 1000;
    private static final int HOLD_BIT = 0x80000000;

    public byte health = 1;
    public boolean active;
    public byte sideDir;
    public byte[] state;
    // Tile type of the solid cell the last walk ran into, written by Projection.collideX.
    public byte tileType;
    private int pushLeft;
    private byte pushDir;

    public Bullet(byte kind, Projection lv, int col, int row) {
        init((byte) 5, kind, lv, col, row);
        pixelY = Projection.rowToY(row) << 8;
        facing = 1;
    }

    // The copy build() makes of a respawn template; Moveable's copy marks it with bit 30.
    public Bullet(Bullet src) {
        super(src);
        facing = src.facing;
        health = src.health;
    }

    private int speed() {
        return SPEEDS[subtype == 2 ? 2 : 1];
    }

    private boolean squatting() {
        return this == GameData.player && (GameData.playerState & 1) != 0;
    }

    public void update(int dt) {
        if (health <= 0) {
            return;
        }
        timer += dt;
        if (state != null && state[0] == 0) {
            // A chaser's first frame: it comes in with a puff of smoke.
            state[0] = 1;
            GameData.activeObjects.addElement(new ParticleEffect((byte) 0, level, cellX, cellY, pixelX >> 8, (pixelY >> 8) - 16));
        }
        if (active) {
            commandMove(sideDir, false);
        }
        int step = (speed() * dt) >> 10;
        if (pushLeft > 0) {
            step = Math.min(pushLeft, step << 1);
            pushLeft -= step;
            walk(pushDir, step);
            if (pushLeft <= 0 && this == GameData.player) {
                GameData.pendingPush = -1;
            }
        } else if (moving) {
            int targetY = Projection.rowToY(targetRow) << 8;
            pixelY += GameData.directionTo(targetY - pixelY, false) * Math.min(Math.abs(targetY - pixelY), step);
            if (pixelY >> 8 == targetY >> 8) {
                pixelY = targetY;
                moving = false;
                moveStep = 0;
            }
            cellY = (byte) Projection.rowAt(pixelY >> 8);
        } else if (commanded) {
            walk(pendingFacing, step);
        }
        if (getFrame() >= 2) {
            if ((packedState & 0x7FF) != 0x7FF && advanceCounter(dt, POSE_TIME)) {
                if ((packedState & HOLD_BIT) != 0) {
                    packedState |= 0x7FF;
                } else {
                    setFrame(0);
                }
            }
        } else {
            setFrame(commanded || moving ? 1 : 0);
        }
        cellX = (short) level.columnAt(pixelX >> 8);
        updateDepth();
        commanded = false;
        pendingFacing = 0;
    }

    /**
     * Moves step (8.8) in direction dir. The front edge may enter a cell that canPass allows;
     * otherwise collideX clips it, and a gate it runs into opens.
     */
    private void walk(int dir, int step) {
        if (dir == 0) {
            return;
        }
        int nx = pixelX + dir * step;
        int half = getHalfWidth();
        int front = (nx >> 8) + dir * half;
        int max = level.mapColumns * Projection.tileSize - 1;
        if (front < 0 || front > max) {
            front = front < 0 ? 0 : max;
            nx = (front - dir * half) << 8;
        } else if (collisionEnabled && cellY >= Projection.rowBase) {
            int c = front / Projection.tileSize;
            if (!level.canPass(c, cellY, squatting())) {
                tileType = 0;
                int clipped = c * Projection.tileSize + level.collideX(c, cellY, dir, front, pixelY >> 8, this, false);
                if (clipped != front) {
                    nx = (clipped - dir * half) << 8;
                }
                if (tileType == 3) {
                    openGate(c, dir);
                }
            }
        }
        pixelX = nx;
    }

    // Opens the two-cell gate (type 0 subtype 4/5) at column c: phase shows which way it swings.
    private void openGate(int c, int dir) {
        for (int i = 0; i < level.objects.size(); i++) {
            GameObject o = GameData.elementAt(level.objects, i);
            if (o.type == 0 && (o.subtype == 4 || o.subtype == 5) && o.cellY == cellY && (o.cellX == c || o.cellX + 1 == c)) {
                o.phase = (byte) dir;
                level.setTileBit(o.cellX, o.cellY, 0, false);
                level.setTileBit(o.cellX, o.cellY, 1, false);
                level.setTileBit(o.cellX, o.cellY, 3, false);
                level.setTileBit(o.cellX + 1, o.cellY, 0, false);
            }
        }
    }

    public void render(Graphics g, int ox, int oy) {
        if (health <= 0 || direction == 15) {
            return;
        }
        Image img = GameData.images[IMAGE_BASE + subtype];
        int x = Projection.screenX(ox, pixelX >> 8), y = Projection.screenY(oy, pixelY >> 8);
        int h = getHeightOffset();
        g.drawRegion(img, 0, img.getHeight() - h, img.getWidth(), h, facing < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        if (scriptIndex >= 0) {
            // Carried item, held over the head.
            g.drawImage(GameData.images[scriptIndex], x, y - h, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Sets pose frame; restart starts it again when it is already the current one, and hold keeps
     * it after POSE_TIME instead of going back to frame 0.
     */
    public void setFrame(int frame, boolean restart, boolean hold) {
        if (restart || getFrame() != frame) {
            setFrame(frame);
        }
        packedState = hold ? packedState | HOLD_BIT : packedState & ~HOLD_BIT;
    }

    public void resetMotion() {
        moving = false;
        moveStep = 0;
        commanded = false;
        pushLeft = 0;
        pixelY = Projection.rowToY(cellY) << 8;
    }

    /**
     * Slides the actor strength pixels in dir, with sparks flying that way; hurt takes damage off
     * its health, and the actor turns to face by when given.
     */
    public void push(int dir, boolean hurt, int damage, GameObject by, int strength) {
        pushDir = (byte) dir;
        pushLeft = strength << 8;
        if (hurt) {
            health -= damage;
        }
        if (by != null) {
            facing = GameData.directionTo(by.pixelX - pixelX, true);
        }
        GameData.activeObjects.addElement(new ParticleEffect((byte) (dir > 0 ? 10 : 11), level, cellX, cellY, pixelX >> 8, (pixelY >> 8) - 12));
    }

    // An idle actor looks the other way about once a second.
    public void turnAround() {
        if (timer > POSE_TIME) {
            timer = 0;
            facing = (byte) -facing;
        }
    }

    // -1 while a pose is still running, else the frame.
    public int getFrameStatus() {
        return getFrame() >= 2 && (packedState & 0x7FF) != 0x7FF ? -1 : getFrame();
    }

    public int getHalfWidth() {
        return GameData.images[IMAGE_BASE + subtype].getWidth() >> 1;
    }

    public int getHeightOffset() {
        int h = GameData.images[IMAGE_BASE + subtype].getHeight();
        return squatting() ? h >> 1 : h;
    }
}
