package com.beltatra.unity;

import static android.content.ContentValues.TAG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Listens for one incoming RFCOMM connection and hands the accepted socket to the message handler.
 */
class AcceptServerThread extends Thread {
    private final static String LOGTAG = "Unity";

    private final BluetoothServerSocket ServerSocket;
    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothMessageHandler bluetoothMessageHandler;

    //Akzeptiert eine Clientverbindung und erstellt Socket dazu
    AcceptServerThread(BluetoothAdapter bluetoothAdapter, String SERVICE_NAME, String MY_UUID, BluetoothMessageHandler bluetoothMessageHandler) {
        BluetoothServerSocket tmp = null;
        setName("AcceptServerThread");
        this.bluetoothAdapter = bluetoothAdapter;
        this.bluetoothMessageHandler = bluetoothMessageHandler;

        try {
            // On IOException the socket field ends up null, and run and cancel do nothing.
            tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, UUID.fromString(MY_UUID));
        } catch (IOException e) {
            Log.e(LOGTAG, "Socket's listen() method failed", e);
        }
        ServerSocket = tmp;
    }

    public void run() {
        BluetoothSocket socket = null;
        // Keep listening until exception occurs or a socket is returned.
        try {
            while (ServerSocket != null) {
                Log.i(LOGTAG, "wainting for accept");
                socket = ServerSocket.accept();
                Log.i(LOGTAG, "accepted");
                if(socket != null)
                {
                    // ACCEPTED_ME_AS_SERVER tells the handler this side accepted as server. Only obj,
                    // the socket, is read there, and the handler takes ownership of it.
                    Message message = bluetoothMessageHandler.obtainMessage(HandlerMessage.ACCEPTED_ME_AS_SERVER,0,-1,socket);
                    message.sendToTarget();
                    // Only the listening socket is closed, so no second client is accepted. The
                    // accepted socket stays open.
                    ServerSocket.close();
                    break;
                }
            }
        } catch (IOException e) {
            Log.i(LOGTAG, "Socket's accept() method failed", e);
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
