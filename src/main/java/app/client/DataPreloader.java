/*
 * Holds the raw JSON strings of cached entities and execution records for the offline stores. Each
 * setter is tagged by @IniConfig with the offline.ini section and key that corresponds to it. The
 * stores read these package-private fields directly and write back by passing the matching setter
 * name to updateValue.
 */
package app.client;

import de.ixvirex.rpdb.shared.config.ini.IniConfig;
import de.ixvirex.rpdb.shared.inject.Inject;

public class DataPreloader extends ConfigBase {

	@Inject(targets = "OfflineProvider")
	private Logger logger;

	/**
	 * Raw JSON text, null until its setter is called; every loading store treats null or blank as
	 * nothing cached.
	 */
	String attributesJson;
	String profilesJson;
	String entriesJson;
	String executedJson;
	String executedEaJson;
	String entriesNoDbJson;


	public DataPreloader() {
		super("offline.ini");
	}


	@IniConfig(section = "ENTITIES", key = "attributes")
	public void setAttributes(String attributesJson) {
		this.attributesJson = attributesJson;
	}


	@IniConfig(section = "ENTITIES", key = "profiles")
	public void setProfiles(String profileJson) {
		this.profilesJson = profileJson;
	}


	@IniConfig(section = "ENTITIES", key = "entries")
	public void setEntries(String entriesJson) {
		this.entriesJson = entriesJson;
	}


	@IniConfig(section = "ENTITIES", key = "entriesNoDB")
	public void setEntriesNoDB(String entriesNoDbJson) {
		this.entriesNoDbJson = entriesNoDbJson;
	}


	/**
	 * The CACHE section holds execution bookkeeping: IDs of executed entries and of executed
	 * 'execute always' entries, each read back as a List<Long>.
	 */
	@IniConfig(section = "CACHE", key = "entriesExecuted")
	public void setEntriesExecuted(String executedJson) {
		this.executedJson = executedJson;
	}


	@IniConfig(section = "CACHE", key = "entriesExecutedEA")
	public void setEntriesExecutedEA(String executedEaJson) {
		this.executedEaJson = executedEaJson;
	}
}
