/*
 * Tests the static HighScores table: how it ranks rows and keeps one row per name, saving and
 * loading through game.records, and the path from a won fight through a name TextBox to a
 * recorded, saved row. Each test starts from an emptied 20-row table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class RecordsTest
{
    private GameState game;

    @Before
    public void emptyTable() throws Exception
    {
        game = Phone.start();
        for (int i = 0; i < 20; i++) {
            HighScores.scores[i] = HighScores.times[i] = HighScores.modes[i] = HighScores.used[i] = 0;
            HighScores.names[i] = HighScores.titles[i] = "空";
        }
    }

    /** The screen shown once the phone has switched to one of the given class. */
    private Object shown(Class type) throws InterruptedException
    {
        // Polls up to 40 times at 50 ms, about two seconds, since the screen may change after the
        // call that asked for it; on timeout the caller's cast or assertSame fails.
        for (int i = 0; i < 40 && !type.isInstance(Display.getDisplay(game.midlet).getCurrent()); i++) {
            Thread.sleep(50);
        }
        return Display.getDisplay(game.midlet).getCurrent();
    }

    @Test
    public void insertRanksByScoreAndTimeAndKeepsOneRowPerName()
    {
        HighScores.insert(100, 10, 1, "ann", "良好", false);
        HighScores.insert(300, 10, 1, "bob", "完胜", false);
        HighScores.insert(50, 10, 1, "cat", "还行", false);
        assertEquals("bob", HighScores.names[0]);
        assertEquals("ann", HighScores.names[1]);
        assertEquals("cat", HighScores.names[2]);
        // The same score ranks on the time.
        HighScores.insert(100, 20, 1, "dan", "良好", false);
        // At the same score of 100, dan's time of 20 beats ann's 10, so the larger time ranks
        // first.
        assertEquals("dan", HighScores.names[1]);

        // Re-inserting ann with 200 moves her row to index 1, between bob's 300 and dan's 100,
        // rather than adding a second row.
        HighScores.insert(200, 10, 1, "ann", "良好", false);
        assertEquals("ann", HighScores.names[1]);
        int rows = 0;
        for (int i = 0; i < 20; i++) {
            rows += HighScores.names[i].equals("ann") ? 1 : 0;
        }
        assertEquals(1, rows);
    }

    @Test
    public void tableAndGradeAreSavedAndLoaded()
    {
        HighScores.insert(100, 10, 1, "ann", "良好", false);
        game.records.saveGradeList();
        HighScores.tempName = "ann";
        HighScores.tempScore = 240;
        HighScores.tempTag = "优秀";
        game.records.saveGrade();

        // Clearing row 0 and the temp fields before loading shows that both loads restore what was
        // saved.
        HighScores.names[0] = "空";
        HighScores.scores[0] = 0;
        HighScores.modes[0] = 0;
        HighScores.tempName = "";
        HighScores.tempScore = 0;
        game.records.loadGradeList();
        game.records.loadGrade();
        assertEquals("ann", HighScores.names[0]);
        assertEquals(100, HighScores.scores[0]);
        assertEquals(1, HighScores.modes[0]);
        assertEquals("ann", HighScores.tempName);
        assertEquals(240, HighScores.tempScore);
        assertEquals("优秀", HighScores.tempTag);
    }

    @Test
    public void aWonFightAsksTheEmptyNameThenRecordsItsRow() throws Exception
    {
        HighScores.tempName = "";
        game.menuCursor = 0;
        Phone.press(game, GameState.KEY_NUM5);
        // Score 360 and opponent health 0 end the fight; up to 200 ticks run while the state is 2,
        // and state 30 must follow.
        game.player.score = 360;
        game.opponent.health = 0;
        for (int i = 0; i < 200 && game.state == 2; i++) {
            game.tick();
        }
        assertEquals(30, game.state);
        TextBox box = (TextBox) shown(TextBox.class);
        // A name typed slowly: longer than the result's time.
        Phone.ticks(game, 100);
        box.setString("eve");
        // A null command with the box submits the typed name, after which the game canvas must be
        // current again.
        game.commandAction(null, box);
        assertSame(game, shown(GameState.class));
        Phone.ticks(game, 60);
        assertEquals(30, game.state);
        assertEquals("eve", HighScores.names[0]);
        assertEquals(360, HighScores.scores[0]);
        assertEquals(GameData.tempTitles[game.resultTitle], HighScores.titles[0]);
        assertTrue(HighScores.count > 0);

        // Two ticks after those 60 leave state 30 for state 1.
        Phone.ticks(game, 2);
        assertEquals(1, game.state);

        // Reloading after clearing row 0 shows that the row also reached the record store.
        HighScores.names[0] = "空";
        game.records.loadGradeList();
        assertEquals("eve", HighScores.names[0]);
    }
}
