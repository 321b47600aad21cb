/*
 * Callback through which a server transaction hands a received request message to its listener.
 */
package com.galroro.sip.transaction;

import com.galroro.sip.message.Message;

public interface TransactionServerListener {
	void onTransRequest( TransactionServer ts, Message message );
}
