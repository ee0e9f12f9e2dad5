package de.ixvirex.rpdb.shared.api.response;

import java.util.List;
import java.util.stream.Collectors;

import app.client.AdapterWriter;
import app.client.Injector;
import app.client.NamingPolicy;
import app.client.ReflectionInfo;
import app.client.StringListToken;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class ErrorResponse {
    String message;

    String id;

    String detailedErrorDescription;

    String path;

    Short code;

    String line;

    String file;

    List<String> backtrace;

    public ErrorResponse() {
    }

    public ErrorResponse(String message, String id, String path, Short code) {
        this.message = message;
        this.id = id;
        this.path = path;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Short getCode() {
        return code;
    }

    public void setCode(Short code) {
        this.code = code;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public String getDetailedErrorDescription() {
        return this.detailedErrorDescription;
    }

    /**
     * Every line starts with the prefix so the block can be indented inside other output. Path,
     * detail and file are shown only when present; detail is also skipped when blank.
     */
    public String toString(String prefix) {
        return prefix + " Message -> " + message + "\n" +
               prefix + " ID    \t-> " + id + "\n" +
               (this.path != null ? prefix + " Path  \t-> " + this.path + "\n" : "") +
               prefix + " Code  \t-> " + this.code + "\n" +
               (this.detailedErrorDescription == null || this.detailedErrorDescription.isBlank() ?
                       "" : prefix + " Detail -> " + this.detailedErrorDescription + "\n") +
               (this.line == null ? "" : prefix + " File \t-> " + this.file + "#" + this.line + "\n" +
                                         prefix + " trace \t->\n" + prefix + "    " + this.backtrace.stream()
                        .limit(6)
                        .map(Object::toString)
                        .collect(Collectors.joining("\n" + prefix + "    ")));
    }

    @Override
    public String toString() {
        return this.toString("");
    }

    /**
     * The error object sits under an "error" key, so the JSON is read into Container and
     * unwrapped; when the key is absent the result is null.
     */
    public static ErrorResponse fromJson(String json) {
        return new Injector().fromJson(json, Container.class).error;
    }

    /**
     * Writes every field, a null one as null.
     */
    public final void writeJson(Injector injector, JsonWriter writer, NamingPolicy names) {
        try {
            writer.beginObject();
            names.writeName(writer, 45);
            writer.value(this.message);
            names.writeName(writer, 6);
            writer.value(this.id);
            names.writeName(writer, 60);
            writer.value(this.detailedErrorDescription);
            names.writeName(writer, 61);
            writer.value(this.path);
            names.writeName(writer, 62);
            writer.value(this.code);
            names.writeName(writer, 63);
            writer.value(this.line);
            names.writeName(writer, 64);
            writer.value(this.file);
            names.writeName(writer, 65);
            AdapterWriter.forToken(injector, new StringListToken(), this.backtrace).write(writer, this.backtrace);
            writer.endObject();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Keys may come in any order and unknown ones are skipped; a null leaves the field unset.
     */
    @SuppressWarnings("unchecked")
    public final void readJson(Injector injector, JsonReader reader, ReflectionInfo fieldIds) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                int fieldId = fieldIds.readFieldId(reader);
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                switch (fieldId) {
                    case 45 -> this.message = reader.nextString();
                    case 6 -> this.id = reader.nextString();
                    case 60 -> this.detailedErrorDescription = reader.nextString();
                    case 61 -> this.path = reader.nextString();
                    case 62 -> this.code = (short) reader.nextInt();
                    case 63 -> this.line = reader.nextString();
                    case 64 -> this.file = reader.nextString();
                    case 65 -> this.backtrace = injector.tokenAdapter(new StringListToken()).read(reader);
                    default -> reader.skipValue();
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

    public static class Container {
        public ErrorResponse error;

        public final void writeJson(Injector injector, JsonWriter writer, NamingPolicy names) {
            try {
                writer.beginObject();
                names.writeName(writer, 66);
                AdapterWriter.forClass(injector, ErrorResponse.class, this.error).write(writer, this.error);
                writer.endObject();
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public final void readJson(Injector injector, JsonReader reader, ReflectionInfo fieldIds) {
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    if (fieldIds.readFieldId(reader) == 66) {
                        this.error = injector.adapter(ErrorResponse.class).read(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }
    }
}
