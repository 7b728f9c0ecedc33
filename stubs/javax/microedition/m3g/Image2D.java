// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** Keeps its format, size and, for set, the pixel bytes. */
public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    private final byte[] pixels;

    public Image2D(int format, Object image) {
        this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
    }

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
        pixels = new byte[width * height * (format == RGBA ? 4 : 3)];
    }

    public void set(int x, int y, int w, int h, byte[] image) {
        // x, y, w and h are ignored and bytes are copied from the start, unlike M3G.
        System.arraycopy(image, 0, pixels, 0, Math.min(image.length, pixels.length));
    }
}
