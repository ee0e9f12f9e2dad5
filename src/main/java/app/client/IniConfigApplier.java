/*
 * Applies an ini4j Ini file to a config object by reflection. applyConfig reads each @IniConfig
 * method's section and key and invokes the method with that value. applyValue invokes a matching
 * annotated method with a changed value and writes it back through storeValue. Methods come from
 * the object's whole class chain, every write ends with iniFile.store(), and failures are logged
 * rather than thrown.
 */
package app.client;

import de.ixvirex.rpdb.shared.config.ini.IniConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ini4j.Ini;
import org.ini4j.Profile.Section;

/**
 * Passes values of an .ini file to the methods annotated with {@link IniConfig}
 * and stores changed values back into the file.
 */
public final class IniConfigApplier {

	public Logger logger;
	public Ini iniFile;

	public IniConfigApplier(Ini iniFile, Logger logger) {
		this.iniFile = iniFile;
		this.logger = logger;
	}

	/**
	 * A List parameter receives every value of a multi-valued key, a Map parameter with an empty
	 * key gets the whole section as key-to-value pairs, and other types are converted by ini4j; a
	 * missing section or null value leaves the method uncalled. Any exception, such as from a
	 * method with no parameter or two parameters, is logged and the loop continues.
	 */
	public final void applyConfig(Object config) {
		for (Method method : collectMethods(config.getClass())) {
			if (!method.isAnnotationPresent(IniConfig.class))
				continue;

			IniConfig iniConfigAnnotation = method.getAnnotation(IniConfig.class);
			Object value = null;
			try {
				Class<?> parameterType = method.getParameterTypes()[0];
				if (parameterType.equals(List.class)) {
					Section section = iniFile.get(iniConfigAnnotation.section());
					if (section == null)
						continue;
					value = section.getAll(iniConfigAnnotation.key());
				} else if (parameterType.equals(Map.class) && (iniConfigAnnotation.key() == null || iniConfigAnnotation.key().isEmpty())) {
					Section section = iniFile.get(iniConfigAnnotation.section());
					if (section == null)
						continue;

					Map<String, String> map = new HashMap<>();
					section.keySet().stream().forEach(key -> map.put(key, section.get(key)));
					value = map;
				} else
					value = iniFile.get(iniConfigAnnotation.section(), iniConfigAnnotation.key(), parameterType);
				if (value == null)
					continue;
				method.invoke(config, value);
			} catch (Exception e) {
				logger.log("e", e, "Could not set configuration for section \"{0}\" and key \"{1}\" with the given value \"{2}\"",
						iniConfigAnnotation.section(), iniConfigAnnotation.key(), value == null ? null : value.toString());
			}
		}
	}

	/**
	 * Walks from clazz up to, but not including, Object and collects declared methods of any
	 * visibility, subclass first; a method overridden along the chain appears once per declaring
	 * class.
	 */
	public static List<Method> collectMethods(Class<?> clazz) {
		List<Method> allMethods = new ArrayList<>();
		Class<?> currentClass = clazz;
		while (currentClass != Object.class) {
			allMethods.addAll(Arrays.asList(currentClass.getDeclaredMethods()));
			currentClass = currentClass.getSuperclass();
		}
		return allMethods;
	}

