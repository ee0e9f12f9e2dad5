package app.client;

import java.lang.reflect.Type;
import java.util.Calendar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

/**
 * The JSON converter of the program: Gson with the adapters of the models.
 */
public final class Injector {

	private final Gson gson;

	public Injector() {
		gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ModelAdapterFactory(this))
				.registerTypeHierarchyAdapter(Calendar.class, new CalendarAdapter())
				.create();
	}

	public final <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public final <T> T fromJson(String json, Type type) {
		return gson.fromJson(json, type);
	}

	public final <T> T fromJson(JsonReader reader, Type type) {
		return gson.fromJson(reader, type);
	}

	public final String toJson(Object value) {
		return gson.toJson(value);
	}

	public final <T> TypeAdapter<T> adapter(Class<T> type) {
		return gson.getAdapter(type);
	}

	public final <T> TypeAdapter<T> tokenAdapter(TypeToken<T> token) {
		return gson.getAdapter(token);
	}
}
