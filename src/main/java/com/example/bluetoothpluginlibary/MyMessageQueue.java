package com.example.bluetoothpluginlibary;

import java.util.List;

/**
 * Fixed-size ring buffer of messages. Once it is full, new messages overwrite the oldest.
 */
class MyMessageQueue {
    private byte[][] queue;
    private int headIndex = 0;
    private int tailIndex = 0;
    private boolean fullForFirstTime = false;
    private boolean bufferFull;

    MyMessageQueue(int size){

        if(size<2){
            throw new Error("Size can't be smaller than 2");
        }
        // Empty arrays mark free slots, which is why empty messages are rejected.
        queue = new byte[size][0];
    }

    public byte[] getMessage() {
        // Returns empty until every slot has held a message once. Example with size 2: after adding
        // A, get returns empty; after adding B, get returns A and then B.
        if(fullForFirstTime) {
            if(queue[headIndex].length>0)
            {
                byte[] messageBuffer = queue[headIndex];
                //Clear
                queue[headIndex] = new byte[0];
                //Shifting the headIndex one forward
                shiftHeadOneGet();
                bufferFull = false;
                return messageBuffer;
            }
            return new byte[0];
        }
        return new byte[0];
    }

    public void updateQueue(List<byte[]> messages) {
        for (byte[] message : messages) {
            if(message.length==0)
            {
                throw new Error("Message length can't be 0");
            }
            addMessage(message);

        }
    }
    public void updateQueue(byte[] message) {
            if(message.length==0)
            {
                throw new Error("Message length can't be 0");
            }
            addMessage(message);
    }

    private void addMessage(byte[] messageBuffer) {
        if(queue[tailIndex].length>0) {
            bufferFull=true;
            fullForFirstTime=true;
        }
        //Updating the Tailpointer
        queue[tailIndex] = messageBuffer;
        //Shifting the tailIndex one forward, also considering the case that the buffer is full and the tailIndex catches up to the headIndex
        shiftTailOne();
        // The tail reaching the head after an add means every slot holds a message.
        if (tailIndex == headIndex) {
            fullForFirstTime = true;
        }
    }

    private void shiftHeadOneGet() {
        if(headIndex==queue.length-1){
            headIndex=0;
        }
        else{
            headIndex++;
        }
    }

    private void shiftHeadOneForTail() {
        if(headIndex==queue.length-1){
            headIndex=0;
        }
        else{
            headIndex++;
        }
    }
    private void shiftTailOne() {
        //The head is only shifted once the tail has caught up to it and the buffer is full
        if(headIndex==tailIndex && bufferFull){
            shiftHeadOneForTail();
        }
        if(tailIndex ==queue.length-1){
            tailIndex =0;
        }
        else{
            tailIndex++;
        }
    }

}
