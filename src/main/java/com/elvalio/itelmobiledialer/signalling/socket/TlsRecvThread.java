package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Reads whole records from a PseudoTlsSocket and passes them to processSignallingData. It
 * reconnects when the socket becomes unusable.
 */
public final class TlsRecvThread extends Thread
{
	volatile PseudoTlsSocket tlsSocket = null;
	boolean running;
	private SIPProvider provider;
	String label = "";
	public TlsRecvThread(SIPProvider provider, String label, PseudoTlsSocket s) {
		this.provider = provider;
		this.tlsSocket = s;
		try
		{
			// The 3 s timeout lets the loop recheck running.
			this.tlsSocket.setSoTimeout(3000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.label = label;
		running = true;
	}
	
	public final void replaceSocket(PseudoTlsSocket s) {
		PseudoTlsSocket oldSocket = tlsSocket;
		tlsSocket = s;
		try {
			tlsSocket.setSoTimeout(3000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (oldSocket != null) {
			try {
				oldSocket.close();
			} catch (Exception e) {
			}
		}

		interrupt();
	}

	public final void shutdown() {
		this.running=false;
		try {
			tlsSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.interrupt();

		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	final public void run() {
		ByteArray data = new ByteArray(2000);

		while (provider.running && running) {

			data.reset();
			try {
				if (tlsSocket != null) {
					// readRecord fills data.arr and returns the record length.
					data.length = tlsSocket.readRecord(data.arr);
					provider.processSignallingData(data.arr, data.length);
				}
			} catch (SocketTimeoutException ex) {
			}
			 catch (Exception e)
			{
				e.printStackTrace();

				// Socket might have died, so reopen
				if (e instanceof IOException)
				{
					// Reconnects only while running, so the close done by shutdown does not cause
					// a reconnect. The new socket is stored on the provider as well.
					if (tlsSocket.isUnusable() && running )
					{
						try
						{
							provider.tlsSocket = new PseudoTlsSocket();
							provider.tlsSocket.connect(provider.tlsAddress);
							// Closes the dead socket and interrupts this thread.
							replaceSocket(provider.tlsSocket);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}

}
