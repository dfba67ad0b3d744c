package com.att.encore.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.implementation.FormattedNameCacheImpl;
import com.att.ui.adapters.ThreadViewAdapter;
import com.att.ui.data.RichAttachment;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BubbleViewProviderTest {

	private static final String SENDER = "+15551230001";

	@Test
	public void textAndPictureMessagesShowTwoBubbles() {
		Application app = RuntimeEnvironment.getApplication();
		EncoreApplication.setAppContext(app);
		ConversationThreadScreen screen = Robolectric.buildActivity(ConversationThreadScreen.class).get();
		FormattedNameCacheImpl names = new FormattedNameCacheImpl();
		ContactUtils.FormattedSender sender = new ContactUtils.FormattedSender();
		sender.name = "Dana";
		names.put(SENDER, sender);
		ThreadViewAdapter adapter = new ThreadViewAdapter(screen, null, null, true, null, names);
		BubbleViewProvider provider = new BubbleViewProvider(screen, null, adapter, screen, null, names);

		USmsMessage text = new USmsMessage();
		text.setId(1);
		text.setSubType(IUMessage.MESSAGE_SUBTYPE_RECEIVED);
		text.setSender(SENDER);
		text.setText("see you at noon");
		text.setModified(System.currentTimeMillis());
		UMmsMessage picture = new UMmsMessage();
		picture.setId(2);
		picture.setSubType(IUMessage.MESSAGE_SUBTYPE_RECEIVED);
		picture.setSender(SENDER);
		picture.setModified(System.currentTimeMillis());
		picture.setAttachmentCount(1);
		RichAttachment photo = new RichAttachment();
		photo.messageId = 2;
		photo.mimeType = "image/jpeg";
		photo.fileName = "photo.jpg";
		photo.mediaUri = app.getFilesDir() + "/photo.jpg";

		View textBubble = provider.getView(ThreadViewAdapter.IUMessageBubbleModel.obtain(text, null, adapter), 0, null);
		View pictureBubble = provider.getView(
				ThreadViewAdapter.IUMessageBubbleModel.obtain(picture, new RichAttachment[] { photo }, adapter), 1, null);

		assertEquals("see you at noon", ((TextView) textBubble.findViewById(R.id.balloonText)).getText().toString());
		assertEquals("Dana", ((TextView) textBubble.findViewById(R.id.conversationUsername)).getText().toString());
		assertEquals(View.GONE, textBubble.findViewById(R.id.DeleteBt).getVisibility());
		ViewGroup attachments = (ViewGroup) pictureBubble.findViewById(R.id.conversationAttachmentsContainer);
		assertEquals(View.VISIBLE, attachments.getVisibility());
		assertEquals(1, attachments.getChildCount());
		assertTrue(attachments.getChildAt(0) instanceof ImageView);
		assertEquals(app.getString(R.string.attachment_image), pictureBubble.getContentDescription());
	}
}
