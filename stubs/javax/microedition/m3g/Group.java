// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

public class Group extends Node {
    public void addChild(Node child) {
        // Moves the child away from its old parent, where M3G throws instead.
        if (child.parent != null) {
            child.parent.children.removeElement(child);
        }
        adopt(child);
    }
}
