package app.client;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds a header with a fixed value to each request
 */
public final class NamedHeaderInterceptor	implements Interceptor {
	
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
	public Response intercept(Chain interceptorChain) throws IOException {
		// Each request gets a copy with this header added; the original request is not changed.
		return interceptorChain.proceed(interceptorChain.request().newBuilder()
				.header(name, value).build());
	}
	
}
