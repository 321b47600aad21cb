/*
 * Callbacks a RegisterAgent raises for registration success or failure with target, contact and
 * result text, and for message-waiting updates with their count and account.
 */
package com.galroro.sip;

import com.galroro.sip.address.NameAddress;

public interface RegisterAgentListener {
	public abstract void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result);
	public abstract void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result);
	public abstract void onMWIUpdate(RegisterAgent ra, boolean isMessageWaiting, int countMsgs, String accountUri);
}
