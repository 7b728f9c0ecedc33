// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    public static final int FUNC_REPLACE = 228;

    private Image2D image;
    private int blending;

    public Texture2D(Image2D image) {
        // Unlike M3G, there are no null or size checks.
        this.image = image;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
