package com.galroro.sip.phone;

/**
 * The far end of a Call: its address (the user id) and name, its direction, and date, the
 * wall-clock time the call started (0 once it ended).
 */
public class Connection {

	public long date;
	private Call call;
	private Object userData;
	private String address;
	private String name;
	private boolean incoming;

	public void setCall(Call call) {
		this.call = call;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public void setAddress(String address, String name) {
		this.address = address;
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}
}
