/*
 * Runs IetpBluetoothClient under Robolectric against an IetpServer that serves the shadow socket's
 * streams. The test registers, adopts the client id and sends a key. It then swaps in a second
 * socket with setBluetoothSocket and checks that the next key still arrives under the same id.
 * Each socket gets its own serving thread, but both share one IetpServer, so the registration made
 * over the first socket stays valid on the second.
 */
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.belretra.ietp.IetpBluetoothClient;
import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.result.IetpRegisterResult;

import java.io.IOException;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class IetpBluetoothClientTest {

	private static final byte[] CODE = IetpClientTest.CODE;
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final IetpServer server = new IetpServer(CODE);

	@Test
	public void registersAndSendsKeysOverBluetooth() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		IetpBluetoothClient client = new IetpBluetoothClient(
				connected(device.createRfcommSocketToServiceRecord(SERIAL_PORT)), new IetpClientInfo(-1, CODE));
		client.setResponseTimeout(5000);
		IetpRegisterResult registered = client.register(IetpClientTest.bytes("phone"), CODE);
		assertTrue(registered.isSucceeded());
		client.setClientInfo(new IetpClientInfo(registered.getClientId(), CODE));
		client.sendKeyEvent(66);
		IetpClientTest.assertLine(server, "key 66 from client " + registered.getClientId());

		// Robolectric gives the same socket for each createRfcommSocketToServiceRecord
		client.setBluetoothSocket(connected(device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT)));
		// No new register follows the swap, so this line passes only if the new socket carries the
		// events under the id registered earlier.
		client.sendKeyEvent(67);
		IetpClientTest.assertLine(server, "key 67 from client " + registered.getClientId());
	}

	/** Connects the socket, the stand-in serving its other end. */
	private BluetoothSocket connected(BluetoothSocket socket) throws IOException {
		socket.connect();
		ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
		// The server reads what the client writes (the output sink) and writes into what the
		// client reads (the input feeder). The thread runs until that stream fails and is never
		// joined.
		new Thread(() -> server.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder())).start();
		return socket;
	}
}
