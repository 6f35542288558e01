/*
 * Drives IetpRequester against a fresh IetpServer, with RemoteControl.SocketConnection so each
 * call opens its own socket. Register and unregister requests carry null client info and return
 * raw result bytes: the result code at index 0 and a four-byte client id from index 2. Other
 * events return null, or the data reply, and report through an IetpError. Hand-made connections
 * feed fixed bytes or one byte a read to test reply parsing, and closed or silent ports test
 * socket errors and the timeout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Utils;
import com.belretra.ietp.event.IetpDataEvent;
import com.belretra.ietp.event.IetpEvent;
import com.belretra.ietp.event.IetpKeyEvent;
import com.belretra.ietp.event.IetpRegisterEvent;
import com.belretra.ietp.event.IetpTextEvent;
import com.belretra.ietp.event.IetpUnregisterEvent;
import com.belretra.ietp.exception.IetpTimeoutException;
import com.belretra.ietp.request.IetpConnection;
import com.belretra.ietp.request.IetpError;
import com.belretra.ietp.request.IetpRequest;
import com.belretra.ietp.request.IetpRequester;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IetpRequesterTest {

	private static final byte[] CODE = IetpClientTest.CODE;
	/**
	 * Errors start at -1 so the tests can see the requester really overwrote them with ERROR_NONE.
	 */
	private static final byte NOT_SET = -1;

	private IetpServer server;
	private ServerSocket serverSocket;

	@Before
	public void startServer() throws IOException {
		server = new IetpServer(CODE);
		serverSocket = server.listen(0);
	}

	@After
	public void stopServer() throws IOException {
		serverSocket.close();
	}

	@Test
	public void registerAndUnregisterGiveResultAndId() throws Exception {
		byte[] name = bytes("phone");
		byte[] registered = send(new IetpRegisterEvent(name, CODE), null, new IetpError());
		// 0x00 in the first byte means the server accepted the request.
		assertEquals(0x00, registered[0]);
		int id = clientId(registered);
		IetpClientTest.assertLine(server, "register \"phone\" client " + id);

		byte[] removed = send(new IetpUnregisterEvent(name, CODE), null, new IetpError());
		assertEquals(0x00, removed[0]);
		assertEquals(id, clientId(removed));
		// Checks that building and sending the events left the caller's name array unchanged, not
		// altered in place.
		assertArrayEquals(bytes("phone"), name);
	}

	@Test
	public void keyAndTextComeBackWithoutError() throws Exception {
		IetpClientInfo info = register("phone");
		IetpError error = new IetpError(NOT_SET);
		// Key and text replies carry no data, so null together with ERROR_NONE counts as success;
		// null with any other code would be a failure.
		assertNull(send(new IetpKeyEvent(66), info, error));
		assertEquals(IetpError.ERROR_NONE, error.getErrorCode());
		IetpClientTest.assertLine(server, "key 66 from client " + info.getClientId());

		error = new IetpError(NOT_SET);
		assertNull(send(new IetpTextEvent("Grüße"), info, error));
		assertEquals(IetpError.ERROR_NONE, error.getErrorCode());
		IetpClientTest.assertLine(server, "text \"Grüße\" from client " + info.getClientId());
	}

	@Test
	public void dataEventGivesReplyPayload() throws Exception {
		IetpClientInfo info = register("phone");
		// The server echoes a data payload back.
		assertArrayEquals(bytes("payload"), send(new IetpDataEvent(bytes("payload")), info, new IetpError()));

		// An anonymous subclass wraps the socket input one byte a read, so the data reply must be
		// assembled from many reads.
		IetpConnection inPieces = new RemoteControl.SocketConnection("127.0.0.1", serverSocket.getLocalPort()) {
			@Override
			public InputStream getInputStream() {
				return IetpClientTest.oneByteAtATime(super.getInputStream());
			}
		};
		assertArrayEquals(bytes("payload"), IetpRequester.sendSynchronousRequest(inPieces,
				new IetpRequest(new IetpDataEvent(bytes("payload")), info), new IetpError(), 5000));
	}

	@Test
	public void unexpectedRepliesEndTheWait() throws Exception {
		// Each reply is a two-byte length followed by that many bytes, and neither is a reply a
		// key event expects. The requester must end with null and ERROR_SOCKET.
		byte[][] replies = { { 0, 1, IetpEvent.MSG_MOUSE_STATUS }, { 0, 6, IetpEvent.MSG_DATA, 0, 1, 0, 9, 'x' } };
		for (byte[] reply : replies) {
			IetpError error = new IetpError();
			assertNull(IetpRequester.sendSynchronousRequest(answering(reply),
					new IetpRequest(new IetpKeyEvent(66), new IetpClientInfo(1, CODE)), error, 5000));
			assertEquals(IetpError.ERROR_SOCKET, error.getErrorCode());
		}
	}

	@Test
	public void errorsOfRequests() throws Exception {
		IetpError error = new IetpError();
		// Id 99 was never registered, so the request is refused with ERROR_CLIENT_ID.
		assertNull(send(new IetpKeyEvent(66), new IetpClientInfo(99, CODE), error));
		assertEquals(IetpError.ERROR_CLIENT_ID, error.getErrorCode());

		int closedPort;
		// Opening and then closing a silent peer yields a port where nothing listens.
		// SocketConnection's connect fails, its streams are null, and the overload without a
		// timeout reports ERROR_SOCKET.
		try (ServerSocket closed = IetpClientTest.silentPeer()) {
			closedPort = closed.getLocalPort();
		}
		error = new IetpError();
		assertNull(IetpRequester.sendSynchronousRequest(connection(closedPort),
				new IetpRequest(new IetpKeyEvent(66), new IetpClientInfo(1, CODE)), error));
		assertEquals(IetpError.ERROR_SOCKET, error.getErrorCode());

		// The silent peer accepts the connection but never replies, so the 300 timeout makes the
		// call throw IetpTimeoutException.
		try (ServerSocket peer = IetpClientTest.silentPeer()) {
			IetpRequest request = new IetpRequest(new IetpKeyEvent(66), new IetpClientInfo(1, CODE));
			assertThrows(IetpTimeoutException.class, () -> IetpRequester
					.sendSynchronousRequest(connection(peer.getLocalPort()), request, new IetpError(), 300));
		}
	}

	@Test
	public void asynchronousRequestDeliversReply() throws Exception {
		IetpClientInfo info = register("phone");
		BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
		// The callback ignores its error and hands the data to the test thread through the queue;
		// poll returns null if nothing comes within five seconds.
		IetpRequester.sendAsynchronousRequest(connection(serverSocket.getLocalPort()),
				new IetpRequest(new IetpDataEvent(bytes("later")), info), (data, error) -> replies.add(data));
		assertArrayEquals(bytes("later"), replies.poll(5, TimeUnit.SECONDS));
	}

	private IetpClientInfo register(String name) throws IetpTimeoutException {
		// The id taken from the register result becomes the client info for later requests.
		return new IetpClientInfo(clientId(send(new IetpRegisterEvent(bytes(name), CODE), null, new IetpError())), CODE);
	}

	private byte[] send(IetpEvent event, IetpClientInfo info, IetpError error) throws IetpTimeoutException {
		return IetpRequester.sendSynchronousRequest(connection(serverSocket.getLocalPort()),
				new IetpRequest(event, info), error, 5000);
	}

	private static RemoteControl.SocketConnection connection(int port) {
		return new RemoteControl.SocketConnection("127.0.0.1", port);
	}

	/** A connection on which the server answers with the given bytes. */
	private static IetpConnection answering(byte[] reply) {
		// Connect and disconnect do nothing and written bytes are discarded. Each getInputStream
		// call gives a fresh stream over the same reply bytes.
		return new IetpConnection() {
			public void connect() {
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(reply);
			}

			public OutputStream getOutputStream() {
				return new ByteArrayOutputStream();
			}

			public void disconnect() {
			}
		};
	}

	/** The client id after the result and the error code. */
	private static int clientId(byte[] result) {
		// The register test compares this id with the one in the server's printed line, and the
		// unregister test with register's, so convertToInt must read the bytes in the order the
		// server writes them.
		return Utils.convertToInt(result, 2, 4);
	}

	private static byte[] bytes(String text) {
		return IetpClientTest.bytes(text);
	}
}
