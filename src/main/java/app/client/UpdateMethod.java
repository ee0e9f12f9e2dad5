package app.client;

/**
 * Selects how the client receives updates; load picks the default per platform.
 */
public enum UpdateMethod {

	/**
	 * Receive updates via a WebSocket
	 */
	WEBSOCKET,

	/**
	 * Pull updates periodically
	 */
	PULL,
}
