package com.elvalio.itelmobiledialer.tls;

import java.io.IOException;

// The pseudo-TLS socket under the names TlsServerSocketManager calls: the same records
public final class PseudoTlsSocket2 extends PseudoTlsSocket {

	public final void sendData(byte[] data, int offset, int length) throws IOException {
		sendApplicationData(data, offset, length);
	}

	public final void close2() throws IOException {
		close();
	}
}
