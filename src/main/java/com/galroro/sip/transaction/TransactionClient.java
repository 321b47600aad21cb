package com.galroro.sip.transaction;

import com.galroro.sip.message.Message;
import com.galroro.sip.provider.SipProvider;
import com.galroro.sip.provider.SipStack;

import java.util.concurrent.ScheduledFuture;

/**
 * A client transaction over UDP (RFC 3261 section 17.1): sends the request, retransmits it from
 * T1 doubling up to T2 (an INVITE only until a provisional response), times out after 64*T1, and
 * passes responses to its listener. A non-2xx final response to an INVITE is acknowledged here.
 */
public class TransactionClient implements SipProvider.Listener {

	private final SipProvider provider;
	private final Message request;
	private final TransactionClientListener listener;
	private final String id;
	private boolean provisional, done;
	private ScheduledFuture<?> retransmit, timeout;

	public TransactionClient(SipProvider provider, Message request, TransactionClientListener listener) {
		this.provider = provider;
		this.request = request;
		this.listener = listener;
		id = request.getTransactionId();
	}

	public Message getRequestMessage() {
		return request;
	}

	public synchronized void request() {
		provider.addListener(id, this);
		provider.sendRequest(request);
		retransmit(SipStack.retransmission_timeout);
		timeout = provider.schedule(new Runnable() {
			public void run() {
				synchronized (TransactionClient.this) {
					if (done)
						return;
					terminate();
				}
				listener.onTransTimeout(TransactionClient.this);
			}
		}, SipStack.transaction_timeout);
	}

	private void retransmit(final long interval) {
		retransmit = provider.schedule(new Runnable() {
			public void run() {
				synchronized (TransactionClient.this) {
					if (done || (provisional && "INVITE".equals(request.getMethod())))
						return;
					provider.sendRequest(request);
					retransmit(Math.min(interval * 2, SipStack.max_retransmission_timeout));
				}
			}
		}, interval);
	}

	public synchronized void terminate() {
		done = true;
		if (retransmit != null)
			retransmit.cancel(false);
		if (timeout != null)
			timeout.cancel(false);
		provider.removeListener(id);
	}

	public void onReceivedMessage(SipProvider sip_provider, Message msg) {
		if (msg.isRequest())
			return;
		int code = msg.getStatusCode();
		synchronized (this) {
			if (done)
				return;
			if (code < 200) {
				provisional = true;
			} else {
				terminate();
				if (code >= 300 && "INVITE".equals(request.getMethod())) {
					Message ack = Message.createRequest("ACK", request.getRequestUri());
					ack.addHeader("Via", request.getHeader("Via"));
					ack.addHeader("From", request.getHeader("From"));
					ack.addHeader("To", msg.getHeader("To"));
					ack.addHeader("Call-ID", request.getCallId());
					ack.addHeader("CSeq", request.getCSeqNumber() + " ACK");
					ack.addHeader("Max-Forwards", "70");
					provider.sendRequest(ack);
				}
			}
		}
		if (code < 200)
			listener.onTransProvisionalResponse(this, msg);
		else if (code < 300)
			listener.onTransSuccessResponse(this, msg);
		else
			listener.onTransFailureResponse(this, msg);
	}
}
