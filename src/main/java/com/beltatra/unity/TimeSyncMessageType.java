/*
 * Gives each time-sync message type the one-byte id used as its header, and finds the type for an
 * id by a linear search.
 */
package com.beltatra.unity;

enum TimeSyncMessageType{
    TIME_SYNC_REQUEST((byte)0x00),
    TIME_SYNC_REQUEST_CONFIRMATION((byte)0x01),
    TIME_SYNC((byte)0x02),
    TIME_SYNC_REPLY((byte)0x03),
    TIME_SYNC_RESULT((byte)0x04);

    private byte id;
    private TimeSyncMessageType(byte id){
        this.id = id;
    }
    public byte getId(){
        return id;
    }
    /**
     * Checks all five values in order. An unknown id throws a checked Exception, which the
     * ClockSynchroniserUtils callers catch.
     */
    public static TimeSyncMessageType getTimeSyncMessageTypeFromId(byte typeId) throws Exception{
        for(TimeSyncMessageType messageType : TimeSyncMessageType.values()){
            if(messageType.getId() == typeId){
                return messageType;
            }
        }
        throw new Exception("This is not a valid Id for a pingMessageType");
    }

}
