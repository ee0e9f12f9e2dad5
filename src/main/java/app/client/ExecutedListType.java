package app.client;

import java.util.List;

import com.google.gson.reflect.TypeToken;

/**
 * Fixes the type argument to List<Long> for the JSON read in OfflineStore.
 */
@SuppressWarnings("serial")
final class ExecutedListType extends TypeToken<List<Long>> {
	// the store that requested this type
	final OfflineStore owner;

	ExecutedListType(OfflineStore owner) {
		super();
		this.owner = owner;
	}
}
