package app.client;

/**
 * Access to the system the client runs on.
 */
public interface SystemUtils {

	/**
	 * Returns the identifier of this program, used as its program name
	 */
	public String getAppId();

	/**
	 * Returns the given sub directory of the data directory of the program and module, created if
	 * needed
	 */
	public String getSubDir(String programName, String moduleName, String dirName);

	public Platform getRunMode();
}
