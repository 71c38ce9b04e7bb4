/*
 * Eager singleton recording its creation time; getElapsedTime gives seconds since then, so 1500 ms
 * gives 1.5.
 */
package com.example.bluetoothpluginlibary;

import android.util.Log;

public class TestPlugin {
    private static final String LOGTAG="Unity";
    private static final TestPlugin instance = new TestPlugin();
    private long startTime;

    public static TestPlugin getInstance() {
        return instance;
    }

    private TestPlugin() {
        Log.i(LOGTAG, "Plugin instantiated" );
        startTime = System.currentTimeMillis();
    }

    public double getElapsedTime(){
        // Dividing by 1000f keeps the fraction, and the float result is widened to double.
        return (System.currentTimeMillis() - startTime)/1000f;
    }
}
