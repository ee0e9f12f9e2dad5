package app.client;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;

/**
 * A bulk request was not completely successful; the response holds the result of each item.
 */
@SuppressWarnings("rawtypes")
public final class BulkException extends Exception {
	private static final long serialVersionUID = 1L;

	public final BulkResponse response;
	public final Class<?> type;

	public BulkException(BulkResponse response, Class<?> type) {
		super(response.getMessage() == null ? null : response.getMessage().client);
		this.response = response;
		this.type = type;
	}
}
