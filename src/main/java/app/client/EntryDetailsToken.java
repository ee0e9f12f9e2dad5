package app.client;

import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.UpdateDetails;

import com.google.gson.reflect.TypeToken;

/**
 * Helper to get a serializable {@code UpdateDetails<Entry>} type
 */
public final class EntryDetailsToken extends TypeToken<UpdateDetails<Entry>> {
}
