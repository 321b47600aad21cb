package com.galroro.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Sends and receives RtpPackets over a SipdroidSocket that the sender and the receiver of a call
 * share; close() leaves that socket open.
 */
public class RtpSocket {

	private final SipdroidSocket socket;
	private InetAddress remoteAddress;
	private int remotePort;

	public RtpSocket(SipdroidSocket socket) {
		this.socket = socket;
	}

	public RtpSocket(SipdroidSocket socket, InetAddress remoteAddress, int remotePort) {
		this.socket = socket;
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
	}

	public SipdroidSocket getDatagramSocket() {
		return socket;
	}

	/** Receives into the packet's buffer and sets its length. */
	public void receive(RtpPacket rtpp) throws IOException {
		DatagramPacket p = new DatagramPacket(rtpp.packet, rtpp.packet.length);
		socket.receive(p);
		rtpp.length = p.getLength();
	}

	public void send(RtpPacket rtpp) throws IOException {
		socket.send(new DatagramPacket(rtpp.packet, rtpp.length, remoteAddress, remotePort));
	}

	public void close() {
		// the shared socket stays open; JAudioLauncher closes it when the call ends
	}
}
