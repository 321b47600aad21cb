package com.galroro.codecs;

/**
 * G.711 (ITU-T): PCMU (mu-law, RTP payload type 0) or PCMA (A-law, payload type 8), 8000 Hz,
 * 160-sample (20 ms) frames. Encoded bytes sit after the 12-byte RTP header of the buffer.
 */
public class G711 implements Codec {

	private final boolean alaw;

	public G711(boolean alaw) {
		this.alaw = alaw;
	}

	public void init() {
	}

	public void close() {
	}

	public int encode(short[] lin, int offset, byte[] encoded, int size) {
		for (int i = 0; i < size; i++)
			encoded[12 + i] = alaw ? linear2alaw(lin[offset + i]) : linear2ulaw(lin[offset + i]);
		return size;
	}

	public int decode(byte[] encoded, short[] lin, int size) {
		for (int i = 0; i < size; i++)
			lin[i] = alaw ? alaw2linear(encoded[12 + i]) : ulaw2linear(encoded[12 + i]);
		return size;
	}

	public void setEC(boolean on) {
	}

	public int number() {
		return alaw ? 8 : 0;
	}

	public String name() {
		return alaw ? "PCMA" : "PCMU";
	}

	public String userName() {
		return alaw ? "G.711 A-law" : "G.711 mu-law";
	}

	public String getTitle() {
		return name() + " (64 kbit)";
	}

	public boolean isValid() {
		return true;
	}

	public int samp_rate() {
		return 8000;
	}

	public int frame_size() {
		return 160;
	}

	public static byte linear2ulaw(int s) {
		int sign = 0;
		if (s < 0) {
			sign = 0x80;
			s = -s;
		}
		if (s > 32635)
			s = 32635;
		s += 0x84;
		int exp = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1)
			exp--;
		return (byte) ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0f));
	}

	public static short ulaw2linear(byte u) {
		int v = ~u & 0xff;
		int s = ((((v & 0x0f) << 3) + 0x84) << ((v >> 4) & 7)) - 0x84;
		return (short) ((v & 0x80) != 0 ? -s : s);
	}

	public static byte linear2alaw(int s) {
		int mask = 0xd5;
		if (s < 0) {
			mask = 0x55;
			s = -s - 1;
		}
		int seg = 0;
		while (seg < 7 && s >= (256 << seg))
			seg++;
		int mant = seg == 0 ? s >> 4 : (s >> (seg + 3)) & 0x0f;
		return (byte) (((seg << 4) | mant) ^ mask);
	}

	public static short alaw2linear(byte a) {
		int v = (a ^ 0x55) & 0xff;
		int seg = (v >> 4) & 7, mant = v & 0x0f;
		int s = seg == 0 ? (mant << 4) + 8 : ((mant << 4) + 0x108) << (seg - 1);
		return (short) ((v & 0x80) != 0 ? s : -s);
	}
}
