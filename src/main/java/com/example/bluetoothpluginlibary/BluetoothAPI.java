/*
 * Entry point of the plugin: holds the Bluetooth adapter, one message handler, the listening and
 * connecting threads, the discovery receiver and a clock synchroniser. buildServer starts an
 * AcceptServerThread and connectToDevice starts a ConnectToServerThread. Both threads post their
 * socket to the shared handler, which starts the communication thread; sendMessage, fetchMessages
 * and isConnected then go through that handler. resetConnection cancels the threads and replaces
 * the handler and synchroniser. The no-argument constructor leaves context null, so setContext
 * must be called before any method that starts an activity or registers the receiver.
 */
package com.example.bluetoothpluginlibary;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BluetoothAPI {
    private static final String LOGTAG = "Unity";
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_BLUETOOTH_CONNECT = 2;
    /**
     * The server registers its service record under SERVICE_NAME and this UUID, and the client
     * connects with the same UUID, so both devices must use equal values.
     */
    private final String MY_UUID = "b4477509-d22a-4827-99e9-0d5ec1729f3c";
    private final String SERVICE_NAME = "beltatra2";
    private final BluetoothDiscoveryBroadcastReciever bluetoothDiscoveryBroadcastReciever = new BluetoothDiscoveryBroadcastReciever();
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothMessageHandler bluetoothMessageHandler;
    private ConnectToServerThread connectToServerThread;
    private AcceptServerThread acceptServerThread;
    private LocationPermissionGetter locationPermissionGetter;
    /**
     * Keyed by hardware address; filled only by updatePairedDevices, so it holds only bonded
     * devices of the three accepted device classes.
     */
    private HashMap<String,BluetoothDevice> pairedDevices = new HashMap<>();
    private ClockSynchroniser clockSynchroniser;

    /**
     * Unlike the other constructor, this one sets no context, runs no permission check and leaves
     * pairedDevices empty until getPairedDevices refreshes it.
     */
    public BluetoothAPI() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothMessageHandler = new BluetoothMessageHandler();
        clockSynchroniser = new ClockSynchroniser(bluetoothMessageHandler);
        if (bluetoothAdapter == null) {
            Log.e(LOGTAG, "Your device doesnt support bluetooth");
        }
    }

    public BluetoothAPI(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // updatePairedDevices returns an empty map for a null adapter, so this call does not fail
        // before the null check below.
        pairedDevices = updatePairedDevices();
        bluetoothMessageHandler = new BluetoothMessageHandler();
        clockSynchroniser = new ClockSynchroniser(bluetoothMessageHandler);
        if (bluetoothAdapter == null) {
            Log.e(LOGTAG, "Your device doesnt support bluetooth");
        }
        locationPermissionGetter = new LocationPermissionGetter(this.context);
        locationPermissionGetter.checkLocationPermission();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void buildServer() {
        if (bluetoothAdapter != null) {
            Log.i(LOGTAG, "Bluetooth adapter works");
        }
        if (bluetoothAdapter == null) {
            Log.i(LOGTAG, "Device does not support BT");
        }

        // Each call starts a new listening thread and cancels an earlier one that still listens.
        if (acceptServerThread != null && acceptServerThread.isAlive()) {
            acceptServerThread.cancel();
        }
        // The new thread shares bluetoothMessageHandler, so a socket it accepts reaches the same
        // handler that isConnected and sendMessage query.
        acceptServerThread = new AcceptServerThread(bluetoothAdapter, SERVICE_NAME, MY_UUID, bluetoothMessageHandler);
        acceptServerThread.start();
    }

    public boolean isServer(){
        return bluetoothMessageHandler.isServer();
    }

    /**
     * Paired devices are looked up first, then devices from the last discovery. true only means a
     * connect thread was started; whether it connected is seen later through isConnected. Any
     * listening thread is cancelled so this device does not also accept a connection as server.
     */
    public boolean connectToDevice(String deviceAddress, int destinationDeviceType) {
        if (pairedDevices.containsKey(deviceAddress) && pairedDevices.get(deviceAddress) != null){
            connectToServerThread = new ConnectToServerThread(bluetoothAdapter, pairedDevices.get(deviceAddress), MY_UUID, bluetoothMessageHandler, destinationDeviceType);
            connectToServerThread.start();
            if (acceptServerThread != null && acceptServerThread.isAlive()) {
                acceptServerThread.cancel();
            }
            Log.i(LOGTAG, "started connectToServerThread with paired device");
            return true;
        }

        if (bluetoothDiscoveryBroadcastReciever.getDiscoveredDevices().containsKey(deviceAddress)) {
            connectToServerThread = new ConnectToServerThread(bluetoothAdapter, bluetoothDiscoveryBroadcastReciever.getDiscoveredDevices().get(deviceAddress), MY_UUID, bluetoothMessageHandler, destinationDeviceType);
            connectToServerThread.start();
            if (acceptServerThread != null && acceptServerThread.isAlive()) {
                acceptServerThread.cancel();
            }
            Log.i(LOGTAG, "started connectToServerThread with new discovered Device");
            return true;
        }

        return false;
    }

    public boolean isConnected(){
        return bluetoothMessageHandler.isConnected();
    }

    /**
     * Diagnostic only: logs the name of every live thread, then the state of the three plugin
     * threads.
     */
    public void getThreadStates(){
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        Log.i(LOGTAG, "------------------------------");
        for (Thread t : threadSet) {
            Log.i(LOGTAG, t.getName());
        }
        Log.i(LOGTAG, "Status:");
        if (connectToServerThread != null ) {
            Log.i(LOGTAG, "connectToServerThread status:" + connectToServerThread.getState());
        }
        if (acceptServerThread != null) {
            Log.i(LOGTAG, "acceptServerThread status:" + acceptServerThread.getState());
        }
        if (bluetoothMessageHandler.communicationThread != null){
            Log.i(LOGTAG, "communicationThread status:" + bluetoothMessageHandler.communicationThread.getState());
        }
        Log.i(LOGTAG, "------------------------------");
    }

    public void resetConnection() {

        if (connectToServerThread != null && connectToServerThread.isAlive()) {
            Log.i(LOGTAG, "Shutting down connectToServerThread");
            connectToServerThread.cancel();
        }

        if (acceptServerThread != null && acceptServerThread.isAlive()) {
            Log.i(LOGTAG, "Shutting down acceptServerThread");
            acceptServerThread.cancel();
        }

        // Cancels the communication thread of the old handler before it is replaced.
        bluetoothMessageHandler.reset();

        // A fresh handler drops the old role, socket, message queue and registered receivers. The
        // synchroniser is rebuilt because it is bound to a handler at construction.
        bluetoothMessageHandler = new BluetoothMessageHandler();
        clockSynchroniser = new ClockSynchroniser(bluetoothMessageHandler);
    }

    public boolean deviceSupportsBluetooth() {
        return bluetoothAdapter != null;
    }

    public void initBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            Log.e(LOGTAG, "Your device doesnt support bluetooth");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Only shows the system prompt and does not wait for the result; bluetoothIsOn can be
            // polled afterwards.
            context.startActivity(enableBtIntent);
        }
    }

    public boolean bluetoothIsOn() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Returns a flat array of address and name pairs; for two devices it is {addr0, name0, addr1,
     * name1}, and with none it is empty. The pair order follows HashMap iteration.
     */
    public String[] getPairedDevices() {
        pairedDevices = updatePairedDevices();
        String deviceInfo[] = new String[pairedDevices.size() * 2];
        if (pairedDevices.size() > 0) {
            int i = 0;
            for (String key : pairedDevices.keySet()) {
                String deviceName = pairedDevices.get(key).getName();
                deviceInfo[i] = pairedDevices.get(key).getAddress();
                deviceInfo[i + 1] = deviceName;
                i = i + 2;
            }
        }
        return deviceInfo;
    }

    public void discoverNewDevices() {
        Log.i(LOGTAG, "trying to discover new devices");

        // Clears earlier results so the list reflects only this discovery run.
        bluetoothDiscoveryBroadcastReciever.clearDiscoveredDevices();
        if (bluetoothAdapter.isDiscovering()) // if discovery is already running
                stopDiscovery();
        // The receiver is registered only once discovery has started; a running discovery was
        // stopped above, and that step also unregisters the receiver, so it is not registered
        // twice.
        if (bluetoothAdapter.startDiscovery()) {
            Log.i(LOGTAG, "Sucessfully started Discovery");
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(bluetoothDiscoveryBroadcastReciever, filter);
        } else { // Wasn't able to start discovering
            Log.i(LOGTAG, "Wasn't able to start Discovery");
        }

    }

    /**
     * Falls back to the hardware address when the adapter reports no name.
     */
    public String getDeviceName() {
        String deviceName = bluetoothAdapter.getName();
        if (deviceName == null) {
            deviceName = bluetoothAdapter.getAddress();
        }
        return deviceName;
    }

    public boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    /**
     * Uses the same flat layout as getPairedDevices; a device without a name is listed as
     * "NoName".
     */
    public String[] getNewDiscoveredDevices() {
        HashMap<String, BluetoothDevice> discoveredDeviceMap = bluetoothDiscoveryBroadcastReciever.getDiscoveredDevices();
        String deviceInfo[] = new String[discoveredDeviceMap.size() * 2];
        int i = 0;
        for (String key : discoveredDeviceMap.keySet()) {
            deviceInfo[i] = discoveredDeviceMap.get(key).getAddress();
            if (discoveredDeviceMap.get(key).getName() != null) {
                deviceInfo[i + 1] = discoveredDeviceMap.get(key).getName();
            } else {
                deviceInfo[i + 1] = "NoName";
            }
            i = i + 2;
        }
        return deviceInfo;
    }

    public void makeDeviceVisible() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Requests 60 seconds of visibility.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
        context.startActivity(discoverableIntent);
    }

    public void requestBluetoothConnectPermission() {
        Log.i(LOGTAG, "___Requesting Connect Permission___");
        // context must be an Activity here or the cast fails. Request code 2 identifies the answer
        // in the activity's permission result callback.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT);
    }

    public void stopDiscovery() {
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching it lets stopDiscovery run before the first discovery or run twice.
        try {
            context.unregisterReceiver(bluetoothDiscoveryBroadcastReciever);
        } catch (java.lang.IllegalArgumentException exception) {
            Log.i(LOGTAG, "Reciever is already unregisterd");
        }
        if (!bluetoothAdapter.isDiscovering())
            Log.i(LOGTAG, "Terminated Discovery");
    }

    public void syncTime() {
        clockSynchroniser.initiateTimeSync();
    }

    public boolean timeSyncIsFinished(){
        return clockSynchroniser.isFinished();
    }

    public long getTimeSyncResult(){
        return clockSynchroniser.getResult();
    }


    /**
     * When not connected the message is logged and dropped, not queued.
     */
    public void sendMessage(byte[] message) {
        if (!isConnected()){
            Log.e(LOGTAG, "Cannot send Message. No Connection.");
            return;
        }
        bluetoothMessageHandler.sendUnityMessage(message);
    }

    public byte[] fetchMessages() {
        // returns all messages which the Unity side hasn't fetched yet
        // Protocol: [ [#1.Msg size], [#1.Msg], [#2.Msg size], [#2.Msg], ...]
        if (!isConnected()){
            Log.e(LOGTAG, "Cannot fetch Message. No Connection.");
            return new byte[0];
        }

        // Fetching all unityMessages from BluetoothMessageHandler
        List<byte[]> messages = bluetoothMessageHandler.getUnityMessages();
        int totalSizeOfMessages = 0;
        for (byte[] msg : messages){
            totalSizeOfMessages += msg.length;
        }

        // Adding a 4 Byte header (Integer) for each Message telling the size of it
        int totalSizeOfMessagesWithLengthHeader = totalSizeOfMessages + 4* messages.size();
        byte[] messagesWithHeader = new byte[totalSizeOfMessagesWithLengthHeader];

        // Diagnostic logging only; it does not change the result.
        if (totalSizeOfMessagesWithLengthHeader == 0 && messages.size() > 0){
            Log.e(LOGTAG, "messages size: " + messages.size());
            Log.e(LOGTAG, "totalSizeOfMessages: " + totalSizeOfMessages);
            Log.e(LOGTAG, "totalSizeOfMessagesWithLengthHeader: " + totalSizeOfMessagesWithLengthHeader);
            Log.e(LOGTAG, "");
            Log.e(LOGTAG, "messages.get(0): " + messages.get(0));
            Log.e(LOGTAG, "messages.get(0).length: " + messages.get(0).length);
        }

        // The pointer advances by the real header and payload lengths. A failed copy is logged and
        // the loop goes on with the next message.
        int byteArrayPointer = 0;
        for(byte[] msg : messages){
            byte[] header = MessageProcessingUtils.getByteArrayFromInt(msg.length);
            try {
                System.arraycopy(header, 0, messagesWithHeader, byteArrayPointer, header.length);
            } catch (Exception e){
                Log.e(LOGTAG, "messages size: " + messages.size());
                Log.e(LOGTAG, "totalSizeOfMessages: " + totalSizeOfMessages);
                Log.e(LOGTAG, "totalSizeOfMessagesWithLengthHeader: " + totalSizeOfMessagesWithLengthHeader);
                Log.e(LOGTAG, "");
                Log.e(LOGTAG, "messages.get(0): " + messages.get(0));
                Log.e(LOGTAG, "messages.get(0).length: " + messages.get(0).length);
                e.printStackTrace();
                e.printStackTrace();
            }
            byteArrayPointer += header.length;
            try {
                System.arraycopy(msg, 0, messagesWithHeader, byteArrayPointer, msg.length);
            } catch (Exception e){
                Log.e(LOGTAG, "messages size: " + messages.size());
                Log.e(LOGTAG, "totalSizeOfMessages: " + totalSizeOfMessages);
                Log.e(LOGTAG, "totalSizeOfMessagesWithLengthHeader: " + totalSizeOfMessagesWithLengthHeader);
                Log.e(LOGTAG, "");
                Log.e(LOGTAG, "messages.get(0): " + messages.get(0));
                Log.e(LOGTAG, "messages.get(0).length: " + messages.get(0).length);
                e.printStackTrace();
            }
            byteArrayPointer += msg.length;
        }

        return messagesWithHeader;
    }


    /**
     * Returns bonded devices keyed by address, or an empty map when there is no adapter.
     */
    private HashMap<String,BluetoothDevice> updatePairedDevices(){
        if (bluetoothAdapter == null) {
            return new HashMap<>();
        }
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevicesSet = bluetoothAdapter.getBondedDevices();
        HashMap<String,BluetoothDevice> pairedDevicesMap = new HashMap<>();
        // If there are paired devices
        if (pairedDevicesSet.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevicesSet) {
                // Compares the full device class, while the discovery receiver compares only the
                // major class. A paired phone of any other phone class is therefore left out here,
                // even though discovery would accept it.
                if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PHONE_SMART ||
                        device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.COMPUTER_LAPTOP ||
                        device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA){
                    pairedDevicesMap.put(device.getAddress(), device);
                }
            }
        }
        return pairedDevicesMap;
    }
}
