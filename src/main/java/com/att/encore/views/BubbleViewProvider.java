/*
 * Builds each row of a conversation thread for the adapter: getViewItemType and getView check the
 * message in the same order (none, sending or retrieving, call log, bubble), so a row's type and
 * its view always match. A bubble is filled in fixed steps (timestamp, sender, background, body,
 * status icons); the body shows either the message text or one view per attachment, made by the
 * protected helpers that the edit provider also uses. Binding shares state across rows: image view
 * ids collected for the current row, per-message inline audio models, a linkify cache keyed by
 * message id and text index, and a static cache of video preview frames that a background task
 * fills.
 */
package com.att.encore.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.interfaces.DraftManager;
import com.att.appservices.interfaces.FormattedNameCache;
import com.att.encore.smil.parser.ParsedSmilData;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.logger.Log;
import com.att.ui.adapters.ThreadViewAdapter;
import com.att.ui.adapters.ViewProvider;
import com.att.ui.attachments_gallery.GalleryViewScreen;
import com.att.ui.attachments_gallery.ImageParamsForGallery;
import com.att.ui.data.Attachment;
import com.att.ui.data.RichAttachment;
import com.att.ui.data.UiConstants;
import com.att.ui.media.InlinePlayerModel;
import com.att.ui.media.PlayerTagData;
import com.att.ui.media.PlayerUIInterface;
import com.att.ui.model.ConversationManager;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.CustomSpannableStringBuilder;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.SmileyParser;
import com.att.ui.utils.TimeDateUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Draws the bubbles of a conversation thread: text, picture, audio, video, vCard, vCalendar,
 * location, voice and call-log items, the sending/retrieving rows and the loading row. The
 * thread's drafts are shown as bubbles that open the draft for editing. EditBubbleViewProvider
 * draws the same items with delete checkboxes (view types 13..17; the types here are 0..4).
 */
public class BubbleViewProvider implements ViewProvider<ThreadViewAdapter.IUMessageBubbleModel>, PlayerUIInterface {

	private static final String TAG = "BubbleViewProvider";

	/**
	 * Row kinds returned by getViewItemType; a received message gets the left bubble type and
	 * every other subtype (sent, draft and so on) gets the right one.
	 */
	private static final int TYPE_LOADING = 0;
	private static final int TYPE_SENDING = 1;
	private static final int TYPE_CALL_LOG = 2;
	private static final int TYPE_BUBBLE_LEFT = 3;
	private static final int TYPE_BUBBLE_RIGHT = 4;
	/** Types 0..17: this provider's and the edit provider's (13..17). */
	private static final int VIEW_TYPE_COUNT = 18;

	/** Text lines of a collapsed bubble. */
	private static final int MAX_LINES_COLLAPSED_PORTRAIT = 4;
	/**
	 * Landscape leaves fewer lines to a collapsed bubble than portrait; applyCollapsedState picks
	 * between the two with mLandscape.
	 */
	private static final int MAX_LINES_COLLAPSED_LANDSCAPE = 3;
	/** Part of the screen's shorter side a picture or video preview takes. */
	private static final float CONTAINER_SCREEN_FRACTION = 0.6f;
	/**
	 * Converted to pixels with Utils.convertDpToPx each time margins are set, and applied above
	 * and below only.
	 */
	private static final int IMAGE_MARGIN_DP = 4;
	/**
	 * Upper bound of mCachedVideoPreview, enforced by its removeEldestEntry.
	 */
	private static final int VIDEO_PREVIEW_CACHE_SIZE = 30;
	/**
	 * ARGB background colour given to every match of the search term in highlightSearchedText.
	 */
	private static final int SEARCH_HIGHLIGHT_COLOR = 0xFFFFE066;

	/**
	 * Used for resources, inflation, typefaces and for starting the gallery or viewer activities.
	 */
	protected Context context;
	protected LayoutInflater inflater;
	/**
	 * Read for the item before a row (timestamp separators) and told to redraw all rows by
	 * refresh.
	 */
	protected ThreadViewAdapter adapter;
	/**
	 * Source of per-message collapse state, the search term, group backgrounds, contact lookups,
	 * and the target of the favourite, delete, edit-draft and collapse actions.
	 */
	protected ConversationThreadScreen threadScreen;
	/**
	 * Address to formatted sender, filled by getFormattedSender on a miss and read again by
	 * initCallLogHistory for the phone types.
	 */
	protected FormattedNameCache formattedNameCache;
	protected ConversationManager conversationManager;
	protected DraftManager draftManager;
	/**
	 * The vCalendar label, loaded from resources on the first vCalendar attachment and reused
	 * afterwards.
	 */
	protected String mBubbleVCalText;
	/** Video preview frames by video file Uri, shared by the providers of all threads. */
	protected static final Map<Uri, Drawable> mCachedVideoPreview = Collections
			.synchronizedMap(new LinkedHashMap<Uri, Drawable>(16, 0.75f, true) {
				// The third constructor argument true makes the map access-ordered, so each get
				// moves the entry to the end and the eldest entry is the least recently used; the
				// synchronized wrapper is needed because VideoPreviewLoader puts from a background
				// thread.
				@Override
				protected boolean removeEldestEntry(Map.Entry<Uri, Drawable> eldest) {
					// Checked after every put: once the map holds 31 entries the least recently
					// used preview is dropped, so at most 30 stay.
					return size() > VIDEO_PREVIEW_CACHE_SIZE;
				}
			});
	/** Ids of the image views made while binding the current row. */
	protected ArrayList<Integer> mCurrentBubbleImageViewsIds = new ArrayList<Integer>();
	/** Ids of the image views of all rows bound and not yet recycled. */
	protected ArrayList<Integer> mTotalBubbleImageViewsIds = new ArrayList<Integer>();

	/**
	 * One player model per message id; keeping it across rebinds lets a row that is drawn again
	 * resume at the model's playback position.
	 */
	private HashMap<Long, InlinePlayerModel> mAudioModels = new HashMap<Long, InlinePlayerModel>();
	/** Linkified text by message id (and text index), so links are found once per text. */
	private final HashMap<String, CharSequence> mLinkifyCache = new HashMap<String, CharSequence>();
	/**
	 * Side in pixels of the square pictures and video previews, recomputed by
	 * updateDisplayMatrics.
	 */
	private int mContainerSize;
	/**
	 * True when the screen is wider than tall; only the collapsed line count depends on it.
	 */
	private boolean mLandscape;

