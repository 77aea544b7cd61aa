/*
 * Tests for the start-up path: resource loading and the loading bar, options read from the
 * GameOptions record or set to defaults, menu toggles for sound and rotation, key masks for each
 * display mode, soft and number keys, pause and resume, text wrapping and loading, and the
 * packed-image decoder. Most tests first reach the menu through Play.menu. Tests that rotate the
 * display set mode 0 again before they return. packed builds a one-row image for ImageUnpacker,
 * and pixels reads its two colours back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StartTest {
    /**
     * Reads GameData's menuMusic field through Play.get.
     */
    private static Player menuMusic() throws Exception {
        return (Player) Play.get(GameData.class, "menuMusic");
    }

    @Test
    public void loadsEverythingThenShowsTheMenu() throws Exception {
        Play.menu();
        assertEquals("Start", GameEngine.texts[2]);
        assertEquals(68, GameEngine.images.length);
        assertNotNull(GameData.faceImages[5]);
        assertNotNull(GameData.dialogSound);
        // At least 96 loads were counted, so the 48 set below is half of that.
        assertTrue(GameEngine.loadCount >= 96);
        // Slot 1 holds tile 49 followed by two empty entries of -1.
        assertArrayEquals(new byte[]{49, -1, -1}, Play.game().getSlotTiles(1));
        assertEquals(Player.STARTED, menuMusic().getState());
    }

    @Test
    public void theLoadingScreenShowsTheProgressAndTicks() throws Exception {
        Play.menu();
        // The real count is saved and put back after the loading screen is drawn with a fake
        // count.
        int count = GameEngine.loadCount, frame = GameEngine.frameCounter;
        // One tick in state 0 advances frameCounter by exactly one.
        Play.game().tickState((byte) 0);
        assertEquals(frame + 1, GameEngine.frameCounter);
        GameEngine.loadCount = 48;
        Image screen = Image.createImage(GameEngine.canvasWidth, GameEngine.canvasHeight);
        Play.game().drawState(screen.getGraphics(), (byte) 0);
        GameEngine.loadCount = count;
        // Half of the loads: the bar is filled up to the middle of the screen.
        int[] rgb = new int[2];
        // The bar row lies 8 pixels below the vertical centre; with a height of 320 that is y =
        // 168.
        int mid = GameEngine.canvasWidth >> 1, y = (GameEngine.canvasHeight >> 1) + 8;
        // getRGB copies a 2-by-1 block, and only its first pixel is checked.
        screen.getRGB(rgb, 0, 2, mid - 3, y, 2, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        screen.getRGB(rgb, 0, 2, mid + 3, y, 2, 1);
        assertEquals(0, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void optionsComeFromTheRecordOrDefaults() throws Exception {
        Play.menu();
        // Index 1 is sound and index 2 is the display mode; mode 2 turns the screen, so
        // canvasWidth takes the screen's height.
        GameEngine.writeRecord("GameOptions", new byte[]{0, 0, 2});
        // Setting nextState back to 0 runs loading again, which reads the record afresh.
        GameEngine.nextState = 0;
        Play.waitFor(1);
        assertEquals(0, GameEngine.options[1]);
        assertEquals(Play.game().getHeight(), GameEngine.canvasWidth);
        // With no record, options fall back to {0, 1, 0}: sound on and no rotation.
        RecordStore.deleteRecordStore("GameOptions");
        GameEngine.nextState = 0;
        Play.waitFor(1);
        assertArrayEquals(new byte[]{0, 1, 0}, GameEngine.options);
        assertEquals(Play.game().getWidth(), GameEngine.canvasWidth);
    }

    @Test
    public void soundOnOffFromTheMenuIsKept() throws Exception {
        Play.menu();
        // Down selects Sound, and each fire toggles it and writes the record.
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(0, GameEngine.readRecord("GameOptions")[1]);
        assertFalse(menuMusic().getState() == Player.STARTED);
        Play.press(Play.FIRE);
        assertEquals(1, GameEngine.readRecord("GameOptions")[1]);
        assertEquals(Player.STARTED, menuMusic().getState());
    }

    @Test
    public void rotateTurnsThePictureAndTheKeys() throws Exception {
        Play.menu();
        // Two downs reach Rotate; fire stores mode 1 and turns the canvas.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(1, GameEngine.readRecord("GameOptions")[2]);
        assertEquals(Play.game().getHeight(), GameEngine.canvasWidth);
        // Turned a quarter, the right arrow is up: it moves the selection from Rotate to Sound.
        Play.press(Play.RIGHT);
        assertEquals(new Integer(1), Play.get(GameData.class, "menuItem"));
        GameEngine.setDisplayMode((byte) 0);
    }

    @Test
    public void keyMasksFollowEachDisplayMode() {
        // up, left, right, down arrows per mode; number keys 2, 4, 6, 8 add bits 18, 20, 22, 24.
        long[][] arrows = {{2, 4, 32, 64}, {32, 2, 64, 4}, {4, 64, 2, 32}};
        for (byte mode = 0; mode < 3; mode++) {
            GameEngine.setDisplayMode(mode);
            long[] rotated = {GameEngine.upMaskRotated, GameEngine.leftMaskRotated, GameEngine.rightMaskRotated, GameEngine.downMaskRotated};
            for (int i = 0; i < 4; i++) {
                // The low 16 bits carry the arrow bits, which move to other directions in each
                // mode.
                assertEquals(arrows[mode][i], rotated[i] & 0xFFFF);
            }
            // Number key 2, bit 18, goes to the up mask in mode 0, the left mask in mode 1 and the
            // right mask in mode 2.
            assertEquals(0x40000L, rotated[mode == 0 ? 0 : mode == 1 ? 1 : 2] & 0xFFFF0000L);
        }
        GameEngine.setDisplayMode((byte) 0);
    }

    @Test
    public void softKeysAndNumberKeysSetTheirBits() throws Exception {
        Play.menu();
        Play.hold(true);
        GameEngine.heldKeys = GameEngine.pressedKeys = 0;
        // Soft keys -6 and -7 set only the press bits 29 and 30, 0x60000000, and leave heldKeys at
        // zero.
        Play.game().keyPressed(-6);
        Play.game().keyPressed(-7);
        assertEquals(0x60000000L, GameEngine.pressedKeys);
        assertEquals(0, GameEngine.heldKeys);
        // '5' sets held bit 21 while it is down, and releasing it clears that bit.
        Play.game().keyPressed('5');
        assertEquals(0x200000L, GameEngine.heldKeys);
        Play.game().keyReleased('5');
        assertEquals(0, GameEngine.heldKeys);
        GameEngine.pressedKeys = 0;
        Play.hold(false);
    }

    @Test
    public void pauseStopsMusicAndResumeRestoresScreenAndMusic() throws Exception {
        Play.menu();
        // Hiding the canvas stops the menu music.
        Play.game().hideNotify();
        assertFalse(menuMusic().getState() == Player.STARTED);
        GameEngine.repaintNeeded = false;
        // heldKeys is set beforehand so that the test can see the resume clear it.
        GameEngine.heldKeys = 4;
        // Restored, the emulator starts the MIDlet again.
        GameEngine.app.startApp();
        assertTrue(GameEngine.repaintNeeded);
        assertEquals(0, GameEngine.heldKeys);
        // The music state is checked only after 300 ms.
        GameEngine.sleep(300);
        assertEquals(Player.STARTED, menuMusic().getState());
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines() {
        Vector lines = new Vector();
        // The width fits "aaa bbb", so "ccc" wraps onto a second line.
        GameEngine.wrapText("aaa bbb ccc", lines, GameEngine.font.stringWidth("aaa bbb"));
        assertEquals("[aaa bbb, ccc]", lines.toString());
        // The same Vector is reused, and each result holds only the new lines, so every call
        // starts from an empty vector.
        GameEngine.wrapText("aaa\nbbb", lines, 1000);
        assertEquals("[aaa, bbb]", lines.toString());
        // A word wider than the limit is kept whole on its own line.
        GameEngine.wrapText("longlonglong x", lines, GameEngine.font.stringWidth("long"));
        assertEquals("[longlonglong, x]", lines.toString());
    }

    @Test
    public void loadTextsReadsEntriesFromAnOffset() {
        assertArrayEquals(new String[]{"Start", "Sound: on"}, GameEngine.loadTexts(0, 2, 2));
        int count = GameEngine.loadCount;
        // A missing entry yields null but still counts as one load.
        assertNull(GameEngine.loadTexts(99, 0, 1)[0]);
        assertEquals(count + 1, GameEngine.loadCount);
    }

    private static byte[] packed(int[] indices) throws Exception {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        // Each row starts with filter byte 0, followed by one palette index per pixel.
        rows.write(0);
        for (int i = 0; i < indices.length; i++) {
            rows.write(indices[i]);
        }
        // A 100-byte buffer is enough for the deflated form of one short row.
        Deflater d = new Deflater();
        d.setInput(rows.toByteArray());
        d.finish();
        byte[] z = new byte[100];
        int n = d.deflate(z);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The header is four bytes, then the shorts 1, the pixel count and 1, then the compressed
        // length as an int before the data.
        data.write(new byte[]{0, 0, 0, 8});
        data.writeShort(1);
        data.writeShort(indices.length);
        data.writeShort(1);
        data.writeInt(n);
        data.write(z, 0, n);
        return out.toByteArray();
    }

    private static int[] pixels(byte[] palette) throws Exception {
        // The image is one row with indices 0 and 1, and its two ARGB pixels come back.
        Image img = ImageUnpacker.createImages(palette, packed(new int[]{0, 1}))[0];
        int[] rgb = new int[2];
        img.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        return rgb;
    }

    @Test
    public void packedImagesInEveryPaletteLayout() throws Exception {
        // 0: RGB entries; 1: transparent index, then RGB entries; 2: RGBA entries.
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF00FF00}, pixels(new byte[]{0, 0, 0, -1, 0, 0, 0, -1, 0}));
        // With layout 1 the first byte marks index 0 as transparent, so the first pixel has alpha
        // 0.
        assertEquals(0, pixels(new byte[]{0, 0, 1, 0, -1, 0, 0, 0, -1, 0})[0] >>> 24);
        // In layout 2 each entry ends with alpha; -128 becomes 0x80 on the second pixel.
        assertArrayEquals(new int[]{0xFFFF0000, 0x8000FF00}, pixels(new byte[]{0, 0, 2, -1, 0, 0, -1, 0, -1, 0, -128}));
    }
}
