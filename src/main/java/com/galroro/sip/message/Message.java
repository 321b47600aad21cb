package com.galroro.sip.message;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A SIP request or response (RFC 3261 section 7): the start line, the headers in their order and
 * the body. Parses what arrives over UDP and builds what is sent; Content-Length is written from
 * the body. remoteAddress and remotePort tell where a received message came from.
 */
public class Message {

	private static final String[][] COMPACT = { { "v", "Via" }, { "f", "From" }, { "t", "To" },
			{ "i", "Call-ID" }, { "m", "Contact" }, { "l", "Content-Length" }, { "c", "Content-Type" } };

	public InetAddress remoteAddress;
	public int remotePort;

	private String firstLine;
	private final List<String[]> headers = new ArrayList<String[]>();
	private String body = "";

	public Message(String firstLine) {
		this.firstLine = firstLine;
	}

	public static Message createRequest(String method, String requestUri) {
		return new Message(method + " " + requestUri + " SIP/2.0");
	}

	/**
	 * Returns null when the bytes are not a SIP message (for example a CRLF keep-alive).
	 */
	public static Message parse(byte[] data, int offset, int length) {
		String text = new String(data, offset, length, StandardCharsets.UTF_8);
		int end = text.indexOf("\r\n\r\n");
		int sep = 4;
		if (end < 0) {
			end = text.indexOf("\n\n");
			sep = 2;
		}
		if (end < 0) {
			end = text.length();
			sep = 0;
		}
		String[] lines = text.substring(0, end).split("\r?\n");
		if (lines.length == 0 || !lines[0].contains("SIP/2.0"))
			return null;
		Message msg = new Message(lines[0].trim());
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon <= 0)
				continue;
			String name = lines[i].substring(0, colon).trim();
			for (String[] c : COMPACT)
				if (c[0].equalsIgnoreCase(name))
					name = c[1];
			msg.headers.add(new String[] { name, lines[i].substring(colon + 1).trim() });
		}
		String rest = text.substring(Math.min(text.length(), end + sep));
		String cl = msg.getHeader("Content-Length");
		if (cl != null) {
			byte[] bytes = rest.getBytes(StandardCharsets.UTF_8);
			int n = Math.min(bytes.length, Integer.parseInt(cl.trim()));
			rest = new String(bytes, 0, n, StandardCharsets.UTF_8);
		}
		msg.body = rest;
		return msg;
	}

	public boolean isRequest() {
		return !firstLine.startsWith("SIP/2.0");
	}

	public String getMethod() {
		return isRequest() ? firstLine.substring(0, firstLine.indexOf(' ')) : getCSeqMethod();
	}

	public String getRequestUri() {
		String[] p = firstLine.split(" ");
		return p[1];
	}

	public void setRequestUri(String uri) {
		firstLine = getMethod() + " " + uri + " SIP/2.0";
	}

	public int getStatusCode() {
		return isRequest() ? 0 : Integer.parseInt(firstLine.split(" ")[1]);
	}

	/** The status line without "SIP/2.0 ", e.g. "200 OK". */
	public String getStatusLine() {
		return firstLine.substring(8);
	}

	public String getHeader(String name) {
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name))
				return h[1];
		return null;
	}

	public List<String> getHeaders(String name) {
		List<String> list = new ArrayList<String>();
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name))
				list.add(h[1]);
		return list;
	}

	/** Replaces the first header of that name, or adds one at the end. */
	public void setHeader(String name, String value) {
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name)) {
				h[1] = value;
				return;
			}
		addHeader(name, value);
	}

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void addHeaderFirst(String name, String value) {
		headers.add(0, new String[] { name, value });
	}

	public void removeFirstHeader(String name) {
		for (int i = 0; i < headers.size(); i++)
			if (headers.get(i)[0].equalsIgnoreCase(name)) {
				headers.remove(i);
				return;
			}
	}

	public String getBody() {
		return body;
	}

	public void setBody(String contentType, String body) {
		setHeader("Content-Type", contentType);
		this.body = body;
	}

	public String getCallId() {
		return getHeader("Call-ID");
	}

	public int getCSeqNumber() {
		return Integer.parseInt(getHeader("CSeq").trim().split("\\s+")[0]);
	}

	public String getCSeqMethod() {
		return getHeader("CSeq").trim().split("\\s+")[1];
	}

	/**
	 * Top Via branch and method; an ACK belongs to the INVITE transaction with the same branch.
	 */
	public String getTransactionId() {
		String method = getCSeqMethod();
		if ("ACK".equals(method))
			method = "INVITE";
		return param(getHeader("Via"), "branch") + " " + method;
	}

	/**
	 * A response to this request: Via, From, Call-ID and CSeq copied, To copied with toTag added
	 * when it has no tag yet.
	 */
	public Message createResponse(int code, String reason, String toTag) {
		Message resp = new Message("SIP/2.0 " + code + " " + reason);
		for (String via : getHeaders("Via"))
			resp.addHeader("Via", via);
		resp.addHeader("From", getHeader("From"));
		String to = getHeader("To");
		if (toTag != null && param(to, "tag") == null)
			to = to + ";tag=" + toTag;
		resp.addHeader("To", to);
		resp.addHeader("Call-ID", getCallId());
		resp.addHeader("CSeq", getHeader("CSeq"));
		return resp;
	}

	/**
	 * The value of ";name=value" in a header value, looked for after the closing '>' when there
	 * is one (so a tag is not taken from inside the URI). "" for a parameter without value, null
	 * when absent.
	 */
	public static String param(String value, String name) {
		if (value == null)
			return null;
		int from = value.lastIndexOf('>') + 1;
		String lower = value.toLowerCase(Locale.US);
		String key = ";" + name.toLowerCase(Locale.US);
		int i = lower.indexOf(key, from);
		while (i >= 0) {
			int j = i + key.length();
			if (j == value.length() || ";,> \t".indexOf(value.charAt(j)) >= 0)
				return "";
			if (value.charAt(j) == '=') {
				int k = j + 1;
				while (k < value.length() && ";,> \t".indexOf(value.charAt(k)) < 0)
					k++;
				return value.substring(j + 1, k);
			}
			i = lower.indexOf(key, j);
		}
		return null;
	}

	/**
	 * The parameters of a Digest challenge or credentials (RFC 2617), quotes removed.
	 */
	public static Map<String, String> authParams(String value) {
		Map<String, String> map = new HashMap<String, String>();
		String s = value.trim();
		if (s.regionMatches(true, 0, "Digest", 0, 6))
			s = s.substring(6);
		int i = 0;
		while (i < s.length()) {
			int eq = s.indexOf('=', i);
			if (eq < 0)
				break;
			String key = s.substring(i, eq).replace(",", "").trim().toLowerCase(Locale.US);
			int j = eq + 1;
			String val;
			if (j < s.length() && s.charAt(j) == '"') {
				int q = s.indexOf('"', j + 1);
				if (q < 0)
					q = s.length();
				val = s.substring(j + 1, q);
				i = q + 1;
			} else {
				int c = s.indexOf(',', j);
				if (c < 0)
					c = s.length();
				val = s.substring(j, c).trim();
				i = c;
			}
			map.put(key, val);
			i++;
		}
		return map;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
		for (String[] h : headers)
			if (!h[0].equalsIgnoreCase("Content-Length"))
				sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
		return sb.append(body).toString();
	}

	public byte[] getBytes() {
		return toString().getBytes(StandardCharsets.UTF_8);
	}
}
