/*
 * Holds the marker string that UserConfig's execution annotations use as their key.
 */
package app.client;

public enum ParameterMarker {
	TAKE_FROM_PARAMETER("#~TAKE_FROM_PARAMETER~#");

	public String value;

	private ParameterMarker(String value) {
		this.value = value;
	}
}
