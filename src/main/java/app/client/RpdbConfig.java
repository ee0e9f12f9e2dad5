/*
 * Holds the program-wide settings and fills them in order in init: first from a properties file
 * through methods marked PropsParsable, then with platform defaults, then from the ini file
 * through ConfigBase.init, which applies the IniConfig setters. Most setters map null to a
 * default, and several return false and leave the old value when they reject input. Setters that
 * affect updates call updater.refresh once setUpdater has supplied a service. The class also
 * builds the Basic auth header and resolves data paths under the company and short program name.
 */
package app.client;

import de.ixvirex.rpdb.shared.config.ini.IniConfig;
import de.ixvirex.rpdb.shared.config.props.PropsParsable;
import de.ixvirex.rpdb.shared.inject.Inject;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * The configuration for basically the whole program
 */
public class RpdbConfig extends ConfigBase {

	/**
	 * If injection leaves this null, init logs an error and skips the whole properties pass.
	 */
	@Inject(targets = "customizations.properties")
	private PropertiesLoader propsReader;

	@Inject
	private SystemUtils utils;

	/**
	 * Creates the configuration backed by global.ini
	 */
	public RpdbConfig() {
		super("global.ini");
	}

	/**
	 * Constructor for inheriting classes with another config file
	 */
	public RpdbConfig(String configFileName) {
		super(configFileName);
	}

	/**
	 * Stays null until setUpdater is called; until then the setters skip the refresh call.
	 */
	protected UpdateService2 updater;

	/**
	 * INI
	 */

	public String programNameLong = "RPdb";
	public String programNameShort = "RPdb";
	/**
	 * Package-private; it is combined with programNameShort to locate both the config directory
	 * and the data files.
	 */
	String company = "SampleVendor";
	public String version = "3.0.0";
	public String versionDate = "01.01.2022";

	public boolean quiet = false;
	public LogLevel logLevel = LogLevel.DEBUG;
	private boolean ignoreEA = false;
	public boolean logParameter = false;

	/**
	 * Whether this is a Google Play release
	 */
	private boolean googlePlayRelease = false;

	/**
	 * The forced language type read from the ini.
	 * If not set, this will be null
	 */
	private Language forcedLanguage = null;

	public String apiUrl;
	public String socketUrl;
	private String webAppUrl;
	private String mainUrl;
	public boolean urlChangable = false;

	/**
	 * Kept as char arrays; hasBasicAuth needs both user and password to be non-null.
	 */
	public char[] basicAuthUser;
	public char[] basicAuthPassword;

	/**
	 * @see UpdateMethod
	 */
	public UpdateMethod updateMethod = UpdateMethod.WEBSOCKET;
	/**
	 * In seconds; setPullInterval accepts 0 (the Android default) or any value of 300 or more.
	 */
	public int pullInterval = 900;

	public boolean offlineMode = false;
	public boolean debug = false;
	public boolean searchForUpdates = false;
	public boolean showAttributeIcons = false;

	public boolean enabled = true;

	/**
	 * Several processes of this client run for the same user (-mp)
	 */
	public boolean multiProcess = false;
	/**
	 * Execution responses are printed without their frame
	 */
	public boolean plainOutput = false;

	/**
	 * setSearchForUpdatesIgnore stores "" for null, so this field is never null; isIgnoredVersion
	 * calls equals on its argument, so that argument must not be null.
	 */
	private String searchUpdatesIgnoreVersion = "";


	/**
	 * UTILS
	 */


