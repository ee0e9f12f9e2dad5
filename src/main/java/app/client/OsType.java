/*
 * Operating systems the client tells apart; UNDETERMINED covers every other name.
 */
package app.client;

public enum OsType {
	UNDETERMINED, WINDOWS, LINUX, MACOS
}
