package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads header-prefixed, length-prefixed TCP frames and passes each payload to
 * processSignallingData. The loop ends once the socket is null or closed.
 */
public final class SocketRecvThread extends Thread
{
	volatile Socket socket=null;
	volatile boolean running=false;
	String label="";
	private SIPProvider provider;
	public SocketRecvThread(SIPProvider provider,String label,Socket s){
		this.provider=provider;
		this.socket=s;
		try{
			// The 1 s timeout lets the loop recheck running.
			this.socket.setSoTimeout(1000);
		}catch (Exception e) {
			e.printStackTrace();		
		}		
		this.label=label;
		running=true;
	}
	
	/**
	 * Installs the new socket before closing the old one. The interrupt makes run pick up the new
	 * socket.
	 */
	public final synchronized void replaceSocket(Socket s) {
		Socket oldSocket=socket;
		socket = s;
		try{
			socket.setSoTimeout(1000);
		}catch (Exception e) {
			e.printStackTrace();		
		}
		if(oldSocket!=null){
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
			socket.close();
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
		int offset=0;
		ByteArray data=new ByteArray(2000);		
		running=true;
		while(provider.running && running){

			data.reset();
			try{
				if(socket!=null && !socket.isClosed()){
					offset=0;
					while(offset<SIPProvider.getConfig().getHeaderLength()){
						// Reads and discards the header bytes. The count returned by read is added
						// as is.
						offset+=socket.getInputStream().read(data.arr, offset, SIPProvider.getConfig().getHeaderLength()-offset);
					}
					
					// two-byte big-endian payload length
					socket.getInputStream().read(data.arr, 0, 2);
					// The length is big-endian, so 0x00 0x10 means 16 bytes. A length over 2000
					// throws, and the thread shuts down.
					offset=((data.arr[0]&0xFF)<<8)|(data.arr[1]&0xFF);
					if(offset>data.arr.length){
						throw new IOException("Payload length " + offset + " exceeds buffer size " + data.arr.length);
					}
					data.reset();
					int templength=0;
					while(templength<offset){
						templength+=socket.getInputStream().read(data.arr,templength,offset-templength);
					}

					data.length=offset;
				}
				else{
					break;
				}
				provider.processSignallingData(data.arr, data.length);
			}
			catch(SocketTimeoutException ex){
			}
			
			catch(Exception ex){
				ex.printStackTrace();
				// Any error other than a timeout sets running to false. After that, replaceSocket
				// cannot restart this loop.
				shutdown();
			}
		}
	}
}
