/*
 * Interface fields are implicitly static and final, so every implementer shares one hashTable map.
 */
package com.att.ui.utils;

import android.app.Activity;

import java.util.HashMap;

public interface StackActiviyScreen {
	static HashMap<Integer, Activity> hashTable = new HashMap<Integer, Activity>();

	public void addActivity(Activity screen);
}
