/*
 * Collects devices announced by ACTION_FOUND broadcasts into a map keyed by MAC address, keeping
 * only those whose major class is phone or computer. BluetoothAPI registers it during discovery,
 * reads the map to connect to or list devices, and clears it before each new discovery. The map is
 * returned by reference, so holders see later additions.
 */
package com.beltatra.unity;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BluetoothDiscoveryBroadcastReciever extends BroadcastReceiver {
    private static final String LOGTAG = "Unity";
    /**
     * Matched against the major device class, which is broader than the three exact classes used
     * for paired devices.
     */
    private List<Integer> SuitingBluetoothDevices = Arrays.asList(BluetoothClass.Device.Major.PHONE, BluetoothClass.Device.Major.COMPUTER);
    private HashMap<String, BluetoothDevice> discoveredDevices = new HashMap<String, BluetoothDevice>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        //Finding Devices
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice
            BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (newDevice != null) {
                String deviceName = newDevice.getName();
                String deviceAddress = newDevice.getAddress();
                if (SuitingBluetoothDevices.contains(newDevice.getBluetoothClass().getMajorDeviceClass())) {
                    // A device reported again under the same address replaces the earlier entry.
                    discoveredDevices.put(newDevice.getAddress(), newDevice);
                    Log.i(LOGTAG, "Found new Device(type" + newDevice.getBluetoothClass().getMajorDeviceClass() + "): " + deviceName + ": " + deviceAddress);
                } else {
                    Log.i(LOGTAG, "Did not add (because of a not suitable device type) but discovered new Device(type" + newDevice.getBluetoothClass().getMajorDeviceClass() + "): " + deviceName + ": " + deviceAddress);
                }
            }
        }
    }

    public HashMap<String, BluetoothDevice> getDiscoveredDevices() {
        return discoveredDevices;
    }

    public void clearDiscoveredDevices() {
        discoveredDevices.clear();
    }

}
