package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Profile;

import java.util.List;

/**
 * Loads profiles; unlike the other services, the state is only kept here and not passed to the
 * provider.
 */
public class ProfileService implements StateAware<Profile> {
	@Inject(targets = "ProfileController")
	private Logger logger;
	@Inject
	private ResponseHandler response;
	@Inject
	ProfileProvider provider;

	ConnectionState state = ConnectionState.NOT_SET;

	/**
	 * Fetches the profiles. Unless {@code refresh} is set, the already loaded api profiles are returned.
	 * 
	 * @param refresh Whether to reload the profiles
	 * @return The profiles or null on an error
	 */
	public final List<Profile> fetchProfiles(final boolean refresh) {
		// Without refresh, profiles are reloaded unless the state is API or API_CARED.
		if (!refresh && (this.state == ConnectionState.API || this.state == ConnectionState.API_CARED)) {
			return this.provider.getEntries();
		}

		try {
			if (this.provider.loadOffline()) {
				this.state = ConnectionState.OFFLINE;
			}
			this.provider.fetch();
			// Set directly, so the provider's state is not touched.
			this.state = ConnectionState.API;
			final List<Profile> profiles = this.provider.getEntries();
			this.response.clearOutput();
			return profiles;
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.logger.log("e", e.getMessage());
			return this.state == ConnectionState.OFFLINE ? this.provider.getEntries() : null;
		}
	}

	@Override
	public final void setState(final ConnectionState state) {
		this.state = state;
	}
}
