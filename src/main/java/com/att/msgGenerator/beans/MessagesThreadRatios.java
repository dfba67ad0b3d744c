/*
 * Turns one MessagesThreadType's counts into fractions relative to its group and to the owning
 * MessagesBean. The constructor computes each group's share of the type's messages and then each
 * message type's share within its group. It also records the type's share of all bean messages and
 * of all bean threads. Sub-type and in/out ratios start as the shared defaults from the constants,
 * and the getters and setters copy arrays in and out.
 */
package com.att.msgGenerator.beans;

import com.att.msgGenerator.constants.MessageGeneratorConstants;

public class MessagesThreadRatios extends AbstractThreadManager implements
		MessageGeneratorConstants {
	private double[] messagesTypesGroupsRatios;
	private double[] messagesTypesRatios;
	private double[] messagesSubTypsRatios;
	private double[] messagesTypesOutgoingRatios;
	private MessagesThreadType thread;
	private double threadMessagesRatio;
	private double threadTypeCountRatio;

	public MessagesThreadRatios(MessagesThreadType thread, MessagesBean bean) {
		messagesTypesGroupsRatios = new double[GroupIndices.length];
		messagesTypesRatios = new double[DataSize];

		// Both default arrays are referenced, not copied, and the getters return clones so callers
		// of them cannot alter the shared constants.
		messagesSubTypsRatios = DefaultMessagesSubTypesRatios;
		
		messagesTypesOutgoingRatios = DefaultMessagesTypesOutgoingRatios;

		// This must be set before the group calculation, which reads thread.getThreadCount().
		this.thread = thread;
		threadMessagesRatio = thread.getTotalMessagesInThread();
		threadMessagesRatio /= bean.getTotalMessages();
		
		threadTypeCountRatio = thread.getThreadCount();
		threadTypeCountRatio /= bean.getTotalThreadCount();
		
		calculateMessagesTypeGroupsRatios(thread.getTotalMessagesInThread(), thread.getGroupMessagesSums());
	}

	/**
	 * Example: threadCount 2 and counts {3,1,4,0} give group sums {4,4} and a total of 16, so each
	 * group ratio is 4/16*2 = 0.5. A zero total yields NaN.
	 */
	private void calculateMessagesTypeGroupsRatios(int totalMessages, int[] groupsData) {
		for (int i = 0; i < GroupIndices.length; i++) {
			messagesTypesGroupsRatios[GroupIndices[i]] = groupsData[GroupIndices[i]];
			messagesTypesGroupsRatios[GroupIndices[i]] /= totalMessages;
			// The total covers all threads of the type while group sums are per thread.
			messagesTypesGroupsRatios[GroupIndices[i]] *= thread.getThreadCount();
			calculateMessagesTypesRatios(i, groupsData[GroupIndices[i]], thread.getNodeMessagesCount());
		}
	}

	/**
	 * Each member type's count is divided by its group's per-thread sum, so counts {3,1,4,0} give
	 * SMS 0.75, call log 0.25, MMS 1 and voice 0.
	 */
	private void calculateMessagesTypesRatios(int groupIndex, int groupsMessagesCount, int[] data) {
		for (int i = 0; i < Groups[groupIndex].length; i++) {
			messagesTypesRatios[Groups[groupIndex][i]] = data[Groups[groupIndex][i]];
			// An empty group sets its members to 0 instead of dividing by zero.
			if (groupsMessagesCount == 0) {
				messagesTypesRatios[Groups[groupIndex][i]] = 0;
			} else {
				messagesTypesRatios[Groups[groupIndex][i]] /= groupsMessagesCount;
			}
		}
	}

	@Override
	public String toString() {
		String toRet = "";

		toRet += "Groups Ratios: " + getArrayAsString(messagesTypesGroupsRatios) + "\n";
		toRet += "Nodes Ratios: " + getArrayAsString(messagesTypesRatios) + "\n";
		toRet += "Sub-Type Ratios: " + getArrayAsString(messagesSubTypsRatios) + "\n";
		toRet += "In/Out Ratios: " + getArrayAsString(messagesTypesOutgoingRatios) + "\n";

		return toRet;
	}

	public String getLabel() {
		return thread.getLabel();
	}

	public final double[] getGroupsMessagesRatios() {
		return messagesTypesGroupsRatios.clone();
	}

	public final void setGroupsMessagesRatios(double[] groupsMessagesRatios) {
		this.messagesTypesGroupsRatios = groupsMessagesRatios.clone();
	}

	public final double[] getNodesMessagesRatios() {
		return messagesTypesRatios.clone();
	}

	public final void setGroupNodesMessagesRatios(double[] groupNodesMessagesRatios) {
		this.messagesTypesRatios = groupNodesMessagesRatios.clone();
	}

	public final double getThreadMessagesRatio() {
		return threadMessagesRatio;
	}

	public final void setThreadMessagesRatio(double threadMessagesRatio) {
		this.threadMessagesRatio = threadMessagesRatio;
	}
	
	public double[] getOutgoingRatios() {
		return messagesTypesOutgoingRatios.clone();
	}

	public double[] getSubTypsRatios() {
		return messagesSubTypsRatios.clone();
	}
	
	public double getThreadTypeCountRatio() {
		return threadTypeCountRatio;
	}
}
