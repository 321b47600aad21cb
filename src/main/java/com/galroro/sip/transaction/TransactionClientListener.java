/*
 * Callback interface a client transaction uses to report provisional, success or failure responses
 * with the message, or a timeout without one.
 */
package com.galroro.sip.transaction;

import com.galroro.sip.message.Message;

public interface TransactionClientListener {
	void onTransProvisionalResponse( TransactionClient tc, Message message );
	void onTransSuccessResponse( TransactionClient tc, Message message );
	void onTransFailureResponse( TransactionClient tc, Message message );
	void onTransTimeout( TransactionClient tc );
}
