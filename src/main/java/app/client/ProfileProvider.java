/*
 * Keeps the in-memory profile list, which fetch fills from the server and loadOffline fills from
 * the offline cache. saveOffline writes the list back to the cache. Every method here that reads
 * or writes the list synchronizes on it. getEntries hands out a copy, so its callers get a
 * snapshot.
 */
package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Profile;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ProfileProvider extends ApiDataProvider implements DataProvider<Profile>, Initializable {

	@Inject(targets = "ProfileDataProvider")
	private Logger logger;

	@Inject
	private ProfileOfflineStore profileOffline;
	public List<Profile> profiles = new ArrayList<>();


	@Override
	public final void init() {
		// Copies this class's injected logger into the inherited logger field.
		super.logger = logger;
	}


	public final void fetch() throws Exception {
		ensureAuthenticated();
		RpdbApi api = apiClient.createApiDefault(RpdbApi.class);
		Call<List<Profile>> caller = api.getProfiles();
		Response<List<Profile>> res = executeRequest(caller, null);

		synchronized (profiles) {
			// The list is cleared even when the body is null, so an empty response leaves no stale
			// profiles. An exception from executeRequest propagates before this block and leaves
			// the previous profiles in place.
			profiles.clear();
			if (res.body() != null) {
				profiles.addAll(res.body());
			}
		}
	}


	/**
	 * Loads the profiles from offline storage into memory.
	 *
	 * @return {@code true} if the application has to start in the offline mode, else {@code false}
	 */
	public final boolean loadOffline() {
		// Outside offline mode nothing is loaded and the list is left as it was.
		if (!globalConfig.offlineMode) {
			return false;
		}
		List<Profile> offlineProfiles;
		synchronized (profiles) {
			profiles.clear();
			if ((offlineProfiles = profileOffline.loadProfiles()) != null) {
				profiles.addAll(offlineProfiles);
			}
		}
		return true;
	}


	/**
	 * @see DataProvider#afterCare()
	 */
	@Override
	public final void afterCare() {}


	@Override
	public final void saveOffline() {
		// Serialization runs on a new thread so the caller does not wait. Holding the list lock
		// keeps fetch and loadOffline from changing the list mid-serialization.
		new Thread(() -> {
			logger.log("d", "Setting profiles for offline");
			synchronized (profiles) {
				profileOffline.offlineProvider.updateValue("setProfiles",
						new Injector().toJson(profiles));
			}
		}).start();
	}


	/**
	 * @see DataProvider#getEntries()
	 */
	@Override
	public final List<Profile> getEntries() {
		List<Profile> result = new ArrayList<>();
		synchronized (profiles) {
			result.addAll(profiles);
		}
		return result;
	}

}
