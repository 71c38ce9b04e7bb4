/*
 * Tests the BluetoothAPI of the bluetoothpluginlibary package, whose activity is supplied through
 * setContext, against the same simulated two phones. Besides the checks it shares with the
 * beltatra tests, it covers the BLUETOOTH_CONNECT permission request, a paired-device filter that
 * keeps laptops but drops palm-size PDAs, and a pair helper in which the guest lists paired
 * devices before connecting. Device lists are flat arrays of an address followed by its name, so a
 * name is read at indexOf(address) + 1.
 */
package com.example.bluetoothpluginlibary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import host.Radio;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAPITest {
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void twoPhones() {
        activity = Radio.twoPhones();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Builds an instance with the default constructor and hands it the test activity through
     * setContext, which is where started intents and permission requests are then inspected.
     */
    private static BluetoothAPI api(Activity activity) {
        BluetoothAPI api = new BluetoothAPI();
        api.setContext(activity);
        return api;
    }

    /**
     * The server is built first; the guest reads its paired devices, then connects by the host
     * phone's address with 3 tries, and the pair is returned only once both sides report connected
     * within 5000 ms.
     */
    static BluetoothAPI[] connectedPair(Activity activity) {
        BluetoothAPI host = api(activity);
        BluetoothAPI guest = api(activity);
        host.buildServer();
        guest.getPairedDevices();
        assertTrue(guest.connectToDevice(Radio.hostPhone.getAddress(), 3));
        Radio.link(host, guest);
        assertTrue(Radio.await(() -> host.isConnected() && guest.isConnected(), 5000));
        return new BluetoothAPI[]{host, guest};
    }

    @Test
    public void startsOnTheGivenContextAndAsksToSwitchBluetoothOn() {
        // With the adapter off, initBluetoothAdapter must start an ACTION_REQUEST_ENABLE activity
        // on the given context; once the adapter is on, a second call must start nothing.
        shadowOf(adapter).setEnabled(false);
        BluetoothAPI api = api(activity);
        assertTrue(api.deviceSupportsBluetooth());
        assertFalse(api.bluetoothIsOn());
        api.initBluetoothAdapter();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        api.initBluetoothAdapter();
        assertTrue(api.bluetoothIsOn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startsWithoutBluetoothAndAsksNothing() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The context constructor is used here, so anything it started is cleared first and only
        // what initBluetoothAdapter starts is checked.
        BluetoothAPI api = new BluetoothAPI(activity);
        shadowOf(activity).clearNextStartedActivities();
        assertFalse(api.deviceSupportsBluetooth());
        assertEquals(0, api.getPairedDevices().length);
        api.initBluetoothAdapter();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contextConstructorAsksForLocation() {
        // Constructing with a context is by itself enough to trigger the fine-location permission
        // request.
        new BluetoothAPI(activity);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void deviceNameFallsBackToAddress() {
        BluetoothAPI api = api(activity);
        adapter.setName("My phone");
        assertEquals("My phone", api.getDeviceName());
        // With no adapter name, getDeviceName must return the address set on the shadow instead.
        adapter.setName(null);
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", api.getDeviceName());
    }

    @Test
    public void pairedDevicesKeepsSmartphonesLaptopsAndPdas() {
        // These four join the host and guest phones as paired devices; the handheld PDA and the
        // laptop pass the filter while the palm-size PDA and headset do not, so 4 devices times an
        // address and name entry give 8.
        Radio.device("00:00:00:00:00:03", "Pda", BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA, true);
        Radio.device("00:00:00:00:00:04", "Palm", BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA, true);
        Radio.device("00:00:00:00:00:05", "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP, true);
        Radio.device("00:00:00:00:00:06", "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, true);
        List<String> paired = Arrays.asList(api(activity).getPairedDevices());
        assertEquals(8, paired.size());
        assertEquals("Host phone", paired.get(paired.indexOf(Radio.hostPhone.getAddress()) + 1));
        assertTrue(paired.containsAll(Arrays.asList("Guest phone", "Pda", "Laptop")));
        assertFalse(paired.contains("Palm") || paired.contains("Headset"));
    }

    /**
     * Sends ACTION_FOUND with the device as extra, then makes a zero-timeout Radio.await call
     * before the caller reads the list.
     */
    private void found(BluetoothDevice device) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Radio.await(() -> true, 0);
    }

    @Test
    public void discoveryKeepsPhonesAndComputersAndCanBeJoined() {
        BluetoothAPI api = api(activity);
        api.discoverNewDevices();
        assertTrue(api.isDiscovering());
        // A cellular phone with a null name is expected under NoName; of the three found, the
        // headset is dropped, leaving 2 devices and 4 entries.
        BluetoothDevice phone = Radio.device("00:00:00:00:00:07", null, BluetoothClass.Device.PHONE_CELLULAR, false);
        found(phone);
        found(Radio.device("00:00:00:00:00:08", "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP, false));
        found(Radio.device("00:00:00:00:00:09", "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, false));
        List<String> discovered = Arrays.asList(api.getNewDiscoveredDevices());
        assertEquals(4, discovered.size());
        assertEquals("NoName", discovered.get(discovered.indexOf(phone.getAddress()) + 1));
        assertTrue(discovered.contains("Laptop"));

        api.stopDiscovery();
        assertFalse(api.isDiscovering());
        // A device reported after stopDiscovery must not be added, so the count stays at 4;
        // stopping again must not stop the discovered phone from being joined with a single try.
        found(Radio.device("00:00:00:00:00:0A", "Late", BluetoothClass.Device.PHONE_SMART, false));
        assertEquals(4, api.getNewDiscoveredDevices().length);
        api.stopDiscovery();
        assertTrue(api.connectToDevice(phone.getAddress(), 1));
    }

    @Test
    public void requestsBluetoothConnectPermission() {
        // The request must be made from the activity given through setContext and name
        // BLUETOOTH_CONNECT first.
        api(activity).requestBluetoothConnectPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void makeDeviceVisibleAsksFor60Seconds() {
        // The discoverable request is expected to carry a 60-second duration extra.
        api(activity).makeDeviceVisible();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, intent.getAction());
        assertEquals(60, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void hostAndGuestSwapMessages() {
        BluetoothAPI[] pair = connectedPair(activity);
        BluetoothAPI host = pair[0];
        BluetoothAPI guest = pair[1];
        assertTrue(host.isServer());
        assertFalse(guest.isServer());

        // Each message is framed by a 4-byte big-endian length: {1,2,3} becomes 0,0,0,3,1,2,3 and
        // {4,5} becomes 0,0,0,2,4,5, 13 bytes in total.
        guest.sendMessage(new byte[]{1, 2, 3});
        guest.sendMessage(new byte[]{4, 5});
        ByteArrayOutputStream fetched = new ByteArrayOutputStream();
        // Fetches are accumulated because the two frames may arrive across several calls; a
        // further fetch must then be empty, so each message is handed out once.
        assertTrue(Radio.await(() -> {
            byte[] messages = host.fetchMessages();
            fetched.write(messages, 0, messages.length);
            return fetched.size() >= 13;
        }, 5000));
        assertArrayEquals(new byte[]{0, 0, 0, 3, 1, 2, 3, 0, 0, 0, 2, 4, 5}, fetched.toByteArray());
        assertEquals(0, host.fetchMessages().length);
    }

    @Test
    public void refusesWhatNeedsAConnectionOrAResult() {
        BluetoothAPI api = api(activity);
        // Without a connection, connecting to an unknown address fails, sending does nothing,
        // fetching gives an empty array, and asking for a sync result throws a RuntimeException.
        assertFalse(api.connectToDevice("01:02:03:04:05:06", 1));
        api.sendMessage(new byte[]{1});
        assertEquals(0, api.fetchMessages().length);
        assertFalse(api.timeSyncIsFinished());
        try {
            api.getTimeSyncResult();
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void clockSyncGivesOppositeResults() {
        BluetoothAPI[] pair = connectedPair(activity);
        // Only the host starts the sync; both sides must finish within 20 s, the host's offset
        // must stay under 100 ms, and the guest's result must be its exact negation.
        pair[0].syncTime();
        assertTrue(Radio.await(() -> pair[0].timeSyncIsFinished() && pair[1].timeSyncIsFinished(), 20000));
        long hostResult = pair[0].getTimeSyncResult();
        assertTrue(Math.abs(hostResult) < 100);
        assertEquals(-hostResult, pair[1].getTimeSyncResult());
    }

    @Test
    public void resetClosesTheConnectionAndStartsOver() {
        BluetoothAPI[] pair = connectedPair(activity);
        // The socket is read through bluetoothMessageHandler.socket before the reset, so its
        // closed state can still be checked afterwards.
        BluetoothSocket socket = Radio.field(pair[0], "bluetoothMessageHandler", "socket");
        // After the reset the host must be neither connected nor server and must have nothing left
        // to fetch.
        pair[0].resetConnection();
        assertFalse(socket.isConnected());
        assertFalse(pair[0].isConnected());
        assertFalse(pair[0].isServer());
        assertEquals(0, pair[0].fetchMessages().length);
    }

    @Test
    public void threadStatesAreLogged() {
        BluetoothAPI api = api(activity);
        api.buildServer();
        // getThreadStates is checked only through the Unity log tag; after buildServer the accept
        // thread's status line must be present.
        api.getThreadStates();
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.startsWith("acceptServerThread status:")));
    }
}
