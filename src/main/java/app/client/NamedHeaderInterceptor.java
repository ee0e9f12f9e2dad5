package app.client;

import java.io.IOException;

/**
 * Adds a header with a fixed value to each request
 */
public final class NamedHeaderInterceptor	implements eW {
	
	private String value;
	private String name;
	
	/**
	 * Creates an interceptor adding the given header
	 */
	public NamedHeaderInterceptor(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	@Override
	public fo a(eX interceptorChain) throws IOException {
		// Each request gets a copy with this header added; the original request is not changed.
		return interceptorChain.a(interceptorChain.a().a()
				.a(name, value).a());
	}
	
}
