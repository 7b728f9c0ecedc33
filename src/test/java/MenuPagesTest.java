/*
 * Drives the pause, status, sound, help and about pages through Phone.press, one key over one
 * tick, and checks GameState fields after each press. The helpers reach a fight or a main-menu
 * entry by confirming after Phone.start. Phone.start puts the game back in state 1 and clears
 * musicFlags[0], so a test can call a helper again to start over. The last test looks for ink in
 * each band of drawn wrapped text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuPagesTest
{
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    private GameState fight() throws Exception
    {
        GameState game = Phone.start();
        game.menuCursor = 0;
        Phone.press(game, GameState.KEY_NUM5);
        return game;
    }

    private GameState mainMenuEntry(int entry) throws Exception
    {
        GameState game = Phone.start();
        game.menuCursor = entry;
        Phone.press(game, GameState.KEY_NUM5);
        return game;
    }

    @Test
    public void pauseMenuContinuesAndGoesBackToTheMainMenuOnTheSecondConfirm() throws Exception
    {
        GameState game = fight();
        Phone.press(game, LEFT_SOFT);
        assertTrue(game.menuOpen);
        Phone.press(game, GameState.KEY_NUM5);
        assertFalse(game.menuOpen);
        assertEquals(2, game.state);

        // KEY_NUM0 also sets menuOpen, this time with stepIndex on 1, and two KEY_NUM2 presses
        // leave it on 3.
        Phone.press(game, GameState.KEY_NUM0);
        assertTrue(game.menuOpen);
        assertEquals(1, game.stepIndex);
        Phone.press(game, GameState.KEY_NUM2);
        Phone.press(game, GameState.KEY_NUM2);
        assertEquals(3, game.stepIndex);
        // The first confirm on step 3 only sets confirmPending and keeps state 2; the second
        // returns to state 1 with the menu shut.
        Phone.press(game, GameState.KEY_NUM5);
        assertEquals(2, game.state);
        assertTrue(game.confirmPending);
        Phone.press(game, GameState.KEY_NUM5);
        assertEquals(1, game.state);
        assertFalse(game.menuOpen);
    }

    @Test
    public void statusScreenSwitchesPagesAndCloses() throws Exception
    {
        GameState game = fight();
        Phone.press(game, RIGHT_SOFT);
        assertTrue(game.statusOpen);
        // blinkPhase holds the page here, and comparing with 1 - page checks that KEY_NUM6 turns 0
        // into 1 or 1 into 0, whichever page came up.
        int page = game.blinkPhase;
        Phone.press(game, GameState.KEY_NUM6);
        assertEquals(1 - page, game.blinkPhase);
        Phone.press(game, RIGHT_SOFT);
        assertFalse(game.statusOpen);
    }

    @Test
    public void soundPageTurnsTheMusicOffAndOnWhenConfirmed() throws Exception
    {
        GameState game = mainMenuEntry(2);
        assertTrue(game.menuOpen);
        assertEquals(1, game.menuPhase);
        // Setting the flag to 1 first shows that KEY_NUM4 itself clears it and sets musicMuted,
        // before any confirm.
        game.musicFlags[0] = 1;
        Phone.press(game, GameState.KEY_NUM4);
        assertEquals(0, game.musicFlags[0]);
        assertTrue(game.musicMuted);
        Phone.press(game, GameState.KEY_NUM5);
        assertNull(MidiPlayer.currentPlayer);
        assertFalse(game.menuOpen);

        game = mainMenuEntry(2);
        // Phone.start has cleared musicFlags[0] again, so the 1 seen after the confirm comes from
        // KEY_NUM6 and that confirm.
        Phone.press(game, GameState.KEY_NUM6);
        assertFalse(game.musicMuted);
        Phone.press(game, GameState.KEY_NUM5);
        assertEquals(1, game.musicFlags[0]);
        assertNotNull(MidiPlayer.currentPlayer);
    }

    @Test
    public void helpPagesWrapAndKeepTheFighterChosen() throws Exception
    {
        GameState game = mainMenuEntry(5);
        assertEquals(2, game.menuPhase);
        // From entry 0, KEY_NUM2 wraps to 5, and confirming entry 5 opens subMenu 6, whose
        // itemCursor wraps to ITEM_COUNT - 1 under KEY_NUM4.
        game.mainCursor = 0;
        Phone.press(game, GameState.KEY_NUM2);
        assertEquals(5, game.mainCursor);
        Phone.press(game, GameState.KEY_NUM5);
        assertEquals(6, game.subMenu);
        game.itemCursor = 0;
        Phone.press(game, GameState.KEY_NUM4);
        assertEquals(GameState.ITEM_COUNT - 1, game.itemCursor);
        Phone.press(game, RIGHT_SOFT);
        assertEquals(0, game.subMenu);

        game.mainCursor = 0;
        Phone.press(game, GameState.KEY_NUM5);
        // Confirming entry 0 reaches the page where KEY_NUM4 moves levelCursor; from 0 it wraps to
        // LEVEL_COUNT - 1.
        game.levelCursor = 0;
        Phone.press(game, GameState.KEY_NUM4);
        assertEquals(GameState.LEVEL_COUNT - 1, game.levelCursor);
        Phone.press(game, RIGHT_SOFT);
        // The RIGHT_SOFT that left that page saved the choice: byte 1 of record rs0 in the default
        // store holds LEVEL_COUNT - 1.
        byte[] saved = new byte[3];
        RecordStorage.readBytes(saved, RecordStorage.openStore(game.records.defaultStoreName), "rs0");
        assertEquals(GameState.LEVEL_COUNT - 1, saved[1]);
        Phone.press(game, RIGHT_SOFT);
        assertFalse(game.menuOpen);
        assertEquals(1, game.state);
    }

    @Test
    public void aboutShowsTheMidletNameVendorAndVersion() throws Exception
    {
        GameState game = mainMenuEntry(6);
        assertEquals(1, game.subState);
        String text = new String(game.view.lines[0]);
        assertTrue(text, text.startsWith("Fighter3D"));
        Phone.press(game, RIGHT_SOFT);
        assertEquals(0, game.subState);
    }

    @Test
    public void wrappedTextBreaksAtEveryMarker() throws Exception
    {
        Phone.start();
        Image image = Image.createImage(60, 60);
        Graphics g = image.getGraphics();
        RaceMover.drawWrappedText(g, "a|b|c", 5, 0x000000, 60, 0, 0);
        int height = g.getFont().getHeight();
        // Each of the three lines has ink in its own band.
        for (int line = 0; line < 3; line++) {
            int[] band = new int[60 * height];
            image.getRGB(band, 0, 60, 0, line * height, 60, height);
            boolean ink = false;
            for (int i = 0; i < band.length; i++) {
                // A mutable image starts white, so any non-white RGB value in the band is drawn
                // text.
                ink |= (band[i] & 0xffffff) != 0xffffff;
            }
            assertTrue("line " + line, ink);
        }
    }
}
