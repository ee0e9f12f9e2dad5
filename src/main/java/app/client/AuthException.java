/*
 * An exception for failed authentication that carries an AuthFailureType. The message comes from
 * that type's translation key. A type with no key (UNKNOWN or null) falls back to an empty or
 * given message.
 */
package app.client;

public final class AuthException extends Exception {
	private static final long serialVersionUID = -8319318060206597978L;

	public AuthFailureType type;

	/**
	 * UNKNOWN or a null type matches no branch and gets an empty message.
	 */
	public AuthException(final AuthFailureType type) {
		super(type == AuthFailureType.BASIC_AUTH ? Translations.translate("auth_failed_basic")
				: type == AuthFailureType.USERNAME_PASSWORD ? Translations.translate("auth_failed_userPassword")
						: type == AuthFailureType.API_KEY ? Translations.translate("auth_failed_api")
								: type == AuthFailureType.NO_URL ? Translations.translate("auth_noURL")
										: type == AuthFailureType.NO_CREDENTIALS ? Translations.translate("auth_no_credentials") : "");
		this.type = type;
	}

	/**
	 * A bare message always yields the UNKNOWN type.
	 */
	public AuthException(final String message) {
		super(message);
		this.type = AuthFailureType.UNKNOWN;
	}

	/**
	 * A known type replaces the given message, which is kept only for UNKNOWN or a null type.
	 */
	public AuthException(final String message,
			final AuthFailureType type) {
		super(type == AuthFailureType.BASIC_AUTH ? Translations.translate("auth_failed_basic")
				: type == AuthFailureType.USERNAME_PASSWORD ? Translations.translate("auth_failed_userPassword")
						: type == AuthFailureType.API_KEY ? Translations.translate("auth_failed_api")
								: type == AuthFailureType.NO_URL ? Translations.translate("auth_noURL")
										: type == AuthFailureType.NO_CREDENTIALS ? Translations.translate("auth_no_credentials") : message);
		this.type = type;
	}
}
