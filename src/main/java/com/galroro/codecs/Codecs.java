package com.galroro.codecs;

/**
 * The audio codecs a call can use, found by RTP payload type.
 */
public class Codecs {

	private static final Codec[] codecs = { new G711(false), new G711(true) };

	public static Codec get(int payloadType) {
		for (Codec c : codecs)
			if (c.number() == payloadType)
				return c;
		return null;
	}

	/**
	 * The payload type a stream uses and its codec; change() switches to another known one.
	 */
	public static class Map {
		public int number;
		public Codec codec;

		public Map(int number, Codec codec) {
			this.number = number;
			this.codec = codec;
		}

		public boolean change(int pt) {
			Codec c = get(pt);
			if (c == null || pt == number)
				return false;
			codec.close();
			number = pt;
			codec = c;
			return true;
		}
	}
}
