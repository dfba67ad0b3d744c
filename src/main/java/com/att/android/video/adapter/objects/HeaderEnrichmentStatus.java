/*
 * Three-valued status plus a lookup that maps a string back to the constant whose name matches it
 * exactly.
 */
package com.att.android.video.adapter.objects;

import java.util.EnumSet;
import java.util.Iterator;

public enum HeaderEnrichmentStatus {
	UNKNOWN, NOT_AVAILABLE, AVAILABLE;
	public static HeaderEnrichmentStatus parseFromString(String status) {
		HeaderEnrichmentStatus headerStatus;
		Iterator<HeaderEnrichmentStatus> iterator = EnumSet.allOf(HeaderEnrichmentStatus.class).iterator();
		while (iterator.hasNext()) {
			headerStatus = iterator.next();
			// Matching is exact and case-sensitive, so null, unknown or differently cased input
			// falls through to null rather than UNKNOWN.
			if (headerStatus.name().equals(status)) {
				return headerStatus;
			}
		}
		return null;
	}
}
