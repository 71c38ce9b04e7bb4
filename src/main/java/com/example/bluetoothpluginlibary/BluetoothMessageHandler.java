/*
 * Handler at the centre of a connection. Connecting threads post the socket here, and this class
 * starts the CommunicationThread and records whether this device is server or client. The
 * communication thread posts incoming data, which is split by its plugin type header.
 * UNITY_MESSAGE payloads are queued until getUnityMessages collects them, and other types go to
 * the receiver registered for that type. Outgoing data gets a type header and is written through
 * the communication thread.
 */
package com.example.bluetoothpluginlibary;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class BluetoothMessageHandler extends Handler {

    private static final String LOGTAG = "Unity";
    public CommunicationThread communicationThread;
    private BluetoothSocket socket;
    private List<byte[]> unityMessages = new ArrayList<>();
    /**
     * Lock flag for unityMessages: writer and reader each spin with 1 ms sleeps until
     * compareAndSet(false, true) succeeds, then set it back to false.
     */
    private AtomicBoolean usingMessageList = new AtomicBoolean();
    private boolean isServer = false;

    private StateOfConnection stateOfConnection = StateOfConnection.NOT_CONNECTED;
    /**
     * Holds at most one receiver per type; registerMessageReceiver enforces this.
     */
    HashMap<BluetoothPluginMessageType, MessageReceiver> messageReceiverHashMap = new HashMap<>();

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case HandlerMessage.INPUTSTREAM_DATA_RECEIVED: // received message
                byte[] readBuff = (byte[]) message.obj;
                receiveData(message.arg1, readBuff);
                break;
            case HandlerMessage.ACCEPTED_ME_AS_SERVER: // server handle
                socket = (BluetoothSocket)message.obj;
                // Server and client start the same CommunicationThread; only the isServer flag
                // differs.
                communicationThread = new CommunicationThread(socket, this);
                communicationThread.start();
                String mConnectedDeviceName = socket.getRemoteDevice().getName();
                Log.i(LOGTAG, "I am the the Server");
                isServer = true;
                break;
            case HandlerMessage.CONNECTED_ME_TO_SERVER: // client handle
                socket = (BluetoothSocket)message.obj;
                communicationThread = new CommunicationThread(socket, this);
                communicationThread.start();
                String mConnectedDeviceName1 = socket.getRemoteDevice().getName();
                Log.i(LOGTAG, "I am the Client");
                isServer = false;
                break;
        }
    }

    private void receiveData(int numbytes, byte[] bytes){
        // The type comes from the message header, and data is the payload with that header
        // removed.
        BluetoothPluginMessageType type = MessageProcessingUtils.getBluetoothPluginMessageType(bytes);
        byte[] data = MessageProcessingUtils.removeHeaderFromMessage(bytes);
        switch (type){
            case NOT_VALID:
                Log.e(LOGTAG, "Recieved a not valid Id from the message");
                break;
            case UNITY_MESSAGE:
                while (!usingMessageList.compareAndSet(false, true)) {
                    Log.e(LOGTAG, "31111 Trying to write whilst reading");
                    try{
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                unityMessages.add(data);
                usingMessageList.set(false);
                break;
            // CLOCK_SYNC and every other type are passed to the registered receiver; without one
            // they are only logged.
            case CLOCK_SYNC:
                notifyReceiver(type, data);
                break;
        default:
            notifyReceiver(type, data);
        }
    }

    public void sendUnityMessage(byte[] message){
        byte[] finalMessage = MessageProcessingUtils.addBluetoothPluginHeaderToMessage(message, BluetoothPluginMessageType.UNITY_MESSAGE);
        // Needs an established connection, because communicationThread is set only once a socket
        // arrives; BluetoothAPI.sendMessage checks isConnected first.
        communicationThread.write(finalMessage);
    }

    public void notifyReceiver(BluetoothPluginMessageType type, byte[] data){
        if (messageReceiverHashMap.containsKey(type)) {
            messageReceiverHashMap.get(type).receiveMessage(data);
        }else{
            Log.e(LOGTAG, "No message receiver registered for this message type");
        }
    }

    public List<byte[]> getUnityMessages(){
        while (!usingMessageList.compareAndSet(false, true)) {
            Log.e(LOGTAG, "31112 Trying to read whilst writing");
            try{
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // Swapping in a new list hands the caller every queued message. Messages that arrive later
        // go into the new list, so each message is returned once.
        List<byte[]> tmp = unityMessages;
        unityMessages = new ArrayList<byte[]>();
        usingMessageList.set(false);
        return tmp;
    }

    /**
     * A second registration for the same type throws instead of replacing the first.
     */
    public void registerMessageReceiver(BluetoothPluginMessageType type, MessageReceiver receiver) throws Exception {
        if (messageReceiverHashMap.containsKey(type)) {
            throw new Exception("A receiver for this type is already registered");
        }
        messageReceiverHashMap.put(type, receiver);
    }

    public void unregisterMessageReceiver(BluetoothPluginMessageType type) throws Exception {
        if (!messageReceiverHashMap.containsKey(type)) {
            throw new Exception("No receiver for this type registered");
        }
        messageReceiverHashMap.remove(type);
    }

    public void sendClockSyncMessage(byte[] data){
        byte[] message = MessageProcessingUtils.addBluetoothPluginHeaderToMessage(data, BluetoothPluginMessageType.CLOCK_SYNC);
        communicationThread.write(message);
    }

    public void reset(){
        if (communicationThread != null && communicationThread.isAlive()) {
            Log.i(LOGTAG, "Shutting down communicationThread");
            communicationThread.cancel();
            // The queue is cleared only when a live communication thread was cancelled.
            unityMessages = new ArrayList<>();
        }
    }

    /**
     * Reports connected only when a socket has arrived, the socket reports a connection, and the
     * communication thread also reports one.
     */
    public boolean isConnected(){
        if (socket != null && communicationThread != null){
            if (socket.isConnected()){
                return communicationThread.isConnected();
            }
        }
        return false;
    }

    public boolean isServer(){
        return isServer;
    }
}
