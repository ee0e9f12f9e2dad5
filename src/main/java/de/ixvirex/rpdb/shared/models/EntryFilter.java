/*
 * Holds the criteria for querying entries and turns them into indexed request fields. The
 * constructor normalizes input, turning empty lists into null and clamping the result limit.
 * hasFilter tells whether any narrowing criterion is set. The other getters each build a separate
 * key-value map from one criterion.
 */
package de.ixvirex.rpdb.shared.models;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntryFilter {

    /**
     * Placeholder meaning "any value". EntryParameter.getValue turns it back into null.
     */
    public static String PARAMETER_ANY = "<#~NotNULL~Any~#>";

    public List<Long> entryIds;
    public List<Attribute> filterAttributes;
    private List<String> parameters;

    public String datePattern;
    public Boolean oldDates;
    public String earlierThan;
    public String laterThan;
    public Integer maxToReturn;

    public Map<String, String> fields;



    public EntryFilter(List<Long> entryIds, List<Attribute> filterAttributes,
                       List<String> parameters, String datePattern, Boolean oldDates,
                       String earlierThan, String laterThan, Integer maxToReturn, Map<String, String> fields) {
        // Empty lists are stored as null, so hasFilter's null checks also cover them.
        this.entryIds = entryIds != null && !entryIds.isEmpty() ? entryIds : null;
        this.filterAttributes = filterAttributes != null && !filterAttributes.isEmpty() ? filterAttributes: null;
        this.parameters = parameters;
        this.datePattern = datePattern;
        this.oldDates = oldDates;
        this.earlierThan = earlierThan;
        this.laterThan = laterThan;
        // Limits above 2000 are capped, and null or non-positive limits become null: 5000 gives
        // 2000, 0 gives null.
        this.maxToReturn = maxToReturn != null && maxToReturn > 0 ? (maxToReturn > 2000 ? 2000 : maxToReturn) : null;
        this.fields = fields == null ? new HashMap<>() : fields;
    }

    public final Map<String, String> getAttributeParameters() {
        Map<String, String> fields = new HashMap<>();
        if (this.filterAttributes == null || this.filterAttributes.isEmpty())
            return fields;

        for (int i = 0; i < this.filterAttributes.size(); i++) {
            // Keys are attribute[i] with the id as text, so each attribute needs a non-null id. A
            // HashMap keeps no order, but the index in the key preserves position.
            fields.put("attribute[" + i + "]", this.filterAttributes.get(i).id.toString());
        }
        return fields;
    }

    public final Map<String, Long> getIdParameters() {
        Map<String, Long> fields = new HashMap<>();
        if (this.entryIds == null || this.entryIds.isEmpty())
            return fields;

        for (int i = 0; i < this.entryIds.size(); i++) {
            fields.put("ids[" + i + "]", this.entryIds.get(i));
        }
        return fields;
    }

    public final boolean hasFilter() {
        // False only when every list and date criterion is null and the parameters are null, empty
        // or all PARAMETER_ANY. oldDates, maxToReturn and fields are ignored, so [ANY, "x"] counts
        // as a filter and [ANY, ANY] does not.
        return !(this.entryIds == null
            && this.filterAttributes == null
            && this.datePattern == null
            && this.earlierThan == null
            && this.laterThan == null
            && (this.parameters == null
                || this.parameters.size() == 0
                || this.parameters.stream().filter(parameter -> !parameter.equals(PARAMETER_ANY)).findFirst().orElse(null) == null));
    }

    private Map<String, Object> buildParameterMap() {
        if (this.parameters == null)
            return null;

        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < this.parameters.size(); i++) {
            result.put("parameters[" + i + "]", this.parameters.get(i));
        }
        return result;
    }

    public final Map<String, Object> getParameterFields() {
        // Only a null list gets the six placeholders. An empty list yields an empty map.
        if (this.parameters == null) {
            // No parameters given: let the first six parameters match any value
            Map<String, Object> result = new LinkedHashMap<>();
            for (int i = 0; i < 6; i++) {
                result.put("parameters[" + i + "]", PARAMETER_ANY);
            }
            return result;
        }
        return buildParameterMap();
    }
}
