/*
 * Builds the game canvas on the first start, makes it the current screen and runs its loop on a
 * thread of its own; later starts only resume the music. Pausing pauses the music, and destroying
 * stops the loop, resets the joining side and, when a host thread exists, stops the host.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game canvas and runs its loop. */
public final class GameMidlet extends MIDlet
{
    public GameState game = null;

    protected void startApp()
    {
        if (game == null) {
            game = new GameState(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            MidiPlayer.resumeMusic();
        }
    }

    protected void pauseApp()
    {
        MidiPlayer.pauseMusic();
    }

    protected void destroyApp(boolean unconditional)
    {
        game.running = false;
        game.match.reset();
        if (game.server.thread != null) {
            game.server.stop();
        }
    }

    /** Exit from the main menu. */
    public final void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
