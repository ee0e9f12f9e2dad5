/*
 * Pairs a PropertiesLoader with a Logger; both fields are public and mutable.
 */
package app.client;

public final class LoaderContext {
	public PropertiesLoader loader;
	public Logger logger;

	public LoaderContext(PropertiesLoader loader, Logger logger) {
		this.loader = loader;
		this.logger = logger;
	}
}
