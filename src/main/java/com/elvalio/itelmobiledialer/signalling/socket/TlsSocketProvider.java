/*
 * Background thread that supplies TlsSocketManager with connected PseudoTlsSocket instances. It
 * waits on its own monitor while suspended, while sendingEnabled is set, or while the one-slot
 * queue is full, and is woken by activate(), pause() or the interrupt from shutdown(). After the
 * check it calls manager.connect() and puts a connected socket into the queue; failed connects are
 * counted in attemptCount and retried on the next pass. Unlike the other providers it ignores the
 * network type.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;

final class TlsSocketProvider extends Thread
{
    final TlsSocketManager manager;
    private boolean running = false;
    private boolean suspended = true;
    private boolean sendingEnabled = true;
    int connectCount = 0;
    private int attemptCount = 0;

    public TlsSocketProvider(TlsSocketManager tlsSocketManager)
    {
        super("TLSSocketProvider");
        this.manager = tlsSocketManager;
        this.running = true;
        this.suspended = true;
        start();
    }

    public final void activate()
    {
        // Works only while both suspended and sendingEnabled are set; it clears both, resets the
        // counters and notifies.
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
        // Clears sendingEnabled and wakes the loop so it can connect a replacement.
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
        PseudoTlsSocket socket = null;
        this.connectCount = 0;

        while (this.running)
        {
            // Wait until a new connection is requested and the queue has room
            if (suspended || this.sendingEnabled || this.manager.socketQueue.remainingCapacity() == 0)
            {
                synchronized (this)
                {
                    try
                    {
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
                socket = this.manager.connect();

                if (socket.isConnected())
                {
                    // Still blocks if the slot has been taken by the time the connect finishes.
                    this.manager.socketQueue.put(socket);

                    this.connectCount++;
                    this.attemptCount++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                this.attemptCount++;
            }
        }
    }

    public final void shutdown()
    {
        // running is cleared before the interrupt so the woken thread leaves the loop.
        this.running = false;
        interrupt();
    }
}
