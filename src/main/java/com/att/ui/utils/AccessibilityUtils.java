/*
 * Static helpers that push text to accessibility services: one sends a window-state-changed event
 * through AccessibilityManager, one sets a view's content description and then sends that event,
 * one announces a message through a view by swapping its description for a moment, and one builds
 * a checked or unchecked description for a check-box row. isAccessibilityActivated, used by the
 * last two, treats accessibility as on only when a spoken-feedback service is enabled, which is
 * narrower than the isEnabled check in fireAccessibilityEvent.
 */
package com.att.ui.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;

import java.util.List;

public class AccessibilityUtils {
	public static void fireAccessibilityEvent(Context context, String msg) {
		AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

		// AccessibilityManager.sendAccessibilityEvent throws IllegalStateException when
		// accessibility is off, so this guard has to come before the send.
		if (!manager.isEnabled())
			return;

		AccessibilityEvent event = AccessibilityEvent.obtain();
		event.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		// Class and package name tag the event with whichever Context the caller passed.
		event.setClassName(context.getClass().getName());
		event.setPackageName(context.getPackageName());
		event.getText().add(msg);
		manager.sendAccessibilityEvent(event);
	}

	public static void setContentDescriptionAndSpeak(View view, String msg) {
		// Empty or null text and a null view are ignored, so no empty description is ever set.
		if (!TextUtils.isEmpty(msg) && view != null) {
			view.setContentDescription(msg);
			fireAccessibilityEvent(view.getContext(), msg);
		}
	}

	public static void sendAccessibilityEvent(String message, View view) {
		// Below API level 16 nothing is sent at all; 16384 is handed on unchanged as the event
		// type.
		if (Build.VERSION.SDK_INT >= 16) {
			sendEvent(message, view, 16384);
		}
	}

	/**
	 * The message is spoken by setting it as the view's description only for the duration of
	 * sendAccessibilityEvent and then putting the old text back; a null old description is
	 * restored as an empty string.
	 */
	private static void sendEvent(String message, View view, int eventType) {

		if (isAccessibilityActivated()) {
			String tempDescription = "";
			if (view.getContentDescription() != null)
				tempDescription = view.getContentDescription().toString();

			view.setContentDescription(message);
			view.sendAccessibilityEvent(eventType);

			view.setContentDescription(tempDescription);
		}

	}

	public static void createContentDescriptionForViewWithCheckBox(Object labledBy, View view, String labelText,
			Boolean checked) {
		// Does nothing without a spoken-feedback service; for example label "Sync" with checked
		// true yields "Sync", a space, and the checked string resource.
		if (isAccessibilityActivated()) {
			StringBuilder accessibilityString = new StringBuilder();

			accessibilityString.append(labelText);

			// Add selected/Unselected after the content
			if (checked) {
				String check = view.getContext().getResources().getString(R.string.checkBoxChecked);
				accessibilityString.append(" " + check);
			} else {
				String check = view.getContext().getResources().getString(R.string.checkBoxUnchecked);
				accessibilityString.append(" " + check);
			}
			view.setContentDescription(accessibilityString);
			// When non-null, labledBy must be a View; it receives the same text as the view.
			if (labledBy != null)
				((View) labledBy).setContentDescription(accessibilityString);
		}

	}

	public static boolean isAccessibilityActivated() {
		boolean isAccessibilityActivated = false;

		AccessibilityManager accessibilityManager = (AccessibilityManager) EncoreApplication.getContext()
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (accessibilityManager != null) {
			// Only services giving spoken feedback count; a null or empty list means false.
			List<AccessibilityServiceInfo> enabledServiceList = accessibilityManager
					.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
			if (enabledServiceList != null && !enabledServiceList.isEmpty())
				isAccessibilityActivated = true;
		}

		return isAccessibilityActivated;
	}

}
