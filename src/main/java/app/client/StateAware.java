/*
 * Implemented by services to receive the current ConnectionState.
 */
package app.client;

public interface StateAware<T> {
	public void setState(ConnectionState state);
}
