package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ExtensionCodec;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads length-prefixed frames from a TCP socket given through replaceSocket, and waits while no
 * open socket is installed.
 */
public final class ReconnectingRecvThread extends Thread{

	Socket tcpsocket =null;
	public int socketId =-1;
	boolean connecting = false;
	volatile boolean running;
	volatile boolean reopenRequired;
	boolean healthy = true;
	SocketCallback callback;
	 private SIPProvider provider;

	public ReconnectingRecvThread(SIPProvider provider,String label,SocketCallback callback)
	{
		super(label);
		this.provider = provider;
		this.callback = callback;
		connecting = false;
		reopenRequired = true;
		running = true;
	}

	/**
	 * Closes any previous socket before installing the new one, then wakes run. A null s clears
	 * reopenRequired, but run keeps waiting because tcpsocket is null.
	 */
	public final void replaceSocket(Socket s, int socketID)
	{
		synchronized (this)
		{
			if(tcpsocket!=null && !tcpsocket.isClosed()){
				healthy=false;
				try
				{
					tcpsocket.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				tcpsocket=null;
			}
			try
			{
				sleep(5);
			} catch (Exception e1)
			{
			}

			this.tcpsocket = s;
			try
			{
				// The 30 s read timeout makes a blocked read end as SocketTimeoutException, so the
				// loop rechecks running.
				if(this.tcpsocket!=null)this.tcpsocket.setSoTimeout(30000);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			this.socketId = socketID;
			this.reopenRequired = false;
			synchronized (this)
			{
				notify();
			}
			healthy=true;
		}
	}

	public final void closeSocket()
	{
		reopenRequired=true;

		if(tcpsocket!=null && !tcpsocket.isClosed()){
			healthy=false;
			try
			{
				this.tcpsocket.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			tcpsocket=null;
		}
	}

	public final void terminate()
	{
		running = false;
		if(tcpsocket!=null && !tcpsocket.isClosed()){
			healthy=false;
			try
			{
				tcpsocket.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			tcpsocket=null;
		}
		synchronized (this)
		{
			notify();
		}
		this.interrupt();
	}

	@Override
	final public void run()
	{

		int offset=0;
		ByteArray data = new ByteArray(2000);
		while (provider.running && running)
		{
			data.reset();
			try
			{
				// Woken by notify from replaceSocket or terminate. Terminate also interrupts the
				// thread.
				if (reopenRequired || tcpsocket == null || tcpsocket.isClosed())
				{
					synchronized (this)
					{
						this.wait();
					}
				}

				offset=0;
				// Reads and discards the configured header bytes first. A negative read (end of
				// stream) ends this loop.
				while(offset<SIPProvider.getConfig().getHeaderLength()){
					int gotoffset=tcpsocket.getInputStream().read(data.arr, offset, SIPProvider.getConfig().getHeaderLength()-offset);
					offset+=gotoffset;
					if (gotoffset < 0)
					{
						break;
					}
				}

				// two-byte big-endian payload length
				tcpsocket.getInputStream().read(data.arr, 0, 2);
				// The length is big-endian, so bytes 0x01 0x2C give 300. Lengths above 2000 are
				// rejected before any payload is read.
				offset=((data.arr[0]&0xFF)<<8)|(data.arr[1]&0xFF);
				if(offset>data.arr.length){
					throw new IOException("Payload length " + offset + " exceeds buffer size " + data.arr.length);
				}
				data.reset();
				int templength=0;
				while(templength<offset){
					int gotoffset=tcpsocket.getInputStream().read(data.arr,templength,offset-templength);
					templength+=gotoffset;
					if (gotoffset < 0)
					{
						break;
					}
				}

				data.length=offset;

				// Only extension "101" is decoded, and decode returns the new payload length. Any
				// other value leaves the payload unchanged.
				if (!SIPProvider.getConfig().tcpEncodeExtension.isEmpty()) {
					if (SIPProvider.getConfig().tcpEncodeExtension.equals("101")) {
						data.length = ExtensionCodec.decode(data.arr, data.offset, data.length);
					}
				}

				healthy=true;
				if(SIPProvider.getConfig().getHeaderLength()>0){
					SIPProvider.decodePacket(data);
				}
				provider.processPacket(data);
			}
			 catch (SocketTimeoutException e)
			{
				healthy=true;
			}
			 catch (ArrayIndexOutOfBoundsException e)
			{
				// Marks the socket for reopen but still counts the pass as healthy, so the finally
				// block hands the socket back.
				reopenRequired = true;
				healthy=true;
			}
			 catch (Exception e)
			{
				e.printStackTrace();
				reopenRequired = true;
			}  finally{
				 // release the socket to the callback after each pass
				 if(this.callback!=null && healthy){
				    try{
				    	if(tcpsocket!=null && !tcpsocket.isClosed()){
					    	tcpsocket.close();
				    	}
				    }catch (Exception e) {
						e.printStackTrace();
					}
					this.callback.onSocketReleased(tcpsocket);
				 }
			 }
		}
	}
}
