/*
 * Parses the profiles JSON cached in DataPreloader into a list. It returns null when nothing is
 * cached or the text cannot be parsed.
 */
package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Profile;

import java.lang.reflect.Type;
import java.util.List;

public class ProfileOfflineStore {

	@Inject(targets = "ProfileOffline")
	private Logger logger;

	@Inject
	public DataPreloader offlineProvider;


	public final List<Profile> loadProfiles() {
		String json = offlineProvider.profilesJson;
		if (json == null || json.isBlank())
			return null;
		List<Profile> offlineProfiles;
		Type listType = new ProfileListType(this).getType();
		try {
			offlineProfiles = new Injector().fromJson(json, listType);
		} catch (Exception e) {
			// Returning null here lets ProfileProvider.loadOffline end with an empty profile list
			// instead of failing.
			logger.log("e", e, "Couldn't parse the offline data (profiles)");
			return null;
		}
		return offlineProfiles;
	}
}
