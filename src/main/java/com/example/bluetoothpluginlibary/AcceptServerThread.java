/*
 * Listens on an RFCOMM server socket for one incoming connection and hands the accepted socket to
 * the message handler. The constructor opens the listening socket; if that fails the field stays
 * null and run ends at once. run blocks in accept, posts the socket as ACCEPTED_ME_AS_SERVER,
 * closes the listener and ends. cancel, called from another thread, closes the listener so the
 * blocked accept throws and the loop ends.
 */
package com.example.bluetoothpluginlibary;

import static android.content.ContentValues.TAG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

class AcceptServerThread extends Thread {
    private static final String LOGTAG = "Unity";
    private final BluetoothServerSocket ServerSocket;
    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothMessageHandler bluetoothMessageHandler;

    AcceptServerThread(BluetoothAdapter bluetoothAdapter, String SERVICE_NAME, String MY_UUID, BluetoothMessageHandler bluetoothMessageHandler) {
        setName("AcceptServerThread");
        BluetoothServerSocket tmp;
        this.bluetoothAdapter = bluetoothAdapter;
        this.bluetoothMessageHandler = bluetoothMessageHandler;

        try {
            tmp = this.bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, UUID.fromString(MY_UUID));
        } catch (IOException e) {
            Log.e(LOGTAG, "Socket's listen() method failed", e);
            // Both paths assign tmp so the final ServerSocket field is set exactly once.
            tmp = null;
        }
        ServerSocket = tmp;
    }

    public void run() {
        BluetoothSocket socket = null;
        // ServerSocket is null when listen failed; then there is nothing to accept.
        while (ServerSocket != null) {
            try {
                Log.i(LOGTAG, "wainting for accept");
                socket = ServerSocket.accept();
                Log.i(LOGTAG, "accepted");
                if (socket != null) {
                    // The socket travels as the message object; the handler, not this thread,
                    // starts the CommunicationThread and marks this device as server.
                    bluetoothMessageHandler.obtainMessage(HandlerMessage.ACCEPTED_ME_AS_SERVER, 0, -1, socket).sendToTarget();
                    // Closing the listener after the first socket means each thread accepts at
                    // most one client.
                    ServerSocket.close();
                    break;
                }
            } catch (IOException e) {
                // This also catches the exception raised when cancel closes the socket, so the
                // loop ends either way.
                Log.i(LOGTAG, "Socket's accept() method failed", e);
                break;
            }
        }
        Log.i(TAG, "AcceptServer Thread stopped.");
    }

    // Closes the connect socket and causes the thread to finish.
    public void cancel() {
        try {
            if (ServerSocket != null) {
                ServerSocket.close();
            }
        } catch (IOException e) {
            Log.i(LOGTAG, "Could not close the connect socket", e);
        }
    }
}
