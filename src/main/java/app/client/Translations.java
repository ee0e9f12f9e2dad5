package app.client;

import java.util.ArrayList;

/**
 * Static class to manage translations that can be requested everywhere<br>
 * Bundles can be added to this combined translation. The method
 * {@link #translate(String, boolean, String...)} looks in all bundles for a key
 * to find the correct translation
 *
 **/
public final class Translations {
    /**
     * The primary bundle with the shared texts
     */
    public static final TranslationBundle sharedBundle = new TranslationBundle("translation.shared");

    private static final ArrayList<TranslationBundle> bundles = new ArrayList<>();
    public static Language language = null;

    /**
     * Returns the translation of the <code>key</code>, filled with the given
     * elements of <code>objects</code>
     *
     * @param key     the unique identifier of the translation
     * @param replace whether to replace the generated translation of the key or
     *                not
     * @param objects the potential values to replace
     * @return the found translation
     */
    public static String translate(String key, boolean replace, String... objects) {
        // The shared bundle takes priority, so a key found there hides the same key in added
        // bundles.
        if (sharedBundle.containsKey(key))
            return sharedBundle.getString(key, replace, objects);

        // Among added bundles, the first one added that has the key wins.
        TranslationBundle bundle = bundles.stream().filter(b -> b.containsKey(key)).findFirst().orElse(null);
        if (bundle != null)
            return bundle.getString(key, replace, objects);

        // With no bundle holding the key, the shared bundle still answers.
        return sharedBundle.getString(key, replace, objects);
    }

    /**
     * Returns the translation of the <code>key</code>, filled with the given
     * elements of <code>objects</code><br>
     * This calls <code>translate(key, false, objects)</code>
     *
     * @param key     the unique identifier of the translation
     * @param objects the potential values to replace
     * @return the found translation
     */
    public static String translate(String key, String... objects) {
        return translate(key, false, objects);
    }

    public static void setLanguage(Language language) {
        sharedBundle.setLanguage(language);
        bundles.forEach(b -> b.setLanguage(language));
        // Kept so that bundles added later get the same language in addBundle.
        Translations.language = language;
    }

    public static Language detectLanguage() {
        // Uses the locale the shared resource bundle resolved to. Any language other than English
        // or German falls back to English.
        String lang = sharedBundle.resourceBundle.getLocale().getLanguage();
        if (lang.equals(Language.ENGLISH.locale.getLanguage()))
            return Language.ENGLISH;
        else if (lang.equals(Language.GERMAN.locale.getLanguage()))
            return Language.GERMAN;
        return Language.ENGLISH;
    }

    public static void addBundle(TranslationBundle bundle) {
        // A bundle added before any setLanguage call gets its language when setLanguage runs.
        bundles.add(bundle);
        if (language != null)
            bundle.setLanguage(language);
    }
}
