package app.client;

import de.ixvirex.rpdb.shared.config.ini.IniConfig;
import de.ixvirex.rpdb.shared.inject.Inject;

import java.io.File;
import java.lang.reflect.Method;

import org.ini4j.Ini;

/**
 * The configuration for basically the whole program
 */
public abstract class ConfigBase implements Initializable {

	@Inject(targets = "Configuration")
	protected Logger logger;
	@Inject
	protected SystemUtils systemUtils;

	@Inject
	protected RpdbConfig config;

	@Inject
	protected AppCore app;

	protected final String fileName;
	protected Ini ini;
	protected IniConfigApplier options;

	/**
	 * Creates the configuration backed by the given ini file
	 */
	public ConfigBase(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void init() {
		// A null or blank file name means no ini backing, so options stays null and the methods
		// that use it must not be called.
		if (fileName == null || fileName.isBlank()) {
			return;
		}

		// Open the .ini
		try {
			// The file is resolved under the data path built from company and short program name,
			// so both must be set before this runs.
			File file = new File(systemUtils.getSubDir(config.company, config.programNameShort, "config") + fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			ini = new Ini(file);

			// Read options reflective
			options = new IniConfigApplier(ini, logger);
			// Applies the ini values by calling the annotated setters on this instance. A parse
			// failure is logged, leaving the defaults in place.
			options.applyConfig(this);
		} catch (Exception e) {
			logger.log("e", e, "Could not parse the configuration file \"{0}\"", fileName);
		}
	}

	/**
	 * Updates a value in ONLY in RAM. This does not save the value into the
	 * settings file.
	 *
	 * @param path  'section.key'
	 * @param value Value to set
	 * @return Whether the option is valid/could be set
	 */
	public final synchronized boolean updateValue(String path, Object value) {
		return options.applyValue(path, value, null, this);
	}
	/**
	 * The argument order is swapped on purpose: defaultValue goes in the slot updateValue fills
	 * with value.
	 */
	public final synchronized boolean updateValueOrDefault(String path, Object value, Object defaultValue) {
		return options.applyValue(path, defaultValue, value, this);
	}

	/**
	 * Finds a method with the given name annotated as {@link IniConfig} and invokes it with the given value.
	 *
	 * @param methodName Name of the method do invoke
	 * @param parameter Parameter to pass for the method
	 */
	public final void invokeConfigMethod(String methodName, Object parameter) {
		// Counts matches so a name with no annotated method can be reported once the loop ends.
		int methodsInvoked = 0;
		for (Method method : IniConfigApplier.collectMethods(this.getClass())) {
			// Invoking of method is only allowd for methods with option annotation
			if (!method.isAnnotationPresent(IniConfig.class)) {
				continue;
			}

			// Ignore methods with another name
			if (!method.getName().equals(methodName)) {
				continue;
			}

			// Ignore methods with the wrong parameter type
			if (parameter != null && method.getParameterCount() != 0 && !method.getParameters()[0].getType().equals(parameter.getClass())) {
				options.logger.log("d", "Found method ({0}) with parameter type {1}, but excpected {2}",
					methodName,
					method.getParameters()[0].getType(),
					parameter.getClass()
				);
				continue;
			}

			IniConfig annotation = method.getAnnotation(IniConfig.class);
			methodsInvoked++;
			try {
				// A null parameter for a boolean setter means false
				if (parameter == null && method.getParameterCount() != 0 && method.getParameters()[0].getType().equals(Boolean.TYPE)) {
					method.invoke(this, false); // Set the value to false
					options.removeValue(annotation.section(), annotation.key(), null);
					continue;
				} else if (parameter != null && annotation.key().equals(ParameterMarker.TAKE_FROM_PARAMETER.value)) {
					method.invoke(this, parameter);
					options.removeValue(annotation.section(), parameter.toString(), annotation.required() ? parameter : null);
					continue;
				}
				if (method.getParameterCount() == 0) {
					method.invoke(this);
				} else if (parameter != null) {
					method.invoke(this, parameter);
				} else {
					// Wrapped in an array so invoke passes one null argument and not a null
					// argument array.
					method.invoke(this, new Object[] { null });
				}

				options.removeValue(annotation.section(), annotation.key(), annotation.required() ? parameter : null);
			} catch (Exception e) {
				options.logger.log("e", e, "Could not invoke method with a null value / false");
			}
		}

		if (methodsInvoked == 0) {
			options.logger.log("d", "Could not find a method with the name {0}", methodName);
		}
	}

	/**
	 * Clears all options of the ini file, stores it and shuts down
	 */
	public final void save() {
		// Clears every option before storing, so the file is written empty. The app then
		// shuts down with code 0.
		options.iniFile.clear();
		try {
			options.iniFile.store();
		} catch (Exception e) {
			options.logger.log("e", e, "Could not store options");
		}
		app.shutdown(0, true);
	}
}
