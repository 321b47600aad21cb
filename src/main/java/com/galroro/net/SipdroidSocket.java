package com.galroro.net;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The UDP socket of a call's audio, bound to a local port (0: any free one).
 */
public class SipdroidSocket extends DatagramSocket {

	public SipdroidSocket(int port) throws SocketException {
		super(port);
	}
}
