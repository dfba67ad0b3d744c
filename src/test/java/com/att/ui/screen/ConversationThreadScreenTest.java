/*
 * Robolectric tests of the conversation thread screen, each working on the shared MBox singleton.
 * The first test stores a text and then a picture message in one thread, opens the screen at the
 * text and drives the main looper and list layout until both bubbles exist. It then checks the
 * bubble text, waits for the picture to load, checks that the opened message's bubble is expanded,
 * and checks that tapping the title opens the people list with the intent's recipients. The second
 * test opens a sent text, switches to edit mode, and checks that its body keeps the normal message
 * text colour.
 */
package com.att.ui.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.uinbox.db.AttachmentsTable;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConversationThreadScreenTest {

	/**
	 * Sender number for the first test; the second test uses only OTHER.
	 */
	private static final String FROM = "5551230001";
	private static final String OTHER = "5551230002";

	@Test
	public void groupThreadOpenedAtAMessageShowsItsBubblesAndOpensItsPeople() throws Exception {
		MBox mbox = MBox.getInstance();
		ArrayList<String> to = new ArrayList<String>(Arrays.asList(OTHER));
		// The text gets a time one minute (60000 ms) before the picture's, and the assertions
		// below expect it in row 0 and the picture in row 1.
		long now = System.currentTimeMillis();
		USmsMessage text = new USmsMessage();
		text.setAddresses(true, FROM, to);
		text.setText("see you at noon");
		text.setModified(now - 60000);
		IUMessage created = mbox.createMessage(text, true, false);
		// The thread created for the text; the picture is put into this same thread.
		long threadId = created.getThreadId();
		UMmsMessage picture = new UMmsMessage();
		picture.setAddresses(true, FROM, to);
		picture.setModified(now);
		// Passing threadId joins the picture message to the text's thread instead of opening a new
		// one.
		long pictureId = mbox.createMessage(picture, true, false, threadId).getId();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 20x20 bitmap encoded as PNG gives real image bytes to decode; the quality value
		// has no effect on lossless PNG.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		mbox.createAttachment(new ByteArrayInputStream(png.toByteArray()), pictureId, 0, "image/png", AttachmentsTable.TYPE_ATTACHMENT_METASWITCH, "pic.png");

		// Opens the screen at the text message, with both numbers as recipients and participants.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationThreadScreen.class)
				.putExtra("thread_id", threadId).putExtra("message_id", created.getId()).putExtra("sender", FROM)
				.putExtra("recipients", new String[] { FROM, OTHER }).putExtra("participants", FROM + " " + OTHER);
		// setup() takes the activity through create, start and resume.
		ConversationThreadScreen screen = Robolectric.buildActivity(ConversationThreadScreen.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.conversationList);
		// Robolectric lays out nothing by itself, so each pass runs queued main-thread work, then
		// measures and lays out the list at 720x1280 so that rows become child views; it gives up
		// after 100 passes, about five seconds.
		for (int i = 0; i < 100 && (list.getAdapter().getCount() < 2 || list.getChildCount() < 2); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 720, 1280);
		}

		// Exactly one row per stored message.
		assertEquals(2, list.getChildCount());
		assertEquals("see you at noon", ((TextView) list.getChildAt(0).findViewById(R.id.balloonText)).getText().toString());
		ViewGroup attachments = list.getChildAt(1).findViewById(R.id.conversationAttachmentsContainer);
		// The picture row shows its single attachment.
		assertEquals(1, attachments.getChildCount());
		// the picture is decoded off the main thread and handed on after a delay of the host's
		// clock, which moves only when the test moves it; the list may bind its rows again meanwhile
		for (int i = 0; i < 200 && ((ImageView) attachments.getChildAt(0)).getDrawable() == null; i++) {
			Thread.sleep(50);
			// Moves the main looper's clock on by 50 ms, which lets the delayed hand-over of the
			// decoded picture run.
			ShadowLooper.idleMainLooper(50);
			list.layout(0, 0, 720, 1280);
			attachments = list.getChildAt(1).findViewById(R.id.conversationAttachmentsContainer);
		}
		assertNotNull(((ImageView) attachments.getChildAt(0)).getDrawable());
		// the message it was opened at was found in the thread, and its bubble is open
		assertFalse(screen.isBubbleCollapsed(created));

		// The title view in the action bar's custom view is what opens the participants.
		screen.getActionBar().getCustomView().findViewById(R.id.ConversationScreenUsername).performClick();
		// The people list is started for a result, so it is read from the for-result queue.
		Intent people = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(PeopleListScreen.class.getName(), people.getComponent().getClassName());
		// The recipients reach the people list unchanged and in the same order.
		assertArrayEquals(new String[] { FROM, OTHER }, people.getStringArrayExtra("recipients"));
	}

	@Test
	public void aSentTextInEditModeIsNotShownAsADraft() throws Exception {
		MBox mbox = MBox.getInstance();
		USmsMessage text = new USmsMessage();
		// Unlike the first test, the first argument is false and the sender is "Me:"; the test
		// treats this as a message the user sent.
		text.setAddresses(false, "Me:", new ArrayList<String>(Arrays.asList(OTHER)));
		text.setText("on my way");
		text.setModified(System.currentTimeMillis());
		IUMessage created = mbox.createMessage(text, true, false);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationThreadScreen.class)
				.putExtra("thread_id", created.getThreadId()).putExtra("message_id", created.getId()).putExtra("sender", OTHER)
				.putExtra("recipients", new String[] { OTHER }).putExtra("participants", OTHER);
		ConversationThreadScreen screen = Robolectric.buildActivity(ConversationThreadScreen.class, intent).setup().get();
		// Edit mode is turned on before the list has been laid out, so the row is first bound
		// while editing.
		Shadows.shadowOf(screen).clickMenuItem(R.id.editThread);
		ListView list = screen.findViewById(R.id.conversationList);
		// Same pump as in the first test, but it waits for only one row.
		for (int i = 0; i < 100 && list.getChildCount() < 1; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 720, 1280);
		}

		TextView body = list.getChildAt(0).findViewById(R.id.balloonText);
		assertEquals("on my way", body.getText().toString());
		// The body keeps the ordinary message text colour, so it is not styled as a draft.
		assertEquals(screen.getResources().getColor(R.color.message_text), body.getCurrentTextColor());
	}
}
