package com.galroro.media;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A debugging aid: when enabled, writes the decoded samples it is given to a text file, one
 * sample a line.
 */
public class StreamToFile {

	private final String path;
	private final boolean enabled;
	private Writer out;

	public StreamToFile(String path, boolean enabled) {
		this.path = path;
		this.enabled = enabled;
	}

	public void storeInput(short[] lin, int offset, int len) {
		if (!enabled)
			return;
		try {
			if (out == null)
				out = new FileWriter(path);
			for (int i = 0; i < len; i++)
				out.write(lin[offset + i] + "\n");
		} catch (IOException e) {
		}
	}

	public void closeInput() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
		}
		out = null;
	}
}
