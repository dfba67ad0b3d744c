/*
 * Runs database or content provider queries on a background HandlerThread and delivers the
 * resulting Cursor to a callback through the callback's own Handler. Both startAsyncQuery
 * overloads create a random transaction id, pack the request into a Message and return the id at
 * once, so callers can match results to requests. processQueryRequest runs on the worker thread,
 * unpacks the message according to msg.what, runs the query and posts the result through
 * publishResult. quit stops the worker thread's looper.
 */
package com.att.ui.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;

import java.util.UUID;

public class EncoreAsyncQueryHandler {

	/**
	 * Interface to implement query to DB or Content Provider
	 */
	public interface QueryProvider{
		public Cursor query();
	}
	/**
	 * Abstract class to publish the result back to UI thread after
	 * completing the {@link QueryProvider} task asynchronously.
	 */
	public abstract static class OnAsyncQueryCompleted {

		/**
		 * Handler that decides which thread onQueryCompleted runs on.
		 */
		private Handler mHandler = null;

		/**
		 * Constructor 
		 */
		public OnAsyncQueryCompleted(){
			// new Handler() binds to the looper of the constructing thread, so this constructor
			// must be called on a thread with a looper, such as the UI thread; otherwise pass a
			// Looper explicitly.
			mHandler = new Handler();
		}

		/**
		 * @param looper
		 */
		public OnAsyncQueryCompleted(Looper looper){
			mHandler = new Handler(looper);
		}

		/**
		 * @param transactionUID
		 * @param cursor
		 * 
		 * Method used to publish the result to UI thread 
		 */
		void publishResult(final String transactionUID, final Cursor cursor){
			// The result is posted rather than called directly, so onQueryCompleted runs on
			// mHandler's thread; from then on the callback owns the cursor and must close it.
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					onQueryCompleted(transactionUID, cursor);

				}
			};
			mHandler.post(runnable);
		}

		/**
		 * @param transactionUID
		 * @param cursor
		 */
		protected abstract void onQueryCompleted(String transactionUID, Cursor cursor);
	}

	/**
	 * Values of msg.what that tell processQueryRequest how the message is packed.
	 */
	private static final int QUERY_USING_DB = 0;
	private static final int QUERY_USING_PROVIDER = 1;
	
	/**
	 * Bundle keys for the table query arguments and the transaction id.
	 */
	private static final String TRANSACTION_UID = "transaction_uid";
	private static final String TABLE = "table";
	private static final String PROJECTION = "projection";
	private static final String SELECTION = "selection";
	private static final String SELECTION_ARGS = "selection_args";
	private static final String GROUP_BY = "group_by";
	private static final String HAVING = "having";
	private static final String ORDER_BY = "order_by";
	
	private Handler mBackgroundQueryHandler;
	private final static String TAG = EncoreAsyncQueryHandler.class.getSimpleName();

	/**
	 * Each instance starts its own worker thread, which keeps running until quit is called.
	 */
	public EncoreAsyncQueryHandler(){ 
		HandlerThread handlerThread = new HandlerThread(TAG+" inner thread");
		handlerThread.start();
		mBackgroundQueryHandler = new Handler(handlerThread.getLooper())
		{
			
			public void handleMessage(Message msg) {
				processQueryRequest(msg);
			}
		};
	}
	
	/**
	 * Any exception is logged, and the callback is still called, with a null cursor. For the table
	 * query the id is read after db.query, so a failing query also passes a null id. With no
	 * callback the cursor is closed here; an unknown msg.what leaves everything null and does
	 * nothing.
	 */
	private void processQueryRequest(Message msg)
	{
		Cursor cursor = null;
		OnAsyncQueryCompleted onAsyncQueryCompleted = null;
		String transactionUID = null;
		try {
			switch (msg.what) {
			case QUERY_USING_DB:

				Bundle querySourceDetails = msg.getData();
				onAsyncQueryCompleted = (OnAsyncQueryCompleted) msg.obj;
				SQLiteDatabase db = MBox.getInstance().getDb();
				cursor = db.query(querySourceDetails.getString(TABLE), querySourceDetails.getStringArray(PROJECTION),
						querySourceDetails.getString(SELECTION), querySourceDetails.getStringArray(SELECTION_ARGS),
						querySourceDetails.getString(GROUP_BY), querySourceDetails.getString(HAVING), querySourceDetails.getString(ORDER_BY));
				transactionUID = querySourceDetails.getString(TRANSACTION_UID);
				break;
			case QUERY_USING_PROVIDER:
				
				// Array layout matches the provider overload of startAsyncQuery: id, query,
				// callback.
				Object[] querySourceObject = (Object[]) msg.obj;
				transactionUID = (String) querySourceObject[0];
				QueryProvider query = (QueryProvider) querySourceObject[1];
				onAsyncQueryCompleted = (OnAsyncQueryCompleted) querySourceObject[2];
				cursor = query.query();
				break;
			}

		} catch (Exception e) {
			Log.e(TAG, e);
		}
		if (onAsyncQueryCompleted != null) {
			onAsyncQueryCompleted.publishResult(transactionUID, cursor);
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * @param query
	 * @param onAsyncQueryCompleted
	 * @return the transaction id of the query
	 * 
	 * Method used to query DB or Content Provider in asynchronously
	 */
	public String startAsyncQuery(QueryProvider query, OnAsyncQueryCompleted onAsyncQueryCompleted){

		// A random UUID string serves as the transaction id returned here and passed back with the
		// result.
		String transactionUID = UUID.randomUUID().toString();

		Object[] querySourceObject = new Object[3];
		querySourceObject[0] = transactionUID;
		querySourceObject[1] = query;
		querySourceObject[2] = onAsyncQueryCompleted;

		// obtainMessage sets the background handler as the target, so sendToTarget queues it on
		// the worker thread.
		Message msg = mBackgroundQueryHandler.obtainMessage();
		msg.what = QUERY_USING_PROVIDER;
		msg.obj = querySourceObject;
		msg.sendToTarget();

		return transactionUID;
	}

	public String startAsyncQuery(String table, String[] projection, String selection, String[] selArgs, String group, String having,
			String order, OnAsyncQueryCompleted onAsyncQueryCompleted){
		

		// All query arguments travel in the message's data Bundle; the callback goes in obj.
		Bundle querySourceDetails = new Bundle();
		querySourceDetails.putString(TABLE, table);
		querySourceDetails.putStringArray(PROJECTION, projection);
		querySourceDetails.putString(SELECTION, selection);
		querySourceDetails.putStringArray(SELECTION_ARGS, selArgs);
		querySourceDetails.putString(GROUP_BY, group);
		querySourceDetails.putString(HAVING, having);
		querySourceDetails.putString(ORDER_BY, order);
		String transactionUID = UUID.randomUUID().toString();
		querySourceDetails.putString(TRANSACTION_UID, transactionUID);

		Message msg = mBackgroundQueryHandler.obtainMessage();
		msg.what = QUERY_USING_DB;
		msg.obj = onAsyncQueryCompleted;
		msg.setData(querySourceDetails);
		msg.sendToTarget();

		return transactionUID;

	}
	
	/**
	 * Looper.quit discards messages still queued, so pending queries are dropped and their
	 * callbacks never fire.
	 */
	public void quit(){
		mBackgroundQueryHandler.getLooper().quit();
	}
}
