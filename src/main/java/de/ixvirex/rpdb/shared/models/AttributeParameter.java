package de.ixvirex.rpdb.shared.models;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AttributeParameter {
    /**
     * id and name are package-private, unlike presets.
     */
    Long                           id;
    String                         name;
    private int                    position;
    private String                 type;
    private boolean                forcePreset;
    private boolean                forceValue;
    public List<ParameterPreset>   presets;

    public AttributeParameter() {}
    /**
     * Create a new attributes parameter
     * 
     * @param id
     *               The id of the new parameter
     */
    public AttributeParameter(Long id) {
        this.id = id;
    }
    /**
     * Create a new parameter
     * 
     * @param name
     *                     The name of the parameter
     */
    public AttributeParameter(String name) {
        // Defaults are position 1, type "text" and no presets. id stays null.
        this.name = name;
        this.position = 1;
        this.type = "text";
        this.presets = new ArrayList<>();
    }
    /**
     * Create a new attribute parameter
     * 
     * @param name
     *                       The name of this parameter
     * @param type
     *                       The type
     * @param presets
     *                       Presets
     */
    public AttributeParameter(String name, String type, List<ParameterPreset> presets) {
        this.name = name;
        // id is set to 0 and the given presets list is stored as is, not copied.
        this.id = 0L;
        this.position = 1;
        this.type = type;
        this.presets = presets;
    }

    /**
     * Builds a human readable overview of this parameter and its presets, indented by the given padding
     */
    public final String describe(String padding) {
        String pre = "";
        // Presets are indented four spaces deeper than the parameter. For example, padding "  "
        // puts presets at six spaces.
        if (presets != null && !presets.isEmpty()) pre = ":\n" + presets.stream().map(p -> p.format(padding + "    ")).collect(Collectors.joining("\n"));
        // For example, name "size", type "text" and both flags give "  size (text,force
        // preset,required)".
        return padding + name + " (" + type + (forcePreset ? ",force preset" : "") + (forceValue ? ",required" : "") + ")" + pre;
    }

    public final AttributeParameter copy() {
        AttributeParameter copy = new AttributeParameter();
        copy.id = id;
        copy.name = name;
        copy.position = position;
        copy.type = type;
        copy.forcePreset = forcePreset;
        copy.forceValue = forceValue;
        // A null preset list becomes an empty list. Otherwise each preset is copied.
        copy.presets = presets == null || presets.isEmpty() ? new ArrayList<>() : presets.stream().map(ParameterPreset::copy).collect(Collectors.toList());
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so it never throws.
        return copy();
    }
}
