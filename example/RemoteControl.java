/*
 * Remote-controls a receiving server as a phone does: registers, sends a key, a text, mouse
 * actions and data, sends one request through IetpRequester, then unregisters.
 *
 * Run after the build: java -cp target/classes example/RemoteControl.java HOST PORT PAIRING_CODE
 */
import com.belretra.ietp.IetpClient;
import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.IetpClientListener;
import com.belretra.ietp.IetpSocketClient;
import com.belretra.ietp.event.IetpDataEvent;
import com.belretra.ietp.request.IetpConnection;
import com.belretra.ietp.request.IetpError;
import com.belretra.ietp.request.IetpRequest;
import com.belretra.ietp.request.IetpRequester;
import com.belretra.ietp.result.IetpRegisterResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RemoteControl {

	/**
	 * Takes HOST, PORT and PAIRING_CODE in that order; a missing argument throws
	 * ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException. One
	 * long-lived socket carries register, the events and unregister, while the single
	 * IetpRequester call opens a connection of its own.
	 */
	public static void main(String[] args) throws Exception {
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		// These code bytes serve twice, as the key inside IetpClientInfo and as the code passed to
		// register and unregister.
		byte[] code = args[2].getBytes(StandardCharsets.UTF_8);

		Socket socket = new Socket(host, port);
		// -1: no client id until the server gives one
		IetpSocketClient client = new IetpSocketClient(socket, new IetpClientInfo(-1, code));
		// Set before register, because register waits for the server's answer; the tests show it
		// throwing IetpTimeoutException when none comes in time.
		client.setResponseTimeout(5000);
		// Count 1 because only one sendData is made, so the first data reply releases the wait
		// below.
		CountDownLatch replied = new CountDownLatch(1);
		client.setIetpClientListener(new IetpClientListener() {
			// An error reply never counts the latch down, so a refused sendData leaves main
			// waiting the full five seconds at the await.
			public void onReceivedError(byte reason) {
				System.out.println("error " + reason);
			}

			// The token is the object given to sendData, so "token-1" is printed with the reply.
			public void onReceivedData(Object token, byte[] data) {
				System.out.println("data reply for " + token + ": " + new String(data, StandardCharsets.UTF_8));
				replied.countDown();
			}
		});

		IetpRegisterResult registered = client.register(name(), code);
		System.out.println("register: succeeded " + registered.isSucceeded() + ", client id " + registered.getClientId());
		// The id from the server replaces the -1. Events sent under an id the server does not know
		// come back as ERROR_CLIENT_ID, as the tests show.
		IetpClientInfo info = new IetpClientInfo(registered.getClientId(), code);
		client.setClientInfo(info);

		client.sendKeyEvent(66);
		client.sendText("Hello, remote");
		// The mouse must be connected before mouse events are sent; the tests show an event from a
		// client without the mouse reaching the listener as ERROR_MOUSE_DEVICE.
		System.out.println("mouse connect: succeeded "
				+ client.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_CONNECT).isSucceeded());
		// The coordinates go as shorts, so each must lie in -32768..32767.
		client.sendMouseEvent(IetpClient.MOUSE_ACTION_MOVED, IetpClient.MOUSE_CODE_NO_BUTTON, (short) 40, (short) -25);
		client.sendMouseEvent(IetpClient.MOUSE_ACTION_CLICKED, IetpClient.MOUSE_CODE_LEFT_BUTTON, (short) 0, (short) 0);
		client.sendData("ping".getBytes(StandardCharsets.UTF_8), "token-1");
		// The boolean that await returns is ignored, so the run goes on after five seconds whether
		// or not a reply came.
		replied.await(5, TimeUnit.SECONDS);

		// A null reply means the requester filled this error in; key and text requests also give
		// null, but with ERROR_NONE.
		IetpError error = new IetpError();
		// The registered info lets the server accept the request, even though it comes over a
		// connection other than the one that registered.
		byte[] reply = IetpRequester.sendSynchronousRequest(new SocketConnection(host, port),
				new IetpRequest(new IetpDataEvent("one request".getBytes(StandardCharsets.UTF_8)), info), error, 5000);
		System.out.println("requester reply: " + (reply == null ? "error " + error.getErrorCode()
				: new String(reply, StandardCharsets.UTF_8)));

		System.out.println("mouse disconnect: succeeded "
				+ client.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_DISCONNECT).isSucceeded());
		System.out.println("unregister: succeeded " + client.unregister(name(), code).isSucceeded());
		// Detaches the listener before the close, so a read failure caused by closing the socket
		// is not printed by the listener above.
		client.setIetpClientListener(null);
		socket.close();
	}

	/**
	 * Register and unregister must send the same name, because the server finds the registration
	 * to remove by name.
	 */
	private static byte[] name() {
		return "phone".getBytes(StandardCharsets.UTF_8);
	}

	/** A new socket for each request. */
	static class SocketConnection implements IetpConnection {
		private final String host;
		private final int port;
		/**
		 * Stays null until connect succeeds; a second connect replaces it without closing the
		 * first socket.
		 */
		private Socket socket;

		SocketConnection(String host, int port) {
			this.host = host;
			this.port = port;
		}

		/**
		 * IetpConnection.connect declares no exception, so a failure is only printed and leaves
		 * the socket null; the requester then sees null streams.
		 */
		public void connect() {
			try {
				socket = new Socket(host, port);
			} catch (IOException e) {
				System.out.println("connect: " + e);
			}
		}

		public InputStream getInputStream() {
			try {
				return socket == null ? null : socket.getInputStream();
			} catch (IOException e) {
				return null;
			}
		}

		public OutputStream getOutputStream() {
			try {
				return socket == null ? null : socket.getOutputStream();
			} catch (IOException e) {
				return null;
			}
		}

		/**
		 * A close failure is ignored. The null check lets disconnect run safely even when connect
		 * failed.
		 */
		public void disconnect() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
