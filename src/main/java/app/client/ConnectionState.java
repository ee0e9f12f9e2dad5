package app.client;

/**
 * The source of the currently loaded data; the services treat API and API_CARED as up to date.
 */
public enum ConnectionState {
	/**
	 * No state was set so far
	 */
	NOT_SET,
	/**
	 * The offlineCache is used
	 */
	OFFLINE,
	/**
	 * The offline mode was used in the preceding task and is still cared in this task
	 */
	OFFLINE_CARED,
	/**
	 * The api was used
	 */
	API,
	/**
	 * The api was used for the preceding task and is still cared in this task
	 */
	API_CARED,
	/**
	 * The cached data is old
	 */
	OLD;
}
