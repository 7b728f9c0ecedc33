import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import javax.bluetooth.LocalDevice;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * Two phones in one JVM on BlueCove's emulated radio: the host's game with its own Bluetooth
 * stack, and the joining phone's game (the MIDlet's) with another.
 */
public class BluetoothTest
{
    private static final int LEFT_SOFT = -6;
    private static GameState host;
    private static GameState joiner;
    private static Object hostStack;
    private static Object joinerStack;

    @BeforeClass
    public static void twoPhones() throws Exception
    {
        joiner = Phone.start();
        // The host's game is the newest one, so GameState.getInstance() is the host's, as
        // BluetoothServer expects.
        host = new GameState(joiner.midlet);
        host.musicFlags[0] = 0;
        // After this, each thread can be bound to its own stack, which lets one JVM hold two
        // radios.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        hostStack = newStack();
        joinerStack = newStack();
        // Threads the game starts itself, such as the joiner's search, run on the joiner's radio.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(joinerStack);
    }

    /**
     * The stack is made on a thread of its own, since getLocalDevice starts a stack for the
     * calling thread; join makes id[0] set before it is read.
     */
    private static Object newStack() throws Exception
    {
        final Object[] id = new Object[1];
        Thread t = new Thread() {
            public void run()
            {
                try {
                    BlueCoveImpl.useThreadLocalBluetoothStack();
                    LocalDevice.getLocalDevice();
                    id[0] = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception e) {
                    // This ends only the helper thread; newStack then returns null.
                    throw new RuntimeException(e);
                }
            }
        };
        t.start();
        t.join();
        return id[0];
    }

    /** The host starts its game and the joiner searches until each side sees the other. */
    private void connect() throws Exception
    {
        // The test thread is rebound before each phone's calls, so the host's server runs on the
        // host's radio and the joiner's search on the joiner's.
        BlueCoveImpl.setThreadBluetoothStackID(hostStack);
        host.setState(1);
        host.server.start();
        BlueCoveImpl.setThreadBluetoothStackID(joinerStack);
        joiner.setState(1);
        joiner.match.search();
        BlueCoveImpl.setThreadBluetoothStackID(hostStack);
        // Waits up to 400 × 50 ms = 20 s for both sides to see each other.
        for (int i = 0; i < 400 && (host.linkState != 1 || joiner.match.status != 1); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, host.linkState);
        assertEquals(1, joiner.match.status);
    }

    /** Each phone's own GameData.enabledSlots and RaceMover.engageRangeSq, as on two phones. */
    private static final boolean[][] slots = new boolean[2][GameData.enabledSlots.length];
    private static final float[] range = new float[2];

    /**
     * Those two fields are static and shared by both games in one JVM, so each phone's copy is put
     * in before its tick and saved after.
     */
    private void tick(GameState phone, int i)
    {
        System.arraycopy(slots[i], 0, GameData.enabledSlots, 0, slots[i].length);
        RaceMover.engageRangeSq = range[i];
        phone.tick();
        System.arraycopy(GameData.enabledSlots, 0, slots[i], 0, slots[i].length);
        range[i] = RaceMover.engageRangeSq;
    }

    /** Both phones' loops, one tick each at a time, at the phone's pace. */
    private void tickBoth(int ticks) throws InterruptedException
    {
        for (int i = 0; i < ticks; i++) {
            tick(joiner, 0);
            tick(host, 1);
            // Gives the reader threads time to deliver what the other phone sent.
            Thread.sleep(50);
        }
    }

    private void press(GameState phone, int keyCode) throws InterruptedException
    {
        // The key is held across one tick of both phones, so the press is seen before it is let
        // go.
        phone.keyPressed(keyCode);
        tickBoth(1);
        phone.keyReleased(keyCode);
    }

    /** The host accepts; both phones tick through the round start into the fight. */
    private void battle() throws Exception
    {
        connect();
        host.server.startGame();
        // Up to 5 s for the joiner to reach state 9.
        for (int i = 0; i < 100 && joiner.state != 9; i++) {
            Thread.sleep(50);
        }
        assertEquals(9, host.state);
        assertEquals(9, joiner.state);
        assertEquals(1, host.role);
        assertEquals(2, joiner.role);
        for (int i = 0; i < 300 && (host.state != 26 || joiner.state != 26); i++) {
            tickBoth(1);
        }
        assertEquals(26, host.state);
        assertEquals(26, joiner.state);
        assertTrue(host.frame >= GameState.ROUND_START);
    }

    /** Ticks until the condition holds on a phone, as the test reads it. */
    private interface Until
    {
        boolean met();
    }

    /** Both fighters stand on both phones. */
    private final Until standing = new Until() {
        public boolean met()
        {
            return host.player.state == 20 && host.opponent.state == 20 && joiner.player.state == 20
                    && joiner.opponent.state == 20;
        }
    };

    private void tickUntil(Until condition) throws InterruptedException
    {
        for (int i = 0; i < 400 && !condition.met(); i++) {
            tickBoth(1);
        }
        assertTrue(condition.met());
    }

    @Test
    public void refusingShowsTheRefusalOnTheJoiner() throws Exception
    {
        connect();
        // The host's right soft key on the waiting screen.
        host.linkState = 0;
        host.server.disconnect();
        for (int i = 0; i < 100 && joiner.match.status != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, joiner.match.status);
        host.server.stop();
    }

