/*
 * Models a profile with an id, a name, a sort order and a list of long attribute values, and
 * streams it to and from one JSON object with Gson's streaming API. Property names are written and
 * read by numeric id through NamingPolicy and ReflectionInfo, so writeJson and readJson must use
 * the same id for each field. Typed values go through adapters taken from the Injector, and every
 * failure leaves through sneakyThrow.
 */
package de.ixvirex.rpdb.shared.models;

import java.util.List;

import app.client.AdapterWriter;
import app.client.Injector;
import app.client.LongListToken;
import app.client.NamingPolicy;
import app.client.ReflectionInfo;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class Profile {
    private long id;
    private String name;
    private List<Long> attributes;
    private int sortOrder;

    public Profile() {}
    public Profile(long id, String name, int sortOrder, List<Long> attributes) {
        this.id = id;
        this.name = name;
        this.sortOrder = sortOrder;
        this.attributes = attributes;
    }

    /**
     * Writes the fields in a fixed order. The ids 6, 15, 38 and 49 are the ones readJson switches
     * on, so changing the id on one side alone breaks round trips.
     */
    public final void writeJson(Injector injector, JsonWriter writer, NamingPolicy names) {
        try {
            writer.beginObject();
            names.writeName(writer, 6);
            // The primitive id is boxed because the adapter lookup and its write take an object,
            // with long.class as the declared type.
            Long boxedId = Long.valueOf(this.id);
            AdapterWriter.forClass(injector, long.class, boxedId).write(writer, boxedId);
            names.writeName(writer, 15);
            writer.value(this.name);
            names.writeName(writer, 38);
            writer.value(this.sortOrder);
            names.writeName(writer, 49);
            // A type-token adapter is used so the element type Long of the list is known.
            AdapterWriter.forToken(injector, new LongListToken(), this.attributes).write(writer, this.attributes);
            writer.endObject();
        } catch (Throwable thrown) {
            // Checked IOExceptions from JsonWriter are rethrown unwrapped, so callers see the
            // original exception type.
            throw sneakyThrow(thrown);
        }
    }

    public final void readJson(Injector injector, JsonReader reader, ReflectionInfo fieldIds) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                int fieldId = fieldIds.readFieldId(reader);
                // Checked once before the switch so each branch can consume an explicit JSON null
                // with nextNull and keep the reader in step.
                boolean present = reader.peek() != JsonToken.NULL;
                switch (fieldId) {
                    case 6:
                        if (present) {
                            this.id = injector.adapter(Long.class).read(reader);
                            continue;
                        }
                        // id is a primitive, so a JSON null keeps the previous value, which is
                        // zero on a fresh object.
                        reader.nextNull();
                        continue;
                    case 15:
                        if (present) {
                            // A JSON boolean is accepted for this string field and stored as text,
                            // so true becomes "true".
                            if (reader.peek() != JsonToken.BOOLEAN) {
                                this.name = reader.nextString();
                                continue;
                            }
                            this.name = Boolean.toString(reader.nextBoolean());
                            continue;
                        }
                        this.name = null;
                        reader.nextNull();
                        continue;
                    case 38:
                        if (present) {
                            try {
                                // nextInt rejects values that are not exact ints, such as 2.5, and
                                // that NumberFormatException is rethrown as JsonSyntaxException.
                                this.sortOrder = reader.nextInt();
                                continue;
                            } catch (NumberFormatException e) {
                                throw new JsonSyntaxException(e);
                            }
                        }
                        reader.nextNull();
                        continue;
                    case 49:
                        if (present) {
                            this.attributes = injector.tokenAdapter(new LongListToken()).read(reader);
                            continue;
                        }
                        // Unlike the primitive fields, a null attributes entry clears the list.
                        this.attributes = null;
                        reader.nextNull();
                        continue;
                    // Unknown ids are skipped as a whole value, nested objects included, so extra
                    // properties do not stop the read.
                    default:
                        reader.skipValue();
                        continue;
                }
            }
            reader.endObject();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions of the JSON stream without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
