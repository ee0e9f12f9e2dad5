/*
 * An IOException for API calls whose cause is attached through initCause.
 */
package app.client;

import java.io.IOException;

public final class ApiIOException extends IOException {
	private static final long serialVersionUID = 1L;

	public ApiIOException(final String message) {
		super(message);
	}

	public ApiIOException(final String message, final Throwable cause) {
		super(message);
		initCause(cause);
	}

	/**
	 * Only the cause is set, so the message stays null.
	 */
	public ApiIOException(final Throwable cause) {
		initCause(cause);
	}

}
