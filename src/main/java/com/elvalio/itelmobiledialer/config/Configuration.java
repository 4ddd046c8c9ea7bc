package com.elvalio.itelmobiledialer.config;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

// The signalling and billing settings, read from signalling.properties beside this class
public final class Configuration {
	public String SWITCH_IP;
	public int SWITCH_PORT;
	public String transport;
	public ByteArray HEADER;
	public boolean useXorEncoding;
	public String tcpEncodeExtension;
	public int tcpBase64Port;
	public int rtmpPort;
	public int enableSocialBypass;
	public int socialPacketSendingLimit;
	public List<InetSocketAddress> signallingReplySendingAddress;
	public List<InetSocketAddress> alternateSignallingAddress;
	public String operatorCode;
	public String billingUrl;

	/**
	 * Reads every key once: a missing numeric key, HEADER or address list throws here, and a
	 * missing text key leaves its field null.
	 */
	public Configuration() {
		Properties settings = new Properties();
		// The name is relative, so the file is looked up in this class's own package.
		try (InputStream in = Configuration.class.getResourceAsStream("signalling.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("signalling.properties is unreadable", e);
		}
		SWITCH_IP = settings.getProperty("SWITCH_IP");
		SWITCH_PORT = Integer.parseInt(settings.getProperty("SWITCH_PORT"));
		transport = settings.getProperty("transport");
		String hex = settings.getProperty("HEADER");
		// HEADER holds two hex digits per byte, so "0A1B" gives the bytes 0x0A and 0x1B; it needs
		// an even number of digits.
		HEADER = new ByteArray(hex.length() / 2);
		for (int i = 0; i < hex.length(); i += 2) {
			HEADER.appendByte(Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		// An absent or misspelt value reads as false.
		useXorEncoding = Boolean.parseBoolean(settings.getProperty("useXorEncoding"));
		tcpEncodeExtension = settings.getProperty("tcpEncodeExtension");
		tcpBase64Port = Integer.parseInt(settings.getProperty("tcpBase64Port"));
		rtmpPort = Integer.parseInt(settings.getProperty("rtmpPort"));
		enableSocialBypass = Integer.parseInt(settings.getProperty("enableSocialBypass"));
		socialPacketSendingLimit = Integer.parseInt(settings.getProperty("socialPacketSendingLimit"));
		signallingReplySendingAddress = addresses(settings.getProperty("signallingReplySendingAddress"));
		alternateSignallingAddress = addresses(settings.getProperty("alternateSignallingAddress"));
		operatorCode = settings.getProperty("operatorCode");
		billingUrl = settings.getProperty("billingUrl");
	}

	public int getHeaderLength() {
		return HEADER.getLength();
	}

	/**
	 * Takes "host:port" entries split by commas and skips blank ones, so an empty value gives an
	 * empty list.
	 */
	private static List<InetSocketAddress> addresses(String list) {
		List<InetSocketAddress> result = new ArrayList<InetSocketAddress>();
		for (String address : list.split(",")) {
			if (!address.trim().isEmpty()) {
				String[] hostPort = address.trim().split(":");
				result.add(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
			}
		}
		return result;
	}
}
