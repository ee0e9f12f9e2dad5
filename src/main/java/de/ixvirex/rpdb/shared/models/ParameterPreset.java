/*
 * Named preset value of a parameter, with an optional short name shown beside the name in its
 * display line.
 */
package de.ixvirex.rpdb.shared.models;

public class ParameterPreset {

    public String name;
    private String nameShort;
    public String value;

    public final String format(String indentation) {
        // The name, plus " (short)" only when the short name is non-blank, plus a colon, is padded
        // to 20 characters before a tab and the value. For example, "Fast" with short name "F"
        // gives "Fast (F):" padded.
        return indentation + String.format("%-20s", this.name + (this.nameShort != null && !this.nameShort.isBlank() ? " (" + this.nameShort + ")" : "") + ":")
            + "\t " + this.value;
    }

    public ParameterPreset() {
    }

    public ParameterPreset(String name, String value) {
        super();
        this.name = name;
        this.value = value;
    }

    public final ParameterPreset copy() {

        ParameterPreset newParameter = new ParameterPreset();
        newParameter.name = this.name;
        newParameter.nameShort = this.nameShort;
        newParameter.value = this.value;

        return newParameter;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
