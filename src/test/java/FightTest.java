/*
 * Drives one phone's game through single-player fights: each test starts the game and chooses menu
 * entry 0 with key 5 to reach state 2, then steps ticks and checks the fighters' states, health
 * and energy and the game's state. The tests cover a landed punch, a win, a loss that restarts the
 * round, the opponent's closing step and the hard strike's mesh time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.SkinnedMesh;

import org.junit.Test;

public class FightTest
{
    private GameState fight() throws Exception
    {
        GameState game = Phone.start();
        game.menuCursor = 0;
        Phone.press(game, GameState.KEY_NUM5);
        assertEquals(2, game.state);
        return game;
    }

    @Test
    public void walkingInAndPunchingLandsAHit() throws Exception
    {
        GameState game = fight();
        // A cooldown this large keeps Opponent.think returning early, since --cooldown stays above
        // zero, so only the player acts.
        game.opponent.cooldown = 100000;
        Phone.ticks(game, 2);
        float before = RaceMover.engageRangeSq;
        game.keyPressed(GameState.KEY_NUM6);
        Phone.ticks(game, 40);
        game.keyReleased(GameState.KEY_NUM6);
        Phone.ticks(game, 2);
        // Holding key 6 must lower RaceMover.engageRangeSq, the value think compares with
        // GameState.REACH_SQ.
        assertTrue(RaceMover.engageRangeSq < before);
        assertEquals(20, game.player.state);
        Phone.press(game, GameState.KEY_NUM5);
        assertEquals(0, game.player.state);
        Phone.ticks(game, 12);
        assertTrue(game.opponent.health < game.player.maxHealth);
        assertTrue(game.player.energy > 200);
        assertEquals(22, game.opponent.state);
    }

    @Test
    public void knockingTheOpponentOutWinsAndReturnsToTheMenu() throws Exception
    {
        GameState game = fight();
        // A name is in, so the result shows for its time without the name box.
        HighScores.tempName = "ann";
        game.opponent.health = 0;
        Phone.ticks(game, 1);
        assertEquals(0, game.knockedOut);
        // The 200-tick cap makes a state stuck at 2 fail the assertion instead of hanging the
        // test.
        for (int i = 0; i < 200 && game.state == 2; i++) {
            game.tick();
        }
        assertEquals(30, game.state);
        // Because a name is already set, 70 ticks outlast the result screen and land back on the
        // menu, state 1.
        Phone.ticks(game, 70);
        assertEquals(1, game.state);
    }

    @Test
    public void beingKnockedOutStartsTheRoundAgain() throws Exception
    {
        GameState game = fight();
        game.player.health = 0;
        for (int i = 0; i < 200 && game.state == 2; i++) {
            game.tick();
        }
        // Losing goes to state 9 with health refilled, and 25 more ticks bring the fight back to
        // state 2.
        assertEquals(9, game.state);
        assertEquals(game.player.maxHealth, game.player.health);
        Phone.ticks(game, 25);
        assertEquals(2, game.state);
    }

    @Test
    public void theOpponentsClosingMoveStepsByItsOwnKind() throws Exception
    {
        GameState game = fight();
        SkinnedActor player = game.player;
        Opponent opponent = game.opponent;
        player.kind = 0;
        opponent.kind = 1;
        // State 34 makes updateFighters step the opponent along matrix[11]. The step must match
        // boostLevels for the opponent's kind 1, not the player's kind 0.
        opponent.state = 34;
        float before = opponent.matrix[11];
        RaceMover.engageRangeSq = 400;
        game.mover.updateFighters(player, opponent);
        assertEquals(game.mover.boostLevels[1], Math.abs(opponent.matrix[11] - before), 0.001f);
    }

    @Test
    public void theHardStrikeAnimatesItsMesh() throws Exception
    {
        GameState game = fight();
        SkinnedActor player = game.player;
        SkinnedMesh mesh = player.skinnedMesh;
        final int[] shown = {-1};
        player.skinnedMesh = new SkinnedMesh() {
            public int animate(int time)
            {
                shown[0] = time;
                return 0;
            }
        };
        player.state = 2;
        player.frame = GameData.frameRanges[player.kind][2][0];
        player.updateAnimation(GameData.frameRanges[player.kind][2][1]);
        player.skinnedMesh = mesh;
        // The expected time is the first frame times frameScale, shifted right by 10; for example,
        // frame 100 with scale 2048 gives 200.
        assertEquals((GameData.frameRanges[player.kind][2][0] * Player2.frameScale[player.kind]) >> 10, shown[0]);
    }
}
