package com.elvalio.itelmobiledialer.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

// A TCP socket that carries each packet as one TLS application-data record: type 23, version 3.3, 2-byte length
public class PseudoTlsSocket extends Socket {
	private static final int RECORD_HEADER_LENGTH = 5;
	/**
	 * Only readFully sets this and nothing clears it, so once true the socket stays unusable.
	 */
	private volatile boolean unusable = false;

	// True once a read found the connection broken or closed by the peer
	public final boolean isUnusable() {
		return unusable || isClosed() || !isConnected();
	}

	public final void sendApplicationData(byte[] data, int offset, int length) throws IOException {
		// The length is 2-byte big-endian: 300 gives 01 2C. Lengths over 65535 keep only their low
		// 16 bits.
		byte[] header = {23, 3, 3, (byte) (length >> 8), (byte) length};
		writeFrame(header, data, offset, length);
	}

	// Reads one record into buffer and returns its payload length
	public final int readRecord(byte[] buffer) throws IOException {
		readFully(buffer, 0, RECORD_HEADER_LENGTH);
		int length = (buffer[3] & 0xFF) << 8 | buffer[4] & 0xFF;
		readFully(buffer, 0, length);
		return length;
	}

	/**
	 * Synchronized so that concurrent senders cannot interleave one frame's header with another
	 * frame's payload.
	 */
	protected final synchronized void writeFrame(byte[] header, byte[] data, int offset, int length) throws IOException {
		OutputStream out = getOutputStream();
		out.write(header);
		out.write(data, offset, length);
		out.flush();
	}

	protected final void readFully(byte[] buffer, int offset, int length) throws IOException {
		try {
			InputStream in = getInputStream();
			while (length > 0) {
				int read = in.read(buffer, offset, length);
				if (read < 0) {
					// A close by the peer surfaces as EOFException, which the IOException branch
					// marks unusable.
					throw new EOFException("Connection closed by peer");
				}
				offset += read;
				length -= read;
			}
		} catch (SocketTimeoutException e) {
			// A timeout is passed on without marking the socket unusable, so callers may read
			// again.
			throw e;
		} catch (IOException e) {
			unusable = true;
			throw e;
		}
	}
}
