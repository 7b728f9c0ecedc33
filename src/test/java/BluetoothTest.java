import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        BlueCoveImpl.useThreadLocalBluetoothStack();
        hostStack = newStack();
        joinerStack = newStack();
        // Threads the game starts itself, such as the joiner's search, run on the joiner's radio.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(joinerStack);
    }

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
                    throw new RuntimeException(e);
                }
            }
        };
        t.start();
        t.join();
        return id[0];
    }

    /** The host starts its game and the joiner searches until the host sees it. */
    private void connect() throws Exception
    {
        BlueCoveImpl.setThreadBluetoothStackID(hostStack);
        host.setState(1);
        host.server.start();
        BlueCoveImpl.setThreadBluetoothStackID(joinerStack);
        joiner.setState(1);
        joiner.match.search();
        BlueCoveImpl.setThreadBluetoothStackID(hostStack);
        for (int i = 0; i < 400 && host.linkState != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, host.linkState);
        assertEquals(1, joiner.match.status);
    }

    /** Both phones' loops, one tick each at a time. */
    private void tickBoth(int ticks) throws InterruptedException
    {
        for (int i = 0; i < ticks; i++) {
            joiner.tick();
            host.tick();
            Thread.sleep(20);
        }
    }

    @Test
    public void refusingShowsTheRefusalOnTheJoiner() throws Exception
    {
        connect();
        host.server.disconnect();
        for (int i = 0; i < 100 && joiner.match.status != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, joiner.match.status);
        host.server.stop();
    }

    @Test
    public void acceptedBattleExchangesPositionsUntilTheLinkIsLost() throws Exception
    {
        connect();
        host.server.startGame();
        for (int i = 0; i < 100 && joiner.state != 9; i++) {
            Thread.sleep(50);
        }
        assertEquals(9, host.state);
        assertEquals(9, joiner.state);
        assertEquals(1, host.role);
        assertEquals(2, joiner.role);

        joiner.keyPressed(GameState.KEY_NUM6);
        host.keyPressed(GameState.KEY_NUM4);
        tickBoth(60);
        joiner.keyReleased(GameState.KEY_NUM6);
        host.keyReleased(GameState.KEY_NUM4);
        // A turn can wait a tick for the other reader, so tick on until two turns have passed
        // since the keys went up, and more than ten in all.
        int settled = Math.max(10, host.frame + 2);
        for (int i = 0; i < 300 && host.frame <= settled; i++) {
            tickBoth(1);
        }
        assertTrue(host.frame > 10);
        assertTrue(joiner.player.posY > -20);
        assertTrue(host.player.posY > 20);
        // Each phone shows the other's fighter where the other phone put it.
        assertEquals(joiner.player.posY, host.opponent.posY);
        assertEquals(host.player.posY, joiner.opponent.posY);

        // The joining phone stops ticking: its reader takes the host's last answer and waits, and
        // only the host's reader is left to find the closed link (the stop flag is shared in one JVM).
        for (int i = 0; i < 5; i++) {
            host.tick();
            Thread.sleep(50);
        }
        joiner.match.reset();
        for (int i = 0; i < 100 && host.state != 1; i++) {
            host.tick();
            Thread.sleep(50);
        }
        assertEquals(1, host.state);
        assertEquals(0, host.role);
        assertFalse(host.networkMode);
    }
}
