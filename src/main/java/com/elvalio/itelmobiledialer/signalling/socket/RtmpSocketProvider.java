package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.tls.PseudoRTMPSocket;

/**
 * Opens sockets into the manager's queue. It starts suspended and creates nothing until
 * resumeProvider is called.
 */
final class RtmpSocketProvider extends Thread{

	private int failureCount=0;
	
	int createdCount=0;

	final RtmpSocketManager manager;

	private boolean running = false;

	private boolean suspended = true;

	private boolean active = true;


	public RtmpSocketProvider(RtmpSocketManager socketManager) {
		super("RTMPSocketProvider");
		this.manager = socketManager;
		running = true;
		this.suspended = true;
		start();
	}

	public final void resumeProvider()
	{
		// Acts only while both flags still hold their initial values. It clears both, so later
		// calls do nothing.
		if (suspended && active)
		{
			suspended = false;
			active = false;

			failureCount=0;
			createdCount=0;

			synchronized (this)
			{
				notify();
			}
		}
	}

	public final void pause()
	{
		active = false;
		synchronized (this)
		{
			notify();
		}
	}

	@Override
	public final void run()
	{
		running = true;
		createdCount=0;
		while (running)
		{
			// Waits while suspended, while active, or while the queue is full. pause and
			// resumeProvider wake it.
			if (suspended || active || manager.queue.remainingCapacity()==0)
			{
				synchronized (this)
				{
					try
					{
						this.wait();
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}

			try
			{
				PseudoRTMPSocket sock = manager.createSocket();
			
				if (sock.isConnected())
				{
					// Blocks until the queue has room. shutdown's interrupt breaks this put or the
					// wait.
					manager.queue.put(sock);
					createdCount++;
					failureCount++;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				failureCount++;
			}
		}
	}

	public final void shutdown()
	{
		running = false;
		interrupt();
	}
}
