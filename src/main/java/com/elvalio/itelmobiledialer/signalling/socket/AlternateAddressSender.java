package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Iterator;

 /**
  * Sends a fixed 20-byte probe from the receiver's UDP socket to every alternate signalling
  * address, and keeps doing so until the receiver gets a datagram or stops.
  */
 final class AlternateAddressSender implements Runnable{

	final UdpRecvThread recvThread;

		AlternateAddressSender(UdpRecvThread rThread)
		{
			this.recvThread = rThread;
		}

		@Override
		public final void run()
		{
			DatagramPacket buddyAddressPacket=new DatagramPacket("12365478998745463313".getBytes(), 20);
			while (recvThread.provider.running && recvThread.running)
			{
				try
				{
					// Waits on the receiver's lock while it is paused, has no open socket, or has
					// already received a datagram. Only replaceSocket and shutdown notify this
					// lock.
					if( recvThread.paused || recvThread.socket==null || recvThread.socket.isClosed() || recvThread.received){
						synchronized (recvThread.lock)
						{
							recvThread.lock.wait();
						}
					}
					else{
						if (!DialerService.networkConnected || (DialerService.connectionType != DialerService.ConnectionType.VPN && DialerService.connectionType != DialerService.ConnectionType.WIFI))
						{
							// probe every alternate signalling address until a reply arrives
							Iterator<InetSocketAddress> it = SIPProvider.getConfig().alternateSignallingAddress.iterator();
							while (it.hasNext())
							{
								InetSocketAddress iad = it.next();
								buddyAddressPacket.setSocketAddress(iad);
								recvThread.socket.send(buddyAddressPacket);
							}
							// Sends one round of probes every 200 ms.
							Thread.sleep(200);
						}
						else
						{
							// on Wi-Fi or VPN: stop probing, but leave the receiver running
							synchronized (recvThread.lock)
							{
								// A change in network type does not wake this wait. Only
								// replaceSocket or shutdown on the receiver does.
								recvThread.lock.wait();
							}
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
}
