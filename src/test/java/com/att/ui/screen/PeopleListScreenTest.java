/*
 * Tests that the people list drops repeated entries and the "Me:" entry, opens contact info for
 * the row that is tapped, and passes a message sent from there back to its own caller.
 */
package com.att.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PeopleListScreenTest {

	@Test
	public void listsParticipantsAndHandsBackAMessageSentToOne() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PeopleListScreen.class);
		// Four entries, one repeated and one "Me:" entry; with is_remove_contact_me set, two rows
		// remain.
		intent.putExtra("recipients", new String[] { "+15551230001", "Me:+15550000000", "+15551230002", "+15551230001" });
		intent.putExtra("is_remove_contact_me", true);
		PeopleListScreen screen = Robolectric.buildActivity(PeopleListScreen.class, intent).setup().get();

		ListView list = screen.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());

		// Position 1 is +15551230002, so the two remaining rows keep their original order.
		list.performItemClick(null, 1, 1);
		ShadowActivity shadow = Shadows.shadowOf(screen);
		Intent contactInfo = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ContactInfoScreen.class.getName(), contactInfo.getComponent().getClassName());
		assertEquals("+15551230002", contactInfo.getStringExtra("phone_number"));

		Intent sent = new Intent().putExtra("message_id", 42L).putExtra("thread_id", 9L);
		// Acts as contact info returning OK after a message was sent; the screen then finishes and
		// hands on the message id with a recipient count of 1.
		shadow.receiveResult(contactInfo, Activity.RESULT_OK, sent);

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(42L, shadow.getResultIntent().getLongExtra("message_id", 0));
		assertEquals(1, shadow.getResultIntent().getIntExtra("recipients_count", 0));
	}
}
