/*
 * Declares a contract for turning short sample arrays into bytes and back, with init and close
 * calls plus identity, validity and format queries.
 */
package com.galroro.codecs;

public interface Codec {

	void init();

	void close();

	int encode(short[] lin, int offset, byte[] encoded, int size);

	int decode(byte[] encoded, short[] lin, int size);

	void setEC(boolean on);

	int number();

	String name();

	String userName();

	String getTitle();

	boolean isValid();
	
	int samp_rate();
	
	int frame_size();
}
