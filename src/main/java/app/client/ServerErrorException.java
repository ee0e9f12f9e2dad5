package app.client;

/**
 * The server answered with an error of its own (status 500 and above).
 */
public final class ServerErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerErrorException() {
		super(Translations.translate("unknown_serverError"));
	}
}
