/*
 * Sets the Authorization header to one fixed string on every request that passes through the
 * OkHttp chain.
 */
package app.client;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the authorization header to each request
 */
public final class AuthInterceptor implements Interceptor {
	
	private String token;

	public AuthInterceptor(String auth) {
		this.token = auth;
	}
	
	@Override
	public Response intercept(Chain chain) throws IOException {
		// header() replaces any Authorization value set earlier in the chain.
		return chain.proceed(chain.request().newBuilder().header("Authorization", this.token).build());
	}

}
