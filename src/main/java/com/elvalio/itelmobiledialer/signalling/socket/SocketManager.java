/*
 * Frames outgoing packets and writes them to a TCP socket that SocketConnector keeps in a one-slot
 * queue, and hands that same socket to ReconnectingRecvThread receive threads. send peeks at the
 * queued socket without removing it, so the same socket is reused until it is closed, fails or is
 * rotated out. A closed or failing socket is removed from the queue and stopConnecting is called.
 * resume clears the queue and starts the connector. pause terminates the receive threads, closes
 * the queued sockets and shuts the connector down.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import static com.elvalio.itelmobiledialer.signalling.SIPProvider.getConfig;
import static com.elvalio.itelmobiledialer.signalling.SIPProvider.getDefaultTcpHeader;
import static com.elvalio.itelmobiledialer.signalling.SIPProvider.getExtendedTcpHeader;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

public final class SocketManager
        implements SocketCallback
{
    private SIPProvider provider = null;
    /**
     * The capacity is queueCapacity (1); the connector's put fills it and send reads it with peek.
     */
    ArrayBlockingQueue socketQueue = null;
    private ReconnectingRecvThread[] receiveThreads = null;
    byte[] buffer = new byte[2000];
    private int queueCapacity;
    private int threadCount;
    /**
     * sentCount grows only while bypassInterval > 0, which keeps the sentCount % bypassInterval
     * check in send from ever dividing by zero.
     */
    private int bypassInterval;
    private volatile int socketRotation;
    private volatile int sentCount;
    private SocketConnector connector;
    private volatile boolean active;

    public SocketManager(SIPProvider sipProvider)
    {
        this.provider = sipProvider;
        this.queueCapacity = 1;
        this.threadCount = 1;
        this.bypassInterval = 0;
        this.socketQueue = new ArrayBlockingQueue(this.queueCapacity);
        this.receiveThreads = new ReconnectingRecvThread[this.threadCount];
        // Each receive thread starts with no socket and gets one on the first send.
        for (int i = 0; i < this.threadCount; i++) {
            this.receiveThreads[i] = new ReconnectingRecvThread(this.provider, "SIPRecvThreadTCP_" + i, null);
            receiveThreads[i].start();
        }
        this.socketRotation = 0;
        this.sentCount = 0;
        this.connector = new SocketConnector(this);
        this.active = true;
    }

    public final void send(ByteArray byteArray) throws IOException {
        Socket socket = (Socket)socketQueue.peek();
        int rotation = this.socketRotation;

        // The rotation picks the receive thread; with threadCount 1, any rotation maps to index 0.
        int threadIndex = rotation % this.threadCount;

        // Hand the current socket to the receive thread if it has none or an outdated one
        if (receiveThreads[threadIndex] != null && socket != null && (receiveThreads[threadIndex].reopenRequired || receiveThreads[threadIndex].tcpsocket == null || receiveThreads[threadIndex].tcpsocket.isClosed() || (receiveThreads[threadIndex].socketId != rotation && socket != null && !socket.isClosed()))) {
            try {
                this.receiveThreads[threadIndex].closeSocket();
                this.receiveThreads[threadIndex].replaceSocket(socket, rotation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (socket != null) {
            // A closed socket is dropped so the connector can queue a new one; the payload is not
            // sent and no exception is thrown.
            if (socket.isClosed()) {
                socketQueue.remove(socket);
                this.connector.stopConnecting();
                return;
            }
            try {
                // The frame is the same as the ping thread's: H header bytes (prefix plus random
                // fill) and the payload length as two big-endian bytes, so 520 becomes 0x02 0x08.
                ByteArray lengthHeader = new ByteArray(2 + getConfig().getHeaderLength());
                byte[] headerPrefix;
                if (!getConfig().tcpEncodeExtension.isEmpty() && getConfig().tcpEncodeExtension.equals("102")) {
                    headerPrefix = getExtendedTcpHeader();
                } else {
                    headerPrefix = getDefaultTcpHeader();
                }
                if (getConfig().getHeaderLength() > 0) {
                    System.arraycopy(headerPrefix, 0, lengthHeader.arr, 0, headerPrefix.length > getConfig().getHeaderLength() ? getConfig().getHeaderLength() : headerPrefix.length);
                    for (int i = headerPrefix.length; i < getConfig().getHeaderLength(); i++) {
                        lengthHeader.arr[i] = ((byte) (RandomUtil.nextInt() & 0xFF));
                    }
                }
                lengthHeader.arr[getConfig().getHeaderLength()] = ((byte) (byteArray.length >> 8 & 0xFF));
                lengthHeader.arr[(1 + getConfig().getHeaderLength())] = ((byte) (byteArray.length & 0xFF));
                lengthHeader.length = (2 + getConfig().getHeaderLength());
                // prepend modifies the caller's ByteArray, so after send it holds the framed
                // bytes.
                byteArray.prepend(lengthHeader);
                if (socket != null && !socket.isClosed()) {
                    OutputStream outputStream = socket.getOutputStream();
                    outputStream.write(byteArray.arr, byteArray.offset, byteArray.length);
                    outputStream.flush();

                    // Sends are counted only when enableSocialBypass is 1 and an interval is set.
                    if (getConfig().enableSocialBypass == 1)
                    {
                        if (bypassInterval > 0) {
                            sentCount += 1;
                        }
                    }
                }
                else
                {
                    try
                    {
                        socketQueue.remove(socket);
                    }
                    catch (Exception ignored) {}
                    this.connector.stopConnecting();
                }
            }
            catch (Exception e)
            {
                try
                {
                    // On any failure the socket is removed from the queue and the exception is
                    // rethrown to the caller.
                    socketQueue.remove(socket);
                }
                catch (Exception ignored) {}
                this.connector.stopConnecting();
                throw e;
            }
        }
        else
        {
            // With no queued socket, nothing is sent and send returns normally.
            this.connector.stopConnecting();
        }
        // Every bypassInterval counted sends, the counter resets, the rotation advances and the
        // socket is dropped. The receive thread's socketId then no longer matches, so the next
        // send hands it the new socket; with an interval of 5, the fifth send moves the rotation
        // from 0 to 1.
        if ((sentCount > 0) && (sentCount % bypassInterval == 0)) {
            sentCount = 0;
            connector.stopConnecting();
            socketRotation += 1;
            if (socket != null) {
                socketQueue.remove(socket);
            }
        }

    }

    /**
     * Setting socketId to -1 makes the next send hand the queued socket to every receive thread.
     */
    public final void resume() {
        this.active = false;

        this.socketRotation = 0;
        this.connector.startConnecting();
        this.socketQueue.clear();
        for (int i = 0; i < this.threadCount; i++) {
            if (receiveThreads[i] != null) {
                this.receiveThreads[i].socketId = -1;
            }
        }
    }
    public final void pause() {
        this.active = true;

        for (int i = 0; i < this.threadCount; i++) {
            if (receiveThreads[i] != null) {
                this.receiveThreads[i].terminate();
                this.receiveThreads[i].socketId = -1;
            }
        }
        Iterator iterator = socketQueue.iterator();
        while (iterator.hasNext()) {
            Socket socket = (Socket)iterator.next();
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.socketQueue.clear();
        this.connector.shutdown();
    }

    public final Socket openSocket() throws IOException {
        // The port is SWITCH_PORT + 22 in XOR mode and + 1 otherwise, so 5000 gives 5022 or 5001;
        // the address is also stored on the provider.
        if (getConfig().useXorEncoding) {
            this.provider.switchAddress = new InetSocketAddress(getConfig().SWITCH_IP, getConfig().SWITCH_PORT + 22);
        }
        else {
            this.provider.switchAddress = new InetSocketAddress(getConfig().SWITCH_IP, getConfig().SWITCH_PORT + 1);
        }
        Socket socket = new Socket();
        // Connecting times out after 2000 ms, and the exception goes to the connector, which
        // counts the attempt.
        socket.connect(this.provider.switchAddress, 2000);
        if (!socket.getTcpNoDelay()) {
            socket.setTcpNoDelay(true);
        }

        return socket;
    }

    @Override
    public final void onSocketReleased(Socket socket) {
    }


    public final boolean isActive(){
        return this.active;
    }
}
