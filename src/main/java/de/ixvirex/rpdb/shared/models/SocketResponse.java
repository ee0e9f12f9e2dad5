/*
 * Wraps one SocketExecutionResponse and streams it as a single-property JSON object under numeric
 * id 7. The nested object is handed to the Injector's adapter for SocketExecutionResponse.
 */
package de.ixvirex.rpdb.shared.models;

import app.client.AdapterWriter;
import app.client.Injector;
import app.client.NamingPolicy;
import app.client.ReflectionInfo;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class SocketResponse {
    public SocketExecutionResponse executionResponse;

    /**
     * The nested response is written even when it is null.
     */
    public final void writeJson(Injector injector, JsonWriter writer, NamingPolicy names) {
        try {
            writer.beginObject();
            names.writeName(writer, 7);
            AdapterWriter.forClass(injector, SocketExecutionResponse.class, this.executionResponse)
                    .write(writer, this.executionResponse);
            writer.endObject();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only id 7 is read and anything else is skipped; an explicit null clears executionResponse.
     */
    public final void readJson(Injector injector, JsonReader reader, ReflectionInfo fieldIds) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                int fieldId = fieldIds.readFieldId(reader);
                boolean present = reader.peek() != JsonToken.NULL;
                switch (fieldId) {
                    case 7:
                        if (present) {
                            this.executionResponse = injector.adapter(SocketExecutionResponse.class)
                                    .read(reader);
                            continue;
                        }
                        this.executionResponse = null;
                        reader.nextNull();
                        continue;
                    default:
                        reader.skipValue();
                        continue;
                }
            }
            reader.endObject();
        } catch (Throwable thrown) {
            // Any failure, including checked IOExceptions from the reader, is rethrown unchanged
            // without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions of the JSON stream without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
