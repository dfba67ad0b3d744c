/*
 * Abstract base for one unified-inbox message. It holds identifiers (local id, native id, backend
 * prefix plus index, thread), addresses, status, sync bit flags and text, and converts between
 * database cursors, JSON payloads and ContentValues rows. Subclasses supply the native cursor,
 * type-specific columns, the concrete type code and fresh instances. The base class calls those
 * hooks when it builds a message from a native id and when it splits a broadcast into one stored
 * message per unique recipient through MBox. Some setters take effect only once: send and deposit
 * types change only from -1, status is frozen at DELETED, and sync flags only accumulate through
 * setSyncFlags.
 */
package com.att.uinbox.messagetypes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.interfaces.IUMessageHost;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.data.Attachment;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.Utils;
import com.att.ui.utils.ValidateNumbers;
import com.att.uinbox.db.ContactResolver;
import com.att.uinbox.db.MBox;
import com.att.uinbox.db.MessageUtils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.metaswitch.PlatformUtils;
import com.att.uinbox.protocol.NativeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.att.uinbox.db.MessagesTable;

public abstract class IUMessage implements IUMessageHost, Serializable
{
	private static final long serialVersionUID = -2416551115948334305L;
	
	/**
	 * Key and fallback read by setSender(JSONObject), so a payload without "From" leaves the
	 * sender as "-1" rather than null.
	 */
	private static final String JSON_DEFAULT_SENDER_FIELD = "From";
	private static final String JSON_DEFAULT_SENDER_VALUE = "-1";
	/**
	 * setRecipients(JSONObject) concatenates the arrays under these three keys, in the order To,
	 * Cc, Bcc, into one comma-separated recipients string.
	 */
	private static final String JSON_DEFAULT_RECCIPIENTS_FIELD = "To";
	private static final String JSON_RECCIPIENTS_FIELD_CC = "Cc";
	private static final String JSON_RECCIPIENTS_FIELD_BCC = "Bcc";
	
	protected static final String TAG = "IUMessage";
	
	public static final int AGGREGATION_COUNTER = 1;
	
	protected long id;

	/**
	 * Stays -1 until a native row is linked; toContentValues writes the value unchanged, so -1 is
	 * what an unlinked row stores.
	 */
	protected long nativeId = -1;
	
	protected long relatedId;
	
	/**
	 * The backend id is kept in two parts; getBackendID joins them only when the prefix is
	 * non-null and the index is positive, so the defaults null and -1 mean there is no backend id.
	 */
	protected String backendIDPrefix = null;
	
	protected long backendIDIndex = -1;
	
	protected String sender;
	
	protected String senderName;
	
	/**
	 * Raw comma-separated recipients, kept in step with the recipients Vector by
	 * setRecipients(String); assigning either field directly would let the two diverge.
	 */
	protected String strRecipients = "";
	
	public Vector<String> recipients;
	
	/**
	 * -1 means unset; setMessageSendType overwrites it only while it is still -1, unless the
	 * forcing variant is used.
	 */
	private int messageSendType = -1;
	
	/**
	 * Also starts at -1, and setMessageDepositType writes it only then, so the first assigned
	 * deposit type sticks.
	 */
	protected int messageDepositType = -1;

	private int subType;

	/**
	 * One of the Status codes; once it holds DELETED, setMessageStatus ignores every later change.
	 */
	private int mMessageStatus;

	private int attachmentCount;

	/**
	 * Bitmask of SyncFlags values. setSyncFlags ORs bits in and clearSyncFlags masks them out, so
	 * replacing the whole mask needs a clear first.
	 */
	private int mSyncFlags = 0;

	private boolean favourite;

	private boolean spam;

	private String text = "";

	protected boolean hasAttachment;

	/**
	 * Dirty marker raised by every setText call and cleared by messageUpdatedInDatabase;
	 * favoriteStateUpdated below plays the same role for the favourite flag.
	 */
	private boolean textUpdated;

	/**
	 * Written as 1 or 0 to KEY_UPDATED_LAST_SYNC by toContentValues.
	 */
	private boolean updatedLastSync;
	
	/**
	 * When set from milliseconds it holds whole seconds only; it stays null until set, and
	 * getModifiedTime and toContentValues need it non-null.
	 */
	protected Date modified;
	
	/**
	 * A value of 0 while the status is HIDDEN makes setMessageStatus ask MBox to assign a thread
	 * when the status leaves HIDDEN.
	 */
	public long threadId;

	private boolean forceBroadcast;

	private String subject = "";
	
	protected int errorType;
	
	/**
	 * One-way flag: only setSystemDeleted changes it, and only to true.
	 */
	private boolean mSystemDeleted = false;
	
	/* Phone number / contact lookup pairs of the participants */
	public String strParticipantsNumberLookupsPair = "";
	private boolean favoriteStateUpdated=false;
	
	/* attachments relevant */
	public Attachment[] attachments;
	
	private Intent mIntent = null;
	
	/**
	 * Persisted as is_segment, 1 for true and 0 for false.
	 */
	private boolean isSegmented = false;
	
	private boolean mShouldShowSeparator = false;

	public static class SPAM_STATUS
	{
		public static final int NOT_SPAM = 0;
		public static final int SPAM = 1;
	}

	/**
	 * Bit values combined in mSyncFlags. ALL is -1, with every bit set, so clearSyncFlags(ALL)
	 * resets the mask to 0. Example: setSyncFlags(READ) and then setSyncFlags(DELETED) gives 0x12,
	 * and isSyncFlagSet(0x12) is then true.
	 */
	public static class SyncFlags
	{
		public static final int ALL = -1; 
		public static final int NONE = 0x0;
		public static final int FAVORITE = 0x1;
		public static final int READ = 0x2;
		public static final int TO_BE_DEPOSIT = 0x4;
		public static final int DEPOSIT_IN_PROGRESS = 0x8;
		public static final int DELETED = 0x10;
		public static final int DEPOSIT_PENDING = 0x20;
		public static final int DEPOSIT_NOT_POSSIBLE = 0x40;
		public static final int TO_BE_FORCE_DEPOSIT = 0x80;
	}

	public static class Exchange
	{
		public static final int TYPE_SMS_MMS = 1;
		public static final int TYPE_CALL = 2;
		public static final int TYPE_EMAIL = 3;
	}
	
	/**
	 * Codes stored in the messagestatus column; isDeleted compares against DELETED and newDraft
	 * starts drafts at HIDDEN_DRAFT.
	 */
	public static class Status
	{
		public static final int READ = 400;
		public static final int UNREAD = 401;
		public static final int DELETED = 402;
		public static final int HIDDEN = 403;
		public static final int HIDDEN_DRAFT = 404;
	}

	/**
	 * Type codes returned by getMessageType. getMessageTypeString and getMessageStringType map
	 * them to labels with different spellings: voice text becomes "VOICE_MESSAGE" in the first and
	 * "VOICE-TEXT" in the second.
	 */
	public static final int MESSAGE_TYPE_UNKNOWN = -1; 
	public static final int MESSAGE_TYPE_VOICE_TEXT = 100; // Subtype is either 200-Send or 201-Received, 
	public static final int MESSAGE_TYPE_SMS = 101; // Subtype is either 200-Send or 201-Received 

	public static final int MESSAGE_TYPE_MMS = 102; // Subtype is either 200-Send or 201-Received 
	public static final int MESSAGE_TYPE_CALL_LOG = 104; // Subtype is either 204-Missed call, 205-Completed 206-Uncompleted
	public static final int MESSAGE_TYPE_VOICE_MESSAGE = 105; // Subtype is either 200-Send or 201-Received 
	
	public static final int MESSAGE_TYPE_VOICE_BROADCAST = 108;
	
	public static final int MESSAGE_TYPE_VCARD = 111;
	public static final int MESSAGE_TYPE_VCAL = 112;
	public static final int MESSAGE_TYPE_LOCATION = 113;
	public static final int MESSAGE_TYPE_VIDEO_CALL = 116;
	public static final int MESSAGE_TYPE_HQ_DATA_CALL = 117;
	
	/**
	 * Send-type codes; 108 is also the value of MESSAGE_TYPE_VOICE_BROADCAST.
	 * splitBroadcastMessage splits only when the send type is one of these broadcast kinds and
	 * matches the message type.
	 */
	public static final int MESSAGE_SEND_TYPE_MMS_BROADCAST = 106;
	public static final int MESSAGE_SEND_TYPE_VOICE_BROADCAST = 108;
	public static final int MESSAGE_SEND_TYPE_MMS_GROUP = 107;
	public static final int MESSAGE_SEND_TYPE_SMS_BROADCAST = 109;
	
	
	/**
	 * isIncomingDirection, getContactName and getContactNumber group these subtypes into incoming
	 * and outgoing sets, and the groups are not identical across those methods.
	 */
	public static final int MESSAGE_SUBTYPE_SEND = 200; // Used for SMS, MMS, voice text, message
	public static final int MESSAGE_SUBTYPE_RECEIVED = 201; // Used for SMS, MMS, voice text, message
	public static final int MESSAGE_SUBTYPE_DRAFT = 202; // Used for SMS, MMS
	public static final int MESSAGE_SUBTYPE_SEND_IN_PROGRESS = 203; // Used for SMS, MMS
	
