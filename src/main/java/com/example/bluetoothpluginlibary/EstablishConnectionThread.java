/*
 * Drives Bluetooth setup as a polling state machine that advances about every 17 ms and never
 * exits. Through BluetoothAPI it turns the adapter on if needed, waits until it is on, builds the
 * server, and starts a connection to a fixed device address with 5 tries. Once in
 * WAIT_FOR_CONNECTION it stays there and only logs on each pass.
 */
package com.example.bluetoothpluginlibary;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

public class EstablishConnectionThread extends Thread{

    private stateInConnection currentState;

    private static final String LOGTAG="Unity";
    private BluetoothAPI bluetoothAPI;
    boolean connectButton = false;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Counted once at construction; run uses it only to pick one of two log lines.
     */
    private int bluetoothDeviceCount = BluetoothAdapter.getDefaultAdapter().getBondedDevices().size();

    public EstablishConnectionThread(BluetoothAPI bluetoothAPI) {
        currentState = stateInConnection.INIT;
        this.bluetoothAPI = bluetoothAPI;
    }



    public void run(){

        if(bluetoothDeviceCount>3){
            Log.i(LOGTAG, "I am the S10");
        }
        else{
            Log.i(LOGTAG, "I am the Nexus 7");
        }
        while(true) {

            try {
                Thread.sleep(17);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // READY_FOR_CONNECTION skips the switch entirely, so in that state the loop only
            // sleeps.
            if(currentState!=stateInConnection.READY_FOR_CONNECTION) {


                switch (currentState) {
                    case INIT:
                        Log.i(LOGTAG, "Initialising Bluetooth Adapter");
                        if (!bluetoothAPI.bluetoothIsOn()) {
                            bluetoothAPI.initBluetoothAdapter();
                            currentState = stateInConnection.INIT_STARTED;
                        } else {
                            currentState = stateInConnection.BUILD_SERVER;
                        }

                        break;
                    case INIT_STARTED:
                        Log.i(LOGTAG, "Waiting for Bluetooth to be activated");
                        if (bluetoothAPI.bluetoothIsOn()) {
                            currentState = stateInConnection.BUILD_SERVER;
                        }
                        break;
                    // BUILD_SERVER and START_CONNECT_TO_DEVICE have no break. One pass therefore
                    // builds the server, starts connecting, and falls into the waiting case.
                    case BUILD_SERVER:
                        Log.i(LOGTAG, "Building Server");
                        bluetoothAPI.buildServer();
                        currentState = stateInConnection.START_CONNECT_TO_DEVICE;
                    case START_CONNECT_TO_DEVICE:
                        Log.i(LOGTAG, "Connecting To Device");
                        bluetoothAPI.connectToDevice("00:00:5E:00:53:01",5);
                        currentState = stateInConnection.WAIT_FOR_CONNECTION;
                    case WAIT_FOR_CONNECTION:
                        Log.i(LOGTAG, "Waiting for Connection");
                        break;

                }
            }
        }
    }
}
