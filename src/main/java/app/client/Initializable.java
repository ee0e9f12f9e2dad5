package app.client;

/**
 * Implemented by classes that finish their setup once the injector has filled their fields.
 */
public interface Initializable {

	/**
	 * Called by the {@link DependencyInjector} after all injected fields are set.
	 */
	public void init();
}
