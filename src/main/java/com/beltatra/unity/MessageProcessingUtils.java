package com.beltatra.unity;

import java.nio.ByteBuffer;

/**
 * This class respresents the functionality to transmit the messages improved with headers (int, number of bytes)
 * over the bluetooth connection. Since the Input/Output stream of the socket is used, it cannot be guaranteed,
 * that the receiver receives the whole message. Sometimes only half of the message is received.
 */
public class MessageProcessingUtils {


    // Adds a header of one int
    public static byte[] AddLengthHeaderToMessage(byte[] message){
        // Example: a 3-byte message gives 7 bytes: 00 00 00 03, then the payload.
        byte[] finalMessage = new byte[message.length+4];
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(message.length);
        byte[] result = b.array();
        System.arraycopy(result,0,finalMessage,0,result.length);
        System.arraycopy(message,0,finalMessage,4,message.length);
        return finalMessage;
    }

    /**
     * The type id is cut to one byte and placed at index 0.
     */
    public static byte[] addBluetoothPluginHeaderToMessage(byte[] message, BluetoothPluginMessageType type){
        byte[] messageWithHeader = new byte[message.length+1];
        System.arraycopy(message, 0, messageWithHeader, 1, message.length);
        messageWithHeader[0] = (byte) type.getId();
        return messageWithHeader;
    }

    /**
     * Drops only the first byte; an empty array throws NegativeArraySizeException.
     */
    public static byte[] removeHeaderFromMessage(byte[] message){
        byte[] messageWithoutHeader = new byte[message.length-1];
        System.arraycopy(message, 1, messageWithoutHeader, 0, messageWithoutHeader.length);
        return messageWithoutHeader;
    }

    /**
     * Unknown header bytes map to NOT_VALID instead of throwing; an empty array still throws.
     */
    public static BluetoothPluginMessageType getBluetoothPluginMessageType(byte[] message){
        byte headerByte = message[0];
        try {
            return BluetoothPluginMessageType.getBluetoothMessageTypeFromId(headerByte);
        }
        catch(Exception e){
            e.printStackTrace();
            return BluetoothPluginMessageType.NOT_VALID;
        }
    }

    public static byte[] getByteArrayFromInt(int i){
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(i);
        return b.array();
    }
    /**
     * Reads only the first 4 bytes; fewer throw BufferUnderflowException.
     */
    public static int getIntFromByteArray(byte[] message){
        ByteBuffer wrapped = ByteBuffer.wrap(message); // big-endian by default
        return wrapped.getInt();
    }
}