	public static final int MESSAGE_SUBTYPE_CALL_MISSED = 204; // Used for call log
	public static final int MESSAGE_SUBTYPE_CALL_COMPLETED = 205; // Used for call log
	public static final int MESSAGE_SUBTYPE_CALL_UNCOMPLETED = 206; // Used for call log
	public static final int MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS = 207; // Used for call log
	public static final int MESSAGE_SUBTYPE_CALL_REJECTED = 208; // Used for call log	
	public static final int MESSAGE_SUBTYPE_SYSTEM = 209; // Used for call log, Dropped call
	
	public static final String MESSAGE_ADRESS_ME = "Me:";
	
	private static final String STRING_MESSAGE_TYPE_VOICE_MESSAGE = "VOICE_MESSAGE";
	private static final String STRING_MESSAGE_TYPE_SMS = "SMS";
	private static final String STRING_MESSAGE_TYPE_MMS = "MMS";
	private static final String STRING_MESSAGE_TYPE_CALL_LOG = "CALL_LOG";
	private static final String STRING_MESSAGE_TYPE_VOICE_MAIL = "VOICE_MAIL";
	
	private static final String STRING_MESSAGE_TYPE_VCARD = "VCARD";
	private static final String STRING_MESSAGE_TYPE_VCAL = "VCAL";
	
	private static final String STRING_MESSAGE_TYPE_LOCATION = "LOCATION";
	private static final String STRING_MESSAGE_TYPE_UNKNOWN = "UNKNOWN";
	private static final String STRING_MESSAGE_TYPE_VIDEO_CALL = "VIDEO_CALL";
	private static final String STRING_MESSAGE_TYPE_HQ_DATA_CALL = "HQ_DATA_CALL";
	
	/**
	 * Layout of the participants lookup string: pairs are separated by comma-space, and number and
	 * lookup within a pair by one space, e.g. "+15550000001 7, +15550000002 9".
	 */
	public static final String PHONE_LOOKUP_DELIM = " ";
	public static final String PHONE_LOOKUP_PAIR_DELIM = ", ";

	/**
	 * Leaves every field at its declared default: nativeId -1, send and deposit types -1, empty
	 * text and subject, and modified null.
	 */
	public IUMessage()
	{
	}

	/**
	 * Reads one row of the local messages table. The id column may be named _id or message_id;
	 * every other column is required, and getColumnIndexOrThrow raises IllegalArgumentException
	 * when one is missing. Values go through the setters, so the sender is normalized, the
	 * recipients Vector is filled, and the send and deposit types take effect because they still
	 * hold -1. syncstatus is ORed into the initial mask of 0.
	 */
	public IUMessage(final Cursor cursor) throws IllegalArgumentException, UInboxException
	{
		int id_column = cursor.getColumnIndex("_id");
		if (id_column == -1)
		{
			id_column = cursor.getColumnIndex("message_id");
		}
		if (id_column == -1)
		{
			throw new UInboxException("column '_id' or 'message_id' does not exist");
		}		
		setId(cursor.getLong(id_column));
		setThreadId(cursor.getLong(cursor.getColumnIndexOrThrow("thread_id")));
		setNativeId(cursor.getLong(cursor.getColumnIndexOrThrow("native_id")));
		setBackendId(cursor.getString(cursor.getColumnIndexOrThrow("backend_id_prefix")), cursor.getLong(cursor.getColumnIndexOrThrow("backend_id_index")));
		setSender(cursor.getString(cursor.getColumnIndexOrThrow("sender")));
		setRecipients(cursor.getString(cursor.getColumnIndexOrThrow("recipients")));
		setParticipantsNumberLookupsPair(cursor.getString(cursor.getColumnIndexOrThrow("participants_lookups")));
		setMessageSendType(cursor.getInt(cursor.getColumnIndexOrThrow("message_send_type")));
		setMessageDepositType(cursor.getInt(cursor.getColumnIndexOrThrow("message_deposit_type")));
		setSubType(cursor.getInt(cursor.getColumnIndexOrThrow("subtype")));
		setMessageStatus(cursor.getInt(cursor.getColumnIndexOrThrow("messagestatus")));
		setSyncFlags(cursor.getInt(cursor.getColumnIndexOrThrow("syncstatus")));
		// Booleans are stored as integers, and only 1 counts as true, here and for is_segment and
		// spam below.
		setFavourite(cursor.getInt(cursor.getColumnIndexOrThrow("favourite")) == 1);
		setText(cursor.getString(cursor.getColumnIndexOrThrow("text")));
		// setModified(long) drops the sub-second part of the stored value.
		setModified(cursor.getLong(cursor.getColumnIndexOrThrow("modified")));
		setErrorType(cursor.getInt(cursor.getColumnIndexOrThrow("errortype")));
		setRelatedId(cursor.getLong(cursor.getColumnIndexOrThrow("related_msg_id")));
		setAttachmentCount(cursor.getInt(cursor.getColumnIndexOrThrow("attchmentcount")));
		setSubject(cursor.getString(cursor.getColumnIndexOrThrow("subject")));
		setIsSegmented(cursor.getInt(cursor.getColumnIndexOrThrow("is_segment")) == 1);
		setSpam(cursor.getInt(cursor.getColumnIndexOrThrow("spam"))==1?true:false);
		// The column can only raise the system-deleted flag; a value of 0 leaves it at its default
		// false.
		if (cursor.getInt(cursor.getColumnIndexOrThrow("system_deleted")) == 1)
		{
		    setSystemDeleted();
        }
	}
	
