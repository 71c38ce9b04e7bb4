/*
 * Polls BluetoothAPI.fetchMessages every 3 ms and ignores polls until the first one returns data.
 * After that, each poll is split at 4-byte big-endian length headers, and every complete message
 * counts toward iterations. An incomplete trailing frame is dropped. It also keeps a histogram of
 * how many empty polls came before each non-empty one. The run ends when iterations messages have
 * been parsed or when the thread is interrupted.
 */
package com.beltatra.unity;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

/*
This thread emulates receiving messages from bluetooth. It polls the received messages every few
milliseconds, splits them at their length headers and counts how many empty polls happened
before data arrived.
 */

public class ReceiveSimulationThread extends Thread {

    private BluetoothAdapter bluetoothAdapter;
    private stateInConnection currentState;
    private final static String LOGTAG = "Unity";
    private BluetoothAPI bluetoothAPI;
    private int bluetoothDeviceCount;
    /**
     * Number of parsed messages after which run ends.
     */
    int iterations;

    public ReceiveSimulationThread(BluetoothAPI bluetoothAPI, int iterations){
        setName("ReceiveSimulationThread");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothDeviceCount = BluetoothAdapter.getDefaultAdapter().getBondedDevices().size();
        currentState = stateInConnection.INIT;
        this.bluetoothAPI = bluetoothAPI;
        this.iterations = iterations;
    }

    public void run() {
        // arr[n] counts fetches with data that came after n empty polls; the last slot also
        // counts longer runs.
        int[] arr = new int[1000];
        MyMessageQueue queue = new MyMessageQueue(2);
        int counter = 0;
        boolean start = false;
        int counterOfNullMessages = 0;
        while (counter < iterations) {

            try {
                final int thread_min_latency = 3;
                Thread.sleep(thread_min_latency);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt ends run at once.
                return;
            }

            byte[] results = bluetoothAPI.fetchMessages();
            // Empty polls before the first data are not counted.
            if(results.length>0 && start==false){
                start = true;
            }
            if (start) {
                if (results.length == 0) {
                    counterOfNullMessages++;
                }

                List<byte[]> messages = new ArrayList<>();
                int position = 0;
                while (position != results.length) {
                    // Fewer than 4 bytes left cannot hold a header, so the rest is dropped.
                    if (results.length - position < 4) {
                        break;
                    }
                    byte[] messageHeader = new byte[4];
                    System.arraycopy(results, position, messageHeader, 0, messageHeader.length);
                    position += 4;
                    int messageLength = MessageProcessingUtils.getIntFromByteArray(messageHeader);
                    // A negative length, or one longer than the bytes left, stops the split. For
                    // example, in 00 00 00 02 x y 00 00 00 05, one 2-byte message is taken; the
                    // second header asks for 5 bytes but 0 remain.
                    if (messageLength < 0 || messageLength > results.length - position) {
                        break;
                    }
                    byte[] message = new byte[messageLength];
                    System.arraycopy(results, position, message, 0, messageLength);
                    position += messageLength;
                    messages.add(message);
                    counter++;
                }
                if (results.length > 0) {
                    // Three empty polls before this one increment arr[3]. Runs of 999 or more
                    // empty polls all land in arr[999].
                    arr[Math.min(counterOfNullMessages, arr.length - 1)]++;
                    counterOfNullMessages = 0;
                }
            }
        }
    }
}
