package com.example.bluetoothpluginlibary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;

import host.Radio;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionThreadsTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void establishConnectionSwitchesOnBuildsTheServerAndJoinsItsDevice() throws Exception {
        Activity activity = Radio.twoPhones();
        Radio.device("00:00:5E:00:53:01", "Partner", BluetoothClass.Device.PHONE_SMART, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothAPI api = new BluetoothAPI();
        api.setContext(activity);
        api.getPairedDevices();
        new EstablishConnectionThread(api).start();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        waitFor(() -> Radio.field(api, "connectToServerThread") != null);
        assertNotNull(Radio.field(api, "acceptServerThread"));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals("started connectToServerThread with paired device")));
    }

    @Test
    public void receiveSimulationCountsEverySentMessage() {
        BluetoothAPI[] pair = BluetoothAPITest.connectedPair(Radio.twoPhones());
        BluetoothAPI host = pair[0];
        BluetoothAPI guest = pair[1];

        ReceiveSimulationThread receiver = new ReceiveSimulationThread(host, 40);
        receiver.start();
        new SendSimulationThread(guest, 40).start();
        assertTrue(Radio.await(() -> !receiver.isAlive(), 10000));
    }

    @Test
    public void receiveSimulationSplitsEachFetchAtItsLengthHeaders() throws Exception {
        Radio.twoPhones();
        byte[][] fetches = {{}, {0, 0, 0, 1, 'a', 0, 0, 0, 2, 'b', 'c', 0, 0, 0}, {0, 0, 0, 9, 'x'}, {0, 0, 0, 1, 'd'}};
        int[] fetched = {0};
        BluetoothAPI api = new BluetoothAPI() {
            @Override
            public byte[] fetchMessages() {
                return fetched[0] < fetches.length ? fetches[fetched[0]++] : new byte[0];
            }
        };
        ReceiveSimulationThread receiver = new ReceiveSimulationThread(api, 3);
        receiver.start();
        receiver.join(5000);
        assertFalse(receiver.isAlive());
        assertEquals(4, fetched[0]);
    }
}
