/*
 * Callback contract that receives one message as a raw byte array.
 */
package com.beltatra.unity;

public interface MessageReceiver{
    void receiveMessage(byte[] message);
}
