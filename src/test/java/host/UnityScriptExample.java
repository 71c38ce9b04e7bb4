/*
 * Two Robolectric tests act as a Unity script on two simulated phones, one for each of two
 * BluetoothAPI builds, and both follow the same order of calls. The host starts a server before
 * the guest dials the host phone's address, and Radio.link and Radio.await then let the connection
 * settle. Each side then sends one UTF-8 text, the host starts clock sync, and both sides reset.
 * Each stage prints what the APIs report, and frames turns the length-prefixed bytes from
 * fetchMessages back into text.
 */
package host;

import android.app.Activity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity script's part on two phones: Unity's C# creates BluetoothAPI and calls it.
 * Run it with: mvn -B test -Dtest=UnityScriptExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {
    @Test
    public void gameBuild() {
        Radio.twoPhones();
        com.beltatra.unity.BluetoothAPI host = new com.beltatra.unity.BluetoothAPI();
        com.beltatra.unity.BluetoothAPI guest = new com.beltatra.unity.BluetoothAPI();
        print("game build: device name " + host.getDeviceName() + ", paired " + Arrays.toString(guest.getPairedDevices()));

        // The server must exist before the guest dials it, so these two calls keep this order.
        host.buildServer();
        guest.connectToDevice(Radio.hostPhone.getAddress(), 3);
        Radio.link(host, guest);
        Radio.await(() -> host.isConnected() && guest.isConnected(), 5000);
        print("host: isConnected " + host.isConnected() + ", isServer " + host.isServer());
        print("guest: isConnected " + guest.isConnected() + ", isServer " + guest.isServer());

        host.sendMessage(bytes("hello from the host"));
        guest.sendMessage(bytes("hello from the guest"));
        List<String> atGuest = new ArrayList<>();
        List<String> atHost = new ArrayList<>();
        // The non-short-circuit | makes every poll fetch from both sides, so neither queue is
        // skipped when the other yields data. The condition turns true on the poll where the
        // second list first gets a message; for example, the guest gets text on poll 1 and the
        // host on poll 2.
        Radio.await(() -> atGuest.addAll(frames(guest.fetchMessages())) | atHost.addAll(frames(host.fetchMessages()))
                && !atGuest.isEmpty() && !atHost.isEmpty(), 5000);
        print("guest received " + atGuest + ", host received " + atHost);

        host.syncTime();
        // Clock sync gets a 20 s wait, longer than the 5 s given to connecting and messaging, and
        // both sides must report finished.
        Radio.await(() -> host.timeSyncIsFinished() && guest.timeSyncIsFinished(), 20000);
        print("clock: host " + host.getTimeSyncResult() + " ms, guest " + guest.getTimeSyncResult() + " ms");

        // Both ends are reset, and the printed isConnected values show the state each reports
        // afterwards.
        host.resetConnection();
        guest.resetConnection();
        print("after resetConnection: host isConnected " + host.isConnected() + ", guest isConnected " + guest.isConnected());
    }

    @Test
    public void libraryBuild() {
        com.example.bluetoothpluginlibary.TestPlugin plugin = com.example.bluetoothpluginlibary.TestPlugin.getInstance();
        Activity activity = Radio.twoPhones();
        com.example.bluetoothpluginlibary.BluetoothAPI host = new com.example.bluetoothpluginlibary.BluetoothAPI();
        com.example.bluetoothpluginlibary.BluetoothAPI guest = new com.example.bluetoothpluginlibary.BluetoothAPI();
        // Unlike the game build, the library build is handed the activity from twoPhones before
        // any other API call.
        host.setContext(activity);
        guest.setContext(activity);
        print("library build: device name " + host.getDeviceName() + ", paired " + Arrays.toString(guest.getPairedDevices()));

        host.buildServer();
        guest.connectToDevice(Radio.hostPhone.getAddress(), 3);
        Radio.link(host, guest);
        Radio.await(() -> host.isConnected() && guest.isConnected(), 5000);
        print("host: isConnected " + host.isConnected() + ", isServer " + host.isServer());
        print("guest: isConnected " + guest.isConnected() + ", isServer " + guest.isServer());

        host.sendMessage(bytes("hello from the host"));
        guest.sendMessage(bytes("hello from the guest"));
        List<String> atGuest = new ArrayList<>();
        List<String> atHost = new ArrayList<>();
        Radio.await(() -> atGuest.addAll(frames(guest.fetchMessages())) | atHost.addAll(frames(host.fetchMessages()))
                && !atGuest.isEmpty() && !atHost.isEmpty(), 5000);
        print("guest received " + atGuest + ", host received " + atHost);

        host.syncTime();
        Radio.await(() -> host.timeSyncIsFinished() && guest.timeSyncIsFinished(), 20000);
        print("clock: host " + host.getTimeSyncResult() + " ms, guest " + guest.getTimeSyncResult() + " ms");

        host.resetConnection();
        guest.resetConnection();
        print("after resetConnection: host isConnected " + host.isConnected() + ", guest isConnected " + guest.isConnected());
        print("TestPlugin elapsed time: " + plugin.getElapsedTime() + " s");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Splits what fetchMessages gives, [4-byte length][payload] each, into texts. */
    private static List<String> frames(byte[] fetched) {
        List<String> texts = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(fetched);
        // Each loop reads a 4-byte big-endian length, then that many payload bytes; for example,
        // 00 00 00 02 'h' 'i' yields ["hi"]. An empty array yields an empty list, a tail under 4
        // bytes is dropped, and a length beyond the remaining bytes makes get throw
        // BufferUnderflowException.
        while (buffer.remaining() >= 4) {
            byte[] payload = new byte[buffer.getInt()];
            buffer.get(payload);
            texts.add(new String(payload, StandardCharsets.UTF_8));
        }
        return texts;
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
