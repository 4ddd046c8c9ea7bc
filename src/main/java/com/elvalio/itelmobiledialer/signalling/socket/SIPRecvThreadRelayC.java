package com.elvalio.itelmobiledialer.signalling.socket;

import static com.elvalio.itelmobiledialer.signalling.SIPProvider.getConfig;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket2;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class SIPRecvThreadRelayC extends Thread {
    private SIPProvider provider;
    volatile PseudoTlsSocket2 socket = null;
    volatile boolean paused;
    boolean running;
    String name = "";
    public int generation = -1;

    public SIPRecvThreadRelayC(SIPProvider sipProvider, String threadName) {
        super(threadName);
        this.provider = sipProvider;
        getName();
        this.paused = true;
        this.name = threadName;
        this.running = true;
    }

    public final void pause() {
        this.paused = true;
    }

    public final void terminate() {
        this.running = false;
        synchronized (this) {
            notify();
        }
    }

    @Override
    public final void run() {
        ByteArray buffer = new ByteArray(2000);
        while ((this.provider.running) && (this.running)) {
            buffer.reset();
            try {
                if (!this.paused && this.socket != null && !this.socket.isClosed()) {
                    buffer.length = this.socket.readRecord(buffer.arr);
                    if (getConfig().getHeaderLength() > 0) {
                        SIPProvider.decodePacket(buffer);
                    }
                    this.provider.processPacket(buffer);
                    continue;
                }
                // No usable socket yet: wait until notified
                synchronized (this) {
                    getName();
                    wait();
                }
            } catch (SocketTimeoutException e) {
                getName();
                new StringBuilder(" SIPRecvThreadTCP->SocketTimeoutException: for Socket: ").append(this.socket).append(" Exception: ").append(e);

            } catch (InterruptedException e) {
                getName();
                new StringBuilder(" SIPRecvThreadTCP->InterruptedException: for Socket: ").append(this.socket).append(" Exception: ").append(e);

            } catch (SocketException e) {
                getName();
                new StringBuilder(" SIPRecvThreadTCP->SocketException: for Socket: ")
                        .append(this.socket)
                        .append(" Exception: ")
                        .append(e);

                this.paused = true;
                try {
                    this.socket.close2();
                } catch (Exception ignored) {
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                getName();
                new StringBuilder(" SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: ")
                        .append(this.socket)
                        .append(" Exception: ")
                        .append(e);

                this.paused = true;
                try {
                    this.socket.close2();
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                getName();
                new StringBuilder(" SIPRecvThreadTCP->Exception: for Socket: ")
                        .append(this.socket)
                        .append(" Exception: ")
                        .append(e);

                this.paused = true;
                try {
                    this.socket.close2();
                } catch (Exception ignored) {
                }
            }
        }
        getName();
        new StringBuilder("Closing thread ").append(this.name);

    }
}
