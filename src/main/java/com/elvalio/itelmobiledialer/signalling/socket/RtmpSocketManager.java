package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoRTMPSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Sends over PseudoRTMPSocket connections that RtmpSocketProvider opens ahead of time into a
 * single-slot queue. Receiver threads read replies on the same sockets.
 */
public final class RtmpSocketManager implements SocketCallback{

	private volatile int sequence;
	private volatile int packetsSinceRotate;
	private int receiverCount;
	private int rotateThreshold;
	private int queueCapacity;
	private volatile boolean running;
	private RtmpRecvThread[] receivers = null;
	private SIPProvider provider = null;
	private RtmpSocketProvider socketProvider = null;


	ArrayBlockingQueue queue = null;


	byte buffer[] = new byte[2000];


	public RtmpSocketManager(SIPProvider sipProvider) {
		this.provider = sipProvider;
		queueCapacity = 1;
		receiverCount = 1;
		rotateThreshold = 0;
		// With capacity 1, the provider blocks in put until the current socket is removed.
		queue = new ArrayBlockingQueue(queueCapacity);
		receivers = new RtmpRecvThread[receiverCount];

		for (int i = 0; i < receiverCount; i++) {
			receivers[i] = new RtmpRecvThread(provider, "SIPRecvThreadRTMP_" + i);
			receivers[i].start();
		}

		sequence = 0;
		packetsSinceRotate = 0;
		socketProvider = new RtmpSocketProvider(this);

		running = true;
	}


	public final void send(ByteArray data) throws IOException {
		int index = 0;
		PseudoRTMPSocket sock=(PseudoRTMPSocket) queue.peek();

		int currSeq = sequence;
		// The sequence number picks the receiver. With receiverCount 1, the index is always 0.
		index = currSeq % receiverCount;

		// Rebinds the receiver to the queued socket when the receiver needs a reconnect, has no
		// open socket, or was bound under an older sequence. This requires a queued socket.
		if (receivers[index] != null && sock !=null && (receivers[index].needsReconnect || receivers[index].rtmpSocket == null || receivers[index].rtmpSocket.isClosed() || (receivers[index].generation != currSeq && sock!=null && !sock.isClosed()))) 
		{
			try {
				// hand the queued socket to the receiver thread and wake it up
				RtmpRecvThread receiver = receivers[index];
				receiver.needsReconnect = true;
				if (receiver.rtmpSocket != null) {
					try {
						receiver.rtmpSocket.close();
					} catch (Exception e) {
					}
				}
				try
				{
					Thread.sleep(5);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				receiver.rtmpSocket = sock;
				receiver.generation = currSeq;
				try {
					receiver.rtmpSocket.setSoTimeout(30000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				receiver.needsReconnect = false;
				// The interrupt breaks a read blocked on the old socket, and the notify wakes a
				// receiver that is waiting.
				receiver.interrupt();
				synchronized (receiver) {
					receiver.notify();
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}


		if (sock!= null) {

			// A closed queued socket is dropped and the provider is paused, which lets it open a
			// replacement. This packet is not sent.
			if (sock.isClosed()) {

				queue.remove(sock);
				socketProvider.pause();
				return;
			} else {
				try
				{
					if (sock != null && !sock.isClosed())
					{
						sock.sendData(data.arr, data.offset,data.length);

						// Counts packets only when rotateThreshold is positive, so the modulo
						// below never divides by zero. With a threshold of 0, rotation never
						// happens.
						if (SIPProvider.getConfig().enableSocialBypass == 1 && rotateThreshold > 0) {
							packetsSinceRotate++;
						}
					}
					else
					{
						try
						{
							queue.remove(sock);
						} catch (Exception e)
						{
						}
						socketProvider.pause();
					}
					

				} catch (Exception ex) {

					try {
						// Drops the queue head and rethrows the send failure to the caller.
						queue.remove();
					} catch (Exception ex2) {
					}

					socketProvider.pause();
					throw ex;
				}
			}
		} else {
			socketProvider.pause();
		}


		// rotate to a fresh socket after rotateThreshold packets
		if (packetsSinceRotate > 0 && packetsSinceRotate % rotateThreshold == 0) {
			// With a threshold of 50, the 50th send drops the socket and increments sequence. The
			// next send then rebinds the receiver, because its generation no longer matches.
			packetsSinceRotate = 0;
			socketProvider.pause();
			sequence++;

			if (sock != null) {
				queue.remove(sock);
			}
		}
	}


	/**
	 * Empties the queue and restarts socket creation. Setting each generation to -1 makes the
	 * first send rebind every receiver.
	 */
	final public void resume() {
		running = false;
		sequence = 0;
		socketProvider.resumeProvider();
		queue.clear();

		for (int i = 0; i < receiverCount; i++)
		{
			if (receivers[i] != null)
			{
				receivers[i].generation = -1;
			}
		}
	}


	/**
	 * Stops the receivers, closes every queued socket and ends the provider thread. It pauses 100
	 * ms after interrupting each receiver.
	 */
	final public void suspend() {
		int i;

		running = true;

		for (i = 0; i < receiverCount; i++)
		{
			if (receivers[i] != null)
			{
				RtmpRecvThread receiver = receivers[i];
				receiver.running = false;
				try
				{
					receiver.rtmpSocket.close();
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
				receiver.interrupt();
				try
				{
					Thread.sleep(100);
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
				receivers[i].generation = -1;
			}
		}

		PseudoRTMPSocket sock = null;

		for (Iterator itrt = queue.iterator(); itrt.hasNext();)
		{
			sock = (PseudoRTMPSocket) itrt.next();
			if (sock != null)
			{
				try
				{
					sock.close();
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		}

		queue.clear();
		socketProvider.shutdown();
	}


	public final PseudoRTMPSocket createSocket() throws IOException
	{
		PseudoRTMPSocket sock = null;
		// XOR encoding connects to rtmpPort + 1. Connects time out after 2000 ms, and TCP_NODELAY
		// is turned on.
		if (SIPProvider.getConfig().useXorEncoding)
			provider.rtmpAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP, SIPProvider.getConfig().rtmpPort + 1);
		else
			provider.rtmpAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP, SIPProvider.getConfig().rtmpPort);


		String remoteLabel = "RTMPSignallingSocketManager";
		sock = new PseudoRTMPSocket();
		sock.connect(provider.rtmpAddress, 2000, remoteLabel);

		if (!sock.getTcpNoDelay())
			sock.setTcpNoDelay(true);

		return sock;
	}


	public final boolean isRunning()
	{
		return running;
	}


	@Override
	public final void onSocketReleased(Socket sock)
	{
	}
}
