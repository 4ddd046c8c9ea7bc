/*
 * Reads records from a PseudoTlsSocket that other code assigns, and passes each one to the
 * provider after decodePacket when the header length is nonzero. The thread starts paused and
 * waits on its own monitor while it is paused or has no open socket. Any socket or parsing error
 * sets paused and closes the socket. No method in this class clears paused, so reading resumes
 * only when other code sets a socket, clears paused and notifies.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import static com.elvalio.itelmobiledialer.signalling.SIPProvider.getConfig;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class SIPRecvThreadTLS
        extends Thread
{
    private SIPProvider provider;
    /**
     * Volatile because the socket is assigned from other threads.
     */
    volatile PseudoTlsSocket socket = null;
    volatile boolean paused;
    boolean running;
    String name = "";
    public int generation = -1;

    public SIPRecvThreadTLS(SIPProvider sipProvider, String threadName)
    {
        super(threadName);
        this.provider = sipProvider;
        this.paused = true;
        this.name = threadName;
        this.running = true;
    }

    public final void pause()
    {
        this.paused = true;
    }

    /**
     * terminate only wakes a waiting thread; a readRecord already in progress keeps blocking until
     * it returns or fails.
     */
    public final void terminate()
    {
        this.running = false;
        synchronized (this)
        {
            notify();
        }
    }

    @Override
    public final void run()
    {
        ByteArray buffer = new ByteArray(2000);
        while ((this.provider.running) && (this.running)) {
            buffer.reset();
            try {
                if (!this.paused && this.socket != null && !this.socket.isClosed()) {
                    // readRecord fills the buffer's backing array and returns the record length.
                    buffer.length = this.socket.readRecord(buffer.arr);
                    if (getConfig().getHeaderLength() > 0) {
                        SIPProvider.decodePacket(buffer);
                    }
                    this.provider.processPacket(buffer);
                    // Skips the wait, so records are read back to back while the socket stays
                    // usable.
                    continue;
                }
                // No usable socket yet: wait until notified
                synchronized (this) {
                    wait();
                }
            } catch (SocketTimeoutException e) {
            } catch (InterruptedException e) {
            } catch (SocketException e) {
                // Errors from closing are ignored; since paused is now set, the next iteration
                // waits.
                this.paused = true;
                try {
                    this.socket.close();
                } catch (Exception ignored) {
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                this.paused = true;
                try {
                    this.socket.close();
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                this.paused = true;
                try {
                    this.socket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
