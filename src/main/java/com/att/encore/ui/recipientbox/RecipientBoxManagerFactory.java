/*
 * Creates recipient box managers from activity and screen parameters, turning the selected lookup
 * keys into a mutable list. The shorter overload fills in a thread id of -1 and false for
 * removeLastPhoneNum, then delegates to the longer one.
 */
package com.att.encore.ui.recipientbox;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;

import com.att.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A factory used to manage creation of the RecipientBoxManagers.
 * Always uses RecipientBoxManager2
 * 
 *
 */
public class RecipientBoxManagerFactory
{
	private static final String TAG = "RecipientBoxManagerFactory";

	private RecipientBoxManagerFactory()
	{	}
	
	public static RecipientBoxManager2 getRecipientBoxManager(Activity mContext, final ViewGroup anchorTo, String[] selectedLookups,
			final RecipientBoxActivityInterface callbacks, boolean isEditMode, int mode,
		CharSequence body, long id, boolean isBackgroundTheme, String callerScreenName)
	{
		return getRecipientBoxManager(mContext, anchorTo, selectedLookups, callbacks, isEditMode, mode, body, id, isBackgroundTheme, callerScreenName, -1L, false);
	}
	
	public static RecipientBoxManager2 getRecipientBoxManager(Activity mContext, final ViewGroup anchorTo, String[] selectedLookups,
			final RecipientBoxActivityInterface callbacks, boolean isEditMode, int mode, CharSequence body, long id,
			boolean isBackgroundTheme, String callerScreenName, long threadId, boolean removeLastPhoneNum)
	{
		ArrayList<String> selectedLookupsAsList;
		
		// A null array gives an empty list. Otherwise the keys are copied into a new ArrayList,
		// which, unlike the fixed-size Arrays.asList view, supports adding and removing.
		if(selectedLookups == null)
			selectedLookupsAsList = new ArrayList<String>();
		else
			selectedLookupsAsList = new ArrayList<String>(Arrays.asList(selectedLookups));
		
		// Only the anchor view, activity, callbacks and lookup list reach the constructor; the
		// other parameters are not passed on.
		return new RecipientBoxManager2(anchorTo, mContext, callbacks, selectedLookupsAsList);
	}
	
	private static boolean isNoteOneOrTwoDevice()
	{
		Log.i(TAG, "Build.DEVICE." + Build.DEVICE + " Build.MODEL: " + Build.MODEL);
		// Both sides are lowercased, so the model and device checks ignore case.
		return (Build.MODEL.toLowerCase().contains("SAMSUNG-SGH-I717".toLowerCase()) && Build.DEVICE
				.toLowerCase().equals("SGH-I717".toLowerCase()))
				|| Build.MODEL.toLowerCase().contains("SGH-I317".toLowerCase());
	}
	
	private static boolean isJellyBean()
	{
		// True only for API level 16 exactly, not for later releases.
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN;
	}
}
