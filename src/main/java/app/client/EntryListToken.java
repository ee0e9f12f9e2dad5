package app.client;

import de.ixvirex.rpdb.shared.models.Entry;

import java.util.List;

import com.google.gson.reflect.TypeToken;

/**
 * Helper to get a serializable {@code List<Entry>} type
 */
public final class EntryListToken extends TypeToken<List<Entry>> {
}
