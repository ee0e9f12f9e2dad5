package app.client;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * One resource bundle of translations (for example "translation.shared") in the chosen language.
 */
public final class TranslationBundle {

	/**
	 * Reports missing translations
	 */
	public static Logger instance;

	private final String baseName;
	public ResourceBundle resourceBundle;

	public TranslationBundle(String baseName) {
		this.baseName = baseName;
		setLanguage(null);
	}

	/**
	 * Loads the texts of the given language; null uses the language of the system.
	 */
	public final void setLanguage(Language language) {
		resourceBundle = language == null ? ResourceBundle.getBundle(baseName)
				: ResourceBundle.getBundle(baseName, language.locale,
						ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	public final boolean containsKey(String key) {
		return resourceBundle.containsKey(key);
	}

	/**
	 * Returns the text of the key with its placeholders filled by the objects; the placeholders are
	 * filled when objects are given or {@code replace} is set. A missing key is returned as it is.
	 */
	public final String getString(String key, boolean replace, String... objects) {
		if (!containsKey(key)) {
			if (instance != null) {
				instance.log("w", "No translation found for key \"{0}\"", key);
			}
			return key;
		}
		String text = resourceBundle.getString(key);
		if (!replace && (objects == null || objects.length == 0)) {
			return text;
		}
		MessageFormat format = new MessageFormat(text, resourceBundle.getLocale() == null ? Locale.ROOT : resourceBundle.getLocale());
		return format.format(objects == null ? new Object[0] : objects);
	}
}
