package app.client;

import java.util.List;

import com.google.gson.reflect.TypeToken;

/**
 * Helper to get a serializable {@code List<Long>} type
 */
public final class LongListToken extends TypeToken<List<Long>> {
}
