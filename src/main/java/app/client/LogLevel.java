package app.client;

/**
 * Levels of log messages; a severity of 30 and above is an error output.
 */
public enum LogLevel {
	DEBUG("debug", 0), INFO("info", 10), WARNING("warning", 20), ERROR("error", 30);

	public final String label;
	public final int severity;

	private LogLevel(String label, int severity) {
		this.label = label;
		this.severity = severity;
	}
}
