package sip;

import com.galroro.sip.address.NameAddress;
import com.galroro.sip.address.SipURL;
import com.galroro.sip.message.Message;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for the SIP server the app registers with and calls through, which cannot be had.
 * Over UDP it is a registrar (REGISTER with Digest authentication, RFC 2617 MD5, against
 * passwordOfUser(userId)), a stateless proxy (RFC 3261 section 16.11) that forwards INVITE, ACK,
 * BYE and CANCEL to the contact a user registered and the responses back along the Via headers,
 * and the echo extension 601: it answers an INVITE with SDP and sends every RTP packet it gets
 * back to where it came from.
 */
public class SipServer {

	private static final String REALM = "galroro";
	private static final String ECHO = "601";
	private static final String BRANCH = "z9hG4bKsrv";

	private final int port;
	private final Function<String, String> passwordOfUser;
	private final String nonce = Long.toHexString(new SecureRandom().nextLong());
	private final Map<String, SipURL> contacts = new ConcurrentHashMap<String, SipURL>();
	private final Map<String, Long> expiry = new ConcurrentHashMap<String, Long>();
	private final Map<String, DatagramSocket> echoes = new ConcurrentHashMap<String, DatagramSocket>();
	private DatagramSocket socket;

	public SipServer(int port, Function<String, String> passwordOfUser) {
		this.port = port;
		this.passwordOfUser = passwordOfUser;
	}

