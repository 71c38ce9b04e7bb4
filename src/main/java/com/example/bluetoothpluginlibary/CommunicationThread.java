/*
 * Carries length-prefixed byte messages over a connected Bluetooth socket in both directions. run
 * is the receiving loop: it reads a 4-byte big-endian length, then exactly that many bytes, and
 * posts each body to the BluetoothMessageHandler as INPUTSTREAM_DATA_RECEIVED. write frames
 * outgoing bodies with the same header through MessageProcessingUtils, so both ends share one wire
 * format. run, write and cancel share the connected flag. A read or write failure, or closing the
 * socket through cancel, clears it and ends the loop.
 */
package com.example.bluetoothpluginlibary;

import static android.content.ContentValues.TAG;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

class CommunicationThread extends Thread {
    private static final String LOGTAG = "Unity";
    private final BluetoothSocket Socket;
    private final DataInputStream inputStream;
    private final OutputStream outputStream;
    private byte[] Buffer;
    private boolean connected=true;
    private final BluetoothMessageHandler bluetoothMessageHandler;



    public CommunicationThread(BluetoothSocket Socket, BluetoothMessageHandler bluetoothMessageHandler) {

        this.setName("CommunicationThread");
        this.bluetoothMessageHandler = bluetoothMessageHandler;
        this.Socket = Socket;

        DataInputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = new DataInputStream(Socket.getInputStream());
        } catch (IOException e) {
            Log.i(LOGTAG, "Error occurred when creating input stream", e);
        }
        try {
            tmpOut = Socket.getOutputStream();
        } catch (IOException e) {
            Log.i(LOGTAG, "Error occurred when creating output stream", e);
        }

        inputStream = tmpIn;
        outputStream = tmpOut;

    }

    public void run() {
        // Buffer store for the length header
        byte[] Buffer = new byte[0];
        int messageLength=0;
        // Receiving Timestamp for the first received message
        long firstMessageTimeStamp=-1;


        // Listening to the InputStream until an exception occurs.
        while (connected) {
            try {

                //First 4 Bytes are the messageSize

                //First 4 Bytes are read from DataInputStream
                Buffer = new byte[4];
                // readFully blocks until all 4 header bytes arrive. It throws EOFException when
                // the stream ends, which leaves the loop through the IOException handler.
                inputStream.readFully(Buffer);

                //Getting the size of the Message
                messageLength = MessageProcessingUtils.getIntFromByteArray(Buffer);
                if(messageLength==0){
                    Log.e(LOGTAG,"Die Nachricht hat 0 bytes");
                }
                // A negative length cannot be read, so it is treated like a broken stream and
                // stops the thread. A zero length is only logged and then yields an empty body.
                if(messageLength<0){
                    throw new IOException("Invalid message length: " + messageLength);
                }
                //Reading the Message with the previously received length
                byte[] messageBuffer = readMessage(messageLength);

                if(firstMessageTimeStamp==-1){
                    firstMessageTimeStamp = System.currentTimeMillis();
                }

                //Sending the obtained message to the BluetoothMessageHandler
                bluetoothMessageHandler.obtainMessage(HandlerMessage.INPUTSTREAM_DATA_RECEIVED, 1, -1, messageBuffer).sendToTarget();


            } catch (IOException e) {
                Log.d(TAG, "Input stream of Communication Thread was disconnected.", e);
                connected=false;
                break;

            }
        }
        connected=false;
        Log.i(TAG, "Communication Thread stopped.");
    }



    public boolean isConnected(){
        return connected;
    }

    /**
     * Reads length bytes in chunks of at most 8192, because a single read may return fewer bytes
     * than asked. For example, a 20000-byte body takes at least three reads of 8192, 8192 and 3616
     * bytes. If the stream ends before the count is reached, it throws EOFException.
     */
    private byte[] readMessage(int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int read = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    // Sends data to the remote device.
    public void write(byte[] messageToSend) {

        //Write the whole byte array to the output stream including the Message length header
        byte[] messageWithLengthHeader = MessageProcessingUtils.AddLengthHeaderToMessage(messageToSend);

        try {
            // On failure the connection is marked lost, so isConnected reports false. The message
            // is dropped, not retried.
            outputStream.write(messageWithLengthHeader);
        } catch (IOException e) {
            connected=false;
            Log.i(LOGTAG, "Error occurred when sending data", e);
        }
    }

    // Closes the socket and shuts down the connection.
    public void cancel() {
        try {
            // Closing the socket also makes a read blocked in run throw, which ends that loop.
            Socket.close();
            connected=false;
            Log.i(LOGTAG, "Closed CommunicationThread");
        } catch (IOException e) {
            Log.i(LOGTAG, "Could not close the connect socket", e);
        }
    }
}
