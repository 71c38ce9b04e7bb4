/*
 * Three connection states, from not connected through connecting to connected.
 */
package com.example.bluetoothpluginlibary;

enum StateOfConnection {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED;
}
