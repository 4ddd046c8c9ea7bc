package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.config.Configuration;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.socket.RtmpSocketManager;
import com.elvalio.itelmobiledialer.signalling.socket.SocketManager;
import com.elvalio.itelmobiledialer.signalling.socket.SocketRecvThread;
import com.elvalio.itelmobiledialer.signalling.socket.TcpSocketManager;
import com.elvalio.itelmobiledialer.signalling.socket.TlsRecvThread;
import com.elvalio.itelmobiledialer.signalling.socket.TlsServerSocketManager;
import com.elvalio.itelmobiledialer.signalling.socket.TlsSocketManager;
import com.elvalio.itelmobiledialer.signalling.socket.UdpRecvThread;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.AppInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ExtensionCodec;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Starts the transport that the configuration names and registers the phone with the operator's switch over it
public final class SIPProvider extends Thread {
	/**
	 * Loaded with the class, so if signalling.properties fails to load, SIPProvider cannot be used
	 * at all.
	 */
	private static final Configuration config = new Configuration();
	private static final byte[] tcpHeader = {'G', 'E', 'T', ' ', '/'};
	private static final byte[] extendedTcpHeader = {'P', 'O', 'S', 'T', ' ', '/'};
	/**
	 * Eight sends 500 ms apart give the server about 4 seconds before "No answer from the server".
	 */
	private static final int REGISTER_TRIES = 8;
	private static final int RETRANSMIT_MILLIS = 500;

	public static volatile boolean registered = false;

	public volatile boolean running = false;
	public InetSocketAddress switchAddress;
	public InetSocketAddress rtmpAddress;
	public InetSocketAddress tlsAddress;
	public PseudoTlsSocket tlsSocket;
	public boolean useTcpSignalling = false;
	public String userName;
	public String password;
	public String operatorCode;
	public String imei = "";

	private Context context;
	private DatagramSocket udpSocket;
	private UdpRecvThread udpRecvThread;
	private SocketManager socketManager;
	private TcpSocketManager tcpSocketManager;
	private TlsSocketManager tlsSocketManager;
	private TlsServerSocketManager tlsServerSocketManager;
	private RtmpSocketManager rtmpSocketManager;
	private TlsRecvThread tlsRecvThread;
	private Socket tcpSocket;
	private SocketRecvThread socketRecvThread;

	/**
	 * Call-ID and From tag stay fixed for this provider, so every retry and the authenticated
	 * REGISTER belong to one registration.
	 */
	private String callId = RandomUtil.nextInt() + "@tolklite";
	private String tag = Integer.toHexString(RandomUtil.nextInt());
	/**
	 * Raised once, after the 401 challenge; answers must carry the current value.
	 */
	private int cseq = 1;
	private String realm;
	private String nonce;
	/**
	 * Set once by finish(); after that, later answers are ignored and the retry loop stops.
	 */
	private boolean answered = false;

	public SIPProvider(Context context, String userName, String password) {
		super("SIPProvider");
		this.context = context;
		this.userName = userName;
		this.password = password;
		this.operatorCode = config.operatorCode;
	}

	public static Configuration getConfig() {
		return config;
	}

	public static byte[] getDefaultTcpHeader() {
		return tcpHeader;
	}

	public static byte[] getExtendedTcpHeader() {
		return extendedTcpHeader;
	}

	// The HEADER mode transform: every byte inverted, so that doing it again gives the message back
	public static void encodePacket(ByteArray packet) {
		for (int i = packet.offset; i < packet.offset + packet.length; i++) {
			// This is a one's complement per byte, so 0x41 becomes 0xBE.
			packet.arr[i] = (byte) ~packet.arr[i];
		}
	}

	// Undoes obfuscate() and drops the header length's leading bytes; padding stays behind the message
	public static void decodePacket(ByteArray packet) {
		int headerLength = config.getHeaderLength();
		// XOR is undone before the header is skipped, because it reads the key from the leading
		// bytes.
		if (config.useXorEncoding) {
			xorWithKey(packet);
		}
		packet.offset += headerLength;
		packet.length -= headerLength;
		// Only the message and its padding were inverted, so the header is skipped before
		// inverting.
		if (!config.useXorEncoding) {
			encodePacket(packet);
		}
	}

