/*
 * Carries the result of an execution over the socket. It is either an entry marker with an id and
 * a nested ResponseMessage, or a return code with response text. format turns the code and text
 * into display text, using a framed, translated layout for the client and a bare code-then-text
 * layout otherwise. writeJson and readJson stream the five fields by numeric ids 23, 19, 47, 21
 * and 45, which match between them, and nested values go through Injector adapters.
 */
package de.ixvirex.rpdb.shared.models;

import app.client.AdapterWriter;
import app.client.Injector;
import app.client.NamingPolicy;
import app.client.ReflectionInfo;
import app.client.Translations;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class SocketExecutionResponse {

    public boolean isEntry;
    private long entryId;

    /**
     * Boxed so it can be null; a null code together with a null response formats to nothing.
     */
    public Integer responseCode;
    private String response;

    public ResponseMessage message;

    public final String format(boolean client) {
        // Entry markers, and responses with neither code nor text, format to an empty string.
        if (this.isEntry || (this.response == null && this.responseCode == null)) return "";
        String result = "";
        // Client layout starts with a dashed line, then the translated return_code label, the code
        // and a blank line. For example, code 0 gives "<label>: 0" followed by two newlines.
        if (client) {
            result = result + "----------------------------------------\n";
            result = result + Translations.translate("return_code") + ": " + this.responseCode + "\n\n";
        } else result = result + this.responseCode+"\n";
        // A null response adds nothing, so a result with only a code still shows the code.
        result = result + (this.response == null ? "" : this.response);

        if (client) {
            // In the client layout, non-empty text is followed by a dashed line and null or empty
            // text by <empty>. Code 2 with "ok" and client false gives "2\nok".
            if (this.response != null && !this.response.isEmpty()) result = result + "----------------------------------------\n";
            else result = result + "<empty>";
        }
        return result;
    }

    /**
     * The int code is autoboxed, so responses built here always have a non-null code.
     */
    public SocketExecutionResponse(long entryId, String response, int responseCode) {
        this.entryId = entryId;
        this.response = response;
        this.responseCode = responseCode;
    }
    /**
     * responseCode and response stay null here, so format returns an empty string for such an
     * object.
     */
    public SocketExecutionResponse(boolean isEntry, long entryId, ResponseMessage message) {
        this.isEntry = isEntry;
        this.entryId = entryId;
        this.message = message;
    }
    public SocketExecutionResponse() {}

    /**
     * Writes all five fields, null ones included, through adapters for the boxed and nested types.
     */
    public final void writeJson(Injector injector, JsonWriter writer, NamingPolicy names) {
        try {
            writer.beginObject();
            names.writeName(writer, 23);
            writer.value(this.isEntry);
            names.writeName(writer, 19);
            Long boxedEntryId = Long.valueOf(this.entryId);
            AdapterWriter.forClass(injector, long.class, boxedEntryId).write(writer, boxedEntryId);
            names.writeName(writer, 47);
            writer.value(this.response);
            names.writeName(writer, 21);
            AdapterWriter.forClass(injector, Integer.class, this.responseCode).write(writer, this.responseCode);
            names.writeName(writer, 45);
            AdapterWriter.forClass(injector, ResponseMessage.class, this.message).write(writer, this.message);
            writer.endObject();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads the fields in any order by id, and unknown ids are skipped.
     */
    public final void readJson(Injector injector, JsonReader reader, ReflectionInfo fieldIds) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                int fieldId = fieldIds.readFieldId(reader);
                boolean present = reader.peek() != JsonToken.NULL;
                switch (fieldId) {
                    case 19:
                        if (present) {
                            this.entryId = injector.adapter(Long.class).read(reader);
                            continue;
                        }
                        // entryId and isEntry are primitives, so a JSON null keeps their previous
                        // values, while the boxed and reference fields are set to null.
                        reader.nextNull();
                        continue;
                    case 21:
                        if (present) {
                            this.responseCode = injector.adapter(Integer.class).read(reader);
                            continue;
                        }
                        this.responseCode = null;
                        reader.nextNull();
                        continue;
                    case 23:
                        if (present) {
                            // The Boolean read by the adapter is unboxed into the primitive field.
                            this.isEntry = injector.adapter(Boolean.class).read(reader);
                            continue;
                        }
                        reader.nextNull();
                        continue;
                    case 45:
                        if (present) {
                            this.message = injector.adapter(ResponseMessage.class).read(reader);
                            continue;
                        }
                        this.message = null;
                        reader.nextNull();
                        continue;
                    case 47:
                        if (present) {
                            if (reader.peek() != JsonToken.BOOLEAN) {
                                this.response = reader.nextString();
                                continue;
                            }
                            this.response = Boolean.toString(reader.nextBoolean());
                            continue;
                        }
                        this.response = null;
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

}
