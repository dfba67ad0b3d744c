/*
 * Callback for code that needs the UinboxService instance once it exists.
 */
package com.att.uinbox.syncmanager;

public interface UinBoxServiceListener {
	public void uInboxServiceInstantiated(UinboxService uInboxService);
}
