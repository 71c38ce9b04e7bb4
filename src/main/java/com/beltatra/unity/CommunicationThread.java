/*
 * Runs a blocking read loop on a connected Bluetooth socket. Each frame is a 4-byte big-endian
 * length followed by that many payload bytes, and each payload goes to BluetoothMessageHandler as
 * INPUTSTREAM_DATA_RECEIVED. write adds the same length header before sending. The connected flag
 * is shared by run, write and cancel: any of them can clear it, and run stops once its current
 * read fails or returns with the flag cleared.
 */
package com.beltatra.unity;

import static android.content.ContentValues.TAG;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The communication thread opens the input stream of the connected socket. Therefore the connected
 * thread can receive data which is redirected to the bluetooth message handler.
 */
class CommunicationThread extends Thread {

    private final BluetoothSocket Socket;
    /**
     * Stays null if getInputStream failed in the constructor.
     */
    private final DataInputStream inputStream;
    private final OutputStream outputStream;
    private byte[] Buffer;
    private final BluetoothMessageHandler bluetoothMessageHandler; // Handler für Nachrichtenweitergabe
    private boolean connected = true; // Status des Verbindungsthreads

    private final static String LOGTAG = "Unity";

    // Konstruktor für Verbindungsthreads
    public CommunicationThread(BluetoothSocket socket, BluetoothMessageHandler bluetoothMessageHandler) {
        setName("CommunicationThread");
        this.bluetoothMessageHandler = bluetoothMessageHandler;
        Socket = socket;

        DataInputStream tmp_InputStream = null;
        OutputStream tmp_OutputStream = null;
        // Bekomme die Input-und OutputStreams; verwende temporäre Objekte da die Streams
        // endgültig sind.
        try {
            tmp_InputStream = new DataInputStream(socket.getInputStream());
        }
        catch (IOException e) {
            Log.i(LOGTAG, "Error occurred when creating input stream", e);
        }

        try {
            tmp_OutputStream = socket.getOutputStream();
        }
        catch (IOException e) {
            Log.i(LOGTAG, "Error occurred when creating output stream", e);
        }

        inputStream = tmp_InputStream;
        outputStream = tmp_OutputStream;


    }
    public void run(){
        // The value -1 marks that no message has arrived yet; it is set only once, on the first
        // message.
        long firstMessageTimeStamp = -1;
        while(connected){

            try {
                byte[] messageHeader = new byte[4];
                // readFully blocks until all four bytes arrive. If the stream ends first, an
                // EOFException, which is an IOException, ends the loop through the catch. For
                // example, the bytes 00 00 01 00 give a length of 256.
                inputStream.readFully(messageHeader); //now we have blocking read
                int messageLength = MessageProcessingUtils.getIntFromByteArray(messageHeader);
                // A zero length is only logged. readMessage then returns an empty array, and that
                // empty payload is still dispatched.
                if(messageLength==0){
                    Log.e(LOGTAG,"Die Nachricht hat 0 bytes");
                }
                // A negative length ends the thread through the catch, the same way a lost
                // connection does.
                if(messageLength<0){
                    throw new IOException("Invalid message length: " + messageLength);
                }
                byte[] message = readMessage(inputStream, messageLength);
                if(firstMessageTimeStamp==-1) {
                    firstMessageTimeStamp = System.currentTimeMillis();
                }
                // The payload travels as obj, with arg1 = 1 and arg2 = -1.
                bluetoothMessageHandler.obtainMessage(HandlerMessage.INPUTSTREAM_DATA_RECEIVED,1,-1, message).sendToTarget();

            }
            catch(IOException e){
                Log.d(TAG, "Input stream of Communication Thread was disconnected.", e);
                connected = false;
                break;
            }
        }
        connected = false;
        Log.i(TAG, "Communication Thread stopped.");
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * Reads exactly length bytes in slices of at most 8192, because a single read may return fewer
     * bytes than asked. For example, 20000 bytes take at least three reads (8192, 8192, 3616). If
     * the stream ends early, EOFException is thrown.
     */
    private static byte[] readMessage(DataInputStream in, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    // Methode um Daten senden zu können
    public void write(byte[] bytes) {
        // On a send failure the flag is cleared, and run stops after its current read returns.
        byte[] messageWithHeader = MessageProcessingUtils.AddLengthHeaderToMessage(bytes);
        try {
            outputStream.write(messageWithHeader);
        }
        catch (IOException e) {
            connected = false;
            Log.i(LOGTAG, "Error occurred when sending data", e);
        }
    }

    // Shuts down the connection.
    public void cancel() {
        // connected is cleared only if close succeeds. Closing the socket also makes the blocked
        // read in run fail, which ends the loop.
        try {
            Socket.close();
            connected = false;
            Log.i(LOGTAG, "Closed CommunicationThread");
        }
        catch (IOException e) {
            Log.i(LOGTAG, "Could not close the connect socket", e);
        }
    }
}
