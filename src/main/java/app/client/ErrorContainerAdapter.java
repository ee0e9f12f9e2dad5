package app.client;

import de.ixvirex.rpdb.shared.api.response.ErrorResponse.Container;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Adapter for serializing {@link Container}s.
 */
public final class ErrorContainerAdapter extends TypeAdapter<Object> implements AdapterFactory {

	private Injector context;
	private NamingPolicy naming;
	private ReflectionInfo reflection;

	public ErrorContainerAdapter(Injector context, NamingPolicy naming, ReflectionInfo reflection) {
		this.context = context;
		this.naming = naming;
		this.reflection = reflection;
	}

	/**
	 * Serialization is left to the container itself, with the injected context and naming
	 * policy.
	 */
	@Override
	public final void write(JsonWriter out, Object value) throws IOException {
		if (value == null) {
			out.nullValue();
			return;
		}
		((Container) value).writeJson(context, out, naming);
	}

	@Override
	public final Object read(JsonReader in) throws IOException {
		// Consumes the JSON null token so the reader moves past it before returning null.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		Container value = new Container();
		// The container fills itself, with field names mapped to field ids by the reflection info.
		value.readJson(context, in, reflection);
		return value;
	}
}
