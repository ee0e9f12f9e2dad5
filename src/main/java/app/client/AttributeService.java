package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;

import java.util.List;

/**
 * Loads attributes through the provider and keeps its connection state in sync with the
 * provider's.
 */
public class AttributeService implements StateAware<Attribute> {
	@Inject(targets = "AttributeController")
	private Logger logger;
	@Inject
	private ResponseHandler response;

	@Inject
	public AttributeProvider provider;
	@Inject
	private RpdbConfig globalConfig;

	/**
	 * Indicates whether we use api-data or offline data
	 */
	public ConnectionState state = ConnectionState.NOT_SET;

	/**
	 * Returns the loaded attributes without reloading while the state is API or API_CARED. When
	 * loading throws, returns the stored attributes in offline mode, else null.
	 */
	public final List<Attribute> fetchAttributes(final boolean refresh) {
		if (!refresh && (this.state == ConnectionState.API || this.state == ConnectionState.API_CARED)) {
			return this.provider.getAttributes();
		}

		try {
			if (this.provider.isOffline()) {
				setState(ConnectionState.OFFLINE);
			}

			this.provider.setShowAttributeIcons(this.globalConfig.showAttributeIcons);
			this.provider.refresh();
			// The state becomes API only once the server's attributes replaced the stored ones; if
			// the refresh throws, OFFLINE remains.
			setState(ConnectionState.API);
			final List<Attribute> attributes = this.provider.getAttributes();
			this.response.clearOutput();
			return attributes;
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.logger.log("e", e.getMessage());
			return this.state == ConnectionState.OFFLINE ? this.provider.getAttributes() : null;
		}
	}

	/**
	 * Like fetchAttributes, but forces a provider refresh whenever the state is not API or
	 * API_CARED.
	 */
	public final List<Attribute> syncAttributes() {
		if (this.state == ConnectionState.API || this.state == ConnectionState.API_CARED) {
			return this.provider.getAttributes();
		}

		try {
			if (this.provider.isOffline()) {
				setState(ConnectionState.OFFLINE);
			}

			this.provider.setShowAttributeIcons(this.globalConfig.showAttributeIcons);
			this.provider.refresh();
			setState(ConnectionState.API);
			return this.provider.getAttributes();
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.logger.log("e", e.getMessage());
			return this.state == ConnectionState.OFFLINE ? this.provider.getAttributes() : null;
		}
	}

	/**
	 * Validates and creates the given attribute.
	 */
	public final Attribute createAttribute(final Attribute attribute) {
		// Each failed check overwrites message, so only the last failed check is reported.
		final Validator validator = new Validator().requireNonBlank(attribute.name, "attribute_name_required");
		if (this.provider.getAttributeByName(attribute.name) != null) {
			validator.message = "attribute_name_exists";
		}
		// A flag counts as set when mapped to TRUE, unset when mapped to null, so checkNullPair
		// fails only when both flags are set.
		final String validation = validator
				// only one of these flags can be set
				.checkNullPair("attribute_flags_incompatibel", new Object[] { attribute.executeAlways ? Boolean.TRUE : null, attribute.noDB ? Boolean.TRUE : null })
				// only one of these flags can be set
				.checkNullPair("attribute_flags_incompatibel", new Object[] { attribute.executeAlways ? Boolean.TRUE : null, attribute.execResponse.enabled ? Boolean.TRUE : null })
				.build();
		if (validation != null) {
			this.response.showError(validation);
			return null;
		}

		try {
			final Attribute result = this.provider.create(attribute);
			this.response.showSuccess(result.message.client);
			return result;
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.response.showError(e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the reloaded attribute list on success, or null after showing the error.
	 */
	public final List<Attribute> updateAttribute(final Attribute attribute) {
		try {
			final String response = this.provider.update(attribute);
			this.response.showSuccess(response);
		} catch (final Exception e) {
			this.response.showError(e.getMessage());
			return null;
		}
		return this.provider.getAttributes();
	}

	@Override
	public final void setState(final ConnectionState state) {
		this.state = state;
		this.provider.state = state;
	}
}
