/*
 * States for EstablishConnectionThread's setup loop, whose switch handles only some of them.
 */
package com.example.bluetoothpluginlibary;

enum stateInConnection {
    HAS_BLUETOOTH_CHECK,
    INIT,
    INIT_STARTED,
    BUILD_SERVER,
    GET_PAIRED_DEVICES,
    READY_FOR_CONNECTION,
    START_DISCOVER_DEVICES,
    WAIT_FOR_NEW_DISCOVERED_DEVICES,
    START_CONNECT_TO_DEVICE,
    WAIT_FOR_CONNECTION
}
