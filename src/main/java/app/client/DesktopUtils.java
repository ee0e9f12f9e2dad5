package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URISyntaxException;

public class DesktopUtils implements SystemUtils {

	@Inject(targets = "DesktopUtils")
	private Logger logger;

	/**
	 * Identifies the operating system
	 */
	public static OsType getOsType() {
		// Compared in lower case with an empty default, so a missing property gives UNDETERMINED.
		String osName = System.getProperty("os.name", "").toLowerCase();

		if (osName.startsWith("windows")) {
			return OsType.WINDOWS;
		} else if (osName.startsWith("linux")) {
			return OsType.LINUX;
		} else if (osName.startsWith("mac os") || osName.startsWith("macos") || osName.startsWith("darwin")) {
			return OsType.MACOS;
		}
		return OsType.UNDETERMINED;
	}

	/**
	 * Returns the operation system name getOsType is giving
	 */
	public static String getOsName() {
		switch (getOsType()) {
		case LINUX:
			return "Linux";
		case MACOS:
			return "macOs";
		case WINDOWS:
			return "Windows";
		default:
			return "Desktop";
		}
	}

	/**
	 * Returns the first line of the command output, "Not supported" on other systems, or null on
	 * failure.
	 */
	public final String getKernelVersion() {
		try {
			switch (getOsType()) {
			case LINUX:
				Process p;
				p = new ProcessBuilder("bash", "-c", "uname --kernel-release").start();
				p.waitFor();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					return reader.readLine();
				}

			case WINDOWS:
				p = new ProcessBuilder("cmd.exe", "/C", "for /f \"tokens=3\" %i in ('REG QUERY \"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\" ^| findstr ReleaseId') do echo %i").start();
				p.waitFor();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					return reader.readLine();
				}

			default:
				return "Not supported";
			}
		} catch (Exception e) {
			logger.log("d", e, "Couldn't determine version of operating system");
		}

		return null;
	}

	private Boolean portable = null;
	Boolean userInstall = null;

	@Override
	public final String getAppId() {
		return "RPdb-h";
	}

	/**
	 * Returns the configuration directory of the given program and module
	 */
	private String getConfigDir(String programName, String moduleName) {
		String configDir = null;

		// The base directory is worked out once and cached statically; later calls skip the chmod
		// and directory creation.
		if (cachedAppDataPath == null) {
			// Detect the execution mode
			detectPortable();
			if (userInstall == null) {
				userInstall = new File(new File(getJarPath()).getParentFile().getAbsolutePath().replace("\\", "/") + "/userInstallation").exists();
			}

			// portable is set by detectPortable above, so unboxing here cannot hit null.
			if (portable) {
				configDir = getInstallRoot() + "AppData/";
			} else {
				/*
				 * If not running in portable mode, the path is either
				 * situated in the home user or in the install
				 * directory (user installation)
				 */
				if (userInstall) {
					configDir = new File(getJarPath()).getParentFile().getAbsolutePath()
							.replace("\\", "/") + "/";
					// Add name of directory containing all programdata for the application
					configDir += "AppData/";
				} else {
					// Systems other than Windows use the .config folder in the user's home.
					if (getOsType() == OsType.WINDOWS) {
						configDir = System.getenv("AppData").replace("\\", "/") + "/";
					} else {
						configDir = System.getProperty("user.home") + "/.config/";
					}
				}
			}
			cachedAppDataPath = configDir;
		} else {
			return cachedAppDataPath + programName + "/" + moduleName + "/";
		}
		configDir += programName + "/";

		configDir += moduleName + "/";

		if (getOsType() == OsType.LINUX) {
			// Try to change permission of configuration dir
			try {
				// Started without waiting, so permissions may not be set yet when the method
				// returns.
				new ProcessBuilder("chmod", "-R", "og-rwx", configDir).start();
			} catch (Exception e) {
				logger.log("d", e, "Failed to change permission of configuration directory");
			}
		}

		ensureDir(configDir);

		return configDir;
	}

	/**
	 * Returns the parent of the directory containing the jar
	 */
	public final String getInstallRoot() {
		// Two levels up from the jar file: its directory's parent, with forward slashes and a
		// trailing slash.
		return new File(new File(getJarPath()).getParentFile().getAbsolutePath()).getParentFile().getAbsolutePath()
				.replace("\\", "/") + "/";
	}

	/**
	 * Returns the given sub directory of the configuration directory and
	 * creates it if needed
	 */
	@Override
	public final String getSubDir(String programName, String moduleName, String dirName) {
		String s = getConfigDir(programName, moduleName);
		s += dirName;
		if (!s.endsWith("/")) {
			s += "/";
		}
		ensureDir(s);
		return s;
	}

	/**
	 * Makes sure that the given directory exists.
	 */
	private void ensureDir(String aSubDir) {
		try {
			if (!new File(aSubDir).exists()) {
				new File(aSubDir).mkdirs();
				if (getOsType() == OsType.LINUX) {
					// Change permission of newly added directory
					try {
						new ProcessBuilder("chmod", "0700", aSubDir).start();
					} catch (Exception e) {
						logger.log("d", e, "Failed to change permission of directory '{0}", aSubDir);
					}
				}
			}
		} catch (Exception e) {
			logger.log("e", e, "Cannot create directory \"{0}\"", aSubDir);
		}
	}

	/**
	 * Detects whether a "portable" marker exists next to the jar
	 */
	private void detectPortable() {
		if (portable != null) {
			// Already identified
			return;
		}
		// Checked once; the result is kept for the life of the object.
		portable = new File(new File(getJarPath()).getParentFile().getAbsolutePath().replace("\\", "/") + "/portable").exists();
	}

	public final Boolean isPortable() {
		detectPortable();
		return portable;
	}

	// Cache path of jar file
	private static String cachedJarPath;

	/**
	 * Returns the absolute path of the running jar file
	 */
	private String getJarPath() {
		if (cachedJarPath != null && !cachedJarPath.equals("")) {
			return cachedJarPath;
		}
		String s;
		try {
			// Query jar location
			s = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getAbsolutePath();
		} catch (URISyntaxException e2) {
			logger.log("w", e2, "getLocationOfJarFile");
			s = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath()).getAbsolutePath();
		}
		return cachedJarPath = s;
	}

	@Override
	public final Platform getRunMode() {
		return Platform.HEADLESS;
	}

	private static String cachedAppDataPath;

}
