/*
 * Collects devices reported by ACTION_FOUND broadcasts and keeps those whose major class is phone
 * or computer, keyed by hardware address. BluetoothAPI registers it when discovery starts and
 * clears it before each new run. It reads the map to list devices and to find connection targets.
 * getDiscoveredDevices returns the map itself, so callers see devices added later.
 */
package com.example.bluetoothpluginlibary;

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
    private HashMap<String,BluetoothDevice> discoveredDevices = new HashMap<>();
    private List<Integer> SuitingBluetoothDevices = Arrays.asList(BluetoothClass.Device.Major.PHONE,BluetoothClass.Device.Major.COMPUTER);
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress();
                // Filters on the major class only, so every phone or computer subtype is accepted.
                if(SuitingBluetoothDevices.contains( device.getBluetoothClass().getMajorDeviceClass() )){
                    // A device found again under the same address replaces its earlier entry.
                    discoveredDevices.put(device.getAddress(), device);
                    Log.i(LOGTAG, "Found new Device(type"+ device.getBluetoothClass().getMajorDeviceClass()+"): " + deviceName + ": " + deviceHardwareAddress);
                }else{
                    Log.i(LOGTAG, "Did not add (because of a not suitable device type) but discovered new Device(type"+ device.getBluetoothClass().getMajorDeviceClass()+"): " + deviceName + ": " + deviceHardwareAddress);
                }
            }
        }
    }
    public HashMap<String,BluetoothDevice> getDiscoveredDevices(){
        return discoveredDevices;
    }
    public void clearDiscoveredDevices(){
        discoveredDevices.clear();
    }
}
