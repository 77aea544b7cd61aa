package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws images enlarged by a whole-number scale (nearest neighbour), for faces in the dialog box
 * and on face signs. Scale 1 draws the image as it is.
 */
public final class ImageDrawer {
    private static byte scale = 1;

    public static void setScale(byte s) {
        scale = s;
    }

    public static byte getScale() {
        return scale;
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        if (scale <= 1) {
            g.drawImage(img, x, y, anchor);
            return;
        }
        int w = img.getWidth(), h = img.getHeight();
        int[] src = new int[w * h];
        int[] dst = new int[w * h * scale * scale];
        img.getRGB(src, 0, w, 0, 0, w, h);
        // Each target pixel reads the source pixel it falls in: target (i, j) takes (i / scale, j / scale).
        for (int j = 0; j < h * scale; j++) {
            for (int i = 0; i < w * scale; i++) {
                dst[j * w * scale + i] = src[(j / scale) * w + i / scale];
            }
        }
        g.drawImage(Image.createRGBImage(dst, w * scale, h * scale, true), x, y, anchor);
    }
}
