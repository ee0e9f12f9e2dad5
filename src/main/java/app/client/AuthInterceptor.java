package app.client;

import java.io.IOException;

/**
 * Adds the authorization header to each request
 */
public final class AuthInterceptor implements eW {
	
	/**
	 * The header value is passed on as given.
	 */
	private String token;

	public AuthInterceptor(String auth) {
		this.token = auth;
	}
	
	@Override
	public fo a(eX chain) throws IOException {
		return chain.a(chain.a().a().a("Authorization", this.token).a());
	}

}
