/*
 * Tests the older BluetoothPlugin with a host and guest linked before each test: the guest
 * connects to the host phone, Radio joins the host's accept-thread server socket to the guest's
 * connect-thread socket, and setup waits until both have a communication thread. The tests then
 * check the paired-device flag, how received frames are concatenated for fetchData, the reader
 * ending on a closed stream, and clock-difference handling driven by message type bytes 2, 4 and
 * 7.
 */
package com.beltatra.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import host.Radio;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    private BluetoothPlugin host;
    private BluetoothPlugin guest;

    @Before
    public void connectedPair() {
        Radio.twoPhones();
        host = new BluetoothPlugin();
        guest = new BluetoothPlugin();
        guest.connectToServer(Radio.hostPhone.getAddress());
        // Radio.field looks these threads up by field name, so renaming serverAcceptThread,
        // connectToServerThread or communicationThread breaks this setup.
        Radio.join(Radio.field(host, "serverAcceptThread", "ServerSocket"), Radio.field(guest, "connectToServerThread", "Socket"));
        assertTrue(Radio.await(() -> Radio.field(host, "communicationThread") != null
                && Radio.field(guest, "communicationThread") != null, 5000));
    }

    @Test
    public void listsPairedDevicesOnce() {
        // The new-devices flag is expected to clear once the list is read; entries are formatted
        // as address|name.
        assertTrue(host.isNewAvailableDevices());
        assertTrue(Arrays.asList(host.getAvailableDevices()).contains(Radio.guestPhone.getAddress() + "|Guest phone"));
        assertFalse(host.isNewAvailableDevices());
    }

    /**
     * A 10-byte game message: type byte 7, the 8-byte send time, then one payload byte 42.
     */
    private static byte[] gameMessage(long sendTime) {
        return ByteBuffer.allocate(10).put((byte) 7).putLong(sendTime).put((byte) 42).array();
    }

    @Test
    public void positionWithRotationAndTheNextMessageArriveIntact() throws InterruptedException {
        byte[] rotation = {9, 8, 7};
        guest.sendPositionAndRotation(gameMessage(1000), rotation);
        // both reads happen before the main looper handles the first
        Thread.sleep(100);
        guest.sendMessage(gameMessage(2000));
        Thread.sleep(100);
        byte[][] fetched = new byte[1][];
        assertTrue(Radio.await(() -> (fetched[0] = host.fetchData()).length > 0, 5000));
        // Both frames come back in one fetch, each behind a 4-byte length: 4 + 13 (the 10-byte
        // message plus 3 rotation bytes) + 4 + 10 = 31 bytes.
        byte[] expected = ByteBuffer.allocate(31).putInt(13).put(gameMessage(1000)).put(rotation)
                .putInt(10).put(gameMessage(2000)).array();
        assertArrayEquals(expected, fetched[0]);
    }

    @Test
    public void readerEndsWhenThePeerClosesTheStream() throws Exception {
        Thread reader = Radio.field(host, "communicationThread");
        BluetoothSocket socket = Radio.field(host, "communicationThread", "Socket");
        // Closing the feeder ends the host's input stream, and the reader thread must then exit
        // within 2 s.
        shadowOf(socket).getInputStreamFeeder().close();
        reader.join(2000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void pingingLeavesOppositeClockDifferencesThatShiftGameMessages() {
        host.startPinging();
        // Pinging counts as done once the guest's difference is non-zero; the host then holds 21
        // ping times, and the two differences are exact opposites.
        assertTrue(Radio.await(() -> guest.clockDifference != 0, 20000));
        assertEquals(21, host.pingTimes.size());
        assertEquals(-host.clockDifference, guest.clockDifference, 0f);

        guest.sendMessage(gameMessage(1000));
        byte[][] fetched = new byte[1][];
        assertTrue(Radio.await(() -> (fetched[0] = host.fetchData()).length > 0, 5000));
        // The host shifts a type-7 send time by its own clock difference, cast to long: a
        // difference of 12.7 would turn 1000 into 1012; the frame is 4 + 10 = 14 bytes.
        byte[] expected = ByteBuffer.allocate(14).putInt(10).put(gameMessage(1000 + (long) host.clockDifference)).array();
        assertArrayEquals(expected, fetched[0]);
        assertEquals(0, host.fetchData().length);
    }

    @Test
    public void timestampIsAnsweredWithItsDeltaAndTheDifferenceIsTaken() {
        // Type 2 carries the sender's current time in 1 + 8 bytes; the guest must record exactly
        // one non-negative delta from the answer.
        guest.sendMessage(ByteBuffer.allocate(9).put((byte) 2).putLong(System.currentTimeMillis()).array());
        assertTrue(Radio.await(() -> guest.deltaTimes.size() == 1, 5000));
        assertTrue(guest.deltaTimes.get(0) >= 0);

        // Type 4 carries a 4-byte float that the receiving host is expected to store as its clock
        // difference, here 12.5.
        guest.sendMessage(ByteBuffer.allocate(5).put((byte) 4).putFloat(12.5f).array());
        assertTrue(Radio.await(() -> host.clockDifference == 12.5f, 5000));
    }
}
