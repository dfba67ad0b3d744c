/*
 * Robolectric tests of sending texts. Three tests open SmsScreen from smsto: and sms: intents
 * after giving the app a login status of 200 and making it the default SMS package. Other tests
 * work on MBox directly: attachments kept when a draft is saved, the text attachment of a failed
 * text that is sent again, and a group draft saved through DraftManager. The last test checks
 * canSendMessage while the radio is off. ServiceHost.settle is given a supplier that returns null
 * until the awaited state exists, and each test uses the non-null value it yields. The settings
 * persist across tests, so signOut clears and commits them after each one.
 */
package com.att.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.interfaces.DraftManager;
import com.att.start.HostApplication;
import com.att.ui.model.UInboxManager;
import com.att.start.ServiceHost;
import com.att.uinbox.db.AttachmentsTable;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Compose and send: a text typed for an smsto: number goes from the composer through the sync
 * manager to the SMS manager, and the radio's "sent" result marks it sent.
 * Native graphics: Robolectric's legacy Paint.breakText answers beyond the text it is given,
 * which the recipient box's fitting of names to a not yet laid-out width trips over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsScreenTest {

	/** The settings outlive the application of a test: leave none behind. */
	@After
	public void signOut() {
		// Clearing alone is not enough: forceCommit writes the empty settings so the next test
		// starts from none.
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.forceCommit();
	}

	@Test
	public void textForAnSmstoNumberReachesTheSmsManagerAndEndsSent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost services = ((HostApplication) app).getServiceHost();
		// Cleared first so only this login status is present.
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.saveInSettings("externalLoginStatus", 200L, true);
		// The app is made the default SMS package for the test, as the SMS provider expects.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());

		// An explicit class together with ACTION_SENDTO and an smsto: URI makes the screen take
		// the number from the URI.
		Intent compose = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234")).setClass(app, SmsScreen.class);
		SmsScreen screen = Robolectric.buildActivity(SmsScreen.class, compose).setup().get();
		((EditText) screen.findViewById(R.id.ReplyEditText)).setText("Hello there");
		// Runs the main-thread work started by the text change before Send is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.sendButton).performClick();

		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		// Waits until the shadow SmsManager has recorded a sent text.
		ShadowSmsManager.TextSmsParams sent = services.settle(radio::getLastSentTextMessageParams);
		assertEquals("5551234", sent.getDestinationAddress());
		assertEquals("Hello there", sent.getText());

		// Fires the sent PendingIntent with RESULT_OK, as the radio would after a successful send.
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		// The messageId extra inside the PendingIntent identifies the stored message; -1 would
		// show that it is missing.
		long id = shadowOf(sent.getSentIntent()).getSavedIntent().getLongExtra("messageId", -1);
		// Waits until the stored message has moved to the send subtype.
		IUMessage message = services.settle(() -> {
			IUMessage m = MBox.getInstance().getMessageByMessageId(id);
			return m != null && m.getSubType() == IUMessage.MESSAGE_SUBTYPE_SEND ? m : null;
		});
		assertEquals("Hello there", message.getText());
		// An error type of 0 means no error was recorded.
		assertEquals(0, message.getErrorType());
	}

	@Test
	public void smsBodyOfAnSmstoIntentIsTheComposedText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.saveInSettings("externalLoginStatus", 200L, true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());

		Intent compose = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234")).setClass(app, SmsScreen.class)
				.putExtra("sms_body", "See you at six");
		SmsScreen screen = Robolectric.buildActivity(SmsScreen.class, compose).setup().get();
		EditText text = screen.findViewById(R.id.ReplyEditText);
		ServiceHost services = ((HostApplication) app).getServiceHost();
		// The body is filled in after setup, so the test waits for the field to become non-empty.
		services.settle(() -> text.getText().length() > 0 ? text : null);
		assertEquals("See you at six", text.getText().toString());
	}

	@Test
	public void anSmsLinkWithoutQuerySendsToItsNumber() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost services = ((HostApplication) app).getServiceHost();
		MetaSwitchSettings.INSTANCE.clearSettings();
		MetaSwitchSettings.INSTANCE.saveInSettings("externalLoginStatus", 200L, true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());

		// A browsable sms: link with no query part; only the number comes from the URI.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:5551234")).setClass(app, SmsScreen.class)
				.addCategory(Intent.CATEGORY_BROWSABLE);
		SmsScreen screen = Robolectric.buildActivity(SmsScreen.class, link).setup().get();
		((EditText) screen.findViewById(R.id.ReplyEditText)).setText("On my way");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		// Cleared so that only the send from this click can satisfy the settle below.
		radio.clearLastSentTextMessageParams();
		screen.findViewById(R.id.sendButton).performClick();

		ShadowSmsManager.TextSmsParams sent = services.settle(radio::getLastSentTextMessageParams);
		assertEquals("5551234", sent.getDestinationAddress());
		assertEquals("On my way", sent.getText());
	}

	@Test
	public void anAttachmentTakenOutOfADraftLeavesItWhenTheDraftIsSaved() throws Exception {
		MBox box = MBox.getInstance();
		UMmsMessage message = new UMmsMessage();
		message.setSMSMMSSubTypeAndRecipients(false, "5551234");
		message.setModified(System.currentTimeMillis());
		long draft = box.createMessage(message, true, false).getId();
		// The ids of the first two attachments are kept so they can be passed to
		// copyAttachmentsRows; the third is added without keeping its id.
		long first = box.createAttachment(draft, -1, "image/jpeg", AttachmentsTable.TYPE_ATTACHMENT_DRAFT, "a.jpg", "file:///sdcard/a.jpg");
		long second = box.createAttachment(draft, -1, "image/jpeg", AttachmentsTable.TYPE_ATTACHMENT_DRAFT, "b.jpg", "file:///sdcard/b.jpg");
		box.createAttachment(draft, -1, "image/jpeg", AttachmentsTable.TYPE_ATTACHMENT_DRAFT, "c.jpg", "file:///sdcard/c.jpg");

		// The draft keeps the first two attachments (DraftManagerImpl.updateAttachments on finish).
		box.copyAttachmentsRows(draft, new ArrayList<Long>(Arrays.asList(first, second)));

		// Only a.jpg and b.jpg remain, in that order; c.jpg is gone.
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), box.getAllAttachmentsColumns(draft, "filename", false));
	}

	@Test
	public void aFailedTextToSeveralPeopleKeepsOneTextAttachmentWhenResent() throws Exception {
		// Group messaging is turned off, so the two recipients get separate texts.
		MetaSwitchSettings.INSTANCE.saveInSettings("group", false, true);

		// Two recipients, one comma-separated string.
		assertEquals(Arrays.asList("enclong.txt"), attachmentsAfterAFailedSendIsResent("5551234,5555678", "Dinner at eight"));
	}

	@Test
	public void aFailedLongTextToOnePersonKeepsOneTextAttachmentWhenResent() throws Exception {
		// new char[400] holds 400 '\0' characters, and replacing them gives a 400-character string
		// of 'a'.
		assertEquals(Arrays.asList("enclong.txt"),
				attachmentsAfterAFailedSendIsResent("5551234", new String(new char[400]).replace('\0', 'a')));
	}

	/** Sends a text to these recipients; the send fails and the text is sent again. Gives its attachments' file names. */
	private static List<String> attachmentsAfterAFailedSendIsResent(String recipients, String text) throws Exception {
		MBox box = MBox.getInstance();
		USmsMessage message = new USmsMessage();
		message.setSMSMMSSubTypeAndRecipients(false, recipients);
		message.setText(text);
		message.setModified(System.currentTimeMillis());
		// The message is stored first, and every step below reads it back by id, so each step
		// works on the stored state.
		long id = box.createMessage(message, true, false).getId();
		box.getMessageByMessageId(id).initiateSendAndDepositType();

		// Marks the first send as failed while it keeps the send subtype, which is how the second
		// call sees a resend.
		box.updateMessageErrAndSubType(id, IUMessage.MESSAGE_ERROR_SEND_FAILED, IUMessage.MESSAGE_SUBTYPE_SEND);
		box.getMessageByMessageId(id).initiateSendAndDepositType();
		// The caller expects exactly one text attachment after both sends.
		return box.getAllAttachmentsColumns(id, "filename", false);
	}

	@Test
	public void aGroupDraftWhoseTextCarriesASelectionSavesItsTextAsAnAttachment() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost services = ((HostApplication) app).getServiceHost();
		SpannableStringBuilder text = new SpannableStringBuilder("Lunch at noon?");
		// Putting the cursor at the end attaches selection spans to the text, which is the case
		// this test covers.
		Selection.setSelection(text, text.length());
		// Holds the draft given to the callback, which may run on another thread.
		AtomicReference<IUMessage> saved = new AtomicReference<IUMessage>();

		// saved as SmsComposer saves a group draft to one number: an SMS forced to MMS
		EncoreApplication.getInstance().getAppService(DraftManager.class).updateDraft(app, -1, -1,
				IUMessage.MESSAGE_TYPE_SMS, new String[] { "5551234" }, true, text, null, false, true, true, false,
				"5551234", "", 0, (success, draft, spans) -> saved.set(draft));

		// Waits until the callback has delivered the saved draft.
		IUMessage draft = services.settle(saved::get);
		assertEquals(Arrays.asList("file1.txt"), MBox.getInstance().getAllAttachmentsColumns(draft.getId(), "filename", false));
	}

	@Test
	public void aTextCannotBeSentWhileThePhonesRadioIsOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted so that the phone's service state can be read.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ServiceState off = new ServiceState();
		off.setState(ServiceState.STATE_POWER_OFF);
		// The telephony shadow reports the radio as powered off.
		shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(off);
		USmsMessage message = new USmsMessage();
		message.setSMSMMSSubTypeAndRecipients(false, "5551234");
		message.setText("Running late");

		assertFalse(UInboxManager.INSTANCE.canSendMessage(message));
	}

}