	/**
	 * Builds a message from the native-store row returned by the subclass's getNativeMessage. When
	 * there is no cursor or no row, the object keeps its defaults. A found row is treated as new
	 * to this inbox: no backend id, not favourite, UNREAD, all sync flags cleared, and then the
	 * subclass copies its type-specific columns. The cursor is closed on every path.
	 */
	public IUMessage(final long nativeMessageId)
	{
		Cursor cursor = null;

		try
		{
			cursor = getNativeMessage(nativeMessageId);
			if (cursor == null)
			{
				return;
			}

			if (cursor.moveToFirst())
			{
				setNativeId(nativeMessageId);
				setBackendId(null, -1);
				
				setFavourite(false);
	
				setMessageStatus(Status.UNREAD);
				clearSyncFlags(SyncFlags.ALL);
				populateAdditionalColumnsForType(cursor);
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	
	
	/**
	 * Builds a message known only by its backend id, which MessageUtils.splitBackendID divides
	 * into prefix and numeric index. The index must parse as a long, or NumberFormatException
	 * propagates. When the split returns null, nothing is set.
	 */
	public IUMessage(final String backendId)
	{
		String[] splitMessageBackendID = MessageUtils.splitBackendID(backendId);
		if (splitMessageBackendID != null)
		{
            String messageBackendIDIndex = splitMessageBackendID[1];
            String backendIDPrefix = splitMessageBackendID[0];
            long messageBackendIDIndexLong = Long.parseLong(messageBackendIDIndex);
            setBackendId(backendIDPrefix, messageBackendIDIndexLong);
            setFavourite(false);
            setMessageStatus(Status.UNREAD);
            clearSyncFlags(SyncFlags.ALL);
		}
	}
	
	/**
	 * Returns a fresh instance of the concrete type; splitBroadcastMessage reaches it through
	 * initiateNewMessage(String) once per recipient.
	 */
	protected abstract IUMessage initiateNewMessage();
	
	public boolean isSystemDeleted()
	{
	    return mSystemDeleted;   
	}
	
	public void setSystemDeleted()
	{
	    mSystemDeleted = true;
	}
	
    /**
     * Per-recipient hook used by splitBroadcastMessage; the base ignores the recipient and returns
     * a plain new instance.
     */
    protected IUMessage initiateNewMessage(String recipient)
    {
        return initiateNewMessage();
    }

	/**
	 * splitBroadcastMessage fills the returned array by index, so it needs at least
	 * recipients.length slots.
	 */
	protected abstract IUMessage[] initateUMessageArray(final String[] recipients);
	
	/**
	 * May return null, and the native-id constructor then leaves the message empty; only the first
	 * row is read.
	 */
	protected abstract Cursor getNativeMessage(long nativeMessageId);
	
	/**
	 * Called once from the native-id constructor, with the cursor on its first row, after the
	 * common fields have been reset.
	 */
	protected abstract void populateAdditionalColumnsForType(Cursor cursor);
	
	/**
	 * Copy values specific to each message type
	 * @param newUMessage the new message that we want to fill with the original message values
	 */
	protected abstract void copyAdditionalMemberVariables(IUMessage newUMessage);
	
	/**
	 * One of the MESSAGE_TYPE codes, written to KEY_MESSAGE_TYPE and used to choose type labels
	 * and the broadcast split rules.
	 */
	public abstract int getMessageType();
	
	public void setIntent(Intent _intent){
		mIntent = _intent;
	}
	
	public Intent getIntent(){
		return mIntent;
	}

	/**
	 * Maps the fields to a messages-table row. The id is left out while it is 0 or negative, so an
	 * unsaved message is inserted without an explicit id. Every other column is always written,
	 * including the values of hooks such as call duration, location name and the aggregation id
	 * and counter. modified must be set, or getTime throws.
	 */
	public ContentValues toContentValues()
	{
		final ContentValues result = new ContentValues();
		
		if (getId() > 0)
		{
			result.put(MessagesTable.KEY_ID, getId());
		}
		result.put(MessagesTable.KEY_NATIVE_ID, getNativeId());
		result.put(MessagesTable.KEY_THREAD_ID, getThreadId());
		result.put(MessagesTable.KEY_BACKEND_ID_PREFIX, getBackendIDPrefix());
		result.put(MessagesTable.KEY_BACKEND_ID_INDEX, getBackendIDIndex());
		result.put(MessagesTable.KEY_SENDER, getSender());
		result.put(MessagesTable.KEY_SENDERNAME, getSenderName());
		result.put(MessagesTable.KEY_RECIPIENTS, getRecipients());
		result.put(MessagesTable.KEY_PARTICIPANTS_LOOKUPS, getParticipantsNumberLookupsPair());
		result.put(MessagesTable.KEY_MESSAGE_STATUS, getMessageStatus());
		result.put(MessagesTable.KEY_MESSAGE_TYPE, getMessageType());
		result.put(MessagesTable.KEY_MESSAGE_SEND_TYPE, getMessageSendType());
		result.put(MessagesTable.KEY_MESSAGE_DEPOSIT_TYPE, getMessageDepositType());
		result.put(MessagesTable.KEY_SUB_TYPE, getSubType());
		result.put(MessagesTable.KEY_SYNC_STATUS, getSyncFlags());
		result.put(MessagesTable.KEY_FAVOURITE, isFavourite());
		result.put(MessagesTable.KEY_TEXT, getText());
		// KEY_REPLY_TO_ALL comes from the global "group" setting, not from anything stored on this
		// message.
		result.put(MessagesTable.KEY_REPLY_TO_ALL, isGroupMode());
		result.put(MessagesTable.KEY_ATTACHMENT_COUNT, getAttachmentCount());
		result.put(MessagesTable.KEY_CALL_DURATION, getCallDuration());
		result.put(MessagesTable.KEY_LOCATION_NAME, getLocationName());
		result.put(MessagesTable.KEY_MODIFIED, getModified().getTime());
		result.put(MessagesTable.KEY_ERROR_TYPE, getErrorType());
		result.put(MessagesTable.KEY_RELATED_MSG_ID, getRelatedId());
		result.put(MessagesTable.KEY_UPDATED_LAST_SYNC, updatedLastSync ? 1 : 0);
		result.put(MessagesTable.KEY_AGGREGATION_ID, getAggregationId());
		result.put(MessagesTable.KEY_AGGREGATION_COUNTER, getAggregationCounter());
		result.put(MessagesTable.KEY_SUBJECT, getSubject());
		result.put(MessagesTable.KEY_IS_SEGMENT, (isSegmented)?1:0);
		return result;
	}
	
	/**
	 * Set the subtype and recipients accordingly.
	 * For sent messages and drafts the sender is always "Me:"
	 */
	protected void setSMSMMSSubTypeAndRecipients(final boolean received, final boolean draft, final String address)
	{
		// An outgoing message becomes a draft when draft is true or when the address is null or
		// blank. For example, received=false, draft=false and address "  " give
		// MESSAGE_SUBTYPE_DRAFT with recipients "  ". The address itself is stored untrimmed.
		boolean validAddress = address != null && address.trim().length() > 0;
		if (received)
		{
			setSender(address);
			setRecipients(MESSAGE_ADRESS_ME);
			
			setSubType(IUMessage.MESSAGE_SUBTYPE_RECEIVED);
		}
		else
		{
			final int subType = validAddress && !draft ? IUMessage.MESSAGE_SUBTYPE_SEND : IUMessage.MESSAGE_SUBTYPE_DRAFT;
			setSubType(subType);
			setSender(MESSAGE_ADRESS_ME);
			setRecipients(address);
		}
	}
	
	/**
	 * Non-draft form: an outgoing message with a non-blank address gets MESSAGE_SUBTYPE_SEND.
	 */
	public void setSMSMMSSubTypeAndRecipients(final boolean received, final String address)
	{
		setSMSMMSSubTypeAndRecipients(received, false, address);
	}
	
	/**
	 * The subtype is only SEND or RECEIVED, never a draft. Recipients default to "Me:" only when
	 * the list is null or empty; otherwise each non-empty entry passes through
	 * ContactUtils.extractAddresFromEmailFormat and the results are comma-joined. If every entry
	 * is null or empty, the result is "" rather than "Me:".
	 */
	public void setAddresses(final boolean received, final String sender, final ArrayList<String> recipients)
	{
		final int subType = received ? IUMessage.MESSAGE_SUBTYPE_RECEIVED : IUMessage.MESSAGE_SUBTYPE_SEND;
		setSubType(subType);
		
		setSender(sender);
		
		StringBuilder recipientsStringBuf = new StringBuilder(MESSAGE_ADRESS_ME);
		
		if (recipients != null && recipients.size() > 0)
		{
			recipientsStringBuf = new StringBuilder();
			for (String recipient : recipients)
			{
				if (recipient != null && recipient.length() > 0)
				{
				    recipientsStringBuf.append(",").append(ContactUtils.extractAddresFromEmailFormat(recipient));
				}
			}
		}
		
		// Each kept entry is preceded by a comma, so the first one is removed here; the "Me:"
		// default has no leading comma and is left unchanged.
		if (recipientsStringBuf.toString().startsWith(","))
		{
		    recipientsStringBuf = new StringBuilder(recipientsStringBuf.substring(1));
		}
		
		setRecipients(recipientsStringBuf.toString());
	}

	// Getters
	public long getId()
	{
		return id;
	}
	
	public long getNativeId()
	{
		return nativeId;
	}
	
	public String getBackendIDPrefix()
	{
		return backendIDPrefix;
	}
	
	public long getBackendIDIndex()
	{
		return backendIDIndex;
	}
	
	/**
	 * Joins prefix and index, e.g. "abc" and 42 give "abc42". Returns null for a null prefix or an
	 * index of 0 or below, so the default -1 counts as absent.
	 */
	public String getBackendID()
	{
		return (backendIDPrefix != null && backendIDIndex > 0) ? backendIDPrefix + backendIDIndex : null;
	}
	
	/**
	 * Unlike getBackendID, this rejects only an index of 0, so with a prefix set and the default
	 * index the result is {prefix, "-1"}.
	 */
	public String[] getSplitBackendID()
	{
		return (backendIDPrefix != null && backendIDIndex != 0) ? new String[]{backendIDPrefix, String.valueOf(backendIDIndex)} : null;
	}

	public String getSender()
	{
		return sender;
	}

	public String getSenderName()
	{
		return senderName;
	}
	
	/**
	 * Resolves a display name for the sender through the shared ContactResolver instead of reading
	 * senderName.
	 */
	public String getSenderNameForFreetext()
	{
		final ContactResolver contactResolver = ContactResolver.getInstance();
		return contactResolver.getSenderName(sender);
	}

	public String getRecipients()
	{
		return strRecipients;
	}
	
	/**
	 * Splits on commas without trimming, and replaces any entry starting with "Me:" by the device
	 * number from PlatformUtils. Returns null when strRecipients is null. Example:
	 * "Me:,+15550000001" becomes {own number, "+15550000001"}.
	 */
	public String[] getRecipientsAsArray()
	{
		
		String[] retVal =  strRecipients != null?strRecipients.split(","):null;
		
		if(retVal != null){
			for(int index = 0; index < retVal.length; index++){
				if(retVal[index]!= null && retVal[index].startsWith(MESSAGE_ADRESS_ME)){
					retVal[index] = PlatformUtils.getMyPhoneNumber();
				}
			}
		}
		
		return retVal;
		
	}

	public String getParticipantsNumberLookupsPair()
	{
		return strParticipantsNumberLookupsPair;
	}
	
	/**
	 * The Vector from Utils.getSplittedItemList serves only as a non-null test; the returned array
	 * comes from splitting sender directly, with "Me:" entries replaced by the device number as in
	 * getRecipientsAsArray.
	 */
	public String[] getSendersAsArray()
	{
		
		Vector<String> sendersArray = Utils.getSplittedItemList(sender, ",");
		
		String[] retVal =  sendersArray != null?sender.split(","):null;
		
		if(retVal != null){
			for(int index = 0; index < retVal.length; index++){
				if(retVal[index]!= null && retVal[index].startsWith(MESSAGE_ADRESS_ME)){
					retVal[index] = PlatformUtils.getMyPhoneNumber();
				}
			}
		}
		
		return retVal;
		
	}
	
	
	/**
	 * A recipients string of only whitespace counts as having no recipients.
	 */
	public boolean hasReceipients()
	{
		return strRecipients != null && strRecipients.trim().length() > 0;
	}
	
	public String getRecipientNames(String delimiter,String noRecipientsReplacement)
	{
		final ContactResolver contactResolver = ContactResolver.getInstance();
		return contactResolver.getRecipientNames(this,delimiter,noRecipientsReplacement);
	}
	
	public int getMessageSendType()
	{
		return messageSendType;
	}
	
	public int getMessageDepositType()
	{
		return messageDepositType;
	}

	public int getSubType()
	{
		return subType;
	}

	public int getMessageStatus()
	{
		return mMessageStatus;
	}

	public boolean isSpam()
	{
		return spam;
	}

	public int getSyncFlags()
	{
		return mSyncFlags;
	}
	
	/**
	 * True only when every bit of flag is set. With mask 0x2, isSyncFlagSet(0x3) is false, and
	 * isSyncFlagSet(NONE) is always true because x & 0 equals 0.
	 */
	public boolean isSyncFlagSet(final int flag)
	{
		return (mSyncFlags & flag) == flag;
	}

	public boolean isFavourite()
	{
		return favourite;
	}
	
	public boolean wasFavoriteStateUpdated()
	{
		return favoriteStateUpdated;
	}

	public boolean isDeleted()
	{
		return mMessageStatus == Status.DELETED;
	}

	public String getText()
	{
		return text;
	}

	public boolean wasTextUpdated()
	{
		return textUpdated;
	}

	public Date getModified()
	{
		return modified;
	}

	/**
	 * Throws NullPointerException while modified is still unset.
	 */
	public long getModifiedTime()
	{
		return modified.getTime();
	}

	// Setters
	public void setId(final long id)
	{
		this.id = id;
	}
	
	public void setNativeId(final long nativeId)
	{
		this.nativeId = nativeId;
	}
	
	public void setBackendId(final String backendIDPrefix, final long backendIDIndex)
	{
		this.backendIDPrefix = backendIDPrefix;
		this.backendIDIndex = backendIDIndex;
	}

	public void setSender(final JSONObject jsonObject)
	{
		setSender(jsonObject, JSON_DEFAULT_SENDER_FIELD);
	}

	/**
	 * Uses optString with the "-1" fallback, so a missing key gives the sender "-1"; the
	 * JSONObject itself must not be null.
	 */
	public void setSender(final JSONObject jsonObject, final String jsonKey)
	{
		setSender(jsonObject.optString(jsonKey, JSON_DEFAULT_SENDER_VALUE));
	}
	
	/**
	 * Lowercases only strings containing "@", so phone numbers and other ids keep their case; a
	 * null argument throws NullPointerException.
	 */
	private String toLowerCaseIfEmailAddr(String str)
	{
		String result;
		if (str.contains("@"))
		{
			result = str.toLowerCase(); 
		}
		else
		{
			result = str;
		}
		return result;
	}

	/**
	 * For email-format addresses, an email address is extracted from an address in the form of Display Name <user@domain>
	 */
	public void setSender(final String sender)
	{
		String senderAddr = toLowerCaseIfEmailAddr(sender);
		this.sender = ContactUtils.extractAddresFromEmailFormat(senderAddr);
	}

	public void setSenderName(final String senderName)
	{
		this.senderName = senderName;
	}
	
	/**
	 * Collects the arrays under each key in turn, reduces each entry with
	 * extractAddresFromEmailFormat and comma-joins them; keys that are missing or do not hold
	 * arrays are skipped. If nothing is collected, the current recipients are left unchanged.
	 * JSONException can come from getString on an entry.
	 */
	public void setRecipients(final JSONObject jsonObject, final String... jsonKeys) throws JSONException
	{
		final StringBuilder builder = new StringBuilder();

		for (String jsonKey : jsonKeys)
		{
			JSONArray toJArray = jsonObject.optJSONArray(jsonKey);
			if (toJArray != null)
			{
				int numRecipients = toJArray.length();
				for (int position = 0; position < numRecipients; position++)
				{
					String nextRecipient = toJArray.getString(position);
					nextRecipient = ContactUtils.extractAddresFromEmailFormat(nextRecipient);
					builder.append(nextRecipient).append(",");
				}
			}
		}

		if (builder.length() > 0)
		{
			// Removes the comma added after the last entry, e.g. "a,b," becomes "a,b".
			setRecipients(builder.substring(0, builder.length() - 1));
		}
	}

	public void setRecipients(final JSONObject jsonObject) throws JSONException
	{
		setRecipients(jsonObject, JSON_DEFAULT_RECCIPIENTS_FIELD, JSON_RECCIPIENTS_FIELD_CC, JSON_RECCIPIENTS_FIELD_BCC);
	}

	/**
	 * Keeps the string and its split Vector together; every change of recipients in this class
	 * goes through here.
	 */
	public void setRecipients(final String recipients)
	{
		this.strRecipients = recipients;
		this.recipients = Utils.getSplittedItemList(recipients, ",");
	}
	
	public void setParticipantsNumberLookupsPair(final String participantsNumberLookupsPair)
	{
		this.strParticipantsNumberLookupsPair = participantsNumberLookupsPair;
	}

	/**
	 * Stores a single pair: the address normalized by ContactUtils.convertNumberToE164, then a
	 * space and the lookup when the lookup is non-empty. Otherwise only the normalized number is
	 * stored, and the lookup parsers skip such a one-part entry.
	 */
	public void setParticipantsNumberLookupsPair(final String address, final String clookup)
	{	
		StringBuilder buf = new StringBuilder().append(ContactUtils.convertNumberToE164(address));
		if (!TextUtils.isEmpty(clookup)) 
		{
			buf.append(" "); 
			buf.append(clookup);
		}
		
		this.strParticipantsNumberLookupsPair = buf.toString() ;
	}

	/**
	 * For a multi-recipient message, scans the pairs for an exact match on the number part, so the
	 * caller must pass the same normalized form that was stored. For a single recipient the number
	 * is not compared and the first lookup in the string is returned. Example: "+15550000001 7,
	 * +15550000002 9" with number "+15550000002" returns "9".
	 */
	public String getParticipantLookupByAddress(String number)
	{
		String result = null;
		if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(strParticipantsNumberLookupsPair)) 
		{
			if (isMultiRecipients())  
			{			
				String[] pairs = strParticipantsNumberLookupsPair.split(IUMessage.PHONE_LOOKUP_PAIR_DELIM);
				String[] nextData;

	            for (String pair : pairs)
	            {
	                nextData = pair.split(IUMessage.PHONE_LOOKUP_DELIM);
	                if (nextData != null && nextData.length >= 2) 
	                {
	                	if (number.equals(nextData[0]))
	                	{
	                		return nextData[1];
	                	}
	                }
	            }
	        }
			else
			{
				result = getOneContactLookup(strParticipantsNumberLookupsPair); 
			}
		}
		return result;
	}
	
	/**
	 * Static exact-match variant that also treats the literal "Private Number" as having no data;
	 * phone must be non-null once pairs are present.
	 */
	public static String getParticipantLookupByPhone(String participantsLookups, String phone)
	{
		String result = null;
		if (!TextUtils.isEmpty(participantsLookups) && !participantsLookups.equals("Private Number"))
		{
			String[] pairs = participantsLookups.split(IUMessage.PHONE_LOOKUP_PAIR_DELIM);
	        String[] nextData;
	
	        for (String pair : pairs)
	        {
	            nextData = pair.split(IUMessage.PHONE_LOOKUP_DELIM);
	            if (nextData != null && nextData.length >= 2)
	            {
	                if (phone.equals(nextData[0]))
	                {
	                    return nextData[1];
	                }
	            }
	        }
		}
		return result;
	}
	
	public void setMessageSendType(final int messageSendType)
	{
		setMessageSendType(messageSendType, false);
	}
	
	/**
	 * Writes only while the current value is -1, unless forcechange is true. For example, after
	 * the cursor constructor has set 101, a plain setMessageSendType(102) is ignored.
	 */
	public void setMessageSendType(final int messageSendType,final boolean forcechange)
	{
		if (this.messageSendType == -1 || forcechange)
		{
			this.messageSendType = messageSendType;
		}
	}
	
	/**
	 * Only the first assignment after the -1 default takes effect, and there is no forcing
	 * variant.
	 */
	public void setMessageDepositType(final int messageDepositType)
	{
		if (this.messageDepositType == -1)
		{
			this.messageDepositType = messageDepositType;
		}
	}

	public void setSubType(final int subType)
	{
		this.subType = subType;
	}

	/**
	 * Leaving HIDDEN while no thread is assigned (threadId 0) makes MBox.updateThreads attach the
	 * message to a thread. The call runs while the status still reads HIDDEN, and a failure there
	 * is only logged. The new status is then stored unless the current one is DELETED, which is
	 * final, so even un-deleting is ignored.
	 */
	public void setMessageStatus(final int messageStatus)
	{
		if(mMessageStatus == IUMessage.Status.HIDDEN && messageStatus != IUMessage.Status.HIDDEN && getThreadId() == 0){
			try {
				MBox.getInstance().updateThreads(this, false, false);
			} catch (UInboxException e) {
				Log.e(TAG, "setMessageStatus (assign new thread when the status of the single message was changed from HIDDEN)", e);
			}
		}
		if (this.mMessageStatus != Status.DELETED)
		{
			this.mMessageStatus = messageStatus;
		}
	}

	public void setSpam(final boolean spam)
	{
		this.spam = spam;
	}

	/**
	 * ORs bits in and never clears any; to replace the mask, call clearSyncFlags(SyncFlags.ALL)
	 * first.
	 */
	public void setSyncFlags(final int syncFlags)
	{
		mSyncFlags |= syncFlags;
	}

	/**
	 * Example: a mask of 0x16 cleared with 0x4 gives 0x12; ALL (-1) clears every bit.
	 */
	public void clearSyncFlags(final int syncFlags)
	{
		mSyncFlags &= ~syncFlags;
	}
	
	/**
	 * Marks the favourite state as changed even when the value is the same, whereas
	 * updateFavourite below marks it only on an actual change.
	 */
	public void setFavourite(final boolean favourite)
	{
		this.favourite = favourite;
		this.favoriteStateUpdated=true;
	}
	
	public void resetFavoriteStateUpdated()
	{
		this.favoriteStateUpdated=false;
	}
	
    public void updateFavourite (final boolean favourite)
    {
        if (this.favourite != favourite)
        {
            this.favourite = favourite;
            this.favoriteStateUpdated = true;
        }
    }

	/**
	 * Always flags the text as updated, even when the same text is set again; null is accepted.
	 */
	public void setText(final String text)
	{
		this.text = text;
		this.textUpdated = true;
	}
	
	public void setSubject(final String subject){
		this.subject = subject;
	}
	/**
	 * A missing key gives an empty text, not null.
	 */
	public void setText(final JSONObject jsonObject, final String key)
	{
		setText(jsonObject.optString(key, ""));
	}

	/**
	 * Integer division drops the milliseconds, e.g. 12345 becomes 12000; negative values round
	 * toward zero, so -1500 becomes -1000.
	 */
	public void setModified(final long dateInMilis)
	{
		long roundedMillis = (dateInMilis/1000L)*1000L; // sub-second part is discarded
		this.modified = new Date(roundedMillis);
	}

	/**
	 * Stores a clone, so later changes to the caller's Date do not reach this message; a null
	 * argument throws.
	 */
	public void setModified(Date modifiedDate){
		this.modified = (Date)modifiedDate.clone();
	}
	
	/**
	 * Any comma in the raw recipients string makes the message multi-recipient, even when the
	 * parts are duplicates or empty.
	 */
	public boolean isMultiRecipients()
	{
		return getRecipients() != null && getRecipients().indexOf(",") != -1;
	}
	
	/**
	 * Returns an empty string unless the application is debuggable, so log lines built from
	 * messages carry no message content in non-debuggable builds. The backend id is printed as
	 * prefix and index side by side even when absent, e.g. "null-1".
	 */
	@Override
	public String toString()
	{
		if (!EncoreApplication.isDebuggable())
		{
			return "";
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String modif = "null";
		if (this.modified != null)
			modif = dateFormat.format(this.modified);
		
		StringBuilder builder = new StringBuilder();
		builder.append("IUMessage [");
		
		builder.append(" Msg-type:").append(getMessageTypeString());
		
		builder.append(" Enc-id:").append(getId());
		builder.append(" Native-id:").append(getNativeId());
		builder.append(" Backend-id:").append(getBackendIDPrefix()).append(getBackendIDIndex());
		builder.append(" From:").append(getSenderName()).append("/").append(getSender());
		builder.append(" To:").append(getRecipients());
		
		builder.append(" Phone-Lookup : ").append(strParticipantsNumberLookupsPair);
		
		builder.append(" Text:").append(getText());
		builder.append(" Msg-type:").append(getMessageTypeString());
		
		builder.append(" Subtype:").append(getSubType());
		builder.append(" Send-type:").append(getMessageSendType());
		builder.append(" Deposit-type:").append(getMessageDepositType());
		builder.append(" SyncStatus:").append(getSyncFlags());
		builder.append(" Status:").append(getMessageStatus());
		
		builder.append(isFavourite()? "Fav" : "");
		
		builder.append(" Modified:").append(modif);
		
		builder.append(" AttachmentCount:").append(getAttachmentCount());
		
		builder.append("]");
		
		return builder.toString();
	}
	
	/**
	 * Hyphenated labels for a subset of types only; every other type, including VCARD and
	 * VIDEO_CALL, becomes "UNKNOWN". getMessageTypeString is the fuller mapping.
	 */
	public static String getMessageStringType(int messageType){
		switch(messageType){
		case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
			return "VOICE-MESSAGE";
		case IUMessage.MESSAGE_TYPE_SMS:
			return "SMS";
		case IUMessage.MESSAGE_TYPE_MMS:
			return "MMS";
		case IUMessage.MESSAGE_TYPE_CALL_LOG:
			return "CALL-LOG";
		case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
			return "VOICE-TEXT";
		case IUMessage.MESSAGE_TYPE_LOCATION:
			return "LOCATION";
		default:
			return "UNKNOWN";
		}
	}

	public int getAttachmentCount()
	{
		return attachmentCount;
	}

	public void setAttachmentCount(final int attachmentCount)
	{
		this.attachmentCount = attachmentCount;
	}
	
	
	/**
	 * The base reports zero; toContentValues writes whatever this method returns into
	 * KEY_CALL_DURATION.
	 */
	public long getCallDuration()
	{
		return 0;
	}
	
	public int getErrorType()
	{
		return errorType;
	}
	
	public long getRelatedId()
	{
		return relatedId;
	}
	
	/**
	 * @return true if group messaging (replyToAll mode) is enabled in the settings
	 */
	public boolean isGroupMode()
	{
		// Reads the "group" setting, defaulting to true when absent, and logs the value on each
		// call. Nothing about this message affects the result, so every message reports the same
		// value.
		boolean isGroup = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("group", true);
		
		Log.i(TAG, "GROUP "+ isGroup);
		return isGroup;
	}
		
	public boolean isForceBroadcast()
	{
		return forceBroadcast;
	}
    
    public void setToForceBroadcast(final boolean forceBroadcast)
    {
        this.forceBroadcast = forceBroadcast;
    }
    
    public void setErrorType(int type)
    {
    	this.errorType = type;
    }
    
    public void setRelatedId(long id)
    {
    	this.relatedId = id;
    }
	
	// Constants
	public static final int MESSAGE_NATIVE_TYPE_FAILED = 4;
	/**
	 * NOT_SENT_YET is the error value written by the send-in-progress transition below.
	 */
	public static final int MESSAGE_ERROR_NOT_SENT_YET = -1; 	
	public static final int MESSAGE_ERROR_NO_ERROR = 0;
	public static final int MESSAGE_ERROR_SEND_FAILED = 1;
	public static final int MESSAGE_ERROR_PARTIAL_SEND_FAILED = 2;
	public static final int MESSAGE_ERROR_DOWNLOAD_FAILED = 3;
	public static final int MESSAGE_ERROR_SENDING_IN_PROGRESS = -2;

	/**
	 * Incoming covers received messages and the missed, rejected and retrieve-in-progress
	 * subtypes. Outgoing is decided separately by ContactUtils, so the two methods are not
	 * necessarily complements.
	 */
	public boolean isIncomingDirection()
	{
		return subType == IUMessage.MESSAGE_SUBTYPE_RECEIVED
				|| subType == IUMessage.MESSAGE_SUBTYPE_CALL_MISSED || subType == IUMessage.MESSAGE_SUBTYPE_CALL_REJECTED
				|| subType == IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS;
	}
    
	public boolean isOutgoingDirection()
	{
	    return ContactUtils.isOutGoingDirection(subType);
	}

    /**
     * Clears both dirty markers after the row has been written, so favourite and text changes made
     * afterwards are tracked anew.
     */
    public void messageUpdatedInDatabase()
    {
    	favoriteStateUpdated=false;
        textUpdated=false;
    }

    public abstract boolean isCall();	

    /**
     * For incoming subtypes, returns senderName, or the raw sender when senderName is null. For
     * outgoing messages and completed or uncompleted calls, returns a "NAMEOF(...)" marker around
     * the first recipient rather than a resolved name. Rejected calls, system entries and any
     * other subtype give "".
     */
    public String getContactName()
    {
	    String result = "";

	    switch (subType)
	    {
	        case MESSAGE_SUBTYPE_RECEIVED:
	        case MESSAGE_SUBTYPE_CALL_MISSED:
	        case MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS:
	            if (senderName != null)
	            {
	                result = senderName;
	            }
	            else
	            {
	                result = sender;
	            }

	            break;
	        case MESSAGE_SUBTYPE_SEND:
	        case MESSAGE_SUBTYPE_DRAFT:
	        case MESSAGE_SUBTYPE_SEND_IN_PROGRESS:
	        case MESSAGE_SUBTYPE_CALL_COMPLETED:
	        case MESSAGE_SUBTYPE_CALL_UNCOMPLETED:
	            if (recipients != null && recipients.size() > 0)
	            {
	                result = "NAMEOF("+ recipients.get(0) + ")";
	            }

	            break;
	    }

    	return result;
    }
    
    /**
     * Uses the same subtype grouping as getContactName: the sender for incoming, the first
     * recipient for outgoing, and "" for other subtypes or when there are no recipients.
     */
    public String getContactNumber()
    {
	    String result = "";
	    
	    switch (subType)
	    {
	        case MESSAGE_SUBTYPE_RECEIVED:
	        case MESSAGE_SUBTYPE_CALL_MISSED:
	        case MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS:
	            result = sender;
	
	            break;
	        case MESSAGE_SUBTYPE_SEND:
	        case MESSAGE_SUBTYPE_DRAFT:
	        case MESSAGE_SUBTYPE_SEND_IN_PROGRESS:
	        case MESSAGE_SUBTYPE_CALL_COMPLETED:
	        case MESSAGE_SUBTYPE_CALL_UNCOMPLETED:
	            if (recipients != null && recipients.size() > 0)
	            {
	                result = recipients.get(0);
	                if (result == null) result = "";
	            }

	            break;
        }

	    return result;
    }
    
	public long getThreadId()
	{
		return threadId;
	}
	
	public void setThreadId(final long threadId)
	{
		this.threadId = threadId;
	}
    
    public String getLocationName(){
    	return "";
    }
    
    /**
     * Defaults to the message id, with a counter of 0; setAggregationId and setAggregationCounter
     * below ignore their arguments in this class.
     */
    public long getAggregationId()
    {
        return id;
    }

    public int getAggregationCounter()
    {
        return 0;
    }

    public void initiateSendAndDepositType(){}

	/**
	 * Changes memory first and then writes only the subtype and error-type columns to the row with
	 * this id, so both copies show send-in-progress.
	 */
	public void updateDBAndInnerStateToSendInProgress() 
    {
    	//first we change the inner state and then we insert it the the DB
    	changeInnerStateToSendInProgress();
    	
    	ContentValues newData = new ContentValues();
    	fillWithSendInProgressValues(newData);
    	
        MBox.getInstance().updateMessage(this.id, newData);
    }
    
    /**
     * Must write the same values that changeInnerStateToSendInProgress sets, so that memory and
     * the database agree; an override of one needs the matching change in the other.
     */
    protected void fillWithSendInProgressValues(ContentValues cv)
    {
    	cv.put(MessagesTable.KEY_SUB_TYPE, IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS);
    	cv.put(MessagesTable.KEY_ERROR_TYPE, IUMessage.MESSAGE_ERROR_NOT_SENT_YET);
    }
    
    //changing the inner state to be send in progress
    protected void changeInnerStateToSendInProgress()
    {
    	setSubType(IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS);
		setErrorType(IUMessage.MESSAGE_ERROR_NOT_SENT_YET);
    }
    
    /**
     * A message that is not a broadcast of its kind comes back unchanged in a one-element array.
     * Voice types need a voice or MMS broadcast send type, MMS and location need MMS broadcast,
     * and SMS needs SMS or MMS broadcast; other types always split. Otherwise one stored message
     * is created per unique recipient, the original is marked deleted and its attachments removed,
     * and an inbox-updated action goes to BusinessLogicReceiver. Returned entries are re-read from
     * MBox, so they reflect what was stored.
     */
    public IUMessage[] splitBroadcastMessage() throws UInboxException
    {
    	Log.i(TAG, "splitBroadcastMessage id="+id);
    	final int broadcastMessageType = getMessageType();
    	final int broadcastMessageSendType = getMessageSendType(); 
    	final boolean isInvalidVoiceMessage = (broadcastMessageType == MESSAGE_TYPE_VOICE_TEXT || broadcastMessageType == MESSAGE_TYPE_VOICE_MESSAGE)
	        													&& (broadcastMessageSendType != MESSAGE_SEND_TYPE_VOICE_BROADCAST && broadcastMessageSendType != MESSAGE_SEND_TYPE_MMS_BROADCAST);
    	final boolean isInvalidMMSMessage = (broadcastMessageType == MESSAGE_TYPE_MMS || broadcastMessageType == MESSAGE_TYPE_LOCATION)
    														&& (broadcastMessageSendType != MESSAGE_SEND_TYPE_MMS_BROADCAST);	
    	final boolean isInvalidSMSMessage = broadcastMessageType == MESSAGE_TYPE_SMS
    														&& (broadcastMessageSendType != MESSAGE_SEND_TYPE_SMS_BROADCAST 
    																&& broadcastMessageSendType != MESSAGE_SEND_TYPE_MMS_BROADCAST);
    	
    	IUMessage[] separatedMessages; 
    	if (isInvalidVoiceMessage || isInvalidMMSMessage || isInvalidSMSMessage)
    	{
    		Log.i(TAG, "splitBroadcastSMS() - message is not a broadcast voice-message/SMS/MMS message");
    		separatedMessages = new IUMessage[1];
    		separatedMessages[0] = this;
    	}
    	else
    	{
    		final MBox mBox = MBox.getInstance();
    		
    		final String messageRecipients = getRecipients();
    		Log.i(TAG, "messageRecipients="+messageRecipients);
    		// Duplicates are removed through a HashSet, so the order of the new messages does not
    		// follow the recipients string; "a,b,a" yields two messages in unspecified order.
    		final String[] recipients = getUniqRecepientsList(messageRecipients);
    		separatedMessages = initateUMessageArray(recipients);
    		for (int position = 0 ; position < recipients.length ; ++position)
    		{
    			Log.i(TAG, "initiate new message for recipient="+recipients[position]);
    			final IUMessage currentRecipientMessage = initiateNewMessage(recipients[position]);
    			//adjusts message to relate to a broadcast message
    			
    			//set fields values similar to the original message
    			currentRecipientMessage.setRecipients(recipients[position]);
    			
    			//put participants lookups pairs
    			currentRecipientMessage.setParticipantsNumberLookupsPair(recipients[position],getParticipantLookupByAddress(recipients[position]));
    			

    			// The chosen send type depends on the new message's own recipients and attachment
    			// count, so it is set after setRecipients. The deposit type then copies it, and
    			// both stick only because a fresh message still holds -1.
    			currentRecipientMessage.setMessageSendTypeForBroadcastMessage(broadcastMessageSendType, broadcastMessageType);
    			currentRecipientMessage.setMessageDepositType(currentRecipientMessage.getMessageSendType());
    			
    	    	currentRecipientMessage.setSender(getSender());
    			currentRecipientMessage.setSubType(getSubType());
    		    currentRecipientMessage.setMessageStatus(getMessageStatus());
    	    	// NONE ORs in no bits, so the new message keeps whatever flags it already had.
    	    	currentRecipientMessage.setSyncFlags(SyncFlags.NONE);
    	    	
    	        currentRecipientMessage.setFavourite(isFavourite());
    	        currentRecipientMessage.setText(getText());
    	        currentRecipientMessage.setModified(getModified().getTime());
    	        
    	        currentRecipientMessage.setErrorType(getErrorType());
    	        currentRecipientMessage.setSubject(getSubjectFromNative());
    	        currentRecipientMessage.setIsSegmented(isSegmented());
    	        //save message to the database
                copyAdditionalMemberVariables(currentRecipientMessage);
                // copyAdditionalMemberVariables runs before this insert, so the type-specific
                // fields are stored with the row; attachments are then linked to the returned id.
                final long currentRecipientMessageID = mBox.createMessage(currentRecipientMessage, true).getId();
                
                //copy all attachments if not SMS or if there are attachments
    			if (broadcastMessageType != IUMessage.MESSAGE_TYPE_SMS || getAttachmentCount() > 0)
    			{
    				// SMS broadcasts skip the attachment copy only when the original has no
    				// attachments; every other type always copies.
    				duplicateMessageAttachments(mBox, currentRecipientMessageID);
    			}
    			
                //put the current message in the next slot of the array to be returned to the caller
                separatedMessages[position] = mBox.getMessageByMessageId(currentRecipientMessageID);
    		}
    		//delete the original messages and its attachments
    		if (getMessageSendType() != MESSAGE_SEND_TYPE_MMS_BROADCAST)
    		{
    			// For non-MMS broadcasts the original is deleted directly, while the MMS branch
    			// below first records error 0 and subtype SEND on it.
    			mBox.markMessageAsDeleted(this.getId(), this.getThreadId(), true);
    			mBox.deleteMessagesdAttachments(new long[] {this.getId()}, -1);
    		}
    		else
    		{
    		    // Update subType before setting this message as deleted
    		    MBox.getInstance().updateMessageErrAndSubType(this.getId(), 0, IUMessage.MESSAGE_SUBTYPE_SEND);
    			Log.v(TAG, "This is parent broadcast MMS - it now should be deleted message id=" + this.getId());
    			MBox.getInstance().markMessageAsDeleted(this.getId(), this.getThreadId(), true);
    			MBox.getInstance().deleteMessagesdAttachments(new long[] {this.getId()}, -1);
    		}	
    		
    		// Inform Business Logic that the inbox was updated
    		Context applicationCtx = EncoreApplication.getContext();
    		Intent updateInboxIntent = new Intent(applicationCtx, BusinessLogicReceiver.class);
    		updateInboxIntent.setAction("com.att.action.UINBOX_UPDATED");
    		// The inbox-updated action is sent only after an actual split, not when the message is
    		// returned unchanged.
    		applicationCtx.startService(updateInboxIntent);
    		
    	}
    	return separatedMessages;
    }
    /**
     * Splits on commas without trimming, so "a, a" counts as two recipients, "a" and " a".
     */
    private static String[] getUniqRecepientsList(final String messageRecipients)
    {
    	// a Set provides the unique set of recipients
        final String[] recipients = messageRecipients.split(",");
        final Set<String> uniqueSet = new HashSet<String>();
        for (String recipient : recipients) 
        {
           uniqueSet.add(recipient);
        }
        return uniqueSet.toArray(new String[uniqueSet.size()]);
    }

	private void duplicateMessageAttachments(final MBox mBox, final long currentRecipientMessageID) throws UInboxException
	{
		InputStream attachmentFileInputStream= null;
		Cursor broadcastMessageAttachments = null;
		try 
		{
			 broadcastMessageAttachments = mBox.getAllAttachments( getId());
			//iterate over all attachments
			if (broadcastMessageAttachments.moveToFirst())
			{
				// Column indexes are resolved once, before the rows are iterated.
				final int mediaIndex = broadcastMessageAttachments.getColumnIndex("media");
				final int filenameIndex = broadcastMessageAttachments.getColumnIndex("filename");
				final int minetypeIndex = broadcastMessageAttachments.getColumnIndex("mimetype");
				do
				{
			        try
			        {
			        	final String attachmentApplicationStorageURL = broadcastMessageAttachments.getString(mediaIndex); 
			        	final String attachmentNativeStorageFileName = broadcastMessageAttachments.getString(filenameIndex); 
			        	final String attachmentMimeType = broadcastMessageAttachments.getString(minetypeIndex); 
	        		    //content URIs are read through the content resolver, anything else as a file
	        		    if (attachmentApplicationStorageURL.startsWith("content://"))
	        		    {
	        		    	attachmentFileInputStream = EncoreApplication.getContext().getContentResolver().openInputStream(Uri.parse(attachmentApplicationStorageURL));
	        		    }
	        		    else
	        		    {
		        		    File attachmentFile = new File(attachmentApplicationStorageURL);
		        		    attachmentFileInputStream = new FileInputStream(attachmentFile);
	        		    }

	        		    mBox.createAttachment(attachmentFileInputStream, 
	        		    		currentRecipientMessageID, 
	        		    		getNativeId(), 
	        		    		attachmentMimeType,
	        		    		901
	        		    		,attachmentNativeStorageFileName);
					}
					catch (Exception e)
					{
		        		Log.e(TAG, "duplicateMessageAttachments() - an error has occurred - ", e);
					}
					finally
					{
						if (attachmentFileInputStream != null)
						{
							try
							{
								attachmentFileInputStream.close();
							}
							catch (Exception closeException)
							{
								Log.e(TAG, "duplicateMessageAttachments() - could not release resources.");
							}
							// Nulling the stream after closing it keeps the outer finally from
							// closing it a second time.
							attachmentFileInputStream = null;
						}
					}
				} while (broadcastMessageAttachments.moveToNext());
			}
		} 
		finally
		{
			try 
			{
				if (attachmentFileInputStream!= null)
				{
					attachmentFileInputStream.close();
				}
				if (broadcastMessageAttachments!= null)
				{
					broadcastMessageAttachments.close();
				}
			}
			catch (Exception e) 
			{
				Log.e(TAG, "duplicateMessageAttachments() - could not release resources.");
			}
		}
	}

    /**
     * SMS broadcast gives SMS. MMS broadcast gives SMS only when this message is not MMS, its
     * recipients contain no "@" and it has no attachments, and MMS otherwise. Any other send type
     * sets nothing. The values passed are the message type codes 101 and 102, and they apply only
     * while the send type is still -1; recipients must be non-null.
     */
    protected void setMessageSendTypeForBroadcastMessage(final int broadcastMessageSendType, final int broadcastMessageType)
    {
        if (broadcastMessageSendType == MESSAGE_SEND_TYPE_SMS_BROADCAST)
        {
            setMessageSendType(MESSAGE_TYPE_SMS);
        }
        else if (broadcastMessageSendType == MESSAGE_SEND_TYPE_MMS_BROADCAST)
        {
            if ((getMessageType()!= MESSAGE_TYPE_MMS)&& (!getRecipients().contains("@")) 
            															&&(getAttachmentCount() <= 0))
            {
                setMessageSendType(MESSAGE_TYPE_SMS);
            }
            else
            {
                setMessageSendType(MESSAGE_TYPE_MMS);
            }
        }
    } 

	/**
	 * Maps voice text to "VOICE_MESSAGE" and voice message to "VOICE_MAIL"; types without a case,
	 * such as voice broadcast, give "UNKNOWN".
	 */
	public String getMessageTypeString()
	{
		switch (getMessageType())
		{
			case MESSAGE_TYPE_UNKNOWN:
				return STRING_MESSAGE_TYPE_UNKNOWN;
			case MESSAGE_TYPE_SMS:
				return STRING_MESSAGE_TYPE_SMS;
			case MESSAGE_TYPE_MMS:
				return STRING_MESSAGE_TYPE_MMS;
			
			case MESSAGE_TYPE_CALL_LOG:
				return STRING_MESSAGE_TYPE_CALL_LOG;
				
			case MESSAGE_TYPE_VOICE_TEXT:
				return STRING_MESSAGE_TYPE_VOICE_MESSAGE;
			
			case MESSAGE_TYPE_VOICE_MESSAGE:
				return STRING_MESSAGE_TYPE_VOICE_MAIL;

			case MESSAGE_TYPE_VCARD:
				return STRING_MESSAGE_TYPE_VCARD;
			case MESSAGE_TYPE_VCAL:
				return STRING_MESSAGE_TYPE_VCAL;	
			case MESSAGE_TYPE_LOCATION:
				return STRING_MESSAGE_TYPE_LOCATION;	
			case MESSAGE_TYPE_VIDEO_CALL:
				return STRING_MESSAGE_TYPE_VIDEO_CALL;	
			case MESSAGE_TYPE_HQ_DATA_CALL:
				return STRING_MESSAGE_TYPE_HQ_DATA_CALL;	
				
			default:
				return STRING_MESSAGE_TYPE_UNKNOWN;
		}
	}
	
	public long getMMSMessageIdTimeStamp()
	{
		return -1;
	}
	
	public void handleAttachmentRetrivalAndAssignment()
	{
		//do nothing - to be override
	}
	
	/**
	 * Copies the id and thread assigned by the store, plus the addresses, back from the created
	 * message; setSender normalizes the copied sender again.
	 */
	public void updateIdAfterCreate(IUMessage origMessage){
		setId(origMessage.getId());
		setThreadId(origMessage.getThreadId());
		setRecipients(origMessage.getRecipients());
		setSender(origMessage.getSender());
	}
	
	/*
	* Function can determine if the message was handled by aggregation logic.
	* return true if the message was handled by aggregation logic and there is no more further handling for it
	* */
	public boolean handleCallLogAggregation(){
		
		return false;
	}
	
	public void setAggregationId(long aggregationId){
		
	}
	
	public void setAggregationCounter(int aggregationCounter){
		
	}
	
	public abstract int getIUMessageNotificationType();
	
	public static IUMessage newDraft(String destinationAddress, boolean isGroup, int messageType)
			throws UInboxException
	{		
		return newDraft(destinationAddress, isGroup, messageType, null);				
	}
	
	
	/**
	 * Chooses the concrete class from the type, with UNKNOWN falling back to SMS, and throws
	 * UInboxException for anything else, such as VCARD. Call-log drafts start with a duration of
	 * zero. Every draft gets empty text, no attachments and the current time truncated to seconds,
	 * and force-broadcast is set to the inverse of isGroup.
	 */
	public static IUMessage newDraft(String destinationAddress, boolean isGroup, int messageType,String participantsNumberLookupsPair)
			throws UInboxException
	{
	    IUMessage msg;

	    switch (messageType)
        {
            case IUMessage.MESSAGE_TYPE_MMS:
            {
                msg = new UMmsMessage();
                break;
            }
            case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
            {
                msg = new UVoiceMessage(IUMessage.MESSAGE_TYPE_VOICE_TEXT);
                break;
            }
            case IUMessage.MESSAGE_TYPE_VOICE_MESSAGE:
            {
                msg = new UVoiceMessage(IUMessage.MESSAGE_TYPE_VOICE_MESSAGE);
                break;
            }
            case IUMessage.MESSAGE_TYPE_SMS:
            case IUMessage.MESSAGE_TYPE_UNKNOWN:
            {
            	msg = new USmsMessage();
            	break;
            }
            case IUMessage.MESSAGE_TYPE_LOCATION:
            {
            	msg = new UMessageLocation();
            	break;
            }
            case IUMessage.MESSAGE_TYPE_CALL_LOG:
            {
                msg = new UCallLogMessage();
                ((UCallLogMessage)msg).setCallDuration(0);
                break;
            }
	        case IUMessage.MESSAGE_TYPE_VIDEO_CALL:
	        {
	            msg = new UVideoMessage();
	            break;
	        }
            default:
            {
            	throw new UInboxException("newDraft - unsupported UMessage type number = "+messageType);
            }        
        }

		// With draft=true the subtype is always DRAFT, the sender becomes "Me:" and the
		// destination becomes the recipients, whatever the address holds.
		msg.setSMSMMSSubTypeAndRecipients(false, true, destinationAddress);
		// The new message's status is still 0, so neither the HIDDEN thread logic nor the DELETED
		// lock in setMessageStatus applies here.
		msg.setMessageStatus(Status.HIDDEN_DRAFT);
		
		msg.setFavourite(false);
		msg.setText("");
		msg.setModified(new Date().getTime());
		msg.setAttachmentCount(0);
		msg.setParticipantsNumberLookupsPair(participantsNumberLookupsPair);
		msg.setToForceBroadcast(!isGroup);

		return msg;
	}
	
	
	/**
	 * Parses the lookup string into a map from number to lookup. Pairs with fewer than two
	 * space-separated parts are skipped, extra parts are ignored, and a repeated number keeps its
	 * last lookup. Example: "+15550000001 7, +15550000002 9" maps the two numbers to 7 and 9.
	 */
	public static HashMap<String,String> getPhoneLookupsMap(String participantsLookups)
	{    
        final HashMap<String,String> phonesLookups = new HashMap<String,String>();
    	
    	if (!TextUtils.isEmpty(participantsLookups)) 
		{			
			String[] pairs = participantsLookups.split(IUMessage.PHONE_LOOKUP_PAIR_DELIM);
			String[] nextData;
			
            for (String pair : pairs)
            {
                nextData = pair.split(IUMessage.PHONE_LOOKUP_DELIM);
                if (nextData != null && nextData.length >= 2)
                {
                	phonesLookups.put(nextData[0], nextData[1]);
                }
            }
        }
		
		return phonesLookups;
	}
	/*
	 * This function get's a string that can contain simple pair of number and other ID 
	 * or it can contain a complex pairs for generic support of multiple or single 
	 * participants.
	 * A simple case is for getting as input string "+15551110000 3." and then we will get
	 * the "3." value. 
	 * A complex case is when we hold a value like that: "+15551110001 3., +15551110002 4."
	 * So we can even add more than one pair (in the sample - +15551110001 is the number and pair is: 3.)
	 */
	public static String getOneContactLookup(String participantsLookups)
	{
		// Only the first well-formed pair counts; empty input and the literal "Private Number"
		// give null.
		String result = null;
		if (!TextUtils.isEmpty(participantsLookups) && !participantsLookups.equals("Private Number")) 
		{			
			String[] pairs = participantsLookups.split(IUMessage.PHONE_LOOKUP_PAIR_DELIM);
			String[] nextData;
			
            for (String pair : pairs)
            {
                nextData = pair.split(IUMessage.PHONE_LOOKUP_DELIM);
                if (nextData != null && nextData.length >= 2)
                {
                	return nextData[1];//returns the 'pair' part of the phone-lookup pair
                }
            }
        }		
		return result;			
	}

	public static String createPhoneLookupsPair(String phone, String lookup)
	{
		// Returns null when the lookup is empty, so a number alone never produces a pair.
		// Otherwise the result is the E.164-normalized phone, a space and the lookup, e.g.
		// "+15550000001 7", ready to be joined with PHONE_LOOKUP_PAIR_DELIM.
		String result = null;
		
		if (!TextUtils.isEmpty(lookup))
		{
			final String normalizedPhone = ContactUtils.convertNumberToE164(phone);
			StringBuilder buf = new StringBuilder().append(normalizedPhone).append(IUMessage.PHONE_LOOKUP_DELIM);

			if (lookup != null)
			{
				buf.append(lookup);
			}

			result = buf.toString();
		}

		return result;
	}
	/*
	 * This function return true if the current object was splitted automatically from one  
	 * MMS for broadcast MMS to multiple mms's with 1 recipient. 
	 */
	public boolean isSplitedMMSForBroadcast()
	{
		// Any message whose related id differs from its own id counts, including a stored message
		// whose relatedId was never set and is still 0.
		return (id != relatedId);
	}
	
	public String getSubject(){
		return subject;
	}

	/**
	 * The base returns the same field as getSubject; splitBroadcastMessage copies subjects through
	 * this method.
	 */
	public String getSubjectFromNative(){
		return this.subject;
	}
	
	public String getCc(){
		return null;
	}
	
	public String getBcc(){
		return null;
	}

	public String getMMSMessageId(){
		return null;
	}
	
	public String getAttachmentsList()
	{
		return "";
	}
	
	public void setIsSegmented(boolean isSegmentedMessage){
		isSegmented = isSegmentedMessage;
	}

	public boolean isSegmented(){
		return isSegmented;
	}
		
	/*
	 * Check if a group message contains an international number
	 */
	public boolean canSendMessageToInternationNumber(){
		// Group-mode messages with two or more recipients are refused if any recipient is
		// international according to ValidateNumbers; non-group and single-recipient messages
		// always pass. The recipients come from getRecipientsAsArray, so a "Me:" entry is checked
		// as the device's own number.
		boolean canSend = true;
		String[] recipients = getRecipientsAsArray();
		if (!isGroupMode() || recipients == null || recipients.length <= 1)
		{
			//means it's not group message or have 1 recipient
			return true;
		}
		for (String phoneNum : recipients)
		{
			if (ValidateNumbers.getInstance().isInternationNumber(phoneNum))
			{
				Log.d(TAG, "Number "+ phoneNum + " is Internation Number");
				return false;//returns false if group message and have at least contain one international number
			}		
		}		
		return canSend;
		
	}
	
	/*
	 * Check if a group message contains any short number
	 */
	public boolean canSendMessageToShortNumber(){
		
		// Same rule as the international check, applied to short numbers.
		boolean canSend = true;
		String[] recipients = getRecipientsAsArray();
		if (!isGroupMode() || recipients == null || recipients.length <= 1)
		{		
			//means it's not group message or have 1 recipient
			return true;
		}
		for (String phoneNum : recipients)
		{						
			if (ValidateNumbers.getInstance().isShortNumber(phoneNum))
			{
				Log.d(TAG, "Number "+ phoneNum + " is short Number at group");
				return false;//returns false if exist at least one short number in the group				
			}						
		}		
		return canSend;		
	}

	@Override
	public int hashCode()
	{
		// Only the id feeds the hash: id 5 gives 31 + 5 = 36, with the high 32 bits folded in by
		// XOR. Changing the id of a message held in a hash collection strands its entry.
		int result = 31;
		result += (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Any two IUMessage instances with the same id are equal, regardless of type; unsaved
		// messages that share the default id 0 are therefore all equal.
		if (!(obj instanceof IUMessage))
			return false;
		
		IUMessage other = (IUMessage) obj;
		
		if (id != other.id)
			return false;
		
		return true;
	}
	
	public boolean isCpmSupportedType()
	{
		// Types with a case set true and fall through to the empty default; every other type gives
		// false.
		boolean result = false;
		
		switch (getMessageType())
		{
			case IUMessage.MESSAGE_TYPE_SMS:
			case IUMessage.MESSAGE_TYPE_MMS:
			case IUMessage.MESSAGE_TYPE_VOICE_TEXT:
			case IUMessage.MESSAGE_TYPE_VCARD:
			case IUMessage.MESSAGE_TYPE_VCAL:	
			case IUMessage.MESSAGE_TYPE_LOCATION:	
				result = true;
			default:
		}
		return result;
	}
	
    protected String getAttachmentsListForMMSSendType()
    {

        List<String> sortedFilesList = new ArrayList<String>();
        String mimeType;
        String filename;
        Cursor attachmetsCursor = null;

        try
        {
            attachmetsCursor = EncoreApplication.getContext().getContentResolver().query(Uri.parse("content://mms/" + getNativeId() + "/part"),
            	null, null, null, null);

            if (attachmetsCursor != null && attachmetsCursor.moveToFirst())
            {
                do
                {
                    mimeType = attachmetsCursor.getString(attachmetsCursor.getColumnIndex("ct"));
                    filename = NativeUtils.getNativeFileName(attachmetsCursor, mimeType, getMessageType());
                    sortedFilesList.add(filename);
                    Log.v(TAG, "Native files - filename=" + filename);
                }
                while (attachmetsCursor.moveToNext());

                StringBuilder filesnames = new StringBuilder();
                int size = sortedFilesList.size();

                /* Sorts by the natural String order.
                   A file list which hasn't been sorted goes like that for example - IMG_0002.jpg,IMG_0001.jpg .
                   After this sorting - IMG_0001.jpg,IMG_0002.jpg  
                 */
                Collections.sort(sortedFilesList); //after sorting the list contains the ordered list of the files
                
                // Commas go only between names, e.g. [a.jpg, b.jpg] gives "a.jpg,b.jpg".
                for (int i = 0; i < size; i++)
                {
                    filesnames.append(sortedFilesList.get(i)); 
                    if (i + 1 != size)
                    {
                        filesnames.append(","); 
                    }
                }

                return filesnames.toString();
            }
        } finally
        {
            if (attachmetsCursor != null) 
            {
                attachmetsCursor.close();
            }
        }

        return "";

    }
    
    /**
     * @return whether the message should show a separator
     */
    public boolean getShouldShowSeparator()
    {
        return mShouldShowSeparator;
    }
    
    /**
     * Set whether the message should show a separator
     * @param shouldShowSeparator
     */
    public void setShouldShowSeparator(boolean shouldShowSeparator)
    {
        mShouldShowSeparator = shouldShowSeparator;
    }
}
