/*
 * Signs in through StandIns, types a PIN into a freshly built voicemail PIN screen and presses
 * save, first with "2580" and then with "1111". The first is checked as stored on the line; the
 * second must raise an AlertDlg carrying the PIN error body while the line keeps "2580". The
 * @After step stops StandIns and empties the shared settings singleton, so a later test starts
 * from nothing.
 */
package com.att.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.stubs.StandIns;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The network mailbox PIN: a PIN the line takes is stored, one it refuses shows the PIN error.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailPinNumberScreenTest {

	private final StandIns standIns = new StandIns();

	@After
	public void stopStandIns() {
		standIns.stop();
		// MetaSwitchSettings.INSTANCE outlives the test, so it is cleared and then committed at
		// once, leaving no stored values for the next test.
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.forceCommit();
	}

	private VoicemailPinNumberScreen enterPin(String pin) {
		// Each call builds and sets up a new screen, so the second PIN is not typed into the first
		// screen, which is already finishing.
		VoicemailPinNumberScreen screen = Robolectric.buildActivity(VoicemailPinNumberScreen.class).setup().get();
		((EditText) screen.findViewById(R.id.pinText)).setText(pin);
		screen.findViewById(R.id.save).performClick();
		return screen;
	}

	@Test
	public void acceptedPinIsStoredAndRefusedOneShowsTheError() throws Exception {
		standIns.start();
		GreetingOptionsScreenTest.signIn(standIns);
		ServiceHost services = ((HostApplication) RuntimeEnvironment.getApplication()).getServiceHost();

		VoicemailPinNumberScreen screen = enterPin("2580");
		// The supplier stays null until the screen is finishing after the save, and only then is
		// the line's PIN read.
		services.settle(() -> screen.isFinishing() ? screen : null);
		assertEquals("2580", standIns.line.getPin());

		VoicemailPinNumberScreen refused = enterPin("1111");
		// The dialog is taken from the latest one Robolectric recorded once settle returns it
		// non-null.
		Dialog dialog = services.settle(() -> ShadowDialog.getLatestDialog());
		assertTrue(dialog instanceof AlertDlg);
		assertTrue(textOf(dialog.getWindow().getDecorView())
				.contains(refused.getString(R.string.pinErrorbodyOne)));
		// The refused PIN must leave the earlier accepted one on the line.
		assertEquals("2580", standIns.line.getPin());
	}

	/**
	 * Walks the view tree depth first and joins every TextView's text, one per line, so the error
	 * body is found however deep the dialog nests it.
	 */
	private static String textOf(android.view.View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView) {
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