	public BubbleViewProvider(final Context context, final ConversationManager manager, final ThreadViewAdapter adapter,
			final ConversationThreadScreen threadScreen, final DraftManager draftManager,
			final FormattedNameCache senderNameCache) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.adapter = adapter;
		this.threadScreen = threadScreen;
		this.conversationManager = manager;
		this.draftManager = draftManager;
		this.formattedNameCache = senderNameCache;
		// Called here so mContainerSize and mLandscape are set before the first row is bound.
		updateDisplayMatrics();
	}

	// ==== ViewProvider ====

	@Override
	public View getView(final ThreadViewAdapter.IUMessageBubbleModel model, final int position, final View convertView) {
		IUMessage message = model.getIUMessage();
		View view;
		// A model without a message is a placeholder still being loaded.
		if (message == null) {
			return getLoadingView(convertView);
		}
		int subType = message.getSubType();
		if (subType == IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS || subType == IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS) {
			view = getSendingView(convertView, message);
		} else if (isCallLog(message)) {
			view = getCallLogView(convertView, message, position);
		} else {
			// Binding a bubble may create image views through getConvertedImageView, and each one
			// adds its id to mCurrentBubbleImageViewsIds.
			view = getBubbleView(convertView, model, position);
			// The tag gets a clone because the list is cleared two lines down; the clone keeps the
			// row's ids for removeImageViewsIds when the row is recycled.
			view.setTag(R.string.generated_bubble_id_tag, mCurrentBubbleImageViewsIds.clone());
			mTotalBubbleImageViewsIds.addAll(mCurrentBubbleImageViewsIds);
			// Cleared so the next row starts with an empty list; sending and call-log rows make no
			// such image views and leave the list untouched.
			mCurrentBubbleImageViewsIds.clear();
		}
		return view;
	}

	@Override
	public int getViewItemType(final ThreadViewAdapter.IUMessageBubbleModel model) {
		IUMessage message = model.getIUMessage();
		if (message == null) {
			return TYPE_LOADING;
		}
		int subType = message.getSubType();
		if (subType == IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS || subType == IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS) {
			return TYPE_SENDING;
		}
		if (isCallLog(message)) {
			return TYPE_CALL_LOG;
		}
		// Only the received subtype goes left; sent, draft and any other subtype go right.
		return (subType == IUMessage.MESSAGE_SUBTYPE_RECEIVED) ? TYPE_BUBBLE_LEFT : TYPE_BUBBLE_RIGHT;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	// ==== audio models ====

	public HashMap<Long, InlinePlayerModel> getAudioModels() {
		// Returns the live map, so changes made by the caller are seen by bindAudioPlayer and the
		// dispose methods.
		return mAudioModels;
	}

	public void setAudioModels(final HashMap<Long, InlinePlayerModel> models) {
		mAudioModels = models;
	}

	/**
	 * After removal, the next bind of this message creates a fresh model that starts at position
	 * 0.
	 */
	public void disposeAudioModel(final long messageId) {
		InlinePlayerModel model = mAudioModels.remove(messageId);
		if (model != null) {
			model.dispose();
		}
	}

	public void disposeAllAudioModels() {
		// Every model is disposed before the map is cleared, so no disposed model can be handed to
		// a row later.
		for (InlinePlayerModel model : mAudioModels.values()) {
			model.dispose();
		}
		mAudioModels.clear();
	}

	/**
	 * Only models that are playing are paused; all models stay in the map with their positions.
	 */
	public void pauseAllAudioModels() {
		for (InlinePlayerModel model : mAudioModels.values()) {
			if (model.isPlaying()) {
				model.pause();
			}
		}
	}

	// ==== caches ====

	public void clearCachedViews() {
		// Also clears the static preview cache, which drops previews for the providers of all
		// threads, not just this one.
		mLinkifyCache.clear();
		mCurrentBubbleImageViewsIds.clear();
		mTotalBubbleImageViewsIds.clear();
		mCachedVideoPreview.clear();
	}

	/** Drops the linkified texts of a message, e.g. after its text changed. */
	public void clearLinkifyById(final long conversationId) {
		// The colon keeps ids apart: for id 12 the prefix "12:" removes "12:0" and "12:1" but not
		// "123:0".
		String prefix = conversationId + ":";
		Iterator<String> it = mLinkifyCache.keySet().iterator();
		while (it.hasNext()) {
			if (it.next().startsWith(prefix)) {
				// Removal through the iterator is the way to drop keys while walking the key set
				// without a ConcurrentModificationException.
				it.remove();
			}
		}
	}

	/** Forgets the image views of a recycled row. */
	public void removeImageViewsIds(final ArrayList<Integer> ids) {
		// A row that was never tagged passes null and is ignored; removeAll drops every occurrence
		// of each id.
		if (ids != null) {
			mTotalBubbleImageViewsIds.removeAll(ids);
		}
	}

	/** Takes the screen size again (after a rotation): pictures are sized from it. */
	public void updateDisplayMatrics() {
		// Example: a 1080x1920 screen gives mLandscape false and mContainerSize (int)(1080 * 0.6)
		// = 648; rotated to 1920x1080 it gives true and still 648, since the shorter side is used.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mLandscape = dm.widthPixels > dm.heightPixels;
		mContainerSize = (int) (Math.min(dm.widthPixels, dm.heightPixels) * CONTAINER_SCREEN_FRACTION);
	}

	// ==== rows ====

	protected View getLoadingView(final View convertView) {
		// Only a view made by this method carries a LoadingTag, so no other row is ever reused as
		// a loading row.
		if (convertView != null && convertView.getTag() instanceof LoadingTag) {
			return convertView;
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER);
		int pad = (int) Utils.convertDpToPx(8f, context);
		layout.setPadding(pad, pad, pad, pad);
		ProgressBar progress = new ProgressBar(context);
		progress.setIndeterminate(true);
		layout.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The tag is what the check above looks for on the next reuse.
		layout.setTag(new LoadingTag());
		return layout;
	}

	/** Sending (203) and retrieving (207) rows: the sender and the progress of the transfer. */
	protected View getSendingView(View sendingResultView, final IUMessage message) {
		SendingHolder holder;
		// A reused row keeps the layout it was inflated with; on reuse only the texts and progress
		// below are set again.
		if (sendingResultView == null || !(sendingResultView.getTag() instanceof SendingHolder)) {
			if (message.getSubType() == IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS) {
				sendingResultView = inflater.inflate(R.layout.message_retrieving_edit, null);
			} else {
				sendingResultView = inflater.inflate(R.layout.message_sending_edit, null);
			}
			// These inflated layouts carry a delete button, which this provider hides.
			hideDeleteButton(sendingResultView);
			holder = new SendingHolder();
			holder.progressBar = (ProgressBar) sendingResultView.findViewById(R.id.sendProgress);
			holder.convTitle = (TextView) sendingResultView.findViewById(R.id.conversationTitle);
			holder.convParty = (TextView) sendingResultView.findViewById(R.id.conversationUsername);
			holder.convTitle.setTypeface(FontUtils.getCVTypeface(1, context));
			holder.convParty.setTypeface(FontUtils.getCVTypeface(2, context));
			sendingResultView.setTag(holder);
		} else {
			holder = (SendingHolder) sendingResultView.getTag();
		}
		ContactUtils.FormattedSender sender = getFormattedSender(message);
		holder.convParty.setText(sender != null ? sender.name : null);
		// The receiver keys progress by int, hence the cast; a message with no report reads 0.
		double progress = BusinessLogicReceiver.getSentMessageProgress((int) message.getId());
		// Progress is 0..1 and the bar's default maximum is 100, so 0.425 shows as (int) 42.5 =
		// 42.
		holder.progressBar.setProgress((int) (progress * 100));
		holder.progressBar.setVisibility(View.VISIBLE);
		// The title is set on every bind, so a reused row shows the subtype of the message it now
		// holds.
		holder.convTitle.setText(message.getSubType() == IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS ? R.string.retrieving
				: R.string.sending);
		return sendingResultView;
	}

	private View getCallLogView(final View convertView, final IUMessage message, final int position) {
		View callLogView;
		CallLogHolder holder;
		if (convertView == null || !(convertView.getTag() instanceof CallLogHolder)) {
			callLogView = inflater.inflate(R.layout.conversation_call_edit, null);
			hideDeleteButton(callLogView);
			holder = new CallLogHolder();
			holder.convTitle = (TextView) callLogView.findViewById(R.id.conversationTitle);
			holder.convIcon = (ImageView) callLogView.findViewById(R.id.conversationIcon);
			holder.convTime = (TextView) callLogView.findViewById(R.id.conversationTime);
			holder.convHistoryPhoneType = (TextView) callLogView.findViewById(R.id.historyPhoneType);
			holder.convHistoryTime = (TextView) callLogView.findViewById(R.id.historyTime);
			holder.convTitle.setTypeface(FontUtils.getCVTypeface(2, context));
			holder.convTime.setTypeface(FontUtils.getCVTypeface(2, context));
			holder.convHistoryPhoneType.setTypeface(FontUtils.getCVTypeface(2, context));
			holder.convHistoryTime.setTypeface(FontUtils.getCVTypeface(2, context));
			callLogView.setTag(holder);
		} else {
			callLogView = convertView;
			holder = (CallLogHolder) callLogView.getTag();
		}
		// Separator, title, then history; history passes editMode false, so a group lists its
		// calls only when expanded.
		setupTimestamp(callLogView, message, position);
		initCallLogMessageTitle(message, holder);
		initCallLogHistory(message, holder, false);
		// Only the id is captured: the click reads the message again from MBox, so it toggles the
		// stored message's current state and does nothing once the message is gone.
		final long messageId = message.getId();
		callLogView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				IUMessage m = MBox.getInstance().getMessageByMessageId(messageId);
				if (m != null) {
					threadScreen.setBubbleCollapsed(messageId, !threadScreen.isBubbleCollapsed(m), true);
				}
			}
		});
		return callLogView;
	}

	private View getBubbleView(final View convertView, final ThreadViewAdapter.IUMessageBubbleModel model, final int position) {
		final IUMessage message = model.getIUMessage();
		View view = convertView;
		// A recycled view is reused whenever it has a balloonText view; a loading, sending or
		// call-log row lacks one and is replaced by a new bubble layout.
		if (view == null || view.findViewById(R.id.balloonText) == null) {
			view = inflater.inflate(message.getSubType() == IUMessage.MESSAGE_SUBTYPE_RECEIVED ? R.layout.conversation_bubble_edit_left
					: R.layout.conversation_bubble_edit_right, null);
			hideDeleteButton(view);
		}
		setupTimestamp(view, message, position);
		TextView senderName = (TextView) view.findViewById(R.id.conversationUsername);
		TextView senderPhoneType = (TextView) view.findViewById(R.id.conversationPhoneType);
		senderName.setTypeface(FontUtils.getCVTypeface(2, context));
		// The phone type view may be missing from the inflated layout, so it is used only when
		// found.
		if (senderPhoneType != null) {
			senderPhoneType.setTypeface(FontUtils.getCVTypeface(2, context));
		}
		// The two null arguments are the unused ones of setSenderName.
		setSenderName(context, senderName, senderPhoneType, null, null, message);
		// Order matters: setupBody resets the row's content description and sets the attachments'
		// one, and setStatusIcons then appends the failure and favourite notes to it.
		setupBackground(view, message);
		setupBody((ViewGroup) view, model, position);
		setStatusIcons(message, view);
		return view;
	}

	private void hideDeleteButton(final View row) {
		View delete = row.findViewById(R.id.DeleteBt);
		if (delete != null) {
			delete.setVisibility(View.GONE);
		}
	}

	private void setupTimestamp(final View row, final IUMessage message, final int position) {
		TextView timestamp = (TextView) row.findViewById(R.id.messageTimestamp);
		if (timestamp == null) {
			return;
		}
		// The separator text comes from comparing this message with the item before it; an empty
		// result hides the timestamp view.
		String time = TimeDateUtils.getMessageTimestampForSeperator(message, adapter.getItemAt(position - 1));
		timestamp.setText(time);
		timestamp.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);
		timestamp.setTypeface(FontUtils.getCVTypeface(2, context));
	}

	private void setupBackground(final View row, final IUMessage message) {
		View body = row.findViewById(R.id.body);
		int backgroundId;
		switch (message.getSubType()) {
		case IUMessage.MESSAGE_SUBTYPE_RECEIVED:
			// A received message with at most one recipient, or with none listed, gets the plain
			// background; in a group the thread screen picks a background per sender.
			if (message.recipients == null || message.recipients.size() <= 1) {
				backgroundId = R.drawable.balloon_background_1;
			} else {
				backgroundId = threadScreen.getBackgroundForSender(message.getSender(), false);
			}
			break;
		case IUMessage.MESSAGE_SUBTYPE_DRAFT:
			backgroundId = R.drawable.balloon_background_1;
			break;
		default:
			backgroundId = R.drawable.balloon_background_self;
			break;
		}
		body.setBackgroundResource(backgroundId);
	}

	/**
	 * Fills the bubble: the draft header, then either the attachments (each in its own view, in the
	 * order the SMIL part gives) or the message text.
	 */
	private void setupBody(final ViewGroup row, final ThreadViewAdapter.IUMessageBubbleModel model, final int position) {
		final IUMessage message = model.getIUMessage();
		final TextView convText = (TextView) row.findViewById(R.id.balloonText);
		final ImageView callIcon = (ImageView) row.findViewById(R.id.call_status_icon);
		final TextView draftTitle = (TextView) row.findViewById(R.id.editDraftTitle);
		final ImageView picture = (ImageView) row.findViewById(R.id.messagePicture);
		ViewGroup attachmentsContainer = (ViewGroup) row.findViewById(R.id.conversationAttachmentsContainer);
		ViewGroup textContainer = (ViewGroup) row.findViewById(R.id.conversationTextContainer);

		// Every view is reset first because rows are recycled: without this a row would keep the
		// attachments, icon, draft title or colours of the message it showed before.
		attachmentsContainer.removeAllViews();
		attachmentsContainer.setVisibility(View.GONE);
		textContainer.setVisibility(View.VISIBLE);
		picture.setVisibility(View.GONE);
		callIcon.setVisibility(View.GONE);
		convText.setVisibility(View.VISIBLE);
		convText.setText("");
		convText.setTextColor(context.getResources().getColor(R.color.message_text));
		convText.setTypeface(FontUtils.getCVTypeface(2, context));
		draftTitle.setVisibility(View.GONE);
		row.setContentDescription(null);

		// Drafts get a header line and, further down, the draft text colour.
		boolean draft = message.getSubType() == IUMessage.MESSAGE_SUBTYPE_DRAFT;
		if (draft) {
			draftTitle.setVisibility(View.VISIBLE);
			draftTitle.setTypeface(FontUtils.getCVTypeface(3, context));
			draftTitle.setTextColor(context.getResources().getColor(R.color.message_text_draft));
			draftTitle.setText(highlightSearchedText(getDraftHeader()));
		}

		int messageType = message.getMessageType();
		RichAttachment[] attachments = model.getMsgAttachments();
		CharSequence body = null;
		// A failed download shows the failure text whatever the message's type.
		if (message.getErrorType() == IUMessage.MESSAGE_ERROR_DOWNLOAD_FAILED) {
			convText.setTypeface(FontUtils.getCVTypeface(1, context));
			body = context.getText(R.string.messageDownloadFailure);
		} else if (messageType == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE || messageType == IUMessage.MESSAGE_TYPE_VOICE_TEXT) {
			// Voice messages show the voice icon, their transcription (without one, their kind) and
			// their audio.
			callIcon.setImageResource(R.drawable.icon_voice_default);
			callIcon.setVisibility(View.VISIBLE);
			// A transcription equal to the transcription-error string counts as missing.
			if (TextUtils.isEmpty(message.getText())
					|| message.getText().equals(context.getString(R.string.trascriptionErrorText))) {
				convText.setTypeface(FontUtils.getCVTypeface(3, context));
				body = context.getText(messageType == IUMessage.MESSAGE_TYPE_VOICE_MESSAGE ? R.string.voicemail
						: R.string.voicetext);
			} else {
				// Text index 0 is the linkify cache key for the message's main text.
				body = linkified(message, 0, message.getText());
			}
			// A null text container leaves the transcription visible above the audio.
			showAttachments(model, row, attachmentsContainer, null, position);
		} else if (messageType == IUMessage.MESSAGE_TYPE_LOCATION) {
			callIcon.setImageResource(R.drawable.icon_location);
			callIcon.setVisibility(View.VISIBLE);
			String name = message.getLocationName();
			// The location's name when it has one, otherwise the message text.
			body = TextUtils.isEmpty(name) ? message.getText() : name;
			showAttachments(model, row, attachmentsContainer, null, position);
		} else if (message.getAttachmentCount() > 0 && attachments != null && attachments.length > 0) {
			textContainer.setVisibility(View.GONE);
			showAttachments(model, row, attachmentsContainer, textContainer, position);
		} else if (isMessageContainsVCard(message, attachments)) {
			body = context.getString(R.string.vcard);
		} else if (isMessageContainsVCal(message, attachments)) {
			body = context.getString(R.string.vcal);
		} else {
			// Smiley spans are added first and links on top of them.
			body = linkified(message, 0, SmileyParser.getInstance(context).addSmileySpans(context, message.getText()));
		}

		// Body stays null in the attachment branch, so convText keeps the empty text set above.
		if (body != null) {
			convText.setText(highlightSearchedText(body));
			convText.setMovementMethod(LinkMovementMethod.getInstance());
			applyCollapsedState(message, convText);
		}
		if (draft) {
			// Set after the body, replacing the default colour set during the reset.
			convText.setTextColor(context.getResources().getColor(R.color.message_text_draft));
		}

		final long messageId = message.getId();
		final boolean favourite = message.isFavourite();
		View actions = row.findViewById(R.id.bubbleActions);
		// The favourite and delete actions show only on expanded bubbles that are not drafts.
		actions.setVisibility(draft || threadScreen.isBubbleCollapsed(message) ? View.GONE : View.VISIBLE);
		Button favouriteButton = (Button) actions.findViewById(R.id.favoriteButton);
		favouriteButton.setText(favourite ? R.string.unfavorite : R.string.favorite);
		favouriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Uses the favourite state captured at bind, so a tap asks for the opposite of
				// what the row showed.
				threadScreen.markAsFavourite((int) messageId, !favourite);
			}
		});
		actions.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				threadScreen.deleteBubble(messageId);
			}
		});
		View bubble = row.findViewById(R.id.body);
		bubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The message is read again at tap time; a deleted message makes the tap do
				// nothing.
				IUMessage m = MBox.getInstance().getMessageByMessageId(messageId);
				if (m == null) {
					return;
				}
				if (m.getSubType() == IUMessage.MESSAGE_SUBTYPE_DRAFT) {
					// The draft editor gets a copy of the stored text, an empty one when the draft
					// has no text.
					threadScreen.handleOnClickEditMessageDraft(m, new SpannableStringBuilder(
							m.getText() == null ? "" : m.getText()));
				} else {
					threadScreen.setBubbleCollapsed(messageId, !threadScreen.isBubbleCollapsed(m), true);
				}
			}
		});
	}

	private void applyCollapsedState(final IUMessage message, final TextView textView) {
		if (threadScreen.isBubbleCollapsed(message)) {
			// Example: collapsed in portrait the text shows at most 4 lines ending in an ellipsis;
			// expanding lifts the limit.
			textView.setMaxLines(mLandscape ? MAX_LINES_COLLAPSED_LANDSCAPE : MAX_LINES_COLLAPSED_PORTRAIT);
			textView.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			textView.setMaxLines(Integer.MAX_VALUE);
			textView.setEllipsize(null);
		}
	}

	/**
	 * Adds a view per attachment (the SMIL part itself excepted) to the container and joins their
	 * descriptions into the row's content description.
	 */
	private void showAttachments(final ThreadViewAdapter.IUMessageBubbleModel model, final ViewGroup row,
			final ViewGroup container, final ViewGroup textContainer, final int position) {
		RichAttachment[] attachments = model.getMsgAttachments();
		if (attachments == null || attachments.length == 0) {
			return;
		}
		IUMessage message = model.getIUMessage();
		container.setVisibility(View.VISIBLE);
		StringBuilder description = new StringBuilder();
		ArrayList<ImageParamsForGallery> images = new ArrayList<ImageParamsForGallery>();
		int textIndex = 0;
		boolean audioPlayerBound = false;
		for (RichAttachment attachment : orderBySmil(attachments)) {
			// A missing mUri is derived once from mediaUri and stays on the attachment object.
			if (attachment.mUri == null && attachment.mediaUri != null) {
				attachment.mUri = Uri.parse(attachment.mediaUri);
			}
			String mimeType = attachment.mimeType;
			// Without a MIME type the file name decides it; attachments still without one are
			// skipped, as is the SMIL part.
			if (TextUtils.isEmpty(mimeType)) {
				mimeType = Utils.getMimeType(attachment.fileName);
			}
			if (TextUtils.isEmpty(mimeType) || mimeType.startsWith("application/smil")) {
				continue;
			}
			if (mimeType.startsWith("video")) {
				addVideo(container, description, attachment, mimeType);
			} else if (mimeType.startsWith("audio")) {
				// Only the first audio attachment gets the inline player; any later one opens in
				// an external viewer when tapped.
				View audioView = getAudioView(attachment.fileName);
				if (!audioPlayerBound) {
					// The returned view may be the switcher that wraps audioView, so that is the
					// one added to the container.
					audioView = bindAudioPlayer(audioView, message, attachment);
					audioPlayerBound = true;
				} else {
					setOpenOnClick(audioView, attachment, mimeType);
				}
				setViewContentDescription(audioView, R.string.attachment_audio, description);
				container.addView(audioView);
				setImageViewMarginsLinearLayout(audioView);
				setParamsToWrapContent(audioView);
			} else if (Utils.isVCal(mimeType, attachment.fileName)) {
				if (mBubbleVCalText == null) {
					mBubbleVCalText = context.getResources().getString(R.string.vcal);
				}
				View view = getVCalView(mBubbleVCalText);
				setViewContentDescription(view, R.string.attachment_calendar, description);
				container.addView(view);
				setImageViewMarginsLinearLayout(view);
				setParamsToWrapContent(view);
				setOpenOnClick(view, attachment, mimeType);
			} else if (Utils.isVCard(mimeType, attachment.fileName)) {
				String fileName = attachment.fileName;
				if (TextUtils.isEmpty(fileName) && attachment.mediaUri != null) {
					// Without a file name, the last path segment of mediaUri names the card.
					fileName = Uri.parse(attachment.mediaUri).getLastPathSegment();
				}
				View view = getVCardView(fileName);
				setViewContentDescription(view, R.string.attachment_contact_card, description);
				container.addView(view);
				setImageViewMarginsLinearLayout(view);
				setParamsToWrapContent(view);
				setOpenOnClick(view, attachment, mimeType);
			} else if (mimeType.startsWith("image")) {
				// All image click listeners of this message share this list, which keeps growing
				// during the loop, so a tap opens the gallery with every picture; the third
				// picture opens at index 2.
				images.add(new ImageParamsForGallery(attachment.mediaUri, mimeType, attachment.fileName));
				addImage(container, description, attachment, images, images.size() - 1);
			} else if (mimeType.startsWith("text")) {
				TextView textView = getConvertedTextView();
				container.addView(textView);
				// The running text index keeps each text part's linkify cache entry apart.
				setupTextView(message, textView, attachment, textIndex, description, position, null);
				textView.setTag(R.id.KEY_MESSAGE, message.getId());
				textIndex++;
			} else {
				Log.w(TAG, "no bubble view for mime type " + mimeType);
			}
		}
		String text = description.toString();
		// An empty description is stored as null rather than as an empty string.
		row.setContentDescription(TextUtils.isEmpty(text) ? null : text);
	}

	/** Attachments in the order the message's SMIL plays them; those it doesn't name go last. */
	private RichAttachment[] orderBySmil(final RichAttachment[] attachments) {
		// The first attachment that carries parsed SMIL data decides the order; without one the
		// array is returned unchanged.
		ParsedSmilData smil = null;
		for (RichAttachment a : attachments) {
			if (a.parsedSmilData != null) {
				smil = a.parsedSmilData;
				break;
			}
		}
		if (smil == null) {
			return attachments;
		}
		final ParsedSmilData order = smil;
		// A clone is sorted, so the model's array keeps its own order.
		RichAttachment[] sorted = attachments.clone();
		Arrays.sort(sorted, new Comparator<RichAttachment>() {
			@Override
			public int compare(final RichAttachment a, final RichAttachment b) {
				int ia = order.getMediaOrder(a.fileName);
				int ib = order.getMediaOrder(b.fileName);
				// Names absent from the SMIL (order below 0) get the largest key; Arrays.sort is
				// stable for objects, so they stay in their original relative order at the end.
				ia = (ia < 0) ? Integer.MAX_VALUE : ia;
				ib = (ib < 0) ? Integer.MAX_VALUE : ib;
				// Compared explicitly because ia - ib could overflow when one side is
				// Integer.MAX_VALUE. Example: b at 0, a at 1, c not named gives b, a, c.
				return (ia < ib) ? -1 : ((ia == ib) ? 0 : 1);
			}
		});
		return sorted;
	}

	private void addImage(final ViewGroup container, final StringBuilder description, final RichAttachment attachment,
			final ArrayList<ImageParamsForGallery> images, final int imageIndex) {
		// The picture is fitted into a square of the container size, e.g. 648x648.
		int size = getContainerSize();
		Point target = new Point(size, size);
		ImageView imageView = getConvertedImageView();
		setViewContentDescription(imageView, R.string.attachment_image, description);
		container.addView(imageView);
		setImageViewMarginsLinearLayout(imageView);
		setBackgroundAccordingToApi(imageView, getBackgroundImage());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		setViewSize(target, imageView);
		// mediaUri is used as a file path; Picasso crops to the square and shows black when
		// loading fails.
		Picasso.with(context).load(new File(attachment.mediaUri)).error(R.color.black_color).centerCrop()
				.resize(target.x, target.y).into(imageView);
		// A tap opens the message's pictures in the gallery, at this one.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(context, GalleryViewScreen.class);
				intent.putExtra(UiConstants.IMAGE_PARAMS_ARRAY, images);
				intent.putExtra(UiConstants.MEDIA_GALLERY_CURRENT_POSITION, imageIndex);
				startActivity(intent, attachment);
			}
		});
	}

	private void addVideo(final ViewGroup container, final StringBuilder description, final RichAttachment attachment,
			final String mimeType) {
		ImageView preview = getConvertedImageView();
		int size = getContainerSize();
		Point target = new Point(size, size);
		// The file Uri is the cache key, and the loader stores the frame under the same Uri it
		// reads the path from.
		Uri videoUri = Uri.fromFile(new File(attachment.mediaUri));
		setBackgroundAccordingToApi(preview, getBackgroundImage());
		container.addView(preview);
		setImageViewMarginsLinearLayout(preview);
		setViewContentDescription(preview, R.string.attachment_video, description);
		// Margins set just above are copied into the new size parameters, so they are kept.
		setContainerLayout(preview, target);
		preview.setScaleType(ImageView.ScaleType.FIT_XY);
		// A cached frame is shown at once; otherwise a background task decodes one and caches it.
		Drawable cached = mCachedVideoPreview.get(videoUri);
		if (cached != null) {
			preview.setImageDrawable(cached);
		} else {
			new VideoPreviewLoader(preview).execute(videoUri);
		}
		setOpenOnClick(preview, attachment, mimeType);
	}

	/** A tap opens the attachment in the app that shows its kind of file. */
	private void setOpenOnClick(final View view, final Attachment attachment, final String mimeType) {
		// The path is captured at bind; a tap on an attachment without one does nothing.
		final String path = attachment.mediaUri;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (path == null) {
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
				// Lets the viewer read the file it is handed.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent, attachment);
			}
		});
	}

	/** Opens a screen for a bubble's attachment; back here, the screen checks the message's thread. */
	private void startActivity(final Intent intent, final Attachment attachment) {
		// Recorded before starting so the thread screen can check the message's thread when it
		// comes back.
		threadScreen.setBubbleIDs(attachment.messageId, threadScreen.getThreadId());
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// A file kind no installed app handles is logged instead of crashing the tap.
			Log.e(TAG, "no activity for " + intent, e);
		}
	}

	/**
	 * Plays the message's audio inline: a switcher shows the audio view with its play button or,
	 * once played, the player (its button, seek bar, elapsed time and speaker button), both driven
	 * by a player model kept per message. Returns the view to show: the switcher, or the audio
	 * view when there is nothing to play.
	 */
	private View bindAudioPlayer(final View audioView, final IUMessage message, final RichAttachment attachment) {
		Button play = (Button) audioView.findViewWithTag(AUDIO_PLAY_BUTTON_TAG);
		// The play button is found by the tag getAudioView gives it; without it or without a media
		// path the plain audio view is returned.
		if (play == null || attachment.mediaUri == null) {
			return audioView;
		}
		play.setVisibility(View.VISIBLE);
		ViewAnimator switcher = (ViewAnimator) inflater.inflate(R.layout.inline_player_speaker, null);
		// Index 0 makes the audio view the switcher's first child, the one switchViewToMessage
		// shows.
		switcher.addView(audioView, 0);
		PlayerTagData tagData = new PlayerTagData(context);
		tagData.setMainButton(play, true);
		tagData.setSecondaryButton((Button) switcher.findViewById(R.id.player));
		tagData.setSpeakerButton((SpeakerListenerButton) switcher.findViewById(R.id.speakerButton));
		tagData.mSeekBar = (SeekBar) switcher.findViewById(R.id.seek);
		tagData.mElpasedTime = (TextView) switcher.findViewById(R.id.timeElapsed);
		tagData.mViewSwitcher = switcher;
		tagData.mViewFlipper = this;
		tagData.mMediaUri = attachment.mediaUri;
		tagData.msgId = message.getId();
		// Tells the model whether the message was still unread when bound.
		tagData.newMessage = message.getMessageStatus() == IUMessage.Status.UNREAD;
		tagData.bubbleView = audioView;
		InlinePlayerModel model = mAudioModels.get(message.getId());
		if (model == null) {
			model = new InlinePlayerModel(tagData);
			mAudioModels.put(message.getId(), model);
		} else {
			// The row's views are new on every bind, so an existing model is pointed at the new
			// tag data while keeping its playback state.
			model.assignPlayerTagData(tagData);
		}
		// A model past the start of its audio shows the player, otherwise the audio view.
		if (model.getCurrentPosition() != 0) {
			tagData.switchViewToPlayer();
		} else {
			tagData.switchViewToMessage();
		}
		model.updateUI();
		// The button background follows whether the model is playing at bind time.
		tagData.drawButtonBackground(model.isPlaying());
		return switcher;
	}

	/** Playing or pausing shows the player. */
	@Override
	public void notifyPlayButtonClicked(final PlayerTagData tag) {
		tag.switchViewToPlayer();
	}

	/** A message played is read, or the speaker was switched: the rows are drawn again. */
	@Override
	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	// ==== helpers the edit provider shares ====

	protected View getAudioView(final String fileName) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		Button play = new Button(context);
		play.setTag(AUDIO_PLAY_BUTTON_TAG);
		play.setBackgroundResource(R.drawable.button_play_old_backbround);
		play.setContentDescription(context.getString(R.string.play_content_description));
		// Hidden until bindAudioPlayer binds a player to this view; later audio views of the
		// message keep it hidden.
		play.setVisibility(View.GONE);
		// A square play button of 36 dp per side.
		int buttonSize = (int) Utils.convertDpToPx(36f, context);
		layout.addView(play, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		View row = inflater.inflate(R.layout.audio_span_row, null);
		TextView name = (TextView) row.findViewById(R.id.textItem);
		name.setText(fileName);
		name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_audio, 0, 0, 0);
		layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	protected View getVCardView(final String fileName) {
		View view = inflater.inflate(R.layout.vcard_span_row, null);
		TextView name = (TextView) view.findViewById(R.id.textItem);
		if (name != null) {
			name.setText(fileName);
			name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_contact_card, 0, 0, 0);
		}
		return view;
	}

	protected View getVCalView(final String label) {
		View view = inflater.inflate(R.layout.vcal_span_row, null);
		TextView name = (TextView) view.findViewById(R.id.textItem);
		if (name != null) {
			name.setText(label);
			name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_calendar_event, 0, 0, 0);
		}
		return view;
	}

	protected Drawable getBackgroundImage() {
		return context.getResources().getDrawable(R.drawable.insert_image_frame);
	}

	@SuppressWarnings("deprecation")
	protected void setBackgroundAccordingToApi(final View view, final Drawable background) {
		view.setBackground(background);
	}

	/** Side of the square a picture or video preview fills. */
	protected int getContainerSize() {
		return mContainerSize;
	}

	/** A new image view with an id of its own, counted in the row's image view ids. */
	protected ImageView getConvertedImageView() {
		ImageView imageView = new ImageView(context);
		int id = View.generateViewId();
		imageView.setId(id);
		// generateViewId gives an id not used by another generated view; recording it lets getView
		// tag the row with the ids of its image views.
		mCurrentBubbleImageViewsIds.add(id);
		return imageView;
	}

	protected TextView getConvertedTextView() {
		TextView textView = new TextView(context);
		textView.setTextColor(context.getResources().getColor(R.color.message_text));
		textView.setTypeface(FontUtils.getCVTypeface(2, context));
		textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return textView;
	}

	/** "Drafts" in the draft colour, in italics, followed by a space. */
	protected CustomSpannableStringBuilder getDraftHeader() {
		CustomSpannableStringBuilder header = new CustomSpannableStringBuilder(context.getString(R.string.draftsTopic));
		// Exclusive-exclusive spans do not grow over text appended at their end, so the space
		// after the header stays plain.
		header.setSpan(new StyleSpan(Typeface.ITALIC), 0, header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		header.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.message_text_draft)), 0,
				header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		header.append(" ");
		return header;
	}

	/**
	 * Marks each place the thread's search term occurs in the text (ignoring case). Without a term
	 * the text comes back as it is.
	 */
	protected CharSequence highlightSearchedText(final CharSequence text) {
		String term = threadScreen.ftsTerm;
		if (text == null || TextUtils.isEmpty(term)) {
			return text;
		}
		// Case is ignored by searching lower-cased copies; the indexes found mark the original
		// text.
		String lowerText = text.toString().toLowerCase();
		String lowerTerm = term.toLowerCase();
		int index = lowerText.indexOf(lowerTerm);
		if (index < 0) {
			return text;
		}
		// A copy: the text may be a cached one, which must not collect marks of earlier searches.
		SpannableStringBuilder result = new CustomSpannableStringBuilder(text);
		while (index >= 0) {
			result.setSpan(new BackgroundColorSpan(SEARCH_HIGHLIGHT_COLOR), index, index + lowerTerm.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The search resumes after each match, so matches never overlap: term "aa" in "aaa"
			// marks only the first two characters.
			index = lowerText.indexOf(lowerTerm, index + lowerTerm.length());
		}
		return result;
	}

	/** The calls a call-log row stands for: their phone types and times, newest first. */
	protected void initCallLogHistory(final IUMessage message, final CallLogHolder holder, final boolean editMode) {
		StringBuilder times = new StringBuilder();
		StringBuilder types = new StringBuilder();
		Cursor cursor = null;
		int calls = 0;
		try {
			// The cursor holds the calls grouped under this message's aggregation id.
			cursor = MBox.getInstance().getMessagesDB().getAggregatedMessages(message.getAggregationId());
			if (cursor != null && cursor.getCount() > 0) {
				int modifiedColumn = cursor.getColumnIndex("modified");
				int senderColumn = cursor.getColumnIndex("sender");
				do {
					// Times are joined with commas and phone types with new lines, one entry per
					// call; two calls give "t1,t2" and "type1\ntype2".
					if (calls > 0) {
						times.append(',');
						types.append('\n');
					}
					times.append(cursor.getLong(modifiedColumn));
					String type = null;
					// Without a sender column each call adds an empty type line.
					if (senderColumn >= 0) {
						ContactUtils.FormattedSender sender = formattedNameCache.get(cursor.getString(senderColumn));
						type = (sender != null) ? sender.type : null;
					}
					types.append(type == null ? "" : type);
					calls++;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any failure is logged; the calls counted before it still decide what is shown.
			Log.e(TAG, "initCallLogHistory", e);
		} finally {
			if (cursor != null) {
				// Closed in finally so the cursor is released on errors too.
				cursor.close();
			}
		}
		// One call is told by the title already; a group shows its calls in edit mode or when open.
		boolean show = calls > 1 && (editMode || !threadScreen.isBubbleCollapsed(message));
		if (show) {
			holder.convHistoryTime.setText(TimeDateUtils.getCallLogGroupTime(times.toString()));
			holder.convHistoryPhoneType.setText(types.toString());
		}
		// Both views are hidden when there is nothing to show, so a reused row drops the last
		// group's history.
		holder.convHistoryTime.setVisibility(show ? View.VISIBLE : View.GONE);
		holder.convHistoryPhoneType.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** The call's kind (missed, incoming, outgoing; voice, video or HD voice), icon and time. */
	protected void initCallLogMessageTitle(final IUMessage message, final CallLogHolder holder) {
		int type = message.getMessageType();
		// A rejected call is shown as missed.
		boolean missed = message.getSubType() == IUMessage.MESSAGE_SUBTYPE_CALL_MISSED
				|| message.getSubType() == IUMessage.MESSAGE_SUBTYPE_CALL_REJECTED;
		boolean incoming = message.isIncomingDirection();
		int title;
		int icon;
		if (type == IUMessage.MESSAGE_TYPE_VIDEO_CALL) {
			// Video and HQ data calls have titles and icons of their own; every other call type
			// gets the plain voice ones.
			title = missed ? R.string.missedVideoCall : (incoming ? R.string.incomingVideoCall : R.string.outgoingVideoCall);
			icon = missed ? R.drawable.icon_missed_video_call : R.drawable.icon_video;
		} else if (type == IUMessage.MESSAGE_TYPE_HQ_DATA_CALL) {
			title = missed ? R.string.missedHqDataCall : (incoming ? R.string.incomingHqDataCall : R.string.outgoingHqDataCall);
			icon = missed ? R.drawable.icon_missed_hq_call : R.drawable.icon_hq_voice;
		} else {
			title = missed ? R.string.missedCall : (incoming ? R.string.incomingCall : R.string.outgoingCall);
			icon = missed ? R.drawable.icon_missed_call_notification : R.drawable.icon_make_call_selector;
		}
		CharSequence text = context.getText(title);
		int count = message.getAggregationCounter();
		if (count > 1) {
			// A group shows its size after the title, e.g. "(3)" for three calls; the
			// concatenation turns the text into a plain String.
			text = text + " (" + count + ")";
		}
		holder.convTitle.setText(text);
		holder.convIcon.setImageResource(icon);
		Date modified = message.getModified();
		holder.convTime.setText(modified != null ? TimeDateUtils.getCallLogTime(modified) : null);
	}

	protected boolean isMessageContainsVCal(final IUMessage message, final Attachment[] attachments) {
		// True for a vCalendar message type or for any non-null attachment that Utils takes for a
		// vCalendar.
		if (message.getMessageType() == IUMessage.MESSAGE_TYPE_VCAL) {
			return true;
		}
		if (attachments != null) {
			for (Attachment a : attachments) {
				if (a != null && Utils.isVCal(a.mimeType, a.fileName)) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean isMessageContainsVCard(final IUMessage message, final Attachment[] attachments) {
		// Same rule as isMessageContainsVCal, with vCard checks.
		if (message.getMessageType() == IUMessage.MESSAGE_TYPE_VCARD) {
			return true;
		}
		if (attachments != null) {
			for (Attachment a : attachments) {
				if (a != null && Utils.isVCard(a.mimeType, a.fileName)) {
					return true;
				}
			}
		}
		return false;
	}

	protected void setContainerLayout(final View view, final Point size) {
		// New LinearLayout parameters of the given size, copying the margins of the old parameters
		// when they had any.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size.x, size.y);
		ViewGroup.LayoutParams old = view.getLayoutParams();
		if (old instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) old;
			params.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
		}
		view.setLayoutParams(params);
	}

	/** Small gaps above and below an attachment view, so the views of a message stand apart. */
	protected void setImageViewMarginsLinearLayout(final View view) {
		int margin = (int) Utils.convertDpToPx(IMAGE_MARGIN_DP, context);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		ViewGroup.MarginLayoutParams marginParams;
		if (params instanceof ViewGroup.MarginLayoutParams) {
			// Existing margin parameters are changed in place; other parameters keep only their
			// width and height; only top and bottom margins are set.
			marginParams = (ViewGroup.MarginLayoutParams) params;
		} else if (params != null) {
			marginParams = new LinearLayout.LayoutParams(params.width, params.height);
		} else {
			marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		marginParams.topMargin = margin;
		marginParams.bottomMargin = margin;
		view.setLayoutParams(marginParams);
	}

	protected void setParamsToWrapContent(final View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Changing the existing parameters in place keeps margins set earlier by
		// setImageViewMarginsLinearLayout.
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		view.setLayoutParams(params);
	}

	/**
	 * Shows the sender's name (from the name cache, worked out and cached on a miss) and, where
	 * known, the phone type it came from. The fourth and fifth arguments are not used.
	 */
	protected void setSenderName(final Context context, final TextView senderName, final TextView senderPhoneType,
			final Object unknown4, final Object unknown5, final IUMessage message) {
		ContactUtils.FormattedSender sender = getFormattedSender(message);
		senderName.setText(sender != null ? sender.name : null);
		if (senderPhoneType != null) {
			// Outgoing messages never show a phone type; an empty type hides the view.
			String type = (sender != null && !message.isOutgoingDirection()) ? sender.type : null;
			senderPhoneType.setText(type);
			senderPhoneType.setVisibility(TextUtils.isEmpty(type) ? View.GONE : View.VISIBLE);
		}
	}

	private ContactUtils.FormattedSender getFormattedSender(final IUMessage message) {
		String address = message.getSender();
		if (message.isOutgoingDirection()) {
			// Outgoing senders are worked out on every call and never cached.
			return ContactUtils.getFormattedSenderName(context, null, message, threadScreen.isGroupConv());
		}
		ContactUtils.FormattedSender sender = (address == null) ? null : formattedNameCache.get(address);
		if (sender == null) {
			// On a miss the contact lookup, when there is an address, goes into the formatting; a
			// null address gives a sender that is not cached.
			String lookup = (address == null) ? null : threadScreen.getContactLookup(address);
			sender = ContactUtils.getFormattedSenderName(context, lookup, message, threadScreen.isGroupConv());
			if (address != null && sender != null) {
				// Only a non-null result for a known address is cached, so a failed lookup is
				// tried again next time.
				formattedNameCache.put(address, sender);
			}
		}
		return sender;
	}

	/**
	 * Marks the bubble: a star for a favourite (saved) message, the alert icon for one that failed
	 * to send or download; both are told in the content description too.
	 */
	protected void setStatusIcons(final IUMessage message, final View contentsView) {
		TextView name = (TextView) contentsView.findViewById(R.id.conversationUsername);
		// Rows without a name view get neither icons nor description notes.
		if (name == null) {
			return;
		}
		int error = message.getErrorType();
		boolean failed = error == IUMessage.MESSAGE_ERROR_SEND_FAILED || error == IUMessage.MESSAGE_ERROR_PARTIAL_SEND_FAILED
				|| error == IUMessage.MESSAGE_ERROR_DOWNLOAD_FAILED;
		// The alert icon goes left of the name and the star right; 0 clears either side on a
		// reused row.
		int left = failed ? R.drawable.ststusiconalert : 0;
		int right = message.isFavourite() ? android.R.drawable.btn_star_big_on : 0;
		name.setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0);
		StringBuilder description = new StringBuilder();
		if (failed) {
			description.append(context.getString(R.string.message_delivery_failed));
		}
		if (message.isFavourite()) {
			description.append(description.length() > 0 ? ", " : "")
					.append(context.getString(R.string.favorite_content_description));
		}
		CharSequence existing = contentsView.getContentDescription();
		if (description.length() > 0) {
			// Appended after the attachments' description set in setupBody, as "attachments,
			// failed, favourite".
			contentsView.setContentDescription(TextUtils.isEmpty(existing) ? description : existing + ", " + description);
		}
	}

	protected void setViewContentDescription(final View view, final int descriptionResId, final StringBuilder contentDescription) {
		String description = context.getString(descriptionResId);
		view.setContentDescription(description);
		if (contentDescription != null) {
			// Descriptions are joined with ", " and none leads the list.
			if (contentDescription.length() > 0) {
				contentDescription.append(", ");
			}
			contentDescription.append(description);
		}
	}

	protected void setViewSize(final Point size, final View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(size.x, size.y);
		}
		// The size always overrides whatever width and height the view had.
		params.width = size.x;
		params.height = size.y;
		view.setLayoutParams(params);
	}

	/**
	 * Shows a text part of a message: the attachment's text (the message text for the first part
	 * when the attachment has none), with smileys, links and search marks; appended to the row's
	 * description. The seventh argument is not used.
	 */
	protected void setupTextView(final IUMessage message, final TextView textView, final RichAttachment attachment,
			final int textIndex, final StringBuilder contentDescription, final int position, final Object unknown7) {
		CharSequence text = (attachment != null) ? attachment.plainTextAttachment : null;
		// Only the first text part falls back to the message text; a later part without text shows
		// empty.
		if (text == null && textIndex == 0) {
			text = message.getText();
		}
		if (text == null) {
			text = "";
		}
		CharSequence shown = linkified(message, textIndex, SmileyParser.getInstance(context).addSmileySpans(context, text));
		textView.setText(highlightSearchedText(shown));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		applyCollapsedState(message, textView);
		// The raw text, not the linkified one, goes into the description; empty parts add nothing.
		if (contentDescription != null && text.length() > 0) {
			if (contentDescription.length() > 0) {
				contentDescription.append(", ");
			}
			contentDescription.append(text);
		}
	}

	/** The text with web, e-mail and phone links, kept per message and text index. */
	private CharSequence linkified(final IUMessage message, final int textIndex, final CharSequence text) {
		if (text == null) {
			return null;
		}
		// Same "<id>:<textIndex>" keys that clearLinkifyById removes by prefix.
		String key = message.getId() + ":" + textIndex;
		CharSequence cached = mLinkifyCache.get(key);
		// A hit needs the same characters only; spans of the new text are not compared, so the
		// cached spans are returned.
		if (cached != null && cached.toString().equals(text.toString())) {
			return cached;
		}
		// A SpannableStringBuilder argument gets its links in place and is the object cached;
		// highlightSearchedText copies before adding its marks for this reason.
		SpannableStringBuilder linked = (text instanceof SpannableStringBuilder) ? (SpannableStringBuilder) text
				: new SpannableStringBuilder(text);
		Linkify.addLinks(linked, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		mLinkifyCache.put(key, linked);
		return linked;
	}

	private static boolean isCallLog(final IUMessage message) {
		int type = message.getMessageType();
		// Voice, video and HQ data calls are all drawn as call-log rows.
		return type == IUMessage.MESSAGE_TYPE_CALL_LOG || type == IUMessage.MESSAGE_TYPE_VIDEO_CALL
				|| type == IUMessage.MESSAGE_TYPE_HQ_DATA_CALL;
	}

	/**
	 * Set on the play button by getAudioView and looked up by bindAudioPlayer.
	 */
	private static final String AUDIO_PLAY_BUTTON_TAG = "audioPlayButton";

	/** Marks the loading row so it is reused only as a loading row. */
	private static final class LoadingTag {
	}

	/** Views of a sending or retrieving row. */
	public class SendingHolder {
		public TextView convTitle;
		public TextView convParty;
		public ProgressBar progressBar;
	}

	/** Views of a call-log row. */
	public class CallLogHolder {
		public ImageView convIcon;
		public TextView convTitle;
		public TextView convTime;
		public TextView convHistoryPhoneType;
		public TextView convHistoryTime;
	}

	/**
	 * Takes a frame of a video (about a second in, or the first) as its preview, shows it in the
	 * image view if that still exists, and keeps it in mCachedVideoPreview.
	 */
	public static class VideoPreviewLoader extends AsyncTask<Uri, Void, Drawable> {

		/**
		 * Weak, so a row that is dropped while the frame is decoded is not kept alive by the task.
		 */
		private final WeakReference<ImageView> mTarget;
		private final Resources mResources;

		public VideoPreviewLoader(final ImageView target) {
			mTarget = new WeakReference<ImageView>(target);
			// Resources are taken now, on the calling thread, for the drawable made in the
			// background.
			mResources = target.getResources();
		}

		@Override
		protected Drawable doInBackground(final Uri... uris) {
			Uri uri = uris[0];
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(uri.getPath());
				// getFrameAtTime takes microseconds, so this asks for the frame near one second;
				// the call below falls back to a frame of the retriever's choice.
				Bitmap frame = retriever.getFrameAtTime(1000000L);
				if (frame == null) {
					frame = retriever.getFrameAtTime();
				}
				if (frame == null) {
					return null;
				}
				Drawable drawable = new BitmapDrawable(mResources, frame);
				// Stored from the background thread, which the synchronized map allows; a failed
				// decode stores nothing, so the next bind tries again.
				mCachedVideoPreview.put(uri, drawable);
				return drawable;
			} catch (Exception e) {
				Log.e(TAG, "no preview for " + uri, e);
				return null;
			} finally {
				try {
					// Released in finally so the retriever is freed on failures too; a failing
					// release is only logged.
					retriever.release();
				} catch (Exception e) {
					Log.w(TAG, "retriever release failed");
				}
			}
		}

		@Override
		protected void onPostExecute(final Drawable drawable) {
			ImageView target = mTarget.get();
			if (target != null) {
				if (drawable != null) {
					target.setImageDrawable(drawable);
				} else {
					// With no frame the preview is shown as a black square.
					target.setBackgroundColor(Color.BLACK);
				}
			}
		}
	}
}
