/*
 * Covers the connection threads outside the plug-in. One test checks that
 * EstablishConnectionThread asks for Bluetooth to be switched on and then starts both server and
 * client. Another checks that the server and client threads end quietly when no socket can be
 * made. Two more cover the send and receive simulation threads, one with a stubbed fetch that
 * feeds broken frames. waitFor polls every 10 ms, up to 500 times, before asserting.
 */
package com.example.bluetoothpluginlibary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;

import host.Radio;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionThreadsTest {

    /**
     * Gives up after about 5 s; the final assert fails with the condition's last value.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void establishConnectionSwitchesOnBuildsTheServerAndJoinsItsDevice() throws Exception {
        Activity activity = Radio.twoPhones();
        // A third paired phone besides the two from twoPhones.
        Radio.device("00:00:5E:00:53:01", "Partner", BluetoothClass.Device.PHONE_SMART, true);
        // With the adapter off, the thread must first ask the user to switch it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothAPI api = new BluetoothAPI();
        api.setContext(activity);
        api.getPairedDevices();
        new EstablishConnectionThread(api).start();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The request must go out as an ACTION_REQUEST_ENABLE intent started on the given
        // activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        // Switching the adapter on lets the waiting thread go on to build the server and the
        // client.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the log line comes after connectToServerThread is set, so it is what to wait for
        waitFor(() -> ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals("started connectToServerThread with paired device")));
        assertNotNull(Radio.field(api, "connectToServerThread"));
        assertNotNull(Radio.field(api, "acceptServerThread"));
    }

    /**
     * The shadows in the config make both listening and client socket creation throw IOException.
     * run() is called directly on the test thread, so any exception it lets escape fails the test.
     * cancel() after a failed run must not throw either.
     */
    @Test
    @Config(shadows = {Radio.ListenFails.class, Radio.SocketFails.class})
    @SuppressWarnings("deprecation")
    public void withoutASocketTheThreadsEndQuietly() {
        Radio.twoPhones();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String uuid = UUID.randomUUID().toString();
        AcceptServerThread server = new AcceptServerThread(adapter, "beltatra2", uuid, new BluetoothMessageHandler());
        server.run();
        server.cancel();
        // The last argument is the number of connect attempts; the retry test below logs three
        // tries for 3.
        ConnectToServerThread client = new ConnectToServerThread(adapter, Radio.hostPhone, uuid, new BluetoothMessageHandler(), 2);
        client.run();
        client.cancel();

        BluetoothPlugin plugin = new BluetoothPlugin();
        // The plug-in builds its accept thread in its constructor, so it can be run here without
        // being started.
        plugin.serverAcceptThread.run();
        plugin.serverAcceptThread.cancel();
        // An inner class, so it needs an enclosing plug-in instance.
        BluetoothPlugin.ConnectToServerThread legacyClient = plugin.new ConnectToServerThread(Radio.hostPhone);
        legacyClient.run();
        legacyClient.cancel();
    }

    @Test
    public void receiveSimulationCountsEverySentMessage() {
        BluetoothAPI[] pair = BluetoothAPITest.connectedPair(Radio.twoPhones());
        BluetoothAPI host = pair[0];
        BluetoothAPI guest = pair[1];

        // Receiver and sender agree on 40 messages; the receiver ends only once it has counted all
        // of them, so a lost message shows up as a 10 s timeout.
        ReceiveSimulationThread receiver = new ReceiveSimulationThread(host, 40);
        receiver.start();
        new SendSimulationThread(guest, 40).start();
        assertTrue(Radio.await(() -> !receiver.isAlive(), 10000));
    }

    @Test
    public void receiveSimulationSplitsEachFetchAtItsLengthHeaders() throws Exception {
        Radio.twoPhones();
        // The first fetch is empty. The second holds two whole frames, 'a' with length 1 and "bc"
        // with length 2, plus three stray zero bytes. The third claims 9 bytes but carries one,
        // and the fourth is a whole one-byte frame.
        byte[][] fetches = {{}, {0, 0, 0, 1, 'a', 0, 0, 0, 2, 'b', 'c', 0, 0, 0}, {0, 0, 0, 9, 'x'}, {0, 0, 0, 1, 'd'}};
        int[] fetched = {0};
        BluetoothAPI api = new BluetoothAPI() {
            @Override
            public byte[] fetchMessages() {
                // the last frame comes after 1001 empty polls
                int call = fetched[0]++;
                // Calls 0 to 2 return the fixed fetches, call 1004 returns the last frame, and
                // every other call is empty.
                return call < 3 ? fetches[call] : call == 1004 ? fetches[3] : new byte[0];
            }
        };
        ReceiveSimulationThread receiver = new ReceiveSimulationThread(api, 3);
        Throwable[] crash = {null};
        // Catches any exception on the receiver thread so the test can see it with assertNull.
        receiver.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        receiver.start();
        receiver.join(20000);
        assertFalse(receiver.isAlive());
        assertNull(crash[0]);
        // Exactly 1005 calls means the thread stopped right after call 1004, so the partial pieces
        // before it were not counted as a third message.
        assertEquals(1005, fetched[0]);
    }
}
