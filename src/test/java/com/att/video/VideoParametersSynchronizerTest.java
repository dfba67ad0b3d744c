/*
 * Runs a local VideoCertificationServer that certifies this device's Build.MODEL with five counts,
 * points the DeviceSURL setting at it and triggers a server load. After the sync timestamp
 * appears, a fresh synchronizer must report itself synchronised and read the certified flag and
 * the same five counts back from shared preferences.
 */
package com.att.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.att.stubs.VideoCertificationServer;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The video experience parameters of this device model, from the device-certification server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoParametersSynchronizerTest {

	@Test
	public void aCertifiedModelStoresTheServersParameters() throws Exception {
		VideoCertificationServer server = new VideoCertificationServer();
		server.start(0);
		try {
			server.setCertified(Build.MODEL, 7, 3, 5, 2, 4);
			MetaSwitchSettings.INSTANCE.saveInSettings("DeviceSURL", server.getUrlSetting(), true);
			new VideoParametersSynchronizer().loadParametersFromServer();
			// The load can complete after the call returns, so this polls up to 200 × 50 ms, 10 s
			// in all, until lastSyncTimeStamp leaves -1.
			for (int i = 0; i < 200 && MetaSwitchSettings.INSTANCE.getLongFromSettings("lastSyncTimeStamp") == -1; i++) {
				Thread.sleep(50);
			}
		} finally {
			server.stop();
		}
		VideoParametersSynchronizer sync = new VideoParametersSynchronizer();
		assertTrue(sync.isSynchronised());
		sync.loadParametersFromSharedPrefrences();
		assertTrue(sync.isCertified());
		assertEquals(7, sync.getDaysCount());
		assertEquals(3, sync.getReminderDaysCount());
		assertEquals(5, sync.getSessionCount());
		assertEquals(2, sync.getReminderSessionCount());
		assertEquals(4, sync.getDontShowMeAgainCount());
	}
}
