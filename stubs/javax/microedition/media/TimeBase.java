// Stand-in for JSR-135's javax.microedition.media.TimeBase, which MicroEmulator's MIDP 2.0 media
// subset lacks and no package serves; MidiPlayer names it, nothing calls it.
package javax.microedition.media;

/**
 * No getTime here, unlike JSR-135.
 */
public interface TimeBase {
}
