// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

/** Keeps its parent, so getTransformTo can compose the transforms up to an ancestor. */
public class Node extends Transformable {
    Node parent;
    private boolean renderingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    void adopt(Object3D child) {
        super.adopt(child);
        if (child instanceof Node) {
            ((Node) child).parent = this;
        }
    }

    /** Gives the transform from this node to target, which must be this node or an ancestor. */
    public boolean getTransformTo(Node target, Transform out) {
        Transform result = new Transform();
        for (Node n = this; n != target; n = n.parent) {
            // A target that is not an ancestor gives false; M3G also reaches non-ancestors.
            if (n == null) {
                return false;
            }
            Transform t = new Transform();
            t.set(n.transform);
            t.postMultiply(result);
            result = t;
        }
        out.set(result);
        return true;
    }
}
