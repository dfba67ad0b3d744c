/*
 * Represents one call-log entry as an inbox message, filled either from the app's message table
 * through the cursor constructor or from the platform call log. getNativeMessage queries the call
 * log by native id, and populateAdditionalColumnsForType maps the number, type, duration and date
 * of that row onto sender, direction, status and subtype. handleCallLogAggregation then compares
 * the entry with the last message of its thread, so that matching calls on the same day share one
 * aggregation id.
 */
package com.att.uinbox.messagetypes;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.ui.UInboxException;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.TimeDateUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.MBox;

public class UCallLogMessage extends IUMessage {
	/**
	 * Key that UMessageFactory.createMessageByNativeId matches to build this class from a native
	 * id.
	 */
	public static final String CONTROLLER_KEY_CALL_LOG = "CallLog";
	private static final Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;
	private long callDuration = 0;



	// call log message data
	private long aggregationId;
	private int aggregationCounter;

	public UCallLogMessage() {
		super();
	}

	/*
	 * Populates this message from a database cursor
	 */
	public UCallLogMessage(Cursor msgCursor) throws IllegalArgumentException, UInboxException {

		super(msgCursor);

		// Each getColumnIndexOrThrow throws IllegalArgumentException when its column is missing,
		// so the query behind the cursor must select all four columns read here.
		setCallDuration(msgCursor.getInt(msgCursor.getColumnIndexOrThrow("callduration")));

		// Set the related ID - it may contain a valid record ID or no value
		setRelatedId(msgCursor.getLong(msgCursor.getColumnIndexOrThrow("related_msg_id")));
		// set call log specific fields
		this.setAggregationId(msgCursor.getLong(msgCursor.getColumnIndexOrThrow("aggregation_id")));
		this.setAggregationCounter(msgCursor.getInt(msgCursor.getColumnIndexOrThrow("aggregation_counter")));


	}

	public UCallLogMessage(long nativeId)
	{
		super(nativeId);
	}
	
	@Override
	public long getCallDuration() {
		return callDuration;
	}

	public void setCallDuration(long aData) 
	{
		callDuration = aData;
	}

	@Override
	public void setAggregationId(long aData) 
	{
		aggregationId = aData;
	}

	@Override
	public long getAggregationId() 
	{
		return aggregationId;
	}

	@Override
	public void setAggregationCounter(int aData) 
	{
		aggregationCounter = aData;
	}

	@Override
	public int getAggregationCounter() 
	{
		return aggregationCounter;
	}

	@Override
	public int getMessageType() {
		return IUMessage.MESSAGE_TYPE_CALL_LOG;
	}

	@Override
	public IVisitorResponse accept(IUMessageVisitor aVisitor,
			IVisitObserver aVisitObserver)
	{
		aVisitor.visit(this, aVisitObserver);

		return IVisitorResponse.defaultVisitorResponse; 
	}

	@Override
	protected IUMessage[] initateUMessageArray(String[] messageSplit) {
		return null;
	}

	@Override
	protected IUMessage initiateNewMessage() {
		return new UCallLogMessage();
	}
	@Override
	protected void copyAdditionalMemberVariables(IUMessage aUMessage)
	{
		// The cast relies on the target coming from initiateNewMessage, which returns a
		// UCallLogMessage; only the duration is copied here, not the aggregation id or counter.
		UCallLogMessage callMsg = (UCallLogMessage)aUMessage;
		callMsg.setCallDuration(this.getCallDuration());
	}    

	/**
	 * @return a Cursor containing the native call log entry
	 */
	@Override
	protected Cursor getNativeMessage(long iUMessageNativeId)
	{
		// The id is numeric, so appending it needs no quoting; a null projection returns every
		// column, which populateAdditionalColumnsForType reads by name. The returned cursor may be
		// null.
		String selection = CallLog.Calls._ID + "=" + iUMessageNativeId;
		ContentResolver resolver = EncoreApplication.getContext().getContentResolver();
		return resolver.query(
				CONTENT_URI,
				null,
				selection,
				null,
				null);
	}

