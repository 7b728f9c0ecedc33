import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The joining side of a Bluetooth battle: finds the host's service, connects and waits for the
 * host's answer. status indexes GameData.searchStatus: 0 searching, 1 waiting for the host,
 * 2 refused, 3 go back.
 */
public final class BluetoothClient implements Runnable
{
    public int status = 0;
    public GameState game;
    public StreamConnection connection;
    public DataInputStream input;
    public DataOutputStream output;
    public MessageThread session;

    public BluetoothClient(GameState game)
    {
        this.game = game;
    }

    public final void search()
    {
        status = 0;
        new Thread(this).start();
    }

    public final void run()
    {
        try {
            // selectService returns null when no nearby device offers the host's service. That
            // case ends at status 3 without opening anything.
            String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                    BluetoothServer.serviceUuid, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url == null) {
                status = 3;
                return;
            }
            connection = (StreamConnection) Connector.open(url);
            output = connection.openDataOutputStream();
            input = connection.openDataInputStream();
            // Set before the blocking read, so the screen shows the waiting text while the host
            // decides.
            status = 1;
            // The host writes true when it accepts and false when it refuses.
            if (input.readBoolean()) {
                session = new MessageThread(game);
                session.start(input, output, connection);
                BluetoothServer.resetGameState(game, 2);
            } else {
                reset();
                // reset() sets status back to 0, so the refusal has to be stored after it or it
                // would be lost.
                status = 2;
            }
        } catch (Exception e) {
            System.out.println("client error " + e.toString());
            reset();
            // Set after reset() for the same reason: reset would otherwise overwrite the go-back
            // status with 0.
            status = 3;
        }
    }

    /** Closes the streams and the connection, and starts over at searching. */
    public final void reset()
    {
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            System.out.println("client close error " + e.toString());
        }
        // Cleared even when a close threw, so a second reset finds nothing left to close.
        output = null;
        input = null;
        connection = null;
        status = 0;
    }
}
