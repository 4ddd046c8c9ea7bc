package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoRTMPSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.SocketTimeoutException;

 public final class RtmpRecvThread extends Thread{

	/**
	 * Other threads set this, so it is volatile: the loop then sees a swapped socket.
	 */
	volatile  PseudoRTMPSocket rtmpSocket = null;
	 volatile boolean needsReconnect;
	public int generation=-1;
	 boolean running;
	private SIPProvider provider;
	String label = "";

	public RtmpRecvThread(SIPProvider provider,String label)
	{
		super(label);
		this.provider = provider;
		needsReconnect = true;
		this.label = label;
		running = true;
	}


	@Override
	final public void run()
	{

		ByteArray data = new ByteArray(2000);
		while (provider.running && running)
		{

			data.reset();
			try
			{
				// Parks until notify() on this object. The thread that installs a socket must
				// clear needsReconnect first, or the loop parks again.
				if (needsReconnect || rtmpSocket == null || rtmpSocket.isClosed())
				{
					synchronized (this)
					{
						this.wait();
					}
				}
				else
				{
					// The payload overwrites the header from index 0. A chunk longer than 2000
					// bytes fails and ends in a reconnect.
					data.length =rtmpSocket.readChunk(data.arr);
					if(SIPProvider.getConfig().getHeaderLength()>0){
						SIPProvider.decodePacket(data);
					}
					provider.processPacket(data);
				}

			}
			catch (SocketTimeoutException ex)
			{
			}
			catch (java.lang.InterruptedException ex)
			{
			}
			catch (java.net.SocketException e)
			{
				// The socket is closed and the loop parks until a new one arrives. The read is
				// never retried.
				needsReconnect = true;

				try
				{
					rtmpSocket.close();
				} catch (Exception ex)
				{
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				needsReconnect = true;
				try
				{
					rtmpSocket.close();
				} catch (Exception ex)
				{
				}
			}
			catch (Exception ex)
			{
				needsReconnect = true;

				try
				{
					rtmpSocket.close();
				} catch (Exception e)
				{
				}
			}
		}
	}
}
