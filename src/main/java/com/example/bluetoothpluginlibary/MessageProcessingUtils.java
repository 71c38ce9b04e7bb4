/*
 * Builds and parses the byte framing used on the Bluetooth link: a 4-byte big-endian length prefix
 * around each body, and a one-byte BluetoothPluginMessageType header at the front of the body.
 * CommunicationThread.write adds the length prefix as the outermost layer, and its run loop strips
 * it.
 */
package com.example.bluetoothpluginlibary;

import java.nio.ByteBuffer;

public class MessageProcessingUtils {
    /**
     * A 3-byte body becomes 7 bytes: 00 00 00 03 followed by the body.
     */
    public static byte[] AddLengthHeaderToMessage(byte[] body){
        byte[] messageWithLengthHeader = new byte[body.length+4];
        //first 4 Bytes contain the size of the whole Body
        byte[] lengthHeaderBodyByteArray = MessageProcessingUtils.getByteArrayFromInt(body.length);
        //Writing the length Header to the beginning of the Message
        System.arraycopy(lengthHeaderBodyByteArray,0,messageWithLengthHeader,0,lengthHeaderBodyByteArray.length);
        //Writing the body after the length header
        System.arraycopy(body,0, messageWithLengthHeader, lengthHeaderBodyByteArray.length, body.length);
        return messageWithLengthHeader;
    }

    public static byte[] addBluetoothPluginHeaderToMessage(byte[] message, BluetoothPluginMessageType messageType) {
        byte[] messageToSend = new byte[message.length + 1];
        System.arraycopy(message, 0, messageToSend, 1, message.length);
        messageToSend[0] = (byte) messageType.getId();
        return messageToSend;
    }

    /**
     * Drops the first byte. The message must not be empty, since a length of -1 fails array
     * creation.
     */
    public static byte[] removeHeaderFromMessage(byte[] message) {
        byte[] messageWithoutHeader = new byte[message.length - 1];
        System.arraycopy(message, 1, messageWithoutHeader, 0, message.length - 1);
        return messageWithoutHeader;
    }

    /**
     * An unrecognised first byte yields NOT_VALID instead of an exception, but an empty message
     * still fails on message[0].
     */
    public static BluetoothPluginMessageType getBluetoothPluginMessageType(byte[] message) {
        BluetoothPluginMessageType type;
        byte messageTypeByte = message[0];
        try {
            type = BluetoothPluginMessageType.getBluetoothMessageTypeFromId(messageTypeByte);
        } catch (Exception e) {
            //Unknown header byte
            e.printStackTrace();
            return BluetoothPluginMessageType.NOT_VALID;
        }
        return type;
    }






    public static byte[] getByteArrayFromInt(int value) {
        ByteBuffer b = ByteBuffer.allocate(Integer.BYTES);

        b.putInt(value);

        return b.array();
    }

    /**
     * Reads the first 4 bytes as big-endian; fewer than 4 bytes throw BufferUnderflowException.
     */
    public static int getIntFromByteArray(byte[] arr) {
        return ByteBuffer.wrap(arr).getInt();
    }
}
