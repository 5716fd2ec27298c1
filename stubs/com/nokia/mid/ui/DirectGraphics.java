// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project: only the members the game uses.
// The Nokia API declares DirectGraphics as an interface; here it is a class, which is all the callers need.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Nokia's extra drawing calls, done with MIDP 2 calls on the wrapped Graphics. */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_180 = 180;

    private final Graphics g;

    /** The last fill image, reused while fills repeat with the same colour and size. */
    private static Image fill;
    private static int fillColor;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image flipped or turned: 0 plain, 8192 flipped left-right, 16384 flipped
     * upside down, 180 (the only other value used) turned half round. The anchor places the image as it shows after the change.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        int transform;
        switch (manipulation) {
            case 0:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                break;
            case FLIP_HORIZONTAL:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                break;
            default: // ROTATE_180
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills the polygon with the ARGB colour blended by its alpha. Every caller passes an
     * axis-aligned rectangle, so the polygon's bounding box is what gets filled.
     * MicroEmulator 2.0.4's drawRGB copies pixels into the screen without blending them, so the
     * fill is an image made with createRGBImage (which keeps the alpha) and drawn with drawImage.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            int px = xPoints[xOffset + i];
            int py = yPoints[yOffset + i];
            left = Math.min(left, px);
            right = Math.max(right, px);
            top = Math.min(top, py);
            bottom = Math.max(bottom, py);
        }
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        if (fill == null || fillColor != argbColor || fill.getWidth() != width || fill.getHeight() != height) {
            int[] rgb = new int[width * height];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = argbColor;
            }
            fill = Image.createRGBImage(rgb, width, height, true);
            fillColor = argbColor;
        }
        g.drawImage(fill, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads pixels of the screen as 4444 ARGB shorts, the only format used (4 bits each of alpha,
     * red, green, blue).
     * The screen Graphics that MicroEmulator passes to paint implements
     * org.microemu.device.DisplayGraphics, whose getImage() is the screen. That interface is
     * reached by reflection: MicroEmulator's MIDlet class loader loads its own copy of it, which
     * the screen Graphics does not implement. The area is clipped to the screen; pixels outside
     * it are left as they were.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        Image screen;
        try {
            screen = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a screen Graphics: " + e);
        }
        int sx = x + g.getTranslateX();
        int sy = y + g.getTranslateY();
        int x0 = Math.max(sx, 0);
        int y0 = Math.max(sy, 0);
        int x1 = Math.min(sx + width, screen.getWidth());
        int y1 = Math.min(sy + height, screen.getHeight());
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int w = x1 - x0;
        int[] rgb = new int[w];
        for (int row = y0; row < y1; row++) {
            screen.getRGB(rgb, 0, w, x0, row, w, 1);
            int at = offset + (row - sy) * scanlength + (x0 - sx);
            for (int i = 0; i < w; i++) {
                int c = rgb[i];
                pixels[at + i] = (short) ((c >>> 16 & 0xF000) | (c >>> 12 & 0x0F00) | (c >>> 8 & 0x00F0) | (c >>> 4 & 0x000F));
            }
        }
    }
}
