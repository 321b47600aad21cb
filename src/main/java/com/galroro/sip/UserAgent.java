package com.galroro.sip;

import com.galroro.sip.address.NameAddress;
import com.galroro.sip.address.SipURL;
import com.galroro.sip.message.Message;
import com.galroro.sip.provider.SipProvider;
import com.galroro.sip.transaction.TransactionClient;
import com.galroro.sip.transaction.TransactionClientListener;
import com.galroro.sip.transaction.TransactionServer;
import com.galroro.sip.transaction.TransactionServerListener;

/**
 * One call at a time (RFC 3261): places a call with INVITE and ACK, takes an incoming one with
 * 180 and 200 (486 when busy or declined), ends it with BYE or CANCEL, and holds it with a
 * re-INVITE. The audio is negotiated with an SDP offer and answer (RFC 4566, RFC 3264) over
 * G.711 PCMU (0) and PCMA (8); the chosen payload type and the far end's RTP address are kept in
 * payloadType, remoteRtpHost and remoteRtpPort.
 */
public class UserAgent implements TransactionClientListener, TransactionServerListener {

	public interface Listener {
		void onUaCallIncoming(UserAgent ua, NameAddress caller);
		void onUaCallRinging(UserAgent ua);
		void onUaCallAccepted(UserAgent ua);
		void onUaCallClosed(UserAgent ua, String reason);
	}

	public static final int IDLE = 0, INCOMING = 1, OUTGOING = 2, ACTIVE = 3;

	private final SipProvider provider;
	private final String user;
	private final String domain;
	private final Listener listener;
	private int state = IDLE;
	private String callId, localTag, remoteTag, remoteTarget;
	private NameAddress localAddr, remoteAddr;
	private int cseq, localRtpPort, sdpVersion;
	private Message invite;
	private TransactionServer inviteTs;
	private TransactionClient inviteTc;

	public String remoteRtpHost;
	public int remoteRtpPort;
	public int payloadType = -1;

	/** domain: "host" or "host:port" of the registrar and proxy. */
	public UserAgent(SipProvider provider, String user, String domain, Listener listener) {
		this.provider = provider;
		this.user = user;
		this.domain = domain;
		this.listener = listener;
		for (String method : new String[] { "INVITE", "ACK", "BYE", "CANCEL" })
			new TransactionServer(provider, method, this);
	}

	public synchronized int getState() {
		return state;
	}

	/** Calls target: a user id of the domain, "user@host" or a "sip:" URI. */
	public synchronized boolean call(String target, int rtpPort) {
		if (state != IDLE)
			return false;
		remoteTarget = target.startsWith("sip:") ? target : "sip:" + (target.contains("@") ? target : target + "@" + domain);
		remoteAddr = NameAddress.parse(remoteTarget);
		localAddr = new NameAddress(null, new SipURL("sip:" + user + "@" + domain));
		callId = SipProvider.newTag() + "@" + provider.getViaAddress();
		localTag = SipProvider.newTag();
		remoteTag = null;
		cseq = 0;
		payloadType = -1;
		localRtpPort = rtpPort;
		invite = request("INVITE");
		invite.setBody("application/sdp", sdp("sendrecv"));
		state = OUTGOING;
		inviteTc = new TransactionClient(provider, invite, this);
		inviteTc.request();
		return true;
	}

	/** Answers the ringing incoming call. */
	public synchronized boolean accept(int rtpPort) {
		if (state != INCOMING)
			return false;
		localRtpPort = rtpPort;
		Message ok = invite.createResponse(200, "OK", localTag);
		ok.addHeader("Contact", "<" + provider.getContactUrl(user) + ">");
		ok.setBody("application/sdp", sdp("sendrecv"));
		inviteTs.respondWith(ok);
		state = ACTIVE;
		return true;
	}

