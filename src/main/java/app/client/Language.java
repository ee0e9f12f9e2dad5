package app.client;

import java.util.Locale;

/**
 * The languages the texts are translated to.
 */
public enum Language {
	ENGLISH("en_US", Locale.ENGLISH), GERMAN("de_DE", Locale.GERMAN);

	public final String code;
	public final Locale locale;

	private Language(String code, Locale locale) {
		this.code = code;
		this.locale = locale;
	}
}
