package com.beltatra.unity;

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

// This Plugin is deprecated
@Deprecated
public class BluetoothPlugin {
    public BluetoothAdapter bluetoothAdapter;
    // Serverlisteners
    AcceptServerThread serverAcceptThread;
    ConnectToServerThread connectToServerThread;
    private Handler handler     = null;
    // Debug
    private static final String LOGTAG = "Unity";
    // Service record identification
    private final String MY_UUID = "b4477509-d22a-4827-99e9-0d5ec1729f3c";
    private final String SERVICE_NAME = "beltatra2";
    // My Handlermessages
    private interface HandlerMessage {
        int INPUTSTREAM_DATA_RECEIVED = 0;
        int ACCEPTED_ME_AS_SERVER = 1;
        int CONNECTED_ME_TO_SERVER = 2;
    }
    // Devices
    private boolean newAvailableDevices=false;
    public HashMap<String,BluetoothDevice> pairedDevices = new HashMap<String,BluetoothDevice>();
    // Data Stuff
    private List<byte[]> messageBuffer = new ArrayList<byte[]>();
    private int messageBufferSize=0;
    // Object that sends/receives the information
    private CommunicationThread communicationThread = null;
    // Ping Stuff
    List<Integer> pingTimes = new ArrayList<>();
    public long pingStartTime=0;
    public volatile boolean hasToDoPinging = false;
    public float averagePingTime=0;
    public int pingCount=0;
    // Clocksync stuff
    public volatile boolean hasToSendNewTimesStamps=false;
    public float clockDifference=0;
    List<Long> deltaTimes = new ArrayList<>();

