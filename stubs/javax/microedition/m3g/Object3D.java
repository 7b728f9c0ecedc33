// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

import java.util.Vector;

/** Keeps its user ID and the objects it holds, so find and duplicate work on loaded scenes. */
public class Object3D {
    private int userID;
    Vector children = new Vector();

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Object3D find(int id) {
        if (userID == id) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Object3D found = ((Object3D) children.elementAt(i)).find(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Copies this object and, deeply, the objects it holds. */
    public Object3D duplicate() {
        try {
            // Types without a no-argument constructor, like Texture2D, throw here, whereas M3G
            // copies them.
            Object3D copy = (Object3D) getClass().newInstance();
            copy.userID = userID;
            copyTo(copy);
            for (int i = 0; i < children.size(); i++) {
                copy.adopt(((Object3D) children.elementAt(i)).duplicate());
            }
            return copy;
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    void copyTo(Object3D copy) {
    }

    void adopt(Object3D child) {
        children.addElement(child);
    }

    public int animate(int time) {
        return 0;
    }
}
