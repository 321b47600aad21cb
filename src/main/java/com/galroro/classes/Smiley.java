/*
 * Pairs an image resource id with a bracketed, zero-padded text code for one smiley.
 */
package com.galroro.classes;

import java.util.Locale;

public class Smiley {
    private int resId;
    private String code;

	/**
	 * Pads smileId to at least three digits without cutting longer ones: 7 gives "[007]" and 1234
	 * gives "[1234]".
	 */
	public Smiley(int resId, int smileId) {
		this.resId = resId;
		String formatted;
		try {
			formatted = String.format(Locale.US, "[%03d]", smileId);
			this.code = formatted;

		} catch (Exception e) {
			String str = "" + smileId;
			while (str.length() < 3) {
				str = "0" + str;
			}
			this.code = "[" + str + "]";
		}
		
	}

	public int getResId() {
		return resId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
};
