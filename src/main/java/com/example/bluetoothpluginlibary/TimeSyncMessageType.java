/*
 * Five time-sync message kinds, each tied to the byte id used as a message header.
 */
package com.example.bluetoothpluginlibary;

enum TimeSyncMessageType {
    TIME_SYNC_REQUEST((byte) 0),
    TIME_SYNC_REQUEST_CONFIRMATION((byte) 1),
    TIME_SYNC((byte) 2),
    TIME_SYNC_REPLY((byte) 3),
    TIME_SYNC_RESULT((byte) 4);


    private byte id;

    TimeSyncMessageType(byte id) {
        this.id = id;
    }

    public byte getId() {
        return this.id;
    }

    /**
     * Scans the values linearly. An id outside 0 to 4 throws a checked Exception rather than
     * returning null.
     */
    public static TimeSyncMessageType getTimeSyncMessageTypeFromId(byte id) throws Exception {
        for (TimeSyncMessageType messageType : TimeSyncMessageType.values()) {
            if (messageType.getId() == id) {
                return messageType;
            }
        }

        throw new Exception("This is not a valid Id for a pingMessageType");
    }
}
