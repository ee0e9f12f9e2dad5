package app.client;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.stream.JsonReader;

/**
 * Reads the next JSON key and returns its field id; an unknown key gives -1, which no model knows.
 */
public final class ReflectionInfo {

	private static final Map<String, Integer> IDS = NamingPolicy.KEYS.entrySet().stream()
			.collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

	public final int readFieldId(JsonReader reader) throws IOException {
		return IDS.getOrDefault(reader.nextName(), -1);
	}
}
