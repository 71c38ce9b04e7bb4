/*
 * Tests the protocol pieces beneath the plug-in over one connected shadow RFCOMM socket per test.
 * Bytes the code writes come out of the shadow's output sink, and bytes written to its input
 * feeder are what the code reads. Covered are CommunicationThread's length-prefixed framing, the
 * type-id lookups and headers, and ClockSynchroniser's result and its negation on the peer. So are
 * the ordering of TimeSyncInformation, MyMessageQueue's capacity rules, and
 * ConnectToServerThread's retries and cancel.
 */
package com.example.bluetoothpluginlibary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import host.Radio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private BluetoothSocket socket;
    private final BluetoothMessageHandler handler = new BluetoothMessageHandler();

    @Before
    public void connectedSocket() throws IOException {
        Radio.twoPhones();
        socket = Radio.hostPhone.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.connect();
    }

    /**
     * readFully blocks until exactly length bytes have arrived, so each check sees a whole frame.
     */
    private byte[] written(int length) throws IOException {
        byte[] bytes = new byte[length];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(bytes);
        return bytes;
    }

    @Test
    public void communicationThreadFramesWhatItWritesAndReads() throws Exception {
        CommunicationThread thread = new CommunicationThread(socket, handler);
        thread.start();
        thread.write(new byte[]{1, 2, 3});
        // A 4-byte big-endian length of 3, then the payload.
        assertArrayEquals(new byte[]{0, 0, 0, 3, 1, 2, 3}, written(7));

        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // The length header arrives split across two writes with a pause, so the reader must piece
        // it together.
        feeder.write(new byte[]{0, 0});
        feeder.flush();
        Thread.sleep(20);
        // This completes length 3: type 1 (UNITY_MESSAGE) then 'a','b'. Then comes a frame of
        // length 2 with the unknown type 9 and 'x', which is expected to be dropped.
        feeder.write(new byte[]{0, 3, 1, 'a', 'b', 0, 0, 0, 2, 9, 'x'});
        feeder.flush();
        List<byte[]> received = new ArrayList<>();
        // addAll is true once at least one message has been moved, which ends the wait.
        assertTrue(Radio.await(() -> received.addAll(handler.getUnityMessages()), 5000));
        assertArrayEquals(new byte[]{'a', 'b'}, received.get(0));

        // A length of -1 is expected to end the reader and mark it not connected.
        feeder.write(new byte[]{-1, -1, -1, -1});
        feeder.flush();
        thread.join(5000);
        assertFalse(thread.isConnected());
        // A condition that already holds idles the main looper once, applying posted work before
        // the final count.
        Radio.await(() -> true, 0);
        received.addAll(handler.getUnityMessages());
        // Still one: the type-9 frame never reached the Unity queue.
        assertEquals(1, received.size());
    }

    @Test
    public void headerIdsAndUnknownHeaders() throws Exception {
        assertEquals(BluetoothPluginMessageType.NOT_VALID, BluetoothPluginMessageType.getBluetoothMessageTypeFromId(0));
        assertEquals(BluetoothPluginMessageType.UNITY_MESSAGE, BluetoothPluginMessageType.getBluetoothMessageTypeFromId(1));
        assertEquals(BluetoothPluginMessageType.CLOCK_SYNC, BluetoothPluginMessageType.getBluetoothMessageTypeFromId(2));
        assertArrayEquals(new byte[]{2, 7}, MessageProcessingUtils.addBluetoothPluginHeaderToMessage(new byte[]{7}, BluetoothPluginMessageType.CLOCK_SYNC));
        // 3 is past the plug-in's type ids and maps to NOT_VALID.
        assertEquals(BluetoothPluginMessageType.NOT_VALID, MessageProcessingUtils.getBluetoothPluginMessageType(new byte[]{3}));

        TimeSyncMessageType[] types = TimeSyncMessageType.values();
        // Each time-sync type's id equals its position in values().
        for (int id = 0; id < types.length; id++) {
            assertEquals(types[id], TimeSyncMessageType.getTimeSyncMessageTypeFromId((byte) id));
        }
        assertEquals(TimeSyncMessageType.TIME_SYNC_RESULT, types[4]);
        // 5 is past the last id, 4, so there is no type and removeHeader gives an empty map.
        assertNull(ClockSynchroniserUtils.getTypeOfMessage(new byte[]{5}));
        assertTrue(ClockSynchroniserUtils.removeHeaderFromMessage(new byte[]{5, 1}).isEmpty());
        // 3 is TIME_SYNC_REPLY; stripping the header leaves 1,2.
        assertArrayEquals(new byte[]{1, 2}, ClockSynchroniserUtils.removeHeaderFromMessage(new byte[]{3, 1, 2}).get(TimeSyncMessageType.TIME_SYNC_REPLY));
        // Big-endian: most significant byte first.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, ClockSynchroniserUtils.convertTimeToByteArray(0x0102030405060708L));
    }

    @Test
    public void clockResultAveragesTheFiveFastestRoundsAndThePeerNegatesIt() throws Exception {
        // The handler needs a communication thread so the result can be written out to the socket.
        handler.communicationThread = new CommunicationThread(socket, handler);
        ClockSynchroniser clock = new ClockSynchroniser(handler);
        // Six preloaded rounds plus the reply below make seven.
        clock.numberOfRepititions = 7;
        // Its ping is 500, so it is among the slowest rounds and left out of the average.
        clock.timeSyncInformations.add(new TimeSyncInformation(0, 999, 500));
        // Each pair becomes a round from time 0: the first value is its delta and the second its
        // ping.
        long[][] fastRounds = {{21, 11}, {21, 10}, {22, 10}, {21, 10}, {22, 11}};
        for (long[] round : fastRounds) {
            clock.timeSyncInformations.add(new TimeSyncInformation(0, round[0], round[1]));
        }
        // A send time one second back gives the reply round a ping of about 1000, so it is left
        // out too.
        clock.sendingTime = System.currentTimeMillis() - 1000;
        clock.receiveMessage(ClockSynchroniserUtils.appendHeaderToByteArray(TimeSyncMessageType.TIME_SYNC_REPLY.getId(),
                ClockSynchroniserUtils.convertTimeToByteArray(0)));
        // pings 52 / 5 = 10, deltas 107 / 5 = 21: 21 - 10 / 2 = 16
        assertEquals(16, clock.getResult());

        // 14 bytes: the 4-byte length, the plug-in type byte, then 9 time-sync bytes, a type byte
        // and the 8-byte result.
        byte[] sent = written(14);
        assertEquals(BluetoothPluginMessageType.CLOCK_SYNC.getId(), sent[4]);
        // A separate synchroniser fed those 9 bytes must finish and take the negated result.
        ClockSynchroniser peer = new ClockSynchroniser(new BluetoothMessageHandler());
        byte[] result = new byte[9];
        System.arraycopy(sent, 5, result, 0, 9);
        peer.receiveMessage(result);
        assertTrue(peer.isFinished());
        assertEquals(-16, peer.getResult());
    }

    @Test
    public void roundsSortByPingTime() {
        List<TimeSyncInformation> rounds = new ArrayList<>();
        // From the asserts, ping is third minus first, deltaTime1 is second minus first and
        // deltaTime2 is third minus second; (100, 160, 180) gives a ping of 80.
        rounds.add(new TimeSyncInformation(100, 160, 180));
        rounds.add(new TimeSyncInformation(100, 5050, 150));
        // The smaller ping sorts first, whatever the deltas.
        Collections.sort(rounds);
        assertEquals(50, rounds.get(0).pingTime);
        assertEquals(4950, rounds.get(0).deltaTime1);
        assertEquals(-4900, rounds.get(0).deltaTime2);
        assertEquals(80, rounds.get(1).pingTime);
    }

    @Test
    public void queueGivesNothingUntilFullThenOverwritesTheOldest() {
        MyMessageQueue queue = new MyMessageQueue(2);
        queue.updateQueue(new byte[]{'A'});
        // One message in a queue of capacity 2 yields nothing yet.
        assertEquals(0, queue.getMessage().length);
        queue.updateQueue(Collections.singletonList(new byte[]{'B'}));
        assertArrayEquals(new byte[]{'A'}, queue.getMessage());
        assertArrayEquals(new byte[]{'B'}, queue.getMessage());
        assertEquals(0, queue.getMessage().length);
        // Three into capacity 2 drops C, the oldest.
        queue.updateQueue(Arrays.asList(new byte[]{'C'}, new byte[]{'D'}, new byte[]{'E'}));
        assertArrayEquals(new byte[]{'D'}, queue.getMessage());
        assertArrayEquals(new byte[]{'E'}, queue.getMessage());
        assertEquals(0, queue.getMessage().length);
        try {
            // An empty message must throw an Error.
            queue.updateQueue(new byte[0]);
            fail();
        } catch (Error expected) {
        }
        try {
            // A capacity of 1 is rejected as well.
            new MyMessageQueue(1);
            fail();
        } catch (Error expected) {
        }
    }

    private static long logged(String message) {
        // Prefix match, since each log line ends with its try number.
        return ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.startsWith(message)).count();
    }

    @Test
    public void connectRetriesOneSecondApartThenGivesUp() throws Exception {
        ConnectToServerThread thread = new ConnectToServerThread(BluetoothAdapter.getDefaultAdapter(), Radio.hostPhone,
                UUID.randomUUID().toString(), handler, 3);
        socket.close();
        long start = System.currentTimeMillis();
        thread.start();
        thread.join(10000);
        // Three tries a second apart wait only between tries, so at least 2 s pass in all.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // One log line per try.
        assertEquals(3, logged("trying to connect. Try: "));
        // Applies posted work on the main looper before checking the handler's connection state.
        Radio.await(() -> true, 0);
        assertFalse(handler.isConnected());
    }

    @Test
    public void cancelStopsTheRetries() throws Exception {
        ConnectToServerThread thread = new ConnectToServerThread(BluetoothAdapter.getDefaultAdapter(), Radio.hostPhone,
                UUID.randomUUID().toString(), handler, 5);
        // The next connect() blocks, so the first try hangs until it is cancelled.
        shadowOf(socket).blockConnect();
        thread.start();
        assertTrue(Radio.await(() -> logged("trying to connect. Try: ") == 1, 5000));
        // cancel must unblock the pending connect and stop further tries, ending the thread within
        // 500 ms.
        thread.cancel();
        thread.join(500);
        assertFalse(thread.isAlive());
        assertEquals(1, logged("trying to connect. Try: "));
    }
}
