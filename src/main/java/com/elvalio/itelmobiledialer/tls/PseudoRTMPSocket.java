package com.elvalio.itelmobiledialer.tls;

import java.io.IOException;
import java.net.SocketAddress;

// A TCP socket that carries each packet as one RTMP chunk: basic header (format 0, chunk stream 3) and an
// 11-byte message header (timestamp, 3-byte length, type 20, stream id); it shares the pseudo-TLS socket's plumbing
public final class PseudoRTMPSocket extends PseudoTlsSocket {
	private static final int CHUNK_HEADER_LENGTH = 12;

	// label names the caller for its logs
	public final void connect(SocketAddress address, int timeout, String label) throws IOException {
		connect(address, timeout);
	}

	public final void sendData(byte[] data, int offset, int length) throws IOException {
		byte[] header = new byte[CHUNK_HEADER_LENGTH];
		// Timestamp (bytes 1-3) and stream id (bytes 8-11) stay zero.
		header[0] = 3;
		// The length is 24-bit big-endian: 1500 gives 00 05 DC.
		header[4] = (byte) (length >> 16);
		header[5] = (byte) (length >> 8);
		header[6] = (byte) length;
		header[7] = 20;
		writeFrame(header, data, offset, length);
	}

	// Reads one chunk into buffer and returns its payload length
	public final int readChunk(byte[] buffer) throws IOException {
		readFully(buffer, 0, CHUNK_HEADER_LENGTH);
		int length = (buffer[4] & 0xFF) << 16 | (buffer[5] & 0xFF) << 8 | buffer[6] & 0xFF;
		// The payload overwrites the header bytes from index 0.
		readFully(buffer, 0, length);
		return length;
	}
}