	@Override
	public final void init() {
		// PropertiesFile
		LoaderContext ctx = new LoaderContext(propsReader, logger);
		if (ctx.loader == null) {
			ctx.logger.log("e", "PropsReader is null");
		} else {
			// Collect the methods of the whole class hierarchy
			List<Method> methods = new ArrayList<>();
			// Walks from the runtime class up to, but not including, Object, so annotated setters
			// declared in subclasses and in this class are all found.
			for (Class<?> clazz = this.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
				methods.addAll(Arrays.asList(clazz.getDeclaredMethods()));
			}
			for (Method method : methods) {
				if (!method.isAnnotationPresent(PropsParsable.class)) {
					continue;
				}
				PropsParsable annotation = method.getAnnotation(PropsParsable.class);
				String property = ctx.loader.properties.getProperty(annotation.key());
				// Missing or blank properties leave the field at its default. The raw string is
				// passed, so each PropsParsable method must take a single String; a failing call
				// is logged and the loop goes on with the next method.
				if (property != null && !property.strip().equals("")) {
					try {
						method.invoke(this, property);
					} catch (Exception e) {
						ctx.logger.log("e", e, "Could not invoke method for key {0}", annotation.key());
					}
				}
			}
		}

		// Runs after the properties pass, so after init both names hold utils.getAppId() whatever
		// the properties file contained.
		programNameLong = utils.getAppId();
		programNameShort = utils.getAppId();

		// Set default settings by the platform
		updateMethod = systemUtils.getRunMode() == Platform.ANDROID ? UpdateMethod.PULL : UpdateMethod.WEBSOCKET;
		// Set before super.init(), so values from the ini file override these platform defaults;
		// Android gets PULL with interval 0, other platforms get WEBSOCKET with 900.
		pullInterval = systemUtils.getRunMode() == Platform.ANDROID ? 0 : 900;

		// Ini
		super.init();
	}

	/**
	 * Builds the authorization header for the basic auth user and password that are defined in the configuration.
	 *
	 * @return Generated authorisation header value, or null if no user and password are set
	 */
	public final String buildAuthHeader() {
		if (!hasBasicAuth()) {
			return null;
		}

		// Joins the fields as user:password and Base64-encodes the bytes in the platform default
		// charset; for user "a" and password "b", "a:b" becomes "Basic YTpi".
		byte[] encodedAuthorization = Base64.getEncoder().encode(
			new StringBuilder().append(basicAuthUser).append(":").append(basicAuthPassword).toString().getBytes()
		);
		return "Basic " + new String(encodedAuthorization);
	}


	/**
	 * @return Whether this config has a username and password or not
	 */
	public final boolean hasBasicAuth() {
		return basicAuthUser != null && basicAuthPassword != null;
	}

	public final boolean isIgnoredVersion(String version) {
		return version.equals(searchUpdatesIgnoreVersion);
	}

	public final String resolveDataPath(String fileName) {
		return systemUtils.getSubDir(company, programNameShort, fileName);
	}

	/**
	 * GETTER AND SETTER
	 *
	 */

	@PropsParsable(key = "programNameShort")
	public void setApplicationNameShort(String appName) {
		programNameShort = appName;
	}

	@PropsParsable(key = "programNameLong")
	public void setApplicationNameLong(String appName) {
		programNameLong = appName;
	}

	@PropsParsable(key = "company")
	public void setCompanyName(String company) {
		this.company = company;
	}

	@PropsParsable(key = "version")
	public void setVersion(String version) {
		this.version = version;
	}

	@PropsParsable(key = "versionDate")
	public void setVersionDate(String versionDate) {
		this.versionDate = versionDate;
	}

	@PropsParsable(key = "urlChangable")
	public void setUrlChangable(String changable) {
		// Only "true" or "1", ignoring case, turns this on; any other value, including null, turns
		// it off.
		this.urlChangable = changable != null && (changable.equalsIgnoreCase("true") || changable.equalsIgnoreCase("1"));
	}

	@PropsParsable(key = "webURL")
	public void setWebAppUrl(String url) {
		this.webAppUrl = url;
	}

	@PropsParsable(key = "mainURL")
	public void setMainURL(String mainURL) {
		this.mainUrl = mainURL;
	}

	@PropsParsable(key = "googlePlayRelease")
	public void setGooglePlayRelease(String googlePlay) {
		this.googlePlayRelease = googlePlay != null && (googlePlay.equalsIgnoreCase("true") || googlePlay.equalsIgnoreCase("1"));
	}