	/**
	 * @param currentValue Can not be null
	 * @param newValue     Can be null
	 */
	public final boolean applyValue(String methodName, Object currentValue, Object newValue, Object config) {
		// With newValue null the method must take one parameter accepting currentValue; otherwise
		// it needs two parameters accepting the pair in either order, and storeValue writes
		// currentValue under the key newValue.toString(). The first method passing these checks
		// decides the result.
		if (currentValue == null) {
			logger.log("e", "Got a null value for updating '{0}'", methodName);
			return false;
		}
		for (Method method : collectMethods(config.getClass())) {
			if (!method.isAnnotationPresent(IniConfig.class))
				continue;

			if (!method.getName().equals(methodName))
				continue;

			if (newValue != null && !(method.getParameterCount() >= 2))
				continue;

			if (newValue != null && !(isAssignable(method.getParameterTypes()[0], newValue) && isAssignable(method.getParameterTypes()[1], currentValue))
					&& !(isAssignable(method.getParameterTypes()[0], currentValue) && isAssignable(method.getParameterTypes()[1], newValue))) {
				logger.log("d", "Found method ({0}) with parameter type {1} <-> {2}, but excpected {3} <-> {4}", methodName,
						method.getParameters()[0].getType(), method.getParameters()[1].getType(), currentValue.getClass(), newValue.getClass());
				continue;
			}

			if (newValue == null && !isAssignable(method.getParameterTypes()[0], currentValue)) {
				logger.log("d", "Found method ({0}) with parameter type {1}, but excpected {2}", methodName,
						method.getParameterTypes()[0], currentValue.getClass());
				continue;
			}

			IniConfig iniConfig = method.getAnnotation(IniConfig.class);
			// switchIndex 1 means the order (currentValue, newValue), and it wins when both orders
			// fit. Example: addAttributeExecution(Long, String) with currentValue "/bin/tool" and
			// newValue 42 stays 0, is called as (42, "/bin/tool"), and the path is stored under
			// key "42".
			int switchIndex = 0;
			if (newValue != null && isAssignable(method.getParameterTypes()[0], currentValue) && isAssignable(method.getParameterTypes()[1], newValue))
				switchIndex = 1;

			try {
				// A method returning boolean vetoes the change by returning false: nothing is
				// stored and false is returned.
				if (method.getReturnType().equals(Boolean.class) || method.getReturnType().equals(boolean.class)) {
					if (!(newValue == null ? (boolean) method.invoke(config, currentValue)
							: switchIndex == 0 ? (boolean) method.invoke(config, newValue, currentValue)
									: (boolean) method.invoke(config, currentValue, newValue)))
						return false;
				} else {
					if (newValue == null)
						method.invoke(config, currentValue);
					else if (switchIndex == 0)
						method.invoke(config, newValue, currentValue);
					else
						method.invoke(config, currentValue, newValue);
				}
				return storeValue(iniConfig.section(), newValue == null ? iniConfig.key() : newValue.toString(), currentValue, iniConfig.required());
			} catch (Exception e) {
				logger.log("e", e, "Could not set value '{0}'", currentValue);
				return false;
			}
		}

		logger.log("d", "Could not find a matching method with the name {0} and the parameter type {1}", methodName, currentValue.getClass().getName());
		return false;
	}

	/**
	 * Primitive parameter types never match, since getClass() of a value is never a primitive
	 * class, so annotated methods used here need wrapper types such as Long.
	 */
	private static boolean isAssignable(Class<?> paramType, Object checkType) {
		if (paramType.equals(checkType.getClass()) || paramType.isAssignableFrom(checkType.getClass()))
			return true;
		return false;
	}

	/**
	 * With needToPersist the key is multi-valued: a List replaces all its values with the list's
	 * elements in order, any other value is appended as one more, and a missing section is created
	 * first. Otherwise put sets a single value. data must not be null, as the error log calls
	 * toString() on it.
	 */
	private boolean storeValue(String section, String key, Object data, boolean needToPersist) {
		try {
			if (needToPersist) {
				Section section2 = iniFile.get(section);
				if (section2 == null) {
					// Creates the empty section, because add needs an existing section.
					section2 = iniFile.add(section);
				}
				if (data instanceof List<?>) {
					List<?> list = (List<?>) data;
					section2.remove(key);

					Section finalSection = section2;
					list.forEach((s) -> {
						finalSection.add(key, s);
					});
				} else {
					section2.add(key, data);
				}
			} else {
				iniFile.put(section, key, data);
			}
			iniFile.store();
			return true;
		} catch (Exception e) {
			logger.log("e", e, "Could not store '{0}' in .ini file ({1} - {2})", data.toString(), section, key);
			return false;
		}
	}

	/**
	 * A null or blank key removes the whole section; a subKey removes only the first value whose
	 * text equals subKey.toString(), and a missing section or value logs a warning and returns
	 * without storing. A null subKey removes the key with all its values.
	 */
	public final void removeValue(String section, String key, Object subKey) {
		if (key != null && !key.isBlank()) {
			if (subKey != null) {
				try {
					Section iniSection = iniFile.get(section);
					iniSection.remove(key, iniSection.getAll(key).indexOf(subKey.toString()));
				} catch (Exception e) {
					logger.log("w", "Tried to remove '{0}' from section {1}, but the section or value does not exist", subKey, section);
					return;
				}
			} else
				iniFile.remove(section, key);
		} else {
			iniFile.remove(iniFile.get(section));
		}

		try {
			iniFile.store();
		} catch (Exception e) {
			logger.log("e", e, "Could not store options");
		}
	}

}
