package com.galroro.net;

/**
 * An RTP packet in a byte buffer (RFC 3550 section 5.1): a 12-byte fixed header (version 2, no
 * CSRC) followed by the payload. length is the whole packet.
 */
public class RtpPacket {

	byte[] packet;
	int length;

	public RtpPacket(byte[] buffer, int length) {
		packet = buffer;
		this.length = length;
	}

	public byte[] getPacket() {
		return packet;
	}

	public int getPayloadLength() {
		return length >= 12 ? length - 12 : 0;
	}

	public void setPayloadLength(int n) {
		length = 12 + n;
	}

	public int getPayloadType() {
		return packet[1] & 0x7f;
	}

	public int getSequenceNumber() {
		return ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
	}

	/** Unsigned 32 bits. */
	public long getTimestamp() {
		return ((long) (packet[4] & 0xff) << 24) | ((packet[5] & 0xff) << 16) | ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
	}

	/** Writes the fixed header: version 2, marker off. */
	public void setHeader(int payloadType, int seqn, long timestamp, long ssrc) {
		packet[0] = (byte) 0x80;
		packet[1] = (byte) (payloadType & 0x7f);
		put(2, seqn, 2);
		put(4, timestamp, 4);
		put(8, ssrc, 4);
	}

	private void put(int off, long v, int n) {
		for (int i = n - 1; i >= 0; i--, v >>= 8)
			packet[off + i] = (byte) v;
	}
}
