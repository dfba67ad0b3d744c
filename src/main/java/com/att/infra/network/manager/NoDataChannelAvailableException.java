/*
 * Signals, as an I/O failure, that no data channel is currently available.
 */
package com.att.infra.network.manager;

import java.io.IOException;

public final class NoDataChannelAvailableException extends IOException {
	private static final long serialVersionUID = -785433169180939664L;

	public NoDataChannelAvailableException() {
	}

	public NoDataChannelAvailableException(String message) {
		super(message);
	}
}
