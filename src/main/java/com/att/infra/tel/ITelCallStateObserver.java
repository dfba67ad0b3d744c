package com.att.infra.tel;

/**
 * Told by {@link TelCallStateDetector} when the state of a circuit-switched call changes.
 */
public interface ITelCallStateObserver {

	/** An incoming call ended (or was not taken). */
	void onIncomingCsCallIdle();

	/** An incoming call was answered. */
	void onIncomingCsCallOffHook(String incomingNumber);

	/** An incoming call is ringing. */
	void onIncomingCsCallRinging(String incomingNumber);

	/** An outgoing call started. */
	void onOutgoingCsCallOffHook(String outgoingNumber);
}
