package com.beltatra.unity;

import static android.content.ContentValues.TAG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/*
Verbindet ein Socket mit dem Server und übergibt das verbundene Socket an den
BluetoothMessageHandler. Schlägt die Verbindung fehl, wird es bis zu "tries" mal erneut versucht.
 */
class ConnectToServerThread extends Thread {

    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothSocket Socket;
    private final BluetoothMessageHandler bluetoothMessageHandler;
    private int tries;
    private final static String LOGTAG = "Unity";
    private boolean connectionAborted = false;

    /**
     * tries is the maximum number of connect attempts; with 0 or less, run makes none. Socket
     * stays null if creation failed, and then run makes none either.
     */
    public ConnectToServerThread(BluetoothAdapter adapter, BluetoothDevice serverDevice, String connectionUUId, BluetoothMessageHandler bluetoothMessageHandler, int tries) {
        setName("ConnectToServerThread");

        bluetoothAdapter = adapter;
        this.bluetoothMessageHandler = bluetoothMessageHandler;
        this.tries = tries;

        BluetoothSocket tmp_Socket = null;
        // Nutze temporäres Objekt, da BluetoothSocket endgültig ist.
        try {
            tmp_Socket = serverDevice.createRfcommSocketToServiceRecord(UUID.fromString(connectionUUId));
            Log.i(LOGTAG, "Socket's created successful");

        }
        catch (IOException e) {
            Log.i(LOGTAG, "Socket's create() method failed", e);
        }

        Socket = tmp_Socket;
    }

    public void run() {
        // stop the discovery, cause it will slow down the connection.
        bluetoothAdapter.cancelDiscovery();

        // connectionAborted is checked before each attempt, so cancel() stops further retries.
        for(int i = 0; Socket != null && i< tries && !connectionAborted;i++) {
            try {
                // Verbinde das Socket mit dem Server
                Log.i(LOGTAG,"trying to connect. Try: " + (i+1));
                // Blocks until connected or failed. On success the socket is passed on to the
                // handler and is not closed here.
                Socket.connect();
                Log.i(LOGTAG,"CONNECTED");
                bluetoothMessageHandler.obtainMessage(HandlerMessage.CONNECTED_ME_TO_SERVER, 0, -1, Socket).sendToTarget();
                break;

            }
            catch (IOException connectException) {
                // Ansonsten wird die Verbindung abgebrochen
                if (i < tries -1 && connectionAborted==false) {
                    Log.e(LOGTAG, "The connection wasn't successful, trying again in one second");
                    try {
                        final int conenctionTryInterval = 1000;
                        Thread.sleep(conenctionTryInterval);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    try {
                        Log.e(LOGTAG, "The connection wasn't successful. Exiting");
                        Socket.close();
                    } catch (IOException closeException) {
                        Log.i(LOGTAG, "Could not close the client socket", closeException);
                    }
                    break;
                }
            }
        }
        Log.i(TAG, "Connect to Server Thread stopped.");
    }


    // Verbindung zum Server abbrechen.
    public void cancel() {
        try {
            // Set before closing, so the IOException thrown by the aborted connect() takes the
            // closing branch instead of a retry.
            connectionAborted = true;
            if (Socket != null) {
                Socket.close();
            }
        }
        catch (IOException e) {
            Log.i(LOGTAG, "Could not close the client socket", e);
        }
    }
}
