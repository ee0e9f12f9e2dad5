/*
 * Wraps a single client string and streams it as a one-property JSON object, with the property
 * handled by numeric id 36 on both the write and the read side. readJson accepts strings and
 * booleans, turns an explicit null into a null client, and skips any other property.
 */
package de.ixvirex.rpdb.shared.models;

import app.client.NamingPolicy;
import app.client.ReflectionInfo;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class ResponseMessage {

    public String client;

    /**
     * client is passed to JsonWriter.value even when it is null.
     */
    public final void writeJson(JsonWriter writer, NamingPolicy names) {
        try {
            writer.beginObject();
            names.writeName(writer, 36);
            writer.value(this.client);
            writer.endObject();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void readJson(JsonReader reader, ReflectionInfo fieldIds) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                int fieldId = fieldIds.readFieldId(reader);
                boolean present = reader.peek() != JsonToken.NULL;
                switch (fieldId) {
                    case 36:
                        if (present) {
                            // A boolean token becomes "true" or "false" instead of going to
                            // nextString.
                            if (reader.peek() != JsonToken.BOOLEAN) {
                                this.client = reader.nextString();
                                continue;
                            }
                            this.client = Boolean.toString(reader.nextBoolean());
                            continue;
                        }
                        this.client = null;
                        reader.nextNull();
                        continue;
                    // Any other id is skipped, so unknown properties are ignored.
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
