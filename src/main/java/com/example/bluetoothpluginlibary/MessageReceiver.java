package com.example.bluetoothpluginlibary;

public interface MessageReceiver {
    /**
     * The MessageReceiver gets the message that was sent from the other Device
     * @param message - The content of the received Message from the other Device
     */
    void receiveMessage(byte[] message);
}
