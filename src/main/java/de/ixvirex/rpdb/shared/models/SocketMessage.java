/*
 * Represents one socket message whose type string names the kind of payload: an Update, a list of
 * Entry values or a single Entry. getType maps the raw type text to the Type enum, and any
 * unrecognised text becomes unknown. writeJson and readJson stream the type and the three payloads
 * by numeric ids 3, 27, 50 and 7. Each payload that is present is read through an Injector
 * adapter, and a JSON null sets it to null.
 */
package de.ixvirex.rpdb.shared.models;

import java.util.List;

import app.client.AdapterWriter;
import app.client.EntryListToken;
import app.client.Injector;
import app.client.NamingPolicy;
import app.client.ReflectionInfo;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class SocketMessage {
    /**
     * Raw wire value; readJson stores a boolean here as "true" or "false", which getType reports
     * as unknown.
     */
    private String type;
    /**
     * type must be set, since switching on a null String throws NullPointerException. Matching is
     * case-sensitive, so "no_db" gives noDB but "NO_DB" gives unknown.
     */
    public final Type getType() {
        return switch (this.type) {
            case "update" -> Type.update;
            case "exec_response" -> Type.execResponse;
            case "no_db" -> Type.noDB;
            default -> Type.unknown;
        };
    }
    /**
     * All three payload slots are written and read regardless of type, so more than one may be set
     * at once.
     */
    public Update update;
    public List<Entry> noDB;
    public Entry exec_response;

    /**
     * Writes type and all three payloads, null or not. The list uses a type-token adapter so its
     * Entry element type is known.
     */
    public final void writeJson(Injector injector, JsonWriter writer, NamingPolicy names) {
        try {
            writer.beginObject();
            names.writeName(writer, 3);
            writer.value(this.type);
            names.writeName(writer, 27);
            AdapterWriter.forClass(injector, Update.class, this.update).write(writer, this.update);
            names.writeName(writer, 50);
            AdapterWriter.forToken(injector, new EntryListToken(), this.noDB).write(writer, this.noDB);
            names.writeName(writer, 7);
            AdapterWriter.forClass(injector, Entry.class, this.exec_response).write(writer, this.exec_response);
            writer.endObject();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fields may arrive in any order; each id maps to one field, and unknown ids are skipped
     * whole.
     */
    public final void readJson(Injector injector, JsonReader reader, ReflectionInfo fieldIds) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                int fieldId = fieldIds.readFieldId(reader);
                boolean present = reader.peek() != JsonToken.NULL;
                switch (fieldId) {
                    case 3:
                        if (present) {
                            if (reader.peek() != JsonToken.BOOLEAN) {
                                this.type = reader.nextString();
                                continue;
                            }
                            this.type = Boolean.toString(reader.nextBoolean());
                            continue;
                        }
                        this.type = null;
                        reader.nextNull();
                        continue;
                    case 7:
                        if (present) {
                            this.exec_response = injector.adapter(Entry.class).read(reader);
                            continue;
                        }
                        this.exec_response = null;
                        reader.nextNull();
                        continue;
                    case 27:
                        if (present) {
                            this.update = injector.adapter(Update.class).read(reader);
                            continue;
                        }
                        this.update = null;
                        reader.nextNull();
                        continue;
                    case 50:
                        if (present) {
                            // The list adapter is fetched with a fresh EntryListToken, and a JSON
                            // null clears noDB.
                            this.noDB = injector.tokenAdapter(new EntryListToken()).read(reader);
                            continue;
                        }
                        this.noDB = null;
                        reader.nextNull();
                        continue;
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

    /**
     * Labels equal the strings getType accepts, plus unknown for everything else. getType compares
     * string literals, not these labels, so a new constant also needs a case there.
     */
    public enum Type {
        update("update"),
        noDB("no_db"),
        execResponse("exec_response"),
        unknown("unknown");

        public final String label;

        Type(String label) {
            this.label = label;
        }
    }
}
