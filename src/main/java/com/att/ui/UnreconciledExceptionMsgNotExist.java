package com.att.ui;

/**
 * Thrown when an action is performed on a msg that is not reconciled with the backend.
 */
public class UnreconciledExceptionMsgNotExist extends Exception {
    
	/**
	 * Generated SUID.
	 */
	private static final long serialVersionUID = 1L;

	public UnreconciledExceptionMsgNotExist () {
        super ();
    }
    
    public UnreconciledExceptionMsgNotExist (String detailMessage) {
        super (detailMessage);
    }
    
    public UnreconciledExceptionMsgNotExist (Throwable throwable) {
        super (throwable);
    }
    
    
    /**
     * Like the other constructors, this one forwards to the matching Exception constructor and
     * keeps no extra state.
     */
    public UnreconciledExceptionMsgNotExist (String detailMessage, Throwable throwable) {
        super (detailMessage, throwable);
    }
}
