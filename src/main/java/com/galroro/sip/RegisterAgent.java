package com.galroro.sip;

import com.galroro.sip.address.NameAddress;
import com.galroro.sip.address.SipURL;
import com.galroro.sip.message.Message;
import com.galroro.sip.provider.SipProvider;
import com.galroro.sip.transaction.TransactionClient;
import com.galroro.sip.transaction.TransactionClientListener;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * Registers a user's contact with a registrar (RFC 3261 section 10). Answers a 401 or 407
 * challenge once with Digest credentials (RFC 2617, MD5, qop "auth" when offered) and refreshes
 * the binding before it expires. Results go to the RegisterAgentListener.
 */
public class RegisterAgent implements TransactionClientListener {

	private final SipProvider sip_provider;
	private final NameAddress target;
	private final NameAddress contact;
	private final String username;
	private final String passwd;
	private RegisterAgentListener listener;
	private final String callId = SipProvider.newTag() + "@galroro";
	private final String fromTag = SipProvider.newTag();
	private int cseq = 1;
	private int expires;
	private boolean registered;
	private ScheduledFuture<?> refresh;
	private String authHeader = "Authorization";

	/**
	 * target_url: the address of record "sip:user@domain"; contact_url: where calls reach this
	 * device. The realm comes from the challenge.
	 */
	public RegisterAgent(SipProvider sip_provider, String target_url, String contact_url, String username, String passwd, RegisterAgentListener listener) {
		this.sip_provider = sip_provider;
		this.target = new NameAddress(null, new SipURL(target_url));
		this.contact = new NameAddress(null, new SipURL(contact_url));
		this.username = username;
		this.passwd = passwd;
		this.listener = listener;
	}

	public synchronized boolean isRegistered() {
		return registered;
	}

	/** Registers for expires seconds; 0 removes the binding. */
	public synchronized void register(int expires) {
		this.expires = expires;
		if (refresh != null)
			refresh.cancel(false);
		send(null);
	}

	public void unregister() {
		register(0);
	}

	public synchronized void halt() {
		if (refresh != null)
			refresh.cancel(false);
		listener = null;
	}

	private void send(String authorization) {
		SipURL aor = target.getAddress();
		Message req = Message.createRequest("REGISTER", new SipURL(null, aor.getHost(), aor.getPort()).toString());
		req.addHeader("Via", sip_provider.getVia());
		req.addHeader("Max-Forwards", "70");
		req.addHeader("From", target + ";tag=" + fromTag);
		req.addHeader("To", target.toString());
		req.addHeader("Call-ID", callId);
		req.addHeader("CSeq", (cseq++) + " REGISTER");
		req.addHeader("Contact", contact.toString());
		req.addHeader("Expires", String.valueOf(expires));
		if (authorization != null)
			req.addHeader(authHeader, authorization);
		new TransactionClient(sip_provider, req, this).request();
	}

	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
	}

	public void onTransSuccessResponse(TransactionClient tc, Message resp) {
		RegisterAgentListener l;
		synchronized (this) {
			int granted = expires;
			String c = resp.getHeader("Contact");
			String e = resp.getHeader("Expires");
			if (c != null && Message.param(c, "expires") != null)
				granted = Integer.parseInt(Message.param(c, "expires"));
			else if (e != null)
				granted = Integer.parseInt(e.trim());
			registered = expires > 0;
			if (registered && granted > 0)
				refresh = sip_provider.schedule(new Runnable() {
					public void run() {
						register(expires);
					}
				}, Math.max(granted / 2, granted - 60) * 1000L);
			l = listener;
		}
		if (l != null)
			l.onUaRegistrationSuccess(this, target, contact, resp.getStatusLine());
	}

	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		int code = resp.getStatusCode();
		Message req = tc.getRequestMessage();
		String challenge = resp.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
		if ((code == 401 || code == 407) && challenge != null) {
			Map<String, String> c = Message.authParams(challenge);
			if (req.getHeader("Authorization") == null && req.getHeader("Proxy-Authorization") == null || "true".equalsIgnoreCase(c.get("stale"))) {
				synchronized (this) {
					authHeader = code == 401 ? "Authorization" : "Proxy-Authorization";
					send(authorization(c, "REGISTER", req.getRequestUri(), username, passwd));
				}
				return;
			}
		}
		failed(resp.getStatusLine());
	}

	public void onTransTimeout(TransactionClient tc) {
		failed("Timeout");
	}

	private void failed(String result) {
		RegisterAgentListener l;
		synchronized (this) {
			registered = false;
			l = listener;
		}
		if (l != null)
			l.onUaRegistrationFailure(this, target, contact, result);
	}

	/**
	 * The Digest credentials answering the challenge parameters c (RFC 2617 section 3.2.2).
	 */
	static String authorization(Map<String, String> c, String method, String uri, String user, String passwd) {
		String realm = c.get("realm"), nonce = c.get("nonce"), qop = c.get("qop");
		String ha1 = md5(user + ":" + realm + ":" + passwd);
		String ha2 = md5(method + ":" + uri);
		StringBuilder sb = new StringBuilder("Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
				+ "\", uri=\"" + uri + "\", algorithm=MD5");
		if (qop != null && qop.contains("auth")) {
			String cnonce = SipProvider.newTag();
			sb.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append("\", response=\"")
					.append(md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2)).append('"');
		} else
			sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		if (c.get("opaque") != null)
			sb.append(", opaque=\"").append(c.get("opaque")).append('"');
		return sb.toString();
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
