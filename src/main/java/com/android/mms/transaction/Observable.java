package com.android.mms.transaction;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observers attached to it and tells each of them when it changes. Observers may detach
 * while being told.
 */
public class Observable {

	private final CopyOnWriteArrayList<Observer> mObservers = new CopyOnWriteArrayList<Observer>();

	public void attach(Observer observer) {
		mObservers.addIfAbsent(observer);
	}

	public void detach(Observer observer) {
		mObservers.remove(observer);
	}

	protected void notifyObservers() {
		for (Observer observer : mObservers) {
			observer.update(this);
		}
	}
}
