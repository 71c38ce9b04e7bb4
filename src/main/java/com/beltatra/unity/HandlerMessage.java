package com.beltatra.unity;

/**
 * This interface lists all message types which are sent to the bluetoothMessageHandler
 */
interface HandlerMessage {
    /**
     * Values of Message.what; they must stay distinct.
     */
    public static final int INPUTSTREAM_DATA_RECEIVED = 0;
    public static final int ACCEPTED_ME_AS_SERVER = 1;
    public static final int CONNECTED_ME_TO_SERVER = 2;
}