	/** Cancels, declines or ends the call, whichever fits its state. */
	public synchronized void hangup() {
		if (state == OUTGOING) {
			Message cancel = Message.createRequest("CANCEL", invite.getRequestUri());
			cancel.addHeader("Via", invite.getHeader("Via"));
			cancel.addHeader("Max-Forwards", "70");
			cancel.addHeader("From", invite.getHeader("From"));
			cancel.addHeader("To", invite.getHeader("To"));
			cancel.addHeader("Call-ID", callId);
			cancel.addHeader("CSeq", invite.getCSeqNumber() + " CANCEL");
			new TransactionClient(provider, cancel, this).request();
		} else if (state == INCOMING) {
			inviteTs.respondWith(invite.createResponse(486, "Busy Here", localTag));
		} else if (state == ACTIVE) {
			new TransactionClient(provider, request("BYE"), this).request();
		}
		state = IDLE;
	}

	/** Puts the active call on hold (sendonly) or takes it off (sendrecv) with a re-INVITE. */
	public synchronized void hold(boolean on) {
		if (state != ACTIVE)
			return;
		Message reinvite = request("INVITE");
		reinvite.setBody("application/sdp", sdp(on ? "sendonly" : "sendrecv"));
		inviteTc = new TransactionClient(provider, reinvite, this);
		inviteTc.request();
	}

	private Message request(String method) {
		Message m = Message.createRequest(method, remoteTarget);
		m.addHeader("Via", provider.getVia());
		m.addHeader("Max-Forwards", "70");
		m.addHeader("From", localAddr + ";tag=" + localTag);
		m.addHeader("To", remoteAddr + (remoteTag != null ? ";tag=" + remoteTag : ""));
		m.addHeader("Call-ID", callId);
		m.addHeader("CSeq", (++cseq) + " " + method);
		m.addHeader("Contact", "<" + provider.getContactUrl(user) + ">");
		return m;
	}

	private String sdp(String direction) {
		String host = provider.getViaAddress();
		String pts = payloadType < 0 ? "0 8" : String.valueOf(payloadType);
		StringBuilder sb = new StringBuilder("v=0\r\no=" + user + " " + (callId.hashCode() & 0x7fffffff) + " " + (++sdpVersion) + " IN IP4 " + host
				+ "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio " + localRtpPort + " RTP/AVP " + pts + "\r\n");
		for (String pt : pts.split(" "))
			sb.append("a=rtpmap:").append(pt).append(pt.equals("0") ? " PCMU/8000\r\n" : " PCMA/8000\r\n");
		return sb.append("a=").append(direction).append("\r\n").toString();
	}

	/**
	 * Reads the far end's audio address and the first payload type it offers of 0 and 8;
	 * returns the direction it asks for, or null when it offers neither codec.
	 */
	private String parseSdp(String body) {
		String direction = "sendrecv", host = null;
		int port = 0, pt = -1;
		for (String line : body.split("\r?\n")) {
			if (line.startsWith("c=IN IP4 "))
				host = line.substring(9).trim();
			else if (line.startsWith("m=audio ")) {
				String[] f = line.trim().split(" ");
				port = Integer.parseInt(f[1]);
				for (int i = 3; i < f.length && pt < 0; i++)
					if (f[i].equals("0") || f[i].equals("8"))
						pt = Integer.parseInt(f[i]);
			} else if (line.startsWith("a=sendonly") || line.startsWith("a=recvonly") || line.startsWith("a=inactive"))
				direction = line.substring(2).trim();
		}
		if (pt < 0 || host == null)
			return null;
		remoteRtpHost = host;
		remoteRtpPort = port;
		payloadType = pt;
		return direction;
	}

