package com.att.appservices.interfaces;

import com.att.ui.utils.ContactUtils;

/**
 * Cache of the formatted sender names shown on the bubbles, keyed by phone number.
 */
public interface FormattedNameCache {

	void put(String senderAddress, ContactUtils.FormattedSender formattedSender);

	void clear();

	boolean containsKey(String phoneNumber);

	ContactUtils.FormattedSender get(String phoneNumber);
}
