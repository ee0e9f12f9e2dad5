package app.client;

import java.util.List;

import com.google.gson.reflect.TypeToken;

/**
 * Helper to get a serializable {@code List<String>} type
 */
public final class StringListToken extends TypeToken<List<String>> {
}
