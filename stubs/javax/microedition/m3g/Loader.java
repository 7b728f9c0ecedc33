// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the game's placeholder models: one line per node, "Type userID parentUserID", parent 0 for
 * a root. Types: World, Group, Mesh, SkinnedMesh. Returns the roots.
 */
public class Loader {
    /**
     * Unlike M3G's Loader, which decodes the binary M3G format, this reads the text lines
     * described above from a class-path resource.
     */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        StringBuffer text = new StringBuffer();
        for (int c; (c = in.read()) != -1;) {
            text.append((char) c);
        }
        in.close();
        Hashtable byId = new Hashtable();
        Vector roots = new Vector();
        String[] lines = split(text.toString(), '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] f = split(lines[i].trim(), ' ');
            if (f.length < 3) {
                continue;
            }
            Object3D node = create(f[0]);
            node.setUserID(Integer.parseInt(f[1]));
            byId.put(f[1], node);
            Object3D parent = (Object3D) byId.get(f[2]);
            if (parent == null) {
                roots.addElement(node);
            } else {
                parent.adopt(node);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static Object3D create(String type) throws IOException {
        if (type.equals("World")) {
            return new World();
        } else if (type.equals("Group")) {
            return new Group();
        } else if (type.equals("Mesh")) {
            // A loaded mesh comes with a textured appearance, which the game retextures.
            Mesh mesh = new Mesh();
            Appearance appearance = new Appearance();
            // Each Mesh here gets a blank 1x1 RGBA texture on appearance 0, whatever the file
            // says; a real loader keeps the file's own appearances.
            appearance.setTexture(0, new Texture2D(new Image2D(100, 1, 1)));
            mesh.setAppearance(0, appearance);
            return mesh;
        } else if (type.equals("SkinnedMesh")) {
            return new SkinnedMesh();
        }
        throw new IOException("unknown node " + type);
    }

    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                if (i > start) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
