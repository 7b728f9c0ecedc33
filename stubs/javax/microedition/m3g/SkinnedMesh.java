// Stand-in for JSR-184 (M3G), which no package serves: only what the game calls; no rendering.
package javax.microedition.m3g;

/** Its bone Groups are the objects it holds. */
public class SkinnedMesh extends Mesh {
}
