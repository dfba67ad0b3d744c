/*
 * Feeds VideoSyncService two provisioning-success intents directly through onHandleIntent and
 * checks the stored VIDEO_STATUS ordinal. A DATA payload with responseCode 409 leaves it at
 * PROVISION_IN_PROGRESS; only responseCode 200 moves it to PROVISION_DONE_WAIT_FOR_USERS.
 */
package com.att.video;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.att.android.video.adapter.objects.VideoSdkIntents;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.video.VideoConsts.VideoStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoSyncServiceTest {

	@Test
	public void onlyAnOkProvisioningResultMovesTheStatusOn() {
		// The status is seeded first so the 409 case has a known value to stay at.
		MetaSwitchSettings.INSTANCE.saveInSettings("VIDEO_STATUS", VideoStatus.PROVISION_IN_PROGRESS.ordinal(), true);
		VideoSyncService service = new VideoSyncService();

		service.onHandleIntent(new Intent(VideoSdkIntents.VIDEO_SDK_PROVISIONING_SUCCESS_INTENT)
				.putExtra("DATA", "{\"responseCode\":409}"));
		assertEquals(VideoStatus.PROVISION_IN_PROGRESS.ordinal(), MetaSwitchSettings.INSTANCE.getLongFromSettings("VIDEO_STATUS"));

		service.onHandleIntent(new Intent(VideoSdkIntents.VIDEO_SDK_PROVISIONING_SUCCESS_INTENT)
				.putExtra("DATA", "{\"responseCode\":200}"));
		assertEquals(VideoStatus.PROVISION_DONE_WAIT_FOR_USERS.ordinal(), MetaSwitchSettings.INSTANCE.getLongFromSettings("VIDEO_STATUS"));
	}
}
