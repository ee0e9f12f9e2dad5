package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

/**
 * Base of the loggers. Messages are MessageFormat patterns filled with the given arguments; the
 * codes d, i, w and e stand for debug, info, warning and error, ee for an error meant for the user,
 * which is always shown. Everything else reaches the console as the configuration says: nothing
 * when quiet, debug lines only in debug mode and only levels from the configured log level on.
 */
public abstract class Logger {

	@Inject
	protected static RpdbConfig config;

	protected final String name;

	public Logger(String name) {
		this.name = name;
	}

	/**
	 * Writes the finished message; toConsole tells whether it is to be shown.
	 */
	public abstract void log(LogLevel level, String message, boolean toConsole);

	public final void log(String code, String message, Object... args) {
		log(code, null, message, args);
	}

	public final void log(String code, Throwable thrown) {
		log(code, thrown, null);
	}

	public final void log(String code, Throwable thrown, String message, Object... args) {
		LogLevel level = switch (code) {
			case "d" -> LogLevel.DEBUG;
			case "i" -> LogLevel.INFO;
			case "w" -> LogLevel.WARNING;
			default -> LogLevel.ERROR;
		};
		// Apostrophes are plain text here, not MessageFormat quotes
		String text = message == null ? String.valueOf(thrown)
				: args.length == 0 ? message : MessageFormat.format(message.replace("'", "''"), args);
		if (thrown != null && message != null) {
			text += ": " + thrown;
		}
		if (thrown != null && config != null && config.debug) {
			StringWriter trace = new StringWriter();
			thrown.printStackTrace(new PrintWriter(trace));
			text += "\n" + trace;
		}
		boolean userError = code.equals("ee");
		log(level, userError ? text : "[" + level.label.toUpperCase() + "] [" + name + "] " + text, userError || isShown(level));
	}

	private static boolean isShown(LogLevel level) {
		// Before the configuration is loaded, everything but debug lines is shown
		if (config == null) {
			return level != LogLevel.DEBUG;
		}
		if (config.quiet || (level == LogLevel.DEBUG && !config.debug)) {
			return false;
		}
		return level.severity >= config.logLevel.severity;
	}
}