	// XORs every byte after the leading key with key[i % key length]: doing it again gives the bytes back
	private static void xorWithKey(ByteArray packet) {
		int headerLength = config.getHeaderLength();
		// i counts from the packet's start, so with a 4-byte key, byte 9 is XORed with key byte 1;
		// the key itself never changes.
		for (int i = headerLength; i < packet.length; i++) {
			packet.arr[packet.offset + i] ^= packet.arr[packet.offset + i % headerLength];
		}
	}

	// XOR mode: random non-zero key, the rest XORed with it; else HEADER (byte 3 random) and encodePacket; then padding
	static void obfuscate(ByteArray packet) {
		int headerLength = config.getHeaderLength();
		if (config.useXorEncoding) {
			ByteArray key = new ByteArray(headerLength);
			while (key.length < headerLength) {
				// Every packet gets fresh key bytes.
				key.appendByte(RandomUtil.nextInt() % 135 + 1);
			}
			packet.prepend(key);
			xorWithKey(packet);
		} else {
			// The message is inverted before HEADER goes in front, so the header bytes go out as
			// configured.
			encodePacket(packet);
			packet.prepend(config.HEADER);
			if (headerLength > 3) {
				packet.arr[3] = (byte) (RandomUtil.nextInt() % 15 + 176);
			}
		}
		// Adds up to 99 random padding bytes, cut short at the end of the backing array.
		int end = packet.length + RandomUtil.nextInt() % 100;
		while (packet.length < end && packet.offset + packet.length < packet.arr.length) {
			packet.appendByte(RandomUtil.nextInt());
		}
	}

	public final String getVersion() {
		return AppInfo.versionName;
	}

	@Override
	public final void run() {
		running = true;
		// A failed transport start is only printed; the sends that follow then fail or go nowhere,
		// and the loop ends in the no-answer status.
		try {
			startTransport();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			for (int tries = 0; running && !answered && tries < REGISTER_TRIES; tries++) {
				sendRegister();
				try {
					// wait releases the lock, so processPacket can answer and finish() can wake
					// this loop early; tries are not reset after the challenge.
					wait(RETRANSMIT_MILLIS);
				} catch (InterruptedException e) {
					// shutdown() interrupts here and leaves the status untouched.
					return;
				}
			}
			if (running && !answered) {
				finish(false, "No answer from the server");
			}
		}
	}

	private void startTransport() throws IOException {
		String transport = config.transport;
		if (transport.equals("tcp") && config.enableSocialBypass == 1) {
			useTcpSignalling = true;
			tcpSocketManager = new TcpSocketManager(this);
			tcpSocketManager.resume();
		} else if (transport.equals("tcp")) {
			socketManager = new SocketManager(this);
			socketManager.resume();
		} else if (transport.equals("tls")) {
			tlsSocketManager = new TlsSocketManager(this);
			tlsSocketManager.resume();
		} else if (transport.equals("tls2")) {
			tlsServerSocketManager = new TlsServerSocketManager(this);
			tlsServerSocketManager.resume();
		} else if (transport.equals("rtmp")) {
			rtmpSocketManager = new RtmpSocketManager(this);
			rtmpSocketManager.resume();
		} else if (transport.equals("tlssocket")) {
			tlsAddress = tcpAddress();
			tlsSocket = new PseudoTlsSocket();
			tlsSocket.connect(tlsAddress, 2000);
			tlsRecvThread = new TlsRecvThread(this, "SIPRecvThreadTLSSocket", tlsSocket);
			tlsRecvThread.start();
		} else if (transport.equals("tcpsocket")) {
			switchAddress = tcpAddress();
			tcpSocket = new Socket();
			tcpSocket.connect(switchAddress, 2000);
			tcpSocket.setTcpNoDelay(true);
			socketRecvThread = new SocketRecvThread(this, "SIPRecvThreadSocket", tcpSocket);
			socketRecvThread.start();
		} else {
			switchAddress = new InetSocketAddress(config.SWITCH_IP, config.SWITCH_PORT);
			udpSocket = new DatagramSocket();
			udpRecvThread = new UdpRecvThread(this, "SIPRecvThreadUDP", udpSocket, !config.alternateSignallingAddress.isEmpty());
			udpRecvThread.start();
		}
	}

