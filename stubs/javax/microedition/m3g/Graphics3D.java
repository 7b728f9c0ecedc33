// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

/** Binds and renders nothing: the renderer is not rebuilt. */
public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target) {
    }

    public void render(World world) {
    }

    public void releaseTarget() {
    }
}
