/*
 * Runs one request per connection on a new thread: connect, send the event, read one
 * length-prefixed reply, decrypt it when needed, dispatch by message type to an IetpResponse, then
 * disconnect. The synchronous form hands the thread a ResponseHolder and blocks on it until
 * notifyResponse wakes it or the timeout passes; the asynchronous form only starts the thread and
 * reports through the caller's handler.
 */
package com.belretra.ietp.request;

import com.belretra.ietp.Log;
import com.belretra.ietp.Utils;
import com.belretra.ietp.event.IetpEvent;
import com.belretra.ietp.event.IetpRegisterEvent;
import com.belretra.ietp.event.IetpUnregisterEvent;
import com.belretra.ietp.exception.IetpTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IetpRequester {

	private static final Log log = Log.createLog("IetpRequester");

	/** asynchronous send request */
	public static void sendAsynchronousRequest(IetpConnection connection, IetpRequest request, IetpResponse response) {
		// Send request in another thread
		RequestThread requestThread = new RequestThread(connection, request, response, false);
		requestThread.start();
	}

	/** synchronous send request */
	public static byte[] sendSynchronousRequest(IetpConnection connection, IetpRequest request, IetpError error) {
		try {
			// A timeout of 0 waits without limit, so the timeout exception cannot be thrown on
			// this path.
			return sendSynchronousRequest(connection, request, error, 0);
		} catch (IetpTimeoutException e) {
			// this can not be happen.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * synchronous send request 
	 * if there is no responses for timeout, throws IetpTimeoutException;
	 */
	public static byte[] sendSynchronousRequest(IetpConnection connection, IetpRequest request, IetpError error, long timeout) throws IetpTimeoutException {
		ResponseHolder responseHolder = new ResponseHolder();

		byte[] data = null;
		RequestThread requestThread = new RequestThread(connection, request, responseHolder, true);

		// The thread is started while this lock is held, so its notifyAll cannot run until wait
		// releases the lock, and the wake-up is not lost.
		synchronized (responseHolder) {
			requestThread.start();
			try {
				if (timeout > 0) {
					long startTime = System.nanoTime();
					responseHolder.wait(timeout);
					// wait can return early or late, so the elapsed time is measured; waiting
					// longer than timeout milliseconds (timeout * 1,000,000 ns) is reported as a
					// timeout.
					if (System.nanoTime() - startTime > timeout * 1000000) {
						throw new IetpTimeoutException("Resposne time out (" + timeout + ")");
					}
				} else {
					responseHolder.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		data = responseHolder.data;
		// Successful key and text requests return null data with ERROR_NONE, so callers tell
		// success from failure by the error code, not by the data.
		if (data == null && error != null && responseHolder.error != null) {
			error.setErrorCode(responseHolder.error.getErrorCode());
		}
		return data;
	}

	private static class ResponseHolder implements IetpResponse {
		private byte[] data;

		private IetpError error;

		@Override
		public void response(byte[] data, IetpError error) {
			// Called from the request thread before notifyAll.
			this.data = data;
			this.error = error;
		}
	}

	private static class RequestThread extends Thread {

		private IetpConnection connection;

		private IetpRequest request;

		private IetpResponse responseHandler;

		private final boolean synchronous;

		public RequestThread(IetpConnection connection, IetpRequest request, IetpResponse response, boolean synchronous) {
			this.connection = connection;
			this.request = request;
			this.responseHandler = response;
			this.synchronous = synchronous;
		}

		@Override
		public void run() {

			// Connect
			connection.connect();

			OutputStream connectionOut = connection.getOutputStream();
			if (connectionOut == null) {
				notifyResponse(null, new IetpError(IetpError.ERROR_SOCKET));
				connection.disconnect();
				return;
			}

			InputStream connectionIn = connection.getInputStream();
			if (connectionIn == null) {
				notifyResponse(null, new IetpError(IetpError.ERROR_SOCKET));
				connection.disconnect();
				return;
			}
			// Send request
			boolean accepted = request.event.sendRequestEvent(connectionOut, request.clientInfo);

			// Receive response
			if (accepted) {
				try {
					processResponse(connectionIn);
				} catch (IndexOutOfBoundsException e) {
					notifyResponse(null, new IetpError(IetpError.ERROR_SOCKET));
				}
			} else {
				notifyResponse(null, new IetpError(IetpError.ERROR_SOCKET));
			}
			connection.disconnect();
		}

		public void processResponse(InputStream in) {
			byte[] data = null;
			byte[] buf = null;

			byte[] readLength = new byte[2];
			if (!readFully(in, readLength)) {
				notifyResponse(null, new IetpError(IetpError.ERROR_SOCKET));
				return;
			}

			// The reply starts with a 2-byte big-endian length, so its body is 0 to 65535 bytes.
			int messageLength = (readLength[0] & 0xFF) << 8 | (readLength[1] & 0xFF);

			data = new byte[messageLength];
			if (!readFully(in, data)) {
				notifyResponse(null, new IetpError(IetpError.ERROR_SOCKET));
				return;
			}

			boolean decrypt= true;
			// Byte 0 is the message type and stays plain; bytes from 1 on are decrypted with the
			// client key except for registration replies and the socket and client-id return
			// codes, which are sent plain.
			if(data[0] == IetpEvent.MSG_RETURN_CODE) {
				switch(data[1]) {
					case IetpError.ERROR_SOCKET:
					case IetpError.ERROR_CLIENT_ID:
						decrypt = false;
						break;
					default:
						break;
				}
			} else {
				switch(data[0]) {
					case IetpEvent.MSG_REG:
					case IetpEvent.MSG_UNREG:
						decrypt = false;
						break;
					default:
						break;
				}
			}

			if (decrypt) {
				// For other return codes byte 1 is decrypted as well, so the error code reported
				// below is the decrypted value.
				Utils.decryptData(data, request.clientInfo.getKey(), 1, messageLength - 1);
			}

			if(data[0] == IetpEvent.MSG_RETURN_CODE) {
				// server response error code
				notifyResponse(null, new IetpError(data[1]));
			} else if (data[0] == IetpEvent.MSG_KEY || data[0] == IetpEvent.MSG_TEXT) {
				// A key or text reply carries no data; success is reported as ERROR_NONE.
				notifyResponse(null, new IetpError());
			} else if (data[0] == IetpEvent.MSG_DATA) {
				// After the type byte and two more bytes comes a 2-byte payload length at 3-4,
				// with the payload from index 5; it is accepted only if it exactly fills the rest
				// of the reply.
				int length = ((data[3] & 0xFF) << 8  | (data[4] & 0xFF));
				if (length > 0 && length==(data.length-5)) {
					buf = new byte[length];
					System.arraycopy(data, 5, buf, 0, length);
					notifyResponse(buf, null);
				} else {
					notifyResponse(null, new IetpError(IetpError.ERROR_SOCKET));
				}

			} else if (data[0] == IetpEvent.MSG_REG
					|| data[0] == IetpEvent.MSG_UNREG) {
				byte[] result = new byte[6];
				// The result is bytes 1 to 6 of the reply; result[0] is a status, and on status 0
				// its last four bytes are decrypted with the event's own key.
				System.arraycopy(data, 1, result, 0, 6);

				byte[] key = null;
				if(data[0]==IetpEvent.MSG_REG) {
					key = ((IetpRegisterEvent)request.event).key;
				} else{
					key = ((IetpUnregisterEvent)request.event).key;
				}
				if (result[0] == 0) {
					Utils.decryptData(result, key, 2, 4);
				}

				notifyResponse(result, null);
			} else {
				notifyResponse(null, new IetpError(IetpError.ERROR_SOCKET));
			}
		}

		private void notifyResponse(byte[] data, IetpError error) {
			if (responseHandler != null) {
				responseHandler.response(data, error);
				if (synchronous) {
					// Only synchronous requests wait on the handler, so only they are woken; the
					// handler already has data and error set.
					synchronized (responseHandler) {
						responseHandler.notifyAll();
					}
				}
			}
		}

		private boolean readFully(InputStream in, byte[] data) {
			int reads = 0;
			try {
				int n = 0;
				// read can return fewer bytes than asked, so it loops until the buffer is full or
				// the stream ends; an IOException ends the loop and the short count makes the
				// result false.
				while (reads < data.length && (n = in.read(data, reads, data.length - reads)) != -1) {
					reads += n;
				}
			} catch (IOException e) {

			}
			return reads == data.length;
		}
	}
}
