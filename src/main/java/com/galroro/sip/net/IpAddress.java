package com.galroro.sip.net;

/**
 * An IP address kept as text.
 */
public class IpAddress {

	private final String address;

	public IpAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return address;
	}
}