	private static InetSocketAddress tcpAddress() {
		// Stream transports use a port beside the UDP one: with SWITCH_PORT 5060 that is 5061, or
		// 5082 in XOR mode.
		return new InetSocketAddress(config.SWITCH_IP, config.SWITCH_PORT + (config.useXorEncoding ? 22 : 1));
	}

	/**
	 * Called from run() and from processPacket(), both holding the lock, so nonce and cseq are
	 * read consistently.
	 */
	private synchronized void sendRegister() {
		String uri = "sip:" + config.SWITCH_IP;
		String address = "<sip:" + userName + "@" + config.SWITCH_IP + ">";
		String authorization = "";
		// The first REGISTER goes without credentials; the digest is added only after a 401
		// supplies realm and nonce.
		if (nonce != null) {
			// Digest without qop is md5(HA1 ":" nonce ":" HA2), where HA1 comes from user, realm
			// and password and HA2 from method and uri.
			String response = md5(md5(userName + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
			authorization = "Authorization: Digest username=\"" + userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce
					+ "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5\r\n";
		}
		// The branch changes with cseq, so a retransmission repeats its branch and the
		// authenticated request gets a new one.
		ByteArray packet = new ByteArray(2000).append("REGISTER " + uri + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/" + (udpSocket != null ? "UDP" : "TCP") + " 0.0.0.0;branch=z9hG4bK" + tag + cseq + "\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "From: " + address + ";tag=" + tag + "\r\n"
				+ "To: " + address + "\r\n"
				+ "Call-ID: " + callId + "\r\n"
				+ "CSeq: " + cseq + " REGISTER\r\n"
				+ "Contact: <sip:" + userName + "@0.0.0.0>\r\n"
				+ authorization
				+ "Expires: 3600\r\n"
				+ "User-Agent: Tolk Lite " + getVersion() + "\r\n"
				+ "Content-Length: 0\r\n\r\n");
		try {
			send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void send(ByteArray packet) throws IOException {
		// With no HEADER configured, packets go out plain.
		if (config.getHeaderLength() > 0) {
			obfuscate(packet);
		}
		if (tcpSocketManager != null) {
			tcpSocketManager.send(packet);
		} else if (socketManager != null) {
			packet.length = ExtensionCodec.encode(packet.arr, packet.offset, packet.length);
			socketManager.send(packet);
		} else if (tlsSocketManager != null) {
			tlsSocketManager.send(packet);
		} else if (tlsServerSocketManager != null) {
			tlsServerSocketManager.send(packet);
		} else if (rtmpSocketManager != null) {
			rtmpSocketManager.send(packet);
		} else if (tlsSocket != null) {
			tlsSocket.sendApplicationData(packet.arr, packet.offset, packet.length);
		} else if (tcpSocket != null) {
			writeTcpFrame(packet);
		} else if (udpSocket != null) {
			udpSocket.send(new DatagramPacket(packet.arr, packet.offset, packet.length, switchAddress));
		}
	}

	// The frame SocketManager writes: header-length prefix bytes, 2-byte big-endian length, payload
	private void writeTcpFrame(ByteArray packet) throws IOException {
		// Extension "102" selects the POST prefix; prefix bytes beyond the header length are
		// dropped, and missing ones are random.
		byte[] prefix = config.tcpEncodeExtension.equals("102") ? extendedTcpHeader : tcpHeader;
		ByteArray frame = new ByteArray(config.getHeaderLength() + 2);
		for (int i = 0; i < config.getHeaderLength(); i++) {
			frame.appendByte(i < prefix.length ? prefix[i] : RandomUtil.nextInt());
		}
		frame.appendByte(packet.length >> 8);
		frame.appendByte(packet.length);
		packet.prepend(frame);
		OutputStream out = tcpSocket.getOutputStream();
		out.write(packet.arr, packet.offset, packet.length);
		out.flush();
	}

	public final void processDatagram(ByteArray data, InetSocketAddress from) {
		processSignallingData(data.arr, data.length);
	}

	public final void processSignallingData(byte[] data, int length) {
		ByteArray packet = new ByteArray(0);
		packet.arr = data;
		packet.length = length;
		if (config.getHeaderLength() > 0) {
			decodePacket(packet);
		}
		processPacket(packet);
	}

	// Takes a decoded packet: answers to this registration end it, or ask for it again with the digest
	public final void processPacket(ByteArray data) {
		String message = data.toString();
		int headersEnd = message.indexOf("\r\n\r\n");
		// A status line "SIP/2.0 401 Unauthorized" gives 401 from characters 8 to 10; anything
		// without complete headers is dropped.
		if (!message.startsWith("SIP/2.0 ") || headersEnd < 0) {
			return;
		}
		String headers = message.substring(0, headersEnd);
		int status = Integer.parseInt(headers.substring(8, 11));
		synchronized (this) {
			// Provisional answers, answers after the end, and answers to another Call-ID or an
			// older CSeq are ignored.
			if (answered || status < 200 || !header(headers, "Call-ID").equals(callId)
					|| !header(headers, "CSeq").equals(cseq + " REGISTER")) {
				return;
			}
			// Only one challenge is answered; a second 401 ends the registration as failed.
			if (status == 401 && nonce == null) {
				String challenge = header(headers, "WWW-Authenticate");
				realm = parameter(challenge, "realm");
				nonce = parameter(challenge, "nonce");
				cseq++;
				sendRegister();
				return;
			}
			// A failed answer reads, for example, "Registration failed: 403 Forbidden".
			finish(status == 200, status == 200 ? "Registered" : "Registration failed: " + headers.substring(8, headers.indexOf("\r\n")));
		}
	}

	private synchronized void finish(boolean success, String status) {
		registered = success;
		ITelMobileDialerGUI.statusText = status;
		answered = true;
		notifyAll();
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter"));
	}

	private static String header(String headers, String name) {
		// Searching with the leading CRLF skips the status line and matches whole names only; a
		// missing header gives "", which never matches Call-ID or CSeq.
		int start = headers.indexOf("\r\n" + name + ": ");
		if (start < 0) {
			return "";
		}
		// Skips the CRLF, the name and ": ".
		start += name.length() + 4;
		int end = headers.indexOf("\r\n", start);
		return headers.substring(start, end < 0 ? headers.length() : end);
	}

	private static String parameter(String header, String name) {
		// The value must be quoted, so realm="x" gives x.
		int start = header.indexOf(name + "=\"") + name.length() + 2;
		return header.substring(start, header.indexOf('"', start));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
			// %032x keeps leading zeros, so the digest is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public final void shutdown() {
		running = false;
		// Cleared first, so screens stop showing registered as soon as this provider stops.
		registered = false;
		if (udpRecvThread != null) {
			udpRecvThread.shutdown();
		}
		if (socketManager != null) {
			socketManager.pause();
		}
		if (tcpSocketManager != null) {
			tcpSocketManager.stop();
		}
		if (tlsSocketManager != null) {
			tlsSocketManager.stop();
		}
		if (tlsServerSocketManager != null) {
			tlsServerSocketManager.stop();
		}
		if (rtmpSocketManager != null) {
			rtmpSocketManager.suspend();
		}
		if (tlsRecvThread != null) {
			tlsRecvThread.shutdown();
		}
		if (socketRecvThread != null) {
			socketRecvThread.shutdown();
		}
		// Wakes run() out of its wait.
		interrupt();
	}
}
