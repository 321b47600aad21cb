package com.galroro.media;

import com.galroro.codecs.Codecs;
import com.galroro.net.SipdroidSocket;

import java.net.InetAddress;

/**
 * Runs a call's audio: an RtpStreamSender and an RtpStreamReceiver sharing one RTP socket, which
 * is closed when the media stops.
 */
public class JAudioLauncher {

	private final SipdroidSocket socket;
	private final int payloadType;
	private RtpStreamSender sender;
	private RtpStreamReceiver receiver;
	private boolean running;

	public JAudioLauncher(SipdroidSocket socket, InetAddress remoteAddress, int remotePort, int payloadType) {
		this.socket = socket;
		this.payloadType = payloadType;
		sender = new RtpStreamSender(socket, new Codecs.Map(payloadType, Codecs.get(payloadType)), remoteAddress, remotePort);
		receiver = new RtpStreamReceiver(socket, new Codecs.Map(payloadType, Codecs.get(payloadType)), null, this, false);
	}

	public synchronized void startMedia() {
		running = true;
		sender.start();
		receiver.start();
	}

	public synchronized void stopMedia() {
		running = false;
		sender.halt();
		receiver.halt();
		socket.close();
	}

	/** A receiver that stopped after timeouts is started again on the same socket. */
	public synchronized void restartReceiver() {
		if (!running)
			return;
		receiver = new RtpStreamReceiver(socket, new Codecs.Map(payloadType, Codecs.get(payloadType)), null, this, true);
		receiver.start();
	}

	public boolean muteMedia() {
		return sender.mute();
	}

	public synchronized int speakerMedia(int mode) {
		return receiver.speaker(mode);
	}
}
