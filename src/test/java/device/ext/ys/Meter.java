/*
 * Test helper that reaches the shadow RFCOMM socket for MAC and works with its two streams: read
 * and idle look at what the app wrote, and answer feeds bytes back for the app to read. Frames in
 * both directions end with a newline byte.
 */
package device.ext.ys;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import fox.app.Started;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Plays the water meter at the other end of the serial link: reads the app's command frames and
 * answers in the stand-in SDK's layout.
 */
class Meter {
	static final String MAC = "00:11:22:33:44:55";

	static BluetoothSocket socket() throws Exception {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** The next command the app wrote, without its 0x0a end. */
	static String read() throws Exception {
		final PipedInputStream sink = shadowOf(socket()).getOutputStreamSink();
		// Waits until the app has written at least one byte, then reads up to the newline;
		// sink.read blocks if the rest of the frame has not arrived yet.
		Started.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return sink.available() > 0;
			}
		});
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (int b = sink.read(); b != 0x0a; b = sink.read()) {
			frame.write(b);
		}
		return new String(frame.toByteArray(), StandardCharsets.UTF_8);
	}

	static boolean idle() throws Exception {
		// True when every byte the app wrote has already been consumed by read.
		return shadowOf(socket()).getOutputStreamSink().available() == 0;
	}

	static void answer(String reply) throws Exception {
		shadowOf(socket()).getInputStreamFeeder().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
		shadowOf(socket()).getInputStreamFeeder().flush();
	}
}
