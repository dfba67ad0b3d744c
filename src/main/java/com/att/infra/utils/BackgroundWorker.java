/*
 * Runs a named HandlerThread with a Handler bound to its looper, so callers can post Runnables and
 * send Messages that run on that thread instead of the caller's. The constructor starts the thread
 * at once. Messages go to an optional listener held through a weak reference, so the worker does
 * not keep that listener alive. Every post and send method forwards to mHandler, which exists only
 * after start; stop quits the looper.
 */
package com.att.infra.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class BackgroundWorker {

    private static final String TAG = LogWrapper.getTag(BackgroundWorker.class);
    protected final HandlerThread mInternalThread;

    private class BackgroundWorkerHandler extends Handler {

        public BackgroundWorkerHandler(Looper internalLooper) {
            super(internalLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped when no listener was given or when the listener has been
            // garbage collected.
            if (mHandlerMessageListener != null) {
                HandlerMessageListener listener = mHandlerMessageListener.get();
                if (listener != null) {
                    listener.handleMessage(msg);
                }
            }
        }
    }

    public interface HandlerMessageListener {
        void handleMessage(Message msg);
    }

    // Local thread handler
    protected BackgroundWorkerHandler mHandler;
    // If is to be notified on an handlerMesage
    private WeakReference<HandlerMessageListener> mHandlerMessageListener;

    private final String mThreadName;

    /**
     * start runs here, so getHandler returns a non-null handler once the constructor returns.
     */
    public BackgroundWorker(String threadName) {
        mInternalThread = new HandlerThread(threadName);
        mThreadName = threadName;
        start();
    }

    public BackgroundWorker(String threadName, HandlerMessageListener handlerMessageListener) {
        this(threadName);
        // Set after the thread has started, but the handler reads this field afresh on each
        // message.
        mHandlerMessageListener = new WeakReference<HandlerMessageListener>(handlerMessageListener);
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Logs a warning when the thread is not alive, for example after stop has ended it.
     */
    public boolean isAlive() {
        boolean res = true;
        if (!mInternalThread.isAlive()) {
            res = false;
            LogWrapper.w(TAG, String.format("Thread %s is not alive", mThreadName));
        }
        return res;
    }

    public void post(Runnable action) {
        mHandler.post(action);
    }

    public void postDelayed(Runnable action, int delayMillis) {
        mHandler.postDelayed(action, delayMillis);
    }

    public final void removeMessages(int what) {
        mHandler.removeMessages(what);
    }

    public final void removeMessages(int what, Object object) {
        mHandler.removeMessages(what, object);
    }

    public final boolean sendEmptyMessage(int what) {
        return mHandler.sendEmptyMessage(what);
    }

    public final boolean sendEmptyMessageAtTime(int what, long uptimeMillis) {
        return mHandler.sendEmptyMessageAtTime(what, uptimeMillis);
    }

    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public final boolean sendMessage(Message msg) {
        return mHandler.sendMessage(msg);
    }

    public final boolean sendMessageAtFrontOfQueue(Message msg) {
        return mHandler.sendMessageAtFrontOfQueue(msg);
    }

    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        return mHandler.sendMessageAtTime(msg, uptimeMillis);
    }

    public final boolean sendMessageDelayed(Message msg, long delayMillis) {
        return mHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * getLooper blocks until the new thread has prepared its looper, so the handler is bound to a
     * ready looper. The constructor already calls this, and starting the same thread a second time
     * throws IllegalThreadStateException.
     */
    public void start() {
        mInternalThread.start();
        mHandler = new BackgroundWorkerHandler(mInternalThread.getLooper());
    }

    /**
     * quit discards pending messages, including delayed ones, and lets the thread end; later sends
     * through mHandler return false.
     */
    public void stop() {
        mInternalThread.quit();
    }
}
