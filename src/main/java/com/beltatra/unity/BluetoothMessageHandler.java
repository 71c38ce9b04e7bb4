/*
 * An Android Handler that receives messages from the accept, connect and communication threads and
 * serves as the shared hub for connection state. A socket delivered as ACCEPTED_ME_AS_SERVER or
 * CONNECTED_ME_TO_SERVER starts a CommunicationThread and records the role. Incoming data is split
 * by its plugin header: UNITY_MESSAGE payloads are queued for getUnityMessages, and other valid
 * types go to the MessageReceiver registered for that type. Outgoing Unity and clock-sync payloads
 * get their header and are written through the communication thread.
 */
package com.beltatra.unity;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class BluetoothMessageHandler extends Handler {
    private final static String LOGTAG = "Unity";
    private List<byte[]> unityMessages = new ArrayList<>();
    private BluetoothSocket socket;
    public CommunicationThread communicationThread;
    /**
     * Serves as a spin lock: whoever switches it from false to true owns unityMessages until
     * setting it back to false.
     */
    private AtomicBoolean usingMessageList = new AtomicBoolean();
    private boolean isServer = false;
    private StateOfConnection stateOfConnection = StateOfConnection.NOT_CONNECTED;
    /**
     * Holds at most one receiver per message type; registering a second one for a type throws.
     */
    HashMap<BluetoothPluginMessageType, MessageReceiver> messageReceiverHashMap = new HashMap<>();

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // data read from the connection
            case HandlerMessage.INPUTSTREAM_DATA_RECEIVED:
                receiveData(msg.arg1, (byte[]) msg.obj);
                break;
            // connection accepted as server
            case HandlerMessage.ACCEPTED_ME_AS_SERVER:
                // obj must be the BluetoothSocket sent by the server or client thread; this
                // handler now owns it and the thread reading it.
                socket = (BluetoothSocket) msg.obj;
                communicationThread = new CommunicationThread(socket, this);
                communicationThread.start();
                String remoteDeviceName = socket.getRemoteDevice().getName();
                Log.i(LOGTAG, "I am the the Server");
                // The role stays true until a CONNECTED_ME_TO_SERVER message or a fresh handler
                // replaces it.
                isServer = true;
                break;
            // connected to a server as client
            case HandlerMessage.CONNECTED_ME_TO_SERVER:
                socket = (BluetoothSocket) msg.obj;
                communicationThread = new CommunicationThread(socket, this);
                communicationThread.start();
                remoteDeviceName = socket.getRemoteDevice().getName();
                Log.i(LOGTAG, "I am the Client");
                isServer = false;
                break;

        }
    }

    /**
     * The type is read from the header before the header is stripped. The default branch covers
     * every type except NOT_VALID and UNITY_MESSAGE.
     */
    private void receiveData(int numberOfBytes, byte[] bytesWithHeadder) {
        BluetoothPluginMessageType type = MessageProcessingUtils.getBluetoothPluginMessageType(bytesWithHeadder);

        byte[] messageBytes = MessageProcessingUtils.removeHeaderFromMessage(bytesWithHeadder);
        switch (type) {
            case NOT_VALID:
                Log.e(LOGTAG, "Recieved a not valid Id from the message");
                break;

            case UNITY_MESSAGE:
                // Waits in 1 ms steps while a reader holds the list, then holds it itself.
                while (!usingMessageList.compareAndSet(false, true)) {
                    Log.e(LOGTAG, "31111 Trying to write whilst reading");
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                unityMessages.add(messageBytes);
                usingMessageList.set(false);
                break;
            default:
                notifyReceiver(type, messageBytes);
        }


    }

    /**
     * Needs a started communicationThread; BluetoothAPI.sendMessage checks isConnected before
     * calling this.
     */
    public void sendUnityMessage(byte[] dataToSend) {
        dataToSend = MessageProcessingUtils.addBluetoothPluginHeaderToMessage(dataToSend, BluetoothPluginMessageType.UNITY_MESSAGE);
        communicationThread.write(dataToSend);
    }

    public void notifyReceiver(BluetoothPluginMessageType receivedType, byte[] message) {
        if (messageReceiverHashMap.containsKey(receivedType)) {
            messageReceiverHashMap.get(receivedType).receiveMessage(message);
        } else {
            Log.e(LOGTAG, "No message receiver registered for this message type");
        }
    }

    /**
     * Swaps in a fresh list instead of copying, so later writes never touch the returned list and
     * each message is handed out once.
     */
    public List<byte[]> getUnityMessages() {
        while (!usingMessageList.compareAndSet(false, true)) {
            Log.e(LOGTAG, "31112 Trying to read whilst writing");
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        List<byte[]> messages = unityMessages;
        unityMessages = new ArrayList<>();
        usingMessageList.set(false);
        return messages;
    }

    public void registerMessageReceiver(BluetoothPluginMessageType receiverType, MessageReceiver messageReceiver) throws Exception {
        if (messageReceiverHashMap.containsKey(receiverType)) {
            throw new Exception("A receiver for this type is already registered");
        } else {
            messageReceiverHashMap.put(receiverType, messageReceiver);
        }
    }

    public void unregisterMessageReceiver(BluetoothPluginMessageType receiverType) throws Exception {
        if (!messageReceiverHashMap.containsKey(receiverType)) {
            throw new Exception("No receiver for this type registered");
        } else {
            messageReceiverHashMap.remove(receiverType);
        }
    }

    public void sendClockSyncMessage(byte[] data) {
        data = MessageProcessingUtils.addBluetoothPluginHeaderToMessage(data, BluetoothPluginMessageType.CLOCK_SYNC);
        communicationThread.write(data);
    }

    /**
     * The queue is cleared only when a live communication thread was cancelled.
     */
    public void reset() {
        if (communicationThread != null && communicationThread.isAlive()) {
            Log.i(LOGTAG, "Shutting down communicationThread");
            communicationThread.cancel();
            unityMessages = new ArrayList<>();
        }
    }


    /**
     * Connected requires both the socket and the thread to exist and to report connected; before
     * any socket arrives this returns false.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        if (socket != null && communicationThread != null) {
            isConnected = socket.isConnected() && communicationThread.isConnected();
        }
        return isConnected;
    }

    public boolean isServer() {
        return isServer;
    }
}
