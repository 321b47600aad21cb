/*
 * Wraps a native socket handle from OSNetworkSystem in a SocketImpl and exposes direct connect,
 * read and send calls on its file descriptor. Callers create the socket, set options, connect
 * (with or without a timeout), then read and send. A successful connect records the peer address
 * and port for getAddr and getPort. SO_TIMEOUT and IP_TOS values are cached in fields and answered
 * from there, while other options go to the native layer. close releases the descriptor and swaps
 * in a fresh one.
 */
package com.galroro.net.impl;

import com.galroro.sip.net.IpAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.UnknownHostException;

public class PlainStreamSocketImpl extends SocketImpl {

	private volatile boolean isNativeConnected;

	private byte[] ipaddress = { 0, 0, 0, 0 };
	private int ttl = 1;
	private OSNetworkSystem netImpl;
	FileDescriptor fd2;
	public boolean streaming = true;
	private InetAddress connectedAddress;
	private int connectedPort = -1;

	public PlainStreamSocketImpl() {
		netImpl = OSNetworkSystem.getOSNetworkSystem();
		fd = new FileDescriptor();
		// fd2 keeps the descriptor created here even after close replaces fd.
		fd2 = fd;
	}

	protected void accept(SocketImpl newSocket) throws IOException {
	}

	protected int available() throws IOException {
		return 0;
	}

	protected void bind(InetAddress addr, int port) throws IOException {
	}

	public void close() {
		// Only a valid descriptor is closed; a close failure is ignored, and the fresh descriptor
		// makes a second close, including the one from finalize, do nothing.
		synchronized (fd) {
			if (fd.valid()) {
				try {
					netImpl.socketClose(fd);
				} catch (IOException e) {
				}
				fd = new FileDescriptor();
			}
		}
	}

	protected void connect(String aHost, int aPort) throws IOException {
	}

	public void connect(SocketAddress aRemoteAddr, int timeout) throws IOException {
	}
	private int trafficClass;

	public void create(boolean streaming) throws IOException {
		netImpl.createSocket(fd, streaming);
	}

	@Override protected void finalize() {
		close();
	}

	protected InputStream getInputStream() throws IOException {
		return null;
	}

	protected OutputStream getOutputStream() throws IOException {
		return null;
	}

	public Object getOption(int optID) throws SocketException {
		// Timeout and traffic class come from the cached fields, not the socket, so they return
		// what setOption last stored, or 0 if it was never called.
		if (optID == SocketOptions.SO_TIMEOUT) {
			return Integer.valueOf(receiveTimeout);
		}
		if (optID == SocketOptions.IP_TOS) {

			return Integer.valueOf(trafficClass);
		}

		return netImpl.getSocketOption(fd, optID);
	}

	protected void listen(int backlog) throws IOException {
	}

	public int receiveTimeout;

	public void setOption(int optID, Object val) throws SocketException {
		// option 4 is mapped to the native option id 10001
		if (optID == SocketOptions.SO_REUSEADDR) {
			optID = 10001;
		}
		// The socket flags are packed into the high 16 bits of the option id: flags 1 with
		// SO_REUSEADDR, which is first remapped to 10001, gives 65536 + 10001 = 75537.
		int flag = netImpl.getSocketFlags();
		try {
			netImpl.setSocketOption(fd, flag << 16 | optID, val);
		} catch (SocketException se) {
			// A native failure is rethrown for every option except IP_TOS, whose value is still
			// cached below so later connects pass it.
			if (optID != SocketOptions.IP_TOS) {
				throw se;
			}
		}
		if (optID == SocketOptions.IP_TOS) {
			trafficClass = ((Integer) val).intValue();
		} else if (optID == SocketOptions.SO_TIMEOUT) {
			receiveTimeout = ((Integer) val).intValue();
		}
	}

	protected void sendUrgentData(int value) throws IOException {
	}

	public void connect(InetAddress inetAddr, int port) throws SocketException, IOException {
		// The cached trafficClass goes to the native connect, so IP_TOS must be set before
		// connecting to take effect.
		netImpl.connect(fd, trafficClass, inetAddr, port);
		checkConnection(inetAddr, port);
	}

	public void connectWithTimeout(InetAddress inetAddr, int port, int timeout) throws SocketException, IOException {
		netImpl.connectStreamWithTimeoutSocket(fd, port, timeout, trafficClass, inetAddr);
		checkConnection(inetAddr, port);
	}


	private void checkConnection(InetAddress inetAddr, int port) throws SocketException {
		try {
			// Rebuilds the peer address from its raw bytes; failure becomes a SocketException
			// carrying the host name, and the port and connected flag are then left unchanged.
			connectedAddress = InetAddress.getByAddress(inetAddr.getAddress());
		} catch (UnknownHostException e) {
			throw new SocketException("K0317 " + inetAddr.getHostName());
		}
		connectedPort = port;
		isNativeConnected = true;
	}

	public int read(byte[] buff) throws IOException {
		// Fills from the start of buff, passing a fixed 60000 as the timeout argument, and returns
		// what receiveStream reports.
		return netImpl.receiveStream(fd, buff, 0, buff.length, 60000);
	}

	public void send(byte[] buffer, int offset, int length) throws IOException {
		netImpl.sendStream(fd, buffer, offset, length);
	}

	public IpAddress getAddr() {
		// Needs a successful connect first, since connectedAddress is only set in checkConnection.
		return new IpAddress(connectedAddress.getHostAddress());
	}

	public int getPort() {
		return connectedPort;
	}

	public int getSocketLocalPort() {
		return netImpl.getSocketLocalPort(fd, false);
	}


	public int setTimeouts(int length, int timeout, int count, int interval) throws IOException {
		return netImpl.setTimeouts(fd, length, timeout, count, interval);
	}
}
