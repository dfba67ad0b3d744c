package com.android.internal.collections;

import java.util.ArrayList;

/**
 * Helper to notify listeners of events.
 *
 */
public abstract class ListenerHolder<ListenerType, NotificationType> {
    private ArrayList<ListenerType> mListeners;

    public ListenerHolder() {
        mListeners = new ArrayList<ListenerType>(10);
    }

    /**
     * Add a listener for events. Does nothing if this is already a listener.
     *
     * @param listener Listener for events, cannot be null.
     */
    public void addListener(ListenerType listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null listener");
        }
        // contains() compares with equals(), so a listener equal to one already held is ignored;
        // notification order is the order of first addition.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Remove a listener, does nothing if this is not a listener.
     *
     * @param listener Listener for events, cannot be null.
     */
    public void removeListener(ListenerType listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null listener");
        }
        // Since duplicates are never added, removing the first equal element removes the only one.
        mListeners.remove(listener);
    }

    protected void notifyListeners(NotificationType notification) {
        // Listeners must not add or remove listeners from inside notifyListener: the for-each
        // iterator over the ArrayList would throw ConcurrentModificationException.
        for (ListenerType listener : mListeners) {
            notifyListener(listener, notification);
        }
    }

    /**
     * Inform the listener of some event.
     *
     * @param listener Listener for events.
     * @param notification Details of the notification.
     */
    protected abstract void notifyListener(ListenerType listener, NotificationType notification);
}
