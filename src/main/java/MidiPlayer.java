/*
 * Plays MIDI resources through one static Player that all instances share. loadMusic closes any
 * previous player, opens "music/<name>.mid", realizes it, sets the volume through a VolumeControl
 * found among its controls, prefetches it and sets it to loop forever. It doesn't start playback,
 * so start or resumeMusic has to follow. Only start and stop among this class's own Player methods
 * reach the shared player. The others, and its own VolumeControl methods, do nothing and return
 * zero, null, false or "".
 */
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
  implements Player, VolumeControl {
    /**
     * Base names for loadMusic, which adds the "music/" prefix and the ".mid" suffix.
     */
    public static String[] midiFiles = {
        "m_l", "m_x", "m_k", "m_sa", "m_si"};

    /**
     * Static, so every instance controls the same player, and each load replaces it.
     */
    public static Player currentPlayer = null;

    public VolumeControl vc;

    /** The track in midiFiles that the game's player plays. */
    public int index = 0;
    public MidiPlayer() {
    }

    public final void playMusic(String name, int level) {
      // Only loads, so the track stays silent until start or resumeMusic is called.
      loadMusic(name, level);
    }

    public final void loadMusic(String name, int level) {
      InputStream is = null;
      try {
        is = this.getClass().getResourceAsStream("music/" +
            name + ".mid");
        if (MidiPlayer.currentPlayer != null) {
          // The old player is closed before the new one is created. If creation fails,
          // currentPlayer stays null and nothing plays.
          MidiPlayer.currentPlayer.close();
          MidiPlayer.currentPlayer = null;
          System.gc();
        }
        MidiPlayer.currentPlayer = Manager.createPlayer(is, "audio/midi");
        // Controls are read only after realize, because an unrealized Player refuses getControls.
        MidiPlayer.currentPlayer.realize();
        Control[] cs = MidiPlayer.currentPlayer.getControls();
        for (int i = 0; cs != null && i < cs.length; i++) {
          if (cs[i] instanceof VolumeControl) {
            // Keeps the last VolumeControl found. If the player has none, vc keeps its earlier
            // value, or stays null on the first load and the level is left as it is.
            this.vc = (VolumeControl) cs[i];
          }
        }
        if (this.vc != null) {
          this.vc.setLevel(level);
        }
        MidiPlayer.currentPlayer.prefetch();
        // -1 means loop forever. The loop count has to be set while the player is not started, as
        // it is here.
        MidiPlayer.currentPlayer.setLoopCount( -1);
        is.close();
      }
      catch (Exception e) {
        // Failures are only printed, and the caller isn't told.
        System.out.println(e.toString() + " Sound getInstance error");
        try {
          if (is != null) {
            is.close();
          }
        }
        catch (Exception closing) {
        }
      }
    }

    /**
     * Static helpers that act on the shared player and do nothing before the first load.
     */
    public static void resumeMusic() {
      if (MidiPlayer.currentPlayer != null) {
        try {
          MidiPlayer.currentPlayer.start();
        }
        catch (MediaException ex) {
          ex.printStackTrace();
        }
      }
    }

    public static void pauseMusic() {
      if (MidiPlayer.currentPlayer != null) {
        try {
          MidiPlayer.currentPlayer.stop();
        }
        catch (MediaException ex) {
          ex.printStackTrace();
        }
      }
    }

    /**
     * These lifecycle methods don't touch currentPlayer, so closing a MidiPlayer leaves the shared
     * player open.
     */
    public void realize() {}

    public void prefetch() {}

    public void start() {
      if (null != MidiPlayer.currentPlayer) {
        try {
          Control[] cs = MidiPlayer.currentPlayer.getControls();
          for (int i = 0; cs != null && i < cs.length; i++) {
            if (cs[i] instanceof VolumeControl) {
              this.vc = (VolumeControl) cs[i];
            }
          }
          if (this.vc != null) {
            // Sets the volume to 10 on each start, overriding the level passed to loadMusic.
            this.vc.setLevel(10);
          }
          // The loop count can't be set once the player has started.
          MidiPlayer.currentPlayer.setLoopCount( -1);
          currentPlayer.start();
        }
        catch (MediaException ex) {
          ex.printStackTrace();
        }
      }
    }

    public void stop() {
      if (null != MidiPlayer.currentPlayer) {
        try {
          MidiPlayer.currentPlayer.stop();
        }
        catch (MediaException ex) {
          ex.printStackTrace();
        }
      }
    }

    public void deallocate() {}

    public void close() {}

    public void setTimeBase(TimeBase master) {}

    public TimeBase getTimeBase() {
      return null;
    }

    public long setMediaTime(long now) {
      return 0L;
    }

    public long getMediaTime() {
      return 0L;
    }

    public int getState() {
      return 0;
    }

    public long getDuration() {
      return 0L;
    }

    public String getContentType() {
      return "";
    }

    public void setLoopCount(int count) {}

    public void addPlayerListener(PlayerListener playerListener) {}

    public void removePlayerListener(PlayerListener playerListener) {}

    public Control[] getControls() {
      return null;
    }

    public Control getControl(String controlType) {
      return null;
    }

    public void setMute(boolean mute) {}

    public boolean isMuted() {
      return false;
    }

    /**
     * Doesn't reach vc; the volume only changes through loadMusic, start or vc directly.
     */
    public int setLevel(int level) {
      return 0;
    }

    public int getLevel() {
      return 0;
    }

}
