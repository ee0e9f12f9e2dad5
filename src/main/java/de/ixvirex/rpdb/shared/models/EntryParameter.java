package de.ixvirex.rpdb.shared.models;

import app.client.AppCore;

public class EntryParameter {

    /**
     * Package-private so that Entry can write it into the form fields directly.
     */
    Long parameterId;
    private String value;
    public String preset;



    /**
     * Gets the value of this parameter, or null if it is the placeholder for any value.
     */
    public final String getValue() {
        if (this.value != null && this.value.equals(EntryFilter.PARAMETER_ANY)) {
            return null;
        }
        return this.value;
    }

    public EntryParameter() {
    }

    public EntryParameter(String value) {
        super();
        this.value = value;
    }

    public EntryParameter(String value, Long parameterId) {
        super();
        this.value = value;
        this.parameterId = parameterId;
    }

    /**
     * A preset name takes precedence over the literal value.
     */
    private String getEffectiveValue() {
        return this.preset != null ? this.preset : this.getValue();
    }

    /**
     * Resolves this parameters value by evaluating the parameter preset of the given attribute if present.
     * @param attribute The attribute of this parameter.
     * @return The final value, or the preset name if the preset could not be resolved.
     */
    public final String resolveValue(Attribute attribute) {
        // attribute must be non-null with its parameters loaded when a preset is set. Matching is
        // by parameterId, then by a case-insensitive preset name.
        if (this.preset != null) {
            AttributeParameter attributeParameter = attribute.getParameters().stream()
                    .filter((parameter) -> parameter.id != null && parameter.id.equals(this.parameterId)).findFirst().orElse(null);

            // On a failed lookup the unresolved preset name is returned, so the caller always gets
            // text, never null.
            if (attributeParameter == null) {
                AppCore.logger.log("w", "No parameter with ID '{0}' found for attribute '{1}'",
                        this.parameterId, attribute.name);
                return this.preset;
            }

            ParameterPreset actualPreset = attributeParameter.presets.stream().filter(preset -> preset.name.equalsIgnoreCase(this.preset)).findFirst().orElse(null);

            if (actualPreset == null) {
                AppCore.logger.log("w", "No parameter preset found for attribute '{0}' and preset '{1}'",
                        attribute.name, this.preset);
                return this.preset;
            }

            return actualPreset.value;
        }
        return this.getValue();
    }

    /**
     * Gets a formatted value of this parameter, suitable for the log.
     * @param verbose Should the information be included at all
     * @param prefix Label put in front of the value
     */
    public final String formatForLog(boolean verbose, String prefix) {
        if (!verbose) {
            return "";
        }
        String value = this.getEffectiveValue();
        // Only values longer than 100 characters are cut, and they are cut to 50; for example 120
        // characters become 50 plus "...". Values of 51 to 100 characters stay whole.
        if (value != null && value.length() > 100) {
            value = value.substring(0, 50) + "...";
        }
        return " " + prefix + " '" + value + "'";
    }

    /**
     * Gets this parameters value as formatted string.
     *
     * @param parameterIndentation Indentation put in front of the formatted parameter.
     * @return The formatted value, or the raw value if the parameter was not found in the attribute.
     */
    public final String formatForDisplay(String parameterIndentation, Attribute attribute) {
        AttributeParameter attributeParameter = attribute.getParameters().stream()
                .filter((parameter) -> parameter.id != null && parameter.id.equals(this.parameterId)).findFirst().orElse(null);

        // Returns the raw value field without indentation or a label, so a PARAMETER_ANY sentinel
        // is not hidden here.
        if (attributeParameter == null) {
            AppCore.logger.log("d", "No parameter with ID '{0}' found for attribute '{1}'",
                    this.parameterId, attribute.name);
            return this.value;
        }

        // The name plus colon is left-aligned and padded to 15 characters so that values line up.
        return parameterIndentation + String.format("%-15s", attributeParameter.name + ":")
                + "\t " + this.getEffectiveValue() + (this.preset != null ? " (preset) " : "");
    }

    public final EntryParameter copy() {

        EntryParameter newParameter = new EntryParameter();
        newParameter.parameterId = this.parameterId;
        newParameter.value = this.value;
        newParameter.preset = this.preset;

        return newParameter;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
