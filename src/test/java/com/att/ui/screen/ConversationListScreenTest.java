package com.att.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.android.mobile.attmessages.VPLComingSoonActivity;
import com.att.android.mobile.attmessages.VPLSorryActivity;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.stubs.StandIns;
import com.att.ui.command.DeleteThreadCommand;
import com.att.ui.utils.Utils;
import com.att.ui.tc.LoginAuthenticationScreen;
import com.att.ui.tc.TCContactingScreen;
import com.att.ui.tc.TCCongratulationsScreen;
import com.att.ui.tc.TCEnterMSISDN;
import com.att.ui.tc.TCTermConditionScreen;
import com.att.ui.tc.TCTryAgainScreen;
import com.att.ui.tc.TCVoicemailSetupScreen;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.syncmanager.SyncManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The launcher: its market check, its delete-thread dialog, and the set-up flow from it against
 * the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ConversationListScreenTest {

	private StandIns standIns;
	private Application app;
	private ServiceHost services;

	@Before
	public void pointAppAtStandIns() throws Exception {
		standIns = new StandIns().start();
		standIns.ep.setPollHoldMs(500);
		app = RuntimeEnvironment.getApplication();
		services = ((HostApplication) app).getServiceHost();
		HostApplication.useSettings(standIns.appSettings());
	}

	/** The set-up flow runs only for the default SMS app (EncoreActivity.onResume). */
	private void makeDefaultSmsApp() {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
	}

	@After
	public void stopStandIns() {
		standIns.stop();
	}

	/** Opens each screen the app starts, in turn, until one of the target class shows. */
	private Activity reach(Class<? extends Activity> target) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			services.runStarted();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				// nothing new, or a page outside the app (the market)
				Thread.sleep(50);
				continue;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// Every screen passed along the way is built with setup(), so its own create and
			// resume can start the next screen; if nothing of the target class starts within 30
			// seconds, the test fails.
			Activity activity = Robolectric.buildActivity(cls, next).setup().get();
			if (cls == target) {
				return activity;
			}
		}
		throw new AssertionError("never reached " + target.getSimpleName());
	}

	private void settleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// Unlike reach, it ends without failing after 30 seconds, which leaves the caller's
		// assertions to fail.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			services.runStarted();
			Thread.sleep(50);
		}
	}

	private void launchLauncher() {
		makeDefaultSmsApp();
		// If the launcher opens the market page for the listed app, reach skips that intent
		// because it has no component.
		standIns.market.setListed(app.getPackageName(), true);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks that the manifest's launch entry is this screen, so the test starts the app as
		// the home screen would.
		assertEquals(ConversationListScreen.class.getName(), launcher.getComponent().getClassName());
		Robolectric.buildActivity(ConversationListScreen.class, launcher).setup();
	}

	private static void signIn(Activity screen, String password) {
		((EditText) screen.findViewById(R.id.userName)).setText(StandIns.USER);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.SignIn).performClick();
	}

	@Test
	public void launcherWithNoUserShowsTheTerms() throws Exception {
		launchLauncher();

		reach(TCTermConditionScreen.class);
	}

	@Test
	public void acceptingAndSigningInEndsLoggedIn() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(StandIns.NUMBER);
		MetaSwitchSettings.INSTANCE.saveInSettings("forceMediaId", true, true);
		launchLauncher();
		// Register on the terms screen leads on to sign-in, and each reach builds the screens in
		// between.
		reach(TCTermConditionScreen.class).findViewById(R.id.register).performClick();

		signIn(reach(LoginAuthenticationScreen.class), StandIns.PASSWORD);
		reach(TCCongratulationsScreen.class);

		assertTrue(LoginController.INSTANCE.isExternalStatusLoginOk());
		assertTrue(standIns.line.isProvisioned());
		assertTrue(standIns.line.isTermsAccepted());
	}

	@Test
	public void wrongPasswordShowsTheIncorrectPasswordError() throws Exception {
		LoginController.INSTANCE.forceManualSignIn();
		Activity screen = Robolectric.buildActivity(LoginAuthenticationScreen.class).setup().get();

		signIn(screen, "not-the-password");
		// Waits for the alert dialog the failed sign-in raises.
		settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDlg);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// The message string holds HTML, so it is compared as the plain text that Html.fromHtml
		// renders.
		assertTrue(textOf(dialog.getWindow().getDecorView()).contains(
				android.text.Html.fromHtml(screen.getString(R.string.incorrectPsw)).toString()));
		assertEquals(201L, LoginController.INSTANCE.getInternalLoginState());
		assertFalse(LoginController.INSTANCE.isExternalStatusLoginOk());
	}

	@Test
	public void signInWithTheServerDownAsksToTryAgain() throws Exception {
		LoginController.INSTANCE.forceManualSignIn();
		Activity screen = Robolectric.buildActivity(LoginAuthenticationScreen.class).setup().get();
		standIns.signIn.stop();

		signIn(screen, StandIns.PASSWORD);

		reach(TCTryAgainScreen.class);
	}

	@Test
	public void settingsButtonOfTheCannotConnectDialogOpensTheDeviceSettings() throws Exception {
		// airplane mode on, a session but no token: the set-up screen shows "cannot connect"
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", "session-1", true);
		Robolectric.buildActivity(TCContactingScreen.class, new Intent(app, TCContactingScreen.class)
				.putExtra("gaugetext", R.string.tcValidatingGaugeText)).setup();

		// The primary button of the cannot-connect dialog must start the system settings screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.primaryButton).performClick();

		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(Settings.ACTION_SETTINGS, next.getAction());
	}

	@Test
	public void doneOnAShortNumberNeitherStoresItNorClosesTheNumberScreen() throws Exception {
		Activity screen = Robolectric.buildActivity(TCEnterMSISDN.class).setup().get();
		((EditText) screen.findViewById(R.id.msisdnText)).setText("20655");
		EditText retype = screen.findViewById(R.id.retypeMsisdn);
		retype.setText("20655");

		// Five digits, typed the same in both fields; done from the keyboard must neither finish
		// the screen nor store anything under USER_ENTERED.
		retype.onEditorAction(EditorInfo.IME_ACTION_DONE);

		assertFalse(screen.isFinishing());
		assertEquals("", MetaSwitchSettings.INSTANCE.getStringFromSettings(
				MetaSwitchSettings.AuthzCtnKeys.USER_ENTERED.name(), ""));
	}

	@Test
	public void aVoicemailCallThatCannotStartLeavesTheCallButtonOn() throws Exception {
		// The host's line has no voicemail number, so the call cannot start.
		Activity screen = Robolectric.buildActivity(TCVoicemailSetupScreen.class).setup().get();
		View call = screen.findViewById(R.id.tcVoiceMailSetupCall);

		call.performClick();

		assertTrue(call.isEnabled());
	}

	private ConversationListScreen launchScreen() throws InterruptedException {
		ConversationListScreen screen = Robolectric.buildActivity(ConversationListScreen.class).setup().get();
		// peekNextStartedActivity leaves the queued start in place, so the test can take it
		// afterwards with getNextStartedActivity.
		settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return screen;
	}

	@Test
	public void listedAppOpensItsMarketPage() throws Exception {
		standIns.market.setListed(app.getPackageName(), true);

		ConversationListScreen screen = launchScreen();

		assertTrue(screen.isFinishing());
		assertEquals("market://details?id=" + app.getPackageName(),
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void unlistedAppShowsComingSoon() throws Exception {
		launchScreen();

		assertEquals(VPLComingSoonActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreachableMarketShowsSorry() throws Exception {
		standIns.market.stop();

		launchScreen();

		assertEquals(VPLSorryActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteThreadDialogMarksTheThreadDeleted() throws Exception {
		ConversationListScreen screen = launchScreen();
		// Drops the services the launcher started, so the next started service is the one the
		// delete causes.
		shadowOf(app).clearStartedServices();
		Intent thread = new Intent().putExtra("thread_id", 7L);

		// runCommand shows the confirmation dialog, and its Delete button is found by its label.
		new DeleteThreadCommand(screen, R.string.deleteConversation, thread).runCommand(null);
		clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.delete));

		Intent delete = shadowOf(app).getNextStartedService();
		assertEquals(SyncManager.class.getName(), delete.getComponent().getClassName());
		assertEquals("MARK_MESSAGES_AS_DELETED", delete.getStringExtra("synmanager-action"));
		// The ids travel as a ParcelableLongArray inside a bundle under the same key, and here it
		// holds only thread 7.
		Utils.ParcelableLongArray ids = delete.getBundleExtra("idsToMarkAsDeleted").getParcelable("idsToMarkAsDeleted");
		assertEquals(java.util.Collections.singletonList(7L), ids.getLongArrayList());
	}

	@Test
	public void iconDialogTellsItsCallerWhichButtonWasPressed() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		StringBuilder chosen = new StringBuilder();
		AlertIconDlg dlg = new AlertIconDlg(screen, R.drawable.error_popup_icon, R.string.CannotSignIn,
				R.string.account_locked, R.string.ok, R.string.cancel, 0, new AlertDlgInterface() {
					@Override
					public void handlePrimaryButton(View v, boolean isChecked) {
						chosen.append("primary");
					}

					@Override
					public void handleSecondary1Button(View v, boolean isChecked) {
						chosen.append("secondary1");
					}

					@Override
					public void handleSecondary2Button(View v, boolean isChecked) {
						chosen.append("secondary2");
					}
				});
		// as Activity.showDialog does for the dialog its onCreateDialog returns
		dlg.setOwnerActivity(screen);
		dlg.show();

		// Clicking the first secondary button must call only that handler and dismiss the dialog.
		dlg.findViewById(R.id.secondary1Button).performClick();

		assertEquals("secondary1", chosen.toString());
		assertFalse(dlg.isShowing());
	}

	private static boolean clickButton(View view, String text) {
		// Searches depth-first and clicks the first Button whose text equals the label. The search
		// stops on a true performClick and goes on through the remaining views on false.
		if (view instanceof android.widget.Button && text.contentEquals(((TextView) view).getText())) {
			return view.performClick();
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (clickButton(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String textOf(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView) {
			// Buttons are TextViews too, so their labels are included. Texts come in depth-first
			// order, each followed by a newline.
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				sb.append(textOf(group.getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
