/*
 * Holds one conversation's fields for list display and thread navigation, plus derived checks.
 * Unread state comes from unreadMessageCount and direction from mSubType. The participant count is
 * computed from the space-separated participants string on first request and cached after that.
 */
package com.att.ui.data;

import com.att.ui.utils.Utils;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.Vector;

/**
 * Wrapper structure for handling lists of conversations from DB
 */
public class Conversation {

    public long conversationId;
    public String threadName;
    public String participants;
    public Vector<String> recipients;
    public int msgType;
    public int msgStatus;
    
    public int mAttachmentCount;
    public boolean mHasAttachment;
    public String mSnippet;
    public String mSender;
    public boolean isSpam;
    public int favoriteMessageCount;
    public int mErrorType;
    public boolean mHasError;
    
    public int          unreadMessageCount;
    
    public long  mLastMsgid;
    public long  mDate;
    
    public int mAggregationId;
    
    public int mSubType;
    // Phone number and lookup key pairs
    public String  mPhoneLookupPairs;

    /**
     * True only when the count is above zero.
     */
    public boolean mHasUnreadMessages() {
        return (unreadMessageCount > 0);
    }
    
    /**
     * Only four subtypes count as incoming: received, missed call, rejected call and retrieve in
     * progress. Every other value, including unknown ones, returns false.
     */
    public boolean isIncomingDirection() {
        return ((mSubType == IUMessage.MESSAGE_SUBTYPE_RECEIVED) ||
                (mSubType == IUMessage.MESSAGE_SUBTYPE_CALL_MISSED) ||
                (mSubType == IUMessage.MESSAGE_SUBTYPE_CALL_REJECTED) ||
                (mSubType == IUMessage.MESSAGE_SUBTYPE_RETRIEVE_IN_PROGRESS));
    }

    public boolean hasDraft;
    
    /**
     * -1 marks the count as not yet computed.
     */
    private int participantsCount = -1;
    
    /**
     * Calculate number of participants floating inside participants
     * 
     * @return number of participants
     */
    public int getParticipantsCount(){
        // Once computed, the count is not recalculated, even if participants is reassigned later.
        if ( participantsCount < 0){
            if (participants == null){
                participantsCount = 0;
            } else{
                // The count is the size of the list that Utils.getSplittedItemList returns for a
                // single-space separator; a null string counts as 0.
                participantsCount = Utils.getSplittedItemList(participants, " ").size();
            }
        }
        return participantsCount;
    }

    @Override
    public String toString () {
    	// Only the id, lookup pairs, participants, sender, type, status and thread name are
    	// included.
    	StringBuilder buf = new StringBuilder();
    	buf.append (" Contversation id : ") .append (conversationId);
    	buf.append (" phone-lookups pairs : ") .append (mPhoneLookupPairs);
    	buf.append (" participants : ") .append (participants);
    	buf.append (" mSender ") .append (mSender);
    	buf.append (" msgType ") .append (msgType);
    	buf.append (" msgStatus ") .append (msgStatus);
    	buf.append (" threadName ") .append (threadName);
    	
        return buf.toString ();
    }
}
