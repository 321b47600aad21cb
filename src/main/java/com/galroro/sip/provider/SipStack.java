package com.galroro.sip.provider;

/**
 * Constants of the SIP stack: the default port and the RFC 3261 timers (T1, T2, 64*T1), in ms.
 */
public class SipStack {
	public static int default_port = 5060;
	public static int default_expires = 3600;
	public static long retransmission_timeout = 500;
	public static long max_retransmission_timeout = 4000;
	public static long transaction_timeout = 32000;
}
