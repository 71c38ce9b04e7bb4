package com.beltatra.unity;

/**
 * This class enumates all relevant states of the bluetooth connection
 */
enum stateInConnection{
    /**
     * EstablishConnectionThread does nothing for states it has no case for, and skips
     * READY_FOR_CONNECTION.
     */
    HAS_BLUETOOTH_CHECK,
    INIT,
    INIT_STARTED,
    BUILD_SERVER,
    GET_PAIRED_DEVICES,
    READY_FOR_CONNECTION,
    START_DISCOVER_DEVICES,
    WAIT_FOR_NEW_DISCOVERED_DEVICES,
    START_CONNECT_TO_DEVICE,
    WAIT_FOR_CONNECTION,
}
