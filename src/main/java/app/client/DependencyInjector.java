package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the objects of the program and fills their fields annotated with {@link Inject}. A type is
 * bound either to the class to create for it or to the instance to hand out for it.
 */
public final class DependencyInjector {

	private final Logger logger;

	/**
	 * Type -> class to create or instance to hand out
	 */
	private final Map<Class<?>, Object> bindings = new ConcurrentHashMap<>();

	public DependencyInjector(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Binds the type to a class (given as its Class object) or to an instance
	 */
	public void bind(Class<?> type, Object target) {
		bindings.put(type, target);
	}

	/**
	 * Creates an object of the class bound to the type, or of the type itself, with the given
	 * constructor arguments, fills its fields and initializes it. With {@code bind} the new object is
	 * the instance handed out for the type, already while its own fields are filled.
	 */
	public <T> T create(Class<T> type, Object[] targets, boolean bind) {
		Object binding = bindings.get(type);
		Class<?> implementation = binding instanceof Class ? (Class<?>) binding : type;
		Object created;
		try {
			created = construct(implementation, targets);
			if (bind) {
				bindings.put(type, created);
				bindings.put(implementation, created);
			}
			inject(created);
		} catch (ReflectiveOperationException e) {
			logger.log("e", e, "Could not create {0}", implementation.getName());
			throw new IllegalStateException("Could not create " + implementation.getName(), e);
		}
		if (created instanceof Initializable) {
			((Initializable) created).init();
		}
		return type.cast(created);
	}

	private void inject(Object instance) throws IllegalAccessException {
		for (Class<?> clazz = instance.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (!field.isAnnotationPresent(Inject.class)) {
					continue;
				}
				field.setAccessible(true);
				// A static field is shared, so it is only filled once
				boolean isStatic = Modifier.isStatic(field.getModifiers());
				if (isStatic && field.get(null) != null) {
					continue;
				}
				field.set(isStatic ? null : instance, resolve(field));
			}
		}
	}

	/**
	 * The bound instance where one exists, else a new object of the bound class or of the field's
	 * own type
	 */
	private Object resolve(Field field) {
		Object binding = bindings.get(field.getType());
		// A bound class may have its own instance already
		if (binding instanceof Class) {
			binding = bindings.get(binding);
		}
		if (binding != null && !(binding instanceof Class)) {
			return binding;
		}
		String[] targets = Arrays.stream(field.getAnnotation(Inject.class).targets()).filter(t -> !t.isEmpty()).toArray(String[]::new);
		return create(field.getType(), targets, false);
	}

	private static Object construct(Class<?> clazz, Object[] targets) throws ReflectiveOperationException {
		Object[] args = targets == null ? new Object[0] : targets;
		for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			if (types.length != args.length) {
				continue;
			}
			boolean matches = true;
			for (int i = 0; i < types.length; i++) {
				matches &= args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
			}
			if (matches) {
				constructor.setAccessible(true);
				return constructor.newInstance(args);
			}
		}
		throw new NoSuchMethodException(clazz.getName() + " has no constructor for " + Arrays.toString(args));
	}
}
