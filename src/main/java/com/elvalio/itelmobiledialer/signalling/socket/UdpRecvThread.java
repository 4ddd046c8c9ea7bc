package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Receives datagrams into one 2000-byte buffer and passes them to processDatagram. Without a
 * socket it starts paused until replaceSocket.
 */
public final class UdpRecvThread extends Thread{

	volatile  DatagramSocket socket = null;
	volatile boolean received;
	public int port=-1;
	volatile boolean paused;
	volatile boolean running;
	/**
	 * AlternateAddressSender waits on this lock. The run loop waits on this thread's own monitor.
	 */
	final Object lock=new Object();
	SIPProvider provider;

	public UdpRecvThread(SIPProvider provider,String label,DatagramSocket socket, boolean sendAlternateSignallingAddress)
	{
		super(label);
		this.provider = provider;
		if (socket != null)
		{
			this.socket = socket;
			try
			{
				this.socket.setSoTimeout(30000);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			paused=false;
		}
		else{
			paused=true;	
		}

		running = true;
		if (sendAlternateSignallingAddress)
		{
			// The sender thread reads this receiver's socket and flags directly.
			new Thread(new AlternateAddressSender(this)).start();
		}
	}

	public final void replaceSocket(DatagramSocket sock, int port)
	{
		if(socket!=null){
			try
			{
				this.socket.close();
			} catch (Exception e)
			{
			}
			this.socket=null;
		}
		try
		{
			// Leaves a 5 ms gap between closing the old socket and installing the new one.
			sleep(5);
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}

		this.socket =sock;
		this.port = port;
		try
		{
			this.socket.setSoTimeout(30000);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Notifies both monitors, so run and the alternate-address sender both resume with the new
		// socket.
		paused=false;
		synchronized (this)
		{
			notify();
		}
		synchronized(lock){
			lock.notify();
		}
	}

	public final void shutdown()
	{
		running = false;
		try
		{
			this.socket.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		synchronized (this)
		{
			notify();
		}

		synchronized (lock)
		{
			lock.notify();
		}

		this.interrupt();

		try
		{
			Thread.sleep(100);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	final public void run()
	{
		ByteArray dataNet = new ByteArray(2000);
		DatagramPacket dat = new DatagramPacket(dataNet.arr, 2000);

		while (provider.running && running)
		{

			dataNet.reset();
			try
			{
				if (paused || socket == null || socket.isClosed())
				{
					synchronized (this)
					{
						this.wait();
					}
				}

				// Resets the length each pass, because receive shrinks it to the size of the last
				// datagram.
				dat.setLength(2000);

				socket.receive(dat);
				dataNet.length = dat.getLength();
				// Once this is set, the alternate-address sender stops probing.
				received = true;
				// dataNet shares its array with dat, so the payload is already in place.
				provider.processDatagram(dataNet, (InetSocketAddress) dat.getSocketAddress());
			}
			catch (SocketTimeoutException ex)
			{
			}
			catch (java.lang.InterruptedException ex)
			{
			}
			catch (java.net.SocketException e)
			{
			}
			catch (Exception ex)
			{
			}
		}
	}
}
