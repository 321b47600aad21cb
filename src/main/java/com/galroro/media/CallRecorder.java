package com.galroro.media;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the far end's audio of a call to a file as raw 16-bit little-endian PCM.
 */
public class CallRecorder {

	private OutputStream out;

	public CallRecorder(String path) throws IOException {
		out = new FileOutputStream(path);
	}

	public synchronized void writeIncoming(short[] lin, int offset, int len) {
		if (out == null)
			return;
		byte[] b = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			b[2 * i] = (byte) lin[offset + i];
			b[2 * i + 1] = (byte) (lin[offset + i] >> 8);
		}
		try {
			out.write(b);
		} catch (IOException e) {
			stopIncoming();
		}
	}

	public synchronized void stopIncoming() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
		}
		out = null;
	}
}
