/*
 * Background thread that keeps TcpSocketManager's queue supplied with connected sockets. It starts
 * itself in the constructor and waits on its own monitor while suspended, while sendingEnabled is
 * set, while TCP signalling is off, or while the device is on VPN or WiFi; activate() and pause()
 * notify it. Once past that check it calls manager.connect(false) and puts each connected socket
 * into the bounded queue, where put blocks until send() frees a slot. shutdown() ends the loop.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.net.Socket;

final class TcpSocketProvider extends Thread
{
    final TcpSocketManager manager;
    private boolean running = false;
    private boolean suspended = true;
    /**
     * Starts true; activate() requires it to be true and clears it, and pause() clears it, which
     * lets the run loop stop waiting.
     */
    private boolean sendingEnabled = true;
    int connectCount = 0;
    private int attemptCount = 0;

    public TcpSocketProvider(TcpSocketManager manager)
    {
        super("TCPSigSocketProvider");
        this.manager = manager;
        this.running = true;
        this.suspended = true;
        start();
    }

    /**
     * Acts only when both suspended and sendingEnabled are set; it then clears them, resets the
     * counters and wakes the thread.
     */
    public final void activate()
    {
        if(suspended && sendingEnabled) {
            this.suspended = false;
            this.sendingEnabled = false;
            this.attemptCount = 0;
            this.connectCount = 0;

            synchronized (this)
            {
                notify();
            }
        }
    }

    public final void pause()
    {
        this.sendingEnabled = false;
        synchronized (this)
        {
            notify();
        }
    }

    @Override
    public final void run()
    {
        this.running = true;
        Socket socket = null;
        this.connectCount = 0;

        while (this.running)
        {
            // Wait until a new connection is requested
            if (suspended || this.sendingEnabled ||!manager.sipProvider.useTcpSignalling
                || (DialerService.networkConnected && (DialerService.connectionType == DialerService.ConnectionType.VPN ||
                DialerService.connectionType == DialerService.ConnectionType.WIFI)))
            {
                synchronized (this)
                {
                    try
                    {
                        // A notify from activate() or pause() ends the wait; an interrupt from
                        // shutdown() is logged and the loop re-checks running.
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            try
            {
                socket = manager.connect(false);

                if (socket.isConnected())
                {
                    // Blocks while the queue is full; the interrupt from shutdown() makes it
                    // throw, and the catch counts an attempt.
                    manager.socketQueue.put(socket);

                    this.connectCount++;
                    this.attemptCount++;
                }
            }
            catch (Exception e)
            {
                // A failed connection is retried on the next pass with no delay unless the wait
                // condition holds.
                e.printStackTrace();
                this.attemptCount++;
            }
        }
    }

    public final void shutdown()
    {
        // Clearing running before the interrupt makes the woken thread leave the loop.
        this.running = false;
        interrupt();
    }
}
