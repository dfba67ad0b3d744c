/*
 * Represents a video call-log entry in the inbox. The cursor constructor reads its call duration,
 * related message id, aggregation id and aggregation counter. handleCallLogAggregation decides
 * whether this entry joins the aggregate of its thread's last item, and if so it takes over that
 * item's aggregation id. The result depends on the two items having the same message type, falling
 * on the same day and having matching or completed/uncompleted subtypes. Several base hooks here
 * are empty or return null.
 */
package com.att.uinbox.messagetypes;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.ui.UInboxException;
import com.att.ui.utils.TimeDateUtils;
import com.att.uinbox.db.MBox;

public class UVideoMessage extends IUMessage {

	private static final Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;
	public static final String CONTROLLER_KEY_VIDEO = "VideoController";
	/**
	 * These are filled by the cursor constructor. copyAdditionalMemberVariables passes only
	 * callDuration on to copies.
	 */
	private long callDuration;
	private int aggregationCounter;
	private long aggregationId;

	public UVideoMessage(Cursor aCursor) throws IllegalArgumentException, UInboxException{
		super(aCursor);
		// getColumnIndexOrThrow makes a cursor that lacks any of these four columns fail with
		// IllegalArgumentException.
		setCallDuration(aCursor.getInt(aCursor
				.getColumnIndexOrThrow("callduration")));
		setRelatedId(aCursor.getLong(aCursor
				.getColumnIndexOrThrow("related_msg_id")));
		setAggregationId(aCursor.getLong(aCursor
				.getColumnIndexOrThrow("aggregation_id")));
		setAggregationCounter(aCursor.getInt(aCursor
				.getColumnIndexOrThrow("aggregation_counter")));

	}

	public UVideoMessage() {
	}

	/**
	 * Create a message based on nativeId.
	 * 
	 * @param aNativeId
	 */
	public UVideoMessage(long aNativeId) {
		super(aNativeId);
	}

	/**
	 * Unlike the SMS and voice types, this discards the visitor's own response and returns the
	 * shared default response.
	 */
	@Override
	public IVisitorResponse accept(IUMessageVisitor aVisitor,
			IVisitObserver aObserver) {

		aVisitor.visit(this, aObserver);

		return IVisitorResponse.defaultVisitorResponse;
	}

	@Override
	public int getMessageType() {
		return IUMessage.MESSAGE_TYPE_VIDEO_CALL;
	}

	@Override
	public long getCallDuration() {
		return callDuration;
	}

	public void setCallDuration(long callDuration) {
		this.callDuration = callDuration;
	}

	@Override
	public void setAggregationId(long aggregationId) {
		this.aggregationId = aggregationId;
	}

	@Override
	public long getAggregationId() {
		return aggregationId;
	}

	@Override
	public void setAggregationCounter(int aggregationCounter) {
		this.aggregationCounter = aggregationCounter;
	}

	@Override
	public int getAggregationCounter() {
		return aggregationCounter;
	}

	@Override
	protected IUMessage[] initateUMessageArray(String[] aRecipients) {
		return null;
	}

	@Override
	protected IUMessage initiateNewMessage() {
		return new UVideoMessage();
	}

	@Override
	public boolean isCall() {
		return true;
	}

	@Override
	protected void copyAdditionalMemberVariables(IUMessage aMessage) {
		// The cast requires aMessage to be a UVideoMessage, or a ClassCastException is thrown.
		UVideoMessage videoMessage = (UVideoMessage) aMessage;
		videoMessage.setCallDuration(getCallDuration());
	}

	@Override
	protected Cursor getNativeMessage(long aNativeId) {
		return null;
	}

	@Override
	protected void populateAdditionalColumnsForType(Cursor aCursor) {

	}

	@Override
	public boolean handleCallLogAggregation() {
		// The counter is reset to 1 and the result starts as true. It turns false when no
		// comparable last item exists, the types differ, or the day/subtype check fails.
		boolean isAggregated = true;
		setAggregationCounter(1);
		// Get the last message in thread and cross check that its a part of
		// aggregates
		IUMessage lastMessageInThread = MBox.getInstance().getThreadsDB()
		 .getLastItemIUMessageInThread(threadId);

		// This is read before the date comparison, so the threads lookup must return an item.
		long lastAggregationId = lastMessageInThread.getAggregationId();

		// If this message is older than the thread's last item, take the
		// aggregation id of the last item in the messages DB instead.
		if (getModified().before(lastMessageInThread.getModified())) {
			
			// When this entry is older than the thread list's last item, the last item from the
			// messages DB is used instead. If that lookup returns null, the check below returns
			// false.
			lastMessageInThread = MBox.getInstance().getMessagesDB()
					.getLastItemInThread(threadId);
			if(lastMessageInThread !=  null){
				lastAggregationId = lastMessageInThread.getAggregationId();
			}
			
		} 
		
		if (lastMessageInThread == null
				|| getMessageType() != lastMessageInThread.getMessageType()
				|| !checkIfSameDay(lastMessageInThread, this)) {
			isAggregated = false;
		} else {
			// Adopts the aggregation id of whichever last item was compared.
			setAggregationId(lastAggregationId);
		}
		return isAggregated;
	}

	/**
	 * True only when TimeDateUtils.isSameDay holds for both modified times and the subtypes are
	 * equal or form the completed/uncompleted pair in either order. A completed call followed by
	 * an uncompleted one on the same day aggregates; two completed calls on different days do not.
	 */
	private static boolean checkIfSameDay(IUMessage aLastMsg,
			IUMessage aCurrentMsg) {
		int lastMsgType = aLastMsg.getSubType();
		int currentMsgType = aCurrentMsg.getSubType();
		boolean result = false;
		boolean isSameDay = TimeDateUtils.isSameDay(aLastMsg.getModified()
				.getTime(), aCurrentMsg.getModified().getTime());

		// Subtypes 205 and 206 are treated as the same kind
		if (isSameDay
				&& (lastMsgType == currentMsgType
						|| (lastMsgType == IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED && currentMsgType == IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED)
						|| (lastMsgType == IUMessage.MESSAGE_SUBTYPE_CALL_UNCOMPLETED && currentMsgType == IUMessage.MESSAGE_SUBTYPE_CALL_COMPLETED))) {
			result = true;
		}
		return result;

	}

	@Override
	public int getIUMessageNotificationType() {
		return 5;
	}

}
