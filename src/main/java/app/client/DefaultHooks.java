/*
 * Hooks that return null, so callers go on with their own handling.
 */
package app.client;

import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

public class DefaultHooks {
	public static Entry preEntryCreation() {
		return null;
	}

	public static SocketExecutionResponse preEntryExecution() {
		return null;
	}
}
