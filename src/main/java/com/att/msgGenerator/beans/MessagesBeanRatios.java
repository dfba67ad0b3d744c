/*
 * Holds the bean-wide ratio from MessagesBean.extractRatios and one MessagesThreadRatios per
 * thread type, in the bean's thread order, plus an optional label.
 */
package com.att.msgGenerator.beans;

import com.att.msgGenerator.constants.MessageGeneratorConstants;

public final class MessagesBeanRatios implements MessageGeneratorConstants {
	private String label;
	MessagesThreadRatios[] threadsRatios;
	private double messagesToThreads;

	public MessagesBeanRatios(double messagesToThreads, MessagesThreadRatios[] threadsRatios) {
		this.threadsRatios = threadsRatios.clone();
		this.messagesToThreads = messagesToThreads;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final int getThreadTypesCount() {
		return threadsRatios.length;
	}

	/**
	 * threadIndex must be below getThreadTypesCount, or the array access throws.
	 */
	public MessagesThreadRatios getThreadRatios(int threadIndex) {
		return threadsRatios[threadIndex];
	}

	public String getThreadTypeLabel(int threadIndex) {
		return threadsRatios[threadIndex].getLabel();
	}

	/**
	 * Returns whatever the constructor received; extractRatios supplies threads divided by
	 * messages.
	 */
	public double getMessagesToThreads() {
		return messagesToThreads;
	}
}
