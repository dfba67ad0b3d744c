/*
 * Runs a recipient picker screen where the user chooses phone numbers or email addresses from
 * contacts, listed from a contacts cursor and, in mode 1, interleaved letter by letter with the
 * contact groups. pickerMode chooses the flow: mode 1 shows contacts and groups, mode 2 is started
 * by mode 1 to show one group's members and hands its choice back through onActivityResult, and
 * mode 3 picks a single contact by name. Row taps, the number selector dialog and group taps all
 * edit mModifiedContacts, which maps a contact id to its chosen addresses and drives the title,
 * the row rendering, saved state and the result. The count of distinct selected numbers plus
 * mNonContactNum is held to MAX_RECIPIENTS, and packSelectionIntent turns the map into
 * comma-joined extras both for the result and for saved state. Per-letter count arrays built at
 * setup let getArrayPosition turn a list position into either a cursor row or a group index.
 */
package com.att.ui.screen;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.encore.views.ScrollableListView;
import com.att.logger.Log;
import com.att.ui.data.Contact;
import com.att.ui.data.IRequestCodes;
import com.att.ui.data.NumberSelectionInfo;
import com.att.ui.model.ContactsManager;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.DefaultNumberLoader;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.MergeAlphabetIndexer;
import com.att.uinbox.messagetypes.IUMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * It's managed cursor. LifeCycle methods are used to open and close cursor.
 */
public class ContactsPicker extends EncoreActivity{
  /**
   * Letter slots for the offset arrays: slot 0 gathers digits and other non-letters, and slots 1
   * to 26 are A to Z. The 28-element arrays add slot 27 for letters that match none of these.
   */
  private static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  /**
   * Marks that no contact is chosen, both in name-only mode and for the number selector.
   */
  private static final long NO_CONTACT_SELECTED = 0L;
  /**
   * Bundle keys under which onSaveInstanceState records an open number selector, so onCreate can
   * reopen it with the same contact, row and preselected numbers.
   */
  private static final String NUMBERS_SELECTOR = "NUMBERS_SELECTOR";
  private static final String NUMBERS_SELECTOR_NUMBERS = "NUMBERS_SELECTOR_NUMBERS";
  private static final String NUMBERS_SELECTOR_POSITION = "NUMBERS_SELECTOR_POSITION";
  private static final String NUMBERS_SELECTOR_CONTACT_ID = "NUMBERS_SELECTOR_CONTACT_ID";
  /**
   * Intent extra carrying the group's index in mContactGroups when openGroupSelection starts a
   * group-mode picker.
   */
  private static final String GROUP_INDEX_EXTRA = "GROUP_INDEX";
  public static final String NUMBERS_EXTRA = "com.att.encore.contactspicker.NUMBERS";
  /**
   * Extra holding the selection as phone-lookup pairs built with IUMessage.createPhoneLookupsPair.
   * It is read at start, sent back as the result and reused for saved state.
   */
  public static final String NUMBER_LOOKUP_PAIRS = "com.att.encore.contactspicker.NUMBER_LOOKUPP_PAIRS";
  public static final String NAMES_EXTRA = "com.att.encore.contactspicker.NAMES";
  /**
   * Cap on distinct selected numbers plus mNonContactNum. The title, single taps, group taps and
   * the number selector all check against it.
   */
  public static final int MAX_RECIPIENTS = 10;
  public static final String CONTACT_IDS_EXTRA = "com.att.encore.contactspicker.CONTACT_ID";
  /**
   * Comma-joined ids of the contacts picked in group mode that belong to the group. The mode-1
   * picker stores it as that group's selectedContactsId in onActivityResult.
   */
  public static final String GROUP_CONTACT_IDS_EXTRA = "com.att.encore.contactspicker.GROUP_CONTACT_ID";
  /**
   * addressType values kept in ContactExtraInfo, telling whether its number holds an email address
   * or a phone number.
   */
  private static final int EMAIL_TYPE = 1;
  private static final int PHONE_TYPE = 0;
  static final String TAG = "ContactsPicker";

  /**
   * Extra key to for non contact recipients of a group message.
   */
  public static final String NON_CONTACTS_COUNT = "non_contact_count";
  private LayoutInflater mLayoutInflater;
  private ScrollableListView mListView;
  private MyAdapter mAdapter;
  /**
   * Recipients that are not device contacts. The count is added to getSumOfSelectedNumbers in
   * every limit check and in the title.
   */
  private int mNonContactNum = 0;
  /**
   * Group id remembered by onGroupClick when the limit dialog is shown; the dialog's Select button
   * reads it.
   */
  private long grpID;
  private TextView mTitle;
  /**
   * List position of the row whose first letter is held in mContactFirstLetter. getView uses it to
   * skip recomputing the previous row's letter when rows are drawn in order.
   */
  private int mContactPosition = -1;
  private char mContactFirstLetter;
  private MergeAlphabetIndexer mIndexer;
  private boolean mTitlePulsed;
  private Handler mHandler = new Handler();
  /**
   * Created lazily by getDefaultNumberLoader, then stopped and dropped in onStop.
   */
  private DefaultNumberLoader mDefaultNumberLoader;
  /**
   * True when the mode extra is 3. Every put into mModifiedContacts then clears the map first, so
   * the map holds at most one contact.
   */
  private boolean calledFromAddToExistingContact;
  private Cursor mCursor;
  /**
   * Per-slot counts of contact rows and of group rows. mTotalContactsOffset and mTotalOffset hold
   * their running totals, so slot i starts after mTotalContactsOffset[i] contacts and
   * mTotalOffset[i] groups.
   */
  private int[] mContactsOffsets;
  private int[] mGroupsOffsets;
  /**
   * Groups shown in mode 1, in cursor order. It is null in the other modes, which makes the
   * adapter show cursor rows only.
   */
  private GroupInfo[] mContactGroups = null;

  private int[] mTotalOffset;
  private int[] mTotalContactsOffset;
  /**
   * Index in mContactGroups of the group row last drawn or clicked. getView, onGroupClick and the
   * limit dialog all read it.
   */
  private int mCurrentGroupIndex = -1;
  // flag that screen is in contacts mode and not in groups mode
  private boolean mIsContactMode = true;
  /**
   * 1 is contacts plus groups, 2 is the members of one group, 3 is picking one contact by name.
   * Saved state takes precedence over the intent.
   */
  private int pickerMode = 1;
  /**
   * Number selector dialog that is showing or was last shown; onSaveInstanceState checks whether
   * it is still on screen.
   */
  private NumberSelectorDialog selector = null;
  /**
   * Text colors for the touch feedback in rows, loaded in onCreate and read by the touch listener
   * that getView installs.
   */
  private static int origColor;
  private static int pressColor;
  /**
   * Header text in group mode, shown centered above the first row.
   */
  private String mGroupName = "";
  /**
   * Group shown in mode 2. It stays -1 in the other modes and is sent back as the result's
   * group_id.
   */
  private long mGroupId = -1L;
  /**
   * Contact id list taken from the ContactsManager cache and passed along when the contact cursors
   * are queried.
   */
  private String contactIdList = "";
  /**
   * Static copy of the mode-1 group array, made in onGroupClick. A group-mode instance started
   * later in the same process reads it in isContactBelongToGroup.
   */
  private static GroupInfo[] mtmpContactGroups = null;
  /**
   * Selection state: contact id to the slots of its chosen addresses. An entry left with no
   * selected slot is normally removed.
   */
  private HashMap<Long, ContactExtraMultiInfo> mModifiedContacts; // Key - Contact
  /**
   * The one contact chosen in mode 3, or NO_CONTACT_SELECTED.
   */
  private long mSelectedContactIdForNameOnlyMode = NO_CONTACT_SELECTED;
  /**
   * Arguments of the last choosePhoneType call, kept so an open dialog can be rebuilt after the
   * activity is recreated.
   */
  private int mSelectorPosition = -1;
  private long mSelectorContactId = NO_CONTACT_SELECTED;
  private String mSelectorNumbers;

  @Override
  protected void onCreate(Bundle savedInstanceState){
	// Read before super.onCreate and straight from the intent extras, so it follows the intent
	// even when saved state restores a different pickerMode below.
	calledFromAddToExistingContact = getIntent().getExtras().getInt("contact_picker_mode") == 3;
	Log.i(TAG, "onCreate");
	super.onCreate(savedInstanceState);
	setContentView(R.layout.contact_picker);
	final Intent intent = getIntent();
	mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	mModifiedContacts = new HashMap<Long, ContactExtraMultiInfo>();
	mListView = (ScrollableListView)findViewById(R.id.contactList);
	mTitle = (TextView)findViewById(R.id.contact_list_header_text);
	mTitle.setTypeface(FontUtils.getCVTypeface(2, this));
	Button doneButton = (Button)findViewById(R.id.contact_list_done_button);
	contactIdList = ContactsManager.getInstance().getContactIdListCache(this);
	doneButton.setOnClickListener(new View.OnClickListener(){
	  @Override
	  public void onClick(View v){
		sendResult();
	  }
	});
	doneButton.setTypeface(FontUtils.getCVTypeface(2, this));
	String contactsIDsList = contactIdList;
	// Full cursor of contacts with a phone or email. Group mode closes it and queries the group's
	// members instead.
	mCursor = ContactUtils.getContactsWithPhoneOrEmail(this, contactsIDsList);
	Resources r = getResources();
	origColor = r.getColor(R.color.contactpicker_text_color);
	pressColor = r.getColor(R.color.pressed_text_color);
	// A restored instance keeps its own mode, whatever the intent says.
	if (savedInstanceState != null) {
	  pickerMode = savedInstanceState.getInt("contact_picker_mode");
	}
	else {
	  pickerMode = intent.getIntExtra("contact_picker_mode", 1);
	}
	if (pickerMode == 1) {
	  Log.i(TAG, "onCreate  CONTACT_MODE");
	  // Groups must be counted first, because the indexer and getArrayPosition set up in setupList
	  // read mGroupsOffsets and mTotalOffset.
	  initiateGroupsList();
	  setupList();
	}
	else if (pickerMode == 2) {
	  Log.i(TAG, "onCreate  GROUP_MODE)");
	  if (savedInstanceState != null) {
		mGroupId = savedInstanceState.getLong("group_id");
	  }
	  else {
		mGroupId = intent.getLongExtra("group_id", NO_CONTACT_SELECTED);
	  }
	  // Without a valid group id the screen stops here, with no adapter and no title set.
	  if (mGroupId < 1) {
		Log.e(TAG, "mGroupId=" + mGroupId);
		return;
	  }
	  if (savedInstanceState != null) {
		mNonContactNum = savedInstanceState.getInt(NON_CONTACTS_COUNT);
	  }
	  else {
		mNonContactNum = intent.getIntExtra(NON_CONTACTS_COUNT, 0);
	  }
	  // The group name becomes the list header, with the system-group prefix removed.
	  mGroupName = ContactUtils.getGroupName(this, mGroupId).replace("System Group: ", "");
	  mIsContactMode = false;
	  // The first cursor is closed before it is replaced, so it is not left open.
	  if (mCursor != null) {
		mCursor.close();
	  }
	  mCursor = ContactUtils.getContactsByGroupId(this, mGroupId, contactIdList);
	  if (mCursor == null) {
		Log.e(TAG, "mCursor == null");
		return;
	  }
	  Log.i(TAG, "onCreate GROUP_MODE   groupId=" + mGroupId + " mGroupName=" + mGroupName);
	}
	else if (pickerMode == 3) {
	  Log.i(TAG, "onCreate NAME_ONLY_MODE  ");
	  // Zeroed group counts are given to the indexer. mTotalOffset stays null, so getArrayPosition
	  // maps each position straight to a cursor row.
	  mGroupsOffsets = new int[28];
	  mIsContactMode = true;
	  if (savedInstanceState != null) {
		mSelectedContactIdForNameOnlyMode = savedInstanceState.getLong("contact_id", NO_CONTACT_SELECTED);
	  }
	}
	// Modes 2 and 3 set up the list here; mode 1 did the same inside setupList.
	if (pickerMode != 1) {
	  startManagingCursor(mCursor);
	  initiateContactsOffsets(mCursor);
	  mAdapter = new MyAdapter();
	  mListView.setAdapter(mAdapter);
	  mIndexer = ContactUtils.getDisplayNameSectionIndexer(mCursor, mGroupsOffsets, mContactsOffsets, mTotalOffset);
	  mListView.setFastScrollEnabled(true);
	  mListView.setItemsCanFocus(true);
	  mListView.setClickable(false);
	  mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	  mAdapter.notifyDataSetChanged();
	}
	// Saved state wins over the intent, so a recreated screen keeps the user's edits instead of
	// the caller's initial pairs.
	String numbers;
	if (savedInstanceState != null) {
	  numbers = savedInstanceState.getString(NUMBER_LOOKUP_PAIRS);
	}
	else {
	  numbers = intent.getStringExtra(NUMBER_LOOKUP_PAIRS);
	}
	if (!TextUtils.isEmpty(numbers)) {
	  Log.i("populateSelectionFromNumbers called from onCreate");
	  // The map is cleared so the pairs alone define the starting selection.
	  mModifiedContacts.clear();
	  populateSelectionFromLookupsAndNumbers(numbers);
	}
	// Any count that populateSelectionFromLookupsAndNumbers added above is replaced here by the
	// saved or passed value.
	if (savedInstanceState != null) {
	  mNonContactNum = savedInstanceState.getInt(NON_CONTACTS_COUNT);
	}
	else {
	  mNonContactNum = intent.getIntExtra(NON_CONTACTS_COUNT, 0);
	}
	updateTitle();
	// An open number selector is reopened with the arguments it had when state was saved.
	if ((savedInstanceState != null) && (savedInstanceState.getBoolean(NUMBERS_SELECTOR))) {
	  Log.i(TAG, "onCreate from NUMBERS_SELECTOR");
	  choosePhoneType(savedInstanceState.getInt(NUMBERS_SELECTOR_POSITION),
		savedInstanceState.getLong(NUMBERS_SELECTOR_CONTACT_ID), savedInstanceState.getString(NUMBERS_SELECTOR_NUMBERS));
	}
	mAdapter.notifyDataSetChanged();

  }

