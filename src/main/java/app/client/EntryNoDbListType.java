package app.client;

import de.ixvirex.rpdb.shared.models.Entry;

import java.util.List;

/**
 * Fixes the type argument to List<Entry> for the JSON read in OfflineStore.
 */
@SuppressWarnings("serial")
final class EntryNoDbListType extends TypeHolder<List<Entry>> {
	// the store that requested this type
	final OfflineStore owner;

	EntryNoDbListType(OfflineStore owner) {
		super();
		this.owner = owner;
	}
}
