import org.microemu.app.Headless;

/**
 * Starts the game once per test run as the phone does (MicroEmulator headless, memory RMS), then
 * stops its loop so that tests drive GameState's own tick with key presses.
 */
final class Phone
{
    static GameState game;

    static synchronized GameState start() throws Exception
    {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad", "GameMidlet"});
            // Waits up to 5 s (100 x 50 ms) for the MIDlet to create its GameState.
            for (int i = 0; i < 100 && GameState.getInstance() == null; i++) {
                Thread.sleep(50);
            }
            game = GameState.getInstance();
            // The game's own loop is stopped so that only the tests tick. The sleep gives the loop
            // time to end.
            game.running = false;
            Thread.sleep(200);
        }
        // Every test starts in state 1 with the music off, whatever the last test left.
        game.musicFlags[0] = 0;
        game.setState(1);
        return game;
    }

    /** Presses and releases a key over one tick. */
    static void press(GameState game, int keyCode)
    {
        game.keyPressed(keyCode);
        // One tick between press and release, so the game sees the key held.
        game.tick();
        game.keyReleased(keyCode);
    }

    static void ticks(GameState game, int n)
    {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }
}