  @Override
  public void onStop(){
	super.onStop();
	mListView.onWindowFocusChanged(false);
	if (mDefaultNumberLoader != null) {
	  // The loader is stopped and the reference dropped; getDefaultNumberLoader builds a new one
	  // when rows next need it.
	  mDefaultNumberLoader.stop();
	}
	mDefaultNumberLoader = null;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
    outState.putInt("contact_picker_mode", pickerMode);
    outState.putLong("group_id", mGroupId);
    outState.putInt(NON_CONTACTS_COUNT, mNonContactNum);
    // The selection is saved in the same lookup-pair form that onCreate reads back. In mode 3
    // packSelectionIntent sets no such extra, so that mode relies on contact_id below.
    outState.putString(NUMBER_LOOKUP_PAIRS, packSelectionIntent().getStringExtra(NUMBER_LOOKUP_PAIRS));
    outState.putLong("contact_id", mSelectedContactIdForNameOnlyMode);
    // Dialog arguments are saved only while the dialog is still on screen.
    if ((selector != null) && selector.isShowing()) {
      outState.putBoolean(NUMBERS_SELECTOR, true);
      outState.putInt(NUMBERS_SELECTOR_POSITION, mSelectorPosition);
      outState.putLong(NUMBERS_SELECTOR_CONTACT_ID, mSelectorContactId);
      outState.putString(NUMBERS_SELECTOR_NUMBERS, mSelectorNumbers);
    }
  }

  private DefaultNumberLoader getDefaultNumberLoader(){
    if (mDefaultNumberLoader == null) {
      mDefaultNumberLoader = new DefaultNumberLoader();
    }
    return mDefaultNumberLoader;
  }

  @Override
  public void onResume(){
    super.onResume();
    if (mDefaultNumberLoader != null) {
      mDefaultNumberLoader.resume();
    }
    // While this screen is in front, ContactsManager cache resets and the application content
    // observer are turned off. onPause turns both back on.
    ContactsManager.getInstance().enableResetCache(false);
	EncoreApplication.getInstance().unregisterContentObserver();
  }

  @Override
  public boolean isContactObserverOn(){
	// Tells the base activity that this screen keeps no contact observer.
	return false;
  }

  @Override
  public void onPause(){
    super.onPause();
    ContactsManager.getInstance().enableResetCache(true);
	EncoreApplication.getInstance().registerContentObserver();
  }

  @Override
  protected void onDestroy(){
    super.onDestroy();
    // Closing is skipped if the managed cursor is already closed.
    if (!mCursor.isClosed()) {
      mCursor.close();
    }
  }

  /*
   * Populate selection by phone lookup pairs
   */
  private void populateSelectionFromLookupsAndNumbers(String phoneLookupPairs){
    Log.i(TAG, "populateSelectionFromNumbers  numbers=" + phoneLookupPairs);
	// Parsed into a map from number or email to lookup key, so each key adds at most one address.
	HashMap<String, String> pairsMap = IUMessage.getPhoneLookupsMap(phoneLookupPairs);
	Iterator<String> phonesIterator = pairsMap.keySet().iterator();
	ContactsManager contactsManager = ContactsManager.getInstance();
	while(phonesIterator.hasNext()) {
	  Contact contact = null;
	  String number = phonesIterator.next();
	  String lookup = pairsMap.get(number);
	  int addressType;
	  // The address format decides between EMAIL_TYPE and PHONE_TYPE.
	  if (ContactUtils.isEmail(number)) {
	    addressType = EMAIL_TYPE;
	  }
	  else {
	    addressType = PHONE_TYPE;
	  }
	  // The lookup key is tried first and the raw number or address second. An entry that neither
	  // resolves is dropped.
	  if (!TextUtils.isEmpty(lookup)) {
		contact = ContactsManager.getInstance().lookupContact(this, lookup);
	  }
	  if (contact == null) {
		contact = contactsManager.lookupContactByRawString(this, number);
	  }
	  if (contact == null) {
		continue;
	  }
	  // A negative id marks a recipient outside the contacts; it only raises the non-contact
	  // count.
	  if (contact.contactId < 0) {
	    mNonContactNum++;
	  }
	  else {
	    int phoneType;
		// Data row for this contact and address, used for the label and the email type. An entry
		// without it is skipped.
		Cursor c = ContactUtils.getContactInfoByLookup(this, contact.lookupKey, number);
        if (c == null) {
          continue;
        }
        try {
          String label;
          ContactExtraMultiInfo info = mModifiedContacts.get(contact.contactId);
          if (info == null) {
            // A new entry starts with one blank, unselected slot.
            info = new ContactExtraMultiInfo(1);
          }
          if (addressType == PHONE_TYPE) {
			// The phone type comes from ContactUtils by contact id and number; the email type is
			// read from the data row.
			phoneType = ContactUtils.getPhoneType(EncoreApplication.getContext(), contact.contactId, number);
	        label = ContactUtils.getPhoneLabel(c);
          }
          else { // EMAIL_TYPE
            phoneType = ContactUtils.getEmailType(c);
            label = ContactUtils.getEmailLabel(c);
          }
          // Worked case: a fresh entry has count 1 and one slot, so this test fails. selectNumber
          // then appends the address as slot 1, leaving slot 0 blank and count at 2. A slot that
          // already holds the address is reselected instead.
          if (info.count < info.contactExtraInfo.length && info.contactExtraInfo[info.count] != null) {
		    info.contactExtraInfo[info.count].isSelected = true;
		    info.contactExtraInfo[info.count].phoneType = phoneType;
		    info.contactExtraInfo[info.count].addressType = addressType;
		    info.contactExtraInfo[info.count].number = number;
		    info.contactExtraInfo[info.count].label = label;
          }
          else {
		    info.selectNumber(number, label, phoneType, addressType);
          }
          if(calledFromAddToExistingContact) {
            mModifiedContacts.clear();
          }
          mModifiedContacts.put(contact.contactId, info);
        } finally {
          // The data cursor is closed even if filling the entry throws.
          c.close();
        }
      }
	}
  }

  /**
   * Looks for the contact in the comma-joined member ids of the group in the static
   * mtmpContactGroups. Returns false when the group is not in that array.
   */
  private boolean isContactBelongToGroup(long contactId, long grpID){
    int groupNdx = getTmpGroupNdxFromGroupId(grpID);
    if (groupNdx >= 0) {
      String[] ids;
      // Example: contactsId "12, 40" splits into 12 and 40 once each part is trimmed.
      ids = mtmpContactGroups[groupNdx].contactsId.split(",");
      for (int i = 0; i < ids.length; i++) {
        long id = Long.parseLong(ids[i].trim());
        if (id == contactId) {
          Log.e(TAG, "isContactBelongToGroup YES contactId=" + contactId + " groupid=" + grpID);
          return true;
        }
      }
    }
    Log.e(TAG, "isContactBelongToGroup NOT contactId=" + contactId + " groupid=" + grpID);
    return false;
  }

  /**
   * Returns the index in <code>mContactGroups</code> of the group with the
   * given id, or -1 if there is none.
   * 
   * @param groupID
   *          the group id
   */
  private int getGroupNdxFromGroupId(long groupID){
    if (groupID < 0) {
      Log.e(TAG, "!!!! Error groupID<0");
      return -1;
    }
    if (mContactGroups != null) { // Groups already accessed
      for (int i = 0; i < mContactGroups.length; i++) {
        if (mContactGroups[i].groupId == groupID) {
          return i;
        }
      }
      return -1;
    }
    else {
      Log.e(TAG, "!!!! Error mContactGroups==null");
      return -1;
    }
  }

  /**
   * The position is a cursor row taken from the row's tag. The cursor must sit on that row,
   * because toggleContactSelection reads the contact id from the current row.
   */
  private void handleItemClick(int position){
    Log.i(TAG, "handleItemClick");
    if (!positionCursor(mCursor, position)) {
      Log.e(TAG, "handleItemClick, can't position cursor");
    }
    else {
      toggleContactSelection(position);
    }
  }

