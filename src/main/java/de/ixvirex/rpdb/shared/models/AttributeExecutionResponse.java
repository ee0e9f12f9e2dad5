package de.ixvirex.rpdb.shared.models;

public class AttributeExecutionResponse {
    public boolean enabled = false;
    public boolean allowDelayedExecution = false;
    /**
     * May be null when no timeout was given.
     */
    public Integer defaultTimeout;

    public AttributeExecutionResponse() {}
    /**
     * @param enabled
     *                          The exec response
     */
    public AttributeExecutionResponse(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * Create a new AttributeExecutionResponse
     * 
     * @param enabled
     *                                 If the exec response is enabled
     * @param allowDelayedExecution
     *                                 Allow delayed execution
     * @param defaultTimeout
     *                                 The default timeout
     */
    public AttributeExecutionResponse(Boolean enabled, Boolean allowDelayedExecution, Integer defaultTimeout) {
        // A null Boolean becomes false instead of failing on unboxing.
        this.enabled = enabled == null ? false : enabled;
        this.allowDelayedExecution = allowDelayedExecution == null ? false : allowDelayedExecution;
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Creates a copy of this instance
     * 
     * @return A exact copy of this instance
     */
    public final AttributeExecutionResponse copy() {
        // Every field is a primitive or an immutable Integer, so this field-by-field copy shares
        // no mutable state.
        AttributeExecutionResponse copy = new AttributeExecutionResponse();
        copy.enabled = enabled;
        copy.allowDelayedExecution = allowDelayedExecution;
        copy.defaultTimeout = defaultTimeout;
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so it never throws.
        return copy();
    }
}
