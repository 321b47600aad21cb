package com.galroro.util;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks), using android.util.Base64 for the
 * conversion. Errors are unchecked: decoding bad input throws IllegalArgumentException.
 */
public class Base64 {

	private Base64() {
	}

	public static byte[] decode(String s) {
		return decode(s.getBytes());
	}

	/**
	 * Whitespace (line breaks) is skipped. Any other character outside the alphabet, a length
	 * that is not a multiple of 4 or a misplaced '=' throws IllegalArgumentException, so plain text
	 * is not mistaken for Base64.
	 */
	public static byte[] decode(byte[] source) {
		byte[] clean = new byte[source.length];
		int n = 0;
		for (byte b : source) {
			if (b != ' ' && b != '\n' && b != '\r' && b != '\t')
				clean[n++] = b;
		}
		if (n > 0 && !isBase64(new String(clean, 0, n)))
			throw new IllegalArgumentException("bad Base64 input");
		return android.util.Base64.decode(clean, 0, n, android.util.Base64.DEFAULT);
	}

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Encodes the UTF-8 bytes of the string.
	 */
	public static String encodeBytes(String s) {
		try {
			return encodeBytes(s.getBytes("utf-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			return encodeBytes(s.getBytes());
		}
	}

	/**
	 * True when s is non-empty, has a length that is a multiple of 4, uses only the Base64
	 * alphabet and has at most two '=' characters, all at the end.
	 */
	public static boolean isBase64(String s) {
		if (s == null || s.length() == 0 || s.length() % 4 != 0)
			return false;
		int len = s.length();
		int pad = 0;
		while (pad < 2 && s.charAt(len - 1 - pad) == '=')
			pad++;
		for (int i = 0; i < len - pad; i++) {
			char c = s.charAt(i);
			boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/';
			if (!ok)
				return false;
		}
		return true;
	}
}