  /**
   * Opens the number selector for the contact at this cursor row, preselecting the addresses
   * already chosen for it.
   */
  private void handleComboClick(int position){
	Log.i("handleComboClick position=" + position);
    if (!positionCursor(mCursor, position)) {
      Log.e(TAG, "handleItemClick, can't position cursor");
    }
    else {
      long contactId = getContactId();
      ContactExtraMultiInfo info = mModifiedContacts.get(contactId);
      String number = null;
      if (info == null) {
        number = null;
      }
      else {
        String number1 = null;
        StringBuffer sb = new StringBuffer();
        // Joins the selected slots, for example "5551234,5559876". A slot with no number is looked
        // up by its phone type, and commas go only between non-null entries.
        for (int infoCount = 0; infoCount < info.count; infoCount++) {
          if (info.contactExtraInfo[infoCount] != null) {
            number1 = null;
            if (info.contactExtraInfo[infoCount].isSelected) {
              number1 = info.contactExtraInfo[infoCount].number;
              if (number1 == null) {
                number1 = ContactUtils.getContactPhoneNumberByPhoneType(this, contactId, info.contactExtraInfo[infoCount].phoneType);
              }
            }
            if (TextUtils.isEmpty(sb) || number1 == null) {
				// do nothing;
            }
            else {
              sb.append(",");
            }
            if (number1 != null) {
              sb.append(number1);
            }
          }
        }
        if (sb.length() > 0) {
          number = sb.toString();
        }
      }
      // At the limit the title pulses. The dialog opens only while the total is below
      // MAX_RECIPIENTS, so 8 numbers plus 2 non-contacts keeps it closed.
      blinkLimitReached();
      if ((getSumOfSelectedNumbers() + mNonContactNum) < MAX_RECIPIENTS) {
        choosePhoneType(position, contactId, number);
      }
    }
  }

  /**
   * Writes the contact's default address into slot infoNdx without selecting it. A phone number
   * wins over email. The slot is left unchanged when no default exists or the index is past the
   * array.
   */
  private void fillInfoWithDefaultNumber(ContactExtraMultiInfo info, int infoNdx, long contactId){
    Contact contact = getDefaultPhoneType(contactId);
    if (contact != null) {
    	if (info.contactExtraInfo.length > infoNdx) {
	      info.contactExtraInfo[infoNdx].phoneType = contact.phoneType;
	      if (contact.getPhoneNumbersStr() != null) {
	        info.contactExtraInfo[infoNdx].number = contact.getPhoneNumbersStr();
	        info.contactExtraInfo[infoNdx].addressType = PHONE_TYPE;
	      }
	      else {
	        info.contactExtraInfo[infoNdx].number = contact.email;
	        info.contactExtraInfo[infoNdx].addressType = EMAIL_TYPE;
	      }
	      info.contactExtraInfo[infoNdx].label = contact.label;
		  // The loader's copy of the default is refreshed with the same contact.
		  getDefaultNumberLoader().updateDefaultContact(contactId, contact);
	    }
	}
  }

  /**
   * Set/unset the input position to the selection state
   * 
   * @param position
   *          Either a contact position or group position
   */
  private void toggleContactSelection(int position){
    Log.i(TAG, "toggleContactSelection position=" + position);
    if (position >= 0) {
      // The contact id is read from the cursor row that the caller positioned.
      long contactId = getContactId();
	  if (pickerMode == 3) {
		 toggleNameOnlySelection(contactId);
		 mAdapter.notifyDataSetChanged();
	  }
	  else {
        toggleSingleContactSelection(contactId);
        mAdapter.notifyDataSetChanged();
        updateTitle();
      }
    }
  }
  
  /**
   * Tapping the chosen contact clears the choice and tapping another replaces it, so mode 3 never
   * holds two contacts.
   */
  private void toggleNameOnlySelection(long contactId) {
	if(contactId == mSelectedContactIdForNameOnlyMode) {
	  mSelectedContactIdForNameOnlyMode = NO_CONTACT_SELECTED;
	}
	else {
	  mSelectedContactIdForNameOnlyMode = contactId;
	}
  }

  /**
   * Flips one contact between selected, with its default address, and unselected.
   */
  private void toggleSingleContactSelection(long contactId){
    Boolean isAnySelected = false;
    ContactExtraMultiInfo info = mModifiedContacts.get(contactId);
    // For a new entry the limit is checked before it enters the map. At 9 of 10 the contact is
    // added; at 10 the title pulses and nothing changes.
    if (info == null) {
      Log.i(TAG, "info == null");
      info = new ContactExtraMultiInfo(1);
      fillInfoWithDefaultNumber(info, 0, contactId);

      // The stored groupId is mGroupId, which is above zero only in group mode.
      // packSelectionIntent uses this to report the contact as a group member.
      info.contactExtraInfo[0].groupId = mGroupId;
      blinkLimitReached();
      if ((getSumOfSelectedNumbers() + mNonContactNum) < MAX_RECIPIENTS) {
        if(calledFromAddToExistingContact) {
          mModifiedContacts.clear();
        }
        mModifiedContacts.put(contactId, info);
      }
      else {
        return;
      }
    }
    // A fresh entry's slot is not selected yet, so it goes to the else branch and is selected
    // there.
    isAnySelected = AnySelected(info);
    if (isAnySelected == true) {
      unselectInfo(info);
      // In mode 1 the contact is also removed from every selected group's member list.
      if (pickerMode == 1) { // remove if from all selected groups
        unselectContactFromGroups(contactId);
      }
      // After unselectInfo no slot below count is selected, so the entry is removed here.
      if (info.getSelectedNumForContact() == 0) {
        mModifiedContacts.remove(contactId);
      }
    }
    else {
      // getSumOfSelectedNumbers already counts this entry's default number even while it is
      // unselected, so the total compared here includes it.
      if ((getSumOfSelectedNumbers() + mNonContactNum) <= MAX_RECIPIENTS) {
        fillInfoWithDefaultNumber(info, 0, contactId);
		if (info.contactExtraInfo.length != 0) {
          info.count = 1;
          info.contactExtraInfo[0].isSelected = true;
          // Selected groups that contain the contact get its id back in their member list.
          updateGroupWithContact(contactId);
		}
      }
    }
  }

  /**
   * At or over the limit, the title switches to the pulse color and returns to normal 2000 ms
   * later. mTitlePulsed stops a second call from posting another reset during that time.
   */
  private void blinkLimitReached(){
    if ((getSumOfSelectedNumbers() + mNonContactNum) >= MAX_RECIPIENTS) {
      if (!mTitlePulsed) {
        mTitlePulsed = true;
        mTitle.setTextColor(getResources().getColor(R.color.contactpicker_title_pulse));
        mHandler.postDelayed(new Runnable(){
          @Override
          public void run(){
            mTitlePulsed = false;
            mTitle.setTextColor(getResources().getColor(R.color.contactpicker_text_color));
          }
        }, 2000L);
      }
    }
  }

  /**
   * Shows the number selector for one contact, passing the current total so the dialog can respect
   * the limit. The user's choice comes back through NumberSelectorListener.
   */
  private void choosePhoneType(int position, long contactId, String preselectedNumber){
    Log.i(TAG, "choosePhoneType");
    // Stored for onSaveInstanceState.
    mSelectorPosition = position;
    mSelectorContactId = contactId;
    mSelectorNumbers = preselectedNumber;
    NumberSelectorListener listener = new NumberSelectorListener();
    selector = new NumberSelectorDialog(this, listener, contactId, preselectedNumber, (getSumOfSelectedNumbers() + mNonContactNum),
      false, -1);
    selector.setOwnerActivity(this);
    selector.show();

  }

  /**
   * Gives the contact exactly infoCount blank, unselected slots, either by creating the entry or
   * by discarding its old slots. choose calls this before writing the picked addresses in order.
   */
  private void handleAllocatePhoneTypeSelected(int infoCount, long contactId){
    Log.i(TAG, "handleAllocatePhoneTypeSelected  infoCount=" + infoCount + " contactId=" + contactId);
    if (mModifiedContacts == null) {
      Log.e(TAG, "!!!!ERROR mModifiedContacts==null");
    }
    else {
      ContactExtraMultiInfo info = mModifiedContacts.get(contactId);
      if (info == null) {
        info = new ContactExtraMultiInfo(infoCount);
        if(calledFromAddToExistingContact) {
          mModifiedContacts.clear();
        }
        mModifiedContacts.put(contactId, info);
      }
      else {
        for (int i = 0; i < info.count; i++) {
          if (info.contactExtraInfo[i] == null) {
            // ERROR, do nothing
          }
        }
        info.count = infoCount;
        info.contactExtraInfo = new ContactExtraInfo[infoCount];
        for (int i = 0; i < infoCount; i++) {
          info.contactExtraInfo[i] = new ContactExtraInfo();
          info.contactExtraInfo[i].isSelected = false;
          info.contactExtraInfo[i].number = "";
          info.contactExtraInfo[i].label = "";
        }

      }
    }
  }

  /**
   * Fills slot infoIndex with one picked address and selects it. The entry must already exist from
   * handleAllocatePhoneTypeSelected.
   */
  private void handlePhoneTypeSelected(int infoIndex, long contactId, String number, int phoneType, int addressType, String label){
    Log.i(TAG, "handlePhoneTypeSelected number=" + number);

    ContactExtraMultiInfo info = mModifiedContacts.get(contactId);
    if (info == null) {
      Log.i(TAG, "!!!!!!!!!!! ERAROR problem with cash contactId=" + contactId + " number=" + number);
    }
    else {
      // The check runs before each write, so slots written earlier in the same choose call are
      // already in the total.
      if ((getSumOfSelectedNumbers() + mNonContactNum) <= MAX_RECIPIENTS) {
        info.contactExtraInfo[infoIndex].isSelected = true;
        info.contactExtraInfo[infoIndex].phoneType = phoneType;
        info.contactExtraInfo[infoIndex].number = number;
        info.contactExtraInfo[infoIndex].addressType = addressType;
        info.contactExtraInfo[infoIndex].label = label;
      }
    }
  }

