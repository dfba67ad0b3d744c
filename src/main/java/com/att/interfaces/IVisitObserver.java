package com.att.interfaces;

import com.att.uinbox.messagetypes.IUMessage;

/**
 * Callbacks for visit outcomes. Each names the VisitorAction it concerns; failures carry only a
 * long error value, not the message.
 */
public interface IVisitObserver {
	
	public enum VisitorAction {SEND,DEPOSIT,RECEIVE,HASH};
	
	
	/**
	 * @param action
	 * @param visitObject
	 * void
	 */
	void messageActionSucseeded(VisitorAction action,IUMessage visitObject);
	
	
	/**
	 * @param action
	 * @param errorObject
	 * void
	 */
	void messageActionFailed(VisitorAction action,long errorObject);
	
	
	
	
	/**
	 * @param action
	 * @param progressObject
	 * void
	 */
	void reportProgress(VisitorAction action,IProgressInformation progressObject);
}
