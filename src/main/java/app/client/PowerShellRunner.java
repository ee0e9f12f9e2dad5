package app.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Runs PowerShell scripts, which exist on Windows only.
 */
public final class PowerShellRunner {

	/**
	 * Runs the script in the console of this program and waits for it; a failed script throws.
	 */
	public static void run(String script) throws InterruptedException, IOException {
		// PowerShell takes a multi-line script as Base64 of its UTF-16LE text
		String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
		Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded)
				.inheritIO().start();
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IOException("PowerShell script failed with exit code " + exitCode);
		}
	}
}
