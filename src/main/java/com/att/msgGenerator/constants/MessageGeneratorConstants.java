/*
 * Index layouts and default values for the message generator: four message types addressed by
 * count index, nine sub-types addressed by sub-type index, and two groups that pair those types.
 * The arrays below are aligned by these indices, so their order must stay in step.
 */
package com.att.msgGenerator.constants;

import com.att.uinbox.messagetypes.IUMessage;

public interface MessageGeneratorConstants extends MetaSwitchConstants {
	public static final String EXTRA_KEY_MESSAGES_THREAD = "EXTRA_KEY_MESSAGES_THREAD";

	/**
	 * These are the count indices, and arrays indexed by message type, such as counts,
	 * MessagesTypesAsString and outgoing ratios, follow this order.
	 */
	public static final int SMS_MessagesCountIndex = 0;
	public static final int CallLogCountIndex = 1;
	public static final int MMS_MessagesCountIndex = 2;
	public static final int VoiceMessagesCountIndex = 3;

	public static final int SMS_OutgoingRatioIndex = 0;
	public static final int CallLog_OutgoingRatioIndex = 1;
	public static final int MMS_OutgoingRatioIndex = 2;
	public static final int Voice_OutgoingRatioIndex = 3;

	/**
	 * Sub-type indices 0 to 8 line up with MessagesSubTypeNames and DefaultMessagesSubTypesRatios,
	 * and SMS reuses index 0.
	 */
	public static final int CallLog_MissedRatioIndex = 1;
	public static final int CallLog_RejectedRatioIndex = 2;
	public static final int CallLog_CompletedRatioIndex = 3;
	public static final int CallLog_UncompletedRatioIndex = 4;

	public static final int MMS_ImageAttachmentRatioIndex = 5;
	public static final int MMS_AudioAttachmentRatioIndex = 6;
	public static final int MMS_VideoAttachmentRatioIndex = 7;

	public static final int SMS_SubTypeRatioIndex = SMS_MessagesCountIndex;
	public static final int Voice_SubTypeRatioIndex = 8;
	public static final int[] SMS_SubTypeRatioIndices = { SMS_SubTypeRatioIndex };
	public static final int[] CallLogSubTypeRatioIndices = { CallLog_MissedRatioIndex,
			CallLog_RejectedRatioIndex, CallLog_CompletedRatioIndex, CallLog_UncompletedRatioIndex };
	public static final int[] MMS_SubTypeRatioIndices = { MMS_ImageAttachmentRatioIndex, MMS_AudioAttachmentRatioIndex,
			MMS_VideoAttachmentRatioIndex };
	public static final int[] Voice_SubTypeRatioIndices = { Voice_SubTypeRatioIndex };

	
	/**
	 * Holds one default per sub-type: the call-log sub-types split evenly at 0.25 each, the three
	 * MMS attachment kinds get about a third each, and SMS and voice, each with a single sub-type,
	 * get 1.
	 */
	public static final double[] DefaultMessagesSubTypesRatios = {
			1,
			1.0 / CallLogSubTypeRatioIndices.length,
			1.0 / CallLogSubTypeRatioIndices.length,
			1.0 / CallLogSubTypeRatioIndices.length,
			1.0 / CallLogSubTypeRatioIndices.length,
			0.333334,
			0.333334,
			0.333334,
			1
			};
	
	/**
	 * By default half of each message type is outgoing, indexed by count index.
	 */
	public static final double[] DefaultMessagesTypesOutgoingRatios = { 0.5, 0.5, 0.5, 0.5 };

	public static final int[] MessagesTypes = { SMS_MessagesCountIndex, CallLogCountIndex, MMS_MessagesCountIndex,
			VoiceMessagesCountIndex };

	public static final int SMS_And_CallLog_Group = 0;
	public static final int MMS_And_VoiceMessage_Group = 1;

	/**
	 * Row i lists the count indices summed into group i, and GroupIndices,
	 * GroupsLimitsPerDirection and the group sums use the same row order.
	 */
	public static final int[][] Groups = { { SMS_MessagesCountIndex, CallLogCountIndex },
			{ MMS_MessagesCountIndex, VoiceMessagesCountIndex } };

	public static final int[] GroupIndices = { SMS_And_CallLog_Group, MMS_And_VoiceMessage_Group };
	public static final int[] GroupsLimitsPerDirection = { MaxSMS_CallLog_PerDirection, MaxMMS_Voice_PerDirection };
	public static final int[] MessagesTypesOutgoingRatioIndices = { SMS_OutgoingRatioIndex, CallLog_OutgoingRatioIndex,
			MMS_OutgoingRatioIndex, Voice_OutgoingRatioIndex };
	/**
	 * Both are derived from array lengths, so DataSize is 4 and GroupsCount is 2, and adding a
	 * type or group resizes the arrays that depend on them.
	 */
	public static final int DataSize = MessagesTypes.length;
	public static final int GroupsCount = Groups.length;

	public static final String[] MessagesTypesAsString = { "SMS", "Call Log", "MMS", "Voice Message" };

	public static final String[] MessagesSubTypeNames = { "SMS", "Missed Call", "Rejected Call", "Completed Call",
			"Uncompleted Call", "Image", "Audio", "Video", "Voice Message" };

	public static final Boolean[] MessagesSubTypeForceOutgoing = { null, false, true, null, null, null, null, null, null };

	/**
	 * Positions 0 to 3 follow the count indices and translate a type to its IUMessage constant.
	 */
	public static final int[] MessageTypeAsDefinedInEncore = { IUMessage.MESSAGE_TYPE_SMS, IUMessage.MESSAGE_TYPE_CALL_LOG, IUMessage.MESSAGE_TYPE_MMS, IUMessage.MESSAGE_TYPE_VOICE_MESSAGE, IUMessage.MESSAGE_TYPE_VOICE_TEXT };

	/**
	 * Row i holds the sub-type indices of message type i; for example, row 1 gives call log's
	 * indices 1 to 4.
	 */
	public static final int[][] MessagesSubTypeRatios = { SMS_SubTypeRatioIndices, CallLogSubTypeRatioIndices, MMS_SubTypeRatioIndices, Voice_SubTypeRatioIndices };
}
