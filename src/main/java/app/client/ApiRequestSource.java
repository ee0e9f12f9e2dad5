package app.client;

/**
 * A source of server requests and live changes that can be started and stopped, such as the
 * WebSocket connection.
 */
public interface ApiRequestSource {

	public void start();

	public void stop();
}
