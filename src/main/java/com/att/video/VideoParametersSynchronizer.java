/*
 * Fetches video-experience thresholds and a device certification verdict from a provisioning
 * server, stores them in MetaSwitchSettings, and answers whether each threshold has been reached.
 * loadParametersFromServer does the network work on a new thread, while
 * loadParametersFromSharedPrefrences restores the stored values synchronously; both fill the same
 * volatile fields that the is...Expired checks read. The certification result comes from a
 * response header, and the JSON body is parsed only when the device is certified. A successful
 * pass records a sync time that isSynchronised compares against a one-day window.
 */
package com.att.video;

import android.os.Build;

import com.att.http.HTTPRequestHandler;
import com.att.logger.Log;
import com.att.ui.data.UiConstants;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class VideoParametersSynchronizer {
	public static final String TAG = "VideoParametersSynchronizer";
	/**
	 * Device model plus OS release, appended to the base URL from settings; the space after
	 * "Android" is turned into %20 before the request is built.
	 */
	private static final String SERVER_URL = Build.MODEL+"/version/Android "+Build.VERSION.RELEASE;

	private static final String LAST_SYNC_TIME_STAMP = "lastSyncTimeStamp";

	private String CERTIFICATION_HEADER = "X-ATT-Video-Service-Response-Code";

	/**
	 * 86,400,000 ms, the unit for the day-based checks and the sync freshness window.
	 */
	private static long TWENTYFOUR_HOURS = 24 * 60 * 60 * 1000;

	/**
	 * toString gives the JSON field name read from the response body, while name() gives the
	 * settings key the value is saved under and later reloaded from.
	 */
	public enum VideoNotificationParameters {
		REMINDER_DAYS_COUNT("ReminderDaysCount"), DAYS_COUNT("DaysCount"), SESSION_COUNT(
				"SessionCount"), REMINDER_SESSION_COUNT(
						"ReminderSessionCount"), DONT_SHOW_ME_AGAIN_COUNT("DontShowMeAgainCount");

		private String string;

		private VideoNotificationParameters(String string) {
			this.string = string;
		}

		public String toString() {
			return string;
		}

	}

	/**
	 * Volatile because the background sync thread writes these while other threads read them
	 * through the getters.
	 */
	private volatile int reminderDaysCount;
	private volatile int daysCount;
	private volatile int sessionCount;
	private volatile int reminderSessionCount;
	private volatile int dontShowMeAgainCount;

	private volatile boolean certified;

	/**
	 * Read only in the constructor, so isSynchronised reflects the sync time stored when this
	 * object was created.
	 */
	private long lastSyncTimeStamp;

	public VideoParametersSynchronizer(){
		// A default of -1 makes isSynchronised return false until a sync time has been stored.
		this.lastSyncTimeStamp = MetaSwitchSettings.INSTANCE.getLongFromSettings(LAST_SYNC_TIME_STAMP, -1);
	}

	public void loadParametersFromServer() {

		// Runs on its own thread, so callers return at once and the fields change later without
		// any notification.
		new Thread() {

			@Override
			public void run() {
				String url =  MetaSwitchSettings.INSTANCE.getStringFromSettings("DeviceSURL", "http://video.provisioning.example/provisioning/v1/devices/plguinMetaData/model/") + SERVER_URL;
				Log.v(TAG, "Sychronizing video experience data from server :" + url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {

					url = url.replace(" ", "%20");
					HttpRequestBase mHttpget = new HttpGet(url);
					Log.v(
							TAG,
							"Sending request to sync video experience parameters from provisioning server");
					Log.v(TAG, "THE REQUEST: " + url);

					String resString;
					HttpResponse response = httpclient
							.execute(mHttpget);

					if (response != null) {
						// If the response lacks this header, getFirstHeader yields null and the
						// resulting exception lands in the outer catch, so no sync time is saved.
						String value = response.getFirstHeader(
								CERTIFICATION_HEADER).getValue();
						if (value.contains("200 OK")) {
							Log.v(TAG,
									"SERVER RESPONSE 200 OK ,device is certified");
							setCertified(true);
							VideoUtils.setDeviceCertificationStatus(VideoConsts.DeviceCertificationStatus.CERTIFIED);
						} else if (value.contains("123")) {
							Log.v(TAG,
									"SERVER RESPONSE 123 Incapable Device ,device is not capable");
							setCertified(false);
							VideoUtils.setDontShowMeAgain();
							// Returning here skips saving the sync time; the finally block still
							// shuts the client down.
							return;
						} else {
							Log.v(TAG, "SERVER RESPONSE " + value
									+ " ,device is not certified");
							setCertified(false);
							VideoUtils.setDeviceCertificationStatus(VideoConsts.DeviceCertificationStatus.NOT_CERTIFIED);
						}

						// Since certified was set just above, the body is parsed only after the
						// 200 OK branch and only when the engineering-screen flag is off.
						if (!UiConstants
								.isUSE_VIDEO_EXPERIENCE_PARAMETERS_FROM_ENGS_CREEN()
								&& isCertified()) {
							resString = HTTPRequestHandler
									.getContentFromHTTP(response);
							JSONObject j = new JSONObject(resString);
							Log.v(TAG,
									"video experience response body\n"
											+ resString);
							// Each parameter has its own try, so a missing or non-numeric field
							// zeroes only that value in memory and leaves its previously stored
							// setting untouched.
							try {
								setDontShowMeAgainCount(Integer.parseInt(j.get(
										VideoNotificationParameters.DONT_SHOW_ME_AGAIN_COUNT
												.toString()).toString()));
								MetaSwitchSettings.INSTANCE.saveInSettings(
										VideoNotificationParameters.DONT_SHOW_ME_AGAIN_COUNT
												.name(),
										getDontShowMeAgainCount(), true);
							} catch (Exception e) {
								setDontShowMeAgainCount(0);
								Log.v(
										TAG,
										"Fail to save dont show me again count parameter from server set it to 0");
								Log.e(TAG, e);
							}
							try {
								setReminderDaysCount(Integer.parseInt(j.get(
										VideoNotificationParameters.REMINDER_DAYS_COUNT
												.toString()).toString()));
								MetaSwitchSettings.INSTANCE.saveInSettings(
										VideoNotificationParameters.REMINDER_DAYS_COUNT
												.name(),
										getReminderDaysCount(), true);
							} catch (Exception e) {
								setReminderDaysCount(0);
								Log.v(
										TAG,
										"Fail to save Reminder days count parameter from server set it to 0");
								Log.e(TAG, e);
							}
							try {
								setDaysCount(Integer.parseInt(j.get(
										VideoNotificationParameters.DAYS_COUNT
												.toString()).toString()));
								MetaSwitchSettings.INSTANCE.saveInSettings(
										VideoNotificationParameters.DAYS_COUNT
												.name(),
										getDaysCount(), true);
							} catch (Exception e) {
								setDaysCount(0);
								Log.v(
										TAG,
										"Fail to save days count parameter from server set it to 0");
								Log.e(TAG, e);
							}
							try {
								setSessionCount(Integer.parseInt(j.get(
										VideoNotificationParameters.SESSION_COUNT
												.toString()).toString()));
								MetaSwitchSettings.INSTANCE.saveInSettings(
										VideoNotificationParameters.SESSION_COUNT
												.name(),
										getSessionCount(), true);
							} catch (Exception e) {
								setSessionCount(0);
								Log.v(
										TAG,
										"Fail to save sessions count parameter from server set it to 0");
								Log.e(TAG, e);
							}
							try {
								setReminderSessionCount(Integer.parseInt(j.get(
										VideoNotificationParameters.REMINDER_SESSION_COUNT
												.toString()).toString()));
								MetaSwitchSettings.INSTANCE.saveInSettings(
										VideoNotificationParameters.REMINDER_SESSION_COUNT
												.name(),
										getReminderSessionCount(), true);
							} catch (Exception e) {
								setReminderSessionCount(0);
								Log.v(
										TAG,
										"Fail to save sessions count parameter from server set it to 0");
								Log.e(TAG, e);
							}
						}
					}

					// Reached after any non-123 verdict, including uncertified devices whose body
					// was never read.
					MetaSwitchSettings.INSTANCE.saveInSettings(LAST_SYNC_TIME_STAMP, System.currentTimeMillis(), true);
				} catch (Exception e) {
					Log.e(
							TAG,
							"Fail to load video experience parameter from provisioning server",
							e);
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	/**
	 * Values are stored as longs and narrowed to int; absent keys come back as 0, which the
	 * session and day checks treat as disabled.
	 */
	public void loadParametersFromSharedPrefrences() {
		setDontShowMeAgainCount((int) MetaSwitchSettings.INSTANCE.getLongFromSettings(
				VideoNotificationParameters.DONT_SHOW_ME_AGAIN_COUNT.name(), (long) 0));
		setDaysCount((int) MetaSwitchSettings.INSTANCE.getLongFromSettings(
				VideoNotificationParameters.DAYS_COUNT.name(), (long) 0));
		setReminderDaysCount((int) MetaSwitchSettings.INSTANCE.getLongFromSettings(
				VideoNotificationParameters.REMINDER_DAYS_COUNT.name(), (long) 0));
		setSessionCount((int) MetaSwitchSettings.INSTANCE.getLongFromSettings(
				VideoNotificationParameters.SESSION_COUNT.name(), (long) 0));
		setReminderSessionCount((int) MetaSwitchSettings.INSTANCE.getLongFromSettings(
				VideoNotificationParameters.REMINDER_SESSION_COUNT.name(), (long) 0));
		setCertified(VideoUtils.isDeviceCertified());
	}

	/**
	 * Both the session total and the threshold must be non-zero; for example, a threshold of 5
	 * expires once 5 sessions have been counted.
	 */
	public boolean isNumberOfSessionsExpired() {
		long sessions = VideoUtils.getNumberOfSessionsSinceInstallation();
		return (sessions != 0) && (getSessionCount() != 0)
				&& (sessions >= getSessionCount());
	}

	/**
	 * Compares the same session total as isNumberOfSessionsExpired, but against the reminder
	 * threshold.
	 */
	public boolean isReminderNumberOfSessionsExpired() {
		long reminderSessions = VideoUtils
				.getNumberOfSessionsSinceInstallation();
		return (reminderSessions != 0) && (getReminderSessionCount() != 0)
				&& (reminderSessions >= getReminderSessionCount());
	}

	/**
	 * Measures from the first login time in settings; a days count of 3 needs at least 259,200,000
	 * ms to have passed.
	 */
	public boolean isDaysCountExpired() {
		long loginTimeStamp = MetaSwitchSettings.INSTANCE.getLongFromSettings(
				"firstLoginTimeStamp",
				0);
		if ((loginTimeStamp != 0) && (getDaysCount() != 0)) {
			long daysFromLogin = System.currentTimeMillis() - loginTimeStamp;
			if (daysFromLogin >= (TWENTYFOUR_HOURS * getDaysCount())) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Measures from the last skipped time, so each new skip restarts the reminder window; a zero
	 * timestamp or count means never expired.
	 */
	public boolean isReminderDaysCountExpired() {

		long lastSkippedTimeStamp = VideoUtils.getSkippedTimeStamp();

		if ((lastSkippedTimeStamp != 0) && (getReminderDaysCount() != 0)) {
			long daysFromLastSkipped = System.currentTimeMillis()
					- lastSkippedTimeStamp;
			if (daysFromLastSkipped >= (TWENTYFOUR_HOURS * getReminderDaysCount())) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Unlike the other checks, a count of 0 is not disabled: any counter of 0 or more returns
	 * true.
	 */
	public boolean isDontShowMeAgainCounterExpired() {
		int counter = VideoUtils.getDontShowMeAgainCounter();
		return counter >= getDontShowMeAgainCount();

	}

	public boolean isCertified() {
		return certified;
	}

	private void setCertified(boolean certified) {
		this.certified = certified;
	}

	public int getReminderDaysCount() {
		return reminderDaysCount;
	}

	private void setReminderDaysCount(int reminderDaysCount) {
		this.reminderDaysCount = reminderDaysCount;
	}

	public int getDaysCount() {
		return daysCount;
	}

	private void setDaysCount(int daysCount) {
		this.daysCount = daysCount;
	}

	public int getSessionCount() {
		return sessionCount;
	}

	private void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

	public int getReminderSessionCount() {
		return reminderSessionCount;
	}

	private void setReminderSessionCount(int reminderSessionCount) {
		this.reminderSessionCount = reminderSessionCount;
	}

	public int getDontShowMeAgainCount() {
		return dontShowMeAgainCount;
	}

	public void setDontShowMeAgainCount(int dontShowMeAgainCount) {
		this.dontShowMeAgainCount = dontShowMeAgainCount;
	}

	/**
	 * True while no more than 24 hours have passed since the sync time loaded in the constructor.
	 */
	public boolean isSynchronised() {
		long currentTime = System.currentTimeMillis();
		return currentTime - lastSyncTimeStamp <= TWENTYFOUR_HOURS;
	}
}
