/*
 * A type-4 GameObject that follows a byte script and manual commands: it steps between rows, walks
 * along a row toward a target column, and reacts when it shares the player's cell. update drives
 * each frame. runScript reads the current step from packedState and calls writeStep, tryStartMove
 * or commandMove; then the position is integrated and player contact handled. commanded and
 * pendingFacing last one frame, because update clears them at its end, so commands must be given
 * before each update.
 */
package unnamed;

public class Moveable extends GameObject {

    // Movement speed per subtype
    public static final int[] SPEEDS = {8960, 16640, 25600, 8960, 16640, 25600};

    // Wait times selected by bits 4-5 of a script step
    public static final int[] STEP_DELAYS = {0, 1000, 2500, 4000};

    // Whether scripted movement runs
    public static boolean autoAnimate = true;

    /**
     * Overwritten on player contact with the column span between columnLeftOf and columnRightOf
     * the focus.
     */
    public static int range = 5;

    /**
     * Next id for the no-arg constructor; it starts at 2 and, being a byte, wraps to -128 after
     * 127.
     */
    public static byte nextId = 2;

    public byte id;
    public byte[] script;
    public byte facing;
    public byte pendingFacing;
    public byte moveStep;
    public boolean commanded;
    public boolean moving;
    public boolean blocked;
    /**
     * Set by tryStartMove to the destination row, cellY + direction.
     */
    public int targetRow;

    public byte scriptIndex = -1;

    /**
     * The four-argument constructor calls this one; the copy constructor doesn't, so copies keep
     * the source id and nextId is unchanged.
     */
    public Moveable() {
        id = nextId;
        System.out.println("CREATE MOVEABLE WITH ID : " + id);
        ++nextId;
    }

    // Copy constructor — duplicates type, subtype, position, id and script
    public Moveable(Moveable src) {
        init(src.type, src.subtype, src.level, src.cellX, src.cellY);
        pixelY = Projection.rowToY(cellY) << 8;
        id = src.id;
        // Only bit 30 is set; writeStep keeps bits 30-31 when it rewrites the rest.
        packedState = 0x40000000;
        if (src.script != null) {
            // The script array is copied so the two objects don't share step data.
            script = new byte[src.script.length];
            System.arraycopy(src.script, 0, script, 0, src.script.length);
        }
    }

    public Moveable(byte s, Projection lv, int x, int y) {
        this();
        init((byte) 4, s, lv, x, y);
        // Replaces init's bottom-of-cell y with the row's y; depthKey from init stays valid, since
        // it uses only cellY and pixelX.
        pixelY = Projection.rowToY(y) << 8;
        switch (type << 8 | subtype) {
            case 1027:
            case 1028:
            case 1029:
            {
                // Same colour rule as tick, so the first frame already has a line colour.
                int shade = GameData.random(170);
                timer = 0xff0000 | shade << 8 | shade;
                break;
            }
            default:
                break;
        }
    }

    // Manual horizontal move command; the facing is kept while a row step is in progress
    public void commandMove(int direction, boolean snapY) {
        // commanded is set even while moving, but facing only changes when no row step is running;
        // update uses pendingFacing for the horizontal walk.
        commanded = true;
        if (moving) {
            return;
        }
        facing = GameData.directionTo(direction, true);
        pendingFacing = facing;
    }

    // Initiate a grid-row step; no-op if already stepping
    public boolean tryStartMove(int direction, boolean checkDist) {
        // moveStep records the direction while the step lasts; update clears it and moving on
        // arrival.
        if (!moving) {
            targetRow = cellY + direction;
            moving = true;
            moveStep = (byte) direction;
            return true;
        }
        return false;
    }

