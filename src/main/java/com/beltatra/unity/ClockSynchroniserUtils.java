/*
 * Converts timestamps to and from 8-byte big-endian arrays, and adds or strips the one-byte
 * TimeSyncMessageType id that leads each time-sync message. The header helpers undo each other:
 * appendHeaderToByteArray(TIME_SYNC.getId(), convertTimeToByteArray(t)) gives 9 bytes, and
 * removeHeaderFromMessage turns those back into TIME_SYNC mapped to the 8 time bytes.
 */
package com.beltatra.unity;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Helper methods to convert times to byte arrays and back and to add or remove the
 * one byte TimeSyncMessageType header of a message.
 */
public class ClockSynchroniserUtils {

    public static byte[] convertTimeToByteArray(long time){
        return  ByteBuffer.allocate(8).putLong(time).array();
    }

    public static long convertByteArrayToTime(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // Expects exactly 8 bytes: more overflow the buffer on put, and fewer leave getLong short
        // of data. flip sets the position back to 0 so that getLong reads from the first byte.
        buffer.put(bytes);
        ((Buffer) buffer).flip();//need flip
        return buffer.getLong();
    }

    public static byte[] appendHeaderToByteArray(byte id, byte[] message){
        byte[] array = new byte[message.length+1];
        array[0]=id;
        System.arraycopy(message,0,array,1,message.length);
        return array;
    }

    public static HashMap<TimeSyncMessageType, byte[]> removeHeaderFromMessage(byte[] message){

        // An empty message throws here, outside the try. An unknown id is printed and yields an
        // empty map; otherwise the map holds exactly one entry.
        byte headerByte = message[0];
        HashMap<TimeSyncMessageType, byte[]> messageMap = new HashMap<TimeSyncMessageType, byte[]>();
        try {
            TimeSyncMessageType timeSyncMessageType = TimeSyncMessageType.getTimeSyncMessageTypeFromId(headerByte);
            byte[] array = new byte[message.length - 1];
            System.arraycopy(message, 1, array, 0, message.length - 1);
            messageMap.put(timeSyncMessageType, array);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return messageMap;
    }

    public static TimeSyncMessageType getTypeOfMessage(byte[] message){
        byte headerByte = message[0];
        try {
            return TimeSyncMessageType.getTimeSyncMessageTypeFromId(headerByte);
        }
        catch(Exception e){
            e.printStackTrace();
            // An unknown id gives null, so callers must check the result before using it.
            return null;
        }
    }
}