    public BluetoothPlugin() {
        initHandler();
        buildServer();
        Log.i(LOGTAG, "Mein Persönlicher Testlog");
    }
    // Init the Handler, which handles the in- and outputstreams
    public void initHandler(){
        // Handler runs on the MainUIThread
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                switch (message.what) {
                    case HandlerMessage.INPUTSTREAM_DATA_RECEIVED:
                        int bytes = message.arg1;
                        byte[] buffer = (byte[]) message.obj;
                        receiveData(bytes, buffer);
                        break;
                    case HandlerMessage.ACCEPTED_ME_AS_SERVER://"I am the Server"
                        BluetoothSocket bluetoothSocketserver = (BluetoothSocket) message.obj;
                        communicationThread = new CommunicationThread(bluetoothSocketserver);
                        communicationThread.start();
                        String deviceNameServer = bluetoothSocketserver.getRemoteDevice().getName();
                        Log.i(LOGTAG,"I am the the Server");
                        break;
                    case HandlerMessage.CONNECTED_ME_TO_SERVER:// "I am the Client"
                        BluetoothSocket bluetoothSocketclient = (BluetoothSocket) message.obj;
                        communicationThread = new CommunicationThread(bluetoothSocketclient);
                        communicationThread.start();
                        String deviceNameClient = bluetoothSocketclient.getRemoteDevice().getName();
                        Log.i(LOGTAG, "I am the Client");
                        break;
                }
            }
        };
    }
    public boolean isNewAvailableDevices() {
        return newAvailableDevices;
    }
    // Returns all available devices, every entry is "MACaddress|device name"
    public String[] getAvailableDevices(){
        String [] devicesMemory = new String[pairedDevices.size()];

        int counter = 0;
        for (BluetoothDevice b: pairedDevices.values() ){
            devicesMemory[counter]= b.getAddress()+"|"+b.getName();
            counter++;
        }
        newAvailableDevices=false;
        return devicesMemory;
    }
    // Creates a Bluetoothadapter
    // Lists all paired devices
    // Starts listening for a connecting device
    public void buildServer() {
        // Creating Bluetooth
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Log.i(LOGTAG, "Bluetooth adapter works");
        }
        // Does device support BT?
        if (bluetoothAdapter == null) {
            Log.i(LOGTAG, "Device does not support BT");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Log.i(LOGTAG, "You have to enable Bluetooth first!");
            return;
        }
        pairedDevices.clear();
        Log.i(LOGTAG, "I will list all devices now");
        Set<BluetoothDevice> pairedDevice = bluetoothAdapter.getBondedDevices();
        if (pairedDevice.size() > 0) {
            for (BluetoothDevice device : pairedDevice) {
                Log.i(LOGTAG, "Found some paired devices: " + device.getAddress());
                if(!pairedDevices.containsKey(device.getAddress())) {
                    pairedDevices.put(device.getAddress(), device);
                }
            }
        }
        newAvailableDevices=true;
        serverAcceptThread=new AcceptServerThread();
        serverAcceptThread.start();
    }
    // Connects to the paired device with the given MAC address
    public void connectToServer(String address)
    {
        if(pairedDevices.containsKey(address)) {
            if(pairedDevices.get(address)!=null) {
                connectToServerThread = new ConnectToServerThread(pairedDevices.get(address));
                connectToServerThread.start();
                Log.i(LOGTAG, "started connectToServerThread");
            }
        }
    }
    // Handles received packages; game packages get their send timestamp shifted by the clock difference
    private void receiveData(int bytes, byte[] buffer){
        // Ignore empty reads
        if(bytes > 0) {
            if(bytes==1){
                if(buffer[0]==0){
                    pingBack();
                }
                if(buffer[0]==1){
                    analysePing();
                }
            }else
            if(buffer[0]==2) {
                // 1st byte is indicator/Message type
                byte[] timeAsByteArray = new byte[8];
                // copy starts at buffer[1] cause first byte is indicator
                for(int i = 0; i<8; ++i) {
                    timeAsByteArray[i] = buffer[i+1];
                }
                analyseIncomingTimeStamp(timeAsByteArray);
            }else{
                if(buffer[0]==3){
                    byte[] deltaTimeLong = new byte[8];
                    for(int i = 0; i<8; ++i) {
                        deltaTimeLong[i] = buffer[i + 1];
                    }
                    gotMySendTimeDelta(deltaTimeLong);
                }else
                if(buffer[0]==4){
                    byte[] clockDifferenceAsByteArray = new byte[4];
                    for(int i = 0; i<4; ++i) {
                        clockDifferenceAsByteArray[i] = buffer[i + 1];
                    }
                    gotMyTimeDifference(clockDifferenceAsByteArray);
                }else {
                    // Here we have the game logic
                    //Transforms the lengt of the message (int) to bytearr
                    byte[] messageArr = new byte[bytes + 4];
                    ByteBuffer b = ByteBuffer.allocate(4);
                    b.putInt(bytes);
                    byte[] lengthAsByteArr = b.array();
                    System.arraycopy(lengthAsByteArr, 0, messageArr, 0, lengthAsByteArr.length);
                    // Read the send time of the message
                    byte[] timeAsByteArray = new byte[8];
                    // start for loop with i=1 cause first byte is indicator
                    int index = 0;
                    for (int i = 1; i < 8 + 1; ++i) {
                        timeAsByteArray[index] = buffer[i];
                        index++;
                    }
                    long sendTime = ByteBuffer.wrap(timeAsByteArray).getLong();
                    Log.i(LOGTAG, "Add Clock Difference: " + clockDifference + " | sent at: " + sendTime);

                    long now = sendTime + (long) clockDifference;

                    Log.i(LOGTAG, "Now time: " + now);
                    ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                    byteBuffer.putLong(now);

                    byte[] nowTimeByteArr = byteBuffer.array();
                    index = 0;
                    for (int i = 1; i < 8 + 1; ++i) {
                        buffer[i] = nowTimeByteArr[index];
                        index++;
                    }
                    System.arraycopy(buffer, 0, messageArr, 4, bytes);
                    messageBuffer.add(messageArr);
                    messageBufferSize += messageArr.length;
                }
            }
        }

    }

    // Sends postion and rotation of a unityobject
    public void sendPositionAndRotation(byte [] position, byte [] rotation){
        Log.i(LOGTAG,"Postion Länge:"+position.length);
        Log.i(LOGTAG,"Rotation Länge: "+rotation.length);
        if(communicationThread!=null){
            byte[] positionAndRotation = new byte[position.length + rotation.length];
            System.arraycopy(position, 0, positionAndRotation, 0, position.length);
            System.arraycopy(rotation, 0, positionAndRotation, position.length, rotation.length);
            communicationThread.write(positionAndRotation);
        }

    }

    // Returns all buffered messages at once
    // Returns a new byte[0], if there is no new Data
    public byte[] fetchData(){
        if(messageBuffer.size()>0){
            byte[] buffer = new byte[messageBufferSize];
            int i = 0;

            for(byte[] arr : messageBuffer) {
                System.arraycopy(arr, 0, buffer, i, arr.length);
                i += arr.length;
            }
            messageBuffer.clear();
            messageBufferSize=0;
            return buffer;
        }
        return new byte[0];
    }

    // Sends a message to the Unkown Device
    public void sendMessage(byte[] message){
        if(communicationThread!=null) {
            communicationThread.write(message);
        }
    }
    // Test Function
    public byte[][] returnByteArr(){
        return new byte[][]{{1,2,3},{1,2,3},{1,2,3}};
    }
    // Ping Functions
    public void startPinging(){
        pingCount =0;
        Log.i(LOGTAG,"Start pining");
        pingTimes.clear();
        hasToDoPinging=true;
        startSendPings();
    }

    public void startSendPings(){
        PingTestThread pingTestThread = new PingTestThread();
        pingTestThread.start();
    }

    class PingTestThread extends Thread{
        int sentMessagesCount=0;
        @Override
        public void run()
        {
            super.run();
            while(hasToDoPinging){
                initiatePing();
                try {
                    sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void initiatePing(){
        // 0 is ping message
        byte[] pingMessage = new byte[1];
        pingMessage[0]= 0;
        pingStartTime = System.currentTimeMillis();
        communicationThread.write(pingMessage);
    }
    // Answers the ping message
    public void pingBack(){
        // 1 is pingBack
        byte[] pingBackMessage = new byte[1];
        pingBackMessage[0]= 1;
        communicationThread.write(pingBackMessage);
    }

    public void analysePing(){
        long pingTime = System.currentTimeMillis()-pingStartTime;
        Log.i(LOGTAG,"Ping time: "+pingTime+" ms");
        pingTimes.add((int)pingTime);
        pingCount++;
        // stop pinging after more than 20 ping messages
        if(pingTimes.size()>20){
            hasToDoPinging=false;
        }

        if(!hasToDoPinging && pingTimes.size()==21) {
            float average=0;
            for (Integer i : pingTimes) {
                average+=i.intValue();
            }
            average = average/pingTimes.size();
            averagePingTime=average;
            deltaTimes.clear();
            hasToSendNewTimesStamps=true;
            startSendSendTimes();
            Log.i(LOGTAG,"Average ping time is: "+average+" ms");
            pingCount=0;
        }
    }
    // Sends a timestamp to the other device every 100 ms while hasToSendNewTimesStamps is set
    // sentMessagesCount counts the timestamps sent by this thread
    class TimeTestThread extends Thread{
        int sentMessagesCount=0;
        @Override
        public void run()
        {
            super.run();
            while(hasToSendNewTimesStamps){
                // sends only first 8 bytes
                byte [] arrMessage = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
                byte[] arrToSend = new byte[9];
                arrToSend[0]=2;
                for(int i = 1; i < 8+1; ++i) {
                    arrToSend[i] = arrMessage[i-1];
                }
                sendMessage(arrToSend);
                sentMessagesCount++;
                try {
                    sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Starts a new time stamp stream from here
    public void startSendSendTimes(){
        TimeTestThread timeTestThread = new TimeTestThread();
        timeTestThread.start();
    }

    // Answers a received timestamp with the delta time to the local clock
    public void analyseIncomingTimeStamp(byte[] buffer){
        long sendTime = ByteBuffer.wrap(buffer).getLong();
        long now = System.currentTimeMillis()-sendTime;
        byte[] nowByteArr = ByteBuffer.allocate(8).putLong(now).array();
        // Turns the Bytearray into indicator (as first byte) and the long/timediff!
        byte[] arrToSend = new byte[9];
        arrToSend[0]=3;
        //copies the time info into message
        for(int i = 1; i < 8 +1; ++i) {
            arrToSend[i]=nowByteArr[i-1];
        }
        sendMessage(arrToSend);
    }
    // Stores the clock difference sent by the other device
    public void gotMyTimeDifference(byte[] buffer){

        clockDifference= ByteBuffer.wrap(buffer).getFloat();


    }

    // Collects the delta times and computes the clock difference after more than 20 of them
    public void gotMySendTimeDelta(byte[] buffer){

        long deltaTime = ByteBuffer.wrap(buffer).getLong();
        deltaTimes.add(deltaTime);
        Log.i(LOGTAG,"This Delta Time was: "+deltaTime+" = tu");
        if(deltaTimes.size()>20){
            hasToSendNewTimesStamps=false;
            long average=0;
            for (Long l : deltaTimes) {
                average+=l;
            }
            float mFloatAverage = ((float) average)/deltaTimes.size();
            mFloatAverage= mFloatAverage- (0.5f*averagePingTime);

            Log.i(LOGTAG, mFloatAverage+" = tu");
            clockDifference = -mFloatAverage;
            // Send to Client
            sendTimeDifferenceToClient(mFloatAverage);
        }
    }

    public void sendTimeDifferenceToClient(float mFloatClockDifference){
        // Turns the float into indicator (as first byte) and the timediff!
        byte[] b = ByteBuffer.allocate(4).putFloat(mFloatClockDifference).array();

        byte[]arrToSend = new byte[5];
        arrToSend[0]=4;
        //copies the time info into message
        for(int i = 1; i < 4+1; ++i) {
            arrToSend[i]=b[i-1];
        }
        sendMessage(arrToSend);
    }

    public void getLongFromInputStreamByteBuffer(int bytes, byte[] buffer){
        Log.i(LOGTAG,"Local Input ByteBuffer length: "+bytes);
        byte[] longAsByteArr = new byte[8];
        for(int i = 0; i < 8; ++i) {
            longAsByteArr[i] = buffer[i];
            Log.i(LOGTAG, longAsByteArr[i] + " ByteEntry");
        }
        ByteBuffer.wrap(longAsByteArr).getLong();
    }

    @Deprecated
    public Object askForNewData(int bytes){
        return null;
    }
    // THREAD for setting up a Server
    protected class AcceptServerThread extends Thread {
        private final BluetoothServerSocket ServerSocket;

        public AcceptServerThread() {
            // Use a temporary object that is later assigned to ServerSocket
            // because ServerSocket is final.
            BluetoothServerSocket tmp = null;
            try {
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, UUID.fromString(MY_UUID));

            } catch (IOException e) {
                Log.e(LOGTAG, "Socket's listen() method failed", e);
            }
            ServerSocket = tmp;
        }

        public void run() {
            BluetoothSocket socket;
            // Keep listening until exception occurs or a socket is returned; no socket if listen failed.
            while (ServerSocket != null) {
                try {
                    Log.i(LOGTAG,"wainting for accept");
                    socket = ServerSocket.accept();
                    Log.i(LOGTAG,"accepted");
                } catch (IOException e) {
                    Log.i(LOGTAG, "Socket's accept() method failed", e);
                    break;
                }

                if (socket != null) {
                    // A connection was accepted. Perform work associated with
                    // the connection in a separate thread.
                    handler.obtainMessage(HandlerMessage.ACCEPTED_ME_AS_SERVER, 0, -1, socket).sendToTarget();
                    try {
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
            try {
                if (ServerSocket != null) {
                    ServerSocket.close();
                }
            } catch (IOException e) {
                Log.i(LOGTAG, "Could not close the connect socket", e);
            }
        }
    }
    // THREAD for connecting to a Server
    protected class ConnectToServerThread extends Thread {
        private final BluetoothSocket Socket;

        public ConnectToServerThread(BluetoothDevice device) {
            // Use a temporary object that is later assigned to Socket
            // because Socket is final.
            BluetoothSocket tmp = null;
            try {
                // Get a BluetoothSocket to connect with the given BluetoothDevice.
                // MY_UUID is the app's UUID string, also used in the server code.
                tmp = device.createRfcommSocketToServiceRecord(
                        UUID.fromString(MY_UUID));
                Log.i(LOGTAG, "Socket's created successful");
            } catch (IOException e) {
                Log.i(LOGTAG, "Socket's create() method failed", e);
            }
            Socket = tmp;
        }

        public void run() {
            bluetoothAdapter.cancelDiscovery();
            // No socket when its creation failed, so there is nothing to connect.
            if (Socket == null) {
                return;
            }
            try {
                Log.i(LOGTAG, "waiting for connection");
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                Socket.connect();
                Log.i(LOGTAG, "connected");
                // Handle message to handler!
                handler.obtainMessage(HandlerMessage.CONNECTED_ME_TO_SERVER, 0, -1, Socket).sendToTarget();
                serverAcceptThread.cancel();
            } catch (IOException connectException) {
                // Unable to connect; close the socket and return.
                try {
                    Socket.close();
                } catch (IOException closeException) {
                    Log.i(LOGTAG, "Could not close the client socket", closeException);
                }
                return;
            }
        }

        // Closes the client socket and causes the thread to finish.
        public void cancel() {
            try {
                if (Socket != null) {
                    Socket.close();
                }
            } catch (IOException e) {
                Log.i(LOGTAG, "Could not close the client socket", e);
            }
        }
    }
    // THREAD for send/write and receive/read data
    protected class CommunicationThread extends Thread {
        private final BluetoothSocket Socket;
        private final InputStream InputStream;
        private final OutputStream OutputStream;
        private byte[] Buffer;

        public CommunicationThread(BluetoothSocket socket) {
            Socket = socket;
            // Getting the InputStream & OutputStream
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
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
            // Creates the InputStream & OutputStream
            InputStream = tmpIn;
            OutputStream = tmpOut;
        }

        public void run() {
            Buffer = new byte[1024];
            int numBytes = 0;// Keeps track the number of bytes received in buffer
            while (true) {
                try {
                    numBytes = InputStream.read(Buffer); // Stores bytes received in Buffer
                    if (numBytes < 0) {
                        break; // the peer closed the stream
                    }
                    // Passing a copy to the handler, since the next read reuses Buffer
                    handler.obtainMessage(HandlerMessage.INPUTSTREAM_DATA_RECEIVED, numBytes, -1, Buffer.clone()).sendToTarget();
                } catch (IOException e) {
                    Log.d(TAG, "Input stream was disconnected", e);
                    break;
                }
            }
            cancel();
        }

        public void write(byte[] buffer) {
            try {
                OutputStream.write(buffer);  // writes the Buffer (array bytes) to the OutputStream of this device toward the other one
            } catch (IOException e) {
                Log.i(LOGTAG, "Error occurred when sending data", e);
            }
        }

        public void cancel() {
            try {
                Socket.close();
            } catch (IOException e) {
                Log.i(LOGTAG, "Could not close the connect socket", e);
            }
        }
    }
}
