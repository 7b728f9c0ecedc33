// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    /**
     * These start at 0 and false, unlike M3G, whose defaults are REPLACE blending with depth test
     * and all writes on.
     */
    private int blending;
    private boolean colorWrite;
    private boolean alphaWrite;
    private boolean depthTest;
    private boolean depthWrite;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWrite = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
