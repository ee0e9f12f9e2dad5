package de.ixvirex.rpdb.shared.models;

import com.google.gson.annotations.SerializedName;

public class APIKey {
    public Long    id;
    public String  username;
    /**
     * The JSON name here is api-key, not the field name.
     */
    @SerializedName("api-key")
    public String  key;
    public String  alias;
    public String  os;
    @SerializedName("os_version")
    public String  osVersion;
    @SerializedName("create_date")
    private String creationDate;
    @SerializedName("valid_until")
    private String validUntil;

    /**
     * Leaves every field null.
     */
    public APIKey() {}
    /**
     * Create a new APIKey for a device
     * 
     * @param username
     *                   The username
     * @param alias
     *                   The alias for this device
     * @param os
     *                   The OS of the device. For example Windows, Linux, Android, iOS, etc...
     * @param osVersion
     *                   The OS version.
     */
    public APIKey(String username, String alias, String os, String osVersion) {
        this.username = username;
        this.alias = alias;
        this.os = os;
        this.osVersion = osVersion;
    }

    /**
     * A possible response message
     */
    public ResponseMessage message;
}
