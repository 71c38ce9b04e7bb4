/*
 * Checks that TestPlugin.getInstance returns the same instance each time, and that getElapsedTime
 * counts in seconds: a 300 ms sleep must read as a difference between 0.29 and 1.
 */
package com.example.bluetoothpluginlibary;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestPluginTest {
    @Test
    public void elapsedTimeIsInSecondsSinceTheOneInstanceStarted() throws InterruptedException {
        TestPlugin plugin = TestPlugin.getInstance();
        assertSame(plugin, TestPlugin.getInstance());
        double start = plugin.getElapsedTime();
        Thread.sleep(300);
        double elapsed = plugin.getElapsedTime() - start;
        // 0.29 leaves room for timer rounding, and the bound below 1 allows for a slow scheduler.
        assertTrue(elapsed >= 0.29 && elapsed < 1);
    }
}
