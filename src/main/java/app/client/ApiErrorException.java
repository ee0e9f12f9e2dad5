package app.client;

import de.ixvirex.rpdb.shared.api.response.ErrorResponse;

/**
 * The server refused a request (status 400 to 499) with the given error.
 */
public final class ApiErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public final ErrorResponse error;

	public ApiErrorException(ErrorResponse error) {
		super(error.getMessage());
		this.error = error;
	}
}
