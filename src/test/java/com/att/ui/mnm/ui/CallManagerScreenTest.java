package com.att.ui.mnm.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.stubs.StandIns;
import com.att.ui.mnm.logic.DataProfile;
import com.att.ui.mnm.logic.DataSchedule;
import com.att.ui.screen.GreetingOptionsScreenTest;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The call manager: a phone added on the screen, with its ring schedule, reaches the line's devices
 * and schedules in the message store, and the screen of a phone that has none shows them from the
 * store. A phone saved with no number gets the sorry dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CallManagerScreenTest {

	/**
	 * Metadata keys for the device list and the schedules of StandIns.NUMBER. The tests save that
	 * same number as DirectoryNumber, so the screens write under these keys.
	 */
	private static final String DEVICES = "Meta_SubscriberDevice_MetaSphere_ICM?device=" + StandIns.NUMBER;
	private static final String SCHEDULES = "Meta_Subscriber_MetaSphere_Schedules?device=" + StandIns.NUMBER;

	/**
	 * Created for every test but started only by the tests that reach the store; stop() in the
	 * teardown runs either way.
	 */
	private final StandIns standIns = new StandIns();

	@After
	public void stopStandIns() {
		standIns.stop();
		// MetaSwitchSettings is a shared singleton, so the sign-in and DirectoryNumber saved by
		// one test are cleared and committed here before the next test runs.
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.forceCommit();
	}

	@Test
	public void addedPhoneReachesTheStoreAndShowsFromIt() throws Exception {
		standIns.start();
		GreetingOptionsScreenTest.signIn(standIns);
		MetaSwitchSettings.INSTANCE.saveInSettings("DirectoryNumber", StandIns.NUMBER, true);
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost services = ((HostApplication) app).getServiceHost();

		CallManagerScreen screen = Robolectric.buildActivity(CallManagerScreen.class).setup().get();
		screen.findViewById(R.id.addNewPhone).performClick();
		// The add button starts the phone screen through the application. Popping its intent gives
		// the request that the phone's result is later matched to.
		Intent add = shadowOf(app).getNextStartedActivity();
		AddPhoneScreen phone = Robolectric.buildActivity(AddPhoneScreen.class, add).setup().get();
		// Done with no label or number typed yet must bring up a dialog instead of saving.
		phone.findViewById(R.id.done).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		((EditText) phone.findViewById(R.id.label)).setText("Office");
		((EditText) phone.findViewById(R.id.number)).setText("2065550111");
		phone.findViewById(R.id.addRings).performClick();
		Intent ring = shadowOf(phone).getNextStartedActivity();
		// Times 9:30 to 17:15 on Monday and Wednesday. These become "0930" and "1715" in the sent
		// schedules, and "0930-1715" with days 1 and 3 after the fetch.
		AddRingScheduleScreen times = Robolectric.buildActivity(AddRingScheduleScreen.class, ring).setup().get();
		((TimePicker) times.findViewById(R.id.startTime)).setHour(9);
		((TimePicker) times.findViewById(R.id.startTime)).setMinute(30);
		((TimePicker) times.findViewById(R.id.endTime)).setHour(17);
		((TimePicker) times.findViewById(R.id.endTime)).setMinute(15);
		times.findViewById(R.id.cbMonday).performClick();
		times.findViewById(R.id.cbWednesday).performClick();
		times.findViewById(R.id.done).performClick();
		// Results go back innermost first: the schedule reaches the phone screen before the
		// phone's done builds the result for the call manager, so that result already holds the
		// schedule.
		shadowOf(phone).receiveResult(ring, Activity.RESULT_OK, shadowOf(times).getResultIntent());
		phone.findViewById(R.id.done).performClick();
		shadowOf(screen).receiveResult(add, Activity.RESULT_OK, shadowOf(phone).getResultIntent());
		shadowOf(screen).clickMenuItem(R.id.send);

		// Returns null while the line has no device list yet. Index 1 of DestinationGroups is the
		// added phone, which follows the single row the list starts with.
		JsonObject office = services.settle(() -> {
			JsonElement devices = standIns.line.getMetaData(DEVICES);
			return devices == null ? null : devices.getAsJsonObject().getAsJsonArray("DestinationGroups")
					.get(1).getAsJsonObject().getAsJsonObject("Pattern");
		});
		assertEquals("2065550111", office.get("Number").getAsString());
		String sent = services.settle(() -> standIns.line.getMetaData(SCHEDULES)).toString();
		// The schedule's times are sent as four-digit strings, with the end before the start in
		// this serialised form.
		assertTrue(sent, sent.contains("\"EndTime\":{\"_\":\"1715\"},\"StartTime\":{\"_\":\"0930\"}"));

		// another phone of the line: nothing kept on it, the devices come from the store
		app.getSharedPreferences("numberProfiles", 0).edit().clear().commit();
		CallManagerScreen other = Robolectric.buildActivity(CallManagerScreen.class).setup().get();
		ListView rows = other.findViewById(R.id.listProfile);
		// Before the fetch, only the list's first row is shown.
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(other).clickMenuItem(R.id.get);
		// Waits for both a second row and a first schedule on it, so the checks below read a
		// complete profile.
		services.settle(() -> rows.getAdapter().getCount() == 2 ? ((DataProfile) rows.getAdapter().getItem(1)).getSchedule()[0] : null);
		DataProfile shown = (DataProfile) rows.getAdapter().getItem(1);
		assertEquals("Office", shown.getLabel());
		assertEquals("2065550111", shown.getNumber());
		assertEquals("0930-1715", shown.getSchedule()[0].getTime());
		// Monday and Wednesday come back as day numbers 1 and 3, counting from Sunday as 0 as in
		// the every-day test.
		assertArrayEquals(new int[] {1, 3}, shown.getSchedule()[0].getDays());
	}

	@Test
	public void scheduleOpenedForEditingShowsItsDays() {
		// as the phone screen opens a schedule row of its list
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddRingScheduleScreen.class)
				.putExtra("timesLabel", "09:30 Am-17:15 Pm").putExtra("daysNumber", "Monday,Wednesday");
		AddRingScheduleScreen times = Robolectric.buildActivity(AddRingScheduleScreen.class, edit).setup().get();
		// Only the days named in daysNumber are ticked; Tuesday is absent, so it stays clear.
		assertTrue(((CheckedTextView) times.findViewById(R.id.cbMonday)).isChecked());
		assertFalse(((CheckedTextView) times.findViewById(R.id.cbTuesday)).isChecked());
		assertTrue(((CheckedTextView) times.findViewById(R.id.cbWednesday)).isChecked());
	}

	@Test
	public void everyDayScheduleReachesTheStoreWithItsDays() throws Exception {
		standIns.start();
		GreetingOptionsScreenTest.signIn(standIns);
		MetaSwitchSettings.INSTANCE.saveInSettings("DirectoryNumber", StandIns.NUMBER, true);
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost services = ((HostApplication) app).getServiceHost();

		CallManagerScreen screen = Robolectric.buildActivity(CallManagerScreen.class).setup().get();
		screen.findViewById(R.id.addNewPhone).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		AddPhoneScreen phone = Robolectric.buildActivity(AddPhoneScreen.class, add).setup().get();
		((EditText) phone.findViewById(R.id.label)).setText("Office");
		((EditText) phone.findViewById(R.id.number)).setText("2065550111");
		phone.findViewById(R.id.addRings).performClick();
		Intent ring = shadowOf(phone).getNextStartedActivity();
		AddRingScheduleScreen times = Robolectric.buildActivity(AddRingScheduleScreen.class, ring).setup().get();
		((TimePicker) times.findViewById(R.id.startTime)).setHour(9);
		((TimePicker) times.findViewById(R.id.endTime)).setHour(17);
		// Ticking all seven boxes, Sunday first, must yield one schedule whose Days run 0 through
		// 6 in order.
		for (int day : new int[] {R.id.cbSunday, R.id.cbMonday, R.id.cbTuesday, R.id.cbWednesday,
				R.id.cbThursday, R.id.cbFriday, R.id.cbSaturday}) {
			times.findViewById(day).performClick();
		}
		times.findViewById(R.id.done).performClick();
		shadowOf(phone).receiveResult(ring, Activity.RESULT_OK, shadowOf(times).getResultIntent());
		phone.findViewById(R.id.done).performClick();
		shadowOf(screen).receiveResult(add, Activity.RESULT_OK, shadowOf(phone).getResultIntent());
		shadowOf(screen).clickMenuItem(R.id.send);

		String sent = services.settle(() -> standIns.line.getMetaData(SCHEDULES)).toString();
		assertTrue(sent, sent.contains("\"Days\":[{\"_\":0},{\"_\":1},{\"_\":2},{\"_\":3},{\"_\":4},{\"_\":5},{\"_\":6}]"));
	}

	@Test
	public void scheduleOnTwoDaysReachesItsScheduleGroupOnBothDays() throws Exception {
		standIns.start();
		GreetingOptionsScreenTest.signIn(standIns);
		MetaSwitchSettings.INSTANCE.saveInSettings("DirectoryNumber", StandIns.NUMBER, true);
		ServiceHost services = ((HostApplication) RuntimeEnvironment.getApplication()).getServiceHost();
		CallManagerScreen screen = Robolectric.buildActivity(CallManagerScreen.class).setup().get();
		// Office takes list place 2, after the row the list starts with, so its entries are in
		// ScheduleGroup-2.
		addPhone(screen, "Office", "2065550111", 9, 17, R.id.cbMonday, R.id.cbWednesday);
		shadowOf(screen).clickMenuItem(R.id.send);

		JsonArray office = groupTimes(services.settle(() -> standIns.line.getMetaData(SCHEDULES)), "2");
		// One WeeklySched entry per ticked day, each naming a single day: 1 for Monday, then 3 for
		// Wednesday, both from 0900 to 1700 for the whole hours 9 and 17.
		String day = "{\"ScheduleType\":{\"_\":\"WeeklySched\"},\"Days\":[{\"_\":%d}],"
				+ "\"EndTime\":{\"_\":\"1700\"},\"StartTime\":{\"_\":\"0900\"}}";
		assertEquals("[" + String.format(day, 1) + "," + String.format(day, 3) + "]", office.toString());
	}

	@Test
	public void twoPhonesRingingAtTheSameTimesReachOnlyTheirSharedScheduleGroup() throws Exception {
		standIns.start();
		GreetingOptionsScreenTest.signIn(standIns);
		MetaSwitchSettings.INSTANCE.saveInSettings("DirectoryNumber", StandIns.NUMBER, true);
		ServiceHost services = ((HostApplication) RuntimeEnvironment.getApplication()).getServiceHost();
		CallManagerScreen screen = Robolectric.buildActivity(CallManagerScreen.class).setup().get();
		// Office and Home take list places 2 and 3 with the same hours and the same day.
		addPhone(screen, "Office", "2065550111", 9, 17, R.id.cbMonday);
		addPhone(screen, "Home", "2065550122", 9, 17, R.id.cbMonday);
		shadowOf(screen).clickMenuItem(R.id.send);

		JsonElement sent = services.settle(() -> standIns.line.getMetaData(SCHEDULES));
		// The shared times go once under the group of both phones, ScheduleGroup-2,3. The group of
		// Office alone is sent with no entries. A missing group would make groupTimes return null
		// and fail here.
		assertEquals(0, groupTimes(sent, "2").size());
		assertEquals(1, groupTimes(sent, "2,3").size());
	}

	/** Adds a phone on the call manager's screen with one ring schedule of these whole hours on these days. */
	private static void addPhone(CallManagerScreen screen, String label, String number, int start, int end, int... days) {
		AddPhoneScreen phone = openNewPhone(screen, label, number);
		phone.findViewById(R.id.addRings).performClick();
		Intent ring = shadowOf(phone).getNextStartedActivity();
		// Both pickers get minute 0 as well as the hour, so the schedule covers exactly the whole
		// hours asked for.
		AddRingScheduleScreen times = Robolectric.buildActivity(AddRingScheduleScreen.class, ring).setup().get();
		((TimePicker) times.findViewById(R.id.startTime)).setHour(start);
		((TimePicker) times.findViewById(R.id.startTime)).setMinute(0);
		((TimePicker) times.findViewById(R.id.endTime)).setHour(end);
		((TimePicker) times.findViewById(R.id.endTime)).setMinute(0);
		for (int day : days) {
			times.findViewById(day).performClick();
		}
		times.findViewById(R.id.done).performClick();
		shadowOf(phone).receiveResult(ring, Activity.RESULT_OK, shadowOf(times).getResultIntent());
		phone.findViewById(R.id.done).performClick();
		// The result is matched to the request by the intent the add button started, which
		// phone.getIntent() returns.
		shadowOf(screen).receiveResult(phone.getIntent(), Activity.RESULT_OK, shadowOf(phone).getResultIntent());
	}

	/** The phone screen that the call manager's add button opens, with this label and number typed in. */
	private static AddPhoneScreen openNewPhone(CallManagerScreen screen, String label, String number) {
		screen.findViewById(R.id.addNewPhone).performClick();
		// Taken from the application, where the call manager's start of the phone screen is
		// queued; getNextStartedActivity removes it, so later calls see only later starts.
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AddPhoneScreen phone = Robolectric.buildActivity(AddPhoneScreen.class, add).setup().get();
		((EditText) phone.findViewById(R.id.label)).setText(label);
		((EditText) phone.findViewById(R.id.number)).setText(number);
		return phone;
	}

	/** The entries the sent schedules give the group of the phones at these list places (from 1), e.g. "1,2". */
	private static JsonArray groupTimes(JsonElement sent, String group) {
		// Expects the sent schedules as a JSON array of objects that each have a Name; any other
		// shape throws. Returns null when no group has the name, for example "ScheduleGroup-2,3"
		// for group "2,3".
		for (JsonElement item : sent.getAsJsonArray()) {
			if (item.getAsJsonObject().get("Name").getAsString().equals("ScheduleGroup-" + group)) {
				return item.getAsJsonObject().getAsJsonArray("Entries");
			}
		}
		return null;
	}

	/**
	 * The screen of a phone kept in slot 1 of the call manager's list, which holds two phones, with
	 * ring schedules of these times on Monday and Wednesday, stored as the screen stores them.
	 */
	private static AddPhoneScreen openStoredPhone(String... times) {
		Application app = RuntimeEnvironment.getApplication();
		// The list is seeded with two phones, so deleting slot 1 can be checked against a count of
		// 2.
		app.getSharedPreferences("numberProfiles", 0).edit().putInt("numberProfiles", 2).commit();
		SharedPreferences.Editor stored = app.getSharedPreferences("Profile_1", 0).edit()
				.putString("Label", "Office").putString("Number", "2065550111")
				.putInt("lenofSchedule", times.length);
		// Keys are joined as strings, so schedule 0 stores days_00 = 1 and days_01 = 3, and
		// schedule 1 stores days_10 and days_11. With no times, only lenofSchedule 0 is written.
		for (int i = 0; i < times.length; i++) {
			stored.putString("time_" + i, times[i]).putInt("dayAr" + i, 7)
					.putInt("days_" + i + 0, 1).putInt("days_" + i + 1, 3);
		}
		stored.commit();
		// listPosition 1 matches the Profile_1 slot seeded above; Label and Number also travel as
		// extras.
		Intent edit = new Intent(app, AddPhoneScreen.class).putExtra("listPosition", 1)
				.putExtra("Label", "Office").putExtra("Number", "2065550111");
		return Robolectric.buildActivity(AddPhoneScreen.class, edit).setup().get();
	}

	@Test
	public void deletedPhoneLowersTheStoredCountAndLeavesItsSlotEmpty() {
		Application app = RuntimeEnvironment.getApplication();
		// Opened with no schedules, so only the label, the number and the count are in play.
		AddPhoneScreen phone = openStoredPhone();

		phone.findViewById(R.id.deletePhone).performClick();

		// The count drops from 2 to 1, and every key of slot 1 is removed.
		assertEquals(1, app.getSharedPreferences("numberProfiles", 0).getInt("numberProfiles", 0));
		assertTrue(app.getSharedPreferences("Profile_1", 0).getAll().isEmpty());
	}

	@Test
	public void scheduleAddedToAStoredPhoneListsEachScheduleOnce() {
		// Two stored schedules, then a third added through the schedule screen, from 7 to 8 on
		// Friday.
		AddPhoneScreen phone = openStoredPhone("09:30 Am-17:15 Pm", "18:00 Pm-22:00 Pm");
		phone.findViewById(R.id.addRings).performClick();
		Intent ring = shadowOf(phone).getNextStartedActivity();
		AddRingScheduleScreen times = Robolectric.buildActivity(AddRingScheduleScreen.class, ring).setup().get();
		((TimePicker) times.findViewById(R.id.startTime)).setHour(7);
		((TimePicker) times.findViewById(R.id.endTime)).setHour(8);
		times.findViewById(R.id.cbFriday).performClick();
		times.findViewById(R.id.done).performClick();

		shadowOf(phone).receiveResult(ring, Activity.RESULT_OK, shadowOf(times).getResultIntent());

		ListView rows = phone.findViewById(R.id.listSchedule);
		// The stored rows keep their places and are not listed again; the new schedule is appended
		// with Friday as day 5.
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("09:30 Am-17:15 Pm", ((DataSchedule) rows.getAdapter().getItem(0)).getTime());
		assertEquals("18:00 Pm-22:00 Pm", ((DataSchedule) rows.getAdapter().getItem(1)).getTime());
		assertArrayEquals(new int[] {5}, ((DataSchedule) rows.getAdapter().getItem(2)).getMarksDays());
	}

	@Test
	public void tappedScheduleRowIsEditedInPlace() {
		AddPhoneScreen phone = openStoredPhone("09:30 Am-17:15 Pm", "18:00 Pm-22:00 Pm");
		ListView rows = phone.findViewById(R.id.listSchedule);
		// Tapping the second row passes its index as listPosition, so the returned result replaces
		// that row instead of adding one.
		rows.getChildAt(1).performClick();
		Intent ring = shadowOf(phone).getNextStartedActivity();
		assertEquals(1, ring.getIntExtra("listPosition", -1));
		AddRingScheduleScreen times = Robolectric.buildActivity(AddRingScheduleScreen.class, ring).setup().get();
		((TimePicker) times.findViewById(R.id.endTime)).setHour(23);
		times.findViewById(R.id.done).performClick();

		shadowOf(phone).receiveResult(ring, Activity.RESULT_OK, shadowOf(times).getResultIntent());

		// Only the end hour changed, so row 1 reads 18:00 to 23:00 and the count stays 2.
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("09:30 Am-17:15 Pm", ((DataSchedule) rows.getAdapter().getItem(0)).getTime());
		assertEquals("18:00 Pm-23:00 Pm", ((DataSchedule) rows.getAdapter().getItem(1)).getTime());
	}

	@Test
	public void phoneKeepsItsLabelAndNumberAfterAScheduleRowIsEdited() {
		AddPhoneScreen phone = openStoredPhone("09:30 Am-17:15 Pm");
		((ListView) phone.findViewById(R.id.listSchedule)).getChildAt(0).performClick();
		Intent ring = shadowOf(phone).getNextStartedActivity();
		AddRingScheduleScreen times = Robolectric.buildActivity(AddRingScheduleScreen.class, ring).setup().get();
		// Done with nothing changed still returns a result, and handling it must not blank the
		// phone's label or number fields.
		times.findViewById(R.id.done).performClick();

		shadowOf(phone).receiveResult(ring, Activity.RESULT_OK, shadowOf(times).getResultIntent());

		assertEquals("Office", ((EditText) phone.findViewById(R.id.label)).getText().toString());
		assertEquals("2065550111", ((EditText) phone.findViewById(R.id.number)).getText().toString());
	}

	@Test
	public void daysTakenOffAScheduleStayOffWhenThePhoneIsOpenedAgain() {
		AddPhoneScreen phone = openStoredPhone("09:30 Am-17:15 Pm");
		((ListView) phone.findViewById(R.id.listSchedule)).getChildAt(0).performClick();
		Intent ring = shadowOf(phone).getNextStartedActivity();
		AddRingScheduleScreen times = Robolectric.buildActivity(AddRingScheduleScreen.class, ring).setup().get();
		// The stored schedule already ticks Monday and Wednesday, so these clicks untick them, and
		// Friday is ticked.
		times.findViewById(R.id.cbMonday).performClick();
		times.findViewById(R.id.cbWednesday).performClick();
		times.findViewById(R.id.cbFriday).performClick();
		times.findViewById(R.id.done).performClick();
		shadowOf(phone).receiveResult(ring, Activity.RESULT_OK, shadowOf(times).getResultIntent());
		// Done on the phone screen stores the edit. The next screen is built from the same intent,
		// so it reads the same slot back.
		phone.findViewById(R.id.done).performClick();

		AddPhoneScreen again = Robolectric.buildActivity(AddPhoneScreen.class, phone.getIntent()).setup().get();

		ListView rows = again.findViewById(R.id.listSchedule);
		assertArrayEquals(new int[] {5}, ((DataSchedule) rows.getAdapter().getItem(0)).getMarksDays());
	}

	@Test
	public void phoneTypedAndLeftWithBackIsKept() {
		CallManagerScreen screen = Robolectric.buildActivity(CallManagerScreen.class).setup().get();
		AddPhoneScreen phone = openNewPhone(screen, "Office", "2065550111");

		// Back instead of done must still produce a result that holds the typed label and number.
		phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(screen).receiveResult(phone.getIntent(), Activity.RESULT_OK, shadowOf(phone).getResultIntent());

		ListView rows = screen.findViewById(R.id.listProfile);
		// The typed phone appears after the list's first row.
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Office", ((DataProfile) rows.getAdapter().getItem(1)).getLabel());
		assertEquals("2065550111", ((DataProfile) rows.getAdapter().getItem(1)).getNumber());
	}

	@Test
	public void showMyNumberComesBackFromTheScheduleScreenForANewPhone() {
		Application app = RuntimeEnvironment.getApplication();
		CallManagerScreen screen = Robolectric.buildActivity(CallManagerScreen.class).setup().get();
		AddPhoneScreen phone = openNewPhone(screen, "Office", "2065550111");
		phone.findViewById(R.id.EnableCallPresentation).performClick();
		phone.findViewById(R.id.addRings).performClick();
		AddRingScheduleScreen times = Robolectric.buildActivity(AddRingScheduleScreen.class, shadowOf(phone).getNextStartedActivity()).setup().get();
		// Cancel on the schedule screen starts a fresh phone screen instead of only finishing, and
		// that screen must carry the ticked show-my-number box.
		times.findViewById(R.id.cancel).performClick();
		AddPhoneScreen again = Robolectric.buildActivity(AddPhoneScreen.class, shadowOf(times).getNextStartedActivity()).setup().get();

		again.findViewById(R.id.done).performClick();

		// The new phone lands in slot 1, the place after the list's first row.
		assertTrue(app.getSharedPreferences("Profile_1", 0).getBoolean("callPresentation", false));
	}

	@Test
	public void showMyNumberTickedOnANewPhoneIsStored() {
		Application app = RuntimeEnvironment.getApplication();
		CallManagerScreen screen = Robolectric.buildActivity(CallManagerScreen.class).setup().get();
		AddPhoneScreen phone = openNewPhone(screen, "Office", "2065550111");
		phone.findViewById(R.id.EnableCallPresentation).performClick();

		phone.findViewById(R.id.done).performClick();

		assertTrue(app.getSharedPreferences("Profile_1", 0).getBoolean("callPresentation", false));
	}

}
