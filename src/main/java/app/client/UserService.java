package app.client;

import de.ixvirex.rpdb.shared.api.response.SuccessResponse;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.APIKey;

/**
 * Handles login and logout and stores the resulting credentials in the user configuration.
 */
public class UserService {
	@Inject(targets = "UserController")
	public Logger logger;
	@Inject
	private ResponseHandler response;

	@Inject
	private UserProvider provider;
	@Inject
	public UserConfig userConfig;
	@Inject
	public AppCore app;

	/**
	 * Creates an api-key for the given user and password
	 * 
	 * @param password The password of the user
	 * @param key The key model, its {@code username} is required
	 * @return Whether the api key creation was successful
	 */
	public final boolean loginWithKey(final String password,
			final APIKey key) {
		// Logging in is refused while a user name or api key is still stored.
		if (this.userConfig.userName != null || this.userConfig.apiKey != null) {
			this.logger.log("ee", Translations.translate("user_stillLoggedIn"));
			return false;
		}

		final String validation = new Validator().requireNonBlank(key.username, "user_username_required")
				.requireNonBlank(password, "user_password_required")
				.build();
		if (validation != null) {
			this.response.showError(validation);
			return false;
		}

		try {
			// Earlier auth failures are cleared so the new credentials are not blocked by them.
			ApiDataProvider.resetAuthFailures();
			final APIKey result = this.provider.updateKey(password, key);
			this.response.showSuccess(Translations.translate("apiKey_created"));
			// The credentials are stored only after the login call succeeded.
			this.userConfig.updateValue("setApiKey", result.key);
			this.userConfig.updateValue("setApiKeyId", result.id);
			this.userConfig.updateValue("setUserName", result.username);
			if (this.app != null) {
				// Reload the data in a separate thread
				new Thread(() -> this.app.refreshData(true)).start();
			}
			return true;
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.response.showError(e.getMessage());
			return false;
		}
	}

	/**
	 * Uses the given apiKey to verify it works and displays a message to the user.<br>
	 * Use this action if you already have an api-key generated from the web-ui
	 * 
	 * @param apiKey
	 * @return Whether the login was successful
	 */
	public final boolean loginWithApiKey(final String apiKey) {
		if (this.userConfig.userName != null || this.userConfig.apiKey != null) {
			this.logger.log("ee", Translations.translate("user_stillLoggedIn"));
			return false;
		}

		final Validator validator = new Validator();
		if (apiKey == null || apiKey.length() != 64) {
			validator.message = "user_apiKey_invalidLenght";
			validator.errors.add(apiKey == null ? "-1" : String.valueOf(apiKey.length()));
		}
		// This check runs after the length check, so a blank key reports the required message
		// instead.
		final String validation = validator.requireNonBlank(apiKey, "user_apiKey_required")
				.build();
		if (validation != null) {
			this.response.showError(validation);
			return false;
		}

		try {
			ApiDataProvider.resetAuthFailures();
			final APIKey result = this.provider.getKey(apiKey);
			this.response.showSuccess(Translations.translate("apiKey_created"));
			this.userConfig.updateValue("setApiKey", apiKey);
			this.userConfig.updateValue("setApiKeyId", result.id);
			this.userConfig.updateValue("setUserName", result.username);
			if (this.app != null) {
				// Reload the data in a separate thread
				new Thread(() -> this.app.refreshData(true)).start();
			}
			return true;
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.response.showError(e.getMessage());
			return false;
		}
	}

	/**
	 * Deletes the given api key stored in the user config file.
	 * 
	 * @return Whethter the logout was successful
	 */
	public final boolean logout() {
		// Logout needs at least an api key or user name to be stored.
		if (this.userConfig.apiKey == null && this.userConfig.userName == null) {
			this.logger.log("ee", Translations.translate("user_notLoggedIn"));
			return false;
		}

		try {
			final SuccessResponse response = this.provider.deleteKey(this.userConfig.apiKey);
			this.response.showSuccess(response.getMessage().client);
			this.userConfig.invokeConfigMethod("setApiKey", null);
			this.userConfig.invokeConfigMethod("setApiKeyId", null);
			this.userConfig.invokeConfigMethod("setUserName", null);
			if (this.app != null) {
				this.app.resetAll();
			}
			return true;
		} catch (final Exception e) {
			this.logger.log("d", e);
			// An authentication failure is treated as already logged out, so the local credentials
			// are still cleared.
			if (e instanceof AuthException) {
				this.logger.log("d", "Got an authentication exception while logging out -> we are apprently logged out already (api-key expired?)");
				// The api key id is not cleared on this path.
				this.userConfig.invokeConfigMethod("setApiKey", null);
				this.userConfig.invokeConfigMethod("setUserName", null);
				this.response.showSuccess(Translations.translate("user_logout"));
				if (this.app != null) {
					this.app.resetAll();
				}
				return true;
			}
			this.response.showError(e.getMessage());
			return false;
		}
	}
}
