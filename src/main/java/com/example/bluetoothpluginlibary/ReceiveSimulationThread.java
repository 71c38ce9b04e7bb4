/*
 * Measures how incoming data is spread over polls. Every 3 ms it fetches a buffer from
 * BluetoothAPI, splits it into length-prefixed messages, and counts messages until the configured
 * number has arrived. Between non-empty fetches it counts the empty ones and records that gap in a
 * histogram. Polls before the first non-empty fetch are ignored, so waiting at startup is not
 * counted as a gap. An interrupt during the sleep ends the thread at once.
 */
package com.example.bluetoothpluginlibary;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReceiveSimulationThread extends Thread {
    private static final String LOGTAG = "Unity";
    int iterations;

    private stateInConnection currentState;
    private BluetoothAPI bluetoothAPI;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private int bluetoothDeviceCount = BluetoothAdapter.getDefaultAdapter().getBondedDevices().size();

    public ReceiveSimulationThread(BluetoothAPI bluetoothAPI, int iterations) {
        this.setName("ReceiveSimulationThread");
        currentState = stateInConnection.INIT;
        this.bluetoothAPI = bluetoothAPI;
        this.iterations = iterations;
    }


    @Override
    public void run() {
        // Indexed by the number of empty fetches before a non-empty one; 999 or more in a row share
        // the last slot.
        int[] intFrameArray = new int[1000];
        MyMessageQueue myMessageQueue = new MyMessageQueue(2);


        int iterationsRemaining = iterations;
        boolean firstMessageReceived = false;
        int fetchedUnfinishedFrames = 0;
        // Runs until iterations messages have been counted. A single fetch may hold several
        // messages.
        while (iterationsRemaining > 0) {

            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            byte[] messageBufferFromArrayListBluetoothAPI = bluetoothAPI.fetchMessages();


            if (messageBufferFromArrayListBluetoothAPI.length > 0 && !firstMessageReceived) {
                firstMessageReceived = true;
            }
            if (firstMessageReceived)
                if (messageBufferFromArrayListBluetoothAPI.length == 0) {
                    fetchedUnfinishedFrames++;
                } else {

                    List<byte[]> messages = new ArrayList<byte[]>();

                    // index walks the buffer. For example, 00 00 00 01 A 00 00 00 02 B C yields
                    // two messages and ends with index 11, equal to the length.
                    int index = 0;

                    // Splitting the fetched buffer into the single length-prefixed messages
                    while (index != messageBufferFromArrayListBluetoothAPI.length) {
                        // Fewer than 4 bytes left cannot hold a header, so the rest of the buffer
                        // is dropped.
                        if (messageBufferFromArrayListBluetoothAPI.length - index < 4) {
                            break;
                        }
                        byte[] messageLengthHeader = new byte[4];
                        System.arraycopy(messageBufferFromArrayListBluetoothAPI, index, messageLengthHeader, 0, 4);
                        index = index + 4;

                        //getting the length of the message
                        int GottenLength = MessageProcessingUtils.getIntFromByteArray(messageLengthHeader);
                        // A negative length, or one longer than the bytes left, also drops the
                        // remainder instead of reading past the end.
                        if (GottenLength < 0 || GottenLength > messageBufferFromArrayListBluetoothAPI.length - index) {
                            break;
                        }

                        //Getting the message itself
                        byte[] messageBufferSingle = new byte[GottenLength];
                        System.arraycopy(messageBufferFromArrayListBluetoothAPI, index, messageBufferSingle, 0, GottenLength);
                        index = index + GottenLength;
                        messages.add(messageBufferSingle);
                        // Counted per message, not per fetch, and the inner loop always finishes
                        // the buffer, so the counter can end below zero.
                        iterationsRemaining--;
                    }

                    // Counting how many empty fetches preceded this one
                    if (messageBufferFromArrayListBluetoothAPI.length > 0) {
                        // For example, two empty fetches followed by a non-empty one add 1 to
                        // intFrameArray[2] and reset the gap count.
                        intFrameArray[Math.min(fetchedUnfinishedFrames, intFrameArray.length - 1)]++;
                        fetchedUnfinishedFrames = 0;
                    }


                }
        }
    }
}
