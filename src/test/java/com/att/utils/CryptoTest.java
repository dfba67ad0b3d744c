/*
 * Checks two secrets under Robolectric. The settings store must hold the voicemail IMAP password
 * only in encrypted form, yet return it as plain text. A value encrypted by Crypto.encrypt with a
 * key string must decrypt through Crypto.IMAP4 only with that same key string.
 */
package com.att.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	@Test
	public void settingsStoreKeepsTheVoicemailPasswordEncrypted() throws Exception {
		// Points the app's static context at the Robolectric application before any settings call.
		EncoreApplication.setAppContext(RuntimeEnvironment.getApplication());

		MetaSwitchSettings.INSTANCE.saveImapPasswordInSettings("4821");

		String stored = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluPasswordPref", null);
		assertFalse(stored.contains("4821"));
		assertEquals("4821", MetaSwitchSettings.INSTANCE.getImapPasswordFromSettings());
	}

	@Test
	public void dataSmsPasswordDecryptsUnderItsUserIdOnly() throws Exception {
		String sent = Crypto.encrypt("5551234", "9876", null);

		assertEquals("9876", com.att.infra.utils.Crypto.IMAP4.decrypt(sent, "5551234"));
		assertNotEquals("9876", com.att.infra.utils.Crypto.IMAP4.decrypt(sent, "5550000"));
	}
}
