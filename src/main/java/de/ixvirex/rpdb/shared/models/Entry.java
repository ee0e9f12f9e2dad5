/*
 * Models one entry: an attribute, its ordered parameter values and timestamps kept both as strings
 * and as transient parsed LocalDateTime values. The strings arrive from JSON or the constructors.
 * parseDateTimes fills the parsed fields from them, and setDateTime goes the other way. toString,
 * describe, compareTo and isDifferentFrom read mainly the parsed fields, so those should be filled
 * first. Parameters are rendered through EntryParameter against this entry's attribute, and
 * appendFormFields flattens them into indexed form keys.
 */
package de.ixvirex.rpdb.shared.models;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.google.gson.internal.LinkedTreeMap;

public class Entry implements Comparable {
    public Long id;
    public Attribute attribute;
    /**
     * The transient LocalDateTime fields are skipped by Java and Gson serialization, so only the
     * string forms travel and the parsed forms must be rebuilt after reading.
     */
    public String dateTimeString;
    public transient LocalDateTime dateTime;
    public String dateTimeExecutionString;
    public transient LocalDateTime dateTimeExecution;
    private String creationTimeString;
    public transient LocalDateTime creationTime;
    public List<EntryParameter> parameters;
    private Long creator;

    public ResponseMessage message;
    public SocketExecutionResponse socketExecutionResponse = null;
    public transient String offset;

    public transient Boolean fullMinutes;
    public transient String datePattern;
    public transient Boolean keepDate;



    public Entry() {
        this.parameters = new ArrayList<>();
    }

    public Entry(Long id, Attribute attribute, String dateTimeString,
                 String dateTimeExecutionString, List<EntryParameter> parameters,
                 Long creator) {
        super();
        this.id = id;
        this.attribute = attribute;
        this.dateTimeString = dateTimeString;
        this.dateTimeExecutionString = dateTimeExecutionString;
        this.parameters = parameters;
        this.creator = creator;
    }

    /**
     * Reads only date_time, id, parameters and attribute from a Gson map. id and attribute must be
     * present because both are dereferenced, and the JSON number for id is narrowed with
     * longValue. The execution and creation strings stay null, so a later parseDateTimes makes
     * dateTimeExecution equal to dateTime.
     */
    public Entry(LinkedTreeMap<Object, Object> json) {
        this.dateTimeString = (String) json.get("date_time");
        this.id = ((Number) json.get("id")).longValue();
        this.parameters = json.get("parameters") == null ? null : (List<EntryParameter>) json.get("parameters");
        this.attribute = Attribute.fromJson(json.get("attribute").toString());
    }

    public final Map<String, Object> toFormFields(String fieldName) {
        Map<String, Object> entryMap = new LinkedHashMap<>();

        return appendFormFields(fieldName, (LinkedHashMap<String, Object>) entryMap);
    }

    /**
     * Adds fieldName[i][value], fieldName[i][preset] and fieldName[i][parameter_id] for each
     * parameter, skipping null parts but keeping the list index. With fieldName "params", the
     * second parameter's preset goes under params[1][preset]. The value comes from getValue, so a
     * PARAMETER_ANY placeholder is left out. A null list returns the map unchanged.
     */
    public final Map<String, Object> appendFormFields(String fieldName, LinkedHashMap<String, Object> map) {

        if (this.parameters == null)
            return map;

        for (int i = 0; i < this.parameters.size(); i++) {
            EntryParameter entryParameter = this.parameters.get(i);

            if (entryParameter.getValue() != null) {
                map.put(fieldName+"["+i+"][value]", entryParameter.getValue());
            }
            if (entryParameter.preset != null) {
                map.put(fieldName+"["+i+"][preset]", entryParameter.preset);
            }
            if (entryParameter.parameterId != null) {
                map.put(fieldName+"["+i+"][parameter_id]", entryParameter.parameterId);
            }
        }

        // An empty list writes no indexed keys, so a single marker value is put under the bare
        // field name instead.
        if (this.parameters.isEmpty()) {
            map.put(fieldName, "~~~~~~#EmptyArray!!NotNull#~~~~~~~");
        }

        return map;
    }

