/*
 * Background thread that opens sockets through the manager and puts each connected one into the
 * manager's socket queue. Its constructor starts the thread at once, and run waits on the monitor
 * while idle or wantConnect is set. startConnecting clears both flags and notifies, after which
 * the loop keeps opening sockets, throttled by the queue's blocking put. shutdown ends the loop.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import java.net.Socket;

final class SocketConnector extends Thread {
    final SocketManager manager;
    private boolean running = false;
    private boolean idle = true;
    private boolean wantConnect = true;
    int connectedCount = 0;
    private int attemptCount = 0;

    public SocketConnector(SocketManager managerObj){
        super("TCPSocketProvider");
        this.manager = managerObj;
        this.running = true;
        this.idle = true;
        this.start();
    }

    public final void startConnecting(){
        // This acts only when idle and wantConnect are both true, and it clears both, so later
        // calls do nothing.
        if (idle && wantConnect) {
            this.idle = false;
            this.wantConnect = false;
            this.attemptCount = 0;
            this.connectedCount = 0;


            synchronized (this) {
                this.notify();
            }
        }
    }

    public final void stopConnecting(){
        this.wantConnect = false;
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public final void run() {
        this.running = true;
        connectedCount = 0;
        while (this.running) {
            // After startConnecting both flags are false, so the loop stops waiting here and goes
            // straight to opening sockets.
            if (this.idle || this.wantConnect) {
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Socket socket;
            try {
                socket = this.manager.openSocket();

                if (socket.isConnected()) {
                    // put blocks while the queue is full, so with a one-slot queue the next socket
                    // is opened only after the previous one has been removed.
                    this.manager.socketQueue.put(socket);
                    connectedCount += 1;
                    attemptCount += 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                attemptCount += 1;
            }
        }
    }

    /**
     * The interrupt breaks a pending wait or put; with running now false, the loop then ends.
     */
    public final void shutdown() {
        running = false;
        interrupt();
    }
}
