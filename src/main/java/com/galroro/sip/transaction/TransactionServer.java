package com.galroro.sip.transaction;

import com.galroro.sip.message.Message;
import com.galroro.sip.provider.SipProvider;
import com.galroro.sip.provider.SipStack;

/**
 * A server transaction over UDP (RFC 3261 section 17.2). Made with a method, it listens for new
 * requests of that method and hands each to the listener with a transaction of its own; that
 * transaction sends the responses and answers a retransmitted request with the last one.
 */
public class TransactionServer implements SipProvider.Listener {

	private final SipProvider provider;
	private final TransactionServerListener listener;
	private final String method;
	private final Message request;
	private Message response;

	/** Listens for new requests of the method. */
	public TransactionServer(SipProvider provider, String method, TransactionServerListener listener) {
		this.provider = provider;
		this.listener = listener;
		this.method = method;
		this.request = null;
		provider.addListener(method, this);
	}

	private TransactionServer(SipProvider provider, Message request) {
		this.provider = provider;
		this.listener = null;
		this.method = null;
		this.request = request;
		if (!"ACK".equals(request.getMethod()))
			provider.addListener(request.getTransactionId(), this);
	}

	public Message getRequestMessage() {
		return request;
	}

	public synchronized void respondWith(Message resp) {
		response = resp;
		provider.sendResponse(resp, request);
		if (resp.getStatusCode() >= 200)
			provider.schedule(new Runnable() {
				public void run() {
					terminate();
				}
			}, SipStack.transaction_timeout);
	}

	public void terminate() {
		provider.removeListener(method != null ? method : request.getTransactionId());
	}

	public void onReceivedMessage(SipProvider sip_provider, Message msg) {
		if (!msg.isRequest())
			return;
		if (method != null) {
			listener.onTransRequest(new TransactionServer(provider, msg), msg);
			return;
		}
		synchronized (this) {
			if (response != null && !"ACK".equals(msg.getMethod()))
				provider.sendResponse(response, msg);
		}
	}
}
