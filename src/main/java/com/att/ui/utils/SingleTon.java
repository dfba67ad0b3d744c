/*
 * Keeps process-wide static state: a dialog-running flag toggled by startDlg and stopDlg, and a
 * stored Context. getInstance lazily creates one instance under the class lock. cleanup drops that
 * instance and clears the flag but keeps the Context.
 */
package com.att.ui.utils;

import android.content.Context;

public class SingleTon {

	private static final String TAG = "singlTon";

	private static SingleTon _instance = null;

	private static Context mContext = null;

	private static boolean isRunning = false;

	private SingleTon() {
	}

	public synchronized static SingleTon getInstance() {
		if (_instance == null) {
			_instance = new SingleTon();
		}

		return _instance;
	}

	public static void initSingleTon(Context theContext) {
		mContext = theContext;
	}
	
	public static boolean isDlgRunning() {
		return isRunning;
	}
	
	public static void startDlg() {
		isRunning = true;
	}
	
	public static void stopDlg() {
		isRunning = false;
	}
	
	public static void cleanup(){
		_instance = null;
		isRunning = false;
	}

}
