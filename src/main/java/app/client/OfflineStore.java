/*
 * Persists and restores four lists kept as JSON in DataPreloader: the entries, the entriesNoDB
 * entries, and the IDs of executed and of executed 'execute always' entries. Each save serializes
 * with Injector and hands the text to updateValue together with the name of the setter for that
 * value. Each load reads the cached field and returns null when it is null or blank. It also
 * returns null, after logging, when parsing throws. Callers therefore get null for both missing
 * and unreadable data rather than an exception.
 */
package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Entry;

import java.lang.reflect.Type;
import java.util.List;

public class OfflineStore {

	@Inject(targets = "EntryOffline")
	private Logger logger;

	@Inject
	private DataPreloader offlineProvider;


	public final void saveEntries(List<Entry> entries) {
		String json = new Injector().toJson(entries);
		// The string matches the name of DataPreloader.setEntries, the setter that holds this
		// value.
		offlineProvider.updateValue("setEntries", json);
	}


	public final List<Entry> loadEntries() {
		String json = offlineProvider.entriesJson;
		if (json == null || json.isBlank())
			return null;
		List<Entry> offlineEntries;
		// A fresh TypeToken subclass keeps the List<Entry> element type, which a plain List.class
		// would lose to erasure.
		Type listType = new EntryListType(this).getType();
		try {
			offlineEntries = new Injector().fromJson(json, listType);
		} catch (Exception e) {
			logger.log("e", e, "Couldn't parse the offline data.");
			return null;
		}
		return offlineEntries;
	}


	public final void saveEntriesNoDb(List<Entry> entries) {
		String json = new Injector().toJson(entries);
		offlineProvider.updateValue("setEntriesNoDB", json);
	}


	public final List<Entry> loadEntriesNoDb() {
		String json = offlineProvider.entriesNoDbJson;
		if (json == null || json.isBlank())
			return null;
		List<Entry> entriesNoDb;
		Type listType = new EntryNoDbListType(this).getType();
		try {
			entriesNoDb = new Injector().fromJson(json, listType);
		} catch (Exception e) {
			logger.log("e", e, "Couldn't parse the offline data.");
			return null;
		}
		return entriesNoDb;
	}


	public final void saveExecutedEa(List<Long> executedEa) {
		String json = new Injector().toJson(executedEa);
		offlineProvider.updateValue("setEntriesExecutedEA", json);
	}


	public final List<Long> loadExecutedEa() {
		String json = offlineProvider.executedEaJson;
		if (json == null || json.isBlank())
			return null;
		List<Long> executedEa;
		Type listType = new ExecutedEaListType(this).getType();
		try {
			// The JSON array is read as List<Long>. ApiClient.init accepts the null returned for
			// missing data and checks for emptiness itself.
			executedEa = new Injector().fromJson(json, listType);
		} catch (Exception e) {
			logger.log("e", e, "Couldn't parse the offline data.");
			return null;
		}
		return executedEa;
	}


	public final void saveExecuted(List<Long> executed) {
		String json = new Injector().toJson(executed);
		offlineProvider.updateValue("setEntriesExecuted", json);
	}


	public final List<Long> loadExecuted() {
		String json = offlineProvider.executedJson;
		if (json == null || json.isBlank())
			return null;
		List<Long> executed;
		Type listType = new ExecutedListType(this).getType();
		try {
			executed = new Injector().fromJson(json, listType);
		} catch (Exception e) {
			logger.log("e", e, "Couldn't parse the offline data.");
			return null;
		}
		return executed;
	}

}