	@Override
	protected void populateAdditionalColumnsForType(Cursor callLogCursor) 
	{

		String numberColumn = callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
		int type = callLogCursor.getInt(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
		long duration = callLogCursor.getLong(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.DURATION));
		long dateInMillis = callLogCursor.getLong(callLogCursor.getColumnIndex(CallLog.Calls.DATE));

		// The type is normalised first, so the missed, outgoing and subtype checks below all see
		// the replaced value.
		type = Utils.replaceRejectType(type);
		String sender = ContactUtils.checkUnknownPrivateCaller(numberColumn);
		setCallDuration(duration);
		this.setModified(dateInMillis);
		// Only a private caller overrides the sender; any other result is used solely as the
		// thread id below.
		if (sender.startsWith("Pr:")) {
			sender = "Private Number";
			this.setSender(sender);
		}
		// only a missed call keeps a status other than 400
		if (type != CallLog.Calls.MISSED_TYPE) {
			setMessageStatus(IUMessage.Status.READ);
		}

		boolean isInbox;
		boolean isUnread = false;
		String threadId = sender;
		if (type == CallLog.Calls.OUTGOING_TYPE) {
			isInbox = false;

		} else {
			isInbox = true;
		}
		setSMSMMSSubTypeAndRecipients(isInbox, isUnread, threadId);

		try
		{		
			// An unknown call type makes updateMessageSubtype throw; it is caught and logged, so
			// the entry is still populated but keeps its previous subtype.
			updateMessageSubtype(type, duration); // to update Msg type incoming/outgoing/missed call
		} catch ( UInboxException uie) {
			Log.e("IUMessage", "Invalid CallLog entry:", uie);
		}
	}

	private void updateMessageSubtype(int type, long duration) throws UInboxException
	{
		// Example: an incoming call with duration 45 becomes RECEIVED and one with duration 0
		// becomes CALL_REJECTED; an outgoing call with duration 0 becomes CALL_UNCOMPLETED; a
		// missed call ignores duration.
		switch (type)
		{
		case CallLog.Calls.INCOMING_TYPE:
			setSubType((duration>0)?IUMessage.MESSAGE_SUBTYPE_RECEIVED:IUMessage.MESSAGE_SUBTYPE_CALL_REJECTED);	
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			setSubType((duration>0)?IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED:IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED);
			break;
		case CallLog.Calls.MISSED_TYPE:
			setSubType(IUMessage.MESSAGE_SUBTYPE_CALL_MISSED);
			break;
		default:
			throw new UInboxException("Invalid call type for CallLog native-id:"+getNativeId());
		}
	}
	@Override
	public boolean handleCallLogAggregation()
	{
		// Returns true only when this call joins an existing aggregation; the counter is reset to
		// one either way.
		boolean sameCallLog = false;
		// set aggregation counter to one
		this.setAggregationCounter(1);

		// By default, the aggregation ID will be the last message in this thread
		IUMessage item = MBox.getInstance().getThreadsDB().getLastItemIUMessageInThread(threadId);
		long aggregationId = item.getAggregationId();

		// However, if the last message item in the messages database is after the
		// last thread item, then we will check/set aggregation based on the last
		// message item.
		if (this.getModified().before(item.getModified()))
		{
			// If the messages database has no item for the thread, item becomes null and the check
			// below returns false.
			item = MBox.getInstance().getMessagesDB().getLastItemInThread(threadId);
			if (item != null)
			{
				aggregationId = item.getAggregationId();
			}
		}

		// aggregate only with a message of the same type from the same day
		if ((item != null) && (getMessageType() == item.getMessageType()))
		{
			if (checkIfSameDay(item, this))
			{
				this.setAggregationId(aggregationId);
				sameCallLog = true;
			}
		}

		return sameCallLog;
	}

	/**
	 * Matches when both times fall on the same day and the subtypes are equal, or one is
	 * CALL_COMPLETED and the other CALL_UNCOMPLETED in either order. For example, a completed and
	 * an uncompleted outgoing call on the same day merge, while a received and a rejected call do
	 * not.
	 */
	private static boolean checkIfSameDay(IUMessage last, IUMessage newMessage)
	{
		int aggrType1 = last.getSubType();
		int aggrType2 = newMessage.getSubType();
		boolean bIsToday = TimeDateUtils.isSameDay(last.getModified().getTime(), newMessage.getModified().getTime());
		return bIsToday && ((aggrType1 == aggrType2)
				|| (aggrType1 == IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED && aggrType2 == IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED)
				|| (aggrType1 == IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED && aggrType2 == IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED));

	}

	@Override
	public int getIUMessageNotificationType() {
		return 4;
	}
	@Override
	public boolean isCall() {
		return true;
	}

}
