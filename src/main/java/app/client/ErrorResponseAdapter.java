package app.client;

import de.ixvirex.rpdb.shared.api.response.ErrorResponse;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Adapter for serializing {@link ErrorResponse}s.
 */
public final class ErrorResponseAdapter extends TypeAdapter<Object> implements AdapterFactory {

	private Injector context;
	private NamingPolicy naming;
	private ReflectionInfo reflection;

	public ErrorResponseAdapter(Injector context, NamingPolicy naming, ReflectionInfo reflection) {
		this.context = context;
		this.naming = naming;
		this.reflection = reflection;
	}

	/**
	 * The response writes itself, with field names given by the naming policy.
	 */
	@Override
	public final void write(JsonWriter out, Object value) throws IOException {
		if (value == null) {
			out.nullValue();
			return;
		}
		((ErrorResponse) value).writeJson(context, out, naming);
	}

	@Override
	public final Object read(JsonReader in) throws IOException {
		// Consumes the JSON null token before returning null so the stream stays in step.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		ErrorResponse value = new ErrorResponse();
		// The response reads its own fields, with names mapped to field ids by the reflection info.
		value.readJson(context, in, reflection);
		return value;
	}
}
