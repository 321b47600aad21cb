package com.galroro.sip.address;

/**
 * A SIP URI "sip:user@host:port;params" (RFC 3261 section 19.1). The port is -1 when absent.
 */
public class SipURL {

	private String user;
	private String host;
	private int port = -1;
	private String params = "";

	public SipURL(String user, String host, int port) {
		this.user = user;
		this.host = host;
		this.port = port;
	}

	public SipURL(String url) {
		String s = url.trim();
		if (s.startsWith("<") && s.endsWith(">"))
			s = s.substring(1, s.length() - 1);
		if (s.regionMatches(true, 0, "sip:", 0, 4))
			s = s.substring(4);
		int semi = s.indexOf(';');
		if (semi >= 0) {
			params = s.substring(semi);
			s = s.substring(0, semi);
		}
		int at = s.indexOf('@');
		if (at >= 0) {
			user = s.substring(0, at);
			s = s.substring(at + 1);
		}
		int colon = s.indexOf(':');
		if (colon >= 0) {
			port = Integer.parseInt(s.substring(colon + 1));
			s = s.substring(0, colon);
		}
		host = s;
	}

	public String getUserName() {
		return user;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "sip:" + (user != null ? user + "@" : "") + host + (port > 0 ? ":" + port : "") + params;
	}
}