	public SipServer start() {
		try {
			socket = new DatagramSocket(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Thread t = new Thread("SipServer") {
			@Override
			public void run() {
				byte[] buf = new byte[65535];
				while (!socket.isClosed()) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(p);
						Message m = Message.parse(p.getData(), 0, p.getLength());
						if (m != null)
							handle(m, p.getAddress(), p.getPort());
					} catch (IOException | RuntimeException e) {
						// closed, or a malformed message: dropped
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		socket.close();
		for (DatagramSocket s : echoes.values())
			s.close();
	}

	private void handle(Message m, InetAddress from, int fromPort) throws IOException {
		if (!m.isRequest()) {
			String top = m.getHeader("Via");
			if (!Message.param(top, "branch").startsWith(BRANCH))
				return;
			m.removeFirstHeader("Via");
			String via = m.getHeader("Via");
			String[] sentBy = via.trim().split("\\s+")[1].split(";")[0].split(":");
			String host = Message.param(via, "received"), rport = Message.param(via, "rport");
			send(m, InetAddress.getByName(host != null ? host : sentBy[0]),
					rport != null && !rport.isEmpty() ? Integer.parseInt(rport) : sentBy.length > 1 ? Integer.parseInt(sentBy[1]) : 5060);
			return;
		}
		String via = m.getHeader("Via").replaceAll(";rport(=\\d*)?|;received=[^;]*", "");
		m.setHeader("Via", via + ";received=" + from.getHostAddress() + ";rport=" + fromPort);
		SipURL ruri = new SipURL(m.getRequestUri());
		String method = m.getMethod();
		if ("REGISTER".equals(method)) {
			register(m, from, fromPort);
		} else if (ECHO.equals(ruri.getUserName())) {
			echo(m, ruri, from, fromPort);
		} else {
			SipURL contact = contacts.get(String.valueOf(ruri.getUserName()));
			if (contact == null || expiry.get(ruri.getUserName()) < System.currentTimeMillis()) {
				if (!"ACK".equals(method))
					send(m.createResponse(404, "Not Found", tag()), from, fromPort);
				return;
			}
			int hops = m.getHeader("Max-Forwards") == null ? 70 : Integer.parseInt(m.getHeader("Max-Forwards").trim());
			if (hops <= 0) {
				if (!"ACK".equals(method))
					send(m.createResponse(483, "Too Many Hops", tag()), from, fromPort);
				return;
			}
			m.setHeader("Max-Forwards", String.valueOf(hops - 1));
			m.setRequestUri(contact.toString());
			m.addHeaderFirst("Via", "SIP/2.0/UDP " + ruri.getHost() + ":" + getPort() + ";branch=" + BRANCH
					+ md5(Message.param(via, "branch")).substring(0, 16));
			send(m, InetAddress.getByName(contact.getHost()), contact.getPort() > 0 ? contact.getPort() : 5060);
		}
	}

	private void register(Message m, InetAddress from, int fromPort) throws IOException {
		String user = NameAddress.parse(m.getHeader("To")).getAddress().getUserName();
		String auth = m.getHeader("Authorization");
		if (auth == null) {
			Message r = m.createResponse(401, "Unauthorized", tag());
			r.addHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5, qop=\"auth\"");
			send(r, from, fromPort);
			return;
		}
		Map<String, String> a = Message.authParams(auth);
		String password = user == null ? null : passwordOfUser.apply(user);
		String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5("REGISTER:" + a.get("uri"));
		String expected = a.get("qop") != null ? md5(ha1 + ":" + nonce + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + a.get("qop") + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + ha2);
		if (password == null || !user.equals(a.get("username")) || !nonce.equals(a.get("nonce")) || !expected.equals(a.get("response"))) {
			send(m.createResponse(403, "Forbidden", tag()), from, fromPort);
			return;
		}
		String c = m.getHeader("Contact");
		String e = Message.param(c, "expires") != null ? Message.param(c, "expires") : m.getHeader("Expires");
		int expires = e != null ? Integer.parseInt(e.trim()) : 3600;
		Message r = m.createResponse(200, "OK", tag());
		if (expires == 0 || c == null) {
			contacts.remove(user);
		} else {
			SipURL url = NameAddress.parse(c).getAddress();
			contacts.put(user, url);
			expiry.put(user, System.currentTimeMillis() + expires * 1000L);
			r.addHeader("Contact", "<" + url + ">;expires=" + expires);
		}
		send(r, from, fromPort);
	}

	private void echo(Message m, SipURL ruri, InetAddress from, int fromPort) throws IOException {
		String method = m.getMethod(), callId = m.getCallId();
		if ("ACK".equals(method))
			return;
		if (!"INVITE".equals(method)) {
			DatagramSocket s = "BYE".equals(method) ? echoes.remove(callId) : null;
			if (s != null)
				s.close();
			send(m.createResponse(200, "OK", tag()), from, fromPort);
			return;
		}
		int pt = -1;
		for (String line : m.getBody().split("\r?\n"))
			if (line.startsWith("m=audio ")) {
				String[] f = line.trim().split(" ");
				for (int i = 3; i < f.length && pt < 0; i++)
					if (f[i].equals("0") || f[i].equals("8"))
						pt = Integer.parseInt(f[i]);
			}
		if (pt < 0) {
			send(m.createResponse(488, "Not Acceptable Here", tag()), from, fromPort);
			return;
		}
		DatagramSocket rtp = echoes.get(callId);
		if (rtp == null) {
			final DatagramSocket s = rtp = new DatagramSocket(0);
			s.setSoTimeout(60000);
			echoes.put(callId, s);
			Thread t = new Thread("SipServer echo") {
				@Override
				public void run() {
					byte[] buf = new byte[2048];
					try {
						while (true) {
							DatagramPacket p = new DatagramPacket(buf, buf.length);
							s.receive(p);
							s.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
						}
					} catch (IOException e) {
						s.close();
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
		String tag = Message.param(m.getHeader("To"), "tag") != null ? null : Integer.toHexString(callId.hashCode());
		String host = InetAddress.getByName(ruri.getHost()).getHostAddress();
		send(m.createResponse(180, "Ringing", tag), from, fromPort);
		Message ok = m.createResponse(200, "OK", tag);
		ok.addHeader("Contact", "<sip:" + ECHO + "@" + host + ":" + getPort() + ">");
		ok.setBody("application/sdp", "v=0\r\no=" + ECHO + " 1 1 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio "
				+ rtp.getLocalPort() + " RTP/AVP " + pt + "\r\na=rtpmap:" + pt + (pt == 0 ? " PCMU" : " PCMA") + "/8000\r\na=sendrecv\r\n");
		send(ok, from, fromPort);
	}

	private void send(Message m, InetAddress address, int port) throws IOException {
		byte[] b = m.getBytes();
		socket.send(new DatagramPacket(b, b.length, address, port));
	}

	private static String tag() {
		return Long.toHexString(System.nanoTime());
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
