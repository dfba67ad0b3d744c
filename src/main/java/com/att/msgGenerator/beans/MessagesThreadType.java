/*
 * Describes one kind of conversation thread: a label, how many threads of that kind exist, and
 * per-thread message counts by type. The constructor copies the counts, sums them per group, and
 * multiplies the total of all groups by the thread count. MessagesThreadRatios and MessagesBean
 * read these values later.
 */
package com.att.msgGenerator.beans;

import com.att.msgGenerator.constants.MessageGeneratorConstants;

import java.io.Serializable;

public class MessagesThreadType extends AbstractThreadManager implements Serializable, MessageGeneratorConstants {
	private static final long serialVersionUID = -255182302485637839L;
	private int totalMessagesInThreadType;
	private String label;
	private int threadCount;
	private int[] nodeMessagesCount;
	private int[] groupMessagesSums;

	/**
	 * All message counts start at zero, so the total is zero.
	 */
	public MessagesThreadType(String label, int threadCount) {
		this(label, threadCount, new int[DataSize]);
	}

	public MessagesThreadType(String label, int threadCount, int... threadData) {
		this.label = label;
		this.threadCount = threadCount;

		// do deep copy
		nodeMessagesCount = new int[DataSize];
		// Shorter input leaves the remaining counts at zero, and input longer than DataSize makes
		// arraycopy throw.
		System.arraycopy(threadData, 0, nodeMessagesCount, 0, threadData.length);

		groupMessagesSums = new int[GroupsCount];

		calculateSums();
	}

	/**
	 * This must run only once, since both sums accumulate with +=. Example: counts {3,1,4,0} and
	 * threadCount 2 give sums {4,4} and a total of 16.
	 */
	private void calculateSums() {
		for (int i = 0; i < GroupIndices.length; i++) {
			for (int j = 0; j < Groups[i].length; j++) {
				groupMessagesSums[i] += nodeMessagesCount[Groups[i][j]];
			}
		}

		for (int i = 0; i < GroupIndices.length; i++) {
			totalMessagesInThreadType += groupMessagesSums[GroupIndices[i]];
		}

		totalMessagesInThreadType *= threadCount;
	}
	
	@Override
	public String toString() {
		String toRet = label + ":\n";

		toRet += "Messages Spread: " + getArrayAsString(nodeMessagesCount) + "\n";
		toRet += "Group Sums: " + getArrayAsString(groupMessagesSums) + "\n";

		return toRet;
	}

	public String getLabel() {
		return label;
	}

	public final int getThreadCount() {
		return threadCount;
	}

	/**
	 * This does not recompute totalMessagesInThreadType, which stays scaled by the old count.
	 */
	public final void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int[] getNodeMessagesCount() {
		return nodeMessagesCount != null? nodeMessagesCount.clone() : null;
	}

	public int[] getGroupMessagesSums() {
		return groupMessagesSums != null? groupMessagesSums.clone() : null;
	}

	/**
	 * Returns the per-thread count, not multiplied by threadCount.
	 */
	public int getTotalSms() {
		return nodeMessagesCount[SMS_MessagesCountIndex];
	}

	public int getTotalMms() {
		return nodeMessagesCount[MMS_MessagesCountIndex];
	}
	
	public int getTotalCallLogs() {
		return nodeMessagesCount[CallLogCountIndex];
	}

	public int getTotalVoicemails() {
		return nodeMessagesCount[VoiceMessagesCountIndex];
	}

	public int getTotalMessagesInThread() {
		return totalMessagesInThreadType;
	}
}
