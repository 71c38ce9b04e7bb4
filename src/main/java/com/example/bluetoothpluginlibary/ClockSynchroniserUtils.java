/*
 * Encodes timestamps as 8-byte big-endian arrays and frames time-sync messages with a one-byte
 * TimeSyncMessageType header. A sender converts a time and then prepends the header. A receiver
 * reads the header with getTypeOfMessage or splits it off with removeHeaderFromMessage, then
 * converts the remaining 8 bytes back to a long.
 */
package com.example.bluetoothpluginlibary;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class ClockSynchroniserUtils {
    public static byte[] convertTimeToByteArray(long time) {
        return ByteBuffer.allocate(Long.BYTES).putLong(time).array();
    }

    /**
     * timeBytes must hold exactly 8 bytes: more bytes overflow the buffer on put, fewer leave
     * getLong short, and both cases throw.
     */
    public static long convertByteArrayToTime(byte[] timeBytes) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Long.BYTES);
        byteBuffer.put(timeBytes);
        byteBuffer.flip();
        return byteBuffer.getLong();
    }

    public static byte[] appendHeaderToByteArray(byte header, byte[] message) {
        byte[] messageToSend = new byte[message.length + 1];
        messageToSend[0] = header;
        System.arraycopy(message, 0, messageToSend, 1, message.length);
        return messageToSend;
    }

    /**
     * Returns a one-entry map from the header's type to the remaining bytes, or an empty map when
     * the header byte matches no type.
     */
    public static HashMap<TimeSyncMessageType, byte[]> removeHeaderFromMessage(byte[] message) {
        TimeSyncMessageType type = null;
        byte[] messageWithoutHeader = null;
        byte headerByte = message[0];

        HashMap<TimeSyncMessageType, byte[]> hashMap = new HashMap<TimeSyncMessageType, byte[]>();


        try {
            type = TimeSyncMessageType.getTimeSyncMessageTypeFromId(headerByte);
        } catch (Exception e) {
            e.printStackTrace();
            return hashMap;
        }

        messageWithoutHeader = new byte[message.length - 1];
        System.arraycopy(message, 1, messageWithoutHeader, 0, message.length - 1);
        hashMap.put(type, messageWithoutHeader);
        return hashMap;
    }

    public static TimeSyncMessageType getTypeOfMessage(byte[] message) {
        TimeSyncMessageType type = null;
        byte headerByte = message[0];
        try {
            type = TimeSyncMessageType.getTimeSyncMessageTypeFromId(headerByte);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return type;
    }

}