    @Test
    public void blowsLandOnBothPhonesAndTheKnockoutEndsTheBattleOnTheMenu() throws Exception
    {
        battle();
        // Both fighters are taken to share this maximum.
        final int full = host.player.maxHealth;
        joiner.keyPressed(GameState.KEY_NUM6);
        tickUntil(new Until() {
            public boolean met()
            {
                // 144 is a distance of 12, squared.
                return RaceMover.distanceSquared(joiner.player.matrix, joiner.opponent.matrix) < 144
                        && RaceMover.distanceSquared(host.player.matrix, host.opponent.matrix) < 144;
            }
        });
        joiner.keyReleased(GameState.KEY_NUM6);
        // Lets the walk come to rest before the blow.
        tickBoth(10);

        press(joiner, GameState.KEY_NUM5);
        tickUntil(new Until() {
            public boolean met()
            {
                return host.player.health < full && joiner.opponent.health < full;
            }
        });
        tickUntil(standing);
        press(host, GameState.KEY_NUM5);
        tickUntil(new Until() {
            public boolean met()
            {
                return joiner.player.health < full && host.opponent.health < full;
            }
        });
        assertTrue(host.player.energy > 0);
        assertTrue(joiner.player.energy > 0);
        tickUntil(standing);

        // The host's next blow knocks the joiner's fighter out.
        HighScores.tempName = "hal";
        // Both phones' copies of the joiner's fighter drop to 60, so one blow ends the fight on
        // both.
        joiner.player.health = host.opponent.health = 60;
        press(host, GameState.KEY_NUM5);
        tickUntil(new Until() {
            public boolean met()
            {
                return host.state == 30 && joiner.state == 9;
            }
        });
        assertTrue(Arrays.asList(HighScores.names).contains("hal"));
        // The result shows for its full time, though the link has been quiet for longer than 2 s.
        tickBoth(55);
        assertEquals(30, host.state);
        tickUntil(new Until() {
            public boolean met()
            {
                return host.state == 1 && joiner.state == 1;
            }
        });
        assertEquals(0, host.role);
        assertEquals(0, joiner.role);
        assertFalse(joiner.networkMode);
    }

    @Test
    public void turnsGoOnUnderThePauseMenuAndItsMainMenuEntryLeavesTheBattle() throws Exception
    {
        battle();
        press(host, LEFT_SOFT);
        assertTrue(host.menuOpen);
        int turn = host.frame;
        tickBoth(50);
        // At least 10 turns must pass in 50 ticks, so the fight goes on while the menu is open.
        assertTrue(host.frame > turn + 10);
        assertEquals(26, joiner.state);

        // Three steps down, then FIRE; the test relies on that landing on the main menu entry.
        for (int i = 0; i < 3; i++) {
            press(host, GameState.KEY_NUM8);
        }
        press(host, GameState.KEY_NUM5);
        // The host's loop stops for a few of the joiner's turns, so that the joiner's reader waits
        // for the host's answer when the link closes: in one JVM the readers share
        // MessageThread's flags, and the first to meet the end stops the other.
        for (int i = 0; i < 3; i++) {
            tick(joiner, 0);
            Thread.sleep(50);
        }
        press(host, GameState.KEY_NUM5);
        assertEquals(1, host.state);
        tickUntil(new Until() {
            public boolean met()
            {
                return joiner.state == 1;
            }
        });
        assertEquals(0, joiner.role);
    }

    @Test
    public void theReaderSkipsATurnThatDoesNotMatchAndKeepsAWakeUpThatComesBeforeItWaits() throws Exception
    {
        // The host's game is reset for role 1 without any radio.
        BluetoothServer.resetGameState(host, 1);
        PipedOutputStream pipe = new PipedOutputStream();
        DataOutputStream peer = new DataOutputStream(pipe);
        MessageThread link = new MessageThread(host);
        // What the host sends is kept in memory and never read.
        link.start(new DataInputStream(new PipedInputStream(pipe)), new DataOutputStream(new ByteArrayOutputStream()), null);
        MessageThread.readEnabled = true;
        // Holding the link's monitor keeps the reader from waiting until this block ends.
        synchronized (link) {
            // A round-start turn the host does not expect, then the one it does.
            peer.writeInt(5);
            peer.writeShort(0);
            peer.writeShort(1);
            // The turn number becomes the host's frame; the two shorts become player1's posX and
            // posY.
            peer.writeInt(1);
            peer.writeShort(11);
            peer.writeShort(12);
            // BLOCKED means the reader has handled turn 1 and is trying to take the monitor held
            // here, so the wake-up below comes before it can wait.
            for (int i = 0; i < 100 && (host.frame != 1 || link.thread.getState() != Thread.State.BLOCKED); i++) {
                Thread.sleep(20);
            }
            assertEquals(1, host.frame);
            assertEquals(11, host.player1.posX);
            assertEquals(12, host.player1.posY);
            // The game's loop answers before the reader has begun to wait.
            MessageThread.readEnabled = true;
            link.notifyWaiter();
        }
        peer.writeInt(2);
        peer.writeShort(13);
        peer.writeShort(14);
        for (int i = 0; i < 100 && host.frame != 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, host.frame);
        assertEquals(13, host.player1.posX);
        // The link closes; the reader, woken for the next turn, meets the end and leaves.
        peer.close();
        MessageThread.readEnabled = true;
        link.notifyWaiter();
        // The end of the stream must end the reader within 2 s and return the host to state 1.
        link.thread.join(2000);
        assertEquals(1, host.state);
    }
}
