package com.galroro.sip.provider;

import com.galroro.sip.address.SipURL;
import com.galroro.sip.message.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * SIP over UDP: one socket, a receive thread and a timer thread. A received message goes to the
 * listener added under its transaction id (Via branch and method), and a request that starts a
 * new transaction to the listener added under its method. Requests go to the outbound proxy when
 * one is set, responses back to where their request came from.
 */
public class SipProvider {

	public interface Listener {
		void onReceivedMessage(SipProvider sip_provider, Message msg);
	}

	private static final SecureRandom random = new SecureRandom();

	private final DatagramSocket socket;
	private final Map<String, Listener> listeners = new ConcurrentHashMap<String, Listener>();
	private final ScheduledExecutorService timer;
	private InetAddress proxyAddress;
	private int proxyPort;
	private final String fixedViaAddress;
	private String viaAddress;

	/**
	 * viaAddress null: the local address on the way to the outbound proxy. port 0: any free port.
	 */
	public SipProvider(String viaAddress, int port) throws SocketException {
		fixedViaAddress = this.viaAddress = viaAddress;
		socket = new DatagramSocket(port);
		timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "SipProvider timer");
				t.setDaemon(true);
				return t;
			}
		});
		Thread receiver = new Thread("SipProvider " + socket.getLocalPort()) {
			@Override
			public void run() {
				receive();
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	private void receive() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				Message msg = Message.parse(packet.getData(), packet.getOffset(), packet.getLength());
				if (msg == null)
					continue;
				msg.remoteAddress = packet.getAddress();
				msg.remotePort = packet.getPort();
				Listener l = listeners.get(msg.getTransactionId());
				if (l == null && msg.isRequest())
					l = listeners.get(msg.getMethod());
				if (l != null)
					l.onReceivedMessage(this, msg);
			} catch (IOException e) {
				// closed, or one bad datagram
			} catch (RuntimeException e) {
				// a malformed message is dropped
			}
		}
	}

	public void setOutboundProxy(String host, int port) throws UnknownHostException {
		proxyAddress = InetAddress.getByName(host);
		proxyPort = port;
	}

	public synchronized String getViaAddress() {
		if (viaAddress == null) {
			viaAddress = "127.0.0.1";
			if (proxyAddress != null)
				try {
					DatagramSocket s = new DatagramSocket();
					s.connect(proxyAddress, proxyPort);
					if (!s.getLocalAddress().isAnyLocalAddress())
						viaAddress = s.getLocalAddress().getHostAddress();
					s.close();
				} catch (IOException e) {
				}
		}
		return viaAddress;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public String getVia() {
		return "SIP/2.0/UDP " + getViaAddress() + ":" + getPort() + ";branch=" + newBranch() + ";rport";
	}

	public String getContactUrl(String user) {
		return new SipURL(user, getViaAddress(), getPort()).toString();
	}

	public void addListener(String id, Listener l) {
		listeners.put(id, l);
	}

	public void removeListener(String id) {
		listeners.remove(id);
	}

	public ScheduledFuture<?> schedule(Runnable r, long delayMs) {
		return timer.schedule(r, delayMs, TimeUnit.MILLISECONDS);
	}

	public void sendMessage(Message msg, InetAddress address, int port) {
		byte[] data = msg.getBytes();
		try {
			socket.send(new DatagramPacket(data, data.length, address, port));
		} catch (IOException e) {
			// UDP gives no delivery guarantee; the transaction retransmits or times out
		}
	}

	public void sendRequest(Message msg) {
		if (proxyAddress != null) {
			sendMessage(msg, proxyAddress, proxyPort);
			return;
		}
		SipURL url = new SipURL(msg.getRequestUri());
		try {
			sendMessage(msg, InetAddress.getByName(url.getHost()), url.getPort() > 0 ? url.getPort() : SipStack.default_port);
		} catch (UnknownHostException e) {
		}
	}

	public void sendResponse(Message resp, Message request) {
		sendMessage(resp, request.remoteAddress, request.remotePort);
	}

	public void keepAlive() {
		if (proxyAddress != null) {
			try {
				socket.send(new DatagramPacket(new byte[] { 13, 10, 13, 10 }, 4, proxyAddress, proxyPort));
			} catch (IOException e) {
			}
		}
	}

	public static String newBranch() {
		return "z9hG4bK" + newTag();
	}

	public static String newTag() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * UDP keeps no connections: forgets the local address learned on the old network, so the next
	 * message uses the address of the current one.
	 */
	public synchronized void haltConnections() {
		viaAddress = fixedViaAddress;
	}

	public void halt() {
		socket.close();
		timer.shutdownNow();
	}
}
