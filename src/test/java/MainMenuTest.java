/*
 * Checks that Phone.start leaves state 1 and sub-state 0 with nine menu labels, that KEY_NUM2 from
 * entry 0 wraps to 8, and that two KEY_NUM8 presses from 8 pass 0 to reach 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void startsOnTheMainMenuWhoseCursorWraps() throws Exception
    {
        GameState game = Phone.start();
        assertEquals(1, game.state);
        assertEquals(0, game.subState);
        assertEquals(9, GameData.menuLabels.length);
        game.menuCursor = 0;
        Phone.press(game, GameState.KEY_NUM2);
        assertEquals(8, game.menuCursor);
        Phone.press(game, GameState.KEY_NUM8);
        Phone.press(game, GameState.KEY_NUM8);
        assertEquals(1, game.menuCursor);
    }
}
