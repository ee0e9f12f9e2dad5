package app.client;

import de.ixvirex.rpdb.shared.api.response.SuccessResponse;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.UpdateDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the attributes from the server or from offline storage, with this user's settings for each
 * attribute (script, hidden, excluded from execution, response hidden).
 */
public class AttributeProvider extends ApiDataProvider implements DataProvider<Attribute>, Initializable {

	@Inject(targets = "AttributeDataProvider")
	private Logger logger;

	@Inject
	private AttributeOfflineStore attributeOffline;

	public volatile List<Attribute> attributes = Collections.synchronizedList(new ArrayList<>());

	public ConnectionState state = ConnectionState.NOT_SET;

	private boolean showAttributeIcons = false;

	private final List<EntryListener> listeners = Collections.synchronizedList(new ArrayList<>());

	@Override
	public final void init() {
		super.logger = logger;
	}

	public final void setShowAttributeIcons(boolean showAttributeIcons) {
		this.showAttributeIcons = showAttributeIcons;
	}

	/**
	 * Loads the attributes from the server
	 */
	public final void refresh() throws Exception {
		ensureAuthenticated();
		replaceAttributes(executeRequest(apiClient.createApiDefault(RpdbApi.class).getAttributes(showAttributeIcons)).body());
	}

	/**
	 * Loads the attributes from offline storage in offline mode.
	 *
	 * @return {@code true} if the application has to start in the offline mode, else {@code false}
	 */
	public final boolean isOffline() {
		if (!globalConfig.offlineMode) {
			return false;
		}
		replaceAttributes(attributeOffline.loadAttributes());
		return true;
	}

	private void replaceAttributes(List<Attribute> loaded) {
		synchronized (attributes) {
			attributes.clear();
			if (loaded != null) {
				attributes.addAll(loaded);
			}
			applyUserConfig();
		}
	}

	private void applyUserConfig() {
		attributes.forEach(attribute -> {
			attribute.executablePath = userConfig.getAttributeExecution(attribute.id);
			attribute.hidden = userConfig.isHidden(attribute.id);
			attribute.excludeToExecute = userConfig.isExcludedFromExecute(attribute.id);
			attribute.hideResponse = userConfig.isResponseHidden(attribute.id);
		});
	}

	public final Attribute create(Attribute attribute) throws Exception {
		ensureAuthenticated();
		Attribute created = executeRequest(apiClient.createApi(RpdbApi.class).createAttribute(attribute.name,
				attribute.executeAlways, attribute.noDB, attribute.execResponse.enabled)).body();
		synchronized (attributes) {
			attributes.add(created);
			applyUserConfig();
		}
		notifyListeners();
		registerProvider(this);
		return created;
	}

	/**
	 * Deletes the attribute on the server and returns the server's message
	 */
	public final String update(Attribute attribute) throws Exception {
		ensureAuthenticated();
		SuccessResponse response = executeRequest(apiClient.createApi(RpdbApi.class).deleteAttribute(attribute.id)).body();
		attributes.removeIf(a -> a.id.equals(attribute.id));
		notifyListeners();
		registerProvider(this);
		return response.getMessage().client;
	}

	public final void applyUpdate(UpdateDetails<Attribute> details, StateAware<Attribute> response) {
		synchronized (attributes) {
			if (details.deleted != null) {
				attributes.removeIf(a -> details.deleted.contains(a.id));
			}
			List<Attribute> changed = new ArrayList<>();
			if (details.updated != null) {
				changed.addAll(details.updated);
			}
			if (details.created != null) {
				changed.addAll(details.created);
			}
			changed.forEach(attribute -> {
				attributes.removeIf(a -> a.id.equals(attribute.id));
				attributes.add(attribute);
			});
			applyUserConfig();
		}
		response.setState(ConnectionState.API);
		registerProvider(this);
	}

	public final Attribute getAttribute(Long id) {
		synchronized (attributes) {
			return attributes.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
		}
	}

	public final Attribute getAttributeByName(String name) {
		synchronized (attributes) {
			return attributes.stream().filter(a -> a.name.equals(name)).findFirst().orElse(null);
		}
	}

	public final List<Attribute> getAttributes() {
		return attributes;
	}

	@Override
	public final List<Attribute> getEntries() {
		return attributes;
	}

	@Override
	public final void afterCare() {
		synchronized (attributes) {
			applyUserConfig();
		}
		notifyListeners();
		registerProvider(this);
	}

	@Override
	public final void saveOffline() {
		logger.log("d", "Setting attributes for offline");
		synchronized (attributes) {
			attributeOffline.offlineProvider.updateValue("setAttributes", new Injector().toJson(attributes));
		}
	}

	public final void addListener(EntryListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void notifyListeners() {
		synchronized (listeners) {
			listeners.forEach(EntryListener::refresh);
		}
	}
}
