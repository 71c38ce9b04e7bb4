/*
 * Drives Bluetooth setup through BluetoothAPI with a state machine checked every 17 ms in an
 * endless loop. INIT asks for the adapter to be switched on if it is off, and INIT_STARTED waits
 * until it is. BUILD_SERVER has no break, so the server is built and a 5-try connect is started in
 * the same tick, ending in WAIT_FOR_CONNECTION. That state only logs on each tick and never
 * leaves. The loop has no exit, and an interrupt is only printed.
 */
package com.beltatra.unity;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

/**
 * This class starts the backend thread which handles all Bluetooth connection tasks. The thread has a
 * state machine which keeps track of the current state and does all necessary actions for the next
 * state transitions.
 */
public class EstablishConnectionThread extends Thread {

    private BluetoothAdapter bluetoothAdapter;
    private stateInConnection currentState;
    private final static String LOGTAG = "Unity";
    boolean connectButton;
    private BluetoothAPI bluetoothAPI;
    private int bluetoothDeviceCount;

    public EstablishConnectionThread(BluetoothAPI bluetoothAPI){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded-device count is read once here and only chooses which log line run prints.
        bluetoothDeviceCount = BluetoothAdapter.getDefaultAdapter().getBondedDevices().size();
        currentState = stateInConnection.INIT;
        connectButton = false;
        this.bluetoothAPI = bluetoothAPI;
    }
    public void run(){
        // With more than 3 bonded devices the first message is logged; otherwise the second.
        if(bluetoothDeviceCount>3){
            Log.i(LOGTAG,"I am the S10");
        } else {
            Log.i(LOGTAG,"I am the Nexus 7");
        }
        // endless thread loop, where the state machine handles the connection states
        while(true) {

            // 17 ms -> min latency of 60 fps
            try {
                Thread.sleep(17);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop keeps running.
                e.printStackTrace();
            }
            // READY_FOR_CONNECTION skips the switch entirely; no case of this switch assigns it.
            if (currentState != stateInConnection.READY_FOR_CONNECTION) {
                switch (currentState) {
                    case INIT:
                        Log.i(LOGTAG, "Initialising Bluetooth Adapter");
                        if (!bluetoothAPI.bluetoothIsOn()) {
                            // The state moves to INIT_STARTED so that initialisation is requested
                            // only once, not on every tick.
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

                    case BUILD_SERVER:
                        Log.i(LOGTAG, "Building Server");
                        // There is no break after this case, so control falls through into the
                        // connect case in the same tick.
                        bluetoothAPI.buildServer();
                        currentState = stateInConnection.START_CONNECT_TO_DEVICE;
                    case START_CONNECT_TO_DEVICE:
                        Log.i(LOGTAG, "Connecting To Device");
                        // Passes the device address and 5 as the maximum number of connect tries,
                        // then falls through to the wait state.
                        bluetoothAPI.connectToDevice("00:11:22:33:44:55",5);
                        currentState=stateInConnection.WAIT_FOR_CONNECTION;
                    case WAIT_FOR_CONNECTION:
                        Log.i(LOGTAG, "Waiting for Connection");
                        // WAIT_FOR_CONNECTION logs every 17 ms and never moves to another state.
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
