/*
 * Checks what the manifest and resources wire up. The system must route launcher, SMS, sign-in
 * return, SMS-deliver and MMS-push intents to the app's classes. Two screens must react through
 * their layout-declared click handlers. The HTTPS client must load the bundled trust store.
 */
package com.att.android.mobile.attmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.att.http.PersistentHTTP;
import com.att.ui.screen.SetupNotificationsScreen;
import com.att.ui.tc.TCEnterMSISDN;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

	/**
	 * Restricts the query to the app's own package and returns the class name of the first match.
	 * With no match, get(0) on the empty list throws and fails the case.
	 */
	private static String handler(Intent intent, boolean broadcast) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		return (broadcast ? pm.queryBroadcastReceivers(intent, 0) : pm.queryIntentActivities(intent, 0)).get(0).activityInfo.name;
	}

	@Test
	public void theSystemFindsTheAppForWhatItHandles() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		assertEquals("com.att.ui.screen.ConversationListScreen", handler(launcher, false));
		// An smsto: URI with a number opens the compose screen.
		assertEquals("com.att.ui.screen.SmsScreen", handler(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551230001")), false));
		// the sign-in page sends the user back through this link: scheme R.string.hostName, host encore.example
		String scheme = RuntimeEnvironment.getApplication().getString(R.string.hostName);
		// The scheme is read from the string resource, so the case follows it if the resource
		// changes.
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://encore.example/?username=a&password=b"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals("com.att.ui.tc.LoginAuthenticationScreen", handler(back, false));
		// SMS_DELIVER goes only to the default SMS app's receiver.
		assertEquals("com.att.uinbox.syncmanager.SmsDeliveredBroadcastReceiver",
				handler(new Intent("android.provider.Telephony.SMS_DELIVER"), true));
		// The MMS push must carry the MMS MIME type to match the receiver's filter.
		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message");
		assertEquals("com.att.uinbox.syncmanager.WapPushDeliveredBroadcastReceiver", handler(push, true));
	}

	@Test
	public void msisdnScreenContinuesThroughItsXmlClickHandler() {
		TCEnterMSISDN screen = Robolectric.buildActivity(TCEnterMSISDN.class).setup().get();
		((EditText) screen.findViewById(R.id.msisdnText)).setText("5551230001");
		((EditText) screen.findViewById(R.id.retypeMsisdn)).setText("5551230009");
		View next = screen.findViewById(R.id.enterMsisdnContinue);
		// The button is enabled once both fields hold text.
		assertTrue(next.isEnabled());

		// The two numbers differ in their last digit, so the error warning shows and the screen
		// stays open.
		next.performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.phoneErrorWarning).getVisibility());
		assertFalse(screen.isFinishing());

		((EditText) screen.findViewById(R.id.retypeMsisdn)).setText("5551230001");
		// With matching numbers the screen finishes with RESULT_OK.
		next.performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
	}

	@Test
	public void notificationCheckBoxTogglesItsSettingFromItsRow() {
		// Starts from true so that a click turning the setting off is visible.
		MetaSwitchSettings.INSTANCE.saveInSettings("voicenotif", true, true);
		SetupNotificationsScreen screen = Robolectric.buildActivity(SetupNotificationsScreen.class).setup().get();
		ListView list = screen.findViewById(R.id.listView);
		// Lays out the list's rows so getChildAt returns a real row view.
		Shadows.shadowOf(list).populateItems();
		View row = list.getChildAt(SetupNotificationsScreen.VOICE_NOTIFICATIONS);

		row.findViewById(R.id.checkBox).performClick();

		// The default passed is true, so false can only come from a stored false.
		assertFalse(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("voicenotif", true));
	}

	@Test
	public void httpsClientTrustsTheBundledStore() {
		// the raw trust store opens as a BKS store with the code's password, or this throws
		DefaultHttpClient client = PersistentHTTP.getDimaClient(null);
		// Reaching this line means the trust store loaded; the https scheme must also have a
		// socket factory.
		assertNotNull(client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory());
	}
}
