package com.galroro.sip.phone;

/**
 * The call shown to the user: its state, its connection and base, the elapsedRealtime when it
 * became active (0 before).
 */
public class Call {

	public enum State {
		IDLE, INCOMING, DIALING, ACTIVE, HOLDING, DISCONNECTED
	}

	public long base;
	private State state = State.IDLE;
	private Connection conn;

	public void setConn(Connection conn) {
		this.conn = conn;
	}

	public void setState(State state) {
		this.state = state;
	}
}
