package com.example.bluetoothpluginlibary;

import static android.content.ContentValues.TAG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Opens an RFCOMM server when constructed and can also connect out as a client. Whichever side
 * connects first gets the single CommunicationThread. A ping and timestamp exchange estimates the
 * clock offset to the peer.
 */
@Deprecated
public class BluetoothPlugin {

	// TAG
	private static final String LOGTAG = "Unity";

	/**
	 * Values for Message.what, posted by the worker threads to the main-thread handler.
	 */
	private interface HandlerMessage {
		int INPUTSTREAM_DATA_RECEIVED = 0;
		int ACCEPTED_ME_AS_SERVER = 1;
		int CONNECTED_ME_TO_SERVER = 2;
	}

	// Atribute für die Verbindung
	private Handler handler = null;
	public BluetoothAdapter bluetoothAdapter;
	AcceptServerThread serverAcceptThread;
	ConnectToServerThread connectToServerThread;
	/**
	 * Server and client must use this same UUID, or the client finds no matching service record.
	 */
	private final String MY_UUID = "b4477509-d22a-4827-99e9-0d5ec1729f3c";
	private final String SERVICE_NAME = "beltatra2";

	// Hilfsvariablen
	private boolean newAvailableDevices = false;
	/**
	 * Keyed by hardware address and filled only by buildServer, so connectToServer can reach only
	 * bonded devices.
	 */
	public HashMap<String, BluetoothDevice> pairedDevices = new HashMap<String, BluetoothDevice>();

	// Buffer für empfangene Daten
	private List<byte[]> messageBuffer = new ArrayList<byte[]>();
	/**
	 * Total bytes held in messageBuffer, including each 4-byte length prefix, so fetchData can
	 * allocate its result once.
	 */
	private int messageBufferSize = 0;

	// Kommunikationsthread
	private CommunicationThread communicationThread = null;

	// Variablen um Zeitänderungen auszugleichen
	List<Integer> pingTimes = new ArrayList<Integer>();
	public long pingStartTime = 0;
	public volatile boolean hasToDoPinging = false;
	public float averagePingTime = 0;
	public int pingCount = 0;
	public volatile boolean hasToSendNewTimesStamps = false;
	/**
	 * Milliseconds added to a peer's send time to express it on this device's clock. The measuring
	 * side sets it in gotMySendTimeDelta and the other side in gotMyTimeDifference.
	 */
	public float clockDifference = 0;
	List<Long> deltaTimes = new ArrayList<Long>();

	// Konstruktor
	public BluetoothPlugin() {
		// The handler must exist before buildServer starts the accept thread, because that thread
		// posts to it.
		initHandler();
		buildServer();
		Log.i(LOGTAG, "Mein Persönlicher Testlog");
	}

