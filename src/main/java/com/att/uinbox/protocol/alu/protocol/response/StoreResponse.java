/*
 * Records, beside the IMAP result, which message UIDs a store operation deleted and which it
 * skipped. The two kinds are kept in separate sets, so a repeated UID counts once.
 */
package com.att.uinbox.protocol.alu.protocol.response;

import java.util.HashSet;
import java.util.Set;

public class StoreResponse extends ImapResponse {
	
	private Set<Long> deletedUids = new HashSet<Long>();
	private Set<Long> skippedUids = new HashSet<>();
	
	public StoreResponse() {
		super();
	}

	public StoreResponse(int result, String description) {
		super(result, description);
	}

	public StoreResponse(int result) {
		super(result);
	}

	public Set<Long> getDeletedUids() {
		return deletedUids;
	}

	/**
	 * Replaces the set outright: later addDeleted calls write into the set passed here, and a null
	 * argument makes them throw.
	 */
	public void setDeletedUids(Set<Long> deletedUids) {
		this.deletedUids = deletedUids;
	}

	public Set<Long> getSkippedUids() {
		return skippedUids;
	}

	public void setSkippedUids(Set<Long> skippedUids) {
		this.skippedUids = skippedUids;
	}

	public void addDeleted(long uid) {
		deletedUids.add(uid);	
	}
	
	public void addSkipped(long uid) {
		skippedUids.add(uid);
	}
	
}
