package com.example.bluetoothpluginlibary;

import static android.content.ContentValues.TAG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Tries up to tries times, one second apart, to connect the RFCOMM socket, then hands the
 * connected socket to the handler.
 */
class ConnectToServerThread extends Thread {
    private static final String LOGTAG = "Unity";
    private final BluetoothSocket Socket;
    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothMessageHandler bluetoothMessageHandler;
    private int tries;
    private boolean connectionAborted=false;

    public ConnectToServerThread(BluetoothAdapter bluetoothAdapter, BluetoothDevice device, String uuid, BluetoothMessageHandler bluetoothMessageHandler, int tries) {
        this.setName("ConnectToServerThread");
        this.bluetoothAdapter = bluetoothAdapter;
        // Use a temporary object that is later assigned to Socket
        // because Socket is final.
        BluetoothSocket tmp = null;
        this.bluetoothMessageHandler = bluetoothMessageHandler;
        this.tries=tries;


        try {
            // Get a BluetoothSocket to connect with the given BluetoothDevice.
            tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
            Log.i(LOGTAG, "Socket's created successful");
        } catch (IOException e) {
            Log.i(LOGTAG, "Socket's create() method failed", e);
        }

        // Left null when socket creation failed; run then makes no attempt.
        Socket = tmp;
    }

    public void run() {
        // Cancel discovery because it otherwise slows down the connection.
        bluetoothAdapter.cancelDiscovery();


        // With tries of 0 or less no attempt is made, and the socket is not closed here.
        for(int i = 0; Socket != null && i<tries && !connectionAborted; i++) {
            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                Log.i(LOGTAG, "trying to connect. Try: " + (i + 1));
                Socket.connect();
                Log.i(LOGTAG, "CONNECTED");
                //Absetzen der Nachricht das Verbindung besteht
                bluetoothMessageHandler.obtainMessage(HandlerMessage.CONNECTED_ME_TO_SERVER, 0, -1, Socket).sendToTarget();
                // After a successful connect the handler receives the socket, and this thread
                // stops using it.
                break;
            } catch (IOException connectException) {
                // The flag is checked again so that a cancel during a failed attempt skips the
                // one-second wait.
                if(i<tries-1 &&!connectionAborted) {
                    Log.e(LOGTAG, "The connection wasn't successful, trying again in one second");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                }
                else{
                    // The connection attempt failed. Close the socket and don't try again.
                    try {
                        Log.e(LOGTAG, "The connection wasn't successful. Exiting");
                        // Reached on the last failed try or after cancel.
                        Socket.close();
                        break;

                    } catch (IOException closeException) {
                        Log.i(LOGTAG, "Could not close the client socket", closeException);
                    }
                }
            }
        }

        Log.i(TAG, "Connect to Server Thread stopped.");
    }

    // Closes the client socket and causes the thread to finish.
    public void cancel() {
        try {

            // Set before closing, so the connect that close interrupts sees the abort and the loop
            // ends without retrying.
            connectionAborted=true;
            if (Socket != null) {
                Socket.close();
            }
        } catch (IOException e) {
            Log.i(LOGTAG, "Could not close the client socket", e);
        }
    }
}
