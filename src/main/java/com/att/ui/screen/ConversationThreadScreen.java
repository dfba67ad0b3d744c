package com.att.ui.screen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.interfaces.ConversationListModelProvider;
import com.att.appservices.interfaces.FormattedNameCache;
import com.att.appservices.interfaces.FormattedNameInMemoryLoader;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.appservices.interfaces.RichAttachmentsDrawableCache;
import com.att.appservices.interfaces.RichAttachmentsInMemoryLoader;
import com.att.encore.EncoreActivity;
import com.att.encore.ui.receiver.BusinessLogicListener;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.encore.views.EditBubbleViewProvider;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.adapters.DataProvider;
import com.att.ui.adapters.ThreadViewAdapter;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.command.CommandUtils;
import com.att.ui.data.Contact;
import com.att.ui.data.ContactInfo;
import com.att.ui.data.IRequestCodes;
import com.att.ui.data.RichAttachment;
import com.att.ui.filter.ConversationFilter;
import com.att.ui.media.InlinePlayerModel;
import com.att.ui.media.MediaSpan;
import com.att.ui.model.ContactsManager;
import com.att.ui.model.ConversationManager;
import com.att.ui.model.MessageByFilterDataProvider;
import com.att.ui.model.MessageDataProvider;
import com.att.ui.model.MessageManager;
import com.att.ui.model.UInboxManager;
import com.att.ui.tc.TCVmAluSetup;
import com.att.ui.utils.BackgroundResolver;
import com.att.ui.utils.CTSRootLayout;
import com.att.ui.utils.ContactPhotoLoader;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.CustomSpannableStringBuilder;
import com.att.ui.utils.EncoreAsyncQueryHandler;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.MutableBoolean;
import com.att.ui.utils.MutableStringIntArray;
import com.att.ui.utils.SmileyParser;
import com.att.ui.utils.SmsComposer;
import com.att.ui.utils.TextUtilities;
import com.att.ui.utils.Utils;
import com.att.ui.utils.ValidateNumbers;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessagesTable;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.alu.utils.AluConstants;
import com.att.uinbox.syncmanager.CometManager;
import com.att.uinbox.syncmanager.EventsHelper;
import com.att.uinbox.syncmanager.SyncManager;
import com.att.uinbox.syncmanager.SyncManagerRefresh;
import com.att.utils.AnimUtils;
import com.att.utils.ReadStateUtils;
import com.att.video.NewVideoReplyActionDlg;
import com.att.video.command.VideoCallCommandUtils;
import com.att.video.replybar.ReplyBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;

/**
 * BusinessLogicReceiver pushes message events into this activity through the BusinessLogicListener
 * methods, and the root layout asks onBackKeyPressed whether the plus panel used the back key
 * before normal back handling runs.
 */
