/*
 * Sends SIP signalling over a small rotating pool of TCP connections to the switch.
 * TcpSocketProvider, created in the constructor, opens sockets through connect(false) and puts
 * them in socketQueue. send() peeks the head socket, binds it to the receive thread picked by
 * socketIndex, frames the payload with a configured header and a two-byte length, and writes it.
 * When a positive sendingLimit of counted sends is reached, socketIndex advances and the socket
 * leaves the queue, so the next queued socket becomes the head. No packet is sent while the device
 * is on VPN or WiFi or while useTcpSignalling is off; resume() starts the provider and stop()
 * tears down the threads and sockets.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ExtensionCodec;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

public final class TcpSocketManager implements SocketCallback
{
    /**
     * Also read by TcpSocketProvider, which checks useTcpSignalling before it connects.
     */
    SIPProvider sipProvider = null;
    /**
     * Holds up to tcpThreadCount (3) connected sockets filled by TcpSocketProvider; send() uses
     * only the head, and a full queue blocks the provider's put until a socket is removed.
     */
    ArrayBlockingQueue socketQueue = null;
    /**
     * Receive threads indexed by socketIndex modulo tcpThreadCount; each records in socketId the
     * generation of the socket it was given.
     */
    private ReconnectingRecvThread[] receiveThreads = null;

    /**
     * Capacity 10; in this class entries are only removed by onSocketReleased, and closed and
     * cleared by stop().
     */
    private ArrayBlockingQueue efSocketQueue = null;
    private SIPPingThread[] efRecvThreads = null;
    byte[] buffer = new byte[2000];
    private int tcpThreadCount;
    private int efThreadCount;
    /**
     * Counted sends per socket before rotating; 1 until resume() loads socialPacketSendingLimit
     * from the config.
     */
    private int sendingLimit;
    /**
     * Generation counter: it picks the receive thread and is compared with that thread's socketId
     * to decide whether the thread must be rebound.
     */
    private volatile int socketIndex;
    /**
     * Sends counted on the current socket, only while social bypass is enabled and sendingLimit is
     * positive.
     */
    private volatile int sentCount;
    private TcpSocketProvider connectionProvider;
    private volatile boolean running;

    /**
     * Receive threads start before the provider; the provider starts its own thread but keeps
     * waiting until resume() calls activate().
     */
    public TcpSocketManager(SIPProvider sipProvider)
    {
        this.sipProvider = sipProvider;

        tcpThreadCount = 3;
        efThreadCount = 5;
        sendingLimit = 1;

        socketQueue = new ArrayBlockingQueue(tcpThreadCount);

        receiveThreads = new ReconnectingRecvThread[tcpThreadCount];
        for (int index = 0; index < tcpThreadCount; index++) {
            receiveThreads[index] = new ReconnectingRecvThread(this.sipProvider, "SIPRecvThreadTCP_" + index, this);
            receiveThreads[index].start();
        }

        efSocketQueue = new ArrayBlockingQueue(10);
        efRecvThreads = new SIPPingThread[efThreadCount];
        for (int index = 0; index < this.efThreadCount; index++) {
            efRecvThreads[index] = new SIPPingThread(this.sipProvider, "SIPRecvThreadEF_" + index, this);
            efRecvThreads[index].start();
        }

        this.socketIndex = 0;
        this.sentCount = 0;
        this.connectionProvider = new TcpSocketProvider(this);
        this.running = true;
    }

    public final void send(ByteArray barray) throws IOException
    {
        // Returns without sending when connected over VPN or WiFi; the packet is dropped, not
        // queued.
        if (DialerService.networkConnected && (DialerService.connectionType == DialerService.ConnectionType.VPN ||
            DialerService.connectionType == DialerService.ConnectionType.WIFI) )
        {
            return;
        }
        else
        {
            // Also returns silently when TCP signalling is disabled.
            if (!sipProvider.useTcpSignalling)
            {
                return;
            }
            else
            {
                // peek leaves the socket in the queue, so consecutive sends reuse it until it is
                // rotated out or found closed; gen is read once so the thread index and the stored
                // generation agree.
                Socket socket = (Socket) socketQueue.peek();
                int gen = this.socketIndex;

                if (! DialerService.networkConnected || (DialerService.connectionType != DialerService.ConnectionType.VPN &&
                    DialerService.connectionType != DialerService.ConnectionType.WIFI) )
                {

                    // Example: gen 4 with three threads selects receiveThreads[1].
                    int index = gen % tcpThreadCount;
                    // The thread is rebound when it flags reopenRequired, or when it holds another
                    // generation while the head socket is open; replaceSocket stores gen, so later
                    // sends with the same gen skip this block. Failures are only logged and the
                    // send goes on.
                    if ((receiveThreads[index] != null) && (socket != null) && (
                        (receiveThreads[index].reopenRequired) ||
                        (receiveThreads[index].socketId != gen && socket != null && !socket.isClosed()
                            )))
                    {
                        try
                        {
                            receiveThreads[index].closeSocket();
                            receiveThreads[index].replaceSocket(socket, gen);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                byte[] header = null;

                if (socket != null)
                {
                    // A closed head socket is discarded and the provider woken to refill the
                    // queue; the payload is dropped without an exception.
                    if (socket.isClosed())
                    {
                        socketQueue.remove(socket);

                        connectionProvider.pause();
                        return;
                    }
                    else
                    {
                        try
                        {
                            // Room for the configured header plus the two length bytes.
                            ByteArray hdArr = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);

                            // The extended header is used only when tcpEncodeExtension equals
                            // "102"; an empty or any other value selects the default header.
                            if (SIPProvider.getConfig().tcpEncodeExtension.isEmpty() ||
                                !SIPProvider.getConfig().tcpEncodeExtension.equals("102"))
                            {
                                header = SIPProvider.getDefaultTcpHeader();
                            }
                            else
                            {
                                header = SIPProvider.getExtendedTcpHeader();
                            }

                            // Copies at most getHeaderLength() bytes of the header and fills the
                            // rest with random bytes: for a length of 8 and a 5-byte header, bytes
                            // 0 to 4 are copied and 5 to 7 are random. A length of 0 leaves only
                            // the two length bytes.
                            if (SIPProvider.getConfig().getHeaderLength() > 0)
                            {
                                System.arraycopy(header,
                                    0,
                                    hdArr.arr,
                                    0,
                                    header.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : header.length);
                                for (int i = header.length; i < SIPProvider.getConfig().getHeaderLength(); i++)
                                {
                                    hdArr.arr[i] = (byte) (RandomUtil.nextInt() & 0xff);
                                }
                            }
                            // The payload is encoded in place and barray.length becomes the
                            // encoded size, which is the value the length field below carries.
                            barray.length = ExtensionCodec.encode(barray.arr, barray.offset, barray.length);

                            // Big-endian 16-bit length after the header: 300 bytes gives 0x01 then
                            // 0x2C. Only the low 16 bits are kept, so 65536 would be written as 0.
                            hdArr.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((barray.length >> 8) & 0xff);
                            hdArr.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (barray.length & 0xff);
                            hdArr.length = SIPProvider.getConfig().getHeaderLength() + 2;

                            // Prepending lets header and payload go out in a single write.
                            barray.prepend(hdArr);

                            if ((socket != null) && !socket.isClosed())
                            {
                                socket.getOutputStream().write(barray.arr, barray.offset, barray.length);
                                socket.getOutputStream().flush();
                                // A send is counted only after the write and flush succeed.
                                if(SIPProvider.getConfig().enableSocialBypass == 1 && sendingLimit > 0)
                                    this.sentCount += 1;
                            }
                            else
                            {
                                try
                                {
                                    socketQueue.remove(socket);
                                }
                                catch (Exception e)
                                {

                                }
                                connectionProvider.pause();
                            }
                        }
                        catch (Exception e)
                        {
                            // Any failure removes the queue head, wakes the provider and rethrows
                            // so the caller sees the error; the NoSuchElementException from an
                            // empty queue is swallowed.
                            try
                            {
                                socketQueue.remove();
                            }
                            catch (Exception e1)
                            {
                            }
                            connectionProvider.pause();
                            throw e;
                        }
                    }
                }
                else
                {
                    // No connected socket yet: the provider is woken and the payload dropped.
                    connectionProvider.pause();
                }

                // Rotation: with sendingLimit 1, every counted send resets the count, advances
                // socketIndex and removes the socket, so the next send uses the next queued socket
                // with the next receive thread. The sentCount > 0 test keeps the modulo from
                // running while counting is off.
                if ((this.sentCount > 0) && (this.sentCount % this.sendingLimit == 0))
                {
                    this.sentCount = 0;
                    connectionProvider.pause();
                    socketIndex++;
                    if (socket != null)
                    {
                        socketQueue.remove(socket);
                    }
                }
            }
        }
    }

    /**
     * Resets the generation, reloads the sending limit and empties the queue without closing its
     * sockets, then activates the provider; socketId -1 on every receive thread forces the next
     * send to rebind one.
     */
    public final void resume()
    {
        this.running = false;
        this.socketIndex = 0;
        this.sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;

        socketQueue.clear();

        connectionProvider.activate();

        for (int index=0; index<tcpThreadCount; index++)
        {
            if (receiveThreads[index] != null)
                receiveThreads[index].socketId = -1;
        }
    }

    /**
     * Shuts down in order: receive threads, queued sockets, the EF threads and their queue, then
     * the provider thread. Close failures are logged and do not stop the loops.
     */
    public final void stop()
    {
        this.running = true;

        for (int index=0; index<tcpThreadCount; index++)
        {
            if (receiveThreads[index] != null)
            {
                receiveThreads[index].terminate();
                receiveThreads[index].socketId = -1;
            }
        }

        for (Iterator containers = socketQueue.iterator(); containers.hasNext();) {
            Socket socket = (Socket) containers.next();
            if (socket != null) {
                try {
                    socket.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        socketQueue.clear();

        for (int index=0; index<this.efThreadCount; index++)
        {
            if (this.efRecvThreads[index] != null) {

                this.efRecvThreads[index].terminate();
                this.efRecvThreads[index].generation = -1;
            }
        }

        for (Iterator container = this.efSocketQueue.iterator(); container.hasNext();) {
            Socket socket = (Socket) container.next();
            if (socket != null)
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        this.efSocketQueue.clear();

        this.connectionProvider.shutdown();
    }

    /**
     * The port is chosen first: tcpBase64Port when it is positive and the device is not on VPN or
     * WiFi, otherwise SWITCH_PORT + 22 with XOR encoding, or SWITCH_PORT + 1. Connection attempts
     * time out after 2000 ms and throw IOException.
     */
    public final Socket connect(boolean reply) throws IOException
    {
        Socket socket = null;
        InetSocketAddress switch_Tcp_Address = null;

        if (SIPProvider.getConfig().tcpBase64Port > 0 && (!DialerService.networkConnected || (DialerService.connectionType !=
            DialerService.ConnectionType.VPN && DialerService.connectionType != DialerService.ConnectionType.WIFI)))
        {
            switch_Tcp_Address = new InetSocketAddress(SIPProvider.getConfig ().SWITCH_IP,
                SIPProvider.getConfig ().tcpBase64Port);
        }
        else if (SIPProvider.getConfig ().useXorEncoding)
            switch_Tcp_Address = new InetSocketAddress(SIPProvider.getConfig ().SWITCH_IP,
                SIPProvider.getConfig ().SWITCH_PORT + 22);
        else
            switch_Tcp_Address = new InetSocketAddress(SIPProvider.getConfig ().SWITCH_IP,
                SIPProvider.getConfig ().SWITCH_PORT + 1);

        socket = new Socket();

        // Only non-reply connections record the target as sipProvider.switchAddress; replies use
        // the first configured reply address when one exists.
        if (!reply)
        {
            socket.connect(switch_Tcp_Address, 2000);
            sipProvider.switchAddress = switch_Tcp_Address;
        }
        else if (SIPProvider.getConfig().signallingReplySendingAddress.size() > 0)
        {
            socket.connect(SIPProvider.getConfig().signallingReplySendingAddress.get(0), 2000);
        }
        else
            socket.connect(switch_Tcp_Address, 2000);

        // Disables Nagle's algorithm so small signalling writes go out at once.
        if (!socket.getTcpNoDelay()) {
            socket.setTcpNoDelay(true);
        }

        return socket;
    }

    public final boolean isRunning()
    {
        return running;
    }

    /**
     * SocketCallback hook for the threads given this manager; it drops the socket from
     * efSocketQueue and logs any failure.
     */
    @Override
    public final void onSocketReleased(Socket socket)
    {
        try
        {
            this.efSocketQueue.remove(socket);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }
}
