/*
 * A Unity-facing facade over Android Bluetooth that owns the default adapter, a map of bonded
 * phones and PDAs keyed by address, a discovery receiver and one BluetoothMessageHandler shared
 * with the server and client threads. buildServer starts a listening thread and connectToDevice
 * starts a client thread to a paired or discovered device. Whichever socket arrives first is
 * handed to the handler, which then reports the role and the connection state. sendMessage and
 * fetchMessages pass byte payloads through the handler only while connected. resetConnection
 * cancels the threads and replaces the handler and the ClockSynchroniser bound to it.
 */
package com.beltatra.unity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BluetoothAPI {
    private static final String LOGTAG = "Unity";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The same receiver instance is registered in discoverNewDevices and unregistered in
     * stopDiscovery. Its map is read by connectToDevice and getNewDiscoveredDevices.
     */
    private final BluetoothDiscoveryBroadcastReciever bluetoothDiscoveryBroadcastReciever = new BluetoothDiscoveryBroadcastReciever();
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Both the listening side in buildServer and the connecting side in connectToDevice use this
     * UUID and the service name, so two devices running this code look up the same RFCOMM service.
     */
    private final String MY_UUID = "b4477509-d22a-4827-99e9-0d5ec1729f3c";
    private final String SERVICE_NAME = "beltatra2";
    private AcceptServerThread acceptServerThread;
    private ConnectToServerThread connectToServerThread;
    private ClockSynchroniser clockSynchroniser;

    /**
     * Keyed by MAC address string and rebuilt by updatePairedDevices, so it only holds bonded
     * devices of the three accepted device classes.
     */
    private HashMap<String, BluetoothDevice> pairedDevices = new HashMap<>();
    private BluetoothMessageHandler bluetoothMessageHandler;

    private Context context;
    private LocationPermissionGetter locationPermissionGetter;



    /**
     * Unlike the Context constructor, this one creates no LocationPermissionGetter and never
     * checks location permission.
     */
    public BluetoothAPI() {      //uses current Activity instead of a provided Context
        context = UnityPlayer.currentActivity;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // bluetoothAdapter must be assigned first, because updatePairedDevices reads the field;
        // with a null adapter it still returns an empty map.
        pairedDevices = updatePairedDevices();
        bluetoothMessageHandler = new BluetoothMessageHandler();
        clockSynchroniser = new ClockSynchroniser(bluetoothMessageHandler);
        if (bluetoothAdapter == null) {
            Log.e(LOGTAG, "Your device doesnt support bluetooth");
        }
    }

    public BluetoothAPI(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        pairedDevices = updatePairedDevices();
        bluetoothMessageHandler = new BluetoothMessageHandler();
        clockSynchroniser = new ClockSynchroniser(bluetoothMessageHandler);
        if (bluetoothAdapter == null) {
            Log.e(LOGTAG, "Your device doesnt support bluetooth");
        }

        // Only this constructor requests the location permission check.
        locationPermissionGetter = new LocationPermissionGetter(this.context);
        locationPermissionGetter.checkLocationPermission();
    }

    public void buildServer() {
        if (bluetoothAdapter != null) {
            Log.i(LOGTAG, "Bluetooth adapter works");
        }
        if (bluetoothAdapter == null) {
            Log.i(LOGTAG, "Device does not support BT");
        }

        // Cancelling closes the old listening socket, so its blocked accept fails and that thread
        // ends before a new listener is created.
        if (acceptServerThread != null && acceptServerThread.isAlive()) {
            acceptServerThread.cancel();
        }
        // The socket this thread accepts reaches bluetoothMessageHandler as an
        // ACCEPTED_ME_AS_SERVER message, which marks this device as server.
        acceptServerThread = new AcceptServerThread(bluetoothAdapter, SERVICE_NAME, MY_UUID, bluetoothMessageHandler);
        acceptServerThread.start();
    }

    public boolean isServer() {
        return bluetoothMessageHandler.isServer();
    }

    /**
     * Paired devices are checked first, so an address that is both paired and discovered connects
     * through the bonded BluetoothDevice. A true result only means a client thread was started;
     * the actual connection shows later through isConnected. repeatsUntilStop is passed through
     * unchanged.
     */
    public boolean connectToDevice(String deviceAddressToConnect, int repeatsUntilStop) {
        if (pairedDevices.containsKey(deviceAddressToConnect)) {
            if (pairedDevices.get(deviceAddressToConnect) != null) {
                connectToServerThread = new ConnectToServerThread(bluetoothAdapter, pairedDevices.get(deviceAddressToConnect), MY_UUID, bluetoothMessageHandler, repeatsUntilStop);
                connectToServerThread.start();
                // Closing the listener keeps it from handing a second socket, as server, to the
                // same shared handler while this device connects as client.
                if(acceptServerThread != null &&acceptServerThread.isAlive())
                {
                    acceptServerThread.cancel();
                }
                Log.i(LOGTAG, "started connectToServerThread with paired device");
                return true;
            }
        }

        if (bluetoothDiscoveryBroadcastReciever.getDiscoveredDevices().containsKey(deviceAddressToConnect)) {
            connectToServerThread = new ConnectToServerThread(bluetoothAdapter, bluetoothDiscoveryBroadcastReciever.getDiscoveredDevices().get(deviceAddressToConnect), MY_UUID, bluetoothMessageHandler, repeatsUntilStop);
            connectToServerThread.start();
            if(acceptServerThread != null && acceptServerThread.isAlive())
            {
                acceptServerThread.cancel();
            }
            Log.i(LOGTAG, "started connectToServerThread with new discovered Device");
            return true;
        } else {
            // False when the address is in neither map, or when its paired entry is null and it
            // was not discovered.
            return false;
        }
    }

    public boolean isConnected() {
        return bluetoothMessageHandler.isConnected();
    }

    /**
     * Only logs and returns nothing: first the name of every live thread in the process, then the
     * state of the three threads this API tracks.
     */
    public void getThreadStates() {
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        Log.i(LOGTAG, "------------------------------");
        for (Thread t : threads) {
            Log.i(LOGTAG, t.getName());
        }
        Log.i(LOGTAG, "Status:");
        if (connectToServerThread != null) {
            Log.i(LOGTAG, "connectToServerThread status:" + connectToServerThread.getState());
        }
        if (acceptServerThread != null) {
            Log.i(LOGTAG, "acceptServerThread status:" + acceptServerThread.getState());
        }
        if (bluetoothMessageHandler.communicationThread != null) {
            Log.i(LOGTAG, "communicationThread status:" + bluetoothMessageHandler.communicationThread.getState());
        }
        Log.i(LOGTAG, "------------------------------");
    }

    /**
     * handler.reset must run before the field is replaced, since it cancels the communication
     * thread owned by the old handler. The new handler starts with isServer false and no socket.
     * The ClockSynchroniser is rebuilt because it was constructed around the old handler.
     */
    public void resetConnection() {
        if (connectToServerThread != null && connectToServerThread.isAlive()) {
            Log.i(LOGTAG, "Shutting down connectToServerThread");
            connectToServerThread.cancel();
        }
        if (acceptServerThread != null && acceptServerThread.isAlive()) {
            Log.i(LOGTAG, "Shutting down acceptServerThread");
            acceptServerThread.cancel();
        }
        bluetoothMessageHandler.reset();
        bluetoothMessageHandler = new BluetoothMessageHandler();
        clockSynchroniser = new ClockSynchroniser(bluetoothMessageHandler);
    }

    /**
     * True whenever a default adapter was found at construction.
     */
    public boolean deviceSupportsBluetooth() {
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only launches the system enable request and does not wait for the user's answer, so
     * bluetoothIsOn may still return false right after this call.
     */
    public void initBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            Log.e(LOGTAG, "Your device doesnt support bluetooth");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBT);
        }
    }

    public boolean bluetoothIsOn() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Returns a flat array of address and name pairs, for example [addr0, name0, addr1, name1] for
     * two devices, ordered by HashMap iteration. The map is refreshed on each call. Names are
     * copied as returned, so an entry may be null, unlike getNewDiscoveredDevices.
     */
    public String[] getPairedDevices() {
        this.pairedDevices = updatePairedDevices();

        //Fill Array with bondedDevices and their names
        String[] bondedDevicesInfo = new String[pairedDevices.size() * 2];

        if (pairedDevices.size() > 0) {
            int count = 0;
            for (String key : pairedDevices.keySet()) {
                String bondName = pairedDevices.get(key).getName();
                bondedDevicesInfo[count] = pairedDevices.get(key).getAddress();
                bondedDevicesInfo[count + 1] = bondName;
                count += 2;
            }
        }
        return bondedDevicesInfo;

    }

    /**
     * Previous results are cleared first, so the discovered list only holds devices found in this
     * run. A running discovery is stopped, which also unregisters the receiver, before it is
     * registered again. The receiver is registered only when startDiscovery reports success.
     */
    public void discoverNewDevices() {
        Log.i(LOGTAG, "trying to discover new devices");
        bluetoothDiscoveryBroadcastReciever.clearDiscoveredDevices();
        if (bluetoothAdapter.isDiscovering()) {
            stopDiscovery();
        }

        if (bluetoothAdapter.startDiscovery()) {
            Log.i(LOGTAG, "Sucessfully started Discovery");
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(bluetoothDiscoveryBroadcastReciever, filter);
        } else {
            Log.i(LOGTAG, "Wasn't able to start Discovery");
        }
    }

    /**
     * Falls back to the adapter's MAC address when the adapter has no name.
     */
    public String getDeviceName() {
        String DeviceName = bluetoothAdapter.getName();
        if (DeviceName == null) {
            return bluetoothAdapter.getAddress();
        }
        return DeviceName;
    }

    public boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    /**
     * Same flat address and name layout as getPairedDevices, but a null name becomes "NoName". It
     * reads the receiver's live map, so a later call during discovery can return more entries.
     */
    public String[] getNewDiscoveredDevices() {
        HashMap<String, BluetoothDevice> discoveredDevices = bluetoothDiscoveryBroadcastReciever.getDiscoveredDevices();
        String[] discoveredDevicesByName = new String[discoveredDevices.size() * 2];
        int count = 0;
        for (String key : discoveredDevices.keySet()) {
            discoveredDevicesByName[count] = discoveredDevices.get(key).getAddress();
            if (discoveredDevices.get(key).getName() != null) {
                discoveredDevicesByName[count + 1] = discoveredDevices.get(key).getName();
            } else {
                discoveredDevicesByName[count + 1] = "NoName";
            }
            count += 2;
        }
        return discoveredDevicesByName;
    }

    /**
     * Asks through the system dialog for 60 seconds of discoverability; the user may decline.
     */
    public void makeDeviceVisible() {
        Intent discoverableIntent =
                new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
        context.startActivity(discoverableIntent);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Catching it lets this method run repeatedly, or before any discovery was started.
     */
    public void stopDiscovery() {

        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        try {
            context.unregisterReceiver(bluetoothDiscoveryBroadcastReciever);
        } catch (IllegalArgumentException e) {
            Log.i(LOGTAG, "Reciever is already unregisterd");
        }

        if (!bluetoothAdapter.isDiscovering()) {
            Log.i(LOGTAG, "Terminated Discovery");
        }
    }

    /**
     * Delegates to the current ClockSynchroniser; after resetConnection this is the new instance
     * bound to the new handler.
     */
    public void syncTime() {
        clockSynchroniser.initiateTimeSync();
    }

    public boolean timeSyncIsFinished() {
        return clockSynchroniser.isFinished();
    }

    public long getTimeSyncResult() {
        return clockSynchroniser.getResult();
    }

    /**
     * The handler adds the UNITY_MESSAGE header before writing; while not connected the payload is
     * dropped and only an error is logged.
     */
    public void sendMessage(byte[] message) {
        if (!isConnected()) {
            Log.e(LOGTAG, "Cannot send Message. No Connection.");
            return;
        }
        bluetoothMessageHandler.sendUnityMessage(message);
    }

    /**
     * Drains the handler's queue, so each received message is returned once. For each message the
     * output holds a header from getByteArrayFromInt with its length, then its bytes. Messages of
     * 3 and 5 bytes give 3 + 5 + 2 * 4 = 16 bytes: header at 0..3, payload at 4..6, header at
     * 7..10, payload at 11..15. With no connection, or no queued messages, the result is empty.
     */
    public byte[] fetchMessages() {
        if (!isConnected()) {
            Log.e(LOGTAG, "Cannot fetch Message. No Connection.");
            return new byte[0];
        }

        List<byte[]> messages = bluetoothMessageHandler.getUnityMessages();
        int totalSizeOfMessages = 0;
        for (byte[] b : messages) {
            totalSizeOfMessages += b.length;
        }
        int totalSizeOfMessagesWithLengthHeader = totalSizeOfMessages + messages.size() * 4;
        byte[] totalMessagesWithLengthHeader = new byte[totalSizeOfMessagesWithLengthHeader];

        if (totalSizeOfMessagesWithLengthHeader == 0 && messages.size() > 0) {
            Log.e(LOGTAG, "messages size: " + messages.size());
            Log.e(LOGTAG, "totalSizeOfMessages: " + totalSizeOfMessages);
            Log.e(LOGTAG, "totalSizeOfMessagesWithLengthHeader: " + totalSizeOfMessagesWithLengthHeader);
            Log.e(LOGTAG, "");
            Log.e(LOGTAG, "messages.get(0): " + messages.get(0));
            Log.e(LOGTAG, "messages.get(0).length: " + messages.get(0).length);
        }


        // The write position advances by the actual header length and then the payload length, so
        // each header sits directly before its payload.
        int nextFreeFieldIndex = 0;
        for (byte[] message : messages) {
            byte[] lengthInBytes = MessageProcessingUtils.getByteArrayFromInt(message.length);
            try {
                System.arraycopy(lengthInBytes, 0, totalMessagesWithLengthHeader, nextFreeFieldIndex, lengthInBytes.length);
            } catch (Exception e) {
                Log.e(LOGTAG, "messages size: " + messages.size());
                Log.e(LOGTAG, "totalSizeOfMessages: " + totalSizeOfMessages);
                Log.e(LOGTAG, "totalSizeOfMessagesWithLengthHeader: " + totalSizeOfMessagesWithLengthHeader);
                Log.e(LOGTAG, "");
                Log.e(LOGTAG, "messages.get(0): " + messages.get(0));
                Log.e(LOGTAG, "messages.get(0).length: " + messages.get(0).length);
                e.printStackTrace();
                e.printStackTrace();
            }
            nextFreeFieldIndex += lengthInBytes.length;
            try {
                System.arraycopy(message, 0, totalMessagesWithLengthHeader, nextFreeFieldIndex, message.length);
            } catch (Exception e) {

                Log.e(LOGTAG, "messages size: " + messages.size());
                Log.e(LOGTAG, "totalSizeOfMessages: " + totalSizeOfMessages);
                Log.e(LOGTAG, "totalSizeOfMessagesWithLengthHeader: " + totalSizeOfMessagesWithLengthHeader);
                Log.e(LOGTAG, "");
                Log.e(LOGTAG, "messages.get(0): " + messages.get(0));
                Log.e(LOGTAG, "messages.get(0).length: " + messages.get(0).length);
                e.printStackTrace();
            }
            nextFreeFieldIndex += message.length;
        }
        return totalMessagesWithLengthHeader;
    }

    /**
     * Returns an empty map when there is no adapter. Only bonded devices whose exact class is
     * handheld PC/PDA, smartphone or palm-size PC/PDA are kept, keyed by address, so each address
     * appears once.
     */
    private HashMap<String, BluetoothDevice> updatePairedDevices() {
        if (bluetoothAdapter == null) {
            return new HashMap<>();
        }
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        HashMap<String, BluetoothDevice> pairedDevicesMap = new HashMap<String, BluetoothDevice>();

        if (bondedDevices.size() > 0) {
            for (BluetoothDevice bondedDevice : bondedDevices) {
                if (
                        bondedDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA ||
                        bondedDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PHONE_SMART ||
                        bondedDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA
                ) {
                    pairedDevicesMap.put(bondedDevice.getAddress(), bondedDevice);
                }
            }
        }
        return pairedDevicesMap;
    }

}
