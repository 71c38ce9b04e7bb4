package com.beltatra.unity;

import java.util.List;

/**
 * A fixed-size ring of byte arrays in which an empty array marks a free slot. When the ring is
 * full, a new message overwrites the oldest one and pushes head forward. With size 2, adding A, B,
 * C keeps B and C, and getMessage returns B, then C. getMessage returns empty until the ring has
 * been full once.
 */
class MyMessageQueue{
    private byte[][] queue;
    /**
     * Slot that the next getMessage reads.
     */
    private int headIndex;
    /**
     * Slot that the next add writes.
     */
    private int tailIndex;
    /**
     * Set when an add overwrites an occupied slot, and cleared by a successful get.
     */
    private boolean bufferFull;
    /**
     * Set once and never cleared.
     */
    private boolean fullForFirstTime;
    MyMessageQueue(int sizeOfQueue){
        headIndex = 0;
        tailIndex = 0;
        fullForFirstTime  = false;
        // A size below 2 throws an Error.
        if(sizeOfQueue<2){
            throw new Error("Size can't be smaller than 2");
        }
        // Every slot starts as a zero-length array, which means empty.
        queue = new byte[sizeOfQueue][0];
    }
    public byte[] getMessage(){
        // Until the buffer has been full once, getMessage always returns an empty array.
        if(fullForFirstTime) {
                byte[] returnMessage = new byte[0];
                // If the head slot is empty, an empty array is returned and head stays where it
                // is.
                if (queue[headIndex].length > 0) {
                    returnMessage = queue[headIndex];
                    queue[headIndex] = new byte[0];
                    shiftHeadOneGet();
                    bufferFull = false;
                }
                return returnMessage;
            }
        else{
            return new byte[0];
        }
    }
    public void updateQueue(List<byte[]> messages){
        for (byte[] message :
                messages) {
            // Empty messages are refused because an empty array would look like a free slot.
            // Messages earlier in the list are already added when this throws.
            if (message.length == 0) {
                throw new Error("Message length can't be 0");
            }
            addMessage(message);
        }
    }
    public void updateQueue(byte[] message){
        if (message.length == 0) {
            throw new Error("Message length can't be 0");
        }
        addMessage(message);
    }

    private void addMessage(byte[] message){
        // An occupied tail slot means the ring is full, so the oldest message is overwritten here.
        if(queue[tailIndex].length>0){
            bufferFull = true;
            fullForFirstTime = true;
        }
        queue[tailIndex] = message;
        shiftTailOne();
        // The tail reaching the head after an add means every slot holds a message.
        if (tailIndex == headIndex) {
            fullForFirstTime = true;
        }
    }

    private void shiftHeadOneGet(){
        if(headIndex==queue.length-1){
            headIndex=0;
        }
        else{
            headIndex++;
        }
    }
    private void shiftHeadOneForTail(){
        if(headIndex==queue.length-1){
            headIndex=0;
        }
        else{
            headIndex++;
        }
    }

    private void shiftTailOne() {

        // When an overwrite happens with tail on head, head also moves on, so that it stays on the
        // oldest remaining message.
        if (headIndex == tailIndex) {
            if (bufferFull) {
                shiftHeadOneForTail();
            }
        }
        if (tailIndex == queue.length - 1) {
            tailIndex = 0;
        } else {
            tailIndex++;
        }
    }
}
