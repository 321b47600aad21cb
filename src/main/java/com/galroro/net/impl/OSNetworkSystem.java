package com.galroro.net.impl;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The stream socket operations of PlainStreamSocketImpl, done with a java.net.Socket kept for
 * each FileDescriptor the caller hands in.
 */
public class OSNetworkSystem {

	private static final OSNetworkSystem instance = new OSNetworkSystem();
	private final Map<FileDescriptor, Socket> sockets = new IdentityHashMap<FileDescriptor, Socket>();

	public static OSNetworkSystem getOSNetworkSystem() {
		return instance;
	}

	private synchronized Socket socket(FileDescriptor fd) throws SocketException {
		Socket s = sockets.get(fd);
		if (s == null)
			throw new SocketException("Socket is closed");
		return s;
	}

	public synchronized void createSocket(FileDescriptor fd, boolean streaming) throws IOException {
		if (!streaming)
			throw new SocketException("only stream sockets");
		sockets.put(fd, new Socket());
	}

	public void socketClose(FileDescriptor fd) throws IOException {
		Socket s;
		synchronized (this) {
			s = sockets.remove(fd);
		}
		if (s != null)
			s.close();
	}

	public int getSocketFlags() {
		return 0;
	}

	public Object getSocketOption(FileDescriptor fd, int optID) throws SocketException {
		Socket s = socket(fd);
		switch (optID & 0xffff) {
		case SocketOptions.TCP_NODELAY:
			return Boolean.valueOf(s.getTcpNoDelay());
		case SocketOptions.SO_KEEPALIVE:
			return Boolean.valueOf(s.getKeepAlive());
		case SocketOptions.SO_REUSEADDR:
		case 10001:
			return Boolean.valueOf(s.getReuseAddress());
		case SocketOptions.SO_RCVBUF:
			return Integer.valueOf(s.getReceiveBufferSize());
		case SocketOptions.SO_SNDBUF:
			return Integer.valueOf(s.getSendBufferSize());
		case SocketOptions.SO_LINGER:
			return Integer.valueOf(s.getSoLinger());
		default:
			throw new SocketException("unsupported option " + optID);
		}
	}

	/** optID carries the socket flags in its high 16 bits and the option in the low 16. */
	public void setSocketOption(FileDescriptor fd, int optID, Object val) throws SocketException {
		Socket s = socket(fd);
		switch (optID & 0xffff) {
		case SocketOptions.TCP_NODELAY:
			s.setTcpNoDelay((Boolean) val);
			break;
		case SocketOptions.SO_KEEPALIVE:
			s.setKeepAlive((Boolean) val);
			break;
		case SocketOptions.SO_REUSEADDR:
		case 10001:
			s.setReuseAddress((Boolean) val);
			break;
		case SocketOptions.SO_RCVBUF:
			s.setReceiveBufferSize((Integer) val);
			break;
		case SocketOptions.SO_SNDBUF:
			s.setSendBufferSize((Integer) val);
			break;
		case SocketOptions.SO_TIMEOUT:
			s.setSoTimeout((Integer) val);
			break;
		case SocketOptions.IP_TOS:
			s.setTrafficClass((Integer) val);
			break;
		default:
			throw new SocketException("unsupported option " + optID);
		}
	}

	public void connect(FileDescriptor fd, int trafficClass, InetAddress inetAddress, int port) throws IOException {
		connectStreamWithTimeoutSocket(fd, port, 0, trafficClass, inetAddress);
	}

	public void connectStreamWithTimeoutSocket(FileDescriptor fd, int port, int timeout, int trafficClass, InetAddress inetAddress) throws IOException {
		Socket s = socket(fd);
		s.setTrafficClass(trafficClass);
		s.connect(new InetSocketAddress(inetAddress, port), timeout);
	}

	/** Returns the bytes read, -1 at the end of the stream, 0 when the timeout passed. */
	public int receiveStream(FileDescriptor fd, byte[] data, int offset, int count, int timeout) throws IOException {
		Socket s = socket(fd);
		s.setSoTimeout(timeout);
		try {
			return s.getInputStream().read(data, offset, count);
		} catch (SocketTimeoutException e) {
			return 0;
		}
	}

	public int sendStream(FileDescriptor fd, byte[] data, int offset, int count) throws IOException {
		socket(fd).getOutputStream().write(data, offset, count);
		return count;
	}

	public int getSocketLocalPort(FileDescriptor fd, boolean preferIPv6Addresses) {
		try {
			return socket(fd).getLocalPort();
		} catch (SocketException e) {
			return -1;
		}
	}

	/**
	 * Sets the read timeout and TCP keep-alive (count and interval are left to the system);
	 * returns 0.
	 */
	public int setTimeouts(FileDescriptor fd, int length, int timeout, int count, int interval) throws IOException {
		Socket s = socket(fd);
		s.setSoTimeout(timeout);
		s.setKeepAlive(count > 0);
		return 0;
	}
}
