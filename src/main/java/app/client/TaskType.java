/*
 * Names kinds of background work, each paired with a readable phrase in description, for example
 * ENTRY_EXECUTION carrying "entry execution".
 */
package app.client;

public enum TaskType {
	
	ENTRY_EXECUTION("entry execution"),
	OFFLINE_SYNC("offline syncronization"),
	EA_PUSH("pushing the executed entries"),
	UPDATE_PULL("check for updates"),
	WEBSOCKET_RECONNECT("reconnection to the WebSocket"),
	NETWORK_AVAILABILITY("waiting for network reconnect"),
	NETWORK_LOST("lose of the internet connection")
	;
	
	public final String description;
	
	private TaskType(String description) {
		this.description = description;
	}
	
}
