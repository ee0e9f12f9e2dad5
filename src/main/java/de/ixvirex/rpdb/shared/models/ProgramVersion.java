/*
 * Carries a version string and its date text, bound to JSON keys by SerializedName.
 */
package de.ixvirex.rpdb.shared.models;

import com.google.gson.annotations.SerializedName;

public class ProgramVersion {

    @SerializedName("version")
    public String version;

    @SerializedName("version_date")
    private String versionDateString;

}
