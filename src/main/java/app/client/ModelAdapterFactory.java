package app.client;

import de.ixvirex.rpdb.shared.api.response.ErrorResponse;
import de.ixvirex.rpdb.shared.models.Profile;
import de.ixvirex.rpdb.shared.models.ResponseMessage;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;
import de.ixvirex.rpdb.shared.models.SocketMessage;
import de.ixvirex.rpdb.shared.models.SocketResponse;
import de.ixvirex.rpdb.shared.models.Update;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Serves the models that read and write themselves by field id, and the error responses.
 */
final class ModelAdapterFactory implements TypeAdapterFactory {

	private final Injector injector;
	private final NamingPolicy naming = new NamingPolicy();
	private final ReflectionInfo reflection = new ReflectionInfo();

	ModelAdapterFactory(Injector injector) {
		this.injector = injector;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		Class<?> raw = type.getRawType();
		TypeAdapter<?> adapter;
		if (raw == ErrorResponse.class) {
			adapter = new ErrorResponseAdapter(injector, naming, reflection);
		} else if (raw == ErrorResponse.Container.class) {
			adapter = new ErrorContainerAdapter(injector, naming, reflection);
		} else if (raw == Profile.class) {
			adapter = new ModelAdapter<>(Profile::new, (v, w) -> v.writeJson(injector, w, naming), (v, r) -> v.readJson(injector, r, reflection));
		} else if (raw == ResponseMessage.class) {
			adapter = new ModelAdapter<>(ResponseMessage::new, (v, w) -> v.writeJson(w, naming), (v, r) -> v.readJson(r, reflection));
		} else if (raw == SocketExecutionResponse.class) {
			adapter = new ModelAdapter<>(SocketExecutionResponse::new, (v, w) -> v.writeJson(injector, w, naming), (v, r) -> v.readJson(injector, r, reflection));
		} else if (raw == SocketMessage.class) {
			adapter = new ModelAdapter<>(SocketMessage::new, (v, w) -> v.writeJson(injector, w, naming), (v, r) -> v.readJson(injector, r, reflection));
		} else if (raw == SocketResponse.class) {
			adapter = new ModelAdapter<>(SocketResponse::new, (v, w) -> v.writeJson(injector, w, naming), (v, r) -> v.readJson(injector, r, reflection));
		} else if (raw == Update.class) {
			adapter = new ModelAdapter<>(Update::new, (v, w) -> v.writeJson(injector, w, naming), (v, r) -> v.readJson(injector, r, reflection));
		} else {
			return null;
		}
		return (TypeAdapter<T>) adapter;
	}

	/**
	 * Reads and writes a model through its own readJson and writeJson
	 */
	private static final class ModelAdapter<M> extends TypeAdapter<M> implements AdapterFactory {
		private final Supplier<M> factory;
		private final BiConsumer<M, JsonWriter> writer;
		private final BiConsumer<M, JsonReader> reader;

		ModelAdapter(Supplier<M> factory, BiConsumer<M, JsonWriter> writer, BiConsumer<M, JsonReader> reader) {
			this.factory = factory;
			this.writer = writer;
			this.reader = reader;
		}

		@Override
		public void write(JsonWriter out, M value) throws IOException {
			if (value == null) {
				out.nullValue();
				return;
			}
			writer.accept(value, out);
		}

		@Override
		public M read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			M value = factory.get();
			reader.accept(value, in);
			return value;
		}
	}
}
