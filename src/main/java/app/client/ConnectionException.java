package app.client;

/**
 * The server could not be reached.
 */
public final class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException() {
		super(Translations.translate("connection_failed"));
	}
}
