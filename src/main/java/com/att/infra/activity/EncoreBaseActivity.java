package com.att.infra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.appservices.EncoreDefaultServicesProvider;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.infra.appservices.EncoreServicesProvider;
import com.att.logger.Log;
import com.att.ui.screen.VoiceMailEnterNewPassword;
import com.att.uinbox.protocol.alu.utils.AluConstants;

/**
 * Base of every screen of the application: the app services, leaving the application, the home
 * screen, the voicemail password reset screen and the "call customer care" link.
 */
public abstract class EncoreBaseActivity extends Activity implements EncoreServicesProvider {

	private static final String TAG = "EncoreBaseActivity";

	/** Whether this screen is counted among the application's screens in the foreground. */
	private boolean inForeground = false;

	/**
	 * Leaves the application: the activity finishes (handing back any result it set) and the
	 * device's home screen comes up.
	 */
	public static void exit(Activity activity) {
		Log.i(TAG, "exit from " + activity.getClass().getSimpleName());
		activity.finish();
		launchHome(activity);
	}

	/**
	 * Shows the device's home screen, leaving the application's task in the background.
	 */
	public static void launchHome(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		activity.startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counted once per screen, also when a subclass runs onResume twice.
		if (!inForeground) {
			inForeground = true;
			EncoreApplication.setIsAppUIInForeground(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (inForeground) {
			inForeground = false;
			EncoreApplication.setIsAppUIInForeground(false);
		}
	}

	/**
	 * The service the application hands out for the key; the default provider when the
	 * application object provides no services.
	 */
	@Override
	public <T> T getAppService(Class<T> key) {
		if (getApplication() instanceof EncoreServicesProvider) {
			return ((EncoreServicesProvider) getApplication()).getAppService(key);
		}
		return EncoreDefaultServicesProvider.INSTANCE.getAppService(key);
	}

	/**
	 * The mailbox asks for a new voicemail password: leaves this screen for the new password
	 * screen in its reset form.
	 */
	protected void startResetPasswordScreen() {
		Log.i(TAG, "startResetPasswordScreen from " + getClass().getSimpleName());
		Intent intent = new Intent(this, VoiceMailEnterNewPassword.class);
		intent.putExtra("EXTRA_NEW_PASSWORD_SCREEN_TYPE", AluConstants.EXTRAS.EXTRA_VALUE_RESET_PASSWORD_SCREEN_TYPE);
		startActivity(intent);
		finish();
	}

	/**
	 * Shows the text of fullTextResId in the view, the part that is the text of linkedPartResId
	 * made a link that calls customer care.
	 */
	protected void createCallLinkToCC(TextView textView, int fullTextResId, int linkedPartResId) {
		String fullText = getString(fullTextResId);
		String linkedPart = getString(linkedPartResId);
		SpannableString text = new SpannableString(fullText);
		int start = fullText.indexOf(linkedPart);
		if (start >= 0) {
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Context context = widget.getContext();
					PlatformActivitiesFacade platformActivities = getAppService(PlatformActivitiesFacade.class);
					platformActivities.callCustomerCare(context);
				}
			}, start, start + linkedPart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			Log.w(TAG, "createCallLinkToCC: linked part not found in the text");
		}
		textView.setText(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
