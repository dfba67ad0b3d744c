/*
 * Checks three helpers. Utils.getClassToTcContacting maps each login or provisioning status to the
 * setup screen it opens, and Utils.parseAttachments rebuilds a draft from its attachments as a
 * Spanned. The draft has a text span over the text and a picture span over a placeholder
 * character. Smileys.getSmileyResource gives the drawable for a named smiley.
 */
package com.att.ui.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Spanned;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.RichAttachment;
import com.att.ui.media.FramedImageSpan;
import com.att.ui.media.InsertTextSpan;
import com.att.ui.screen.ConversationListScreen;
import com.att.ui.tc.LoginAuthenticationScreen;
import com.att.ui.tc.TCCongratulationsScreen;
import com.att.ui.tc.TCContactingScreen;
import com.att.ui.tc.TCIssueSettingUp;
import com.att.ui.tc.TCNoNewMailboxAvailableScreen;
import com.att.ui.tc.TCSetupIssueScreen;
import com.att.ui.tc.TCSorryScreen;
import com.att.ui.tc.TCTryAgainScreen;
import com.att.ui.tc.TCUnableVerifyUser;
import com.att.uinbox.login.LoginConstants;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void eachLoginStatusLeadsToItsSetUpScreen() {
		// Status 200 alone depends on a stored flag: while the congratulations screen has not been
		// shown it goes there, and once shown it goes to the conversation list.
		MetaSwitchSettings.INSTANCE.saveInSettings("wasCongratulationsDisplayed", false, true);
		assertEquals(TCCongratulationsScreen.class, Utils.getClassToTcContacting(200L));
		MetaSwitchSettings.INSTANCE.saveInSettings("wasCongratulationsDisplayed", true, true);
		assertEquals(ConversationListScreen.class, Utils.getClassToTcContacting(200L));

		// Every other status picks its own screen, whether given as a literal code or through the
		// LoginConstants enums.
		assertEquals(TCContactingScreen.class,
				Utils.getClassToTcContacting(LoginConstants.NimbusLoginStatus.FAILED_NEED_TO_RETRY.getStatus()));
		assertEquals(LoginAuthenticationScreen.class, Utils.getClassToTcContacting(10002L));
		assertEquals(TCUnableVerifyUser.class, Utils.getClassToTcContacting(10004L));
		assertEquals(TCTryAgainScreen.class,
				Utils.getClassToTcContacting(LoginConstants.TGuardTokenErrorCodes.TOKEN_CORRUPTED_EXPIRED_202.getErrorCode()));
		assertEquals(TCIssueSettingUp.class, Utils.getClassToTcContacting(4007L));
		assertEquals(TCSetupIssueScreen.class, Utils.getClassToTcContacting(
				LoginConstants.NimbusLoginStatus.FAILED_ACCOUNT_DELETED_WHILE_IN_STEADY_STATE.getStatus()));
		assertEquals(TCNoNewMailboxAvailableScreen.class,
				Utils.getClassToTcContacting(LoginConstants.NimbusProvisioningStatus.PROVISIONING_UNAVAILABLE.getStatus()));
		assertEquals(TCSorryScreen.class, Utils.getClassToTcContacting(420L));
	}

	@Test
	public void aDraftComesBackAsItsTextThenAPicturePlaceholder() {
		// The activity is built but not set up; it only serves as a context for the parser.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		RichAttachment text = new RichAttachment();
		text.id = 1;
		text.mimeType = "text/plain";
		text.plainTextAttachment = "Hi";
		RichAttachment picture = new RichAttachment();
		picture.id = 2;
		picture.mimeType = "image/jpeg";
		picture.mediaUri = "/sdcard/p.jpg";
		picture.fileName = "p.jpg";

		Spanned draft = (Spanned) Utils.parseAttachments(activity, null, 5L, new RichAttachment[] { text, picture }, false, false, null);

		// Text attachments come first, then the picture: "Hi", a line break, one placeholder
		// character standing for the picture, and a closing line break.
		assertEquals("Hi" + Utils.NEW_LINE + Utils.TAG_SPAN_IMAGE_CHAR + Utils.NEW_LINE, draft.toString());
		// The text span over the first two characters keeps the text attachment's id, 1.
		assertEquals(1L, draft.getSpans(0, 2, InsertTextSpan.class)[0].getAttachmentId());
		FramedImageSpan[] pictures = draft.getSpans(0, draft.length(), FramedImageSpan.class);
		// The picture span starts at 3: "Hi" fills 0 and 1 and the line break fills 2, so the
		// placeholder sits at 3.
		assertEquals(3, draft.getSpanStart(pictures[0]));
		assertEquals(2L, pictures[0].getAttachmentId());
	}

	@Test
	public void aNamedSmileyLooksUpItsOwnPicture() {
		assertEquals(R.drawable.emot_smile, Smileys.getSmileyResource(Smileys.SMILE));
	}
}