  /**
   * Applies the dialog's result to mModifiedContacts. Every element of info is treated as
   * belonging to the contact of info[0].
   */
  public class NumberSelectorListener implements NumberSelectorDialog.ChooseNumberListener {
    @Override
    public void choose(NumberSelectionInfo[] info){
      Log.i(TAG, "choose  ");
      int count = 0;
      int save_mNumSelectedNumbers = getSumOfSelectedNumbers();
      for (int i = 0; i < info.length; i++) {
        if (info[i].isSelected) {
          count++;
        }
      }
      // At least one slot is allocated, so an empty choice still has a valid entry until it is
      // removed below.
      int allocSize = count;
      if (count == 0) {
        allocSize = 1;
      }
      handleAllocatePhoneTypeSelected(allocSize, info[0].contactId); // "delete" prev seletced numbers
      count = 0;
      // Example: three numbers with the first and third checked fill slots 0 and 1.
      for (int i = 0; i < info.length; i++) {
        if (info[i].isSelected) {
          int addressType;
          String number = info[i].number;
          addressType = info[i].addressType;
          int phoneType = info[i].numberType;
          long contactId = info[i].contactId;
          String label = info[i].label;
          handlePhoneTypeSelected(count, contactId, number, phoneType, addressType, label);
          count++;
        }
      }
      if (count == 0) { // Nothing is chosen. Remove info
        ContactExtraMultiInfo extraMultiInfo = mModifiedContacts.get(info[0].contactId);
        if (extraMultiInfo == null) {
          Log.i(TAG, "!!!ERROR nothing from selector");
        }
        else {
          mModifiedContacts.remove(info[0].contactId);
          info[0] = null;
        }
      }
      // The title is redrawn only when the distinct count changed.
      if (save_mNumSelectedNumbers != getSumOfSelectedNumbers()) {
        updateTitle();
      }
      mAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Picks one of four title texts from non-contacts plus selected numbers: none (showing the
   * cursor's row count), one, several below the limit, or limit reached. Example: 2 non-contacts
   * and 3 numbers give contactpicker_title with 5; a total of 10 or more gives the max text with
   * 10.
   */
  private void updateTitle(){
    String str;
    int selected = getSumOfSelectedNumbers();
    if (mNonContactNum + selected == 0) {
      String fmt = getResources().getString(R.string.contactpicker_title_noselection);
	  if (mCursor != null) {
        str = String.format(fmt, mCursor.getCount());
	  }
	  else {
	    str = String.format(fmt, 0);
	  }
    }
    else {
      if (mNonContactNum + selected == 1) {
        String fmt = getResources().getString(R.string.contactpicker_title_one_number);
        str = String.format(fmt, (mNonContactNum + selected));
      }
      else {
        if (mNonContactNum + selected < MAX_RECIPIENTS) {
          String fmt = getResources().getString(R.string.contactpicker_title);
          str = String.format(fmt, (mNonContactNum + selected));
        }
        else {
          String fmt = getResources().getString(R.string.contactpicker_title_maxselected);
          str = String.format(fmt, MAX_RECIPIENTS);
        }
      }
    }
    mTitle.setText(str);
  }

  /**
   * Following method calculates a total count of distinct numbers
   * 
   * @return the number of distinct selected numbers
   */
  private int getSumOfSelectedNumbers(){
    // Reads every slot of every entry, including slots at or past count and unselected ones. Empty
    // numbers are skipped, and the rest are compared after ContactUtils.getUndecoratedPhoneNumber,
    // so two entries holding the same number count once.
    Iterator<ContactExtraMultiInfo> itr = mModifiedContacts.values().iterator();
    HashSet<String> numbers = new HashSet<String>();
    while (itr.hasNext()) {
      ContactExtraMultiInfo c = itr.next();
      for (ContactExtraInfo contactEI : c.contactExtraInfo) {
        if (!contactEI.number.equals("")) {
          numbers.add(ContactUtils.getUndecoratedPhoneNumber(contactEI.number));
        }
      }
    }

    return numbers.size();
  }

  @Override
  protected Dialog onCreateDialog(int id){
    switch (id) {
    case 1:
      AlertDlg.Builder builder = new AlertDlg.Builder(this);
      final AlertDlg dlg = builder.addTitle(getString(R.string.RecipientLimitTitle))
          .addBody(getString(R.string.RecipientLimitMsg))
          .addPrimaryButton(getString(R.string.SelectButtonRecipientLimit))
          .addSecondaryButton1(getString(R.string.CancelButtonRecipientLimit))
          .build();
      dlg.setAlertDlgInterface(new AlertDlgInterface(){

        @Override
        public void handlePrimaryButton(View view, boolean isChecked){
          // grpID and mCurrentGroupIndex are read at click time, so a reused dialog acts on the
          // group clicked last.
          Log.d(TAG, "Clicked Select groupId=" + grpID + " mCurrentGroupIndex=" + mCurrentGroupIndex);
          openGroupSelection(grpID, mCurrentGroupIndex);

        }

        @Override
        public void handleSecondary1Button(View view, boolean isChecked){
          Log.d(TAG, "Clicked Cancel");
        }

        @Override
        public void handleSecondary2Button(View view, boolean isChecked){
          Log.d(TAG, "handleSecondary2Button");
        }
      });
      return dlg;
    default:
      break;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Returns the uppercased first character, or a space for a null or empty name; the space falls
   * in the non-letter slot.
   */
  private char getDisplayNameLetterHead(String dname){
    char head;
    if (TextUtils.isEmpty(dname)) {
      head = ' ';
    }
    else {
      head = dname.charAt(0);
    }
    return Character.toUpperCase(head);
  }

  /**
   * Looks up the contact's default number or email through ContactsManager. Returns null for ids
   * below 1 or when no default is found.
   */
  private Contact getDefaultPhoneType(long contactId){
    if (contactId < 1) {
      Log.w(TAG, "getDefaultPhoneType called with non valid contact Id=" + contactId);
      return null;
    }
	Contact contact = ContactsManager.getInstance().getDefaultNum(this, contactId);
    if (contact == null) {
      Log.w(TAG, "getDefaultPhoneType for contact Id=" + contactId + " got null default number");
      return null;
    }
	else {
	  return contact;
	}
  }

  /**
   * Moves only when needed. A position at or beyond the row count goes to the last row, so 7 on a
   * 5-row cursor lands on row 4. Returns false when the move fails.
   */
  private boolean positionCursor(Cursor cursor, int position){
    int curPosition = cursor.getPosition();
    if (curPosition == position) {
      return true;
    }
    if (position < cursor.getCount()) {
	  return cursor.moveToPosition(position);
    }
	else {
	  return cursor.moveToLast();
	}
  }

  /**
   * Returns the packed selection plus the group id on screen; a mode-1 parent reads both in
   * onActivityResult.
   */
  private void sendResult(){
    Log.i(TAG, "Click doneButton  sendResult");
    Intent resultIntent = packSelectionIntent();
    resultIntent.putExtra("group_id", mGroupId);
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  /**
   * Loads every group into mContactGroups, counts them per letter slot in mGroupsOffsets, builds
   * the running totals in mTotalOffset and returns the group count. A null or empty cursor returns
   * 0 and leaves mContactGroups and mTotalOffset null, so the list then shows contacts only.
   */
  private int initiateGroupsList(){
    Log.i(TAG, "initiateGroupsList");
    Cursor cursor = null;
    try {
      cursor = ContactUtils.getGroupsList(this);
      // Allocated before the early returns, so the indexer always gets an array.
      mGroupsOffsets = new int[28];
      int index = 0;
      if (cursor == null) {
        return 0;
      }
      if (!cursor.moveToFirst()) {
        return 0;
      }
      ArrayList<GroupInfo> tempList = new ArrayList<GroupInfo>();
      int titleIndex = cursor.getColumnIndex(Groups.TITLE);

      int groupidIndex = cursor.getColumnIndex(BaseColumns._ID);
      do {
        GroupInfo group = new GroupInfo();
        String rawTitle = cursor.getString(titleIndex);
        // The system-group prefix is removed before the first letter is taken.
        group.title = (rawTitle == null) ? null : rawTitle.replace("System Group: ", "");
        group.groupId = cursor.getLong(groupidIndex);
        group.Selected = false;
        group.selectedContactsId = null;
        group.contactsId = null;
        tempList.add(group);
        char firstLetter;
        if (group.title != null) {
          firstLetter = group.title.charAt(0);
        }
        else {
          firstLetter = '#';
        }
        // The search starts at the slot found last, which relies on the cursor's alphabetical
        // order. A letter that comes before the previous one gives -1 and goes through the retry
        // below, which searches from the start because indexOf treats a negative start as 0.
        index = ALPHABET.indexOf(Character.toUpperCase(firstLetter), index);
        // Digits, a null title and other non-letters go to slot 0.
        if (Character.isDigit(firstLetter) || !Character.isLetter(firstLetter)) {
          mGroupsOffsets[0]++;
        }
        else {
          // A letter outside A-Z is converted with AsciiUtils.convertNonAscii and searched again.
          // If it still matches nothing, it goes to slot 27.
          if (index < 0) {
            try {
              String letter = Character.toString(firstLetter);
              letter = AsciiUtils.convertNonAscii(letter);
              firstLetter = letter.charAt(0);
              index = ALPHABET.indexOf(firstLetter, index);
            }
            catch (Exception e) {
              mGroupsOffsets[27]++;
            }
            if (index < 0) {
              mGroupsOffsets[27]++;
            }
            else {
              if ((firstLetter) == ALPHABET.charAt(index)) {
                mGroupsOffsets[index]++;
              }
            }
          }
          else if (index == 27) {
            mGroupsOffsets[27]++;
          }
          else if (index != -1 && (firstLetter) == ALPHABET.charAt(index)) {
            mGroupsOffsets[index]++;
          }
          else if (index < 0) {
            mGroupsOffsets[27]++;
            index = 27;
          }
          else if (index <= 27) {
            mGroupsOffsets[index]++;
          }
        }
      }
      while (cursor.moveToNext());
      mContactGroups = tempList.toArray(new GroupInfo[tempList.size()]);
      Log.i(TAG, "mContactGroups got value");
      // Running totals: mTotalOffset[i] is the number of groups in the slots before i. Counts 0,
      // 1, 2 give totals 0, 0, 1, 3.
      mTotalOffset = new int[28];
      mTotalOffset[0] = 0;
      for (int i = 1; i < 28; i++) {
        mTotalOffset[i] = mTotalOffset[i - 1] + mGroupsOffsets[i - 1];
      }
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return mContactGroups.length;
  }

  /**
   * Counts contacts per letter slot with the same 28-slot layout as the groups, then builds the
   * running totals getArrayPosition needs. Returns -1 and leaves all totals at zero for a null or
   * empty cursor.
   */
  private int initiateContactsOffsets(Cursor cursor){
    String displayName;
    mContactsOffsets = new int[28];
    mTotalContactsOffset = new int[28];
    if (cursor == null) {
      return -1;
    }
    if (!cursor.moveToFirst()) {
      return -1;
    }
    int index = 0;
    int displayNameindex;
    displayNameindex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
    do {
      displayName = cursor.getString(displayNameindex);
      char firstLetter = getDisplayNameLetterHead(displayName);
      // Same slot search as for groups, starting from the previous slot. firstLetter is already
      // uppercase here.
      index = ALPHABET.indexOf(firstLetter, index);
      if (Character.isDigit(firstLetter) || !Character.isLetter(firstLetter)) {
        // add as '#' if digit or not a alphabet
        mContactsOffsets[0]++;
      }
      else {
        if (index < 0) {
          try {
            String letter = Character.toString(firstLetter);
            letter = AsciiUtils.convertNonAscii(letter);
            firstLetter = letter.charAt(0);
            index = ALPHABET.indexOf(firstLetter, index);
          }
          catch (Exception e) {
            mContactsOffsets[27]++;
          }
          if (index < 0) {
            mContactsOffsets[27]++;
          }
          else {
            if ((firstLetter) == ALPHABET.charAt(index)) {
              mContactsOffsets[index]++;
            }
          }
        }
        else {
          if ((firstLetter) == ALPHABET.charAt(index)) {
            mContactsOffsets[index]++;
          }
          else {
            if (index < 0) {
              mContactsOffsets[27]++;
              Log.e(TAG, "initiateContactsOffsets: do - index = -1: mContactsOffsets[mContactsOffsets.length-1] = " + mContactsOffsets[mContactsOffsets.length - 1]);
              index = 27;
            }
            else if (index <= mContactsOffsets.length - 1) {
              mContactsOffsets[index]++;
            }
          }
        }
      }
    }
    while (cursor.moveToNext());
    mTotalContactsOffset = new int[mContactsOffsets.length];
    mTotalContactsOffset[0] = 0;
    for (int i = 1; i < mContactsOffsets.length; i++) {
      mTotalContactsOffset[i] = mTotalContactsOffset[i - 1] + mContactsOffsets[i - 1];
    }
    return 0;
  }

  /**
   * Result of getArrayPosition: whether a list position is a contact row, plus its cursor row or
   * group index.
   */
  private static class OffsetInfo {
    boolean isContact;
    int offset;
  }

  /**
   * Maps a position in the merged list, where each letter slot shows its contacts first and then
   * its groups. Example: one '#' contact, two 'A' contacts and one 'A' group make positions 0 to 2
   * cursor rows 0 to 2, and position 3 group 0.
   */
  private OffsetInfo getArrayPosition(int position){
    OffsetInfo offsetInfo = new OffsetInfo();
    offsetInfo.isContact = true;
    offsetInfo.offset = 0;
    // With no group totals (modes 2 and 3, or no groups) the position is the cursor row itself.
    if (mTotalOffset == null) {
      offsetInfo.offset = position; // contacts list has no grouping
      return offsetInfo;
    }
    int i = 1;
    for (i = 1; i < 28; i++) {
      // check if contacts offset segment exists [mTotalContactsOffset[i-1],mTotalContactsOffset[i])
      if ((mTotalContactsOffset[i] > mTotalContactsOffset[i - 1])) {
        if (mTotalContactsOffset[i] + mTotalOffset[i - 1] > position) {
          offsetInfo.isContact = true;
          // Subtracting the groups in earlier slots leaves the cursor row.
          offsetInfo.offset = position - mTotalOffset[i - 1];
          return offsetInfo;
        }
      }
      // check if groups offset segment exists [mTotalOffset[i-1],mTotalOffset[i])
      if ((mTotalOffset[i] > mTotalOffset[i - 1])) {
        if (mTotalContactsOffset[i] + mTotalOffset[i] > position) {
          offsetInfo.isContact = false;
          // Subtracting the contacts up to and including this slot leaves the group index.
          offsetInfo.offset = position - mTotalContactsOffset[i];
          return offsetInfo;
        }
      }
    }
    // The loop either returns or ends with i at 28, so this block handles slot 27 and any position
    // after it.
    if (i == 28) {
      if (mTotalOffset[27] + mTotalContactsOffset[27] + mContactsOffsets[27] > position) {
        offsetInfo.offset = position - mTotalOffset[27];
        offsetInfo.isContact = true;
        return offsetInfo;
      }
      // if none of cases above satisfied, then we are after ora alphabet row
      if (mGroupsOffsets[27] == 0) {
        offsetInfo.offset = position - mTotalOffset[27];
        offsetInfo.isContact = true;
        return offsetInfo;
      }
      offsetInfo.isContact = false;
      // Remaining positions are groups listed after all cursor rows.
      offsetInfo.offset = position - mCursor.getCount();
    }
    return offsetInfo;
  }

  /**
   * Starts a new picker in mode 2 for one group, passing the whole current selection and the
   * non-contact count. The child starts from the same state and returns the full selection.
   */
  private void openGroupSelection(long groupId, int groupNdx){
    Log.i(TAG, "openGroupSelection groupId=" + groupId + " index=" + groupNdx);
    final long sgroupId = groupId;
    final int sgroupNdx = groupNdx;
    Intent intent = packSelectionIntent();
    intent.putExtra("group_id", sgroupId);
    intent.putExtra("contact_picker_mode", 2);
    intent.putExtra(NON_CONTACTS_COUNT, mNonContactNum);
    intent.putExtra(GROUP_INDEX_EXTRA, sgroupNdx);
    intent.setClass(this, ContactsPicker.class);
    startActivityForResult(intent, IRequestCodes.GROUPPICKER);

  }

  private long getContactId(){
    return ContactUtils.getContactId(mCursor);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data){
    Log.i(TAG, "onActivityResult");
    super.onActivityResult(requestCode, resultCode, data);
    // Empty pairs from the group picker mean nothing is chosen, so the group and all its members
    // are unselected. Otherwise the group records which members were picked and the returned pairs
    // replace the selection.
    if ((requestCode == IRequestCodes.GROUPPICKER) && (resultCode == RESULT_OK)) {
	  String numbers = data.getStringExtra(NUMBER_LOOKUP_PAIRS);
	  long groupId = data.getLongExtra("group_id", -1);
	  if (TextUtils.isEmpty(numbers)) {
		unSelectGroup(groupId);
	  }
      else {
	    // Group flags are updated only for a real id with a non-empty member list.
	    if (groupId > 0) {
          String selectedContactsId = data.getStringExtra(GROUP_CONTACT_IDS_EXTRA);
          if (!TextUtils.isEmpty(selectedContactsId)) {
		    markGroupSelected(groupId, selectedContactsId);
		  }
		}
        // Cleared because the child returns the full selection, not only the group's part.
        mModifiedContacts.clear();
		Log.i(TAG, "populateSelectionFromNumbers from onActivityResult GROUPPICKER");
        populateSelectionFromLookupsAndNumbers(numbers);
        mAdapter.notifyDataSetChanged();
        updateTitle();
      }
    }
  }

  /**
   * Removes every member listed in contactsId from the selection, not only the picked subset, then
   * clears the group's flags. Ids below 1 and unknown groups change nothing.
   */
  private void unSelectGroup(long groupId){
    if (groupId >= 1) {
      for (int i = 0; i < mContactGroups.length; i++) {
        if (mContactGroups[i].groupId == groupId) {
          markSelectedInInfo(false, mContactGroups[i].contactsId);
          mContactGroups[i].Selected = false;
          mContactGroups[i].selectedContactsId = null;
          mAdapter.notifyDataSetChanged();
          updateTitle();
          return;
        }
      }
    }
  }

  private void markGroupSelected(long groupId, String selectedContacts){
    int i = getGroupNdxFromGroupId(groupId);
    if (i >= 0) {
      mContactGroups[i].Selected = true;
      mContactGroups[i].selectedContactsId = selectedContacts;
    }
  }

  /**
   * Rebuilds each selected group's id list without the contact, so "4,7,9" minus 7 gives "4,9". A
   * list left empty unselects the group.
   */
  private void unselectContactFromGroups(long contactId){
    if (mContactGroups != null) { // Groups already accessed
      for (int i = 0; i < mContactGroups.length; i++) {
        if (mContactGroups[i].Selected && (mContactGroups[i].selectedContactsId != null)) {
          String[] ids;
          ids = mContactGroups[i].selectedContactsId.split(",");
          mContactGroups[i].selectedContactsId = "";
          for (int j = 0; j < ids.length; j++) {
            long id = Long.parseLong(ids[j].trim());
            if (contactId != id) { // keep every id except the unselected contact
              if (mContactGroups[i].selectedContactsId.length() > 0) {
                mContactGroups[i].selectedContactsId += ",";
              }
              mContactGroups[i].selectedContactsId += ids[j];
            }
          }
          if (mContactGroups[i].selectedContactsId.length() == 0) {
            mContactGroups[i].Selected = false;
            mContactGroups[i].selectedContactsId = null;
          }
          Log.i(TAG, "After  selectedContactsId=" + mContactGroups[i].selectedContactsId);
        }
      }
    }
  }

  /**
   * This method calculates group name for the offset
   * 
   * @param groupIndex
   *          index of the group
   * @return group name
   */
  private String getGroupNameForOffset(int groupIndex){
    String groupName;
    if (isIndexConsistent(groupIndex)) {
      // The name is queried by group id rather than taken from the stored title.
      groupName = ContactUtils.getGroupName(this, mContactGroups[groupIndex].groupId);
    }
    else {
      Log.i(TAG, "!!! ERROR getGroupNameForOffset: Group Index = " + groupIndex + " noncosistent");
      groupName = null;
    }
    return groupName;
  }

  /**
   * One group row: its title without the system prefix, its id, whether it is selected, the
   * comma-joined ids of its picked members, and the full member list that buildGroupContactsId
   * fills lazily.
   */
  private static class GroupInfo {
    String title;
    long groupId;
    Boolean Selected;
    String selectedContactsId; // needed if part of the group was selecteb by Number Selector
    String contactsId; // needed for Select call
  }

  /**
   * Adapter for the merged list. Positions are translated with getArrayPosition, and sections come
   * from mIndexer.
   */
  private class MyAdapter extends BaseAdapter implements AbsListView.OnScrollListener, SectionIndexer {

    @Override
    public int getCount(){
      // Groups add rows only in mode 1.
      int count = (mContactGroups == null ? 0 : mContactGroups.length);
      if (mCursor != null) {
        count += mCursor.getCount();
      }
      return count;
    }

    @Override
    public Object getItem(int position){
      return null;
    }

    @Override
    public long getItemId(int position){
      return position;
    }

    /**
     * Text for one chosen address. Custom and assistant types show the stored label, other types
     * show the type name from ContactUtils, and email types get "Email" added. Example: a custom
     * email labelled "School" gives "School Email"; a custom phone labelled "Gym" gives "Gym ".
     */
    private String getTypeStr(int phoneType, String label, int info_addressType){
      String ret;

      if (phoneType == Phone.TYPE_CUSTOM || phoneType == Phone.TYPE_ASSISTANT) {
        if (label == null) {
          ret = "";
        }
        else {
          ret = label + " ";
        }
        if (info_addressType == EMAIL_TYPE) {
          ret += "Email";
        }
      }
      else {
        if (info_addressType == EMAIL_TYPE) {
          ret = ContactUtils.getEmailTypeString(phoneType) + " Email";
        }
        else {
          ret = ContactUtils.getPhoneTypeString(phoneType);
        }
      }
      return ret;
    }

    /**
     * Comma-joins the type texts of the selected slots below count.
     */
    private CharSequence setTypeStr(ContactExtraMultiInfo info){
      StringBuilder sb = new StringBuilder();

      int infoCount;
      for (infoCount = 0; infoCount < info.count; infoCount++) {
        if (info.contactExtraInfo[infoCount] != null) {
          if (info.contactExtraInfo[infoCount].isSelected) {
            int phoneType = info.contactExtraInfo[infoCount].phoneType;
            String label = info.contactExtraInfo[infoCount].label;
            int info_addressType = info.contactExtraInfo[infoCount].addressType;
            CharSequence str = getTypeStr(phoneType, label, info_addressType);
            if (TextUtils.isEmpty(sb)) {
              // skip
            }
            else {
              sb.append(",");
            }
            sb.append(str);
          }
        }
      }
      return sb.toString();
    }

    private void setSelected(boolean selected, ViewHolder viewHolder){
      View contactItemBackground = viewHolder.contactItemBackground;
      View contactSelectedCheck = viewHolder.contactSelectedCheck;
      if (selected) {
        contactItemBackground.setBackgroundResource(R.drawable.contactpicker_selected_item_background);
        contactSelectedCheck.setVisibility(View.VISIBLE);
      }
      else {
        contactItemBackground.setBackgroundResource(R.drawable.contactpicker_item_background);
        contactSelectedCheck.setVisibility(View.INVISIBLE);
      }
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent){
      // Row views are reused. The holder is kept in a tag through a WeakReference and rebuilt when
      // it is missing or has been collected.
      if (v == null) {
        v = mLayoutInflater.inflate(R.layout.contact_picker_row, null);
      }
      WeakReference<ViewHolder> weakHolder = (WeakReference<ViewHolder>)v.getTag(R.id.VIEW_HOLDER);
      ViewHolder viewHolder = null;
      if (weakHolder != null) {
        viewHolder = weakHolder.get();
      }
      if (viewHolder == null) {
        viewHolder = new ViewHolder();
        viewHolder.letterHeadTv = (TextView)v.findViewById(R.id.contactLetterHead);
        viewHolder.dispNameTv = (TextView)v.findViewById(R.id.contactDisplayName);
        viewHolder.phoneTypeTv = (TextView)v.findViewById(R.id.contactPhoneType);
        viewHolder.contactComboIcon = v.findViewById(R.id.contactComboIcon);
        viewHolder.contactItemBackground = v.findViewById(R.id.contactItemBackground);
        viewHolder.contactSelectedCheck = v.findViewById(R.id.contactSelectedCheck);

        viewHolder.letterHeadTv.setTypeface(FontUtils.getCVTypeface(4, ContactsPicker.this));
        viewHolder.dispNameTv.setTypeface(FontUtils.getCVTypeface(2, ContactsPicker.this));
        viewHolder.phoneTypeTv.setTypeface(FontUtils.getCVTypeface(2, ContactsPicker.this));

        WeakReference<ViewHolder> weakholder = new WeakReference<ViewHolder>(viewHolder);
        v.setTag(R.id.VIEW_HOLDER, weakholder);
      }
      boolean isContact;
      final boolean showHead;
      // Decides whether this row is a contact or a group, and which cursor row or group index it
      // shows.
      final OffsetInfo localPosition = getArrayPosition(position);
      isContact = localPosition.isContact;
      showHead = false;
      boolean needLetterHead = showHead;
      // The first row always gets a header; for a contact row the cursor must reach its first row.
      if (position == 0) {
        if (!mCursor.moveToFirst() && isContact) {
          Log.e(TAG, "getView, moveToFirst failed");
          return null;
        }
        needLetterHead = true;
        mCurrentGroupIndex = 0;
      }
      else {
        final int prevPos = position - 1;
        // When the previous row is not the one just drawn, its first letter is recomputed so the
        // header test compares against the right letter.
        if (prevPos != mContactPosition) {
          OffsetInfo prevPosition;
          prevPosition = getArrayPosition(prevPos);
          if (prevPosition.isContact) {
            if (!positionCursor(mCursor, prevPosition.offset)) {
              Log.e(TAG, "getView, move to failed: " + prevPos);
              return null;
            }
            String prevDispName = ContactUtils.getContactDisplayName(mCursor);
            mContactFirstLetter = getDisplayNameLetterHead(prevDispName);
          }
          else {
            String prevGroupName = getGroupNameForOffset(prevPosition.offset);
            mContactFirstLetter = getDisplayNameLetterHead(prevGroupName);
          }
          mContactPosition = prevPos;
          if (!isContact) {
            mCurrentGroupIndex = localPosition.offset;
          }
        }
      }
      // The cursor must sit on this row before any contact data is read.
      if (localPosition.isContact) {
        if (!positionCursor(mCursor, localPosition.offset)) {
          Log.e(TAG, "failed to move to: " + position);
          return null;
        }
      }
      else {
        mCurrentGroupIndex = localPosition.offset;
      }
      if (isContact) {
		final long contactId = getContactId();
		// Cached default details decide below whether the combo icon shows.
		Contact defualtDetails = ContactsManager.getInstance().lookupDefault(contactId);
        String dispName = ContactUtils.getContactDisplayName(mCursor);
        char firstLetter = getDisplayNameLetterHead(dispName);
        mContactPosition = position;
        mContactFirstLetter = Character.toUpperCase(firstLetter);
        ContactExtraMultiInfo info = mModifiedContacts.get(contactId);
        TextView phoneTypeTv = viewHolder.phoneTypeTv;
        View contactComboIcon = viewHolder.contactComboIcon;
        boolean selected;
		// An unchosen contact in modes 1 and 2 gets its type text from the loader, with the
		// contact id tagged on the view first.
		if ((info == null) && (pickerMode != 3)) {
          selected = false;
          viewHolder.phoneTypeTv.setTag(Long.valueOf(contactId));
          getDefaultNumberLoader().loadDefaultPhoneType(viewHolder, contactId);
        }
		else if (pickerMode == 3) {
			phoneTypeTv.setVisibility(View.INVISIBLE);
		    contactComboIcon.setVisibility(View.GONE);
		    defualtDetails = null;
			if(contactId == mSelectedContactIdForNameOnlyMode) {
			  selected = true;
			}
			else {
			  selected = false;
			}
		}
        else { // info != null
          selected = AnySelected(info);
          CharSequence typeStr = setTypeStr(info);
		  phoneTypeTv.setVisibility(View.VISIBLE);
		  phoneTypeTv.setText(typeStr);
        }
        TextView letterHeadTv = viewHolder.letterHeadTv;
        // Contact mode shows a header on the first row of each section. Group mode shows one only
        // on row 0, and there it holds the group name.
        int section = getSectionForPosition(position);
        int positionForSection = getPositionForSection(section);
        if (mIsContactMode && position == positionForSection) {
          needLetterHead = true;
        }
        if (needLetterHead) {
          letterHeadTv.setVisibility(View.VISIBLE);
          if (mIsContactMode) {
            letterHeadTv.setGravity(Gravity.LEFT);
            if ((section >= 0) && (mIndexer.getSections().length > section)) {
              letterHeadTv.setText((String)mIndexer.getSections()[section]);
            }
          }
          else {
            letterHeadTv.setGravity(Gravity.CENTER);
            letterHeadTv.setText(mGroupName);
          }
        }
        else {
          letterHeadTv.setVisibility(View.GONE);
        }
        letterHeadTv.setFocusable(false);
        letterHeadTv.setClickable(false);
        viewHolder.dispNameTv.setText(dispName);
        setSelected(selected, viewHolder);
        // save the position in view, used in the edit click listener to get position
        contactComboIcon.setTag(R.id.POSITION, localPosition.offset);
        contactComboIcon.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v){
            Integer i = (Integer)v.getTag(R.id.POSITION);
            handleComboClick(i);
          }
        });
        // The combo icon shows only when the default details report several types.
        if (defualtDetails != null) {
          if (defualtDetails.hasManyTypes) {
            contactComboIcon.setVisibility(View.VISIBLE);
          }
          else {
            contactComboIcon.setVisibility(View.INVISIBLE);
          }
        }
        else {
          contactComboIcon.setVisibility(View.INVISIBLE);
        }

        // save the position in view, used in the onclick listener to get position
        viewHolder.contactItemBackground.setTag(R.id.POSITION, localPosition.offset);
        viewHolder.contactItemBackground.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v){
            int position = (Integer)v.getTag(R.id.POSITION);
            handleItemClick(position);
          }
        });
      }
      else {
        Log.i(TAG, "getView groupindex=" + mCurrentGroupIndex);
        // A group row is drawn only when mCurrentGroupIndex is within mContactGroups.
        if (isIndexConsistent(mCurrentGroupIndex)) {
          boolean selected = mContactGroups[mCurrentGroupIndex].Selected;
          long groupId = mContactGroups[mCurrentGroupIndex].groupId;
          String groupTitle = mContactGroups[mCurrentGroupIndex].title;
          TextView letterHeadTv = viewHolder.letterHeadTv;
          // determine if we need to show the group name. show for first and if letter changes
          char firstLetter = groupTitle.charAt(0);
          if (Character.toUpperCase(firstLetter) != mContactFirstLetter) {
            needLetterHead = true;
          }
          if (Character.isDigit(firstLetter) && Character.isDigit(mContactFirstLetter)) {
            needLetterHead = false;
          }
          // The header text is the indexer section for the title.
          int section = getSectionForString(groupTitle);
          String title = (String)mIndexer.getSections()[section];
          mContactPosition = position;
          mContactFirstLetter = Character.toUpperCase(firstLetter);
          View contactComboIcon = viewHolder.contactComboIcon;
          contactComboIcon.setVisibility(View.INVISIBLE);
          TextView phoneTypeTv = viewHolder.phoneTypeTv;
          // A selected group lists the display names of its picked members, each found through
          // that member's cached default number or email.
          if (selected) {

              if (mContactGroups[mCurrentGroupIndex].selectedContactsId == null) {
                phoneTypeTv.setVisibility(View.GONE);
              }
              else {
                phoneTypeTv.setVisibility(View.VISIBLE);
                String[] ids = mContactGroups[mCurrentGroupIndex].selectedContactsId.split(",");
                Log.i(TAG, "View Group idsGroup=" + mContactGroups[mCurrentGroupIndex].selectedContactsId);
				ContactsManager contactsManager = ContactsManager.getInstance();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ids.length; i++) {
                  long id = Long.parseLong(ids[i].trim());
                  Log.i(TAG, "id=" + id);
                  Contact defualtDetails = ContactsManager.getInstance().lookupDefault(id);
				  Contact contact = null;
                  if (defualtDetails != null) {
					if (defualtDetails.getPhoneNumbersStr() != null) {
						contact = contactsManager.lookupContactByPhone(ContactsPicker.this.getBaseContext(),
						  defualtDetails.getPhoneNumbersStr(), false);
					}
					else if(defualtDetails.email != null){
						contact = ContactsManager.getInstance().lookupContactByEmail(ContactsPicker.this.getBaseContext(),
						  defualtDetails.email);
					}
					if(contact != null) {
                      Log.i(TAG, "displayName=" + contact.displayName);
                      if (sb.length() > 0) {
                        sb.append(",");
					  }
                      sb.append(contact.displayName);
                    }
                  }
                }
                phoneTypeTv.setText(sb);
              }
          }
          else {
            phoneTypeTv.setVisibility(View.GONE);
          }
          setSelected(selected, viewHolder);
          viewHolder.dispNameTv.setText(groupTitle);
          if (needLetterHead) {
            letterHeadTv.setVisibility(View.VISIBLE);
            letterHeadTv.setText(title);
          }
          else {
            letterHeadTv.setVisibility(View.GONE);
          }
          // Group rows keep the list position and group id; onGroupClick maps the position again.
          viewHolder.contactItemBackground.setTag(R.id.POSITION, position);
          viewHolder.contactItemBackground.setTag(R.id.GROUP_ID, groupId);
          viewHolder.contactItemBackground.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
              int position = (Integer)v.getTag(R.id.POSITION);
              long groupId = (Long)v.getTag(R.id.GROUP_ID);
              onGroupClick(position, groupId);
            }
          });
        }
        else {
          Log.i(TAG, "ERROR! getView groupindex=" + mCurrentGroupIndex + " nonconsistent");
        }
      }
      // Press feedback on the two texts. Returning false leaves the touch to the normal click
      // handling.
      v.setOnTouchListener(new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event){
          TextView dispNameTv = (TextView)v.findViewById(R.id.contactDisplayName);
          TextView phoneTypeTv = (TextView)v.findViewById(R.id.contactPhoneType);
          int action = event.getAction();
          switch (action) {
          case MotionEvent.ACTION_DOWN:
            dispNameTv.setTextColor(pressColor);
            phoneTypeTv.setTextColor(pressColor);
            break;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            dispNameTv.setTextColor(origColor);
            phoneTypeTv.setTextColor(origColor);
            break;
          }
          return false;
        }
      });
      // The row background takes focus, and right and left moves go between it and the combo icon.
      viewHolder.contactItemBackground.setClickable(true);
      viewHolder.contactItemBackground.setFocusable(true);
      viewHolder.contactItemBackground.setFocusableInTouchMode(false);
      ((LinearLayout)viewHolder.contactItemBackground).setDescendantFocusability(LinearLayout.FOCUS_BEFORE_DESCENDANTS);
      viewHolder.contactItemBackground.setNextFocusRightId(R.id.contactComboIcon);
      viewHolder.contactComboIcon.setNextFocusLeftId(R.id.contactItemBackground);

      return v;
    }

    /**
     * Selects or unselects a whole group.
     */
    private void onGroupClick(int position, long groupId){
      OffsetInfo localPosition;
      localPosition = getArrayPosition(position);
      if (localPosition.isContact) {
        Log.e(TAG, "!!!ERror wrong offset");
      }
      mCurrentGroupIndex = localPosition.offset;
      Log.i(TAG, "onClick  Group groupId=" + groupId + " position=" + position + "  mCurrentGroupIndex="
        + mCurrentGroupIndex);
      // Unselecting removes the members listed in selectedContactsId.
      if (mContactGroups[mCurrentGroupIndex].Selected) {
        Log.i(TAG, "Unselect");
        markSelectedInInfo(false, mContactGroups[mCurrentGroupIndex].selectedContactsId);
        mContactGroups[mCurrentGroupIndex].Selected = false;
        mContactGroups[mCurrentGroupIndex].selectedContactsId = null;
      }
      else {
        // Member ids are loaded once, and the array is then copied into the static
        // mtmpContactGroups.
        if (mContactGroups[mCurrentGroupIndex].contactsId == null) {
          buildGroupContactsId(mCurrentGroupIndex);
          mtmpContactGroups = mContactGroups;
        }
        // Only the members' unselected numbers add to the total. Example: 7 chosen plus a group of
        // 5 where one member has one chosen number adds 4; 11 exceeds 10, so the limit dialog
        // shows instead.
        int additionalGroupNum = getGroupCount(groupId);
        if (getSumOfSelectedNumbers() + mNonContactNum + additionalGroupNum <= MAX_RECIPIENTS) {
          mContactGroups[mCurrentGroupIndex].Selected = true;
          mContactGroups[mCurrentGroupIndex].selectedContactsId = mContactGroups[mCurrentGroupIndex].contactsId;
          markSelectedInInfo(true, mContactGroups[mCurrentGroupIndex].selectedContactsId);
        }
        else {
          // Kept for the dialog's Select button.
          grpID = groupId;
          showDialog(1);
        }
      }
      mAdapter.notifyDataSetChanged();
      updateTitle();
    }

    /**
     * Section lookups all delegate to mIndexer, built by
     * ContactUtils.getDisplayNameSectionIndexer.
     */
    @Override
    public int getPositionForSection(int section){
      return mIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position){
      return mIndexer.getSectionForPosition(position);
    }

    public int getSectionForString(String s){
      return mIndexer.getSectionForString(s);
    }

    @Override
    public Object[] getSections(){
      return mIndexer.getSections();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState){
      // Default lookups pause during a fling and resume in any other scroll state.
      if(scrollState == SCROLL_STATE_FLING) {
        mDefaultNumberLoader.pause();
      }
      else {
        mDefaultNumberLoader.resume();
      }
    }

  }

  /**
   * Views of one row, found once per row view.
   */
  public static class ViewHolder {

    TextView dispNameTv;
    public TextView phoneTypeTv;
    TextView letterHeadTv;
    public View contactComboIcon;
    View contactSelectedCheck;
    View contactItemBackground;

  }

  /**
   * The address slots of one contact. Most loops stop at count, but getSumOfSelectedNumbers,
   * selectNumber and toString read the whole array.
   */
  public static class ContactExtraMultiInfo {
    ContactExtraInfo[] contactExtraInfo;
    int count;

    /**
     * Each slot starts unselected with an empty number and label, so the equals and empty-string
     * checks elsewhere find strings rather than null.
     */
    private ContactExtraMultiInfo(int infoCount){
      count = infoCount;
      contactExtraInfo = new ContactExtraInfo[infoCount];
      for (int i = 0; i < infoCount; i++) {
        contactExtraInfo[i] = new ContactExtraInfo();
        contactExtraInfo[i].isSelected = false;
        contactExtraInfo[i].number = "";
        contactExtraInfo[i].label = "";
      }
    }

    /**
     * Reselects a slot that already holds the number. Otherwise it copies the array into one a
     * slot longer, appends the number as selected and raises count; one blank slot plus "5551234"
     * gives two slots and count 2.
     */
    private void selectNumber(String number, String label, int phoneType, int addressType){
      for (int infoCount = 0; infoCount < contactExtraInfo.length; infoCount++) {
        if (contactExtraInfo[infoCount] != null) {
          if (contactExtraInfo[infoCount].number.equals(number)) { // Just select
            if (contactExtraInfo[infoCount].isSelected) {
              // Nothing to do

            }
            else { // if selected is false, set it to true
              contactExtraInfo[infoCount].isSelected = true;
            }
            return;
          }
        }
      }
      ContactExtraInfo[] info1 = contactExtraInfo;
      contactExtraInfo = new ContactExtraInfo[info1.length + 1];
      int i = 0;
      for (i = 0; i < info1.length; i++) {
        contactExtraInfo[i] = new ContactExtraInfo();
        if (info1[i] != null) {
          contactExtraInfo[i].isSelected = info1[i].isSelected;
          contactExtraInfo[i].number = info1[i].number;
          contactExtraInfo[i].label = info1[i].label;
          contactExtraInfo[i].addressType = info1[i].addressType;
          contactExtraInfo[i].phoneType = info1[i].phoneType;
        }
      }
      contactExtraInfo[i] = new ContactExtraInfo();
      contactExtraInfo[i].isSelected = true;
      contactExtraInfo[i].number = number;
      contactExtraInfo[i].label = label;
      contactExtraInfo[i].addressType = addressType;
      contactExtraInfo[i].phoneType = phoneType;
      info1 = null;
      count++;

    }

    @SuppressWarnings("unused")
    private void unSelectNumber(String number){
      for (int infoCount = 0; infoCount < contactExtraInfo.length; infoCount++) {
        if (contactExtraInfo[infoCount].number.equals(number)) { // Just unselect
          if (contactExtraInfo[infoCount].isSelected) { // if selected is true, set it to false
            contactExtraInfo[infoCount].isSelected = false;
          }
          return;
        }
      }
    }

    /**
     * Counts the selected slots below count.
     */
    private int getSelectedNumForContact(){
      int num = 0;
      for (int i = 0; i < count; i++) {
        if (contactExtraInfo[i].isSelected == true) {
          num++;
        }
      }
      return num;
    }

    @Override
    public String toString(){
      StringBuilder buf = new StringBuilder();
      buf.append("ContactExtraMultiInfo count ").append(count).append(" ");
      for (int infoCount = 0; infoCount < contactExtraInfo.length; infoCount++) {
	    buf.append(" info : number ").append(contactExtraInfo[infoCount].number).append(" isSelected");
        buf.append(contactExtraInfo[infoCount].isSelected).append(" phoneType ").append(contactExtraInfo[infoCount].phoneType);
	  }
      return buf.toString();
    }
  }

  /**
   * One address: its text, whether it is chosen, its phone or email type, its label, whether it is
   * a phone or an email, and the group it came from.
   */
  private static class ContactExtraInfo {
    public String number;
    public boolean isSelected;
    public int phoneType;
    public String label;
    public int addressType;
    /**
     * toggleSingleContactSelection and markSingleContactSelection store mGroupId here, which is -1
     * outside group mode. packSelectionIntent treats only values above zero as group membership.
     */
    public long groupId = 0; // Zero value if single contact. Otherwise is not zero

  }

  /**
   * Fills the group's contactsId once with comma-joined member ids, such as "12,15,40". A null or
   * empty cursor leaves it null.
   */
  private void buildGroupContactsId(int groupNdx){
    Cursor cursor = null;
    try {
      if (isIndexConsistent(groupNdx)) {
        if (mContactGroups[groupNdx].contactsId == null) {
          cursor = ContactUtils.getContactsByGroupId(this, mContactGroups[groupNdx].groupId);
          if (cursor == null) {
            Log.i(TAG, "!!! ERROR buildGroupContactsId: wrong group cursor");
            return;
          }
          if (!cursor.moveToFirst()) {
            Log.i(TAG, "!!! ERROR buildGroupContactsId: faile moveToFirst ");
            return;
          }
          StringBuilder buf = new StringBuilder();
          do {
            if (!TextUtils.isEmpty(buf.toString())) {
              buf.append(",");
            }
            long id = ContactUtils.getContactId(cursor);
            buf.append(id);
          }
          while (cursor.moveToNext());
          mContactGroups[groupNdx].contactsId = buf.toString();
        }
      }
      else {
        Log.i(TAG, "!!! ERROR buildGroupContactsId: Group Index = " + groupNdx + " noncosistent");
      }
    }
    finally {

      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * @return true is index is inside mContactGroups array bounds
   */
  private boolean isIndexConsistent(int ind){
    if ((ind >= 0) && (mContactGroups != null) && (ind < mContactGroups.length)) {
      return true;
    }
    return false;
  }

  /**
   * Turns the selection into result extras: numbers, display names, contact ids, phone-lookup
   * pairs and group member ids.
   */
  private Intent packSelectionIntent(){
    Set<Long> keys = mModifiedContacts.keySet();
    Iterator<Long> itr = keys.iterator();
    String numbers = "";
    String names = "";
    String ids = "";
    StringBuilder phoneLookupPair = new StringBuilder();
    String idsGroup = "";
    // Keyed by the raw address text across all contacts, so an address chosen for two contacts is
    // sent only once.
    HashMap<String, String> localNumList = new HashMap<String, String>();// Just to make sure there are no duplicated
    while (itr.hasNext()) {
      Long key = itr.next();
      ContactExtraMultiInfo info = mModifiedContacts.get(key);
      if (AnySelected(info)) {
        Cursor c = ContactUtils.getContactInfo(this, key.longValue());
        if (c == null) {
          continue;
        }
        try {
          String displayName = ContactUtils.getContactDisplayName(c);
          long contactId = ContactUtils.getContactId(c);
          String contactLookup = ContactUtils.getContactLookup(c);
          StringBuilder sb = new StringBuilder();
          for (int infoCount = 0; infoCount < info.count; infoCount++) {
            if (info.contactExtraInfo[infoCount].isSelected) {
              String tempNumber;
              // In group mode the contact is reported as a group member when its slot came from a
              // group or the static group list includes it.
              if (pickerMode == 2) {
                if (info.contactExtraInfo[infoCount].groupId > 0
                  || isContactBelongToGroup(contactId, mGroupId)) {
                  if (!TextUtils.isEmpty(idsGroup)) {
                    idsGroup += ",";
                  }
                  idsGroup += contactId;
                }
                else {
                  Log.e(TAG, "contactId=" + contactId + " not added groupid=" + mGroupId);
                }
              }
              tempNumber = info.contactExtraInfo[infoCount].number;
              // A slot without text is resolved from its phone type.
              if (tempNumber == null) {
                tempNumber = ContactUtils.getContactPhoneNumberByPhoneType(this, key,
                  info.contactExtraInfo[infoCount].phoneType);
              }
              if (tempNumber != null) {
                String tempNumber1 = localNumList.get(tempNumber);
                if (tempNumber1 == null) { // Not in the list. Add to local list and the whole list
                  localNumList.put(tempNumber, tempNumber);
                  if (TextUtils.isEmpty(sb)) {
                    // skip
                  }
                  else {
                    sb.append(",");
                  }
                  // The numbers extra carries undecorated text, while the pairs carry the raw
                  // text.
                  sb.append(ContactUtils.getUndecoratedPhoneNumber(tempNumber));
                  if (phoneLookupPair.length() > 0) {
                    phoneLookupPair.append(", ");
                  }
                  phoneLookupPair.append(IUMessage.createPhoneLookupsPair(tempNumber, contactLookup));
                }
              }
            }
          }
          String tempStr = sb.toString();
          if (TextUtils.isEmpty(tempStr)) {
            // skip
          }
          else {
            // A contact whose addresses were all duplicates adds no number, name or id. Numbers
            // and ids are joined with ",", names with ", ".
            if (TextUtils.isEmpty(numbers)) {
              ;
            }
            else {
              numbers += ",";
              names += ", ";
              ids += ",";
            }
            numbers += tempStr;
            names += displayName;
            ids += key;
          }
        }
        finally {
          c.close();
        }
      }
    }
    Log.i(TAG, "####### numbers=" + numbers);
    Log.i(TAG, "####### names=" + names);
    Log.i(TAG, "####### ids=" + ids);
    Log.i(TAG, "####### phoneLookupPair=" + phoneLookupPair.toString());
    Log.i(TAG, "####### idsGroup=" + idsGroup);
    Intent resultIntent = new Intent();
    // Mode 3 returns only the chosen contact id, plus any phone number or email address the caller
    // passed in.
    if(pickerMode == 3) {
	   Log.i(TAG, "packSelectionIntent NAME_ONLY_MODE contactid=" + mSelectedContactIdForNameOnlyMode);
	   resultIntent.putExtra("contact_id", mSelectedContactIdForNameOnlyMode);
	   if(getIntent().hasExtra("phone_number")) {
	 	  resultIntent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
	   }
	   if(getIntent().hasExtra("email_address")) {
		  resultIntent.putExtra("email_address", getIntent().getStringExtra("email_address"));
	   }
    }
	else {
	  resultIntent.putExtra(ContactsPicker.GROUP_CONTACT_IDS_EXTRA, idsGroup);
      resultIntent.putExtra(ContactsPicker.CONTACT_IDS_EXTRA, ids);
      resultIntent.putExtra(ContactsPicker.NUMBER_LOOKUP_PAIRS, phoneLookupPair.toString());
      resultIntent.putExtra(ContactsPicker.NAMES_EXTRA, names);
      resultIntent.putExtra(ContactsPicker.NUMBERS_EXTRA, numbers);
    }
    return resultIntent;

  }

  /**
   * True when any non-null slot below count is selected.
   */
  private Boolean AnySelected(ContactExtraMultiInfo info){
    for (int infoCount = 0; infoCount < info.count; infoCount++) {
      if (info.contactExtraInfo[infoCount] != null) {
        if (info.contactExtraInfo[infoCount].isSelected) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Clears the flags of slots below count; their numbers stay.
   */
  private void unselectInfo(ContactExtraMultiInfo info){
    if (info != null) {
      for (int infoCount = 0; infoCount < info.count; infoCount++) {
        if (info.contactExtraInfo[infoCount].isSelected == true) {
          info.contactExtraInfo[infoCount].isSelected = false; // Unselect

        }
      }
    }
  }

  /**
   * @param groupId
   *          the group Id
   * @return Total number of contacts in the group, includes only contacts/numbers that are not already chosen.
   */
  private int getGroupCount(long groupId){
    Cursor cursor = ContactUtils.getContactListByGroupId(this, groupId);
    if (cursor == null) {
      // Returns -1 for a null cursor and 0 for an empty one.
      return -1;
    }
    try {
      if (!cursor.moveToFirst()) {
        return 0;
      }
      int countAlreadySelectedNum = 0;
      int columnIndex = cursor.getColumnIndex(CommonDataKinds.GroupMembership.CONTACT_ID);
      do {
        long contactId = cursor.getLong(columnIndex);
        countAlreadySelectedNum = countAlreadySelectedNum + getNumSelectedForContact(contactId);
      }
      while (cursor.moveToNext());
      // Example: 5 members, one of them with two chosen numbers, leaves 3.
      return cursor.getCount() - countAlreadySelectedNum;
    }
    finally {
      cursor.close();
    }
  }

  /**
   * Counts the selected slots below count, or 0 when the contact has no entry.
   */
  private int getNumSelectedForContact(long contactId){
    int num = 0;
    ContactExtraMultiInfo info = mModifiedContacts.get(contactId);
    if (info == null) {
    }
    else {
      for (int infoCount = 0; infoCount < info.count; infoCount++) {
        if (info.contactExtraInfo[infoCount].isSelected == true) {
          num++;
        }
      }
    }
    return num;
  }

  /**
   * Applies select or unselect to each id in a comma-joined list; each id is trimmed and parsed as
   * a long.
   */
  private void markSelectedInInfo(boolean isActionSelect, String selectedContactsId){
    if (selectedContactsId == null) { // impossible error
      return;
    }
    String[] ids = selectedContactsId.split(",");
    for (int i = 0; i < ids.length; i++) {
      long id = Long.parseLong(ids[i].trim());
      markSingleContactSelection(isActionSelect, id);
    }
  }

  /**
   * Select adds the contact with its default address when it has no entry and reselects slot 0.
   * Unselect clears and removes an existing entry. No limit check runs here; callers check first.
   */
  private void markSingleContactSelection(boolean isActionSelect, long contactId){
    Log.i(TAG, "markSingleContactSelection  mGroupId=" + mGroupId + " contactId=" + contactId);
    ContactExtraMultiInfo info = mModifiedContacts.get(contactId);
    // Unselecting a contact that has no entry only logs.
    if (isActionSelect || (info != null)) {
      if (info == null) {
        info = new ContactExtraMultiInfo(1);
        fillInfoWithDefaultNumber(info, 0, contactId);
        info.contactExtraInfo[0].groupId = mGroupId; // Save groudid. This is in case if later this stuff will be unckecked by Single Selection
        if(calledFromAddToExistingContact) {
          mModifiedContacts.clear();
        }
        mModifiedContacts.put(contactId, info);
      }
      else {
        // ERROR
        Log.e(TAG, "!!!Error, markSingleContactSelection save group for the contact");
      }
      if (!isActionSelect) {
        unselectInfo(info);
        mModifiedContacts.remove(contactId);
      }
      else {
        if (info.contactExtraInfo[0].isSelected == false) {
          fillInfoWithDefaultNumber(info, 0, contactId);
          info.count = 1;
          info.contactExtraInfo[0].isSelected = true;
        }
      }
    }
    else {
      Log.e(TAG, "!!!Error, cannot  unselect non existing entry");
    }
  }

  /**
   * Same search as getGroupNdxFromGroupId, but over the static copy.
   */
  private int getTmpGroupNdxFromGroupId(long groupID){
    if (groupID < 0) {
      Log.e(TAG, "!!!! Error groupID<0");
      return -1;
    }
    if (mtmpContactGroups != null) { // Groups already accessed
      for (int i = 0; i < mtmpContactGroups.length; i++) {
        if (mtmpContactGroups[i].groupId == groupID) {
          return i;
        }
      }
      return -1;
    }
    else {
      Log.e(TAG, "!!!! Error mtmpContactGroups==null");
      return -1;
    }
  }

  /**
   * Adds the contact id to the picked-member list of each selected group that contains it, unless
   * it is already there. This lets group rows list the contact again after a single tap.
   */
  private void updateGroupWithContact(long contactId) {
    Log.i(TAG, "updateGroupWithContact contactId=" + contactId);
    long contactGroupsArr[];
	if (contactId < 1) return;
	Cursor cursor =  ContactUtils.getGroupsByContactId(this, contactId);
    if (cursor == null) return;
    try {
      if(!cursor.moveToFirst()) {
		return;
      }
      contactGroupsArr = new long[cursor.getCount()];
	  final int GROUP_IDS_FOR_CONTACT_ID_INDEX = cursor.getColumnIndex(CommonDataKinds.GroupMembership.GROUP_ROW_ID);
      int index = 0;
      do {
        contactGroupsArr[index++] = cursor.getLong(GROUP_IDS_FOR_CONTACT_ID_INDEX);
      } while(cursor.moveToNext());
    } finally {
		  cursor.close();
    }
    if(mContactGroups == null) {
	   Log.i(TAG, "updateGroupWithContact mContactGroups==null");
	   return;
	}
    for(int i = 0; i< mContactGroups.length; i++) {
	   boolean groupFound = false;
	   for(int j = 0; j< contactGroupsArr.length; j++) {
		   if( (mContactGroups[i].groupId == contactGroupsArr[j]) ) {
			groupFound = true;
			break;
	     }
	   }
	   if(groupFound) {
		if(mContactGroups[i].Selected && (mContactGroups[i].selectedContactsId != null)) {
		   String[] ids = mContactGroups[i].selectedContactsId.split(",");
		   boolean isContactInIds = false;
		   for(int j = 0; j < ids.length; j++) {
			 long id = Long.parseLong(ids[j].trim());
		      if (contactId == id) {
			  isContactInIds = true;
			  break;
		   }
		}
		if(!isContactInIds) {
			 if(mContactGroups[i].selectedContactsId.length() > 0) {
					   mContactGroups[i].selectedContactsId += ",";
                 }
			 mContactGroups[i].selectedContactsId += contactId;
		  }
	     }
	   }
    }
  }

  /**
   * List setup for mode 1. A null cursor leaves the adapter unset.
   */
  private void setupList(){
	if (pickerMode == 1) {
	  mIsContactMode = true;
	}
    if (mCursor != null) {
	  startManagingCursor(mCursor);
	  initiateContactsOffsets(mCursor);
	  mAdapter = new MyAdapter();
	  mListView.setAdapter(mAdapter);
	  mIndexer = ContactUtils.getDisplayNameSectionIndexer(mCursor, mGroupsOffsets, mContactsOffsets, mTotalOffset);
	  mListView.setFastScrollEnabled(true);
	  mListView.setItemsCanFocus(true);
	  mListView.setClickable(false);
	  mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	  updateTitle();
	  mAdapter.notifyDataSetChanged();
	}
  }
}
