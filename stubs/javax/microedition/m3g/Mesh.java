// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

public class Mesh extends Node {
    /**
     * Always two slots; M3G has one per submesh.
     */
    private Appearance[] appearances = new Appearance[2];

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Mesh) copy).appearances = (Appearance[]) appearances.clone();
    }
}
