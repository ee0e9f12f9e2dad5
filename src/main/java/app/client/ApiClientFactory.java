package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Entry;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates retrofit clients for the API
 */
public class ApiClientFactory {

	/**
	 * Whether requests are marked as coming from the java client
	 */
	private static boolean javaClient = true;

	/**
	 * Sets the value in the header of the retrofit requests indicating to the server
	 * if we run on a java client (this java client) or not
	 */
	public static void setJavaClient(boolean newValue) {
		javaClient = newValue;
	}

	/**
	 * Creates a retrofit builder with the headers and timeouts for the API
	 */
	public final Retrofit.Builder createClientBuilder(String username, String password, boolean includeToken, boolean includeDate, Integer timeout, String apiKey) {
		OkHttpClient httpClient;
		boolean noLogin = username == null || password == null;
		OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
				.connectTimeout(4, TimeUnit.SECONDS)							// Time to connect to the server
				.readTimeout(timeout == null ? 20 : timeout.intValue() + 3, TimeUnit.SECONDS);	// Read timeout with three extra seconds

		// Call timeout: 20 seconds by default, 65 seconds when a timeout is given
		TimeUnit timeUnit = TimeUnit.SECONDS;
		// Any given timeout sets the call timeout to 65 s, whatever its value.
		long timeoutInt = timeout == null ? 20l : 65l;
		httpClientBuilder.callTimeout(timeoutInt, timeUnit);
		
		httpClientBuilder.addInterceptor(new NamedHeaderInterceptor("Java-Client", javaClient ? "true" : "false"));
		
		// Add client version
		httpClientBuilder.addInterceptor(new NamedHeaderInterceptor("Client-Version", this.globalConfig.version));
		
		// Define language
		httpClientBuilder.addInterceptor(new NamedHeaderInterceptor("Language",  Translations.detectLanguage().locale.getLanguage()));

		if (includeToken) {
			if (apiKey != null) {
				httpClientBuilder.addInterceptor(new NamedHeaderInterceptor("X-Api-Key", apiKey));
			}
		}
		if (globalConfig.hasBasicAuth()) {
			httpClientBuilder.addInterceptor(new AuthInterceptor(globalConfig.buildAuthHeader()));
		}
		// Username and password headers are added only when both are non-null.
		if (!noLogin) {
			httpClientBuilder.addInterceptor(new NamedHeaderInterceptor("Username", username));
			httpClientBuilder.addInterceptor(new NamedHeaderInterceptor("Password", password));
		}

		if (includeDate) {
			httpClientBuilder.addInterceptor(new NamedHeaderInterceptor("Client-Date", LocalDateTime.now().format(Entry.FORMATTER)));
		}
		// The Multi-Instance header tells the server that several processes run for this client
		if (globalConfig.multiProcess) {
			httpClientBuilder.addInterceptor(new NamedHeaderInterceptor("Multi-Instance", "true"));
		}

		httpClient = httpClientBuilder.build();		
		return new Retrofit.Builder()
				.client(httpClient)
				.baseUrl(this.globalConfig.apiUrl)
				.addConverterFactory(GsonConverterFactory.create());
	}

	public ApiClientFactory() {}

	public ApiClientFactory(RpdbConfig globalConfig, UserConfig userConfig) {
		this.userConfig = userConfig;
		this.globalConfig = globalConfig;
	}

	public final <T> RpdbApi createApi(Class<T> serviceClass) {
		// createApi and createApiDefault build the same client: token and date headers, default
		// timeouts.
		Retrofit.Builder settings = createClientBuilder(null, null, true, true, null, userConfig.apiKey);
		return (RpdbApi) settings.build().create(serviceClass);
	}

	public final <T> RpdbApi createApiDefault(Class<T> serviceClass) {
		Retrofit.Builder settings = createClientBuilder(null, null, true, true, null, userConfig.apiKey);
		return (RpdbApi) settings.build().create(serviceClass);
	}

	public final <T> RpdbApi createApiWithTimeout(Class<T> serviceClass, Integer timeout) {
		// The timeout variant leaves out the Client-Date header.
		Retrofit.Builder settings = createClientBuilder(null, null, true, false, timeout, userConfig.apiKey);
		return (RpdbApi) settings.build().create(serviceClass);
	}

	@Inject(targets = "")
	public UserConfig userConfig;

	@Inject(targets = "")
	RpdbConfig globalConfig;
}
