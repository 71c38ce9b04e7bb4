// Stand-in for the Bluetooth radio and the second phone: Robolectric's Bluetooth shadows, joined by a byte relay.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

public final class Radio {
    private static final Set<BluetoothDevice> bonded = new HashSet<>();

    private Radio() {}

    /** Switches the (one, shared) adapter on with no bonded devices; call before a plug-in is made. */
    public static BluetoothAdapter switchOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bonded.clear();
        shadowOf(adapter).setBondedDevices(bonded);
        return adapter;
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

    /** Reads a field along a path of field names, e.g. "acceptServerThread", "ServerSocket". */
    public static <T> T field(Object target, String... path) {
        Object value = target;
        for (String name : path) {
            value = ReflectionHelpers.getField(value, name);
        }
        @SuppressWarnings("unchecked") T result = (T) value;
        return result;
    }

    /** The link from host to guest is this much slower than back, so that the two clocks differ. */
    public static final int HOST_TO_GUEST_DELAY_MILLIS = 6;

    /**
     * The radio link: the host's listening socket accepts the guest, the guest's socket gets the
     * host as its remote device, and a relay copies the bytes each side writes to the other.
     */
    public static BluetoothSocket join(BluetoothServerSocket listening, BluetoothSocket guestSocket,
                                       BluetoothDevice hostPhone, BluetoothDevice guestPhone) {
        ReflectionHelpers.setField(guestSocket, "mDevice", hostPhone);
        BluetoothSocket accepted = shadowOf(listening).deviceConnected(guestPhone);
        relay(shadowOf(accepted).getOutputStreamSink(), shadowOf(guestSocket).getInputStreamFeeder(), HOST_TO_GUEST_DELAY_MILLIS);
        relay(shadowOf(guestSocket).getOutputStreamSink(), shadowOf(accepted).getInputStreamFeeder(), 0);
        return accepted;
    }

    private static void relay(InputStream from, OutputStream to, int delayMillis) {
        Thread relay = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                while (true) {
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
                // the link ends with the test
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
