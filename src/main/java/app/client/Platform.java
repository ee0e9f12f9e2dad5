package app.client;

/**
 * The kind of client the program runs as.
 */
public enum Platform {
	HEADLESS, GUI, ANDROID
}
