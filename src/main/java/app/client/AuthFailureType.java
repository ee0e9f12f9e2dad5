/*
 * Authentication failure kinds; AuthException translates all but UNKNOWN into messages.
 */
package app.client;

public enum AuthFailureType {
	BASIC_AUTH,
	USERNAME_PASSWORD,
	API_KEY,
	NO_CREDENTIALS,
	NO_URL, UNKNOWN
}
