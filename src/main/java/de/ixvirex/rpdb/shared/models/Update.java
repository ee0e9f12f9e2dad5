/*
 * Describes one update step: a version number, its date, and change sets for entries and
 * attributes. The date arrives as text, and parseVersionDate converts it with Entry.FORMATTER into
 * versionDate and then clears the text. Calling readJson, then parseVersionDate, then summary
 * therefore gives a pretty-printed date. hasChanges and summary read the UpdateDetails lists, and
 * writeJson and readJson stream version, date text and both change sets by numeric id.
 */
package de.ixvirex.rpdb.shared.models;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import app.client.AdapterWriter;
import app.client.AttributeDetailsToken;
import app.client.EntryDetailsToken;
import app.client.Injector;
import app.client.NamingPolicy;
import app.client.ReflectionInfo;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class Update {
    public Long version;
    /**
     * Transient and left out of writeJson, so it never reaches JSON; only parseVersionDate sets
     * it.
     */
    public transient LocalDateTime versionDate;
    /**
     * Holds the raw date text until parseVersionDate consumes it; after that writeJson emits null
     * for it.
     */
    private String versionDateString;

    public UpdateDetails<Entry> entry;
    public UpdateDetails<Attribute> attribute;

    /**
     * Throws DateTimeParseException when the text does not match Entry.FORMATTER. The text is
     * cleared only after a successful parse, so a failure leaves it in place, and after success a
     * second call does nothing.
     */
    public final void parseVersionDate() throws DateTimeParseException {
        if (versionDateString != null) {
            versionDate = LocalDateTime.parse(versionDateString, Entry.FORMATTER);
            versionDateString = null;
        }
    }

    /**
     * True if either change set has at least one deleted, updated or created element; a null
     * change set counts as unchanged.
     */
    public final boolean hasChanges() {
        if ((entry != null && entry.hasChanges()) ||
                (attribute != null && attribute.hasChanges())) return true;
        return false;
    }

    /**
     * Empty when version is null. Version 5 with 2 deleted, 0 updated and 1 created entries gives
     * "[Version 5 from <date>] Entries: 2 deleted | 0 updated | 1 created  ", with the date
     * pretty-printed if parsed and the raw text otherwise.
     */
    public final String summary() {
        String result = "";
        if (version != null) {
            result += "[Version " + version + " from " + (versionDate == null ? versionDateString : versionDate.format(Entry.FORMATTER_PRETTY)) + "] ";
            result += entry != null && entry.hasChanges() ? "Entries: " + entry.deleted.size() + " deleted | " + entry.updated.size() + " updated | " + entry.created.size() + " created  " : "";
            result += attribute != null && attribute.hasChanges() ? "Attributes: " + attribute.deleted.size() + " deleted | " + attribute.updated.size() + " updated | " + attribute.created.size() + " created" : "";
        }
        return result;
    }

    /**
     * Ids 13, 43, 14 and 37 must match the read cases, and the change sets use type-token adapters
     * so their generic element types are known.
     */
    public final void writeJson(Injector injector, JsonWriter writer, NamingPolicy names) {
        try {
            writer.beginObject();
            names.writeName(writer, 13);
            AdapterWriter.forClass(injector, Long.class, this.version).write(writer, this.version);
            names.writeName(writer, 43);
            writer.value(this.versionDateString);
            names.writeName(writer, 14);
            AdapterWriter.forToken(injector, new EntryDetailsToken(), this.entry).write(writer, this.entry);
            names.writeName(writer, 37);
            AdapterWriter.forToken(injector, new AttributeDetailsToken(), this.attribute).write(writer, this.attribute);
            writer.endObject();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Every field read here is a reference type, so a JSON null clears it. versionDate is left
     * untouched, so parseVersionDate must run afterwards to fill it.
     */
    public final void readJson(Injector injector, JsonReader reader, ReflectionInfo fieldIds) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                int fieldId = fieldIds.readFieldId(reader);
                boolean present = reader.peek() != JsonToken.NULL;
                switch (fieldId) {
                    case 13:
                        if (present) {
                            this.version = injector.adapter(Long.class).read(reader);
                            continue;
                        }
                        this.version = null;
                        reader.nextNull();
                        continue;
                    case 14:
                        if (present) {
                            this.entry = injector.tokenAdapter(new EntryDetailsToken()).read(reader);
                            continue;
                        }
                        this.entry = null;
                        reader.nextNull();
                        continue;
                    case 37:
                        if (present) {
                            this.attribute = injector.tokenAdapter(new AttributeDetailsToken()).read(reader);
                            continue;
                        }
                        this.attribute = null;
                        reader.nextNull();
                        continue;
                    case 43:
                        if (present) {
                            if (reader.peek() != JsonToken.BOOLEAN) {
                                // The date stays as text until parseVersionDate is called.
                                this.versionDateString = reader.nextString();
                                continue;
                            }
                            this.versionDateString = Boolean.toString(reader.nextBoolean());
                            continue;
                        }
                        this.versionDateString = null;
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
