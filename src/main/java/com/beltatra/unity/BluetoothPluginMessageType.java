/*
 * Tags Bluetooth plugin messages with a numeric id and maps a received id back to its tag.
 */
package com.beltatra.unity;

enum BluetoothPluginMessageType {
    NOT_VALID(0),
    UNITY_MESSAGE(1),
    CLOCK_SYNC(2);

    private int id;

    BluetoothPluginMessageType (int id) {
        this.id = id;
    }

    public int getId () {
        return this.id;
    }

    /**
     * Scans every constant in declaration order; an id with no match, such as 3, throws a checked
     * Exception.
     */
    public static BluetoothPluginMessageType getBluetoothMessageTypeFromId(int id) throws Exception {
        for(BluetoothPluginMessageType type : BluetoothPluginMessageType.values()) {
            if(type.getId() == id) {
                return type;
            }
        }

        throw new Exception("This is not a valid Id for a bluetooth MessageType");
    }
}
