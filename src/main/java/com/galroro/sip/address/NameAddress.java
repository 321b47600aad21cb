package com.galroro.sip.address;

/**
 * A name-addr of a From, To or Contact header: an optional display name and a SIP URI, as in
 * "\"Name\" <sip:1234@host>". Header parameters such as the tag are not part of it.
 */
public class NameAddress {

	private String name;
	private SipURL url;

	public NameAddress(String name, SipURL url) {
		this.name = name;
		this.url = url;
	}

	/**
	 * Parses a header value; parameters after the address (";tag=...") are dropped.
	 */
	public static NameAddress parse(String value) {
		String s = value.trim();
		int lt = s.indexOf('<');
		if (lt < 0) {
			int semi = s.indexOf(';');
			return new NameAddress(null, new SipURL(semi >= 0 ? s.substring(0, semi) : s));
		}
		String name = s.substring(0, lt).trim();
		if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2)
			name = name.substring(1, name.length() - 1);
		return new NameAddress(name.length() > 0 ? name : null, new SipURL(s.substring(lt + 1, s.indexOf('>', lt))));
	}

	public String getDisplayName() {
		return name;
	}

	public SipURL getAddress() {
		return url;
	}

	@Override
	public String toString() {
		return (name != null ? "\"" + name + "\" " : "") + "<" + url + ">";
	}
}
