/*
 * A placed level object identified by a type and subtype, held both as a tile cell and as a pixel
 * position in 8.8 fixed point (whole pixels shifted left by 8). init places it and computes its
 * depth key. spawnEffects then writes the tile flags and bits the object occupies into its
 * Projection. tick advances per-kind timers and phases each frame, and render reads those fields
 * to pick images from the shared frame, offset and depth tables. Most switches dispatch on type <<
 * 8 | subtype, so type 2 subtype 5 is case 517.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameObject {
    public byte type;
    public byte subtype;
    public Projection level;
    public short cellX;
    public byte cellY;
    /**
     * x and y are in 8.8 fixed point; render and updateDepth use only the whole-pixel part via >>
     * 8.
     */
    public int pixelX;
    public int pixelY;
    public byte direction;
    public byte phase;
    /**
     * Accumulates tick's dt for animated kinds; for type 4 subtypes 3-5 it holds an RGB colour
     * instead, and for type 0 subtypes 0/1 render reads it as a slide amount.
     */
    public int timer;
    /**
     * Must be refreshed with updateDepth whenever cellY, pixelX, type or subtype change.
     */
    public int depthKey;
    public int packedState;

    // Sprite anchor offsets as (x, y) pairs, indexed by image number * 2.
    public static final byte[] spriteOffsets = {0, -2, 0, -8, 0, -8, 0, -8, -8, 0, 8, 0, 16, 0, 12, -12, 24, -24, 5, -24, -16, 0, 0,
            -4, 0, -12, 0, -12, 0, -12, 0, -12, 0, -12, 0, -12, 0, -12, 0, -12, 0, -12, 0, -12, 15, 10, -15, -18, 0, 6,
            14, -48, 25, -64, 8, -20, 0, 10, 0, 19, 0, -10, 0, -3, 0, 10, 0, -2, -1, 2, 12, 20, 1, -19, 1, -3, 0, 9, 0,
            9, 27, 0, 0, (byte) -(Projection.tileSize + 5), 0, -13, 8, -37, 0, -18, 0, -18, 0, -18, 0, -18, 0,
            (byte) -(Projection.tileSize >> 1)};
    /**
     * Extra leftward shift for the mirrored third image of type 0 subtypes 4/5.
     */
    private static int arrowOffsetX = 20;
    /**
     * Endpoints of the line drawn for type 4 subtypes 3-5, relative to the object's screen
     * position.
     */
    private static int lineX1Offset = -14;
    private static int lineY1Offset = -22;
    private static int lineX2Offset = 14;
    private static int lineY2Offset = 6;
    /**
     * x offset used by type 3 subtypes 0 and 6.
     */
    private static int baseOffsetX = -3;
    public static byte[] cycleLengths = {
        4, 8, 12,
        3, 6, 9,
        1, 3, 6,
        1
    };

    /**
     * Unary minus binds before the shift, so this is -tileSize halved, rounding toward negative
     * infinity. Static fields initialise top to bottom, so these must stay above depthOffsets.
     * negTileSum's qualified references would silently read 0 if the fields it uses were moved
     * after it.
     */
    private static int negHalfTile = -Projection.tileSize >> 1;
    /**
     * One tile in 8.8 fixed point, negated: exactly one row's step in updateDepth's row term, so
     * -negTileFixed << 1 shifts a kind by two rows.
     */
    private static int negTileFixed = -Projection.tileSize << 8;
    private static int negTilePlusOne = -Projection.tileSize - 1;
    private static int negTileSum = GameObject.negTileFixed + GameObject.negTilePlusOne;

    // Draw-order offsets per type and subtype, added to the depth key.
    public static final int[][] depthOffsets = {
        { negHalfTile, negHalfTile, -negTilePlusOne, -negTilePlusOne, -negTilePlusOne << 1, -negTilePlusOne << 1, 0, -negTileFixed << 1, -negTileFixed << 1, negTileFixed >> 1, 0, (negTileFixed << 1) + (negTileFixed >> 1), negTilePlusOne, 0, negTilePlusOne, -negTilePlusOne },
        { negTilePlusOne >> 1, negTilePlusOne >> 1, negTilePlusOne >> 1, negTilePlusOne >> 1, negTilePlusOne >> 1, negTilePlusOne >> 1 },
        { -negTilePlusOne, -negTilePlusOne, -negTilePlusOne, -negTilePlusOne, -negTilePlusOne, -negTilePlusOne, -negTilePlusOne, -negTilePlusOne, -negTilePlusOne, -negTilePlusOne },
        { negTileSum, negTilePlusOne, negTileSum, negTilePlusOne, negTileSum, negTilePlusOne, negTileSum, negTileSum, negTilePlusOne, negTilePlusOne },
        { -negTilePlusOne, -negTilePlusOne, -negTilePlusOne, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { -negTilePlusOne >> 1, 0, 0, -negTilePlusOne >> 1, 0, 0, -negTilePlusOne, negTilePlusOne >> 1, negTilePlusOne >> 2, negTilePlusOne, -1, -1, -negTilePlusOne >> 1 }
    };
    // Image indices drawn per type and subtype.
    public static final byte[][][] frameIndices = {
    { { 4, 5}, { 4, 5,27}, {6}, { 6,0}, { 9,7}, { 9,7,25}, new byte[0], {28}, {29}, {10}, {11,11}, {30,0}, {41}, {40}, {44}, {48} }, { {0,1}, {0,1}, {0,2}, {0,2}, {0,3}, {0,3} }, { {12}, {13}, {14}, {15}, {16}, {17}, {18}, {19}, {20}, {21} }, { {31}, {32}, {33}, {31}, {34}, {35}, {36}, {37}, {38}, {39} }, { {24,0}, {24,0}, {24,0}, {23,0,22}, {23,0,22}, {23,0,22} } };

    /**
     * Fields stay at their defaults until init is called.
     */
    public GameObject() {
    }

    public GameObject(byte t, byte s, Projection lv, int x, int y) {
        init(t, s, lv, x, y);
    }

    // Reset object to fresh state at given tile position and recompute pixel coords
    public final void init(byte t, byte s, Projection lv, int x, int y) {
        type = t;
        subtype = s;
        level = lv;
        // cellX is stored as a short and cellY as a byte, so larger values are truncated by the
        // casts.
        cellX = (short) x;
        cellY = (byte) y;
        // Column centre in fixed point: cell 3 with a tile size of 16 gives (48 + 8) << 8, i.e.
        // pixel 56.
        pixelX = (x * Projection.tileSize + (Projection.tileSize >> 1)) << 8;
        // y is the bottom edge of the cell, (y + 1) * tileSize, matching render's bottom-anchored
        // drawing.
        pixelY = ((y + 1) * Projection.tileSize) << 8;
        // Depth depends on cellY and pixelX, so it is computed only after both are set.
        updateDepth();
    }

    // Mark the level tiles this object occupies
    public final void spawnEffects() {
        // Which cells are written and with what values depends on type and subtype; kinds not
        // listed change nothing.
        switch (type) {
            case 0:
                switch (subtype) {
                    // Flag value 2 goes to the cell below the object, and the tile entries of this
                    // cell and the one above are set to -1.
                    case 0:
                    case 1: {
                        level.setTileFlags(cellX, cellY + 1, 2);
                        level.tiles[cellY][cellX] = level.tiles[cellY - 1][cellX] = -1;
                        return;
                    }
                    // Two-cell footprint: both cells get the flag, the left cell gets bits 0, 1
                    // and 3, and the right cell gets bits 0, 2 and 3; subtypes 3 and 4/5 repeat
                    // this with flags 9 and 3.
                    case 2:
                        level.setTileFlags(cellX, cellY, 1);
                        level.setTileFlags(cellX + 1, cellY, 1);
                        level.setTileBit(cellX, cellY, 0, true);
                        level.setTileBit(cellX, cellY, 1, true);
                        level.setTileBit(cellX, cellY, 3, true);
                        level.setTileBit(cellX + 1, cellY, 0, true);
                        level.setTileBit(cellX + 1, cellY, 2, true);
                        level.setTileBit(cellX + 1, cellY, 3, true);
                        return;
                    case 3:
                        level.setTileFlags(cellX, cellY, 9);
                        level.setTileFlags(cellX + 1, cellY, 9);
                        level.setTileBit(cellX, cellY, 0, true);
                        level.setTileBit(cellX, cellY, 1, true);
                        level.setTileBit(cellX, cellY, 3, true);
                        level.setTileBit(cellX + 1, cellY, 0, true);
                        level.setTileBit(cellX + 1, cellY, 2, true);
                        level.setTileBit(cellX + 1, cellY, 3, true);
                        return;
                    case 4:
                    case 5:
                        level.setTileFlags(cellX, cellY, 3);
                        level.setTileFlags(cellX + 1, cellY, 3);
                        // Phase 0 is the state tick restores and the one render draws with images
                        // 7 and 25.
                        phase = 0;
                        level.setTileBit(cellX, cellY, 0, true);
                        level.setTileBit(cellX, cellY, 1, true);
                        level.setTileBit(cellX, cellY, 3, true);
                        level.setTileBit(cellX + 1, cellY, 0, true);
                        level.setTileBit(cellX + 1, cellY, 2, true);
                        level.setTileBit(cellX + 1, cellY, 3, true);
                        return;
                    case 7:
                    case 8:
                        // The flag is placed two rows below the cell.
                        level.setTileFlags(cellX, cellY + 2, 5);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Single-cell footprint with all four tile bits set.
                level.setTileFlags(cellX, cellY, 4);
                level.setTileBit(cellX, cellY, 0, true);
                level.setTileBit(cellX, cellY, 1, true);
                level.setTileBit(cellX, cellY, 2, true);
                level.setTileBit(cellX, cellY, 3, true);
                return;
            case 2:
                level.setTileFlags(cellX, cellY, 6);
                return;
            case 5:
                // Kinds with kindFlags 1 also flag the mirrored row maxRow + rowBase - cellY,
                // which maps rowBase to maxRow and back.
                if (Bullet.kindFlags[subtype] == 1) {
                    level.setTileFlags(cellX, cellY, 10);
                    level.setTileFlags(cellX, Projection.maxRow + Projection.rowBase - cellY, 10);
                    return;
                }
                if (subtype == 11) {
                    level.setTileFlags(cellX, cellY, 10);
                }
                break;
            default:
                break;
        }
    }

    // Per-frame update for all entity types
    public void tick(int dt) {
        // Main type/subtype dispatch: combined value = type*256 | subtype
        switch (type << 8 | subtype) {
            // Once phase is nonzero, this check runs every tick; when findActor returns null for
            // the area around the cell, tile bits are set again and phase returns to 0.
            case 4:
            case 5:
                if (phase != 0) {
                    if (GameData.findActor(GameData.actors, -1, -1, cellX, cellY, 3, 3, null) == null) {
                        level.setTileBit(cellX, cellY, 0, true);
                        level.setTileBit(cellX, cellY, 1, true);
                        level.setTileBit(cellX, cellY, 3, true);
                        level.setTileBit(cellX + 1, cellY, 0, true);
                        phase = 0;
                    }
                }
                break;
            case 14:
                // The timer is reset to 0 rather than reduced by 50, so any overshoot is dropped;
                // phase then steps 0, 1, 2, 3, 0, and render adds it to the base image number.
                timer = timer + dt;
                if (timer > 50) {
                    phase = (byte) (++phase % 4);
                    timer = 0;
                }
                break;
            case 512:
            case 513:
            case 514:
            case 515:
            case 516:
            case 517:
            case 518:
            case 519:
            case 520:
            case 521:
                // Same timing for type 2 subtypes 0-9; phase runs 0-7, and render swaps in
                // imageOpen only at phase 0, i.e. one step in eight.
                timer = timer + dt;
                if (timer > 50) {
                    // 8-phase animation
                    phase = (byte) (++phase & 7);
                    timer = 0;
                }
                break;
            case 772:
                timer = timer + dt;
                if (timer > 50) {
                    // render uses phase as an x offset and direction as a y offset, so these picks
                    // jitter the drawn image.
                    direction = (byte) (GameData.random(2) - 1);
                    phase = (byte) (GameData.random(2) - 1);
                    timer = 0;
                }
                break;
            case 774:
                timer = timer + dt;
                // Waits phase << 7 units, so phase 3 waits until timer reaches 384. With phase 0,
                // as before the first toggle, the test passes at once. direction then flips
                // between 0 and 1, and render skips drawing while it is 0.
                if (timer >= phase << 7) {
                    direction = (byte) (1 - direction);
                    phase = (byte) (1 + GameData.random(20));
                    timer = 0;
                }
                break;
            case 1027:
            case 1028:
            case 1029:
                // Random red tint, used as the line colour when drawn
                {
                    // Red is full, and green and blue both take the same random shade, so the
                    // colour changes every tick.
                    int shade = GameData.random(170);
                    timer = 0xff0000 | shade << 8 | shade;
                }
                break;
            default:
                break;
        }
    }

    // Draw cached image centered on this object's pixel position
    private void drawImage(Graphics g, Image img, int dx, int dy) {
        // render passes -ox and -oy plus offsets, so negating them gives screenX and screenY the
        // origin minus the sprite offsets, and HCENTER | BOTTOM places the image's bottom centre
        // at that point.
        g.drawImage(img, Projection.screenX(-dx, pixelX >> 8), Projection.screenY(-dy, pixelY >> 8), Graphics.HCENTER | Graphics.BOTTOM);
    }

    // Render object: compute images, frame index, draw offset
    public void render(Graphics g, int ox, int oy) {
        Image img;
        int xOffset;
        int yOffset;
        // The clip is saved because kinds 0 and 1 narrow it and restore it at the end; the early
        // returns below belong to other kinds, so they never leave a narrowed clip.
        int oldClipX = g.getClipX(), oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();

        if ((type << 8 | subtype) == 0 || (type << 8 | subtype) == 1) {
            // One tile wide and two tall, with its bottom at the screen y of row cellY + 1, so the
            // sliding images of these kinds are cut at the cell edges.
            g.setClip(Projection.screenX(ox, cellX * Projection.tileSize),
                    Projection.screenYOfRow(oy, cellY + 1) - (Projection.tileSize << 1), Projection.tileSize, Projection.tileSize << 1);
        }

        // Draw each image listed for this type and subtype
        for (int ii = 0; ii < frameIndices[type][subtype].length; ++ii) {
            // Each entry is an image number; spriteOffsets holds its x at number * 2 and its y at
            // number * 2 + 1.
            img = GameData.images[frameIndices[type][subtype][ii]];
            xOffset = yOffset = 0;

            // Special cases modifying img / offsets
            switch (type << 8 | subtype) {
                case 0:
                case 1: {
                    // Math.min(1, 2ii - 1) gives -1 for the first image and 1 for the rest, so
                    // they slide apart: with a tile size of 16 and timer 512 each moves 8 pixels,
                    // and timer 1024 moves them a full tile.
                    xOffset = Math.min(1, (ii << 1) - 1) * (timer * Projection.tileSize >> 10);
                    break;
                }
                case 2:
                {
                    // The alert image is used when this object is on maxRow while the player is on
                    // rowBase in column cellX or cellX + 1.
                    if (cellY == Projection.maxRow && GameData.player.cellY == Projection.rowBase && (cellX == GameData.player.cellX || cellX == GameData.player.cellX - 1)) {
                        img = GameData.imageAlert;
                    }
                    break;
                }
                case 3:
                {
                    // This writes into the shared static table, so every type 0 subtype 3 object
                    // sees the change; it is rewritten before each use, so each draw reads the
                    // value it just set.
                    if (ii == 1) {
                        if (GameData.playerState == 1 || GameData.playerState == 3) {
                            frameIndices[type][subtype][ii] = 43;
                        } else {
                            frameIndices[type][subtype][ii] = 42;
                        }
                        img = GameData.images[frameIndices[type][subtype][ii]];
                    }
                    break;
                }
                case 4:
                case 5:
                {
                    if (ii == 0) {
                        // Highlight uses the alert test, plus the case of the player on the same
                        // row one column to the right.
                        if ((cellY == Projection.maxRow && GameData.player.cellY == Projection.rowBase && (cellX == GameData.player.cellX || cellX == GameData.player.cellX - 1)) || (cellY == GameData.player.cellY && GameData.player.cellX == cellX + 1)) {
                            img = GameData.imageHighlight;
                        }
                    } else if (ii == 1) {
                        // Image 7 when phase is 0, otherwise 8; this also rewrites the shared
                        // table entry.
                        frameIndices[type][subtype][ii] = (byte) (phase == 0 ? 7 : 8);
                        img = GameData.images[frameIndices[type][subtype][ii]];
                        // mirrored draw
                        if (phase == -1) {
                            // Phase -1 draws the image mirrored (TRANS_MIRROR) from the
                            // cell's left edge plus half a tile minus the image width, then clears
                            // img so the normal draw below is skipped.
                            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, Projection.screenX(ox, cellX * Projection.tileSize) + spriteOffsets[frameIndices[type][subtype][ii] << 1] + (Projection.tileSize >> 1) - img.getWidth() + 2, Projection.screenYOfRow(oy, cellY + 1) + spriteOffsets[(frameIndices[type][subtype][ii] << 1) + 1], Graphics.HCENTER | Graphics.BOTTOM);
                            img = null;
                        }
                    } else if (ii == 2) {
                        frameIndices[type][subtype][ii] = (byte) (phase == 0 ? 25 : 26);
                        img = GameData.images[frameIndices[type][subtype][ii]];
                        // mirrored draw
                        if (phase == -1) {
                            // Same mirrored draw for the third image, moved a further arrowOffsetX
                            // pixels left.
                            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, Projection.screenX(ox, cellX * Projection.tileSize) + spriteOffsets[frameIndices[type][subtype][ii] << 1] + (Projection.tileSize >> 1) - img.getWidth() + 2 - arrowOffsetX, Projection.screenYOfRow(oy, cellY + 1) + spriteOffsets[(frameIndices[type][subtype][ii] << 1) + 1], Graphics.HCENTER | Graphics.BOTTOM);
                            img = null;
                        }
                    }
                    break;
                }
                case 9:
                {
                    // Both tests reduce to the player being in column cellX or cellX - 1, either
                    // on rowBase with this object on maxRow or on this object's own row.
                    if ((cellY == Projection.maxRow && GameData.player.cellY == Projection.rowBase && ((cellX - 1 == GameData.player.cellX) || cellX - 1 == GameData.player.cellX - 1)) || (cellY == GameData.player.cellY && (GameData.player.cellX == cellX || GameData.player.cellX == cellX - 1))) {
                        img = GameData.imageNearby;
                    }
                    break;
                }
                case 10: {
                    if (ii == 1) {
                        // For the second entry a face from faceImages, chosen by level.offsetX, is
                        // drawn at scale 1 and centred on the cell instead of the table image.
                        ImageDrawer.setScale((byte) 1);
                        ImageDrawer.drawImage(g, GameData.faceImages[level.offsetX], Projection.screenX(ox, cellX * Projection.tileSize + (Projection.tileSize >> 1)), Projection.screenYOfRow(oy, cellY) + (Projection.tileSize + ImageDrawer.getScale() >> 1), Graphics.HCENTER | Graphics.BOTTOM);
                        img = null;
                    }
                    break;
                }
                case 11:
                case 1024:
                case 1025:
                case 1026:
                {
                    if (ii == 1) {
                        // The second entry hands drawing to level.drawLinks and returns, so
                        // entries after it are never drawn; these kinds never narrowed the clip.
                        level.drawLinks(g, ox, oy, this, type << 8 | subtype);
                        return;
                    }
                    break;
                }
                case 14:
                    // Base image number plus the 0-3 phase from tick.
                    img = GameData.images[frameIndices[type][subtype][ii] + phase];
                    break;
                case 512:
                case 513:
                case 514:
                case 515:
                case 516:
                case 517:
                case 518:
                case 519:
                case 520:
                case 521:
                {
                    if (phase == 0) {
                        img = GameData.imageOpen;
                    }
                    break;
                }
                // Drawn only while direction is nonzero, then shares baseOffsetX with case 768
                // through fall-through.
                case 774:
                    if (direction == 0) { // hidden while blinking
                        return;
                    }
                    // falls through
                case 768:
                    xOffset = baseOffsetX;
                    break;
                case 772:
                    // Jitter from tick: phase shifts x and direction shifts y.
                    xOffset = phase;
                    yOffset = direction;
                    break;
                case 1027:
                case 1028:
                case 1029:
                    if (ii == 1) {
                        // timer holds the colour picked in tick, not a time.
                        g.setColor(timer);
                        g.drawLine(Projection.screenX(ox, pixelX >> 8) + lineX1Offset, Projection.screenY(oy, pixelY >> 8) + lineY1Offset, Projection.screenX(ox, pixelX >> 8) + lineX2Offset, Projection.screenY(oy, pixelY >> 8) + lineY2Offset);
                        img = null;
                    }
                    break;
                default:
                    break;
            }

            // Draw if image remains
            if (img != null) {
                // xOffset and yOffset add to the table offsets, so a positive xOffset moves the
                // anchor the same way as a positive spriteOffsets x.
                drawImage(g, img, -ox + spriteOffsets[frameIndices[type][subtype][ii] << 1] + xOffset, -oy + spriteOffsets[(frameIndices[type][subtype][ii] << 1) + 1] + yOffset);
            }
        }

        // Restores the clip saved above, undoing the narrow box set for kinds 0 and 1.
        if ((type << 8 | subtype) == 0 || (type << 8 | subtype) == 1) {
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    // Refresh draw-order key from the row, x position and per-type offset
    public final void updateDepth() {
        // Rows count from the bottom of the map, each worth tileSize << 8, with the whole-pixel x
        // added on top. With 10 map rows, tile size 16, cellY 3 and pixel x 56, the key is (6 * 16
        // << 8) + 56 = 24632 before the depthOffsets entry. Objects lower on the map get smaller
        // keys, and the offsets can shift a kind by whole rows.
        depthKey = ((Projection.mapRows - 1 - cellY) * Projection.tileSize << 8) + (pixelX >> 8) + depthOffsets[type][subtype];
    }
}
