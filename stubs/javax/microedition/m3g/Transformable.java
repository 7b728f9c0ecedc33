// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

public class Transformable extends Object3D {
    final Transform transform = new Transform();

    public void getTransform(Transform out) {
        out.set(transform);
    }

    public void setTransform(Transform t) {
        transform.set(t == null ? new Transform() : t);
    }

    void copyTo(Object3D copy) {
        ((Transformable) copy).transform.set(transform);
    }
}
