package com.att.interfaces;

/**
 * Paired with IUMessageVisitor; the observer is passed on so results of the visit can be reported.
 */
public interface IUMessageHost {
	/**
	 * @param visitor
	 * IUMessageVisitor
	 * @return
	 * IVisitorResponse
	 */
	IVisitorResponse accept(IUMessageVisitor visitor,IVisitObserver observer);
}
