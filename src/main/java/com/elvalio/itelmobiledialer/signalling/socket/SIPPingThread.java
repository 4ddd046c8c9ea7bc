/*
 * Repeatedly opens a TCP connection through the connector, optionally sends a CRLF-separated ping
 * message with the user's name, password, operator code, version and IMEI, then reads one framed
 * reply and passes it to the provider. The send frame is a configured number of header bytes, a
 * two-byte big-endian length, and a body run through ExtensionCodec. Before the body is framed it
 * is padded and encoded in one of two ways, chosen by the configuration. The loop runs while both
 * the provider's and this thread's running flags are set, and the finally block closes the socket
 * at the end of every iteration. Another thread stops it with terminate, which closes the socket,
 * notifies and interrupts so that a blocked wait or read returns.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import static com.elvalio.itelmobiledialer.signalling.SIPProvider.getConfig;
import static com.elvalio.itelmobiledialer.signalling.SIPProvider.getDefaultTcpHeader;
import static com.elvalio.itelmobiledialer.signalling.SIPProvider.getExtendedTcpHeader;

import android.os.Process;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerService.ConnectionType;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ExtensionCodec;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;

public final class SIPPingThread extends Thread {
    /**
     * Supplies a fresh socket through connect(true) at the start of every loop iteration.
     */
    TcpSocketManager connector;
    private SIPProvider provider;

    /**
     * Holds the current iteration's socket, so terminate can close it from another thread and make
     * a blocked read throw.
     */
    Socket socket = null;
    /**
     * Volatile because other threads write these flags while run reads them.
     */
    volatile boolean paused;
    volatile boolean running;
    public int generation = -1;

    /**
     * The thread begins unpaused and running, and the caller must still call start.
     */
    public SIPPingThread(SIPProvider sipProvider, String threadName, TcpSocketManager socketManager) {
        super(threadName);
        this.provider = sipProvider;
        this.connector = socketManager;
        this.paused = false;
        this.running = true;
    }

    /**
     * Clearing running first makes the loop exit once any blocking call returns; closing the
     * socket breaks a pending read, notify wakes a wait, and interrupt covers a wait that has not
     * yet been reached.
     */
    public final void terminate() {
        this.running = false;
        try {
            if ((this.socket != null) && (!this.socket.isClosed())) {
                this.socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            notify();
        }
        this.interrupt();
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Only one 2000-byte buffer is reused for every reply; it is reset at the top of each
        // iteration.
        ByteArray receiveBuffer = new ByteArray(2000);
        while ((this.provider.running) && (this.running)) {
            receiveBuffer.reset();
            try {
                // If the thread is paused, put it to wait
                if (paused || (DialerService.networkConnected && (DialerService.connectionType == ConnectionType.VPN || DialerService.connectionType == ConnectionType.WIFI))) {
                    synchronized (this) {
                        wait();
                    }
                }
                // Connect to the switch
                this.socket = this.connector.connect(true);
                // Set a timeout for receiving data
                this.socket.setSoTimeout(60000);
                // The ping is built and sent only when no signalling reply sending address is
                // configured; otherwise the thread only reads.
                if (SIPProvider.getConfig().signallingReplySendingAddress.size() == 0) {
                    ByteArray scratch = new ByteArray(1000);

                    // Prepare the PING2U packet
                    ByteArray packet = new ByteArray(1400);
                    packet
                            .append("PING2U=")
                            .append(this.provider.userName)
                            .append("\r\n");

                    packet
                            .append("P=")
                            .append(this.provider.password)
                            .append("\r\nO=")
                            .append(this.provider.operatorCode)
                            .append("\r\n")
                            .append("ANDROID")
                            .append("\r\n");


                    packet
                            .append("V=")
                            .append(this.provider.getVersion())
                            .append("\r\n");

                    // The IMEI line is left out when the IMEI is empty.
                    if (!this.provider.imei.isEmpty()) {
                        packet
                                .append("IMEI=")
                                .append(this.provider.imei)
                                .append("\r\n");
                    }
                    // For encoding the packet before sending
                    if (getConfig().useXorEncoding) {
                        // In XOR mode with a nonzero header length H, random tail padding is
                        // added, then H random key bytes are prepended, and the bytes after the
                        // key are XORed with that key.
                        if (getConfig().getHeaderLength() > 0) {
                            // Append random padding
                            int base;
                            // Padding is written straight into the backing array after the
                            // content, at offset + length, so it relies on the 1400-byte capacity.
                            byte bytes[] = packet.arr;
                            base = packet.length + packet.offset;
                            int k = 0;
                            int end = RandomUtil.nextInt() % 100;
                            // Padding is skipped when it would reach 1400 bytes; for example, a
                            // 120-byte packet with end = 40 grows to 160.
                            if (packet.length + end < 1400) {
                                while (k < end) {
                                    bytes[base + k] = ((byte) (RandomUtil.nextInt() & 0xFF));
                                    k++;
                                }
                                packet.length += k;
                            }


                            // Prepend a random key as header and XOR the rest of the packet with it
                            scratch.reset();
                            int count = 0;
                            while (count < getConfig().getHeaderLength()) {
                                scratch.appendByte(RandomUtil.nextInt() % 135 + 1);
                                count++;
                            }


                            // After the prepend, byte i from index H onward is XORed with key byte
                            // i % H, so the key repeats every H bytes; with H = 4, byte 9 uses key
                            // byte 1.
                            packet.prepend(scratch);
                            count = packet.length;
                            byte xored[] = packet.arr;
                            int offset = packet.offset;
                            for (int i = getConfig().getHeaderLength(); i < getConfig().getHeaderLength() + count; i++) {
                                xored[offset + i] = (byte) (xored[offset + i] ^ xored[i % getConfig().getHeaderLength() + offset]);
                            }
                        }

                    } else {
                        // Without XOR, the body goes through SIPProvider.encodePacket and then
                        // gets the configured HEADER in front. When that header is longer than
                        // three bytes, its fourth byte is replaced with a random value from 176 to
                        // 190.
                        if (getConfig().getHeaderLength() > 0) {
                            SIPProvider.encodePacket(packet);
                            packet.prepend(getConfig().HEADER);
                            if (getConfig().HEADER.getLength() > 3) {
                                packet.arr[(3 + packet.offset)] = ((byte) (new Random().nextInt(15) + 176));
                            }
                            // The random tail is added only while the total stays under 2000; for
                            // example, length 300 with k = 50 fills bytes 300 to 349 and sets the
                            // length to 350.
                            int k = RandomUtil.nextInt() % 100;
                            int end = 0;
                            int length = packet.length;
                            byte[] bytes = packet.arr;
                            int offset = packet.offset;
                            if (length + k < 2000) {
                                end = k + length;
                                k = length;
                                while (k < end) {
                                    bytes[k + offset] = ((byte) (RandomUtil.nextInt() & 0xFF));
                                    k++;
                                }

                                packet.length = end;
                            }
                        }
                    }

                    // Now let's build the length header and encode the prepared packet
                    ByteArray lengthHeader = new ByteArray(2 + getConfig().getHeaderLength());
                    byte[] headerPrefix;
                    // The extended prefix is used only when tcpEncodeExtension equals "102"; every
                    // other value, including empty, uses the default prefix.
                    if (!getConfig().tcpEncodeExtension.isEmpty() && getConfig().tcpEncodeExtension.equals("102")) {
                        headerPrefix = getExtendedTcpHeader();
                    } else {
                        headerPrefix = getDefaultTcpHeader();
                    }
                    // The first H bytes come from the prefix, cut to H, and any remaining
                    // positions are random; with H = 6 and a 4-byte prefix, bytes 0 to 3 are the
                    // prefix and bytes 4 and 5 are random.
                    if (getConfig().getHeaderLength() > 0) {
                        int minLength;
                        if (headerPrefix.length > getConfig().getHeaderLength()) {
                            minLength = getConfig().getHeaderLength();
                        } else {
                            minLength = headerPrefix.length;
                        }
                        System.arraycopy(headerPrefix, 0, lengthHeader.arr, 0, minLength);
                        for (minLength = headerPrefix.length; minLength < getConfig().getHeaderLength(); minLength++) {
                            lengthHeader.arr[minLength] = ((byte) (RandomUtil.nextInt() & 0xff));
                        }
                    }


                    // ExtensionCodec.encode rewrites the body in place and returns its new length,
                    // so it has to run before the length bytes are written.
                    packet.length = ExtensionCodec.encode(packet.arr, packet.offset,
                            packet.length);
                    // The length is stored big-endian in 16 bits, so only its low 16 bits survive;
                    // 300 becomes 0x01 0x2C.
                    lengthHeader.arr[getConfig().getHeaderLength()] = ((byte) (packet.length >> 8 & 0xFF));
                    lengthHeader.arr[(1 + getConfig().getHeaderLength())] = ((byte) (packet.length & 0xFF));
                    lengthHeader.length = (2 + getConfig().getHeaderLength());
                    // The wire layout is H header bytes, then two length bytes, then the encoded
                    // body.
                    packet.prepend(lengthHeader);

                    // Now let's send the packet
                    OutputStream os = this.socket.getOutputStream();
                    os.write(packet.arr, packet.offset, packet.length);
                    os.flush();
                }

                // Now lets try to receive the reply from the server
                int bytesRead = 0;
                // Reads H header bytes, looping over short reads and stopping when read returns -1
                // at end of stream; their content is not inspected.
                for (int received = 0; received < getConfig().getHeaderLength(); received += bytesRead) {
                    // Read 'X' byte as header. Here X = # of header bytes
                    bytesRead = this.socket
                            .getInputStream()
                            .read(receiveBuffer.arr, received,
                                    getConfig().getHeaderLength() - received);
                    if (bytesRead >= 0)
                        continue;
                    break;
                }
                // Read the packet's length
                this.socket
                        .getInputStream()
                        .read(receiveBuffer.arr, 0, 2);
                int len = (receiveBuffer.arr[0] & 0xFF) << 8 | receiveBuffer.arr[1] & 0xFF;

                // The buffer is reset so the body lands at the buffer's start.
                receiveBuffer.reset();
                // Read the rest of the packet depending on the packet length value
                bytesRead = 0;
                // Reads exactly len bytes across short reads, stopping early at end of stream; len
                // must fit the 2000-byte buffer.
                for (int received = 0; received < len; received += bytesRead) {
                    bytesRead = this.socket.getInputStream().read(receiveBuffer.arr, received, len - received);
                    if (bytesRead >= 0)
                        continue;
                    break;
                }
                receiveBuffer.length = len;
                // Decode the packet before sending it to the provider class for processing
                receiveBuffer.length = ExtensionCodec.decode(receiveBuffer.arr, receiveBuffer.offset,
                        receiveBuffer.length);

                // decodePacket runs only when H > 0, matching the send side, which uses
                // encodePacket only in that case.
                if (getConfig().getHeaderLength() > 0) {
                    SIPProvider.decodePacket(receiveBuffer);
                }
                this.provider.processPacket(receiveBuffer);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing here means every iteration works on a new connection, whether the
                // exchange succeeded or failed.
                try {
                    if ((this.socket != null) && (!this.socket.isClosed())) {
                        this.socket.close();
                    }
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
        }
    }
}