    // Advance moveable AI: read move-script, step vertically, detect player proximity
    public void update(int dt) {
        if (autoAnimate) {
            // The script runs first so that commands it issues apply to this frame's movement.
            runScript(dt);
        }

        // Step toward the target row, or walk in the commanded direction
        if (moving) {
            int targetY = Projection.rowToY(targetRow) << 8;
            // Moves by at most the remaining distance, so it never overshoots: SPEEDS[0] = 8960
            // with dt 16 gives 8960 * 16 >> 10 = 140, i.e. 140/256 of a pixel per call.
            pixelY += GameData.directionTo(targetY - pixelY, false) * Math.min(Math.abs(targetY - pixelY), Math.abs((SPEEDS[subtype] * dt) >> 10));

            // Arrival is judged on whole pixels, then y is snapped to the exact target.
            if (pixelY >> 8 == targetY >> 8) {
                pixelY = targetY;
                moving = false;
                moveStep = 0;
            }
            cellY = (byte) Projection.rowAt(pixelY >> 8);
        } else {
            if (commanded) {
                // The horizontal walk happens only when no row step is in progress, in the same
                // fixed-point units as the vertical step.
                pixelX += pendingFacing * ((SPEEDS[subtype] * dt) >> 10);
            }
        }
        // The cast through byte keeps the column in -128..127.
        cellX = (short) (byte) level.columnAt(pixelX >> 8);

        // Contact means the same cell as the player; subtypes 0-2 start a chase and subtypes 3-5
        // push the player.
        if (cellX == GameData.player.cellX && cellY == GameData.player.cellY) {
            switch (subtype) {
                case 0:
                case 1:
                case 2:
                    if (!GameData.levelDone) {
                        GameData.chaseTimer = 0;
                        GameData.chasing = true;
                        range = GameData.currentLevel.columnRightOf(GameData.focusPixelX >> 8) - GameData.currentLevel.columnLeftOf(GameData.focusPixelX >> 8);
                        for (int side = -1; side <= 1; side += 2) {
                            int sx = side == -1 ? level.columnLeftOf(GameData.focusPixelX >> 8) : level.columnRightOf(GameData.focusPixelX >> 8);

                            int sy = GameData.player.cellY;
                            boolean inside = true;
                            // Walks outward from the focus-side column while the cell on this row
                            // is solid; if it leaves 0..mapColumns - 1, no bullet is spawned on
                            // that side.
                            while (level.isSolid(sx, cellY, false)) {
                                if (cellY == GameData.player.cellY) {
                                    sx += side;
                                } else {
                                    sy = Projection.maxRow + Projection.rowBase - cellY;
                                }
                                if (sx < 0 || sx >= level.mapColumns) {
                                    inside = false;
                                    break;
                                }
                            }
                            if (inside) {
                                Bullet chaser = new Bullet((byte) 2, level, sx, sy);
                                chaser.active = true;
                                chaser.sideDir = (byte) (-side);
                                chaser.state = new byte[1];
                                GameData.actors.addElement(chaser);
                                level.objects.addElement(chaser);
                            }
                        }
                    }
                    break;
                case 3:
                case 4:
                case 5: {
                    if (GameData.player.subtype != 0 || GameData.player.direction != 15) {
                        byte zone = GameData.directionTo(GameData.targetPixelX - pixelX, true);
                        // pendingPush at -1 allows one push; setting it to 0 blocks further pushes
                        // until it is set back to -1.
                        if (GameData.pendingPush == -1) {
                            GameData.player.push(zone, false, 0, null, GameData.pushStrength);
                            GameData.pendingPush = 0;
                        }
                        // Without a command this frame, the player is snapped to targetPixelX.
                        if (!commanded) {
                            GameData.player.pixelX = GameData.targetPixelX;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        updateDepth();
        // Commands expire each frame; commandMove must be called again, by the caller or
        // runScript, to keep walking.
        commanded = false;
        pendingFacing = 0;
    }

    // Load script step stepIndex into packedState: row flag in bit 29, step index in bits 23-28,
    // target column in bits 15-22. Bit 0x80 of a step asks for a row change, bit 0x40 picks
    // the direction and the low nibble is the walking distance in tiles.
    public final void writeStep(int stepIndex, boolean dirCheck, boolean skipRowGoal) {
        if (script == null) return;
        // Bit 6 picks d: clear gives (1 << 1) - 1 = 1, set gives (0 << 1) - 1 = -1.
        int d = (-GameData.bits(script[stepIndex], 6, 1) + 1 << 1) - 1;
        int j = skipRowGoal ? cellY - Projection.rowBase : GameData.bits(packedState, 29, 1);
        int tx;
        if (dirCheck) {
            // Target column is the current column plus d times the low nibble: at column 5 with
            // step 0x43, d is -1 and the target is 2.
            tx = cellX + d * (script[stepIndex] & 15);
        } else {
            tx = GameData.bits(packedState, 15, 8);
        }
        if ((script[stepIndex] & 0x80) != 0) {
            // A row step flips the row offset from rowBase between 0 and 1, and d must match:
            // offset 0 moves only with d = 1, offset 1 only with d = -1. Otherwise the row goal
            // stays the current row and no step starts.
            if ((j = 1 - (cellY - Projection.rowBase)) < 0 || j > 1 || (j << 1) - 1 != d) {
                j = cellY - Projection.rowBase;
            } else {
                tryStartMove(d, true);
            }
        } else {
            facing = (byte) d;
        }
        // Keeps bits 30-31 and zeroes bits 0-14, so the state restarts at 0 with the wait counter
        // at 0; the column is kept to 8 bits.
        packedState = (packedState & 0xC0000000) + ((j & 1) << 29) + ((stepIndex & 0x3F) << 23) + ((tx & 0xFF) << 15);
    }

    // Stores the script state in bits 11-14 and clears the counter bits
    public final void setFrame(int frame) {
        // Clears the counter too, so each new state starts its wait from zero.
        packedState &= 0xFFFF8000;
        packedState |= (frame & 0xF) << 11;
    }

    public final byte getFrame() {
        return (byte) (GameData.bits(packedState, 11, 4));
    }

    // returns true once the counter in bits 0-10 reaches the limit; otherwise advances it
    public final boolean advanceCounter(int dt, int limit) {
        // The counter is kept in units of dt >> 2 and compared after multiplying by 4; it isn't
        // advanced on the call that returns true. With a limit of 1000 and dt 40 it gains 10 per
        // call and reports true on the call that would reach 250, and a limit of 0 reports true at
        // once. The largest delay, 4000, needs at most 1000 counts, within the 11-bit field.
        if ((packedState & 0x7FF) + (dt >> 2) << 2 >= limit) {
            return true;
        }
        packedState += dt >> 2;
        return false;
    }

    private void runScript(int dt) {
        if (script == null) {
            return;
        }
        // Step index from bits 23-28 and target column from bits 15-22, as written by writeStep.
        int stepIndex = GameData.bits(packedState, 23, 6);
        int targetColumn = GameData.bits(packedState, 15, 8);

        switch (getFrame()) {
            case 0:
                boolean stepDone = false;
                // A row step ends once the vertical move has finished.
                if ((script[stepIndex] & 0x80) != 0) {
                    stepDone = !moving;
                } else {
                    // Walking continues while the offset from the target tile's centre is nonzero
                    // and directionTo of it differs from facing; otherwise x is snapped to the
                    // centre of the target column.
                    int offset = Projection.offsetInTile(targetColumn, pixelX >> 8) - (Projection.tileSize >> 1);
                    if (offset != 0 && GameData.directionTo(offset, true) != facing) {
                        commandMove(facing, false);
                    } else {
                        stepDone = true;
                        pixelX = ((targetColumn * Projection.tileSize) + (Projection.tileSize >> 1)) << 8;
                    }
                }
                if (stepDone) {
                    // Switches to the waiting state and runs it with dt 0, so the wait starts in
                    // this same frame.
                    setFrame(1);
                    runScript(0);
                    return;
                }
                break;
            case 1:
                // Waits for the delay chosen by bits 4-5 of the step, then loads the next step,
                // wrapping to 0 after the last.
                if (advanceCounter(dt, STEP_DELAYS[GameData.bits(script[stepIndex], 4, 2)])) {
                    writeStep((stepIndex + 1) % script.length, true, false);

                    // The next step starts at once only when the script has more than one step.
                    if (script.length > 1) {
                        runScript(0);
                    }
                }
                break;
            default:
                break;
        }
    }
}
