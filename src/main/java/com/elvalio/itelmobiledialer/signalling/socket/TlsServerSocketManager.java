/*
 * Sends SIP signalling over PseudoTlsSocket connections to the switch, using a one-slot queue and
 * a single receive thread. TlsServerSocketProvider fills socketQueue through connect(). send()
 * peeks the queued socket and, when needed, rebinds the receive thread to it by pausing the
 * thread, closing its old socket and installing the new one with a 30-second read timeout; it then
 * passes the payload to sendApplicationData. A closed or failing socket is removed and the
 * provider woken for a replacement. Nothing is sent while the device is on VPN or WiFi, and since
 * sendingLimit stays 0 the counting and rotation branch is never entered.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

public final class TlsServerSocketManager implements SocketCallback
{
    private SIPProvider sipProvider = null;
    /**
     * One-slot queue (queueCapacity 1) filled by the provider thread; send() only peeks it.
     */
    ArrayBlockingQueue socketQueue = null;
    private SIPRecvThreadTLS[] tlsRecvThreads = null;
    byte[] buffer = new byte[2000];
    private int queueCapacity;
    private int threadCount;
    private int sendingLimit;
    /**
     * Generation compared with the receive thread's generation; only resume() and the rotation
     * branch change it.
     */
    private volatile int socketIndex;
    private volatile int sentCount;
    private TlsServerSocketProvider socketProvider;
    private volatile boolean running;

    public TlsServerSocketManager(SIPProvider sipProvider)
    {
        this.sipProvider = sipProvider;
        this.queueCapacity = 1;
        this.threadCount = 1;
        this.sendingLimit = 0;

        this.socketQueue = new ArrayBlockingQueue(queueCapacity);

        this.tlsRecvThreads = new SIPRecvThreadTLS[this.threadCount];
        for (int index = 0; index < this.threadCount; index++)
        {
            this.tlsRecvThreads[index] = new SIPRecvThreadTLS(this.sipProvider, "SIPRecvThreadTLSS_" + index);
            this.tlsRecvThreads[index].start();
        }

        this.socketIndex = 0;
        this.sentCount = 0;
        this.socketProvider = new TlsServerSocketProvider(this);
        this.running = true;
    }

    public final void send(ByteArray barray) throws IOException
    {
        if (DialerService.networkConnected && (DialerService.connectionType == DialerService.ConnectionType.VPN ||
            DialerService.connectionType == DialerService.ConnectionType.WIFI) )
        {
            return;
        }
        else
        {
            // gen is read once so the thread index and the stored generation agree.
            PseudoTlsSocket socket = (PseudoTlsSocket) this.socketQueue.peek();
            int gen = this.socketIndex;

            if (! DialerService.networkConnected || (DialerService.connectionType != DialerService.ConnectionType.VPN &&
                DialerService.connectionType != DialerService.ConnectionType.WIFI) )
            {

                // With threadCount 1 this is always 0.
                int index = gen % threadCount;

                // Rebinds when the thread is paused, has no socket or a closed one, or holds
                // another generation while the queued socket is open.
                if ((tlsRecvThreads[index] != null) && (socket != null) && (
                    (tlsRecvThreads[index].paused) ||
                        (tlsRecvThreads[index].socket == null) ||
                        (tlsRecvThreads[index].socket.isClosed()) ||
                        (tlsRecvThreads[index].generation != gen && socket != null && !socket.isClosed())
                    ))
                {
                    try
                    {
                        // The thread stays paused while its old socket is closed and replaced, and
                        // is only unpaused after the new socket and generation are set.
                        tlsRecvThreads[index].pause();

                        if (tlsRecvThreads[index].socket != null)
                        {
                            try
                            {
                                tlsRecvThreads[index].socket.close();
                            }
                            catch (Exception e) { }
                        }

                        try
                        {
                            Thread.sleep(5L);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        tlsRecvThreads[index].socket = socket;
                        tlsRecvThreads[index].generation = gen;

                        try
                        {
                            // 30-second read timeout on the new socket; a failure here is logged
                            // and the rebind goes on.
                            tlsRecvThreads[index].socket.setSoTimeout(30 * 1000);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }

                        // interrupt and notify together wake the thread whether it is sleeping or
                        // waiting on its own monitor.
                        tlsRecvThreads[index].paused = false;
                        tlsRecvThreads[index].interrupt();
                        synchronized (tlsRecvThreads[index])
                        {
                            tlsRecvThreads[index].notify();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (socket != null)
            {
                // A closed socket is dropped from the queue and the provider woken; the payload is
                // lost without an exception.
                if (socket.isClosed())
                {
                    this.socketQueue.remove(socket);

                    this.socketProvider.pause();
                    return;
                }
                else
                {
                    try
                    {
                        if ((socket != null) && !socket.isClosed())
                        {
                            // Unlike the TCP path, no header or length prefix is added; the
                            // payload range is passed unchanged.
                            socket.sendApplicationData(barray.arr, barray.offset, barray.length);
                            if(SIPProvider.getConfig().enableSocialBypass == 1 && sendingLimit > 0)
                                this.sentCount += 1;
                        }
                        else
                        {
                            try
                            {
                                this.socketQueue.remove(socket);
                            }
                            catch (Exception e) { }
                            this.socketProvider.pause();
                        }
                    }
                    catch (Exception e)
                    {
                        // Any send failure removes the queue head, wakes the provider and
                        // rethrows.
                        try
                        {
                            this.socketQueue.remove();
                        }
                        catch (Exception e1) { }
                        this.socketProvider.pause();
                        throw e;
                    }
                }
            }
            else
            {
                // No socket queued yet: the provider is woken and the payload dropped.
                this.socketProvider.pause();
            }

            if ((this.sentCount > 0) && (this.sentCount % this.sendingLimit == 0))
            {
                this.sentCount = 0;
                this.socketProvider.pause();
                this.socketIndex++;

                if (socket != null)
                {
                    this.socketQueue.remove(socket);
                }
            }
        }
    }

    /**
     * Resets the generation, activates the provider and sets the receive thread's generation to -1
     * so the next send rebinds it; the queue is not cleared here, so a socket already queued is
     * reused.
     */
    public final void resume()
    {
        this.running = false;
        this.socketIndex = 0;
        this.socketProvider.activate();

        for (int index=0; index<this.threadCount; index++)
        {
            if (this.tlsRecvThreads[index] != null)
                this.tlsRecvThreads[index].generation = -1;
        }
    }

    /**
     * For each receive thread: terminate, close its socket, interrupt and wait 100 ms before
     * marking generation -1; a null socket throws here and is only logged. Queued sockets are
     * closed next, and the provider is shut down last.
     */
    public final void stop()
    {
        this.running = true;

        for (int index=0; index<threadCount; index++)
        {
            if (tlsRecvThreads[index] != null)
            {
                this.tlsRecvThreads[index].terminate();
                try
                {
                    this.tlsRecvThreads[index].socket.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                this.tlsRecvThreads[index].interrupt();

                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                this.tlsRecvThreads[index].generation = -1;
            }
        }

        for (Iterator containers = this.socketQueue.iterator(); containers.hasNext();) {
            PseudoTlsSocket socket = (PseudoTlsSocket) containers.next();
            if (socket != null) {
                try {
                    socket.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.socketQueue.clear();


        this.socketProvider.shutdown();
    }

    /**
     * switchAddress is updated before connecting, so it changes even when the 2000 ms connect
     * attempt fails.
     */
    public final PseudoTlsSocket connect() throws IOException
    {
        PseudoTlsSocket socket = null;

        if (SIPProvider.getConfig ().useXorEncoding)
            this.sipProvider.switchAddress =
                    new InetSocketAddress(SIPProvider.getConfig ().SWITCH_IP, SIPProvider.getConfig ().SWITCH_PORT + 22);
        else
            this.sipProvider.switchAddress =
                    new InetSocketAddress(SIPProvider.getConfig ().SWITCH_IP, SIPProvider.getConfig ().SWITCH_PORT + 1);

        socket = new PseudoTlsSocket();

        socket.connect(this.sipProvider.switchAddress, 2000);

        // Disables Nagle's algorithm for small signalling writes.
        if (!socket.getTcpNoDelay()) {
            socket.setTcpNoDelay(true);
        }

        return socket;
    }

    public final boolean isRunning()
    {
        return this.running;
    }

    /**
     * Releases need no handling in this manager.
     */
    @Override
    public final void onSocketReleased(Socket socket)
    {
    }
}