	public void initHandler() {
		// Bound to the main looper, so receiveData, messageBuffer updates and the
		// communicationThread assignment all run on the main thread.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				switch (msg.what) {
				case HandlerMessage.INPUTSTREAM_DATA_RECEIVED:
					int bytes = msg.arg1;
					byte[] buffer = (byte[]) msg.obj;
					receiveData(bytes, buffer);
					break;
				case HandlerMessage.ACCEPTED_ME_AS_SERVER:
					BluetoothSocket acceptedSocket = (BluetoothSocket) msg.obj;

					communicationThread = new CommunicationThread(acceptedSocket);
					communicationThread.start();
					BluetoothDevice connectedDevice = acceptedSocket.getRemoteDevice();

					String connectedDeviceName = connectedDevice.getName();

					Log.i(LOGTAG, "I am the the Server");

					break;
				case HandlerMessage.CONNECTED_ME_TO_SERVER:
					BluetoothSocket receivedSocket = (BluetoothSocket) msg.obj;

					communicationThread = new CommunicationThread(receivedSocket);
					communicationThread.start();
					BluetoothDevice remoteDevice = receivedSocket.getRemoteDevice();

					String deviceName = remoteDevice.getName();

					Log.i(LOGTAG, "I am the Client");

					break;
				default:
					break;
				}
			}
		};
	}

	public boolean isNewAvailableDevices() {
		return newAvailableDevices;
	}

	/**
	 * Each entry is "address|name", in HashMap iteration order. Reading the list clears the
	 * new-devices flag.
	 */
	public String[] getAvailableDevices() {
		String[] deviceList = new String[pairedDevices.size()];
		int counter = 0;
		for (BluetoothDevice bluetoothDevice : pairedDevices.values()) {
			deviceList[counter] = bluetoothDevice.getAddress() + "|" + bluetoothDevice.getName();
			counter++;
		}
		newAvailableDevices = false;
		return deviceList;
	}

	public void buildServer() {

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter != null) {

			Log.i(LOGTAG, "Bluetooth adapter works");
		}

		if (bluetoothAdapter == null) {
			// Device does not support Bluetooth

			Log.i(LOGTAG, "Device does not support BT");
			return;
		}

		// With Bluetooth off, no paired list is built and no server thread starts. Call
		// buildServer again once it is enabled.
		if (!bluetoothAdapter.isEnabled()) {
			Log.i(LOGTAG, "You have to enable Bluetooth first!");
			return;
		}

		pairedDevices.clear();
		Log.i(LOGTAG, "I will list all devices now");
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		if (bondedDevices.size() > 0) {
			// There are paired devices. Store each one by its address.
			for (BluetoothDevice device : bondedDevices) {
				String deviceName = device.getAddress();
				Log.i(LOGTAG, "Found some paired devices: " + deviceName);

				if (!pairedDevices.containsKey(device.getAddress())) {
					pairedDevices.put(deviceName, device);
				}
			}
		}

		// enable retrieve devices
		newAvailableDevices = true;

		// create server
		serverAcceptThread = new AcceptServerThread();
		serverAcceptThread.start();

	}

	public void connectToServer(String deviceAddress) {
		if (!pairedDevices.containsKey(deviceAddress))
			return;
		if (pairedDevices.get(deviceAddress) == null)
			return;

		connectToServerThread = new ConnectToServerThread(pairedDevices.get(deviceAddress));
		connectToServerThread.start();
		Log.i(LOGTAG, "started connectToServerThread");
	}

	/**
	 * Function to process received data from the communication thread
	 *
	 * @param numBytes
	 *            Length of received data
	 * @param buffer Actual data
	 */
	private void receiveData(int numBytes, byte[] buffer) {
		// Also drops the -1 that read() returns at end of stream.
		if (numBytes <= 0)
			return;
		// The first byte is the type. A one-byte 0 is a ping and a one-byte 1 is a pong; other
		// one-byte messages are dropped. Type 2 carries an 8-byte send time, 3 an 8-byte delta and
		// 4 a 4-byte float offset. Any other first byte is application data whose bytes 1 to 8
		// hold the sender's send time.
		if (numBytes == 1) {
			// ping or pong received
			if (buffer[0] == 0) {
				pingBack();
			}
			if (buffer[0] == 1) {
				analysePing();
			}
		} else if (buffer[0] == 2) {
			// Zeitstempel übertragen
			if (numBytes < 9)
				return;

			byte[] timeStamp = new byte[8];
			for (int i = 0; i < 8; i++) {
				timeStamp[i] = buffer[i + 1];
			}

			analyseIncomingTimeStamp(timeStamp);
		} else if (buffer[0] == 3) {

			// Delta Time bekommen
			if (numBytes < 9)
				return;
			byte[] deltaTimeBytes = new byte[8];
			for (int i = 0; i < 8; i++) {
				deltaTimeBytes[i] = buffer[i + 1];
			}
			gotMySendTimeDelta(deltaTimeBytes);
		} else if (buffer[0] == 4) {
			// Zeitveränderung bekommen
			if (numBytes < 5)
				return;
			byte[] timeDifference = new byte[4];
			for (int i = 0; i < 4; i++) {
				timeDifference[i] = buffer[i + 1];
			}
			gotMyTimeDifference(timeDifference);
		} else {

			// Prefixes the 4-byte big-endian length. Example: a 12-byte message becomes a 16-byte
			// entry starting 00 00 00 0C.
			byte[] finalBuffer = new byte[numBytes + 4];
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.putInt(numBytes);
			byte[] copy = byteBuffer.array();
			System.arraycopy(copy, 0, finalBuffer, 0, copy.length);

			byte[] sendTimeBytes = new byte[8];
			System.arraycopy(buffer, 1, sendTimeBytes, 0, 8);

			final long sendTime = ByteBuffer.wrap(sendTimeBytes).getLong();
			Log.i(LOGTAG, "Add Clock Difference: " + clockDifference + " | sent at: " + sendTime);
			// Converts the send time to the local clock. Example: sent at 1000 with
			// clockDifference -130 gives 870, which is written back over bytes 1 to 8.
			long nowTime = sendTime + (long) clockDifference;
			Log.i(LOGTAG, "Now time: " + nowTime);
			byte[] toByteBytes = ByteBuffer.allocate(8).putLong(nowTime).array();

			for (int i = 0; i < 8; i++) {
				buffer[i + 1] = toByteBytes[i];
			}
			System.arraycopy(buffer, 0, finalBuffer, 4, numBytes);
			messageBuffer.add(finalBuffer);
			messageBufferSize += numBytes + 4;

		}
	}

	public void sendPositionAndRotation(byte[] position, byte[] rotation) {

		Log.i(LOGTAG, "Postion Länge:" + position.length);
		Log.i(LOGTAG, "Rotation Länge: " + rotation.length);
		if (communicationThread != null) {
			byte[] positionAndRotation = new byte[position.length + rotation.length];
			System.arraycopy(position, 0, positionAndRotation, 0, position.length);
			System.arraycopy(rotation, 0, positionAndRotation, position.length, rotation.length);
			communicationThread.write(positionAndRotation);
		}

	}

	public byte[] fetchData() {
		byte[] result = new byte[0];
		if (messageBuffer.size() > 0) {
			result = new byte[messageBufferSize];
			int offset = 0;
			for (byte[] tmp : messageBuffer) {
				System.arraycopy(tmp, 0, result, offset, tmp.length);
				offset += tmp.length;
			}
			messageBuffer.clear();
			messageBufferSize = 0;
		}
		return result;
	}


    @Deprecated
	public Object askForNewData(int data){

		return null;
	}

	public void sendMessage(byte[] message) {
		if (communicationThread != null) {
			communicationThread.write(message);
		}
	}

	/**
	 * One per connection. run() reads on this thread, while write() runs on whichever thread calls
	 * it.
	 */
	protected class CommunicationThread extends Thread {
		private final BluetoothSocket Socket;
		private final InputStream InputStream;
		private final OutputStream OutputStream;
		private byte[] Buffer;

		public CommunicationThread(BluetoothSocket socket) {
			Socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the input and output streams; using temp objects because
			// member streams are final.
			try {
				tmpIn = socket.getInputStream();
			} catch (IOException e) {
				Log.i(LOGTAG, "Error occurred when creating input stream", e);

			}
			try {
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.i(LOGTAG, "Error occurred when creating output stream", e);
			}

			InputStream = tmpIn;
			OutputStream = tmpOut;
		}

		public void run() {
			// receiveData treats the bytes of each read() as one whole message. The loop ends, and the
			// socket is closed, when the stream ends or fails.
			Buffer = new byte[1024];
			int numBytes; // bytes returned from read()

			// Keep listening to the InputStream until it ends or an exception occurs.
			while (true) {
				try {
					// Read from the InputStream.
					numBytes = InputStream.read(Buffer);
					// -1: the peer closed the stream.
					if (numBytes < 0)
						break;
					// Pass a copy of the obtained bytes to the handler, since the next read reuses Buffer.
					Message readMsg = handler.obtainMessage(HandlerMessage.INPUTSTREAM_DATA_RECEIVED, numBytes, -1,
							Buffer.clone());
					readMsg.sendToTarget();
				} catch (IOException e) {
					Log.d(TAG, "Input stream was disconnected", e);
					break;
				}
			}
			cancel();
		}

		// Sends data to the remote device.
		public void write(byte[] bytes) {
			try {

				OutputStream.write(bytes);

			} catch (IOException e) {
				Log.i(LOGTAG, "Error occurred when sending data", e);
			}
		}

		// Shuts down the connection.
		public void cancel() {
			try {
				Socket.close();
			} catch (IOException e) {
				Log.i(LOGTAG, "Could not close the connect socket", e);
			}
		}
	}

	protected class ConnectToServerThread extends Thread {
		private final BluetoothSocket Socket;

		public ConnectToServerThread(BluetoothDevice device) {
			// Use a temporary object that is later assigned to Socket
			// because Socket is final.
			BluetoothSocket tmpSocket = null;
			// Get a BluetoothSocket to connect with the given BluetoothDevice.
			// MY_UUID is the app's UUID string, also used in the server code.
			try {
				tmpSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
				Log.i(LOGTAG, "Socket's created successful");
			} catch (IOException e) {
				Log.i(LOGTAG, "Socket's create() method failed", e);
			}
			Socket = tmpSocket;
		}

		public void run() {
			// Cancel discovery before connecting.
			bluetoothAdapter.cancelDiscovery();
			// No socket when its creation failed, so there is nothing to connect.
			if (Socket == null)
				return;

			try {
				// Connect to the remote device through the socket. This call blocks
				// until it succeeds or throws an exception.
				Log.i(LOGTAG, "waiting for connection");
				Socket.connect();
				Log.i(LOGTAG, "connected");

			} catch (IOException connectException) {
				// Unable to connect; close the socket and return.
				try {
					Socket.close();
				} catch (IOException closeException) {
					Log.i(LOGTAG, "Could not close the client socket", closeException);
				}
				return;
			}

			// The connection attempt succeeded. Pass the socket to the handler,
			// which starts the communication thread.
			Message readMsg = handler.obtainMessage(HandlerMessage.CONNECTED_ME_TO_SERVER, 0, -1, Socket);
			readMsg.sendToTarget();

			// Once connected as client, stop accepting so this device cannot also become a server.
			serverAcceptThread.cancel();
		}

		// Closes the client socket and causes the thread to finish.
		public void cancel() {
			try {
				if (Socket != null)
					Socket.close();
			} catch (IOException e) {
				Log.i(LOGTAG, "Could not close the client socket", e);
			}
		}
	}

	/**
	 * Accepts a single connection, then closes the listening socket.
	 */
	protected class AcceptServerThread extends Thread {
		private final BluetoothServerSocket ServerSocket;

		public AcceptServerThread() {
			// Use a temporary object that is later assigned to ServerSocket
			// because ServerSocket is final.
			BluetoothServerSocket tmp = null;
			try {
				// MY_UUID is the app's UUID string, also used by the client code.
				tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, UUID.fromString(MY_UUID));

			} catch (IOException e) {
				Log.e(LOGTAG, "Socket's listen() method failed", e);
			}
			ServerSocket = tmp;
		}

		public void run() {
			BluetoothSocket socket = null;
			// Keep listening until exception occurs or a socket is returned; no socket if listen failed.
			while (ServerSocket != null) {
				try {
					Log.i(LOGTAG, "wainting for accept");
					socket = ServerSocket.accept();
					Log.i(LOGTAG, "accepted");
				} catch (IOException e) {
					Log.i(LOGTAG, "Socket's accept() method failed", e);
					break;
				}

				if (socket != null) {
					// A connection was accepted. Pass the socket to the handler,
					// which starts the communication thread.
					Message readMsg = handler.obtainMessage(HandlerMessage.ACCEPTED_ME_AS_SERVER, 0, -1, socket);
					readMsg.sendToTarget();

					try {
						// Closing the server socket stops further accepts. The accepted socket
						// stays open.
						ServerSocket.close();
					} catch (IOException e) {
						Log.i(LOGTAG, "Socket's accept() method failed", e);
					}

					break;
				}
			}
		}

		// Closes the connect socket and causes the thread to finish.
		public void cancel() {
			// Closing makes a blocked accept() throw, which ends the loop in run().
			try {
				if (ServerSocket != null)
					ServerSocket.close();
			} catch (IOException e) {
				Log.i(LOGTAG, "Could not close the connect socket", e);
			}
		}
	}

	public byte[][] returnByteArr() {

		byte[][] testArray = new byte[3][3];
		testArray[0] = new byte[] { 1, 2, 3 };
		testArray[1] = new byte[] { 1, 2, 3 };
		testArray[2] = new byte[] { 1, 2, 3 };

		return testArray;
	}

	// Startet den PingTestThread
	public void startPinging() {
		// Clears earlier samples so the average covers only this round.
		pingCount = 0;
		Log.i(LOGTAG, "Start pining");
		pingTimes.clear();
		hasToDoPinging = true;
		startSendPings();

	}

	public void startSendPings() {
		PingTestThread pingThread = new PingTestThread();
		pingThread.start();
	}

	class PingTestThread extends Thread {

		int sentMessagesCount = 0;

		/**
		 * Sends a ping every 200 ms until analysePing clears hasToDoPinging.
		 */
		public void run() {
			super.run();
			while (hasToDoPinging) {

				initiatePing();
				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Requires an established connection, since communicationThread is used directly.
	 */
	public void initiatePing() {
		// There is only one start time, so each pong is timed against the most recent ping.
		pingStartTime = System.currentTimeMillis();
		byte[] pingMessage = { 0 };
		communicationThread.write(pingMessage);
	}

	public void pingBack() {
		byte[] pingBackMessage = { 1 };
		communicationThread.write(pingBackMessage);
	}

	public void analysePing() {
		long nowTime = System.currentTimeMillis();
		long diff = nowTime - pingStartTime;
		Log.i(LOGTAG, "Ping time: " + diff + " ms");
		pingTimes.add((int) diff);
		pingCount++;

		// Stops once 21 samples exist. A pong that arrives later still adds a sample, but only the
		// 21st computes the average and starts the timestamps.
		if (pingTimes.size() > 20) {
			hasToDoPinging = false;
		}
		if (!hasToDoPinging && pingTimes.size() == 21) {

			float sum = 0;
			for (Integer time : pingTimes) {
				sum += time;
			}
			// Example: 21 samples summing to 840 ms give an average of 40 ms.
			averagePingTime = sum / pingTimes.size();
			deltaTimes.clear();
			hasToSendNewTimesStamps = true;
			startSendSendTimes();
			Log.i(LOGTAG, "Average ping time is: " + averagePingTime + " ms");
			pingCount = 0;
		}
	}

	public void startSendSendTimes() {
		TimeTestThread timeTest = new TimeTestThread();
		timeTest.start();
	}

	class TimeTestThread extends Thread {

		int sentMessagesCount = 0;

		public void run() {
			super.run();
			// Sends the local time every 100 ms until gotMySendTimeDelta has collected 21 deltas.
			while (hasToSendNewTimesStamps) {

				byte[] byteBuffer = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();

				byte[] sendBuff = new byte[9];
				sendBuff[0] = 2; // selbar Message auf denn Client
				for (int i = 1; i < 1 + 8; i++) {
					sendBuff[i] = byteBuffer[i - 1];

				}

				sendMessage(sendBuff);

				sentMessagesCount++;
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Replies with local now minus the sender's time, which is the clock offset plus the one-way
	 * delay.
	 */
	public void analyseIncomingTimeStamp(byte[] bytesValues) {

		final long sendTime = ByteBuffer.wrap(bytesValues).getLong();
		long nowTime = System.currentTimeMillis();
		long timeDiff = nowTime - sendTime;

		byte[] timeDiffBytes = ByteBuffer.allocate(8).putLong(timeDiff).array();

		byte[] sendBuff = new byte[9];
		sendBuff[0] = 3; // selbar Message auf denn Client
		for (int i = 1; i < 1 + 8; i++) {
			sendBuff[i] = timeDiffBytes[i - 1];

		}

		sendMessage(sendBuff);
	}

	public void gotMyTimeDifference(byte[] bytes) {
		// Big-endian float, as written by sendTimeDifferenceToClient.
		clockDifference = ByteBuffer.wrap(bytes).getFloat();
	}

	public void gotMySendTimeDelta(byte[] bytes) {
		final long deltaTime = ByteBuffer.wrap(bytes).getLong();
		deltaTimes.add(deltaTime);
		Log.i(LOGTAG, "This Delta Time was: " + deltaTime + " = tu");
		if (deltaTimes.size() > 20) {
			hasToSendNewTimesStamps = false;
			long sum = 0;
			for (Long times : deltaTimes) {
				sum += times;
			}

			// Subtracts half the round trip to remove the one-way delay. Example: mean delta 150
			// and average ping 40 give 130.
			float averageTime = (float) sum / deltaTimes.size() - (0.5f * averagePingTime);
			Log.i(LOGTAG, averageTime + " = tu");
			// Negated because peer times must be shifted back onto this clock. The peer receives
			// +130 and adds it to times sent from here.
			clockDifference = -averageTime;

			sendTimeDifferenceToClient(averageTime);

		}
	}

	public void sendTimeDifferenceToClient(float time) {
		byte[] toByteBytes = ByteBuffer.allocate(4).putFloat(time).array();

		byte[] sendBuff = new byte[5];
		sendBuff[0] = 4; // selbar Message auf denn Client
		for (int i = 1; i < 5; i++) {
			sendBuff[i] = toByteBytes[i - 1];

		}

		sendMessage(sendBuff);

	}

	public void getLongFromInputStreamByteBuffer(int numByt, byte[] buffer) {
		Log.i(LOGTAG, "Local Input ByteBuffer length: " + numByt);
		byte[] big = new byte[8];
		for (int i = 0; i < 8; i++) {
			big[i] = buffer[i];
			Log.i(LOGTAG, big[i] + " ByteEntry");
		}
		ByteBuffer.wrap(big).getLong();
	}

}
