/*
 * Codes sent as the what value of messages to BluetoothMessageHandler.
 */
package com.example.bluetoothpluginlibary;

interface HandlerMessage {
    int INPUTSTREAM_DATA_RECEIVED = 0;
    int ACCEPTED_ME_AS_SERVER = 1;
    int CONNECTED_ME_TO_SERVER = 2;
}
