/*
 * Fakes the Bluetooth side of printing for the start and test code. The constructor registers the
 * paired printers on Robolectric's adapter and makes itself the static current bench. The Printer
 * shadow hands each new socket's output pipe to that bench, and a daemon thread copies the pipe
 * into a shared buffer. received() waits until that thread has caught up, then takes and clears
 * the buffer. A bench must be constructed before any connect, because Printer reports to it.
 */
package gmobile.ekgis.quangnam.chiso;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The phone's Bluetooth adapter and the paired printers, which are devices: Robolectric's
 * Bluetooth shadows stand in for them. What the app writes to the RFCOMM socket comes out of the
 * socket's sink, a pipe with a 1024-byte buffer that a thread keeps draining while the app runs.
 * Each connect gets a new socket, as from a real device ({@link Printer}, registered in
 * robolectric.properties).
 */
public class PrinterBench {
    /**
     * The last bench constructed: every socket made by Printer is reported here, so a later bench
     * takes over from an earlier one.
     */
    private static PrinterBench current;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Written by drainer threads and read by received(), always under its own lock.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private PipedInputStream sink;
    private Thread drainer;

    /** printers: [{name, address}], paired with the phone; enabled: whether Bluetooth is on. */
    public PrinterBench(boolean enabled, JSONArray printers) throws Exception {
        Set<BluetoothDevice> paired = new HashSet<>();
        for (int i = 0; i < printers.length(); i++) {
            JSONObject printer = printers.getJSONObject(i);
            // getRemoteDevice accepts only valid addresses with upper-case letters and throws
            // otherwise; getString throws if name or address is missing.
            BluetoothDevice device = adapter.getRemoteDevice(printer.getString("address"));
            shadowOf(device).setName(printer.getString("name"));
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
        shadowOf(adapter).setEnabled(enabled);
        current = this;
    }

    /** A paired printer: Robolectric's device with a new socket for every createRfcommSocketToServiceRecord. */
    @Implements(BluetoothDevice.class)
    public static class Printer extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Static device state is reset before super builds the socket, and the new socket's
            // pipe then replaces sink and drainer.
            ShadowBluetoothDevice.reset();
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            current.listen(shadowOf(socket).getOutputStreamSink());
            return socket;
        }
    }

    private void listen(PipedInputStream pipe) {
        drainer = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                // read returns -1 once the pipe's writer closes, which ends the loop and the
                // thread.
                for (int n; (n = pipe.read(buffer)) >= 0; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // the pipe broke: nothing more can arrive
            }
        }, "printer");
        // As a daemon, the thread never keeps the JVM running after the tests.
        drainer.setDaemon(true);
        drainer.start();
        sink = pipe;
    }

    /** The bytes that the printer received since the last call; call it once the action is done. */
    public byte[] received() throws Exception {
        // the drainer has all of them once the pipe is empty and it waits in read for more
        while (drainer != null && drainer.isAlive() && (sink.available() > 0 || drainer.getState() != Thread.State.TIMED_WAITING)) {
            Thread.sleep(2);
        }
        synchronized (received) {
            byte[] bytes = received.toByteArray();
            received.reset();
            return bytes;
        }
    }
}
