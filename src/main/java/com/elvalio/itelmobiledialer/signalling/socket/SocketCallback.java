package com.elvalio.itelmobiledialer.signalling.socket;

import java.net.Socket;

/**
 * Called with a socket that a receiver thread has closed and stopped reading. The socket may be
 * null.
 */
public interface SocketCallback{
	void onSocketReleased(Socket sock);
}
