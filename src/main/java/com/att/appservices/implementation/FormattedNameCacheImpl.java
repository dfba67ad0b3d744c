/*
 * Keeps formatted sender names in memory, keyed by sender address or phone number. The backing
 * HashMap is not synchronized, so get returns null both for a missing key and for a stored null;
 * containsKey tells these two cases apart.
 */
package com.att.appservices.implementation;

import com.att.appservices.interfaces.FormattedNameCache;
import com.att.ui.utils.ContactUtils;

import java.util.HashMap;
import java.util.Map;

public class FormattedNameCacheImpl implements FormattedNameCache  {
	
	private final Map<String, ContactUtils.FormattedSender> namesLookup = new HashMap<String, ContactUtils.FormattedSender>();
	

	@Override
	public void put(String senderAddress, ContactUtils.FormattedSender formattedSender) {
		namesLookup.put(senderAddress, formattedSender);
	}

	@Override
	public void clear() {
		namesLookup.clear();
		
	}

	@Override
	public boolean containsKey(String phoneNumber) {
		return namesLookup.containsKey(phoneNumber);
	}
	
	@Override
	public ContactUtils.FormattedSender get(String phoneNumber) {
		return namesLookup.get(phoneNumber);
	}

}
