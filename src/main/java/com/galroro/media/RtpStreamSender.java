package com.galroro.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.galroro.codecs.Codecs;
import com.galroro.net.RtpPacket;
import com.galroro.net.RtpSocket;
import com.galroro.net.SipdroidSocket;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Reads the microphone with AudioRecord, encodes 20 ms frames with the call's codec and sends
 * them as RTP (RFC 3550) to the far end, paced by the clock. Silence while muted, nothing while
 * the call is on hold.
 */
public class RtpStreamSender extends Thread {

	/** Set when audio routing changed; the recorder is opened again. */
	public static boolean changed;
	/** Extra delay in ms asked for by the user; 0 is none. */
	public static int delay = 0;
	/** How many times each packet is sent. */
	public static int m = 1;

	private final RtpSocket rtp_socket;
	private final Codecs.Map p_type;
	private volatile boolean running = true;
	private volatile boolean muted;

	public RtpStreamSender(SipdroidSocket socket, Codecs.Map p_type, InetAddress remoteAddress, int remotePort) {
		rtp_socket = new RtpSocket(socket, remoteAddress, remotePort);
		this.p_type = p_type;
	}

	public boolean mute() {
		return muted = !muted;
	}

	public void halt() {
		running = false;
	}

	private AudioRecord open(int rate, int frame) {
		int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, frame * 2 * 10));
		if (record.getState() == AudioRecord.STATE_INITIALIZED)
			record.startRecording();
		return record;
	}

	@Override
	public void run() {
		int frame = p_type.codec.frame_size(), rate = p_type.codec.samp_rate();
		long frameMs = frame * 1000L / rate;
		p_type.codec.init();
		AudioRecord record = open(rate, frame);
		short[] lin = new short[frame];
		RtpPacket packet = new RtpPacket(new byte[12 + frame * 2], 0);
		long ssrc = (long) (Math.random() * 0xffffffffL);
		int seq = 0;
		long timestamp = 0;
		long next = SystemClock.elapsedRealtime() + delay;
		while (running) {
			if (changed) {
				changed = false;
				record.release();
				record = open(rate, frame);
			}
			int n = record.getState() == AudioRecord.STATE_INITIALIZED ? record.read(lin, 0, frame) : 0;
			if (n < frame || muted)
				Arrays.fill(lin, Math.max(0, muted ? 0 : n), frame, (short) 0);
			next += frameMs;
			long wait = next - SystemClock.elapsedRealtime();
			if (wait > 0)
				try {
					sleep(wait);
				} catch (InterruptedException e) {
				}
			if (Receiver.getCall_state() == 4)
				continue;
			packet.setPayloadLength(p_type.codec.encode(lin, 0, packet.getPacket(), frame));
			packet.setHeader(p_type.number, seq = (seq + 1) & 0xffff, timestamp += frame, ssrc);
			try {
				for (int i = 0; i < m; i++)
					rtp_socket.send(packet);
			} catch (IOException e) {
				Log.e("SIP", "RtpStreamSender send: %s", e);
			}
		}
		record.release();
		p_type.codec.close();
	}
}