public class ConversationThreadScreen extends AbstractFilterBarScreen implements BusinessLogicListener, IDialogHolder,
		CTSRootLayout.BackKeyHandler {

	/**
	 * Passed as the last argument to loadRichAttachments on every list query, so each query hands
	 * the loader the same cap of 40.
	 */
	private static final int MAX_NUM_OF_FILLED_ATTACHMETNTS_PER_A_CALL = 40;

	/**
	 * Set at the end of onCreate and cleared in onPause, so only the first onResume after creation
	 * clears the notification for the current filter.
	 */
	private boolean afterOnCreate;
	/**
	 * Saved and restored under CONV_FILTER, with 1 as the default when nothing was saved.
	 */
	private int conversationFilter;
	/**
	 * True when the saved state says the adapter was in edit mode; onResume then skips
	 * setupReplyBar, and onRestoreInstanceState re-enters edit mode.
	 */
	private boolean fromEditMode;
	private EncoreAsyncQueryHandler mAsyncQueryHandler;
	private ContactPhotoLoader mContactPhotoLoader;
	private FormattedNameCache mFormattedNameCache;
	private FormattedNameInMemoryLoader mFormattedNameInMemoryLoader;
	private NewMessageReceivedAsync mNewMessageReceivedAsync;
	private notifyDeleteCompletedAsync mNotifyDeleteCompletedAsync;
	private RichAttachmentsDrawableCache mRichAttachmentsDrawableCache;
	private RichAttachmentsInMemoryLoader mRichAttachmentsInMemoryLoader;
	private TextUtilities mTextUtilities;
	private UserAvatarLoader mUserAvatarLoader;

	/**
	 * Row count of the last query whose result was accepted. Scrolling can load more only while
	 * this count has reached mLastKnownLimit, which means the last window came back full and older
	 * rows may exist.
	 */
	protected int mLastBackgroundQueryCursorCount;
	protected ThreadViewAdapter messageAdapter;
	/**
	 * Starts as the intent's message id; NewMessageReceivedAsync skips the sender update for a
	 * message whose id equals it and moves it forward when the sender changes.
	 */
	private long lastMessageId;
	/**
	 * Subtype of the opening message from the intent; extractPhoneNumber uses it to decide whether
	 * the address comes from the first recipient or from the sender.
	 */
	private int subtype;
	private String sender;

	private PopupWindow contactPopup = null;
	private boolean isGroupConv = false;

	/**
	 * displName is the header text, participants is a space-separated list from the intent, and
	 * contactLookup is set only for threads that are not group threads.
	 */
	private String displName, participants, contactLookup;
	/**
	 * Address that a SELECT_EXISTING_CONTACT_RESULT should add instead of phoneNumber;
	 * onActivityResult clears it after every result.
	 */
	private String phoneNumberOrEmailToBeAddedToExistingContact = null;
	private ListView listView;
	private ConversationManager listManager;
	/**
	 * phoneLookupsMapStr is the raw lookup-pair string, first from the intent and later reread
	 * from the database by UpdateDisplName; phoneLookupsMap is its parsed form, whose keys are
	 * compared against trimmed recipient addresses.
	 */
	private String phoneLookupsMapStr, phoneNumber;
	private HashMap<String, String> phoneLookupsMap;

	/**
	 * Adapter position waiting to be scrolled into view, or -1 for none; MyListView posts
	 * MSG_CENTER_ITEM after each layout while it is set.
	 */
	private int pendingCenteredItem = -1;
	private Button deleteButton, clearAllButton;
	/**
	 * Set by a clear-all so that the next doUinboxUpdate leaves edit mode; doUinboxUpdate resets
	 * it each time.
	 */
	private boolean afterClearAll = false;
	private Vector<String> participantsV = new Vector<String>();
	private UInboxManager uinboxManager;
	/**
	 * Guards uinboxUpdated so that only one delayed refresh is pending at a time; the posted
	 * runnable clears it.
	 */
	private boolean bUinboxUpdatPosted;

	private TextView usernameView;
	/**
	 * Width the title may use, kept at 75% of the display width by updateActionBarWidth and passed
	 * to adjustToView.
	 */
	private float mActionBarWidth;
	private ImageView thumbnail, multipleAvatarLeft, multipleAvatarRight;

	private ReplyBar replayBar;
	int replyBarHeight;

	private Vector<String> recipients = new Vector<String>();
	/**
	 * Phone numbers and types of the thread's contact, filled by UpdateDisplName in the
	 * background.
	 */
	private MutableStringIntArray phoneTypes = null;
	/**
	 * Outcome of the last composer or contact screen result; initAdapter reads it once to decide
	 * whether to jump to the newest message and then resets it to NONE.
	 */
	private int messageSendingStatus = MESSAGE_SENDING_STATUS_NONE;

	private static final int MESSAGE_SENDING_STATUS_NONE = 0;
	private static final int MESSAGE_SENDING_STATUS_SENT = 1;
	private static final int MESSAGE_SENDING_STATUS_DRAFT = 2;

	private BackgroundResolver backgroundResolver = null;

	public static final int ADD_CONTACT = 1648434874;

	/**
	 * Message to bring into view when the screen opens; set from the intent and reset to -1 by
	 * setupListForPosition once the list has been placed.
	 */
	private long initialMessageId;
	/**
	 * Running position search, kept so that onPause can cancel it.
	 */
	private MessageSearch messageSearcher;
	/**
	 * Set by markAsFavourite so that the refresh that follows keeps the list where it is instead
	 * of jumping; doUinboxUpdate resets it.
	 */
	private boolean isFavoriteChange = false;

	private ViewFlipper bottomBarFlipper;

	private LinearLayout loadingBar;

	/**
	 * Delay in milliseconds before a uinboxUpdated refresh runs; calls that arrive during the
	 * delay are dropped.
	 */
	private static final int UINBOX_UPDATE_DELAY = 1500;

	/**
	 * Scrolls the pending item into view after a layout, when its row view exists.
	 */
	private final Runnable MSG_CENTER_ITEM = new Runnable() {

		@Override
		public void run() {
			// The pending index is cleared before the scroll, so the further layout that the
			// scroll itself can cause does not post the same item again.
			if (pendingCenteredItem != -1) {
				int index = pendingCenteredItem;
				pendingCenteredItem = -1;

				View v = getViewForPosition(listView, index);
				if (v != null) {
					// The rectangle is capped to the list height, so a bubble taller than the list
					// asks only for its top part to be on screen rather than a size that cannot
					// fit.
					int height = Math.min(v.getHeight(), listView.getHeight());
					listView.requestChildRectangleOnScreen(v, new Rect(0, 0, v.getWidth(), height), false);
					// Moving focus to the zoom hint inside the row puts keyboard and trackball
					// focus on the bubble that was brought into view.
					View arrowView = v.findViewById(R.id.conversationZoomHint);
					if (arrowView != null) {
						arrowView.requestFocus();
					}
				}
			}
		}
	};

	/**
	 * Posted when a query returns no rows: it clears the counter from the caption and greys out
	 * both edit buttons.
	 */
	private final Runnable MSG_DISABLE_DELETE_BUTTON = new Runnable() {

		@Override
		public void run() {
			updateDeleteButtonText(0);
			setButtonMode(clearAllButton, false, false);
			setButtonMode(deleteButton, false, false);
		}
	};

	/**
	 * Posted when a query returns rows. Clear-all is enabled, and delete stays enabled only if the
	 * button's tag, which holds the selection count, is above zero; with no delete button the
	 * count is taken as 0.
	 */
	private final Runnable MSG_ENABLE_DELETE_BUTTON = new Runnable() {

		@Override
		public void run() {
			Integer count = ((deleteButton == null) ? 0 : (Integer) deleteButton.getTag());
			setButtonMode(clearAllButton, false, true);
			updateDeleteButtonText(count);
			if (count == 0) {
				setButtonMode(deleteButton, false, false);
			} else {
				setButtonMode(deleteButton, false, true);
			}
		}
	};

	/**
	 * Set when messages are deleted; onBackPressed then finishes with result code 1 and resets it.
	 */
	private boolean msgsDeleted = false;

	/**
	 * Numbers of the contact, one ContactInfo each, filled by SetupReplyCallButtonAsync and used
	 * both by the number popup and by onCallMenuButtonClick to choose between a chooser dialog and
	 * a direct call.
	 */
	final ArrayList<ContactInfo> infoList = new ArrayList<ContactInfo>();
	/**
	 * True from a CALL_CONTACT result until the delayed refresh runs; while true, doUinboxUpdate
	 * always jumps to the newest row so the new call entry shows.
	 */
	private boolean hasNewCallLogMessages = false;
	/**
	 * Per-message value returned by isBubbleCollapsed, keyed by message id; messages with no entry
	 * count as collapsed.
	 */
	private HashMap<Long, MutableBoolean> bubbleExpandState;
	/**
	 * Message id checked against the current thread on the next onResume, or -1 for none.
	 */
	long bubbleSavedMsgId;
	/**
	 * Handler created on the UI thread in onCreate; posts from the query provider and from
	 * uinboxUpdated go through it, and onDestroy nulls it.
	 */
	private Handler uiHandler;
	private UpdateDisplName updateDisplNameAsyncTask;
	/**
	 * Full-text search term from the intent; isStartedFromFTS tells whether one was given.
	 */
	public String ftsTerm;
	public boolean isStartedFromFTS;

	/**
	 * True from the moment a load-more query starts until its result arrives, so scrolling cannot
	 * start a second one meanwhile.
	 */
	private boolean mIsCurrentlyLoadingMoreData = false;
	/**
	 * Set when a load-more query returned no new rows; further load-more attempts stop until a
	 * normal query clears it.
	 */
	private boolean mIsLastQueryChunkReceived = false;

	/**
	 * Rows added to the query limit per chunk; the limit starts at this value.
	 */
	private static final int LIST_QUERY_DELTA = 100;
	/**
	 * Load-more starts once the last visible row index is at or below 25 while scrolling up, and
	 * only when the list has more than 25 rows.
	 */
	private static final int LIST_LOADING_INDEX = 25;

	/**
	 * Row limit of the last accepted query, always a multiple of 100 in the shown code, grown by
	 * load-more and by setupListForPosition and reset to 100 on a filter change.
	 */
	private int mLastKnownLimit = LIST_QUERY_DELTA;
	/**
	 * Rows gained by the last query over the previous accepted count, never negative; after a
	 * load-more the list moves down by this many rows so the same messages stay on screen.
	 */
	protected int mActualDelta = 0;
	private Animation mSlideTopDownAnimation;
	private Animation mSlideTopUpAnimation;

	/**
	 * Line caps for the compose field used by doEditTextRestrictions: 3 in landscape and 4 in
	 * portrait.
	 */
	protected static final int MAX_NUM_OF_LINES_LANDSCAPE = 3;
	protected static final int MAX_NUM_OF_LINES_PORTRAIT = 4;

	/**
	 * Class to hold various query arguments - to prevent typos from happening
	 * 
	 */
	private static class DataProviderOptions {
		/**
		 * The requested filter type (all, saved, voice messages etc)
		 */
		int filterType = 1;
		/**
		 * The position the list ends up after a callback from the async query
		 * is received This number indicates the position from the end of the
		 * list and not the beginning as its usually the case
		 */
		int jumpPosition = -1;
		/**
		 * The absolute items count relevant only when isAbsolutePosition is
		 * true.
		 */
		int absoluteItemsCount = -1;
		/**
		 * Whether the position should be jumped to after the async query
		 * callback is received
		 */
		boolean jump = false;
		/**
		 * True for a query started by scrolling up; it raises the limit by one chunk and keeps the
		 * rows on screen in place instead of jumping.
		 */
		boolean isToLoadMore = false;
		/**
		 * Whether jumpPosition is calculated from the beginning of the list or
		 * the end.<br>
		 * If True, the jumpPosition is translated to be as calculated from the
		 * beginning of the list.
		 */
		boolean isAbsolutePosition = false;
	}

	/**
	 * Set when a composer or reply result comes back; the next onResume reloads the inline draft
	 * and clears it.
	 */
	private boolean needToInitDraft = false;

	public void setPhoneNumber(String phoneNumber) {
		// Plain setter; ContactPhoneNumberAsync and several menu paths may overwrite the value
		// later.
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Builds the views and reads the launch intent. Order matters: services are fetched before
	 * createAdapter uses them, listManager exists before setupList, and no query runs here,
	 * because the first one starts from initAdapter in onResume.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These app services are handed to the adapter and to every list query, so they must be
		// set before setupList.
		mRichAttachmentsInMemoryLoader = getAppService(RichAttachmentsInMemoryLoader.class);
		mRichAttachmentsDrawableCache = getAppService(RichAttachmentsDrawableCache.class);
		mFormattedNameInMemoryLoader = getAppService(FormattedNameInMemoryLoader.class);
		mFormattedNameCache = getAppService(FormattedNameCache.class);
		mContactPhotoLoader = getAppService(ContactPhotoLoader.class);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The factory must be set before inflate, so that onCreateView can build MyListView for
		// the list tag in the layout.
		inflater.setFactory(this);
		LinearLayout mainView = (LinearLayout) inflater.inflate(R.layout.conversation_screen, null);
		// The action bar feature must be requested before setContentView below; on older platforms
		// the header views come from the layout instead.
		if (Build.VERSION.SDK_INT >= 11) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar_user_details_layout);
		}

		setContentView(mainView);

		// Values from a saved state replace the defaults of false and 0; conversationFilter falls
		// back to 1 when the key is absent.
		if (savedInstanceState != null) {
			fromEditMode = savedInstanceState.getBoolean(EDIT_MODE, false);
			conversationFilter = savedInstanceState.getInt(CONV_FILTER, 1);
		}

		if (Build.VERSION.SDK_INT >= 11) {
			View view = getActionBar().getCustomView();
			thumbnail = (ImageView) view.findViewById(R.id.ConversationScreenUserpic);
			usernameView = (TextView) view.findViewById(R.id.ConversationScreenUsername);
		} else {
			thumbnail = (ImageView) findViewById(R.id.ConversationScreenUserpic);
			usernameView = (TextView) findViewById(R.id.ConversationScreenUsername);
		}

		// Both group avatars start hidden and are shown by setMultipleAvatarImage according to the
		// number of participants.
		multipleAvatarLeft = (ImageView) findViewById(R.id.MultipleAvatarLeft);
		multipleAvatarLeft.setVisibility(View.INVISIBLE);
		multipleAvatarRight = (ImageView) findViewById(R.id.MultipleAvatarRight);
		multipleAvatarRight.setVisibility(View.INVISIBLE);

		loadingBar = (LinearLayout) mainView.findViewById(R.id.loadingBar);
		Utils.showViewAnSetHeightToWrap(loadingBar);

		// Ids picked for deletion in edit mode; it is filled by the adapter side and by
		// handleClearAllMessagesInThread.
		markedToDelete = new ArrayList<Long>();
		uiHandler = new Handler();

		setupFilterBar();

		mTextUtilities = new TextUtilities();
		((TextView) findViewById(android.R.id.empty)).setTypeface(FontUtils.getCVTypeface(3, mContext));
		this.bubbleExpandState = new HashMap<Long, MutableBoolean>();

		Intent intent = getIntent();

		// With no thread_id extra the id defaults to 1, which is one of the ids that
		// getUserNameStr titles with a fixed string.
		threadId = intent.getLongExtra("thread_id", 1);
		initialMessageId = intent.getLongExtra("message_id", -1);
		lastMessageId = initialMessageId;

		Typeface userNameTypeface;
		// Thread 1 gets typeface style 3 for its title and every other thread gets style 2.
		if (threadId == 1)
			userNameTypeface = FontUtils.getCVTypeface(3, mContext);
		else
			userNameTypeface = FontUtils.getCVTypeface(2, mContext);
		usernameView.setTypeface(userNameTypeface);

		ftsTerm = intent.getStringExtra("fts_term");
		if (ftsTerm != null) {
			isStartedFromFTS = true;
		} else {
			isStartedFromFTS = false;
		}

		sender = intent.getStringExtra("sender");
		phoneLookupsMapStr = intent.getStringExtra("phone_lookup_pairs");
		// The pair string is parsed once here; UpdateDisplName later rereads it from the database
		// and parses it again.
		phoneLookupsMap = IUMessage.getPhoneLookupsMap(phoneLookupsMapStr);
		String[] recipientsArray = intent.getStringArrayExtra("recipients");
		recipients.addAll(new ArrayList<String>(Arrays.asList(recipientsArray)));
		
		participants = intent.getStringExtra("participants");
		participantsV = Utils.getSplittedItemList(participants, " ");
		mTextUtilities.setMultipleAvatarImage(multipleAvatarLeft, multipleAvatarRight, participantsV.size());
		// A thread counts as a group when the intent lists more than one recipient, for example
		// two recipients gives true and one gives false.
		isGroupConv = recipientsArray.length > 1;

		// Decides bubble backgrounds per sender from the same lookup pairs, recipients and sender,
		// through getBackgroundForSender.
		backgroundResolver = new BackgroundResolver(mContext, phoneLookupsMapStr, recipientsArray, sender);

		subtype = intent.getIntExtra("message_subtype", 0);

		// For a one-to-one thread the first recipient is the address; otherwise extractPhoneNumber
		// chooses by subtype. ContactPhoneNumberAsync, started a few lines below, may replace it
		// later with the contact's default number.
		if (!isGroupConv && !CollectionUtils.isEmpty(recipients)) {
			phoneNumber = recipients.get(0);
		} else {
			phoneNumber = extractPhoneNumber();
		}

		int filterType = intent.getIntExtra("filter_type", 1);
		// Selects the filter from the intent, with 1 as the default.
		this.selectType(filterType);

		boolean fromNotification = intent.getBooleanExtra("notification_originator", false);
		// A screen opened from a notification clears the notification for its filter at once.
		if (fromNotification == true) {
			clearNotification(filterType);
		}
		getContactPhoneNumber();

		displName = intent.getStringExtra("display_name");
		// Only one-to-one threads keep a single contact lookup; for groups it stays null and the
		// avatar loader looks it up by thread instead.
		if (!isGroupConv) {
			contactLookup = IUMessage.getOneContactLookup(phoneLookupsMapStr);
		}
		// The width must be known before setTitle, because adjustTitleToView fits the name to it.
		updateActionBarWidth();
		setTitle();
		// The thread's ConversationManager must exist before setupList, because createAdapter and
		// every query take it.
		listManager = new ConversationManager(this, threadId);

		afterOnCreate = true;
		setupList();
		// Highlights the selected filter among the five filter bar items, 1 to 5, and clears the
		// others.
		for (int type = 1; type <= 5; type++) {
			if (type == filterType)
				setFilterbarItem(type, true);
			else
				setFilterbarItem(type, false);
		}
		bubbleSavedMsgId = -1;

		// Registers for business logic events; onPause removes the listener and onResume adds it
		// again.
		BusinessLogicReceiver.addBusinessLogicListener(this);

		thumbnail.setOnClickListener(new userDetailsClickListener());
		thumbnail.setOnLongClickListener(new userDetailsLongClickListener());

		usernameView.setOnClickListener(new userDetailsClickListener());
		usernameView.setOnLongClickListener(new userDetailsLongClickListener());
		// Query handler that every setupDataProvider call uses; onDestroy quits it.
		mAsyncQueryHandler = new EncoreAsyncQueryHandler();

		initViewsOnce(R.id.cts_main);
		initEmoticonsKeyboard();
		bottomBarFlipper = (ViewFlipper) mainView.findViewById(R.id.barSwitcher);
		Utils.goneView(bottomBarFlipper);
		// Shows the reply bar child, though the flipper itself stays gone until SetupReplyBarAsync
		// or edit mode shows it.
		setBottomBarFlipper(REPLAY_BAR_PORTRAIT);
		initAnimations();

		// setTitle has already started the asynchronous avatar load; this shows a cached bitmap or
		// the placeholder at once, and the loader's result replaces it when it arrives.
		updateAvatarOnceIfPossible();
	}

	/**
	 * Fills the thumbnail straight away from the photo loader's cache for this thread, or with the
	 * no-photo icon when nothing is cached.
	 */
	private void updateAvatarOnceIfPossible() {
		Bitmap imageBitmap = mContactPhotoLoader.getCachedBitmap(threadId);
		if (imageBitmap != null) {
			setThumbnailBitmap(imageBitmap);
			Log.d(TAG, "Thumbnail loaded from cache");
		} else {
			setThumbnailResourceId(R.drawable.icon_no_photo);
		}
	}

	private void setThumbnailBitmap(Bitmap imageBitmap) {
		thumbnail.setImageBitmap(imageBitmap);
	}

	private void setThumbnailResourceId(int resId) {

		thumbnail.setImageResource(resId);

	}

	@Override
	public void initInlineDraft() {
		new InitDraftAsyncTask().execute();
	}

	@Override
	protected MessageManager getMessageManager() {
		return this.listManager;
	}

	/**
	 * Prepares the filter bar animations: sliding up ends with the bar gone so it no longer takes
	 * space, and sliding down makes it visible as soon as it starts.
	 */
	private void initAnimations() {
		Animation.AnimationListener makeTopGone = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.filter_bar).setVisibility(View.GONE);
			}
		};

		Animation.AnimationListener makeTopVisible = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				findViewById(R.id.filter_bar).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		};

		mSlideTopUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_top_up);
		mSlideTopUpAnimation.setAnimationListener(makeTopGone);
		mSlideTopDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_top_down);
		mSlideTopDownAnimation.setAnimationListener(makeTopVisible);

	}

	@Override
	protected void setfilterBarVisibility(int value) {
		if (findViewById(R.id.filter_bar).getVisibility() != value) {
			if (value == View.GONE) {
				hideControlOverlays();
			} else {
				showControlOverlays();
			}
		}
	}

	private void hideControlOverlays() {
		findViewById(R.id.filter_bar).startAnimation(mSlideTopUpAnimation);
	}

	private void showControlOverlays() {
		findViewById(R.id.filter_bar).startAnimation(mSlideTopDownAnimation);
	}

	private void updateButtonsState(boolean isEnable) {

		setEmoticonsButton(isEnable);

	}

	/**
	 * Cancels any running name update first, so only the newest task's result is applied to the
	 * title.
	 */
	public void loadUpdateDisplayName() {
		stopUpdateDisplNameAsyncTask();
		updateDisplNameAsyncTask = new UpdateDisplName();
		updateDisplNameAsyncTask.execute(phoneLookupsMapStr);
	}

	private void stopUpdateDisplNameAsyncTask() {
		if (updateDisplNameAsyncTask != null && !updateDisplNameAsyncTask.isCancelled()) {
			updateDisplNameAsyncTask.cancel(true);
		}
	}

	/**
	 * Hides the call button for private senders, thread 1, thread -10, threads with more than one
	 * recipient, and email threads whose contact has no phone number; otherwise a click disables
	 * it and opens the call flow.
	 */
	private void setupReplyCallButton(View butt) {
		if (butt == null) {
			Log.e("ConversationThreadScreen.setupReplyCallButton()", "The given button instance is NULL");
			return;
		}
		if (ContactUtils.isPrivateNumber(sender) || (threadId == 1) || threadId == -10
				|| (recipients.size() > 1)
				|| (ContactUtils.isEmail(phoneNumber) && isContactHasNoPhoneNumbers())) {
			butt.setVisibility(View.GONE);
		} else {
			butt.setVisibility(View.VISIBLE);
			butt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					butt.setClickable(false);
					onCallMenuButtonClick(butt);
				}
			});
		}
	}

	private void setupContactPopup(long contactId, MutableStringIntArray phoneTypesNumsArr) {

		int phoneTypesNum = 0;
		if (contactLookup == null || mContext == null)
			return;

		if (phoneTypesNumsArr.intArray != null)
			phoneTypesNum = phoneTypesNumsArr.intArray.length;
		boolean enableVerticalScroll = false;

		if (phoneTypesNum >= 1) {

			contactPopup = new PopupWindow(mContext);

			ListView contactList = new ListView(mContext);

			contactList.setAdapter(new MyArrayAdapter(mContext, R.layout.reply_multiple_numbers_row, infoList));
			contactList.setBackgroundColor(Color.TRANSPARENT);
			contactList.setCacheColorHint(Color.TRANSPARENT);

			contactLayout = new LinearLayout(mContext);
			contactLayout.addView(contactList);

			contactList.setClickable(true);
			contactList.setEnabled(true);

			contactPopup.setContentView(contactLayout);
			contactPopup.setTouchable(true);
			contactPopup.setFocusable(true);

			if (phoneTypesNum >= 6)
				enableVerticalScroll = true;

			contactList.setVerticalScrollBarEnabled(enableVerticalScroll);

			if (phoneTypesNum >= 6)
				contactList.setVerticalScrollBarEnabled(true);
			else
				contactList.setVerticalScrollBarEnabled(false);

			Drawable d = mContext.getResources().getDrawable(R.drawable.multi_numbers_popup_background);

			contactPopup.setBackgroundDrawable(d);
			contactPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			// The call button is made unclickable when pressed, so closing the popup makes it
			// clickable again.
			contactPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (simpleReplyCall != null)
						simpleReplyCall.setClickable(true);
				}
			});

			contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The numbers are looked up again at click time, and the row position indexes
					// that fresh array, so the order must match the one used when infoList was
					// filled.
					MutableStringIntArray phoneTypes = ContactUtils.getContactPhoneTypesAndNumbers(mContext,
							contactLookup);
					callContact(ContactUtils.convertNumberToE164(phoneTypes.strArray[position]));
					contactPopup.dismiss();

				}
			});
		}

	}

	/**
	 * A long press on the header counts as a click only when the address is valid; returning false
	 * for other addresses leaves the long press unconsumed.
	 */
	class userDetailsLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {

			boolean isPhoneValid = isPhoneValid();
			if (isPhoneValid) {
				v.performClick();
				return true;
			} else {
				return false;
			}
		}
	}

	class userDetailsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (isGroupConv) {
				openConvInfo();
			} else {
				if (!TextUtils.isEmpty(phoneLookupsMapStr))
					openContactInfo();
				else {
					if (isPhoneValid())
						showDialogAddContact(phoneNumber);
				}
			}

		}
	}

	/**
	 * With two or more known numbers the user picks one in a dialog; with none or one, the current
	 * phoneNumber is checked and dialled in E.164 form. The button becomes clickable again only
	 * after a call starts or when the dialog is closed.
	 */
	public void onCallMenuButtonClick(View butt) {
		hideSoftKB();
		final ArrayList<AbstractNewCommand> arrayList = new ArrayList<AbstractNewCommand>();

		if (!infoList.isEmpty() && infoList.size() != 1) {
			VideoCallCommandUtils.populateNewMessages(mContext, arrayList, infoList);

			openDialog("Call " + displName, arrayList);
		} else {
			String[] recp = new String[1];
			recp[0] = phoneNumber;
			if (isValidRecipient(recp, true)) {
				callContact(ContactUtils.convertNumberToE164(phoneNumber));
				butt.setClickable(true);
			}
		}
	}

	/**
	 * Closing the chooser dialog makes the call button clickable again, because the click handler
	 * disabled it.
	 */
	protected void openDialog(String title, ArrayList<AbstractNewCommand> arrayList) {
		NewVideoReplyActionDlg actionDialog = new NewVideoReplyActionDlg(this, title, arrayList);
		actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				simpleReplyCall.setClickable(true);
			}
		});
		actionDialog.show();
	}

	protected void openDialog(int title, ArrayList<AbstractNewCommand> arrayList) {
		NewActionDlg actionDialog = new NewActionDlg(mContext, title, arrayList);
		actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				simpleReplyCall.setClickable(true);
			}
		});
		actionDialog.show();
	}

	/**
	 * Only a single recipient is checked: with phoneOnly it must be a phone number, otherwise a
	 * phone number or an email. A failure shows DIALOG_INVALID_PHONE and returns false, while null
	 * or several recipients always pass.
	 */
	protected boolean isValidRecipient(String[] rcp, boolean phoneOnly) {
		Log.v(TAG, "isValidRecipient()");
		boolean isValid = true;

		if (rcp != null && rcp.length == 1) {
			Log.v(TAG, "isValidRecipient() rcp[0] = " + rcp[0]);
			if (phoneOnly && !ValidateNumbers.getInstance().isPhoneNumber(rcp[0])) {
				isValid = false;
			} else if (!ValidateNumbers.getInstance().isPhoneNumber(rcp[0]) && !ContactUtils.isEmail(rcp[0])) {
				isValid = false;
			}
			Log.v(TAG, "isValid" + isValid);
			if (!isValid) {
				this.showDialog(DIALOG_INVALID_PHONE);
				return false;
			}
		} else if (rcp == null) {
			Log.v(TAG, "isValidRecipient() rcp = null");
		} else {
			for (int i = 0; i < rcp.length; i++) {
				Log.v(TAG, "isValidRecipient() rcp[" + i + "] = " + rcp[i]);
			}
		}
		return true;
	}

	public void callContact(String phoneNum) {
		// The call starts with a result, so onActivityResult gets CALL_CONTACT afterwards and
		// refreshes the list.
		PlatformActivitiesFacade platformFacade = getAppService(PlatformActivitiesFacade.class);
		platformFacade.callContactWithResult(this, phoneNum, IRequestCodes.CALL_CONTACT);
	}

	/**
	 * Thread 1 and thread -10 get fixed titles from resources, and every other thread shows
	 * displName.
	 */
	private String getUserNameStr() {
		return ((threadId == 1) ? mContext.getString(R.string.draftsTopic)
				: ((threadId == -10) ? mContext.getString(R.string.sys_msgs_topic) : displName));
	}

	private void setTitle() {
		// Thread -10 shows the app icon; every other thread loads its avatar asynchronously. Both
		// paths then fit the name.
		if (threadId == -10)
			thumbnail.setImageResource(R.drawable.icon);
		else
			updateAvatarAsync();

		adjustTitleToView();
	}

	private void adjustTitleToView() {
		// A title made only of digits, spaces, dashes, parentheses and plus signs is formatted as
		// a phone number before it is fitted to the width.
		String un = getUserNameStr();
		if (!TextUtils.isEmpty(un)) {
			CharSequence lastText = usernameView.getText();
			if (un.matches("([0-9\\s\\-()+]*)$"))
				un = Utils.formatPhoneNumberToString(un);
			mTextUtilities.adjustToView(usernameView, un, ",", "", mActionBarWidth, participantsV.size());

			// The fade runs only when the fitted text changed, so repeated calls do not flash the
			// title.
			if (!usernameView.getText().equals(lastText)) {

				AnimUtils.fadeInView(usernameView);
			}

		}
	}

	/**
	 * Valid means a phone number that is neither private nor short, or the user's own number, or
	 * an email address.
	 */
	private boolean isPhoneValid() {
		boolean valid = (ValidateNumbers.getInstance().isPhoneNumber(phoneNumber)
				&& !ContactUtils.isPrivateNumber(phoneNumber) && !ValidateNumbers.getInstance().isShortNumber(
				phoneNumber))
				|| ContactUtils.isMePhoneNumber(phoneNumber) || ContactUtils.isEmail(phoneNumber);

		Log.i(TAG, "isPhoneValid: " + phoneNumber + " is valid: " + valid);
		return valid;
	}

	public static final String TAG = "ConversationThreadScreen";
	private static final int MSG_COMPOSER_REQUEST = 1;
	/**
	 * REPLAY_BAR_PORTRAIT and EDIT_BAR are child indexes of bottomBarFlipper, passed straight to
	 * setDisplayedChild.
	 */
	private static final int REPLAY_BAR_PORTRAIT = 0;
	private static final int EDIT_BAR = 1;
	private static final String EDIT_MODE = "editMode";

	private static final String CONV_FILTER = "convFilter";

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		try {
			UInboxManager.INSTANCE.markConversationAsRead(threadId);
		} catch (UInboxException ex) {
			Log.e(TAG, "Failed to mark conversation as read ", ex);
		}
		clearNotification(1);
		if (replayBar != null) {
			replayBar.setReplayBarClicable();
		}
		boolean messageWasEdited = false;
		switch (reqCode) {
		// A composer result switches to filter 1 and then falls through on purpose, so it gets the
		// same handling as a reply or forward.
		case MSG_COMPOSER_REQUEST:
			selectType(1);
		case IRequestCodes.REPLY_FORWARD:
			needToInitDraft = true;
			// Both OK and CANCELED carry extras here; getMessageSendingStatusFromResult turns them
			// into NONE, SENT or DRAFT.
			if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && data != null) {
				messageSendingStatus = getMessageSendingStatusFromResult(resultCode, data);
				int type = data.getIntExtra("filter_type", -1);
				int recipientsCount = data.getIntExtra("recipients_count", 1);
				boolean replyToAllAllowed = data.getBooleanExtra("isGroupMode", false);
				// A message sent to several recipients outside group mode closes this screen;
				// otherwise the result is checked against the current thread.
				if (!returnToConversationList(recipientsCount, replyToAllAllowed)) {
					long newThreadId = data.getLongExtra("thread_id", 0);
					// A reply that went into another thread opens that thread and closes this one.
					if (newThreadId != threadId) {
						openThread(newThreadId);
						finish();
					} else {
						long msgId = data.getLongExtra("message_id", 0);
						checkCurrentThread(msgId, messageWasEdited, type);
					}
				}
			}
			break;

		case IRequestCodes.VIEW_CONTACT_INFO_RESULT:
		case IRequestCodes.CONVESATION_INFO:
			if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && data != null) {
				messageSendingStatus = getMessageSendingStatusFromResult(resultCode, data);
				int recipientsCount = data.getIntExtra("recipients_count", 1);
				boolean replyToAllAllowed = data.getBooleanExtra("isGroupMode", false);
				if (!returnToConversationList(recipientsCount, replyToAllAllowed)) {
					long msgId = data.getLongExtra("message_id", 0);
					// Only a positive message id is checked against the thread, so a result
					// without one leaves the screen as it is.
					if (msgId > 0) {
						checkCurrentThread(msgId, false, -1);
					}
				}
			}
			break;
		case IRequestCodes.SELECT_EXISTING_CONTACT_RESULT:
			if (resultCode == RESULT_OK) {
				if (data.getData() != null) {
					// The picked contact's id is the last path segment of the returned URI; an id
					// of 0 is ignored.
					long contactId = Long.valueOf(data.getData().getLastPathSegment());
					if (contactId != 0) {

						if (!TextUtils.isEmpty(phoneNumberOrEmailToBeAddedToExistingContact)) {
							addNumberToExistingContact(contactId, phoneNumberOrEmailToBeAddedToExistingContact);
						} else {
							addNumberToExistingContact(contactId, phoneNumber);
						}

					}
				}
			}
			break;

		case IRequestCodes.CALL_CONTACT:
			// The refresh waits 3 seconds, and hasNewCallLogMessages makes it jump to the newest
			// row even though the id passed is -1.
			if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
				hasNewCallLogMessages = true;
				Runnable runna = new Runnable() {

					@Override
					public void run() {
						doUinboxUpdate(-1);
						hasNewCallLogMessages = false;
					}
				};

				mHandler.postDelayed(runna, 3000);
			}
			break;

		case IRequestCodes.EDIT_MSG:
			selectType(1);
			break;
		default:
			break;
		}

		refreshContact();
		loadUpdateDisplayName();
		// The pending address is used by one result only, whatever the request code.
		phoneNumberOrEmailToBeAddedToExistingContact = null;
	}

	/**
	 * CANCELED always gives NONE; OK gives SENT when the message_was_sent extra is true and DRAFT
	 * when it is not.
	 */
	private int getMessageSendingStatusFromResult(int resultCode, Intent data) {
		int status = MESSAGE_SENDING_STATUS_NONE;
		if (resultCode == RESULT_OK) {
			boolean messageSent = data.getBooleanExtra("message_was_sent", false);
			if (messageSent) {
				status = MESSAGE_SENDING_STATUS_SENT;
			} else {
				status = MESSAGE_SENDING_STATUS_DRAFT;
			}
		}
		return status;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		View view = null;
		if (name.equals("MyListView"))
			view = new MyListView(context, attrs);
		return view;
	}

	/**
	 * ListView that, after each layout pass, posts the pending centring so that MSG_CENTER_ITEM
	 * finds the row views already laid out.
	 */
	private class MyListView extends ListView {

		public MyListView(Context context) {
			super(context);
		}

		public MyListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void layoutChildren() {
			super.layoutChildren();
			if (pendingCenteredItem != -1) {
				uiHandler.post(MSG_CENTER_ITEM);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (!EncoreApplication.getInstance().isProximityHeld()) {
			pausedOnProximityOn = false;
			startPlusCloseWithoutAnimation();

			if (editText != null && editText.hasFocus()) {
				setfilterBarVisibility(View.GONE);
			}

			try {
				Log.i(TAG, "onPause markConversationAsRead threadId=" + threadId);
				if (uinboxManager != null) {
					uinboxManager.markConversationAsRead(threadId);
				}
			} catch (UInboxException ex) {
				Log.e(TAG, "Failed to mark conversation as read on pause", ex);
			}
			if (messageAdapter != null) {
				Log.i(TAG, "onPause pause audio models threadId=" + threadId);
				messageAdapter.getProvider().pauseAllAudioModels();
			}

			BusinessLogicReceiver.removeBusinessLogicListener((BusinessLogicListener) this);
			uinboxManager = null;
			if (messageSearcher != null) {
				// A running position search is cancelled, so it cannot place the list after the
				// screen has left.
				messageSearcher.cancel(true);
				messageSearcher = null;
			}
			afterOnCreate = false;
		} else {
			pausedOnProximityOn = true;
		}
	}

	@Override
	public boolean onBackKeyPressed() {
		boolean handled = false;
		if (mPlusState == SmsComposer.PlusButtonState.OPENED) {
			startPlusCloseAnimation();
			handled = true;
		} else if (mPlusState == SmsComposer.PlusButtonState.OPENING) {
			handled = true;
		} else {
			handled = false;
		}

		return handled;
	}

	private LinearLayout contactLayout;
	/**
	 * Height of the number popup in density-independent units, multiplied by the display density
	 * in showContactPopup.
	 */
	private int contactListHeight;
	private ImageButton simpleReplyCall;

	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		menu.clear();

		getMenuInflater().inflate(R.menu.thread_screen_menu, menu);
		if (Build.VERSION.SDK_INT >= 11) {
			MenuItem callItem = menu.findItem(R.id.action_call);
			simpleReplyCall = (ImageButton) callItem.getActionView().findViewById(R.id.action_bar_call);
			simpleReplyCall.setVisibility(View.GONE);
			new SetupReplyCallButtonAsync(threadId, sender, recipients, phoneNumber).execute(simpleReplyCall);
		}

		// In edit mode on older platforms result stays false, so no menu is shown there.
		if (messageAdapter.getEditMode()) {
			if (Build.VERSION.SDK_INT >= 11) {
				menu.removeItem(R.id.convInfo);
				menu.removeItem(R.id.editThread);
				menu.removeItem(R.id.addCcontact);
				menu.removeItem(R.id.contactInfo);
				result = true;
			}
		} else if ((threadId == 1) || (threadId == -10)) {
			menu.findItem(R.id.convInfo).setVisible(false);
			menu.findItem(R.id.contactInfo).setVisible(false);
			menu.findItem(R.id.addCcontact).setVisible(false);
			result = true;
		} else {
			if (isGroupConv) {
				menu.findItem(R.id.convInfo).setVisible(true);
				menu.findItem(R.id.contactInfo).setVisible(false);
				menu.findItem(R.id.addCcontact).setVisible(false);
			} else {
				menu.findItem(R.id.convInfo).setVisible(false);
				// A missing address is derived again before deciding which contact item to show;
				// with none both contact items stay hidden.
				if (TextUtils.isEmpty(phoneNumber)) {
					phoneNumber = extractPhoneNumber();
				}
				if (TextUtils.isEmpty(phoneNumber)) {
					menu.findItem(R.id.addCcontact).setVisible(false);
					menu.findItem(R.id.contactInfo).setVisible(false);

				} else {
					if (!TextUtils.isEmpty(phoneLookupsMapStr)) {
						Log.d(TAG, "Contact exist " + phoneNumber);
						menu.findItem(R.id.addCcontact).setVisible(false);
						menu.findItem(R.id.contactInfo).setVisible(true);
					} else {
						Log.d(TAG, "Contact NOT exist " + phoneNumber);
						menu.findItem(R.id.addCcontact).setVisible(true);
						menu.findItem(R.id.contactInfo).setVisible(false);
					}
				}
			}
			result = true;
		}
		return result;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		hideSoftKB();

		switch (item.getItemId()) {
		case R.id.editThread:
			activateEditMode();
			// On API 11 and above the menu is invalidated so that onPrepareOptionsMenu removes the
			// items that do not apply in edit mode.
			if (Build.VERSION.SDK_INT >= 11) {
				invalidateOptionsMenu();
			}
			break;

		case R.id.contactInfo:
			openContactInfo();
			break;
		case R.id.addCcontact:
			openAddContact();
			break;
		case R.id.convInfo:
			openConvInfo();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Clear-all for the current filter, run only while the screen is resumed. Under filter 1 the
	 * whole thread is marked deleted when the compose field is empty; when it holds text, the
	 * draft is saved and each non-hidden message is deleted by id instead. Other filters delete
	 * only the ids that filter returns.
	 */
	private void handleClearAllMessagesInThread(boolean deleteFavorites) {
		Log.i(TAG, "Start handleClearAllMessagesInThread");

		if (uinboxManager != null) {

			clearConversationOrMsgsIdToDelete();
			if (currentType == 1) {
				showDialog(AlertDlg.DLG_PROGRESS_DELETING);

				// Only whitespace counts as empty here, so a field holding just spaces still lets
				// the whole thread be deleted.
				final String isThreadToBeDeleted = ((TextUtils.isEmpty(editText.getEditableText().toString().trim())) ? SyncManager.ExtraBooleanValues.TRUE
						: SyncManager.ExtraBooleanValues.FALSE);

				Intent markThreadsAsDeletedIntent = new Intent(mContext, SyncManager.class);

				markThreadsAsDeletedIntent.putExtra("synmanager-action", "MARK_MESSAGES_AS_DELETED");
				markThreadsAsDeletedIntent.putExtra("areThreadsToBeMarkedAsDeleted", isThreadToBeDeleted);

				ArrayList<Long> convIDs = new ArrayList<Long>();
				if (isThreadToBeDeleted.equals(SyncManager.ExtraBooleanValues.TRUE)) {
					convIDs.add(threadId);
				} else {
					// The draft is saved before the ids are read, and only non-hidden messages are
					// listed, which keeps the draft out of the deletion.
					saveInlinedraft();
					long[] ids = MBox.getInstance().getAllNonHiddenMessageIDsForThread(threadId);
					for (Long mId : ids) {
						convIDs.add(mId);
					}
				}
				Bundle bundle = new Bundle();
				bundle.putParcelable("idsToMarkAsDeleted", new Utils.ParcelableLongArray(convIDs));
				markThreadsAsDeletedIntent.putExtra("idsToMarkAsDeleted", bundle);

				// The dialog checkbox decides whether favourite messages are deleted too.
				final String shouldDeleteFavorite = ((deleteFavorites) ? SyncManager.ExtraBooleanValues.TRUE
						: SyncManager.ExtraBooleanValues.FALSE);

				markThreadsAsDeletedIntent.putExtra("markFavoriteMessagesAsDeleted", shouldDeleteFavorite);

				// Deleting the thread records the thread id as pending, and deleting by message
				// records each message id.
				if (isThreadToBeDeleted.equals(SyncManager.ExtraBooleanValues.TRUE)) {
					addConversationOrMsgsToDelete(threadId);
				} else {
					markedToDelete.addAll(convIDs);
				}
				Log.v(TAG, "Sending MARK_MESSAGES_AS_DELETED to SyncManager ");
				mContext.startService(markThreadsAsDeletedIntent);
			} else {
				// Under a filter, favourites are left out of the id list unless the checkbox was
				// ticked.
				markedToDelete = getMessageIDsByFilter(deleteFavorites);
				deleteMessages(markedToDelete);
			}
			// Makes the next doUinboxUpdate leave edit mode once the service reports back.
			afterClearAll = true;
		}

	}

	private void handleDeleteMessagesFromThread() {
		// When every row is selected and the rows are the whole thread, because filter 1 is active
		// or the thread's message count equals the row count, the clear-all dialog replaces the
		// plain delete.
		if ((markedToDelete.size() == messageAdapter.getCount())
				&& ((getCurrentType() == 1) || (MBox.getInstance()
						.getAllMessageIDsForThread(threadId).length == messageAdapter.getCount()))) {
			doClearAllMessagesInThreadDialog();
		} else {
			// All rows selected under a filter that does not cover the thread only enables
			// clear-all; the plain delete dialog still follows.
			if (markedToDelete.size() == messageAdapter.getCount()) {
				setButtonMode(clearAllButton, false, true);
			}
			deleteDialog();
		}
	}

	public void deleteDialog() {

		AlertDlg.Builder builder = new AlertDlg.Builder(this);

		// The title and body use the plural wording when more than one message is selected and the
		// singular wording for exactly one.
		String title = (markedToDelete.size() > 1) ? getString(R.string.askDeleteMessages) : getString(R.string.askDeleteMessage);
		String s = (markedToDelete.size() > 1) ? getString(R.string.areYouSureDeleteMessages)
				: getString(R.string.areYouSureDeleteMessage);

		final AlertDlg dialog = builder.addTitle(title).addBody(s)
				.addPrimaryButton(getString(R.string.delete)).addSecondaryButton1(getString(R.string.cancel)).build();

		dialog.setAlertDlgInterface(new AlertDlgInterface() {

			@Override
			public void handleSecondary2Button(View v, boolean isCbChecked) {
			}

			@Override
			public void handleSecondary1Button(View v, boolean isCbChecked) {
			}

			@Override
			public void handlePrimaryButton(View v, boolean isCbChecked) {
				// Confirming deletes the selected ids and empties the selection; cancelling keeps
				// it.
				deleteMessages(markedToDelete);
				markedToDelete.clear();
			}
		});

		dialog.show();

	}

	/**
	 * Deletes one message through SyncManager, doing nothing while paused. When it is the last row
	 * and the thread has no other messages under this filter, the whole thread is deleted instead,
	 * by passing the thread id as the id.
	 */
	private void deleteMessage(long id) {
		Log.i(TAG, "Start deleteMessage. msg id = " + id);
		if (uinboxManager == null) {
			Log.w(TAG, "deleteMessage uinboxManager= null");
			return;
		}

		String isThreadToBeDeleted = SyncManager.ExtraBooleanValues.FALSE;

		// Under filter 1 one row means one message; under other filters the thread must also hold
		// fewer than two messages before the thread is deleted.
		if ((listView.getCount() == 1)
				&& ((getCurrentType() == 1) || (MBox.getInstance()
						.getAllMessageIDsForThread(threadId).length < 2))) {
			isThreadToBeDeleted = SyncManager.ExtraBooleanValues.TRUE;
			id = threadId;
			clearConversationOrMsgsIdToDelete();
		}
		showDialog(AlertDlg.DLG_PROGRESS_DELETING);

		Intent markThreadsAsDeletedIntent = new Intent(mContext, SyncManager.class);

		markThreadsAsDeletedIntent.putExtra("synmanager-action", "MARK_MESSAGES_AS_DELETED");
		markThreadsAsDeletedIntent.putExtra("areThreadsToBeMarkedAsDeleted", isThreadToBeDeleted);

		ArrayList<Long> msgIDs = new ArrayList<Long>();
		msgIDs.add(id);
		Bundle bundle = new Bundle();
		bundle.putParcelable("idsToMarkAsDeleted", new Utils.ParcelableLongArray(msgIDs));
		markThreadsAsDeletedIntent.putExtra("idsToMarkAsDeleted", bundle);

		// A single delete always includes favourite messages.
		final String shouldDeleteFavorite = SyncManager.ExtraBooleanValues.TRUE;

		markThreadsAsDeletedIntent.putExtra("markFavoriteMessagesAsDeleted", shouldDeleteFavorite);
		addConversationOrMsgsToDelete(id);

		// The message's audio model is released before the deletion starts, so playback does not
		// keep a removed message.
		messageAdapter.getProvider().disposeAudioModel(id);
		Log.v(TAG, "Sending MARK_MESSAGES_AS_DELETED to SyncManager ");
		EncoreApplication.getContext().startService(markThreadsAsDeletedIntent);

	}

	/**
	 * 
	 * @param ids
	 *            - message ids to delete
	 */
	private void deleteMessages(ArrayList<Long> ids) {
		// Unlike deleteMessage, this does not check uinboxManager and never deletes the thread
		// itself; favourites are always included, and the audio model of each id is released
		// first. A null list skips the audio step but still sends the request.
		Log.i(TAG, "Start deleteMessages. msg ids = " + ids);
		if (ids != null) {
			for (Long id : ids) {
				messageAdapter.getProvider().disposeAudioModel(id);
			}

		}

		showDialog(AlertDlg.DLG_PROGRESS_DELETING);

		Intent markThreadsAsDeletedIntent = new Intent(mContext, SyncManager.class);

		markThreadsAsDeletedIntent.putExtra("synmanager-action", "MARK_MESSAGES_AS_DELETED");
		markThreadsAsDeletedIntent.putExtra("areThreadsToBeMarkedAsDeleted", SyncManager.ExtraBooleanValues.FALSE);
		Bundle bundle = new Bundle();
		bundle.putParcelable("idsToMarkAsDeleted", new Utils.ParcelableLongArray(ids));
		markThreadsAsDeletedIntent.putExtra("idsToMarkAsDeleted", bundle);
		markThreadsAsDeletedIntent.putExtra("markFavoriteMessagesAsDeleted", SyncManager.ExtraBooleanValues.TRUE);
		Log.v(TAG, "Sending MARK_MESSAGES_AS_DELETED to SyncManager ");
		mContext.startService(markThreadsAsDeletedIntent);
		// Marks that messages were removed, so leaving with back reports result code 1.
		msgsDeleted = true;

		resetDeleteButton();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			fromEditMode = savedInstanceState.getBoolean(EDIT_MODE, false);
			conversationFilter = savedInstanceState.getInt(CONV_FILTER, 1);
			if (fromEditMode) {
				activateEditMode();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Edit mode is derived from the adapter's provider type at save time rather than taken
		// from the field.
		fromEditMode = (messageAdapter.getProvider() instanceof EditBubbleViewProvider);
		outState.putBoolean(EDIT_MODE, fromEditMode);
		outState.putInt(CONV_FILTER, conversationFilter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		startPlusCloseWithoutAnimation();
		this.updateButtonsState(true);
		messageAdapter.getProvider().updateDisplayMatrics();

		messageAdapter.notifyDataSetChanged();
		if (messageAdapter.getEditMode()) {
			messageAdapter.keepEditMode(true);
		}
		updateActionBarWidth();
		adjustTitleToView();
		loadUpdateDisplayName();
		if (contactPopup != null && contactPopup.isShowing())
			showContactPopup();

		updateSendButton();
	}

	
	private void updateActionBarWidth() {
		// The title may use 75% of the display width; for example a 720-pixel wide display gives
		// 540.
		mActionBarWidth = (float) (getWindowManager().getDefaultDisplay().getWidth() * 0.75);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing window focus closes the plus panel without animation; gaining it reapplies the
		// compose field height limits.
		if (!hasFocus) {
			startPlusCloseWithoutAnimation();
		} else {
			doEditTextRestrictions();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!pausedOnProximityOn) {
			if (fromEditMode == false) {
				setupReplyBar();
			}
			if (replayBar != null) {
				replayBar.setReplayBarClicable();
			}
			// Both redirects return before the listener is registered and before uinboxManager is
			// set, so the screen stays inactive while it finishes.
			if (AluUtils.MailboxStatus.PASSWORD_CHANGE_REQUIRED == AluUtils.getMailboxStatus()) {
				Log.i(TAG, "onResume() need to change IMAP password after rest");
				this.startResetPasswordScreen();
				return;
			} else if ((AluUtils.getIsLateVmAluSetup() || AluUtils.getIsPasswordChangedInTUI())
					&& AluUtils.VmAluSetupState.INITIALIZED != AluUtils.getVmAluSetupState()
					&& AluUtils.isVoiceMailEnabled()) {

				Log.i(TAG, "onResume(): user was determined as ALU, start ALU setup");
				Intent intent = new Intent();
				intent.setClass(this, TCVmAluSetup.class);
				startActivity(intent);
				this.finish();
				return;
			}

			loadUpdateDisplayName();
			BusinessLogicReceiver.addBusinessLogicListener((BusinessLogicListener) this);
			uinboxManager = UInboxManager.INSTANCE;
			if (afterOnCreate) {
				clearNotification(currentType);
			}
			// A bubble saved through setBubbleIDs is checked against this thread; one from another
			// thread ends the screen with that message as its result.
			if (bubbleSavedMsgId != -1) {
				checkCurrentThread(bubbleSavedMsgId, false, -1);
			}
			initAdapter();
			if (isLandscapeMode()) {
				hideActionBarOrHeader();
			} else {
				showActionBarOrHeader();
			}
			if (needToInitDraft) {
				// The flag is cleared after starting the load, so one result triggers one reload.
				initInlineDraft();
				needToInitDraft = false;
			}
		} else {
			pausedOnProximityOn = false;
		}

		if (editText != null && editText.hasFocus()) {
			setfilterBarVisibility(View.VISIBLE);
		}
	}

	private void initAdapter() {
		// With an initial message the list waits for MessageSearch to find its position. Otherwise
		// a sent message jumps to the newest row; a screen whose adapter shows another thread's
		// message hands that message back through checkCurrentThread; a draft result jumps to the
		// newest row; and no result does a plain query.
		DataProviderOptions ops = new DataProviderOptions();
		if (initialMessageId >= 0) {
			// find which position the initial message sits at
			messageSearcher = new MessageSearch();
			messageSearcher.execute(initialMessageId, (long) currentType);
		} else {
			if (messageSendingStatus == MESSAGE_SENDING_STATUS_SENT) {
				ops.filterType = currentType;
				ops.jump = true;
				ops.jumpPosition = 0;
				ops.isToLoadMore = false;
				setupDataProvider(ops);
				messageSendingStatus = MESSAGE_SENDING_STATUS_NONE;
			} else {
				long tmpId = -1;
				long tmpThreadId = -1;
				if (messageAdapter != null) {
					Log.i(TAG, "onResume messageAdapter = " + messageAdapter + " messageAdapter.getCount() = "
							+ messageAdapter.getCount());
					// The first row is compared with this thread, because a changed threadId, for
					// example after onDraftSent, can leave the adapter showing another thread's
					// messages.
					IUMessage msg = messageAdapter.getItemAt(0);
					if (msg != null) {
						tmpId = msg.getId();
						if (tmpId > 0)
							tmpThreadId = msg.getThreadId();
						Log.i(TAG, "onResume msgId = " + tmpId + " threadId = " + tmpThreadId + " threadId = "
								+ threadId);
					}
				}

				if ((tmpId > 0) && (tmpThreadId > 0) && (tmpThreadId != threadId)) {
					checkCurrentThread(tmpId, false, -1);
				} else {
					if (messageSendingStatus == MESSAGE_SENDING_STATUS_DRAFT) {
						ops.filterType = currentType;
						ops.jump = true;
						ops.jumpPosition = 0;
						ops.isToLoadMore = false;
						setupDataProvider(ops);
					} else if (messageSendingStatus == MESSAGE_SENDING_STATUS_NONE) {
						setupDataProvider(currentType);
					}
					// Status is reset here too, so a later resume does not jump again; after the
					// SENT branch it is reset as well.
					messageSendingStatus = MESSAGE_SENDING_STATUS_NONE;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (messageAdapter.getEditMode()) {
			deactivateEditMode();
		} else {
			if (msgsDeleted) {
				Intent intent = new Intent();
				setResult(1, intent);
				msgsDeleted = false;
			}
			messageAdapter.getProvider().disposeAllAudioModels();
			super.onBackPressed();
		}
	}

	public void saveInlinedraft() {
		// A draft is saved only when the composer needs one; an MMS draft shows the progress gauge
		// while it is written.
		boolean needToSaveDraft = super.isNeedToSaveDraft();
		if (needToSaveDraft) {

			if (mMessageType == IUMessage.MESSAGE_TYPE_MMS) {
				startGauge();
			}
			super.saveDraft(false, false);
		} 
	}

	/**
	 * Finds, off the UI thread, where a message sits in the thread under a filter (params: the
	 * message id, the filter type), counted from the oldest message, and the thread's message count,
	 * then sets the list up to show it. A message not found gives position -1 (a plain list).
	 */
	private class MessageSearch extends AsyncTask<Long, Void, int[]> {

		@Override
		protected int[] doInBackground(Long... params) {
			long messageId = params[0];
			int filterType = params[1].intValue();
			DataProvider<IUMessage> provider;
			if (filterType == 1) {
				provider = new MessageDataProvider(listManager);
			} else {
				MessageByFilterDataProvider filterDataProvider = new MessageByFilterDataProvider(listManager);
				filterDataProvider.setFilter(ConversationFilter.toThreadFilterType(filterType));
				provider = filterDataProvider;
			}
			int position = -1;
			int count = 0;
			Cursor cursor = provider.query();
			if (cursor != null) {
				try {
					count = cursor.getCount();
					int idColumn = cursor.getColumnIndex("_id");
					if (idColumn >= 0 && cursor.moveToFirst()) {
						do {
							// Cancellation stops the scan early and leaves the position at -1 or
							// where it was found.
							if (isCancelled()) {
								break;
							}
							if (cursor.getLong(idColumn) == messageId) {
								position = cursor.getPosition();
								break;
							}
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
			return new int[] { position, count };
		}

		@Override
		protected void onPostExecute(int[] result) {
			// A cancelled or finishing screen ignores the result, so a late search cannot
			// reposition a closed list.
			if (!isCancelled() && !isFinishing()) {
				setupListForPosition(result[0], result[1]);
			}
		}
	}

	/**
	 * Places the list on the found message. The limit grows in steps of 100 until the newest rows
	 * reach back to the message, and the jump is given in absolute terms. For example, with 450
	 * rows and the message at position 200, 250 rows are needed, the limit grows to 300, and
	 * onQueryCompleted then scrolls to 200 minus (450 minus 300), which is 50.
	 */
	private void setupListForPosition(int position, int totalNumberOfItems) {
		if ((initialMessageId >= 0) && (position >= 0)) {
			int numberOfItemsNeeded = totalNumberOfItems - position;
			// A position that is an exact multiple of 100 asks for one more chunk: for position 0
			// of 150 rows, 150 plus 100 gives 250, so the limit grows to 300.
			if ((position % LIST_QUERY_DELTA) == 0) {
				numberOfItemsNeeded += LIST_QUERY_DELTA;
			}
			while (numberOfItemsNeeded > mLastKnownLimit) {
				mLastKnownLimit += LIST_QUERY_DELTA;
			}
			DataProviderOptions ops = new DataProviderOptions();
			ops.filterType = currentType;
			ops.jump = true;
			ops.jumpPosition = position;
			ops.isAbsolutePosition = true;
			ops.absoluteItemsCount = totalNumberOfItems;
			setupDataProvider(ops);
			// The target message is stored as not collapsed, so isBubbleCollapsed returns false
			// for it and it shows in full.
			setBubbleCollapsed(initialMessageId, false, false);
		} else {
			setupDataProvider(currentType);
		}
		// Cleared for both outcomes, so later resumes run a normal query instead of searching
		// again.
		initialMessageId = -1;
		messageSearcher = null;
		listView.requestFocus();
	}

	/**
	 * Turns on edit mode: the keyboard is hidden, the filter bar and bottom flipper are shown, the
	 * delete button starts at a count of 0 and disabled, and the adapter's edit mode is flipped to
	 * on.
	 */
	private void activateEditMode() {

		hideSoftKB();
		setfilterBarVisibility(View.VISIBLE);
		clearNotification(1);
		Utils.showViewAnSetHeightToWrap(bottomBarFlipper);
		deleteButton = (Button) findViewById(R.id.EditDeleteBt);
		clearAllButton = (Button) findViewById(R.id.EditClearAllBt);
		clearAllButton.setNextFocusUpId(R.id.conversationList);
		deleteButton.setNextFocusUpId(R.id.conversationList);

		// Clear-all is enabled only when the adapter has rows.
		clearAllButtonReset();
		// The tag carries the selection count that updateDeleteCount and MSG_ENABLE_DELETE_BUTTON
		// read.
		deleteButton.setTag(0);
		deleteButton.setBackgroundResource(R.drawable.silver_button_disabled);
		deleteButton.setText(R.string.deleteSelected);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				handleDeleteMessagesFromThread();
			}
		});

		clearAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doClearAllMessagesInThreadDialog();
			}
		});

		deleteButton.setEnabled(false);
		deleteButton.setClickable(false);

		deleteButton.setTypeface(FontUtils.getCVTypeface(2, mContext));
		clearAllButton.setTypeface(FontUtils.getCVTypeface(2, mContext));

		// reinitAdapter flips the adapter's mode rather than setting it, so activate and
		// deactivate must alternate.
		reinitAdapter(EDIT_BAR);
	}

	@Override
	protected void onDraftSent(boolean isSuccess, boolean isGroupMode, IUMessage message) {
		if (message != null) {
			long convId = message.getThreadId();
			if (isSuccess && (convId != threadId)) {
				threadId = -1;
			}

			long msgId = message.getId();
			// The adapter is told which message was just sent before the refresh queries again.
			messageAdapter.setNewMessageSent(msgId);
			doUinboxUpdate(msgId);
		}
	}
	
	
	@Override
	protected void onDraftSavedAfterBackPressed(boolean isSuccess, IUMessage message) {
		// A draft saved on back is announced as an update with its id, which reaches uinboxUpdated
		// through the event path.
		if(isSuccess && message!=null){
			EventsHelper.notifyUInboxUpdated(message.getId());
		}
	}

	private void clearAllButtonReset() {
		// With no rows clear-all is disabled, otherwise enabled; it does nothing outside edit
		// mode, where the button reference is null.
		if (clearAllButton != null) {
			if (messageAdapter.getCount() == 0) {
				setButtonMode(clearAllButton, false, false);
				clearAllButton.setEnabled(false);
			} else {
				clearAllButton.setEnabled(true);
				setButtonMode(clearAllButton, false, true);
			}
		}
	}

	@SuppressLint("NewApi")
	private void deactivateEditMode() {
		reinitAdapter(REPLAY_BAR_PORTRAIT);
		if (Build.VERSION.SDK_INT >= 11) {
			invalidateOptionsMenu();
		}
		if (deleteButton != null) {
			deleteButton.setTag(0);
			deleteButton = null;
		}
		if (markedToDelete != null) {
			markedToDelete.clear();
		}
		clearAllButton = null;
		if ((recipients.size() == 1 && ContactUtils.isPrivateNumber(sender)) || (threadId == 1) || (threadId == -10)) {
			bottomBarFlipper.setVisibility(View.GONE);
		}
		if (isPrivateNumberThread == true)
			bottomBarFlipper.setVisibility(View.GONE);

		updateSendButton();
	}

	private void reinitAdapter(int viewID) {
		// Flips the adapter's edit mode and shows the matching bottom bar child.
		messageAdapter.setEditMode(!messageAdapter.getEditMode(), listView);
		setBottomBarFlipper(viewID);
	}

	private void setBottomBarFlipper(int viewID) {
		// Returning to the reply bar re-enables the emoticons button.
		if (viewID == REPLAY_BAR_PORTRAIT) {
			setEmoticonsButton(true);
		}
		bottomBarFlipper.setDisplayedChild(viewID);
		bottomBarFlipper.invalidate();
	}

	private void showContactPopup() {
		// The popup is anchored to the reply bar, offset by 3% of the screen width and 87% of the
		// display width wide; its height is contactListHeight scaled by the display density.
		LinearLayout replyBar = (LinearLayout) this.findViewById(R.id.ReplyBar);
		contactPopup.showAtLocation(contactLayout, Gravity.BOTTOM, 0, 0);
		contactPopup.update(replyBar, Math.round(Utils.getScreenWidth(this) * 3 / 100), 0,
				Math.round(Utils.getDisplayWidth() * 87 / 100), Math.round(contactListHeight
						* Utils.getDisplayDensity()));
	}

	public boolean isThisPrivateNumberThread() {
		return isPrivateNumberThread;
	}

	public void setIsPrivateNumberThread(boolean value) {
		isPrivateNumberThread = value;
	}

	private boolean isContactHasNoPhoneNumbers() {
		// True unless some contact in the lookup pairs has a default phone type; an empty map
		// gives true.
		boolean isContactHasNoPhoneNumbers = true;
		if (!phoneLookupsMap.isEmpty()) {
			for (String lookup : phoneLookupsMap.values()) {
				long contactId = ContactUtils.getContactIdByLookup(lookup);

				if (contactId > 0) {
					if (ContactUtils.hasDefaultPhoneType(this, contactId)) {
						isContactHasNoPhoneNumbers = false;
						break;
					}
				}
			}
		}

		return isContactHasNoPhoneNumbers;
	}

	private SetupReplyBarAsync mSetupReplyBarAsync = null;

	private void setupReplyBar() {
		// A task that has not finished is cancelled first, so only the newest one updates the bar.
		if ((mSetupReplyBarAsync != null) && (mSetupReplyBarAsync.getStatus() != AsyncTask.Status.FINISHED)) {
			mSetupReplyBarAsync.cancel(true);
		}
		mSetupReplyBarAsync = new SetupReplyBarAsync();
		mSetupReplyBarAsync.execute();
	}

	/**
	 * Tells whether the thread has any address to reply to. With no lookup pairs, or with a
	 * recipient missing from them, the answer is true. When every recipient is a known contact, it
	 * is true if any contact has stored addresses and otherwise true only when phoneNumber is not
	 * empty.
	 */
	private boolean isAnyAddressInRecipients() {
		boolean address = true;
		if (!phoneLookupsMap.isEmpty()) {
			// a recipient without a known contact is an address by itself
			for (int i = 0; i < recipients.size(); i++) {
				String r = recipients.get(i);
				if (!phoneLookupsMap.containsKey(r.trim())) {
					return true;
				}
			}
			address = false;
			for (String lookup : phoneLookupsMap.values()) {
				Set<String> numbers = ContactUtils.getAllContactsAddressesFromNative(this, lookup);
				if (numbers != null && !numbers.isEmpty()) {
					address = true;
					break;
				}
			}
			if (!address) {
				if (TextUtils.isEmpty(phoneNumber))
					return false;
				else
					address = true;
			}
		}
		return address;
	}

	/**
	 * Decides off the UI thread whether the reply bar shows: it is hidden for a single private
	 * sender, thread 1 and thread -10, and for threads with no reply address, which are also
	 * flagged as private-number threads. Otherwise a missing recipient list is filled from
	 * phoneNumber.
	 */
	private class SetupReplyBarAsync extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.v(TAG, "setupReplyBar()");
			boolean hideReplyBar = false;
			if ((recipients.size() == 1 && ContactUtils.isPrivateNumber(sender)) || (threadId == 1) || threadId == -10) {
				hideReplyBar = true;
			} else if (!isAnyAddressInRecipients()) {
				setIsPrivateNumberThread(true);
				hideReplyBar = true;
			} else {
				createRecipients(phoneNumber);
			}
			return hideReplyBar;
		}

		@Override
		protected void onPostExecute(Boolean hideReplyBar) {
			// Showing the bar also leaves edit mode if the adapter is still in it, because both
			// use the same flipper.
			if (hideReplyBar) {
				Utils.goneView(bottomBarFlipper);
			} else {
				Utils.showViewAnSetHeightToWrap(bottomBarFlipper);
				if (messageAdapter.getEditMode()) {
					deactivateEditMode();
				}
			}
			super.onPostExecute(hideReplyBar);
		}
	}

	private void getContactPhoneNumber() {
		ContactPhoneNumberAsync contectPhoneNnmberAsync = new ContactPhoneNumberAsync();
		contectPhoneNnmberAsync.execute();
	}

	/**
	 * Finds the address to use for a one-to-one thread: the contact's default number, or its email
	 * when it has no number, falling back to extractPhoneNumber for groups or unknown contacts.
	 * The result replaces phoneNumber on the UI thread.
	 */
	private class ContactPhoneNumberAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			Contact c = null;
			if (!isGroupConv) {
				String lookup = IUMessage.getOneContactLookup(phoneLookupsMapStr);
				c = ContactsManager.getInstance().getDefaultNum(ConversationThreadScreen.this, lookup);
			}
			String pNumber = "";
			if (isGroupConv || c == null) {
				pNumber = extractPhoneNumber();
			} else {
				pNumber = c.getPhoneNumbersStr();
				if (TextUtils.isEmpty(pNumber)) {
					pNumber = c.email;
				}
			}
			return pNumber;
		}

		@Override
		protected void onPostExecute(String result) {
			phoneNumber = result;
			super.onPostExecute(result);
		}
	}

	/**
	 * Replaces the recipient list only when it is null, empty or a single blank entry; otherwise
	 * the given number is ignored.
	 */
	private void createRecipients(String pNumber) {

		if (recipients == null || recipients.isEmpty()
				|| (recipients.size() == 1 && ((recipients.get(0).trim()).length()) == 0)) {
			recipients = new Vector<String>(1);
			recipients.add(pNumber);
		}
	}

	private String extractPhoneNumber() {

		String result = "";
		// The send, draft, in-progress and completed or uncompleted call subtypes take the first
		// recipient; the received, missed, retrieving and rejected subtypes take the sender unless
		// it is private. Any other subtype gives an empty string.
		switch (subtype) {

		case IUMessage.MESSAGE_SUBTYPE_SEND:
		case IUMessage.MESSAGE_SUBTYPE_DRAFT:
		case IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS:
		case IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED:
		case IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED:
			if (recipients.size() == 0) {
				result = "";
			} else
				result = recipients.elementAt(0);
			break;

		case IUMessage.MESSAGE_SUBTYPE_RECEIVED:
		case IUMessage.MESSAGE_SUBTYPE_CALL_MISSED:
		case IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS:
		case IUMessage.MESSAGE_SUBTYPE_CALL_REJECTED:
			if (!ContactUtils.isPrivateNumber(sender))
				result = sender;
			else
				result = "";
			break;
		}

		return result;
	}

	/**
	 * Binds the list to a new adapter and adds paging: scrolling up near the top starts a
	 * load-more query. Rows take focus rather than the list itself.
	 */
	private void setupList() {
		listView = (ListView) findViewById(R.id.conversationList);
		createAdapter();
		listView.setOnItemClickListener(this);
		listView.setVisibility(View.VISIBLE);
		listView.setClickable(false);
		listView.setItemsCanFocus(true);
		listView.setFocusable(false);
		listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Listener state: whether the user is dragging or flinging, the previous first visible
			// index, and the filter seen on the last call.
			boolean mIsScrolling = false;
			int mOldFirstVisableIndex = Integer.MAX_VALUE;
			int mLastKnownFilterType = currentType;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mIsScrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (visibleItemCount != 0) {
					// After a filter change the old index starts again from the maximum, so the
					// first scroll counts as moving up.
					if (mLastKnownFilterType != currentType) {
						mOldFirstVisableIndex = Integer.MAX_VALUE;
					}
					// Moving up means the first visible index went down since the last call; the
					// starting value of Integer.MAX_VALUE makes the first call count as up.
					boolean movedUp = ((mOldFirstVisableIndex - firstVisibleItem) > 0);
					// Despite its name this is the last visible index: for example first 10 and 12
					// visible rows give 21.
					int firstVisibleItemFromTop = firstVisibleItem + visibleItemCount - 1;
					// Load the next chunk when scrolling up close to the top of the list
					if (mIsScrolling && movedUp && (firstVisibleItemFromTop <= LIST_LOADING_INDEX)
							&& (totalItemCount > LIST_LOADING_INDEX)) {

						// Load more only when the last window filled the limit, no load is running
						// and the end was not reached. For example, with a limit of 100 and 100
						// rows, scrolling up until the last visible index is 20 starts a query
						// with a limit of 200.
						if ((mLastBackgroundQueryCursorCount >= mLastKnownLimit)
								&& !mIsCurrentlyLoadingMoreData && !mIsLastQueryChunkReceived) {

							Log.i(TAG, "setting loading indicator to true");
							mIsCurrentlyLoadingMoreData = true;
							Utils.showViewAnSetHeightToWrap(loadingBar);
							setupDataProvider(currentType, true);
						}
					}
					mOldFirstVisableIndex = firstVisibleItem;
					mLastKnownFilterType = currentType;
				}
			}
		});
	}

	/**
	 * Refreshes the header name and contact data off the UI thread. It rereads the lookup pairs
	 * from the database and updates the thread's default number; if the result names another
	 * thread, the screen closes.
	 */
	protected class UpdateDisplName extends AsyncTask<String, Void, ContactUtils.ContactDetailsResult> {

		@Override
		protected ContactUtils.ContactDetailsResult doInBackground(String... params) {
			ContactUtils.ContactDetailsResult cdr = null;
			if (!isCancelled()) {
				// The name lookup uses the pairs held before the reread on the next line, and the
				// fields are then replaced from the background thread.
				cdr = ContactUtils.getFirstNamesFromMessageFromDB(phoneLookupsMapStr, threadId, recipients,
						participants, sender);
				phoneLookupsMapStr = MBox.getInstance().getContactPhoneLookupPairsByThreadId(threadId);
				phoneLookupsMap = IUMessage.getPhoneLookupsMap(phoneLookupsMapStr);
				if (!isGroupConv)
					contactLookup = IUMessage.getOneContactLookup(phoneLookupsMapStr);
				// The result's thread id arrives as a string and is parsed; without one the
				// current thread is assumed.
				long tid = 0;
				if (cdr.tid != null) {
					tid = Long.parseLong(cdr.tid);
				} else {
					tid = threadId;
				}
				// Members are updated only for a real thread above 1 that still matches this
				// screen.
				if (tid > 1 && tid == threadId) {
					updateThreadMembers(tid);
				}
			}
			return cdr;
		}

		@Override
		protected void onPostExecute(ContactUtils.ContactDetailsResult cdr) {

			if (!isCancelled() && (cdr != null)) {

				// A changed name is cleaned and shown, and the list is redrawn so the sender names
				// follow; an unchanged name only reloads the avatar.
				if (cdr.displayName != null && !cdr.displayName.equals(displName)) {
					displName = cdr.displayName;
					displName = Utils.replaceNameMetaswitchCharsWithViewChars(mContext, displName);
					setTitle();
					refreshMessagesList();
				} else {
					updateAvatarAsync();
				}
				long tid = 0;
				if (cdr.tid != null) {
					tid = Long.parseLong(cdr.tid);
				} else {
					tid = threadId;
				}

				if (tid != threadId) {
					ConversationThreadScreen.this.finish();
				}
			}
		}

		private void refreshMessagesList() {
			clearFormattedSenderName();
			messageAdapter.notifyDataSetChanged();
		}

		/**
		 * Checks the contact's default number against the current address; when verifyValidDefault
		 * fails, the first stored number becomes the address and the contact cache is cleared. The
		 * avatar reload is posted to the UI thread.
		 */
		private void updateThreadMembers(long tid) {
			if (tid == threadId) {
				Log.v(TAG, "updateThreadLookup new phone lookup pairs is " + phoneLookupsMapStr + " threadID "
						+ tid);
				String lookup = IUMessage.getOneContactLookup(phoneLookupsMapStr);
				phoneTypes = ContactUtils.getContactPhoneTypesAndNumbers(EncoreApplication.getContext(), lookup);

				if (phoneTypes != null && !Utils.isArrayEmpty(phoneTypes.strArray)
						&& phoneTypes.intArray != null) {
					if (!ContactsManager.getInstance().verifyValidDefault(
							ConversationThreadScreen.this, ContactUtils.getContactIdByLookup(lookup),
							lookup, phoneNumber, phoneTypes.intArray[0])) {
						changeRecipientsAndPhoneNumber(phoneTypes.strArray[0]);
						refreshContact();
					}
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateAvatarAsync();
					}
				});

			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				});
			}

		}

		/**
		 * For a one-to-one thread the recipient equal to the old address is replaced in place by
		 * the new number, and phoneNumber follows; the reply bar then gets the new data.
		 */
		private void changeRecipientsAndPhoneNumber(String number) {
			if (number != null) {
				if (!isGroupConv) {
					for (int i = 0; i < recipients.size(); i++) {
						String r = recipients.get(i);
						if (r.equals(phoneNumber)) {
							recipients.remove(i);
							recipients.add(i, number);
							break;
						}
					}
					phoneNumber = number;
				}
				if (replayBar != null) {
					replayBar.updateData(phoneNumber, recipients);
				}
			}
		}
	}

	/**
	 * The adapter gets the attachment loader and name cache that every query also fills. Rows
	 * moving to the scrap heap release the image view ids stored in their tag, and failures there
	 * are only printed.
	 */
	private void createAdapter() {
		messageAdapter = new ThreadViewAdapter(this, listView, listManager, fromEditMode,
				mRichAttachmentsInMemoryLoader, mFormattedNameCache);
		listView.setAdapter(messageAdapter);
		listView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				try {

					@SuppressWarnings("unchecked")
					ArrayList<Integer> imageViewsIds = (ArrayList<Integer>) view
							.getTag(R.string.generated_bubble_id_tag);

					messageAdapter.getProvider().removeImageViewsIds(imageViewsIds);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the provider for the requested filter and starts one async query. The query sets the
	 * paging state and preloads attachments and names; the callback hands the cursor to the
	 * adapter and scrolls as the options ask.
	 */
	private void setupDataProvider(final DataProviderOptions options) {
		DataProvider<IUMessage> dataProviderT;

		// Filter 1 uses the unfiltered provider; every other type is mapped to a thread filter.
		if (options.filterType == 1) {
			dataProviderT = new MessageDataProvider(listManager);
		} else {
			int threadFilterType = ConversationFilter.toThreadFilterType(options.filterType);
			MessageByFilterDataProvider filterDataProvider = new MessageByFilterDataProvider(listManager);
			filterDataProvider.setFilter(threadFilterType);
			dataProviderT = filterDataProvider;
		}
		
		final DataProvider<IUMessage> dataProviderFinal = dataProviderT;
		
		// Always reset query data upon filter change
		if (options.filterType != this.currentType) {
			// A different filter starts paging over at one chunk of 100 rows.
			mLastKnownLimit = LIST_QUERY_DELTA;
			mLastBackgroundQueryCursorCount = 0;
			mIsLastQueryChunkReceived = false;
		}

		EncoreAsyncQueryHandler.QueryProvider qp = new EncoreAsyncQueryHandler.QueryProvider() {
			@Override
			public Cursor query() {
				// A load-more asks for one chunk more than the last accepted limit; any other
				// query keeps the limit and clears the end-reached flag.
				int limit = mLastKnownLimit;
				if (options.isToLoadMore) {
					limit += LIST_QUERY_DELTA;
				} else {
					mIsLastQueryChunkReceived = false;
				}
				Cursor c = dataProviderFinal.query(limit, 0);

				int newCount = c.getCount();

				// For example, from 100 accepted rows a load-more with a limit of 200 that returns
				// 160 rows gives a delta of 60, and 160 and 200 are kept. Had it returned 100
				// again, the delta would be 0, the end would be marked, and the old limit and
				// count would stay.
				mActualDelta = Math.max(0, newCount - mLastBackgroundQueryCursorCount);
				if (options.isToLoadMore && mActualDelta == 0) {
					// An attempt to increase limit was made, but it returned no new results
					Log.i(TAG, "last chunk loaded disable loading");
					mIsLastQueryChunkReceived = true;
				} else {
					// Actually update the query values
					mLastKnownLimit = limit;
					mLastBackgroundQueryCursorCount = newCount;
				}

				// The button updates are posted through uiHandler, which was created on the UI
				// thread, whatever thread query() runs on.
				if (newCount == 0) {
					uiHandler.post(MSG_DISABLE_DELETE_BUTTON);
				} else {
					uiHandler.post(MSG_ENABLE_DELETE_BUTTON);
				}

				// Attachments and sender names are loaded from the same cursor before it is
				// returned, so the adapter can draw from the caches.
				mRichAttachmentsInMemoryLoader.loadRichAttachments(c, mRichAttachmentsDrawableCache,
						MAX_NUM_OF_FILLED_ATTACHMETNTS_PER_A_CALL);
				mFormattedNameInMemoryLoader.loadFormattedNamesFromCursor(mContext, c, mFormattedNameCache,
						phoneLookupsMapStr);
				return c;
			}
		};

		EncoreAsyncQueryHandler.OnAsyncQueryCompleted callBack = new EncoreAsyncQueryHandler.OnAsyncQueryCompleted() {

			@Override
			protected void onQueryCompleted(String transactionUID, Cursor cursor) {

				Log.i(TAG, "onQueryCompleted transactionUID = " + transactionUID);
				Log.i(TAG, "setting loading indicator to false");
				// Every completed query clears the loading state and hides the bar, whether or not
				// it was a load-more.
				mIsCurrentlyLoadingMoreData = false;
				Utils.goneView(loadingBar);
				// An empty result attaches the empty view; a null cursor skips this step.
				if (cursor != null && cursor.getCount() == 0) {
					listView.setEmptyView(findViewById(android.R.id.empty));
				}
				// Scrolling starts from the current first row and its pixel offset, so a plain
				// refresh keeps the view still.
				if (!isFinishing()) {
					int firstItemIndex = 0;
					int yInFirstItem = 0;
					boolean scrollListView = false;
					firstItemIndex = listView.getFirstVisiblePosition();
					yInFirstItem = 0;
					View v = listView.getChildAt(0);
					if (v != null) {
						yInFirstItem = v.getTop();
					}
					if (options.isToLoadMore) {
						// Reuse the old position
						firstItemIndex += mActualDelta;
						// The first row moves down by the rows gained, so that with 60 rows
						// prepended a list showing row 5 now shows row 65, the same message, at
						// the same offset.
						scrollListView = true;
					} else if (options.jump) {
						scrollListView = true;
						yInFirstItem = 0; // Align top
						// Jumps align the row top with the list top; jumpPosition 0 means the
						// newest row.
						if (options.jumpPosition == 0) {
							firstItemIndex = mLastBackgroundQueryCursorCount - 1; // Jump to
																					// latest
																					// item
						} else {
							// An absolute position counts from the oldest message of the whole
							// thread; subtracting the rows outside the window gives the row index
							// inside it.
							if (options.isAbsolutePosition) {
								firstItemIndex = options.jumpPosition
										- (options.absoluteItemsCount - mLastBackgroundQueryCursorCount);
							} else if (options.jumpPosition < mLastBackgroundQueryCursorCount) {
								// A relative position outside the window leaves the first visible
								// row where it was.
								firstItemIndex = options.jumpPosition;
							}
						}
					}
					// The provider is set before the cursor, since changeCursor makes the list
					// build rows through it.
					messageAdapter.setDataProvider(dataProviderFinal);
					messageAdapter.changeCursor(cursor); // Triggers
															// views
															// creation inside
															// ListView
					if ((firstItemIndex != -1) && (scrollListView)) {
						listView.setSelectionFromTop(firstItemIndex, yInFirstItem);
					}
				} else {
					// A finishing screen closes the cursor itself, because the adapter never takes
					// it.
					if (cursor != null)
						cursor.close();
				}
			}
		};
		String transactionUID = mAsyncQueryHandler.startAsyncQuery(qp, callBack);
		Log.i(TAG, "transactionUID = " + transactionUID);
	}

	/**
	 * Plain query for a filter with no jump and no load-more.
	 */
	private void setupDataProvider(int filterType) {
		DataProviderOptions ops = new DataProviderOptions();
		ops.filterType = filterType;
		setupDataProvider(ops);
	}

	private void setupDataProvider(int filterType, boolean shouldFetchMoreItems) {
		// Query for a filter that can ask for one more chunk.
		DataProviderOptions ops = new DataProviderOptions();
		ops.filterType = filterType;
		ops.isToLoadMore = shouldFetchMoreItems;
		setupDataProvider(ops);
	}

	@Override
	public void onFilterChanged(int newType) {
		super.onFilterChanged(newType);
		Log.d("onFilterChanged. Filter selected by user " + ConversationFilter.print(newType));
		if ((messageAdapter != null) && newType != currentType) {
			clearNotification(newType);
			InlinePlayerModel model = InlinePlayerModel.getCurrentModel();
			if (model != null) {
				model.unmount();
			}
			DataProviderOptions ops = new DataProviderOptions();
			ops.filterType = newType;
			ops.jump = true;
			ops.jumpPosition = 0;
			setupDataProvider(ops);
		}
	}

	@Override
	public void messageSendError(long conversationID, String errMsg) {
		DataProviderOptions ops = new DataProviderOptions();
		ops.filterType = currentType;
		ops.jump = true;
		ops.jumpPosition = 0;
		clearLinkifyCacheById(conversationID);
		setupDataProvider(ops);
	}

	@Override
	public void messageSendProgress(long conversationID, double progress) {
		DataProviderOptions ops = new DataProviderOptions();
		ops.filterType = currentType;
		setupDataProvider(ops);
	}

	@Override
	public void messageSent(long conversationID) {
		DataProviderOptions ops = new DataProviderOptions();
		ops.filterType = currentType;
		ops.jump = true;
		ops.jumpPosition = 0;
		clearLinkifyCacheById(conversationID);
		setupDataProvider(ops);
	}

	/**
	 * Necessary since the cache that holds the linkified text has to be updated
	 * as well
	 * 
	 * @param conversationID
	 *            The id of the message thats linkified text should be disposed
	 *            of
	 */
	private void clearLinkifyCacheById(long conversationID) {
		// Ids of 0 or below, such as the -1 passed for general refreshes, are ignored.
		if ((messageAdapter != null) && (messageAdapter.getProvider() != null) && (conversationID > 0)) {
			messageAdapter.getProvider().clearLinkifyById(conversationID);
		}
	}

	@Override
	public synchronized void uinboxUpdated(final long conversationID) {
		Log.d(TAG, "uinboxUpdated msgId=" + conversationID);
		if (!this.bUinboxUpdatPosted) {

			Runnable r = new Runnable() {

				@Override
				public void run() {

					clearLinkifyCacheById(conversationID);
					doUinboxUpdate(conversationID);

					// Cleared after the refresh, so the next update can schedule another one.
					bUinboxUpdatPosted = false;
				}

			};
			bUinboxUpdatPosted = true;
			if (uiHandler != null) {
				uiHandler.postDelayed(r, UINBOX_UPDATE_DELAY);
			}
		}

	}

	/**
	 * Refreshes the list after a change. It removes the deleting dialog, leaves edit mode after a
	 * clear-all, and jumps only if the newest row was visible. For a positive id it may adopt that
	 * message's thread or skip the refresh entirely.
	 */
	private void doUinboxUpdate(long conversationID) {
		if (isFinishing())
			return;
		Log.i(TAG, "uinbox update has been called msgId=" + conversationID);

		// The focused view is read now and focus is restored after a refresh that does not jump.
		View currentFocus = getCurrentFocus();

		removeDialog(AlertDlg.DLG_PROGRESS_DELETING);

		if (afterClearAll) {
			deactivateEditMode();
		}
		afterClearAll = false;

		// The jump is allowed only when the last row is visible: for example 40 rows with row 39
		// visible gives true, while 40 rows with row 30 last visible gives false.
		boolean jump = (listView.getCount() == (listView.getLastVisiblePosition() + 1));
		if (isFavoriteChange)
			jump = false;

		if (jump && conversationID > 0) {
			IUMessage msg = MBox.getInstance().getMessageByMessageId(conversationID);
			// A screen without a thread id takes the id from the message and rebuilds its manager
			// and list for it.
			if (threadId < 0 && msg != null) {
				threadId = msg.getThreadId();
				Log.i(TAG, "Update thread id from -1 to " + threadId);
				listManager = new ConversationManager(this, threadId);
				setupList();
			}

			// A message from another thread, or a voice-text message of this thread, ends the
			// update without requerying.
			if ((msg != null) && (msg.getThreadId() != threadId)) {
				return;
			} else if ((msg != null) && (msg.getThreadId() == threadId)) {
				if (msg.getMessageType() == IUMessage.MESSAGE_TYPE_VOICE_TEXT) {
					return;
				}
			}
		} else {
			// A refresh with no id never jumps, unless the call-log flag below forces it.
			if (jump)
				jump = false;
		}

		if (hasNewCallLogMessages) {
			Log.d(TAG, "hasNewCallLogMessages jump changed to true");
			jump = true;
		}

		DataProviderOptions ops = new DataProviderOptions();
		ops.filterType = currentType;
		ops.jump = jump;
		ops.jumpPosition = 0;
		setupDataProvider(ops);

		if (!jump && (currentFocus != null))
			currentFocus.requestFocus();

		isFavoriteChange = false;

		// The name is reloaded on every refresh that gets this far.
		loadUpdateDisplayName();
	}

	@Override
	protected void refreshUiOnSend() {
		doUinboxUpdate(-1);
		doEditTextRestrictions();
	}

	public void bringBubbleIntoView(int position) {
		// Only records the position; the scroll happens after the next list layout.
		pendingCenteredItem = position;
	}

	/**
	 * Looks up the bubble's position in the list and queues it for centring. A bubble with a null
	 * child is not queued, and a failed lookup falls back to position 0.
	 */
	public void bringBubbleIntoView(View bubble) {
		if ((listView != null) && bubble != null && bubble.getParent() != null) {
			int position = 0;
			try {
				if (bubble instanceof ViewGroup) {
					int childrenCount = ((ViewGroup) bubble).getChildCount();
					if (childrenCount > 0) {
						for (int i = 0; i < childrenCount; i++) {
							View innerChild = ((ViewGroup) bubble).getChildAt(i);
							if (innerChild == null) {
								return;
							}
						}
					}
				}
				position = listView.getPositionForView(bubble);
			} catch (Exception e) {
				Log.e(TAG, e);
			}
			bringBubbleIntoView(position);
		}
	}

	/**
	 * Counts selections on the delete button's tag. The first selection enables the button,
	 * dropping back to none disables it, and the caption shows the count; for example, two
	 * selections then one removal show "(1)".
	 */
	public void updateDeleteCount(boolean up) {
		if (deleteButton == null)
			return;
		Integer count = (Integer) deleteButton.getTag();
		if (up) {
			count += 1;
		} else {
			count -= 1;
		}
		if (up && (count == 1)) {
			deleteButton.setBackgroundResource(R.drawable.delete_button);
			deleteButton.setEnabled(true);
			deleteButton.setClickable(true);
		} else if (!up && (count == 0)) {
			deleteButton.setClickable(false);
			deleteButton.setEnabled(false);
		}
		if (count != 0) {
			deleteButton.setTextColor(Color.WHITE);
		}
		updateDeleteButtonText(count);

		deleteButton.setTag(count);

	}

	/**
	 * A count of 0 leaves the caption plain; any other count appends it in parentheses.
	 */
	private void updateDeleteButtonText(int count) {
		if (deleteButton != null) {
			String caption = getString(R.string.deleteSelected);
			if (count != 0) {
				caption += (" (" + Integer.toString(count) + ")");
			}
			deleteButton.setText(caption);
		}
	}

	/**
	 * Puts the delete button back to disabled with no count; outside edit mode the button is null
	 * and nothing happens.
	 */
	private void resetDeleteButton() {
		if (deleteButton != null) {
			setButtonMode(deleteButton, false, false);
			deleteButton.setEnabled(false);
			deleteButton.setText(R.string.deleteSelected);
			deleteButton.setTag(0);
		}
	}

	/**
	 * Maps an adapter position to its child view; positions outside the visible range give null.
	 * For example, with first visible 10, position 12 is child 2.
	 */
	private View getViewForPosition(ListView lv, int position) {
		int first = lv.getFirstVisiblePosition();
		int last = lv.getLastVisiblePosition();
		View result;

		if (position < first || position > last) {
			result = null;
		} else {
			result = lv.getChildAt(position - first);
		}

		return result;
	}

	/**
	 * While paused the call only logs; on success the next refresh keeps the list in place.
	 */
	public void markAsFavourite(int messageId, boolean isFav) {
		if (uinboxManager == null) {
			Log.e(TAG, "markAsFavourite called while activity is paused!!!");
		} else {
			try {
				uinboxManager.markAsFavourite(messageId, isFav);
				isFavoriteChange = true;
			} catch (UInboxException e) {
				Log.e(TAG, "markAsFavourite", e);
			}
		}
	}

	/**
	 * Returns the stored value for the message, defaulting to true when there is none. A draft
	 * without an entry is stored as false on this first lookup and reported as false.
	 */
	public boolean isBubbleCollapsed(IUMessage message) {
		boolean result = true;

		if (bubbleExpandState != null) {
			MutableBoolean ret = bubbleExpandState.get(message.getId());

			if (ret == null) {
				if (message.getSubType() == IUMessage.MESSAGE_SUBTYPE_DRAFT) {
					setBubbleCollapsed(message.getId(), false, false);
					result = false;
				}
			} else {
				result = ret.value;
			}
		}
		return result;
	}

	/**
	 * Stores the value for the message, creating the map if needed, and redraws the list only when
	 * update is true.
	 */
	public void setBubbleCollapsed(final long messageId, boolean bIsExpanded, boolean update) {
		if (bubbleExpandState == null) {
			bubbleExpandState = new HashMap<Long, MutableBoolean>();
			MutableBoolean newValue = new MutableBoolean();
			newValue.value = bIsExpanded;
			bubbleExpandState.put(messageId, newValue);
		} else {
			MutableBoolean currentValue = bubbleExpandState.get(messageId);
			if (currentValue != null) {
				currentValue.value = bIsExpanded;
			} else {
				MutableBoolean newValue = new MutableBoolean();
				newValue.value = bIsExpanded;
				bubbleExpandState.put(messageId, newValue);
			}
		}
		if (update) {
			messageAdapter.notifyDataSetChanged();
		}
	}

	public int getThreadScreenWidth() {
		return ((listView != null) ? listView.getMeasuredWidth() : 0);
	}

	public int getThreadScreenHeight() {
		return ((listView != null) ? listView.getMeasuredHeight() : 0);
	}

	/**
	 * Using the BackgroundResolver class determines what the background for a
	 * given sender's bubble should be.
	 */
	public int getBackgroundForSender(String sender, boolean isLong) {
		// Delegates to the resolver built in onCreate from the thread's pairs, recipients and
		// sender.
		return backgroundResolver.getBackgroundForSender(sender, isLong);
	}

	/**
	 * Opens contact info for the thread's single lookup and current address; the result comes back
	 * as VIEW_CONTACT_INFO_RESULT.
	 */
	private void openContactInfo() {

		Log.i(TAG, "phoneNumber:" + phoneNumber);

		String lookup = null;

		lookup = IUMessage.getOneContactLookup(phoneLookupsMapStr);

		Intent intent = new Intent(ConversationThreadScreen.this, ContactInfoScreen.class);
		intent.putExtra("lookup", lookup);
		intent.putExtra("phone_number", phoneNumber);
		startActivityForResult(intent, IRequestCodes.VIEW_CONTACT_INFO_RESULT);
	}

	/**
	 * Adds the address to an existing contact as one new data row of type OTHER, under the
	 * contact's raw contact id, and takes the contact's lookup key for this screen. Phone numbers
	 * are stored in E.164 form, and one that cannot be converted adds nothing.
	 */
	private void addNumberToExistingContact(long contactId, String number) {
		long raw_contact_id = ContactUtils.getRawContactId(mContext, contactId);
		contactLookup = ContactsManager.getContactLookupKeyByContactId(contactId);
		ContentValues contentValues = new ContentValues();

		contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
		if (!ContactUtils.isEmail(number)) {
			String num = ContactUtils.convertNumberToE164(number, true);
			if (TextUtils.isEmpty(num))
				return;
			contentValues.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_OTHER);
			contentValues.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			contentValues.put(CommonDataKinds.Phone.NUMBER, num);
		} else {
			contentValues.put(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_OTHER);
			contentValues.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			contentValues.put(CommonDataKinds.Email.DATA, number);
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(contentValues)
				.build());

		try {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			String txt = "Exception encoutered while inserting contact: " + e;
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(mContext, txt, duration);
			toast.show();
			Log.e(TAG, txt);
		}

	}

	private void openAddContact() {

		final ArrayList<AbstractNewCommand> arrayList = new ArrayList<AbstractNewCommand>();
		Intent intent = new Intent();

		if (ContactUtils.isEmail(phoneNumber)) {
			intent.putExtra("email_address", phoneNumber);
		} else {
			intent.putExtra("phone_number", phoneNumber);
		}

		CommandUtils.populateAddContact(this, arrayList, intent);

		String resultsTextFormat = mContext.getString(R.string.titleAddContactDlg);
		String titleDlg = String.format(resultsTextFormat, Utils.formatPhoneNumberToString(phoneNumber));
		SpannableString spntitleDlgText = new SpannableString(titleDlg);

		AddContactDlg addContactDialog = new AddContactDlg(ConversationThreadScreen.this, spntitleDlgText,
				arrayList);
		addContactDialog.show();
	}

	/**
	 * Opens the people list with the recipients. Entries starting with "Me:" are left out and
	 * flagged, and the sender is added unless it starts with "Me:" or is already listed.
	 */
	private void openConvInfo() {
		boolean removeMeinList = false;
		Vector<String> tmp_recipientsArray = new Vector<String>();
		for (int i = 0; i < recipients.size(); i++) {
			if (!recipients.get(i).startsWith("Me:")) {
				tmp_recipientsArray.add(recipients.get(i));
			} else {
				removeMeinList = true;
			}
		}
		if ((!sender.startsWith("Me:")) && !(tmp_recipientsArray.contains(sender)))
			tmp_recipientsArray.add(sender);

		Intent intent = new Intent(ConversationThreadScreen.this, PeopleListScreen.class);
		intent.putExtra("recipients",
				tmp_recipientsArray.toArray(new String[tmp_recipientsArray.size()]));
		intent.putExtra("phone_lookup_pairs", phoneLookupsMapStr);
		intent.putExtra("is_remove_contact_me", removeMeinList);
		startActivityForResult(intent, IRequestCodes.CONVESATION_INFO);
	}

	/**
	 * Reads the ids of the current filter's messages. Favourites, whose favourite column is not 0,
	 * are skipped unless the flag is set. No rows, or a null cursor, gives null.
	 */
	private ArrayList<Long> getMessageIDsByFilter(boolean shouldDeleteForFavorites) {
		ArrayList<Long> ids = null;
		Cursor c = null;
		try {

			c = listManager.getMessagesByFilterCursor(ConversationFilter
					.toThreadFilterType(currentType));
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						ids = new ArrayList<Long>();
						int favColumn = c.getColumnIndex("favourite");
						int idColumn = c.getColumnIndex("_id");
						do {

							if (shouldDeleteForFavorites
									|| (c.getLong(favColumn) == 0)) {
								ids.add(c.getLong(idColumn));
							}
						} while (c.moveToNext());

					}

					c.close();
				} catch (Exception e) {
					Log.e(TAG, e);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ids;
	}

	/**
	 * Only the message id is kept; the next onResume checks it against this thread.
	 */
	public void setBubbleIDs(long msgId, long threadId) {
		bubbleSavedMsgId = msgId;
	}

	public void deleteBubble(long messageId) {
		deleteMessage(messageId);
	}

	/**
	 * Row adapter for the number popup: a row with a type shows the type and the number, and a row
	 * without one shows the number in the type slot and hides the number slot while keeping its
	 * space.
	 */
	private class MyArrayAdapter extends ArrayAdapter<ContactInfo> {

		private LayoutInflater inflater = null;
		private List<ContactInfo> objects = null;

		public MyArrayAdapter(Context context, int textViewResourceId, List<ContactInfo> objects) {
			super(context, textViewResourceId, objects);

			this.objects = objects;

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;

			if (rowView == null) {
				rowView = inflater.inflate(R.layout.reply_multiple_numbers_row, parent, false);
			}

			ContactInfo objectItem = objects.get(position);

			TextView type = null;
			type = (TextView) rowView.findViewById(R.id.type);
			type.setTypeface(FontUtils.getCVTypeface(2, mContext));
			TextView value = null;
			value = (TextView) rowView.findViewById(R.id.value);
			value.setTypeface(FontUtils.getCVTypeface(2, mContext));

			value.setText(objectItem.value);

			if (objectItem.type != null) {
				type.setText(objectItem.type);
				value.setVisibility(View.VISIBLE);
			} else {
				type.setText(objectItem.value);
				value.setVisibility(View.INVISIBLE);
			}

			return rowView;
		}
	}

	/**
	 * Clears the contacts cache entry for the current address, deriving the address first if it is
	 * empty.
	 */
	private void refreshContact() {
		ArrayList<Long> convId = new ArrayList<Long>();
		convId.add(threadId);
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = extractPhoneNumber();
		}
		ContactsManager.getInstance().clearPhoneCache(phoneNumber);
	}

	/**
	 * Shows the clear-all confirmation. It first resets the delete button and the pending ids, and
	 * removes any old dialog so showDialog builds a fresh one with the checkbox cleared.
	 */
	private void doClearAllMessagesInThreadDialog() {
		setButtonMode(clearAllButton, false, true);
		resetDeleteButton();
		clearConversationOrMsgsIdToDelete();
		messageAdapter.notifyDataSetChanged();
		removeDialog(DIALOG_DELETE);
		if (!isFinishing())
			showDialog(DIALOG_DELETE);
	}

	/**
	 * Does nothing but clear the saved bubble when the message belongs to this thread and was not
	 * edited. Otherwise the screen finishes with RESULT_OK, the message id, this thread's id and,
	 * when known, the filter to restore.
	 */
	private void checkCurrentThread(long msgId, boolean isEdited, int filterTypeBeforeJump) {
		long tmp_threadId = MessageManager.getThreadByMessageId(this, msgId);
		if (tmp_threadId == threadId && !isEdited) {
			bubbleSavedMsgId = -1;
		} else {
			Intent intent = new Intent();
			intent.putExtra("message_id", msgId);
			intent.putExtra("thread_id", threadId);
			if (filterTypeBeforeJump > -1) {
				intent.putExtra("filter_type", filterTypeBeforeJump);
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Closes the screen after a message was sent to several recipients outside group mode and
	 * reports true; otherwise it returns false and changes nothing.
	 */
	private boolean returnToConversationList(int recipientsCount, boolean isGroupMode) {
		if ((messageSendingStatus == MESSAGE_SENDING_STATUS_SENT) && (recipientsCount > 1) && !isGroupMode) {
			this.finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		MediaSpan.releaseMap();
		Utils.clearAttachmentsMap();
		clearFormattedSenderName();
		messageAdapter.clearCachedViews();
		messageAdapter.clearProviderData();
		messageAdapter.getProvider().disposeAllAudioModels();
		messageAdapter.changeCursor(null);
		mAsyncQueryHandler.quit();
		if (mUserAvatarLoader != null) {
			mUserAvatarLoader.cancel(true);
		}
		mUserAvatarLoader = null;
		uiHandler = null;
		mContext = null;
		stopUpdateDisplNameAsyncTask();
		super.onDestroy();
	}

	/**
	 * An empty address gives null; otherwise the participant's lookup is taken from the thread's
	 * pair string.
	 */
	public String getContactLookup(String phoneNumber) {
		return (TextUtils.isEmpty(phoneNumber) ? null : IUMessage.getParticipantLookupByPhone(
				phoneLookupsMapStr, phoneNumber));
	}

	public String getPhoneLookupPairs() {
		return phoneLookupsMapStr;
	}

	public boolean isGroupConv() {
		return isGroupConv;
	}

	// ==== DIALOGS ====

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		// The limit dialogs are reused between shows, so their title and message are set again
		// each time.
		switch (id) {
		case AlertDlg.DLG_ATTACHMENT_LIMIT:
		case AlertDlg.DLG_TEXT_LIMIT:
			String title = id == AlertDlg.DLG_ATTACHMENT_LIMIT ? getString(R.string.messageSizeExceeded)
					: getString(R.string.smsTextLimitAlertTitle);
			((AlertDlg) dlg).setMessage(attachmentOrTextExceededDialogMsg);
			((AlertDlg) dlg).setTitle(title);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int dialogID) {
		Dialog dialog = null;

		switch (dialogID) {

		case AlertDlg.DLG_PROGRESS_DELETING: {
			// The deleting spinner cannot be cancelled; doUinboxUpdate removes it once the list
			// refreshes.
			ProgressDialog gauge = new ProgressDialog(this);
			gauge.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			gauge.setMessage(getString(R.string.deleting));
			gauge.setCancelable(false);
			dialog = gauge;
		}
			break;

		case DIALOG_DELETE: {
			String title = getString(R.string.askDeleteMessages);
			AlertDlg.Builder builder = new AlertDlg.Builder(this);
			// The checkbox state reaches handleClearAllMessagesInThread as the flag for deleting
			// favourites too.
			AlertDlg dlg = builder.addTitle(title).addBody(getString(R.string.areYouSureDeleteMessages))
					.addCheckBox(getString(R.string.includingFavoriteMessages))
					.addPrimaryButton(getString(R.string.clearAll))
					.addSecondaryButton1(getString(R.string.cancel)).build();

			dialog = dlg;

			dlg.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v, boolean isCbChecked) {
				}

				@Override
				public void handleSecondary1Button(View v, boolean isCbChecked) {
					// Cancelling requeries the current filter and enables clear-all again; the
					// back-key cancel below does the same.
					setupDataProvider(currentType);
					setButtonMode(clearAllButton, false, true);
				}

				@Override
				public void handlePrimaryButton(View v, boolean isCbChecked) {
					handleClearAllMessagesInThread(isCbChecked);
					resetDeleteButton();
				}
			});
			
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					setupDataProvider(currentType);
					setButtonMode(clearAllButton, false, true);
					
				}
			});

		}
			break;

		case AlertDlg.DLG_ATTACHMENT_LIMIT:
		case AlertDlg.DLG_TEXT_LIMIT: {
			String title = dialogID == AlertDlg.DLG_ATTACHMENT_LIMIT ? getString(R.string.messageSizeExceeded)
					: getString(R.string.smsTextLimitAlertTitle);
			AlertDlg.Builder builder = new AlertDlg.Builder(this);
			AlertDlg dlg = builder.addTitle(title).addBody(attachmentOrTextExceededDialogMsg)
					.addPrimaryButton(getString(R.string.ok)).build();

			dialog = dlg;
			// With external data the alert is given this activity.
			if (hasExternalData) {
				dlg.setCalledActivity(this);
			}

			dlg.setAlertDlgInterface(new AlertDlgInterface() {
				@Override
				public void handleSecondary2Button(View v, boolean isCbChecked) {
					Log.d(TAG, "==handleSecondary2Button clicked ");
				}

				@Override
				public void handleSecondary1Button(View v, boolean isCbChecked) {
					Log.d(TAG, "==handleSecondary1Button clicked ");
				}

				@Override
				public void handlePrimaryButton(View v, boolean isCbChecked) {
					Log.d(TAG, "==AttachmentsOrTextLimitAlert OK pressed RETURN ");
				}
			});

		}
			break;

		case DIALOG_OUT_OF_COUNTRY:

			AlertDlg.Builder builder = new AlertDlg.Builder(this);

			dialog = builder.addTitle(getString(R.string.internationalTitle))
					.addBody(getString(R.string.internationalBody))
					.addPrimaryButton(getString(R.string.ok)).build();
			break;

		case DIALOG_SHORTCODE_NUMBER:

			AlertDlg.Builder alertDialog = new AlertDlg.Builder(this);
			dialog = alertDialog.addTitle(getString(R.string.shortTitle))
					.addBody(getString(R.string.shortBody))
					.addPrimaryButton(getString(R.string.ok)).build();

			break;

		case DIALOG_INVALID_PHONE:
			// The invalid-address alert only closes; its button handlers do nothing.
			dialog = new AlertDlg.Builder(this).addBody(getString(R.string.resipient_error))
					.addPrimaryButton(getString(R.string.cancel)).build();
			((AlertDlg) dialog).setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v, boolean isCbChecked) {

				}

				@Override
				public void handleSecondary1Button(View v, boolean isCbChecked) {
				}

				@Override
				public void handlePrimaryButton(View v, boolean isCbChecked) {

				}
			});
			break;

		default:
			dialog = super.onCreateDialog(dialogID);
			break;
		}

		return dialog;
	}

	@Override
	protected Dialog onCreateDialog(final int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		// Confirms replacing the composer text with a chosen draft. The ids come from the bundle
		// and are captured when the dialog is built, so removing it on dismiss makes the next
		// showDialog rebuild it with the new ids.
		case DIALOG_BODY_DRAFT:
			final long messageId = bundle.getLong("message_id");
			final int messageType = bundle.getInt("message_type");
			AlertDlg.Builder dBuilder = new AlertDlg.Builder(this);
			AlertDlg dlg = dBuilder.addTitle(getString(R.string.title_overriding_existing_draft))
					.addBody(getString(R.string.text_overriding_existing_draft))
					.addPrimaryButton(getString(R.string.continueText))
					.addSecondaryButton1(getString(R.string.cancel)).build();
			dialog = dlg;
			dlg.setAlertDlgInterface(new AlertDlgInterface() {

				@Override
				public void handleSecondary2Button(View v, boolean isCbChecked) {

				}

				@Override
				public void handleSecondary1Button(View v, boolean isCbChecked) {
					// Declining keeps what is typed, by taking the compose field's current text as
					// mText.
					mText = editText.getEditableText();

				}

				@Override
				public void handlePrimaryButton(View v, boolean isCbChecked) {
					// Accepting edits the chosen draft; the text passed is the mText that
					// handleOnClickEditMessageDraft stored.
					editMessageDraft(messageId, messageType, (SpannableStringBuilder) mText);
				}
			});

			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					mText = editText.getEditableText();

				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(DIALOG_BODY_DRAFT);
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id, bundle);
			break;
		}
		return dialog;
	}

	/**
	 * Dialog ids shared by showDialog and onCreateDialog; their values only need to stay distinct
	 * from the other ids in use.
	 */
	final static int DIALOG_DELETE = 11;
	final static int DIALOG_OUT_OF_COUNTRY = 23;
	final static int DIALOG_SHORTCODE_NUMBER = 24;

	final static int DIALOG_INVALID_PHONE = 39;
	final static int DIALOG_BODY_DRAFT = 47;

	/**
	 * Turns a message into the thread's inline draft: any existing inline draft of the thread is
	 * deleted, the chosen message gets the hidden-draft status and draft subtype, and it is
	 * reread, all off the UI thread.
	 */
	private class EditMessageDraftAsync extends AsyncTask<Long, Void, Void> {
		private int messageType;
		IUMessage message;
		private long messageId;

		public EditMessageDraftAsync(long mId, int mType) {
			messageId = mId;
			messageType = mType;
		}

		@Override
		protected Void doInBackground(Long... params) {
			// The thread id comes from the execute argument and shadows the screen's field inside
			// the background work.
			final long threadId = (long) params[0];
			IUMessage draft = MBox.getInstance().getMessagesDB().getInlineDraftByThreadId(threadId);
			if (draft != null) {
				long ids[] = new long[1];
				try {
					ids[0] = draft.getId();
					MBox.getInstance().deleteMessages(ids, 0);
				} catch (UInboxException e) {
					e.printStackTrace();
				}
			}
			ContentValues newData = new ContentValues();
			newData.put(MessagesTable.KEY_MESSAGE_STATUS, IUMessage.Status.HIDDEN_DRAFT);
			newData.put(MessagesTable.KEY_SUB_TYPE, IUMessage.MESSAGE_SUBTYPE_DRAFT);
			MBox.getInstance().updateMessage(messageId, newData);

			// The message is reread after the update; onPostExecute takes its thread and the given
			// type, then reloads the draft into the composer.
			message = MBox.getInstance().getMessageByMessageId(messageId);

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			threadId = message.threadId;
			mMessageType = messageType;
			initInlineDraft();

		}

	}

	/**
	 * Loads the thread's inline draft off the UI thread: plain text with smileys when it has no
	 * attachments, otherwise text with attachment spans. Its type and id are stored for sending.
	 */
	private class InitDraftAsyncTask extends AsyncTask<Void, Void, SpannableStringBuilder> {

		@Override
		protected SpannableStringBuilder doInBackground(Void... params) {
			IUMessage draft = MBox.getInstance().getMessagesDB().getInlineDraftByThreadId(threadId);
			SpannableStringBuilder ssb = null;
			if (draft != null) {
				ssb = new SpannableStringBuilder();
				if (draft.getAttachmentCount() == 0)
					ssb.append(SmileyParser.getInstance(ConversationThreadScreen.this.mContext)
							.addSmileySpans(ConversationThreadScreen.this.mContext, draft.getText()));
				else {
					// Attachment drawables are registered in the MediaSpan map before parsing, so
					// the parsed spans can find them.
					RichAttachment[] mRichAttachments = MessageManager.getMessageRichAttachments((int) draft
							.getId());
					if (mRichAttachments != null) {
						for (RichAttachment a : mRichAttachments) {
							Drawable d = a.getDrawable();
							if (d != null) {
								MediaSpan.addToMap(a.mediaUri, d);
							}
						}
					}
					CharSequence text = Utils.parseAttachments(ConversationThreadScreen.this.mContext,
							listManager, draft.getId(), mRichAttachments, false, true, null);
					ssb.append(text);
				}
				{
					mMessageType = draft.getMessageType();
					messageId = draft.getId();
				}
			}
			return ssb;
		}

		@Override
		protected void onPostExecute(SpannableStringBuilder result) {
			// A cancelled task or a thread without a draft leaves the compose field as it is.
			if (!isCancelled() && result != null)
				setEditTextAndSendButton(result);
		}

	}

	/**
	 * The text argument is not used here; the draft's content is read back from the database when
	 * it loads.
	 */
	public void editMessageDraft(long messageId, int messageType, SpannableStringBuilder draftText) {
		Log.i(TAG, "editMessageDraft messageId=" + messageId + " messageType=" + messageType);
		new EditMessageDraftAsync(messageId, messageType).execute(threadId);
	}

	public void handleOnClickEditMessageDraft(IUMessage m, SpannableStringBuilder draftText) {

		if (!isEditTextEmpty()) {
			mText = draftText;
			Bundle b = new Bundle();
			b.putLong("message_id", m.getId());
			b.putInt("message_type", m.getMessageType());
			showDialog(DIALOG_BODY_DRAFT, b);

		} else {
			editMessageDraft(m.getId(), m.getMessageType(), draftText);
		}
	}

	@SuppressWarnings("unused")
	private boolean isThisThreadUpdated() throws IllegalArgumentException, UInboxException {
		boolean isThreadUpdated = false;

		if (isFinishing())
			return false;

		MessageManager msgManager = getMessageManager();
		IUMessage[] msgs = null;

		int sms = IUMessage.MESSAGE_TYPE_SMS;
		int mms = IUMessage.MESSAGE_TYPE_MMS;
		int locationMms = IUMessage.MESSAGE_TYPE_LOCATION;

		int call_log = IUMessage.MESSAGE_TYPE_CALL_LOG;
		int voice_mail = IUMessage.MESSAGE_TYPE_VOICE_MESSAGE;
		int voice_text = IUMessage.MESSAGE_TYPE_VOICE_TEXT;

		// Each filter type asks for the most recent messages of its own box value and message
		// types; any other type returns false.
		int currentType = getCurrentType();
		switch (currentType) {
		case 3:
			int outBox = 4;
			msgs = msgManager.getRecentMessagesByType(outBox, sms, mms, locationMms);
			break;
		case 4:
			int callType = 1;
			msgs = msgManager.getRecentMessagesByType(callType, call_log, IUMessage.MESSAGE_TYPE_VIDEO_CALL, IUMessage.MESSAGE_TYPE_HQ_DATA_CALL);
			break;
		case 2:
			int inBox = 2;
			msgs = msgManager.getRecentMessagesByType(inBox, voice_mail, voice_text);
			break;
		case 1:
			int inboxType = 7;
			msgs = msgManager.getRecentMessagesByType(inboxType, sms, mms, call_log, voice_mail, voice_text,
					locationMms);
			break;
		default:
			return isThreadUpdated;
		}

		// The thread is updated when the most recent message of this type belongs to it
		boolean isExistingConv = false;
		if (msgs != null) {
			isExistingConv = msgs.length < 1 ? false : msgs[0] != null ? msgs[0].getThreadId() == threadId
					: false;
		}
		isThreadUpdated = isExistingConv;

		return isThreadUpdated;
	}

	@Override
	public void locationRetrieved(Intent intent) {

	}

	/**
	 * Sets the filter bar buttons to move focus down to the list.
	 */
	@Override
	protected void setupFilterBar() {
		super.setupFilterBar();
		// Focus moves down from the filter bar straight to the list
		findViewById(R.id.filterbarAllButton).setNextFocusDownId(R.id.conversationList);
		findViewById(R.id.filterbarCallButton).setNextFocusDownId(R.id.conversationList);
		findViewById(R.id.filterbarSavedButton).setNextFocusDownId(R.id.conversationList);
		findViewById(R.id.filterbarMessagesButton).setNextFocusDownId(R.id.conversationList);
		findViewById(R.id.filterbarVoiceMessageButton).setNextFocusDownId(R.id.conversationList);

	}

	@Override
	public void newMessageReceived(long messageId, long threadId) {
		Log.i(TAG, "newMessageReceived - Send read status - READ for message ID " + messageId
				+ " thread id " + this.threadId);
		if ((uinboxManager != null) && threadId == this.threadId) {
			if (mNewMessageReceivedAsync != null) {
				mNewMessageReceivedAsync.cancel(true);
			}
			mNewMessageReceivedAsync = new NewMessageReceivedAsync();
			mNewMessageReceivedAsync.execute(messageId);

		}

	}

	/**
	 * Marks a new message read when ReadStateUtils says it needs it. In threads with several
	 * recipients it also takes the message's sender, so the avatar can follow the latest sender.
	 */
	private class NewMessageReceivedAsync extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... args) {
			try {
				long mId = args[0];
				IUMessage msg = MBox.getInstance().getMessagesDB().getEntry(mId);
				if (ReadStateUtils.checkIfMessageNeedToBeChanged(msg) && uinboxManager != null) {
					uinboxManager.setMessageStatus(mId, IUMessage.Status.READ);
				}
				if (recipients.size() > 1 && (mId != lastMessageId)) {
					updateSender(msg);
				}
			} catch (UInboxException uinboxEx) {
				Log.e(TAG, uinboxEx);
			}
			return null;
		}

		/**
		 * A new non-empty sender that differs from the current one replaces it and moves
		 * lastMessageId forward; the avatar reload runs on the UI thread.
		 */
		private void updateSender(IUMessage msg) {
			if (msg != null) {
				String sSender = msg.getSender();
				if (!TextUtils.isEmpty(sSender) && !sSender.equals(sender)) {
					sender = sSender;
					lastMessageId = msg.getId();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							updateAvatarAsync();
						}
					});

				}
			}
		}

	}

	/**
	 * Checks after a deletion whether the thread is empty, meaning no undeleted messages, or
	 * thread 1 holding only message id 1. An empty thread with an empty compose field finishes
	 * with result code 1; with text typed the screen stays but drops its thread id.
	 */
	private class notifyDeleteCompletedAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			long msgs[] = MBox.getInstance().getAllNonDelMessageIDsForThread(threadId);
			if ((msgs != null) && ((msgs.length == 0) || (threadId == 1)
					&& (msgs.length == 1) && (msgs[0] == 1))) {

				if (isEditTextEmpty()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent();
							setResult(1, intent);
							finish();
						}
					});
				} else
					threadId = -1;
			}
			return null;
		}
	}

	@Override
	public void notifyDeleteCompleted() {
		Log.i(TAG, "notifyDeleteCompleted() threadId=" + threadId);

		doUinboxUpdate(-1);
		if (mNotifyDeleteCompletedAsync != null) {
			mNotifyDeleteCompletedAsync.cancel(true);
		}
		mNotifyDeleteCompletedAsync = new notifyDeleteCompletedAsync();
		mNotifyDeleteCompletedAsync.execute();

	}

	@Override
	public void showBarber(boolean show) {

	}

	@Override
	public void updateUploadBar(double progressValue) {

	}

	/**
	 * Called to update the avatar related views of the conversation screen
	 * according to the corresponding information
	 */
	private void updateAvatarAsync() {
		// A load still running is cancelled, so a late result cannot overwrite the newer avatar.
		if (mUserAvatarLoader != null) {
			mUserAvatarLoader.cancel(true);
		}
		mUserAvatarLoader = new UserAvatarLoader(threadId, isGroupConv, sender, contactLookup,
				getContentResolver(), thumbnail);
		mUserAvatarLoader.execute();
	}

	/**
	 * Static with weak references to the resolver and image view, so a running load does not keep
	 * the activity alive; a cleared thumbnail reference skips the update.
	 */
	private static class UserAvatarLoader extends AsyncTask<Void, Void, Bitmap> {

		long _threadId;
		boolean _isGroup;
		String _sender;
		String _contactLookup;
		/**
		 * Lookup actually used for the photo: for a group it is taken from the conversation list
		 * by thread, unless the sender is private, and for a one-to-one thread it is the given
		 * lookup.
		 */
		String mContactLookup;

		WeakReference<ContentResolver> _resolverRef;
		WeakReference<ImageView> _thumbnailRef;

		/**
		 * C'tor
		 */
		public UserAvatarLoader(long threadId, boolean isGroup, String sender, String contactLookup,
				ContentResolver resolver, ImageView thumbnail) {
			_threadId = threadId;
			_isGroup = isGroup;
			_sender = sender;
			_contactLookup = contactLookup;
			_resolverRef = new WeakReference<ContentResolver>(resolver);
			_thumbnailRef = new WeakReference<ImageView>(thumbnail);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (_isGroup && !ContactUtils.isPrivateNumber(_sender)) {
				mContactLookup = ContactUtils.getAvatarContactLookup(_threadId, EncoreApplication
						.getInstance().getAppService(ConversationListModelProvider.class));

			} else if (!_isGroup) {
				mContactLookup = _contactLookup;
			}

			Bitmap bmp = null;
			// Thread 1, an empty lookup or a cancelled task gives no photo, and a
			// NumberFormatException during the lookup is logged and also gives none.
			if ((_threadId != 1) && !TextUtils.isEmpty(mContactLookup)
					&& !this.isCancelled()) {
				try {
					bmp = ContactsManager.getInstance().getContactPhoto(_resolverRef.get(), mContactLookup);
				} catch (NumberFormatException e) {
					Log.e(TAG, "Catched NumberFormatException", e);
				}
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			ImageView thumbnail = _thumbnailRef.get();

			if (thumbnail != null) {
				// Without a photo the no-photo icon is shown, replacing any cached bitmap.
				if (result != null) {
					thumbnail.setImageBitmap(result);
					Log.d(TAG, "Thumbnail loaded from phone");
				} else {
					thumbnail.setImageResource(R.drawable.icon_no_photo);
				}
			}
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "Thumbnail phone loading canceled");
			super.onCancelled();
		}

	}

	/**
	 * Decides off the UI thread whether the call button shows, and fills infoList with each number
	 * and its label. The contact-has-no-numbers check runs in the constructor, on the caller's
	 * thread.
	 */
	private class SetupReplyCallButtonAsync extends AsyncTask<View, Void, Boolean> {

		long mThreadId;
		String mSender;
		String mPhoneNumber;
		Vector<String> mRecipients;
		View mButton;
		long mContactId;
		MutableStringIntArray phoneTypesNumsArr;
		boolean mIsContactHasNoPhoneNumbers;

		public SetupReplyCallButtonAsync(long threadId, String sender, Vector<String> recipients,
				String phoneNumber) {
			mThreadId = threadId;
			mSender = sender;
			mPhoneNumber = phoneNumber;
			mRecipients = recipients;
			mIsContactHasNoPhoneNumbers = isContactHasNoPhoneNumbers();
		}

		@Override
		protected Boolean doInBackground(View... params) {
			mButton = params[0];
			if (mButton == null) {
				Log.e("ConversationThreadScreen.setupReplyCallButton()", "The given button instance is NULL");
				return false;
			}
			// Same hiding rules as setupReplyCallButton, evaluated on the values captured when the
			// task was created.
			if (!ContactUtils.isPrivateNumber(mSender) && (mThreadId != 1) && mThreadId != -10
					&& (mRecipients.size() <= 1)
					&& !(ContactUtils.isEmail(mPhoneNumber) && mIsContactHasNoPhoneNumbers)) {
				int index = 0;
				String contactType = null;
				Context context = EncoreApplication.getContext();

				phoneTypesNumsArr = ContactUtils.getContactPhoneTypesAndNumbers(context, contactLookup);

				mContactId = ContactUtils.getContactIdByLookup(contactLookup);
				// The list is cleared before refilling, so the popup and the chooser see only the
				// latest numbers.
				infoList.clear();

				if (phoneTypesNumsArr.strArray != null) {
					for (String num : phoneTypesNumsArr.strArray) {
						ContactInfo contact = new ContactInfo();
						contact.value = Utils.formatPhoneNumberToString(num);

						int phoneType = phoneTypesNumsArr.intArray[index];
						// Types 0 and 19 take their label from the contact's stored label for that
						// number; other types use the standard type name.
						if (phoneType == 0 || phoneType == 19) {
							contactType = ContactUtils.getPhoneLabel(context, mContactId, num);
						} else {
							contactType = ContactUtils.getPhoneTypeString(phoneType);
						}

						contact.type = contactType;

						infoList.add(contact);
						index++;
					}
				}
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// When the button should show, the popup is built, and a click disables the button
			// before the call flow starts.
			if (mButton != null) {
				if (result) {
					setupContactPopup(mContactId, phoneTypesNumsArr);
					mButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mButton.setClickable(false);
							onCallMenuButtonClick(mButton);
						}
					});
					mButton.setVisibility(View.VISIBLE);
				} else {
					mButton.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void notifyVoiceMailAluSetupUpdate() {
		EncoreActivity encAct = EncoreApplication.getInstance().getCurrentActivity();
		if (encAct instanceof ConversationThreadScreen) {
			Intent intent = new Intent();
			intent.setClass(this, TCVmAluSetup.class);
			startActivity(intent);
			this.finish();
		}
	}

	@Override
	public void notifyImapResult(int syncEventType, int resultCode) {
		EncoreActivity encAct = EncoreApplication.getInstance().getCurrentActivity();
		if ((encAct instanceof ConversationThreadScreen) && syncEventType == AluConstants.EVENTS.IMAP_PASSWORD_CHANGE_REQUIRED_AFTER_RESET_BY_ADMIN) {
			{
				Log.i(TAG,
						"notifyImapResult() Start new password screen after imap password was reset");
			}
			this.startResetPasswordScreen();
		}
	}

	@Override
	public void mergeCompleted(Intent intent) {
		long[] mergingThreads = intent.getLongArrayExtra("mergedthreads");

		if (mergingThreads != null) {
			int i;
			for (i = 0; i < mergingThreads.length && mergingThreads[i] != threadId; i++)
				;

			if (i < mergingThreads.length) { // our thread is among the merged - jump to the merged thread
				long tid = intent.getLongExtra("mergingthread", -1);
				if (tid > 0) {
					Intent mintent = new Intent();
					mintent.putExtra("thread_id", tid);
					setResult(RESULT_OK, mintent);
					finish();
				}
			}
		}

		clearFormattedSenderName();
	}

	@Override
	public void notifyFirstALUSyncCompleted() {
	}

	private void clearFormattedSenderName() {

	}

	@Override
	protected boolean isToInvokeRefreshUponResume() {
		boolean needToRefresh = true;
		if (CometManager.isCometAlive()) {
			final Intent nativeSyncIntent = new Intent("com.att.action.SYNC_WITH_NATIVE",
					null, this, SyncManagerRefresh.class);
			nativeSyncIntent.putExtra("synmanager-action", "SYNC_NATIVE");
			startService(nativeSyncIntent);
			needToRefresh = false;
		}
		return needToRefresh;
	}

	@Override
	public void onMaxLengthExceeded() {
	}
	

	@Override
	protected String getRecipientContactLookups() {
		return phoneLookupsMapStr;
	}

	@Override
	protected String[] getRecipientsArry() {
		String[] recp = recipients.toArray(new String[recipients.size()]);
		recp = ContactUtils.createRecipientsSet(recp, sender, false);
		return recp;
	}

	@Override
	protected String getRecipientsString() {
		String[] rcp = getRecipientsArry();

		StringBuffer buf = new StringBuffer();
		if (rcp != null) {
			for (int i = 0; i < rcp.length; i++) {
				String num = rcp[i];
				if (i != 0) {
					buf.append(",");
				}
				buf.append(num);
			}
		}
		return buf.toString();
	}
	

	@Override
	protected boolean validateMessageAndRecipient() {
		
		String[] recp = recipients.toArray(new String[recipients.size()]);
		recp = ContactUtils.createRecipientsList(recp, sender, false);

		boolean isValid = isValidRecipient(recp, false);

		return isValid;

	}

	@Override
	public void setDialog(Dialog dialog) {

	}

	@Override
	protected boolean needCreateLastTexttableNumber() {
		return true;
	}
	

	@TargetApi(11)
	@Override
	protected void hideActionBarOrHeader() {
		// On API 11 and above the action bar is hidden; on older platforms the header view inside
		// the layout is removed instead.
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().hide();
		} else {
			Utils.goneView((LinearLayout) findViewById(R.id.UserDetails));
		}
	}

	@TargetApi(11)
	@Override
	protected void showActionBarOrHeader() {
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().show();
		} else {
			Utils.showViewAnSetHeightToWrap((LinearLayout) findViewById(R.id.UserDetails));
		}
	}

	@Override
	public void showSoftKB() {
		if (editText != null)
			editText.requestFocus();
		super.showSoftKB();
	}
	
	/**
	 * Address to add on the next SELECT_EXISTING_CONTACT_RESULT in place of phoneNumber.
	 */
	public void setphoneNumberOrEmailToBeAddedToExistingContact(String data){
	  	phoneNumberOrEmailToBeAddedToExistingContact = data;
	}
	
	@Override
	protected void setFilterToAll() {
		if( currentType != 1 )
			selectType(1);
	}
	
	/**
	 * Height in pixels for a number of lines; for example 4 lines of 40 pixels give 160, and with
	 * no compose field it is 0.
	 */
	public int getMaxHeightRestriction(int numOfLines) {
		return (editText == null ? 0 : numOfLines * editText.getLineHeight());
	}
	
	
	@Override
	public void doEditTextRestrictions() {
		int maxNumberOfLinesAllowed = 0;
		if (isLandscapeMode()) {
			maxNumberOfLinesAllowed = MAX_NUM_OF_LINES_LANDSCAPE;
		} else {
			maxNumberOfLinesAllowed = MAX_NUM_OF_LINES_PORTRAIT;
		}
		int numOfLines = 0;
		ViewGroup.LayoutParams lp = edittextScroll.getLayoutParams();
		numOfLines = editText != null ? editText.getLineCount() : numOfLines;
		// A line count of 0, as before the field is laid out, falls back to the last known count.
		numOfLines = numOfLines == 0 ? mLastKnownEditTextNumOfLines : numOfLines;
		if ((!TextUtils.isEmpty(mText) && getAttachmentCount((CustomSpannableStringBuilder) mText) > 0)
				|| (numOfLines >= maxNumberOfLinesAllowed)) {
			// Limit lines count to the upper bound as defined
			lp.height = getMaxHeightRestriction(maxNumberOfLinesAllowed);
			edittextScroll.setLayoutParams(lp);
			edittextScroll.invalidate();
		} else {
			// Layout params are reset only when a cap is in place, avoiding a needless relayout on
			// each call.
			if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				// Remove any previously imposed upper restiction
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				edittextScroll.setLayoutParams(lp);
				edittextScroll.invalidate();
			}
		}
	}
	
	@Override
	protected void finishCTSUponBrodcast() {
			finish();
	}

	@Override
	public void onContactChanged() {
		super.onContactChanged();
		this.loadUpdateDisplayName();
	}
	
}
