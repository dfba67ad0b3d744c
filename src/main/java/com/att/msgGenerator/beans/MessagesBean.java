/*
 * Holds a fixed set of thread types, sums their message and thread counts once at construction,
 * and derives a MessagesBeanRatios with one MessagesThreadRatios per type.
 */
package com.att.msgGenerator.beans;

import com.att.msgGenerator.constants.MessageGeneratorConstants;

public class MessagesBean implements MessageGeneratorConstants {
	private final MessagesThreadType[] threads;
	private int totalMessages;
	private int totalThreads;

	public MessagesBean(MessagesThreadType... threads) {
		this.threads = threads.clone();

		// calculate totals
		for (MessagesThreadType messagesThread : this.threads) {
			totalMessages += messagesThread.getTotalMessagesInThread();
			totalThreads += messagesThread.getThreadCount();
		}
	}

	public final int getTotalMessages() {
		return totalMessages;
	}

	/**
	 * Replaces the sum built by the constructor, and it is never recomputed from threads;
	 * extractRatios and every MessagesThreadRatios divide by this value.
	 */
	public final void setTotalMessages(int totalMessages) {
		this.totalMessages = totalMessages;
	}

	public final MessagesBeanRatios extractRatios() {
		int threadsInBean = threads.length;
		MessagesThreadRatios[] threadsRatios = new MessagesThreadRatios[threadsInBean];

		for (int i = 0; i < threadsInBean; i++) {
			threadsRatios[i] = new MessagesThreadRatios(threads[i], this);
		}

		// Passes threads per message: 4 threads over 16 messages gives 0.25, and zero messages
		// gives NaN or Infinity because the division is in double.
		MessagesBeanRatios ratios = new MessagesBeanRatios((double)totalThreads / totalMessages, threadsRatios);

		return ratios;
	}

	public double getTotalThreadCount() {
		return totalThreads;
	}
}
