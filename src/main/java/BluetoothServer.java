/*
 * Runs the Bluetooth serial-port server side of a two-phone game. start makes the device
 * discoverable, opens a btspp notifier and launches a thread whose run loop accepts one client,
 * stores its friendly name in GameState, opens data streams, hides the device and then waits on
 * this object. stop and disconnect wake that thread: stop sets stopped so the loop ends, while
 * disconnect clears it so the loop accepts the next client. startGame hands the open streams to a
 * MessageThread, and closeAll releases the streams, the connection and the notifier.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer implements Runnable
{
	/**
	 * Built with the short-UUID flag false, so the hex string is read as a full 128-bit UUID.
	 */
	public final static UUID serviceUuid = new UUID("FBE0D0C0B0A000908070605040302010", false); //服务器UUID
	public final static String serviceName = new String("Bluetooth"); //服务名
    public static MessageThread gameSession = null ;
	public String localName = null; //本地蓝牙名称

	/**
	 * Only the run loop reads this flag. start and disconnect set it false; run sets it true after
	 * a client joins, and so does stop.
	 */
	private boolean stopped = true; //线程是否停止的标志
	public boolean connected = false; //是否建立连接标志

	public Thread thread; // 线程。
	public StreamConnection connection; // 连接客户端。
	public StreamConnectionNotifier notifier; // 服务器端。
	public DataOutputStream output; // 字节输出流。
	public DataInputStream input; // 字节输入流。




	public StringBuffer 	url; // 地址。

	public final void start() {

		try {
			try {
				LocalDevice localDevice = LocalDevice.getLocalDevice();
				localDevice.setDiscoverable(DiscoveryAgent.GIAC); // 设置本地蓝牙属性。
			} catch (Exception ex5) {
				System.out.println( ex5.toString()+"   localDevice error");
			}


			url = new StringBuffer("btspp://localhost:");
			url.append(serviceUuid.toString()).append(";authenticate=false;encrypt=false;");
			url.append("name=").append(serviceName);
			System.out.println("url = " + url);

			notifier = (StreamConnectionNotifier)Connector.open(url.toString());

			LocalDevice localDevice = LocalDevice.getLocalDevice();
			localName = localDevice.getFriendlyName();
			ServiceRecord serviceRecord = localDevice.getRecord(notifier);                                              // 该连接的 数据库。
			// Adds an attribute holding an empty DATSEQ to the record that getRecord returns for
			// this notifier.
			serviceRecord.setAttributeValue(0x4321, new DataElement(DataElement.DATSEQ));

		} catch (SecurityException ex3) {
			closeAll();
		}
		catch (BluetoothStateException ex) {
			System.out.println("server init error");
		}
		catch (IOException ex2) {
			System.out.println("server connect error");
			ex2.printStackTrace();
		}
			stopped = false;
			System.out.println("server init success");
			thread = new Thread(this);
			thread.start();

	}



	public final void run() {
		while (!stopped) {
			try {
				// Blocks until a client connects; any failure here ends the thread instead of
				// retrying.
				connection = notifier.acceptAndOpen();
			} catch (Exception exception) {
				System.out.println("连接失败");
				return;
			}
			try {
				RemoteDevice remoteDevice = RemoteDevice.getRemoteDevice(connection);
				String friendlyName = remoteDevice.getFriendlyName(false);
				GameState.getInstance().linkState = 1;
				GameState.getInstance().remoteName = friendlyName;
				System.out.println("与 " + friendlyName + "进行游戏？");
				connected = true;
				output = connection.openDataOutputStream();
				input = connection.openDataInputStream();

				// Set before waiting so that, once woken, the loop exits unless disconnect has
				// cleared the flag again.
				stopped = true;

				// The device stays hidden while a client is held; disconnect makes it discoverable
				// again.
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
				try {
						// Woken by notify in stop or disconnect, which both synchronize on this
						// same object.
						synchronized(this) {
							wait();  //自己等待。不要去停用该线程了。
						}
				} catch (InterruptedException ex) {
							ex.printStackTrace();
				}

			} catch (IOException ex0) {
				ex0.printStackTrace();
				// Before stopped is set, the streams did not all open: the accepted connection and
				// what was opened on it are released before the loop accepts again.
				if (!stopped) {
					try {
						if (null != output) {
							output.close();
						}
						if (null != input) {
							input.close();
						}
						connection.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
	}



	public final void stop() {
		// Set before notify so the woken run loop sees it and leaves instead of accepting again.
		stopped = true;
		synchronized(this) {
			notify();
		}
		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		} catch (BluetoothStateException ignore) {
		}
		closeAll();
	}
	public final void disconnect() {
		// Cleared before notify so the woken run loop goes back to acceptAndOpen for a new client.
		stopped = false;
		connected = false;

		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		}  catch (BluetoothStateException ignore) {
		}
		try {
			output.writeBoolean(false);// 通知客户机取消了连接。已取消
		} catch (IOException exception) {
		}
		// The streams and connection are closed even when the client has already dropped.
		try {
			output.close();
			input.close();
			connection.close();
		} catch (IOException exception) {
		}
		synchronized(this) {
				notify();
		}
	}

	public final void startGame() {
		try {
            // true is the counterpart of the false written by disconnect, and flush sends it
            // before the streams are handed on.
            output.writeBoolean(true);
            output.flush() ;

			gameSession = new MessageThread(GameState.getInstance());
			gameSession.start(input, output, connection);
			resetGameState(GameState.getInstance(), 1);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Starts the battle on the given side: role 1 for the host, role 2 for the joining phone.
	 */
	static void resetGameState(GameState game, int role) {
		    game.role = role;
            game.match.status = 0;
            game.setState(9);
            game.player.score = 0;
            game.resetRound();
            game.networkMode = true;
            game.counter = 0;
            game.prevTime1 = 0;
            // run set linkState to 1 when the client joined; the battle starts with it back at 0.
            game.linkState = 0;


            game.prevTime1 = 0;
            game.prevTime = 0;
            game.waitCount = 0;
            game.phase = 0;

	}

	public final void closeAll() {
		// All closes share one try, so an IOException from one skips the ones after it; each field
		// is nulled once closed, so a repeat call skips it.
		try {
			if (null != output) {
				output.close();
				output = null;
			}
			if (null != input) {
				input.close();
				input = null;
			}
			if (null != connection) {
				connection.close();
				connection = null;
			}
			if (null != notifier) {
		        notifier.close();
				notifier =null;
			}
            if (null != gameSession) {
                gameSession.clearStreams() ;
            }

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
