// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

public class Camera extends Node {
    private float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective = new float[] {fovy, aspectRatio, near, far};
    }
}
