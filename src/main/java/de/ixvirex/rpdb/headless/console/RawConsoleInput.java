package de.ixvirex.rpdb.headless.console;

import app.client.DesktopUtils;
import app.client.OsType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads single keys from the terminal in raw mode, without echo and line buffering. The terminal
 * settings are restored when the program ends.
 */
public final class RawConsoleInput {

	/**
	 * Returned when there is no console to read from
	 */
	public static final int NO_CONSOLE = 65534;

	private static Reader reader;

	/**
	 * Returns the code of the next key, -1 at the end of the input and {@link #NO_CONSOLE} without a
	 * console. Without {@code wait}, -2 is returned when no key is ready.
	 */
	public static synchronized int read(boolean wait) throws IOException {
		if (System.console() == null) {
			return NO_CONSOLE;
		}
		if (reader == null) {
			enterRawMode();
			reader = new InputStreamReader(System.in);
		}
		if (!wait && !reader.ready()) {
			return -2;
		}
		return reader.read();
	}

	private static void enterRawMode() throws IOException {
		if (DesktopUtils.getOsType() == OsType.WINDOWS) {
			return;
		}
		String saved = stty("-g").strip();
		stty("-icanon -echo min 1");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stty(saved);
			} catch (IOException e) {
				// The terminal stays as it is
			}
		}));
	}

	private static String stty(String arguments) throws IOException {
		Process process = new ProcessBuilder("sh", "-c", "stty " + arguments + " < /dev/tty").redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return output;
	}
}
