/*
 * Base composer that builds the recipient box and reacts to its callbacks, with most hooks left
 * empty for subclasses. Recipients come from the caller, from the "recipients" intent extra, or,
 * when neither gives any, from an external send-to URI with an sms, smsto, mmsto or mailto scheme.
 * The collected addresses and phone/lookup pairs go to RecipientBoxManagerFactory, and the result
 * is kept in recipientBox. Later edits to the recipient list mark the draft dirty and clear the
 * inherited threadId, which detaches the composer from its previous conversation. Dialog id 57
 * shows the warning about the recipient limit.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.att.android.mobile.attmessages.R;
import com.att.encore.ui.recipientbox.RecipientBoxActivityInterface;
import com.att.encore.ui.recipientbox.RecipientBoxManager2;
import com.att.encore.ui.recipientbox.RecipientBoxManagerFactory;
import com.att.ui.utils.SmsComposer;
import com.att.ui.utils.Utils;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.List;

/**
 * Class that represents a base for the MMS composer for the application
 * 
 */
public class AbstractComposerActivity extends SmsComposer implements
		RecipientBoxActivityInterface {

	private static final String TAG = "AbstractComposerActivity";

	/**
	 * Set by subclasses before the recipient box is built; it is read only when no addresses were
	 * given.
	 */
	protected Uri externSendToUri;

	/**
	 * These four schemes are the only ones accepted for taking recipients from externSendToUri.
	 */
	protected static final String EMAILTO_SCHEME = "mailto";
	protected static final String MMSTO_SCHEME = "mmsto";
	protected static final String SMSTO_SCHEME = "smsto";
	protected static final String SMS_SCHEME = "sms";

	// Intent extra's name
	protected static final String RECIPIENTS = "recipients";
	protected static final String FORWARD_VOICE_MSG = "forward_voice_msg";
	protected static final String SELECTED_CONTACT_ID = "selected_contact_id";
	protected static final String SELECTED_CONTACT_LOOKUP = "selected_contact_lookup";

	protected static final String IS_DIRTY = "is_dirty";
	protected static final String RECIPIENT_STATE = "recipient_state";
	protected static final String RECIPIENT_TEXT = "recipient_text";
	protected static final String SMS_TEXT = "sms_text";
	protected static final String IS_NEW_MSG = "is_new_msg";

	/**
	 * Stays null until one of the initRecipientBox overloads has run.
	 */
	protected RecipientBoxManager2 recipientBox;

	/**
	 * True when the box was built without any starting addresses; isNewMessage returns it.
	 */
	private boolean mIsNewMessage;
	protected ViewGroup recipientPanelRoot;

	/**
	 * Returns -1 here, meaning no draft id; subclasses that can save a draft override it.
	 */
	@Override
	public long saveDraftBeforePicking() {
		return -1;
	}

	/**
	 * Uses the caller's newMsg flag as given and always passes contact as false, unlike the
	 * overload below, which reads the intent.
	 */
	protected void initRecipientBox(String[] addresses, boolean newMsg,
			int state, String text, long selected_source_id, String lookups) {
		initRecipientBox(addresses, newMsg, state, text, selected_source_id,
				false, lookups);
	}

	private void initRecipientBox(String[] addrs, boolean newMsg, int state,
			CharSequence text, long selected_source_id, boolean contact,
			String lookups) {

		// The recipient box is placed inside this view group, so the layout must already be set
		// before any initRecipientBox call.
		recipientPanelRoot = (ViewGroup) findViewById(R.id.recipientSelectionArea);

		// The URI is parsed only when the caller gave no addresses. Addresses that are passed in
		// always win.
		if (addrs == null && externSendToUri != null) {
			String scheme = externSendToUri.getScheme();

			if (scheme != null
					&& (scheme.equals(SMSTO_SCHEME)
							|| scheme.equals(MMSTO_SCHEME)
							|| scheme.equals(SMS_SCHEME) || scheme
								.equals(EMAILTO_SCHEME))) {

				String uriStr = externSendToUri.getSchemeSpecificPart();
				String firstRcpt = null;

				if (scheme.equals(EMAILTO_SCHEME) && !TextUtils.isEmpty(uriStr)) {

					String[] tmpStrs = uriStr.split("\\?");
					if (tmpStrs != null && tmpStrs.length > 0) {
						firstRcpt = tmpStrs[0];
					}

				}

				final List<String> externSendToParamsList = Utils
						.getQueryParameters(externSendToUri.getQuery(), "to");

				// With no "to" query values, at most one address is produced. A non-empty mailto
				// first recipient is preferred over the trimmed scheme-specific part.
				if (externSendToParamsList == null
						|| externSendToParamsList.size() <= 0) {
					if (!TextUtils.isEmpty(uriStr)) {
						uriStr = Utils.getPartBeforeQuery(uriStr);
					}
					if (!TextUtils.isEmpty(uriStr)) {
						addrs = new String[1];
						addrs[0] = TextUtils.isEmpty(firstRcpt) ? uriStr
								: firstRcpt;
					}
				} else {
					// With "to" values, the array gets one extra leading slot when a leading
					// address exists, and here the trimmed scheme-specific part is preferred over
					// firstRcpt. For example, two "to" values and a non-empty part give three
					// addresses: the part, then both values.
					uriStr = Utils.getPartBeforeQuery(uriStr);
					int ind = 0;
					if (!TextUtils.isEmpty(uriStr)) {
						addrs = new String[externSendToParamsList.size() + 1];
						addrs[ind++] = uriStr;
					} else if (!TextUtils.isEmpty(firstRcpt)) {
						addrs = new String[externSendToParamsList.size() + 1];
						addrs[ind++] = firstRcpt;
					} else {
						addrs = new String[externSendToParamsList.size()];
					}
					// ind already points past the leading address, if any, so the "to" values fill
					// the rest of the array exactly.
					for (String extSendTo : externSendToParamsList) {
						addrs[ind++] = extSendTo;
					}

				}
			}
		}

		String last_phone_lookup_pair = lookups;

		// A single recipient gets a fresh pair built from its address and the one contact lookup
		// taken from lookups. With zero or several recipients, lookups is passed on unchanged.
		if (addrs != null && addrs.length == 1) {
			last_phone_lookup_pair = IUMessage.createPhoneLookupsPair(
					addrs[0], IUMessage.getOneContactLookup(lookups));
		}
		boolean isToEnforceLastTextableNumber = getIntent().getBooleanExtra(
				"isToEnforceLastTextableNumber", false);
		// The variant that passes threadId and true is used only when the intent asks for it and a
		// conversation already exists (threadId above 0).
		if (isToEnforceLastTextableNumber && (threadId > 0)) {
			recipientBox = RecipientBoxManagerFactory.getRecipientBoxManager(this,
					recipientPanelRoot, addrs, this, newMsg, state, text,
					selected_source_id, contact, last_phone_lookup_pair,
					threadId, true);
		} else {
			recipientBox = RecipientBoxManagerFactory.getRecipientBoxManager(this,
					recipientPanelRoot, addrs, this, newMsg, state, text,
					selected_source_id, contact, last_phone_lookup_pair);
		}
		// Applies the state again after the factory has built the box.
		recipientBox.setState(state);
	}

	/**
	 * Initialize recipientbox
	 * 
	 * @param addrs
	 *            - Array of recipients
	 * @param state
	 *            - state to initialize recipientbox
	 * @param text
	 *            - text in recipientbox
	 * @param selected_persistId
	 *            - selected persistance id
	 * @param lookups
	 *            - phone/lookup pairs of the recipients
	 */
	protected void initRecipientBox(String[] addrs, int state,
			CharSequence text, long selected_persistId, String lookups) {
		// Falls back to the intent's "recipients" extra. The matching "phone_lookup_pairs" extra
		// is read only when addresses exist and no lookups were passed.
		if (addrs == null) {
			addrs = getIntent().getStringArrayExtra("recipients");
		}

		if (addrs != null && lookups == null) {
			lookups = getIntent().getStringExtra("phone_lookup_pairs");
		}

		// The message counts as new only when neither the caller nor the intent supplied
		// addresses.
		if (addrs == null) {
			mIsNewMessage = true;
		} else {
			mIsNewMessage = false;
		}

		// The FROM_CONTACT extra becomes the contact flag, defaulting to false when it is absent.
		boolean fromCon = getIntent().getBooleanExtra("FROM_CONTACT", false);

		initRecipientBox(addrs, mIsNewMessage, state, text, selected_persistId,
				fromCon, lookups);
	}

	@Override
	protected boolean isNewMessage() {
		return mIsNewMessage;
	}

	/**
	 * Returns false here, so the send button stays off unless a subclass overrides this.
	 */
	@Override
	protected boolean canEnableSendButton() {

		return false;
	}

	/** Recipient box overrides */

	protected void updateEmoticonButton() {

	}

	@Override
	public void openContactsPicker(String str) {

	}

	/**
	 * Any change to the recipients updates the send button and marks the draft dirty. It also
	 * resets threadId to 0, so a later initRecipientBox will not take the thread-bound factory
	 * path.
	 */
	@Override
	public void notifyRecipientListModified() {
		updateSendButton();
		setDirty();
		threadId = 0;
	}

	/**
	 * Forwards to redrawEditArea, which does nothing here and is meant to be overridden.
	 */
	@Override
	public void notifyStateChanged() {
		redrawEditArea();
	}

	@Override
	public void redrawEditArea() {

	}

	@Override
	public void onMaxLengthExceeded() {

	}

	@Override
	public boolean onBackKeyPressed() {

		return false;
	}

	/** End Recipient box overrides */

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		// The limit of 10 is formatted into the recipientbox_maxselected text. Any other id is
		// handled by the superclass.
		case 57: {
			AlertDlg.Builder builder = new AlertDlg.Builder(this);

			int max = 10;

			String errorText = String.format(
					getString(R.string.recipientbox_maxselected), max);
			dlg = builder.addTitle(getString(R.string.warning_title))
					.addBody(errorText)
					.addPrimaryButton(getString(R.string.btn_dismiss)).build();
			break;
		}

		default:
			dlg = super.onCreateDialog(id);
			break;
		}

		return dlg;
	}

}
