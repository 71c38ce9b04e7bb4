package com.example.bluetoothpluginlibary;

public final class R {
    private R() {
        // Prevent Instantiation
    }
}