	public synchronized void onTransRequest(TransactionServer ts, Message msg) {
		String method = msg.getMethod();
		boolean ours = state != IDLE && msg.getCallId().equals(callId);
		if ("INVITE".equals(method)) {
			if (ours && state == ACTIVE) {
				String direction = parseSdp(msg.getBody());
				Message ok = msg.createResponse(200, "OK", localTag);
				ok.addHeader("Contact", "<" + provider.getContactUrl(user) + ">");
				ok.setBody("application/sdp", sdp("sendonly".equals(direction) ? "recvonly" : "recvonly".equals(direction) ? "sendonly"
						: direction == null ? "sendrecv" : direction));
				ts.respondWith(ok);
			} else if (state != IDLE) {
				ts.respondWith(msg.createResponse(486, "Busy Here", SipProvider.newTag()));
			} else {
				payloadType = -1;
				if (parseSdp(msg.getBody()) == null) {
					ts.respondWith(msg.createResponse(488, "Not Acceptable Here", SipProvider.newTag()));
					return;
				}
				invite = msg;
				inviteTs = ts;
				callId = msg.getCallId();
				localTag = SipProvider.newTag();
				remoteTag = Message.param(msg.getHeader("From"), "tag");
				remoteAddr = NameAddress.parse(msg.getHeader("From"));
				localAddr = NameAddress.parse(msg.getHeader("To"));
				String contact = msg.getHeader("Contact");
				remoteTarget = (contact != null ? NameAddress.parse(contact) : remoteAddr).getAddress().toString();
				cseq = 0;
				state = INCOMING;
				ts.respondWith(msg.createResponse(180, "Ringing", localTag));
				listener.onUaCallIncoming(this, remoteAddr);
			}
		} else if ("BYE".equals(method) || "CANCEL".equals(method)) {
			if (!ours || ("CANCEL".equals(method) && state != INCOMING)) {
				ts.respondWith(msg.createResponse(ours ? 200 : 481, ours ? "OK" : "Call/Transaction Does Not Exist", null));
				return;
			}
			ts.respondWith(msg.createResponse(200, "OK", null));
			if ("CANCEL".equals(method))
				inviteTs.respondWith(invite.createResponse(487, "Request Terminated", localTag));
			state = IDLE;
			listener.onUaCallClosed(this, method);
		}
	}

	public synchronized void onTransProvisionalResponse(TransactionClient tc, Message resp) {
		int code = resp.getStatusCode();
		if (tc == inviteTc && state == OUTGOING && (code == 180 || code == 183))
			listener.onUaCallRinging(this);
	}

	public synchronized void onTransSuccessResponse(TransactionClient tc, Message resp) {
		if (tc != inviteTc)
			return;
		Message req = tc.getRequestMessage();
		remoteTag = Message.param(resp.getHeader("To"), "tag");
		String contact = resp.getHeader("Contact");
		if (contact != null)
			remoteTarget = NameAddress.parse(contact).getAddress().toString();
		Message ack = Message.createRequest("ACK", remoteTarget);
		ack.addHeader("Via", provider.getVia());
		ack.addHeader("Max-Forwards", "70");
		ack.addHeader("From", req.getHeader("From"));
		ack.addHeader("To", resp.getHeader("To"));
		ack.addHeader("Call-ID", callId);
		ack.addHeader("CSeq", req.getCSeqNumber() + " ACK");
		provider.sendRequest(ack);
		if (state == IDLE) {
			// answered after a CANCEL was sent: end it
			new TransactionClient(provider, request("BYE"), this).request();
		} else if (state == OUTGOING) {
			boolean ok = parseSdp(resp.getBody()) != null;
			state = ACTIVE;
			if (ok)
				listener.onUaCallAccepted(this);
			else {
				hangup();
				listener.onUaCallClosed(this, "488 Not Acceptable Here");
			}
		}
	}

	public synchronized void onTransFailureResponse(TransactionClient tc, Message resp) {
		if (tc == inviteTc && state == OUTGOING) {
			state = IDLE;
			listener.onUaCallClosed(this, resp.getStatusLine());
		}
	}

	public synchronized void onTransTimeout(TransactionClient tc) {
		if (tc == inviteTc && state == OUTGOING) {
			state = IDLE;
			listener.onUaCallClosed(this, "Timeout");
		}
	}
}
