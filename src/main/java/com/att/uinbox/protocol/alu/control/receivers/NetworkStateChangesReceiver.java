/*
 * Declares a class whose only member is a private log tag.
 */
package com.att.uinbox.protocol.alu.control.receivers;

public class NetworkStateChangesReceiver {
	
	private static final String TAG = "NetworkStateChangesReceiver";

}
