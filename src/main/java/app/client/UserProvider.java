/*
 * Manages API keys on the server. updateKey creates a key using a username and password, getKey
 * looks a key up using the key itself, and deleteKey removes one through the default client after
 * ensuring authentication. Each method builds a call on RpdbApi, runs it through executeRequest
 * and returns the response body, which may be null.
 */
package app.client;

import de.ixvirex.rpdb.shared.api.response.SuccessResponse;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.APIKey;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserProvider extends ApiDataProvider implements Initializable {


	@Inject(targets = "UserProvider")
	private Logger logger;


	public final APIKey updateKey(String password, APIKey key)
			throws Exception {
		checkCredentials(false);
		// The client is built from the key's username, the given password and the API key stored
		// in userConfig.
		Retrofit retrofit = this.apiClient.createClientBuilder(key.username,
				password, false, false, null, this.apiClient.userConfig.apiKey).build();
		RpdbApi api = retrofit.create(RpdbApi.class);
		Call<APIKey> caller = api.createApiKey(key.alias, key.os, key.osVersion);
		Response<APIKey> res = executeRequest(caller, null);

		return res.body();
	}


	@Override
	public final void init() {
		super.logger = logger;
	}

	public final APIKey getKey(String key) throws Exception {
		checkCredentials(false);
		Retrofit retrofit = this.apiClient.createClientBuilder(null, null, true,
				true, null, key).build();
		RpdbApi api = retrofit.create(RpdbApi.class);
		Call<APIKey> caller = api.lookupApiKey(key);
		Response<APIKey> res = executeRequest(caller, null);

		return res.body();
	}

	public final SuccessResponse deleteKey(String key) throws Exception {
		ensureAuthenticated();
		RpdbApi api = this.apiClient.createApi(RpdbApi.class);
		Call<SuccessResponse> caller = api.deleteApiKey(key);
		Response<SuccessResponse> res = executeRequest(caller, null);

		return res.body();
	}
}
