package app.client;

import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * Picks the adapter to write a field value with.
 */
public final class AdapterWriter {

	/**
	 * The adapter of the value's runtime class where it is more specific than the declared one
	 */
	@SuppressWarnings("unchecked")
	public static TypeAdapter<Object> forClass(Injector injector, Class<?> type, Object value) {
		Class<?> runtimeType = value != null && type.isInstance(value) ? value.getClass() : type;
		return (TypeAdapter<Object>) (TypeAdapter<?>) injector.adapter(runtimeType);
	}

	/**
	 * The adapter of the declared generic type, which says more than the value's runtime class
	 */
	@SuppressWarnings("unchecked")
	public static TypeAdapter<Object> forToken(Injector injector, TypeToken<?> token, Object value) {
		return (TypeAdapter<Object>) (TypeAdapter<?>) injector.tokenAdapter(token);
	}
}
