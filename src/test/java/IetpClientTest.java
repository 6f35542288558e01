/*
 * Exercises IetpClient and IetpSocketClient over loopback sockets against an IetpServer started
 * fresh for each test on a free port. Tests check the lines the server queues and, for replies and
 * errors that arrive later, the strings an Events listener queues. Both queues are polled with a
 * five-second limit, so a missing message fails the test instead of hanging it. Helpers build
 * clients with the pairing CODE, register them and record every client socket so stopServer can
 * close it. Static helpers are package-visible because the other two test classes reuse them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belretra.ietp.IetpClient;
import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.IetpClientListener;
import com.belretra.ietp.IetpSocketClient;
import com.belretra.ietp.exception.IetpTimeoutException;
import com.belretra.ietp.result.IetpRegisterResult;
import com.belretra.ietp.result.IetpResult;
import com.belretra.ietp.result.IetpUnregisterResult;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IetpClientTest {

	static final byte[] CODE = bytes("1234");

	private IetpServer server;
	private ServerSocket serverSocket;
	private final List<Socket> sockets = new ArrayList<>();

	@Before
	public void startServer() throws IOException {
		server = new IetpServer(CODE);
		// Port 0 takes a free port. Because the server is new for each test, its ids start again
		// at 1, which the "from client 1" assertions rely on.
		serverSocket = server.listen(0);
	}

	@After
	public void stopServer() throws IOException {
		serverSocket.close();
		for (Socket socket : sockets) {
			socket.close();
		}
	}

	@Test
	public void registerGivesClientIdAndRefusesWrongCode() throws Exception {
		IetpRegisterResult registered = client().register(bytes("phone"), CODE);
		assertTrue(registered.isSucceeded());
		assertLine(server, "register \"phone\" client " + registered.getClientId());

		// A wrong pairing code is refused with ERROR_CLIENT_ID, not with a code of its own.
		IetpRegisterResult refused = client().register(bytes("tablet"), bytes("9999"));
		assertFalse(refused.isSucceeded());
		assertEquals(IetpClient.ERROR_CLIENT_ID, refused.getErrorCode());
	}

	@Test
	public void unregisterRemovesRegisteredNameOnly() throws Exception {
		IetpSocketClient client = client();
		byte[] name = bytes("phone");
		int clientId = client.register(name, CODE).getClientId();

		IetpUnregisterResult removed = client.unregister(name, CODE);
		assertTrue(removed.isSucceeded());
		assertEquals(clientId, removed.getClientId());

		IetpUnregisterResult unknown = client.unregister(bytes("never"), CODE);
		assertFalse(unknown.isSucceeded());
		assertEquals(IetpClient.ERROR_CLIENT_ID, unknown.getErrorCode());
	}

	@Test
	public void keyEventReachesServer() throws Exception {
		IetpSocketClient client = registered("phone");
		// 0x1234567 needs four bytes, so the line matches only if the whole int reaches the
		// server, not just its low two bytes.
		client.sendKeyEvent(0x1234567);
		assertLine(server, "key " + 0x1234567 + " from client 1");
	}

	@Test
	public void textArrivesWhole() throws Exception {
		IetpSocketClient client = registered("phone");
		// Multi-byte UTF-8 characters: the server reads the length as a byte count, so the text
		// arrives whole only if the client sends the length in bytes, not chars.
		client.sendText("Grüße aus 東京 ✓");
		assertLine(server, "text \"Grüße aus 東京 ✓\" from client 1");
	}

	@Test
	public void mouseGoesToOneClientAtATime() throws Exception {
		IetpSocketClient first = registered("phone");
		IetpSocketClient second = registered("tablet");

		assertTrue(first.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_CONNECT).isSucceeded());
		// While the first client holds the mouse, a second connect is refused with
		// ERROR_OUT_OF_RESOURCE.
		IetpResult refused = second.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_CONNECT);
		assertFalse(refused.isSucceeded());
		assertEquals(IetpClient.ERROR_OUT_OF_RESOURCE, refused.getErrorCode());
		assertTrue(first.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_DISCONNECT).isSucceeded());
	}

	@Test
	public void mouseEventNeedsTheMouse() throws Exception {
		IetpSocketClient holder = registered("phone");
		holder.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_CONNECT);
		// The negative x checks that signed shorts survive the round trip; the expected line shows
		// MOUSE_ACTION_MOVED sent as 2 and MOUSE_CODE_LEFT_BUTTON as 1.
		holder.sendMouseEvent(IetpClient.MOUSE_ACTION_MOVED, IetpClient.MOUSE_CODE_LEFT_BUTTON, (short) -5,
				(short) 300);
		assertLine(server, "mouse action 2 button 1 x -5 y 300 from client 1");

		Events events = new Events();
		IetpSocketClient other = registered("tablet");
		other.setIetpClientListener(events);
		// The refusal is checked through the listener, not through a return value.
		other.sendMouseEvent(IetpClient.MOUSE_ACTION_CLICKED, IetpClient.MOUSE_CODE_NO_BUTTON, (short) 0, (short) 0);
		assertEquals("error " + IetpClient.ERROR_MOUSE_DEVICE, events.next());
	}

	@Test
	public void dataRepliesCarryTheirTokens() throws Exception {
		Events events = new Events();
		IetpSocketClient client = registered("phone");
		client.setIetpClientListener(events);
		// Both sends go out before any reply is read, so the assertions check that each reply is
		// matched to its own token, in send order.
		client.sendData(bytes("first"), "token-1");
		client.sendData(bytes("second"), "token-2");
		assertEquals("token-1 first", events.next());
		assertEquals("token-2 second", events.next());
	}

	@Test
	public void listenerGetsUnknownClientAndLostSocket() throws Exception {
		Events events = new Events();
		// Id 99 was never registered, so even a key event is answered with ERROR_CLIENT_ID through
		// the listener.
		IetpSocketClient stranger = new IetpSocketClient(connect(serverSocket), new IetpClientInfo(99, CODE));
		stranger.setIetpClientListener(events);
		stranger.sendKeyEvent(66);
		assertEquals("error " + IetpClient.ERROR_CLIENT_ID, events.next());

		try (ServerSocket peer = silentPeer()) {
			IetpSocketClient client = new IetpSocketClient(connect(peer), new IetpClientInfo(1, CODE));
			client.setIetpClientListener(events);
			// The accepted end is closed with no request sent, so the ERROR_SOCKET report comes
			// from the client noticing the lost connection on its own.
			peer.accept().close();
			assertEquals("error " + IetpClient.ERROR_SOCKET, events.next());
		}
	}

	@Test
	public void repliesReadInPieces() throws Exception {
		Socket socket = connect(serverSocket);
		// Built on raw streams, with the input cut to one byte a read, so register passes only if
		// the client keeps reading until the reply is complete.
		IetpClient client = new IetpClient(oneByteAtATime(socket.getInputStream()), socket.getOutputStream(),
				new IetpClientInfo(-1, CODE));
		client.setResponseTimeout(5000);
		assertTrue(client.register(bytes("phone"), CODE).isSucceeded());
	}

	@Test
	public void registerTimesOutWithoutAnswer() throws Exception {
		try (ServerSocket peer = silentPeer()) {
			IetpSocketClient client = new IetpSocketClient(connect(peer), new IetpClientInfo(-1, CODE));
			// A short timeout keeps this test quick; the silent peer never answers, so register
			// must throw.
			client.setResponseTimeout(300);
			assertThrows(IetpTimeoutException.class, () -> client.register(bytes("phone"), CODE));
		}
	}

	@Test
	public void setSocketMovesClientToNewConnection() throws Exception {
		Events events = new Events();
		IetpSocketClient client = registered("phone");
		client.setIetpClientListener(events);
		Socket old = sockets.get(0);

		// setSocket must close the old socket, as the next assertion checks.
		client.setSocket(connect(serverSocket));
		assertTrue(old.isClosed());
		client.sendData(bytes("again"), "token");
		String received;
		// Closing the old socket may queue ERROR_SOCKET reports first, so error entries are
		// skipped until the data reply appears; null means five seconds passed with nothing.
		do {
			received = events.next();
		} while (received != null && received.startsWith("error"));
		assertEquals("token again", received);
	}

	@Test
	public void clientInfoRefusesMissingKey() {
		// A null key throws NullPointerException and an empty key IllegalArgumentException.
		assertThrows(NullPointerException.class, () -> new IetpClientInfo(1, null));
		assertThrows(IllegalArgumentException.class, () -> new IetpClientInfo(1, new byte[0]));
	}

	private IetpSocketClient client() throws IOException {
		IetpSocketClient client = new IetpSocketClient(connect(serverSocket), new IetpClientInfo(-1, CODE));
		client.setResponseTimeout(5000);
		return client;
	}

	/** A client registered under the name, with the client id it got. */
	private IetpSocketClient registered(String name) throws Exception {
		IetpSocketClient client = client();
		IetpRegisterResult result = client.register(bytes(name), CODE);
		client.setClientInfo(new IetpClientInfo(result.getClientId(), CODE));
		return client;
	}

	private Socket connect(ServerSocket to) throws IOException {
		// Loopback only, matching the server, which listens on loopback alone.
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), to.getLocalPort());
		sockets.add(socket);
		return socket;
	}

	/** A local peer that accepts connections and never answers. */
	static ServerSocket silentPeer() throws IOException {
		// The OS completes connections into the backlog of 50 without accept being called, so
		// clients connect but never get an answer; closed, it gives a port where nothing listens.
		return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	/** Hands out at most one byte a read, as a stream socket may. */
	static InputStream oneByteAtATime(InputStream in) {
		return new FilterInputStream(in) {
			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				// Caps every read at one byte (a request for 0 stays 0), and -1 at end of stream
				// passes through unchanged.
				return super.read(buffer, offset, Math.min(length, 1));
			}
		};
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Waits for the stand-in to print the line, passing over others. */
	static void assertLine(IetpServer server, String expected) throws InterruptedException {
		String line;
		// Lines that do not match are taken off the queue and lost, so assertions must follow the
		// order in which the server prints.
		while ((line = server.lines.poll(5, TimeUnit.SECONDS)) != null) {
			if (line.equals(expected)) {
				return;
			}
		}
		fail("the server printed no line " + expected);
	}

	/**
	 * Turns callbacks into strings in the same form the assertions use: "error <code>" for errors
	 * and "<token> <text>" for data.
	 */
	static class Events implements IetpClientListener {
		private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		@Override
		public void onReceivedError(byte reason) {
			received.add("error " + reason);
		}

		@Override
		public void onReceivedData(Object token, byte[] data) {
			received.add(token + " " + new String(data, StandardCharsets.UTF_8));
		}

		String next() throws InterruptedException {
			// Returns null after five seconds, which assertEquals then reports as a mismatch.
			return received.poll(5, TimeUnit.SECONDS);
		}
	}
}
