/*
 * Sends a given number of random one-byte messages through BluetoothAPI.sendMessage, pausing about
 * 3 ms before each and logging the iteration and length.
 */
package com.example.bluetoothpluginlibary;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.util.Random;

public class SendSimulationThread extends Thread {
    private static final String LOGTAG = "Unity";
    int iterations;
    private stateInConnection currentState;
    private BluetoothAPI bluetoothAPI;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private int bluetoothDeviceCount = BluetoothAdapter.getDefaultAdapter().getBondedDevices().size();

    public SendSimulationThread(BluetoothAPI bluetoothAPI, int iterations) {
        this.setName("SendSimulationThread");
        currentState = stateInConnection.INIT;
        this.bluetoothAPI = bluetoothAPI;
        this.iterations = iterations;
    }


    @Override
    public void run() {


        for (int i = 0; i < iterations; i++) {
            try {
                // An interrupt only prints its stack trace. The loop keeps going, so the number of
                // sends is not cut short.
                Thread.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // One random byte per message keeps each body at length 1, never empty.
            byte[] bytesToSend = new byte[1];
            new Random().nextBytes(bytesToSend);
            Log.i(LOGTAG, "Iteration: " + i + " Länge: " + bytesToSend.length);
            bluetoothAPI.sendMessage(bytesToSend);
        }
    }
}
