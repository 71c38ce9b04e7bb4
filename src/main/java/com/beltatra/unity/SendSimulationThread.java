/*
 * Sends iterations one-byte messages of random content through BluetoothAPI.sendMessage, roughly
 * one every 3 ms, logging each one. An interrupt during the sleep is only printed, and sending
 * goes on.
 */
package com.beltatra.unity;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.util.Random;

public class SendSimulationThread extends Thread {

    private BluetoothAdapter bluetoothAdapter;
    private stateInConnection currentState;
    private final static String LOGTAG = "Unity";
    private BluetoothAPI bluetoothAPI;
    private int bluetoothDeviceCount;
    int iterations;

    public SendSimulationThread(BluetoothAPI bluetoothAPI, int iterations){
        setName("SendSimulationThread");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothDeviceCount = BluetoothAdapter.getDefaultAdapter().getBondedDevices().size();
        currentState = stateInConnection.INIT;
        this.bluetoothAPI = bluetoothAPI;
        this.iterations = iterations;
    }

    public void run(){
        for(int i = 0;i<iterations;i++){
            try {
                final int thread_min_latency = 3;
                Thread.sleep(thread_min_latency);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The length is fixed at 1, so each message is a single random byte.
            int listNumber = 1;
            byte[] order = new byte[listNumber];
            Random r = new Random();
            r.nextBytes(order);
            Log.i(LOGTAG,"Iteration: "+i+" Länge: "+listNumber);
            bluetoothAPI.sendMessage(order);
        }
    }
}