	@PropsParsable(key = "apiURL")
	@IniConfig(section = "API", key = "url")
	public boolean setApiUrl(String url) {
		// Null or empty clears apiUrl and still counts as accepted.
		if (url == null || url.isEmpty()) {
			apiUrl = null;
			return true;
		}

		try {
			// Check URL
			URL fileURL = new URL(url);
			// toURI is called for its check alone; it throws for some strings that the URL
			// constructor accepts, and the catch below turns that into a logged rejection.
			fileURL.toURI();

			// Check for valid protocol
			if (!fileURL.getProtocol().equals("http") && !fileURL.getProtocol().equals("https")) {
				throw new Exception("No valid protocol given (http / https)");
			}

			apiUrl = url.endsWith("/") ? url : url + "/";
			return true;
		} catch (Exception e) {
			logger.log("w", "Invalid URL given: \"{0}\"", url);
		}

		return false;
	}

	@PropsParsable(key = "socketURL")
	@IniConfig(section = "API", key = "socketUrl")
	public boolean setSocketUrl(String url) {
		if (url == null || url.isEmpty()) {
			socketUrl = null;
			return true;
		}

		// If the URI has no scheme, getScheme returns null and the equals call throws; the catch
		// below logs that like any other invalid URL and returns false.
		try {
			// Check URL
			URI fileURL = new URI(url);

			// Check for valid protocol
			if (!fileURL.getScheme().equals("ws") && !fileURL.getScheme().equals("wss")) {
				throw new Exception("No valid protocol given (ws / wss)");
			}

			// Check that we have a host
			if (fileURL.getHost() == null) {
				throw new Exception("Could not determine host");
			}

			socketUrl = url.endsWith("/") ? url : url + "/";

			// Lets an update service that is already running switch to the new socket address.
			if (updater != null) {
				updater.refresh();
			}
			return true;
		} catch (Exception e) {
			logger.log("w", e, "Invalid socket URL given: \"{0}\"", url);
		}

		return false;
	}

	@PropsParsable(key = "apiBasicAuthUser")
	@IniConfig(section = "API", key = "basicAuthUser")
	public void setApiBasicAuthUser(String user) {
		// Null clears the stored credential, which makes hasBasicAuth false.
		this.basicAuthUser = user == null ? null : user.toCharArray();
	}

	@PropsParsable(key = "apiBasicAuthPassword")
	@IniConfig(section = "API", key = "basicAuthPassword")
	public void setApiBasicAuthPassword(String pass) {
		this.basicAuthPassword = pass == null ? null : pass.toCharArray();
	}

	@IniConfig(section = "PROGRAM", key = "updateMethod")
	public boolean setUpdateMethod(String method) {
		// A null value selects PULL, not the WEBSOCKET default that init sets for non-Android
		// platforms.
		if (method == null) {
			updateMethod = UpdateMethod.PULL;
			return true;
		}

		// Matching ignores case and surrounding whitespace: " Socket " becomes "socket" and
		// selects WEBSOCKET.
		method = method.strip().toLowerCase();
		if (method.equals("socket")) {
			updateMethod = UpdateMethod.WEBSOCKET;
		} else if (method.equals("pull")) {
			updateMethod = UpdateMethod.PULL;
		} else {
			logger.log("ee", "No valid update method given: \"{0}\". Expected \"socket\" or \"pull\"", method);
			return false;
		}

		if (updater != null) {
			updater.refresh();
		}

		return true;
	}

	@IniConfig(section = "PROGRAM", key = "pullInterval")
	public void setPullInterval(Integer pullInterval) {
		if (pullInterval == null) {
			pullInterval = 900;
		}

		// With 120 the error is logged and the previous interval is kept; 0 and 600 are stored.
		// The updater is refreshed in every case.
		if (pullInterval < 300 && pullInterval != 0) {
			logger.log("ee", "The pull interval has to be greater or equal 300 seconds");
		} else {
			this.pullInterval = pullInterval;
		}

		if (updater != null) {
			updater.refresh();
		}
	}


	@IniConfig(section = "PROGRAM", key = "offlineMode")
	public void setOfflineMode(Boolean offlineMode) {
		// This setter and the other Boolean setters below map null, such as a key removed from the
		// ini, to false.
		this.offlineMode = offlineMode == null ? false : offlineMode;
	}