    /**
     * Sets the date time and date time string.
     */
    public final void setDateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
        // A null argument clears the parsed value but leaves the old string in place, so the two
        // can then disagree.
        if (dateTime != null)
            this.dateTimeString = dateTime.format(FORMATTER);
    }

    /**
     * dateTimeString must be set, since parsing a null text throws. A missing execution string
     * falls back to dateTime. A null or blank creation string leaves creationTime as it was.
     */
    public final void parseDateTimes() throws DateTimeParseException {
        this.dateTime = LocalDateTime.parse(this.dateTimeString, FORMATTER);
        if (this.dateTimeExecutionString != null) {
            this.dateTimeExecution = LocalDateTime.parse(this.dateTimeExecutionString, FORMATTER);
        } else {
            this.dateTimeExecution = this.dateTime;
        }
        if (this.creationTimeString != null && !this.creationTimeString.isBlank()) {
            this.creationTime = LocalDateTime.parse(this.creationTimeString, FORMATTER);
        }
    }

    /**
     * Gets the date time as string in the specific format.
     */
    @Override
    public String toString() {
        // Until parseDateTimes or setDateTime has run, the raw string is returned, so the output
        // pattern depends on whether parsing happened.
        if (this.dateTime != null) {
            return dateTime.format(FORMATTER_PRETTY);
        } else {
            return this.dateTimeString;
        }
    }

    /**
     * Gets a String describing this entry.
     * @return A string describing the entry in the format:
     *
     * _____ [date_time] ([id]) _____
     * Parameter:    [parameter name 1]:     [parameter value 1]
     *               [parameter name 2]:     [parameter value 2]
     * Attribute:    [attribute name] ([attribute id])
     * Execution:    [date_time]
     */
    public final String describe(boolean replaceNewLines) {
        String parameterString = "";
        // A null list leaves the parameter part empty. A single parameter is placed inline after
        // the label, without indentation and without newline replacement. Otherwise, including an
        // empty list, each parameter gets its own line indented by four spaces.
        if (this.parameters == null) {
        } else if (this.parameters.size() == 1) {
            parameterString = this.parameters.get(0).formatForDisplay(parameterString, this.attribute);
        } else {
            parameterString += "\n";
            parameterString += this.parameters.stream()
                .map((parameter) -> {
                    String returnVal = parameter.formatForDisplay("    ", this.attribute);
                    if (replaceNewLines && returnVal != null) {
                        returnVal = returnVal.replace("\r\n", "\\n")
                           .replace("\n", "\\n");
                    }
                    return returnVal;
                })
                .collect(Collectors.joining("\n"));
        }

        // attribute must be non-null here and in formatForDisplay. The execution line prefers the
        // parsed value and otherwise shows the raw string.
        return "_____ " + this.toString() + " (" + this.id + ") _____\n"
                + "Parameter:\t" + parameterString + "\n"
                + "Attribute:\t" + this.attribute.name + " (" + this.attribute.id + ") \n"
                + "Execution:\t" + (this.dateTimeExecution != null ? this.dateTimeExecution.format(FORMATTER_PRETTY) : this.dateTimeExecutionString);
    }

    public final String toDelimitedString(boolean replaceNewLines) {
        final String DELIMITER = "#~#";
        // Fields are id, date time, attribute name, attribute id, then one field per parameter,
        // all joined by the delimiter. Occurrences of the delimiter in the name and values become
        // "." so splitting keeps fields aligned, e.g. name "A#~#B" is written as "A.B". A missing
        // attribute or value gives an empty field.
        return this.id + DELIMITER + (this.dateTime != null ? this.dateTime.format(FORMATTER) : this.dateTimeString) + DELIMITER
                // Remove delimiter from strings (if any)
                + (this.attribute != null && this.attribute.name != null ? this.attribute.name.replace(DELIMITER, ".") : "")
                + DELIMITER + (this.attribute != null ? this.attribute.id : "") + DELIMITER
                + (this.parameters != null ?
                    this.parameters.stream()
                       .map((parameter) -> {
                          String returnVal;
                          // resolveValue turns a preset name into the preset's value through the
                          // attribute and falls back to the raw value when there is no preset.
                          if ((returnVal = parameter.resolveValue(this.attribute)) != null) {
                             returnVal = returnVal.replace(DELIMITER, ".");
                          } else {
                             returnVal = "";
                          }
                          if (replaceNewLines) {
                             returnVal = returnVal.replace("\r\n", "\\n")
                                   .replace("\n", "\\n");
                          }
                          return returnVal;
                       })
                       .collect(Collectors.joining(DELIMITER))
                    : "");
    }

    /**
     * Copies id, the attribute and parameters through their own copy methods, and the date fields
     * and offset. The creator, creation time, message, execution response and the transient flags
     * keep their defaults. parameters must be non-null.
     */
    public final Entry copy() {

        Entry copy = new Entry();
        copy.id = this.id;
        copy.attribute = this.attribute != null ? this.attribute.copy() : this.attribute;
        copy.dateTime = this.dateTime;
        copy.dateTimeString = this.dateTimeString;
        copy.dateTimeExecution = this.dateTimeExecution;
        copy.dateTimeExecutionString = this.dateTimeExecutionString;
        copy.parameters = this.parameters.stream().map(EntryParameter::copy)
                .collect(Collectors.toList());
        copy.offset = this.offset;

        return copy;
    }

    public final boolean isDifferentFrom(Entry other) {
        // Reports true at once unless every one of attribute, dateTime, dateTimeExecution,
        // parameters and id is set on at least one side. After that, this entry is the reference
        // and a field null on this side is not compared. Parameters are compared index by index
        // with equals. The attribute check covers name, executablePath, executeAlways and
        // excludeToExecute. For example, equal entries whose ids are 3 and 4 give true.
        if ((this.attribute != null
                || other.attribute != null)
                && (this.dateTime != null
                || other.dateTime != null)
                && (this.dateTimeExecution != null
                || other.dateTimeExecution != null)
                && (this.parameters != null
                || other.parameters != null)
                && (this.id != null
                || other.id != null)) {

            // Compare parameters
            return (this.parameters != null && (
                    this.parameters.size() != other.parameters.size() ||
                    IntStream.range(0, this.parameters.size())
                    .filter(i -> !this.parameters.get(i).equals(other.parameters.get(i)))
                    .findFirst()
                    .orElse(-1) != -1))

                    /* Check IDs and date times */
                    || (this.id != null
                    && !this.id.equals(other.id))
                    || (this.dateTime != null
                    && !this.dateTime.equals(other.dateTime))
                    || (this.dateTimeExecution != null
                    && !this.dateTimeExecution.equals(other.dateTimeExecution))

                    /* Check attribute */
                    || (this.attribute != null
                    && ( !Objects.equals(this.attribute.name, other.attribute.name)
                    || !Objects.equals(this.attribute.executablePath, other.attribute.executablePath)
                    || this.attribute.executeAlways != other.attribute.executeAlways
                    || this.attribute.excludeToExecute != other.attribute.excludeToExecute));

        }

        return true;
    }

    public boolean normalExecutionDone = false;

    @Override
    public int compareTo(Object o) {
        Entry other = (Entry) o;
        // Each side sorts by its execution time, or by dateTime when that is missing. The result
        // is ascending: this at 10:00 against other at 11:00 gives a negative value.
        LocalDateTime one = other.dateTimeExecution != null ? other.dateTimeExecution : other.dateTime;
        LocalDateTime two = this.dateTimeExecution != null ? this.dateTimeExecution : this.dateTime;

        // An entry with neither time sorts after one that has a time.
        if (one == null && two == null) {
            return 0;
        } else if (one == null) {
            return -1;
        } else if (two == null) {
            return 1;
        } else {
            return two.compareTo(one);
        }
    }

    /**
     * FORMATTER is the exchanged ISO-like form without zone or fractions, and FORMATTER_PRETTY is
     * day.month.year for display.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    public static final DateTimeFormatter FORMATTER_PRETTY = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

}
