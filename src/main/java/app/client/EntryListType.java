/*
 * Gson TypeToken subclass capturing List<Entry>, so OfflineStore can parse the cached entries JSON
 * into a typed list.
 */
package app.client;

import de.ixvirex.rpdb.shared.models.Entry;

import java.util.List;

import com.google.gson.reflect.TypeToken;

@SuppressWarnings("serial")
final class EntryListType extends TypeToken<List<Entry>> {
	// the store that requested this type
	final OfflineStore owner;

	EntryListType(OfflineStore owner) {
		super();
		this.owner = owner;
	}
}
