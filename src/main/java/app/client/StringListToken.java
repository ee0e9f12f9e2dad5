package app.client;

import java.util.List;

/**
 * Helper to get a serializable {@code List<String>} type
 */
public final class StringListToken extends TypeToken<List<String>> {
}
