// Stand-in for the Bluetooth radio and the second phone: Robolectric's Bluetooth shadows, joined by a byte relay.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

public final class Radio {
    /** The link from host to guest is this much slower than back, so that the two clocks differ. */
    public static final int HOST_TO_GUEST_DELAY_MILLIS = 6;

    public static BluetoothDevice hostPhone;
    public static BluetoothDevice guestPhone;
    private static final Set<BluetoothDevice> bonded = new HashSet<>();
    /** Each call of twoPhones() starts a new test; the relays of the one before stop. */
    private static volatile int test;

    private Radio() {}

    /**
     * Switches the one adapter that both plug-ins share on, pairs it with the host and the guest
     * phone, and gives the Unity activity. Call it before a plug-in is made.
     */
    public static Activity twoPhones() {
        test++;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bonded.clear();
        hostPhone = device("00:11:22:33:44:01", "Host phone", BluetoothClass.Device.PHONE_SMART, true);
        guestPhone = device("00:11:22:33:44:02", "Guest phone", BluetoothClass.Device.PHONE_SMART, true);
        UnityPlayer.currentActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /** A device of the given class, named, and paired with this phone when bond is true. */
    public static BluetoothDevice device(String address, String name, int deviceClass, boolean bond) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        if (bond) {
            bonded.add(device);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        }
        return device;
    }

    /** A radio that cannot listen, as when Bluetooth is off: listenUsingRfcommWithServiceRecord throws. */
    @Implements(BluetoothAdapter.class)
    public static class ListenFails extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    /** A radio that cannot open a client socket: createRfcommSocketToServiceRecord throws. */
    @Implements(BluetoothDevice.class)
    public static class SocketFails extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    /** Reads a field along a path of field names, e.g. "acceptServerThread", "ServerSocket". */
    public static <T> T field(Object target, String... path) {
        Object value = target;
        for (String name : path) {
            value = ReflectionHelpers.getField(value, name);
        }
        @SuppressWarnings("unchecked") T result = (T) value;
        return result;
    }

    /** Joins a BluetoothAPI that called buildServer() to one that called connectToDevice(). */
    public static void link(Object host, Object guest) {
        join(field(host, "acceptServerThread", "ServerSocket"), field(guest, "connectToServerThread", "Socket"));
    }

    /**
     * The radio link: the host's listening socket accepts the guest, the guest's socket gets the
     * host as its remote device, and a relay copies the bytes each side writes to the other.
     */
    public static void join(BluetoothServerSocket listening, BluetoothSocket guestSocket) {
        ReflectionHelpers.setField(guestSocket, "mDevice", hostPhone);
        BluetoothSocket accepted = shadowOf(listening).deviceConnected(guestPhone);
        relay(shadowOf(accepted).getOutputStreamSink(), shadowOf(guestSocket).getInputStreamFeeder(), HOST_TO_GUEST_DELAY_MILLIS);
        relay(shadowOf(guestSocket).getOutputStreamSink(), shadowOf(accepted).getInputStreamFeeder(), 0);
    }

    private static void relay(InputStream from, OutputStream to, int delayMillis) {
        int linkedIn = test;
        Thread relay = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                while (linkedIn == test) {
                    int available = from.available();
                    if (available == 0) {
                        Thread.sleep(1);
                        continue;
                    }
                    Thread.sleep(delayMillis);
                    int read = from.read(buffer, 0, Math.min(available, buffer.length));
                    to.write(buffer, 0, read);
                    to.flush();
                }
            } catch (Exception e) {
                // a closed pipe ends the link too
            }
        }, "RadioRelay");
        relay.setDaemon(true);
        relay.start();
    }

    /** Runs the main looper, where the plug-in's handlers live, until the condition holds. */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