	@IniConfig(section = "PROGRAM", key = "debug")
	public void setDebug(Boolean debug) {
		this.debug = debug == null ? false : debug;
	}

	@IniConfig(section = "PROGRAM", key = "quiet")
	public void setQuiet(Boolean quiet) {
		this.quiet = quiet == null ? false : quiet;
	}

	@IniConfig(section = "PROGRAM", key = "searchUpdates")
	public void setSearchForUpdates(Boolean search) {
		this.searchForUpdates = search == null ? false : search;
	}

	@IniConfig(section = "PROGRAM", key = "searchUpdatesIgnoreVersion")
	public void setSearchForUpdatesIgnore(String version) {
		this.searchUpdatesIgnoreVersion = version == null ? "" : version;
	}

	@IniConfig(section = "PROGRAM", key = "printLogLevel")
	public boolean setPrintLogLevel(String level) {
		if (level == null) {
			logLevel = LogLevel.DEBUG;
			return true;
		}

		// After lowercasing and stripping, the value is compared with each LogLevel label; if none
		// match, logLevel keeps its previous value and the method returns false.
		level = level.toLowerCase().strip();

		if (level.equals(LogLevel.DEBUG.label)) {
			logLevel = LogLevel.DEBUG;
		} else if (level.equals(LogLevel.INFO.label)) {
			logLevel = LogLevel.INFO;
		} else if (level.equals(LogLevel.WARNING.label)) {
			logLevel = LogLevel.WARNING;
		} else if (level.equals(LogLevel.ERROR.label)) {
			logLevel = LogLevel.ERROR;
		} else {
			// Invalid level
			logger.log("ee",  "Invalid value for 'printLogLevel' given: '{0}. Expecting 'debug', 'info', 'warning' or 'error'. Note that f\u00fcr 'debug' the debug mode has to be enabled", level);
			return false;
		}

		return true;
	}

	@IniConfig(section = "PROGRAM", key = "ignoreEA")
	public void setIgnoreEA(Boolean ignoreEA) {
		this.ignoreEA = ignoreEA == null ? false : ignoreEA;
	}

	@IniConfig(section = "PROGRAM", key = "logParameter")
	public void setLogParameter(Boolean logParameter) {
		this.logParameter = logParameter == null ? false : logParameter;
	}

	@IniConfig(section = "PROGRAM", key = "language")
	public boolean setForcedLanguage(String forcedLanguage) {
		if (forcedLanguage == null) {
			// Null drops the forced language and lets Translations detect one again.
			this.forcedLanguage = null;
			Translations.setLanguage((Language) null);
			Translations.detectLanguage();
			return true;
		}

		// Accepts either the language's code or its locale language, ignoring case; anything else
		// is logged, and both the field and Translations stay unchanged.
		forcedLanguage = forcedLanguage.toLowerCase().trim();
		if (forcedLanguage.equals(Language.ENGLISH.code.toLowerCase()) ||
			forcedLanguage.equals(Language.ENGLISH.locale.getLanguage().toLowerCase())) {
			this.forcedLanguage = Language.ENGLISH;
		} else if (forcedLanguage.equals(Language.GERMAN.code.toLowerCase()) ||
					forcedLanguage.equals(Language.GERMAN.locale.getLanguage().toLowerCase())) {
			this.forcedLanguage = Language.GERMAN;
		} else {
			// Invalid language
			logger.log("ee", "Invalid or not supported value for 'langauge' given: '{0}'", forcedLanguage);
			return false;
		}

		Translations.setLanguage(this.forcedLanguage);
		return true;
	}

	@IniConfig(section = "PROGRAM", key = "showAttributeIcons")
	public void setShowAttributeIcons(Boolean showAttributeIcons) {
		this.showAttributeIcons = showAttributeIcons == null ? false : showAttributeIcons;
	}

	/**
	 * Once this is set, the update-related setters refresh this service after each change.
	 */
	public final void setUpdater(UpdateService2 updater) {
		this.updater = updater;
	}

}
