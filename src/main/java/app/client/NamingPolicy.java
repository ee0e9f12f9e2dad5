package app.client;

import java.io.IOException;
import java.util.Map;

import com.google.gson.stream.JsonWriter;

/**
 * Writes the JSON key of a numeric field id. The keys are the Java field names, so these adapters
 * and reflective Gson agree.
 */
public final class NamingPolicy {

	/**
	 * Field id -> JSON key, read back by {@link ReflectionInfo}
	 */
	static final Map<Integer, String> KEYS = Map.ofEntries(Map.entry(3, "type"), Map.entry(6, "id"), Map.entry(7, "exec_response"),
			Map.entry(13, "version"), Map.entry(14, "entry"), Map.entry(15, "name"), Map.entry(19, "entryId"),
			Map.entry(21, "responseCode"), Map.entry(23, "isEntry"), Map.entry(27, "update"), Map.entry(36, "client"),
			Map.entry(37, "attribute"), Map.entry(38, "sortOrder"), Map.entry(43, "versionDateString"), Map.entry(45, "message"),
			Map.entry(47, "response"), Map.entry(49, "attributes"), Map.entry(50, "noDB"),
			Map.entry(60, "detailedErrorDescription"), Map.entry(61, "path"), Map.entry(62, "code"), Map.entry(63, "line"),
			Map.entry(64, "file"), Map.entry(65, "backtrace"), Map.entry(66, "error"));

	public final void writeName(JsonWriter writer, int id) throws IOException {
		writer.name(KEYS.get(id));
	}
}
