package de.ixvirex.rpdb.shared.models;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.client.Injector;

public class Attribute {
    public Long id;
    public String name;
    public boolean executeAlways = false;
    public boolean noDB = false;
    public AttributeExecutionResponse execResponse = new AttributeExecutionResponse();
    private boolean forceParameter = false;
    public List<AttributeParameter> parameters;
    private Integer sortOrder;
    /**
     * Defaults to "all", so a new attribute passes hasAccess.
     */
    private String rights = "all";
    private String defaultRight;
    private String icon;

    /**
     * These transient fields are skipped by Java serialization.
     */
    public transient String  executablePath;
    public transient boolean hidden            = false;
    public transient boolean excludeToExecute  = false;
    public transient boolean hideResponse      = false;

    public Attribute() {}
    /**
     * Create a new Attribute
     * 
     * @param id
     *               The id of the attribute
     * @param name
     *               The name of this attribute
     */
    public Attribute(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Get all parameters
     * 
     * @return All Parameters
     */
    public final List<AttributeParameter> getParameters() {
        // A null list yields a fresh empty list that is not stored. Adding to the result then does
        // not change this attribute.
        return parameters == null ? new ArrayList<>() : parameters;
    }

    /**
     * Check if this attribute has a executable path
     * 
     * @return true if this attribute has a executable path
     */
    public final boolean hasExecutablePath() {
        // A path made only of whitespace counts as none.
        return executablePath != null && !executablePath.isBlank();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Builds a human readable overview of this attribute and its parameters
     */
    public final String describe(String onDeletePath) {
        return "______________ " + name + " (" + id + ") ______________\n"
                + "Execute always:\t\t" + executeAlways + "\n"
                + "No DB:         \t\t" + noDB + "\n"
                + "Exec Response: \t\t" + execResponse.enabled + (execResponse.enabled ? " (with timeout " + execResponse.defaultTimeout + (execResponse.allowDelayedExecution ? " and delayed execution" : "") + ")\n" : "\n")
                + "Is hidden:\t\t" + hidden + "\n"
                + "Hide response:\t\t" + hideResponse + "\n"
                + "Executable Path:\t" + (executablePath == null ? "-" : executablePath) + "\n"
                + "OnDelete Path:\t\t" + (onDeletePath == null ? "-" : onDeletePath) + "\n"
                + "Rights:         \t" + rights + "\n"
                + "Parameter:      \t" + (parameters == null || parameters.isEmpty() ? "<No one>" : "\n" + parameters.stream().map(p -> p.describe("    ")).collect(Collectors.joining("\n")));
    }

    /**
     * Create a new attribute from a json string
     * 
     * @param json
     *                 The json string
     * @return The created attribute
     */
    public static Attribute fromJson(String json) {
        // Null or empty input returns null instead of parsing.
        if (json == null || json.isEmpty()) return null;
        return new Injector().fromJson(json, Attribute.class);
    }

    /**
     * Parameters and exec response are deep-copied, so editing the copy leaves this instance
     * untouched.
     */
    public final Attribute copy() {
        Attribute copy = new Attribute();
        copy.id = id;
        copy.name = name;
        copy.executeAlways = executeAlways;
        copy.noDB = noDB;
        copy.executablePath = executablePath;
        copy.hidden = hidden;
        copy.hideResponse = hideResponse;
        copy.excludeToExecute = excludeToExecute;
        copy.rights = rights;
        // A null parameter list becomes an empty list in the copy.
        copy.parameters = parameters == null || parameters.isEmpty() ? new ArrayList<>() : parameters.stream().map(AttributeParameter::copy).collect(Collectors.toList());
        copy.execResponse = execResponse.copy();
        copy.icon = icon;
        return copy;
    }
    /**
     * Whether the rights are unset, "all" or "write"
     */
    public final boolean hasAccess() {
        // Unset rights grant access. Otherwise only the exact, case-sensitive values "all" and
        // "write" do.
        return rights == null || rights.equals("all") || rights.equals("write");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy without calling super.clone, so it never throws.
        return copy();
    }

    /**
     * The possible response message
     */
    public ResponseMessage message;
}
