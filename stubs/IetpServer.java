/*
 * Stand-in for the IETP receiving server (the TV or PC that a phone remote-controls), which can't be
 * had here. It speaks the protocol as the client library writes and reads it, listens on 127.0.0.1
 * only and prints one line per request with the values it decoded.
 *
 * Run: java stubs/IetpServer.java PORT PAIRING_CODE
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class IetpServer {

	private static final byte TYPE_KEY = 0x03;
	private static final byte TYPE_MOUSE = 0x04;
	private static final byte TYPE_REGISTER = 0x05;
	private static final byte TYPE_UNREGISTER = 0x06;
	private static final byte TYPE_MOUSE_STATUS = 0x07;
	private static final byte TYPE_TEXT = 0x40;
	private static final byte TYPE_DATA = 0x41;
	private static final byte TYPE_EXTENDED = 0x3F;

	private static final byte ERROR_CLIENT_ID = 0x02;
	private static final byte ERROR_VERSION = 0x03;
	private static final byte ERROR_MOUSE_DEVICE = 0x05;

	private static final int HEADER_SIZE = 8;
	// body offset of the payload, after the data header
	private static final int PAYLOAD = 7;

	private final byte[] code;
	private final Map<String, Integer> clientIds = new HashMap<>();
	private int nextClientId = 1;
	private Integer mouseHolder;

	/** The lines printed, one per request. */
	public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	public IetpServer(byte[] code) {
		this.code = code;
	}

	public static void main(String[] args) throws IOException {
		IetpServer server = new IetpServer(args[1].getBytes(StandardCharsets.UTF_8));
		ServerSocket serverSocket = server.listen(Integer.parseInt(args[0]));
		System.out.println("IetpServer listening on 127.0.0.1:" + serverSocket.getLocalPort());
	}

	/** Listens on 127.0.0.1 (port 0 takes a free one), a thread for each connection. */
	public ServerSocket listen(int port) throws IOException {
		ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					new Thread(() -> {
						try (socket) {
							serve(socket.getInputStream(), socket.getOutputStream());
						} catch (IOException e) {
						}
					}).start();
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		return serverSocket;
	}

	/** Handles the requests of one connection until it ends. */
	public void serve(InputStream input, OutputStream output) {
		DataInputStream in = new DataInputStream(input);
		byte[] header = new byte[HEADER_SIZE];
		try {
			while (true) {
				in.readFully(header);
				byte[] body = new byte[toInt(header, 6, 2)];
				in.readFully(body);
				byte[] reply = handle(toInt(header, 0, 4), toInt(header, 4, 2), body);
				if (reply != null) {
					byte[] packet = new byte[2 + reply.length];
					packet[0] = (byte) (reply.length >> 8);
					packet[1] = (byte) reply.length;
					System.arraycopy(reply, 0, packet, 2, reply.length);
					output.write(packet);
					output.flush();
				}
			}
		} catch (IOException e) {
			// the client closed the connection, or it broke
		}
	}

	private synchronized byte[] handle(int clientId, int version, byte[] body) {
		byte type = body[6];
		if (clientId == -1 && (type == TYPE_REGISTER || type == TYPE_UNREGISTER)) {
			return register(type, body);
		}
		if (!clientIds.containsValue(clientId)) {
			print("request from unknown client " + clientId);
			return new byte[] { TYPE_EXTENDED, ERROR_CLIENT_ID };
		}
		xor(body, 0, body.length);
		type = body[6];
		String from = " from client " + clientId;
		byte[] reply;
		if (version != 0x01) {
			print("version " + version + from);
			reply = new byte[] { TYPE_EXTENDED, ERROR_VERSION };
		} else if (type == TYPE_KEY) {
			print("key " + toInt(body, PAYLOAD, 4) + from);
			reply = new byte[] { TYPE_KEY };
		} else if (type == TYPE_TEXT) {
			print("text \"" + new String(body, PAYLOAD + 2, toInt(body, PAYLOAD, 2),
					StandardCharsets.UTF_8) + "\"" + from);
			reply = new byte[] { TYPE_TEXT };
		} else if (type == TYPE_MOUSE_STATUS) {
			boolean connect = body[PAYLOAD] == 0x01;
			boolean ok = connect ? mouseHolder == null || mouseHolder == clientId
					: Integer.valueOf(clientId).equals(mouseHolder);
			if (ok) {
				mouseHolder = connect ? clientId : null;
			}
			print("mouse " + (connect ? "connect" : "disconnect") + (ok ? "" : " refused") + from);
			reply = new byte[] { TYPE_MOUSE_STATUS, (byte) (ok ? 0x00 : 0x01), 0x00 };
		} else if (type == TYPE_MOUSE) {
			if (!Integer.valueOf(clientId).equals(mouseHolder)) {
				print("mouse event without the mouse" + from);
				reply = new byte[] { TYPE_EXTENDED, ERROR_MOUSE_DEVICE };
			} else {
				print("mouse action " + body[PAYLOAD] + " button " + body[PAYLOAD + 1] + " x "
						+ (short) toInt(body, PAYLOAD + 2, 2) + " y " + (short) toInt(body, PAYLOAD + 4, 2) + from);
				reply = new byte[] { TYPE_MOUSE };
			}
		} else if (type == TYPE_DATA) {
			int length = toInt(body, PAYLOAD + 2, 2);
			print("data " + toInt(body, PAYLOAD, 2) + " \""
					+ new String(body, PAYLOAD + 4, length, StandardCharsets.UTF_8) + "\"" + from);
			// the same sequence, length and payload
			reply = Arrays.copyOfRange(body, 6, PAYLOAD + 4 + length);
		} else {
			print("unknown type " + type + from);
			return null;
		}
		xor(reply, 1, reply.length - 1);
		return reply;
	}

	/** Register or unregister: the name, then the name XOR'd with the pairing code. */
	private byte[] register(byte type, byte[] body) {
		int length = toInt(body, PAYLOAD, 2);
		byte[] name = Arrays.copyOfRange(body, PAYLOAD + 2, PAYLOAD + 2 + length);
		int start = PAYLOAD + 4 + length;
		byte[] check = Arrays.copyOfRange(body, start, start + toInt(body, start - 2, 2));
		xor(check, 0, check.length);
		String key = new String(name, StandardCharsets.UTF_8);
		boolean codeRight = Arrays.equals(name, check);
		Integer id = clientIds.get(key);
		if (codeRight && type == TYPE_REGISTER && id == null) {
			id = nextClientId++;
			clientIds.put(key, id);
		}
		boolean ok = codeRight && id != null;
		if (ok && type == TYPE_UNREGISTER) {
			clientIds.remove(key);
			if (id.equals(mouseHolder)) {
				mouseHolder = null;
			}
		}
		print((type == TYPE_REGISTER ? "register" : "unregister") + " \"" + key + "\" "
				+ (ok ? "client " + id : codeRight ? "unknown name" : "wrong code"));
		byte[] reply = new byte[] { type, (byte) (ok ? 0x00 : 0x01), ok ? 0x00 : ERROR_CLIENT_ID, 0, 0, 0, 0 };
		if (ok) {
			for (int i = 0; i < 4; i++) {
				reply[3 + i] = (byte) (id >> (24 - 8 * i));
			}
			xor(reply, 3, 4);
		}
		return reply;
	}

	private void xor(byte[] data, int offset, int length) {
		for (int k = 0; k < length; k++) {
			data[offset + k] ^= code[k % code.length];
		}
	}

	private static int toInt(byte[] data, int offset, int length) {
		int value = length == 4 ? data[offset] : data[offset] & 0xFF;
		for (int i = 1; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	private void print(String line) {
		System.out.println(line);
		lines.add(line);
	}
}
