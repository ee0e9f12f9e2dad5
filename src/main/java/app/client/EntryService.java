package app.client;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;
import de.ixvirex.rpdb.shared.api.response.DeleteFieldsResponse;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryFilter;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

import java.util.List;

/**
 * This service stores alist of entry and fetches them from the api (or offlineProvider) when necessary.
 *
 */
public class EntryService implements StateAware<Entry> {
	@Inject(targets = "EntryController")
	private Logger logger;
	@Inject
	private ResponseHandler response;

	@Inject
	public EntryProvider provider;
	@Inject
	private UserConfig userConfig;
	@Inject
	private Customizations customizations;

	/**
	 * Indicates whether we use api-data or offline data
	 */
	ConnectionState state = ConnectionState.NOT_SET;

	/**
	 * Fetches the entries. Unless {@code refresh} is set, the already loaded api entries are returned.
	 * 
	 * @param refresh Whether to reload the entries
	 * @return The entries or null on an error
	 */
	public final List<Entry> fetchEntries(final boolean refresh) {
		// Cached entries are returned only while the state is API or API_CARED; any other state
		// forces a reload.
		if (!refresh && (this.state == ConnectionState.API || this.state == ConnectionState.API_CARED)) {
			return this.provider.getEntries();
		}

		try {
			// Local entries are cleared first so repeated calls do not add them twice to
			// localEntries.
			this.provider.noDbEntries.clear();
			final List<Entry> localEntries = this.provider.entryOffline.loadEntriesNoDb();
			if (localEntries != null) {
				this.provider.noDbEntries.addAll(localEntries);
				this.provider.offlineEntries.addAll(localEntries);
			}

			// In offline mode the stored entries are loaded as well
			if (this.provider.globalConfig.offlineMode) {
				this.provider.offlineEntries.clear();
				final List<Entry> storedEntries = this.provider.entryOffline.loadEntries();
				if (storedEntries != null) {
					this.provider.offlineEntries.addAll(storedEntries);
				}
				setState(ConnectionState.OFFLINE);
			}
			// The refresh runs after the offline entries were added, and the state becomes API
			// only if it does not throw.
			this.provider.refreshEntries();
			setState(ConnectionState.API);
			final List<Entry> entryList = this.provider.getEntries();
			this.response.clearOutput();
			return entryList;
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.logger.log("e", e.getMessage());
			return this.state == ConnectionState.OFFLINE ? this.provider.getEntries() : null;
		}
	}

	/**
	 * Validates the entry and creates it through the provider; returns null after showing an
	 * error.
	 */
	public final Entry createEntry(final Entry entry) {
		// A hook may provide the result instead
		final Entry defaultEntry = this.customizations.getHooks().preEntryCreation();
		if (defaultEntry != null) {
			return defaultEntry;
		}

		// The later checks pass for a null attribute, so it is reported as required.
		final Validator validator = new Validator().requireValue(entry.attribute, "entry_attribute_required")
				.requireValue(entry.attribute == null ? null : entry.attribute.id, "entry_attribute_required")
				.requireValue(entry.attribute != null && entry.attribute.execResponse.enabled && !entry.attribute.execResponse.allowDelayedExecution ? null : "hi",
						"entry_no_execResponse")
				.requireValue(entry.attribute == null || entry.attribute.hasAccess() ? "hi" : null, "entry_creation_forbidden");
		// At least one of the date values has to be given
		boolean hasDate = false;
		// Any one of dateTime, dateTimeString, offset or datePattern satisfies the date
		// requirement.
		for (final Object dateValue : new Object[] { entry.dateTime, entry.dateTimeString, entry.offset, entry.datePattern }) {
			if (dateValue != null) {
				hasDate = true;
				break;
			}
		}
		if (!hasDate) {
			validator.message = "entry_dateTime_required";
		}
		final String validation = validator.build();
		if (validation != null) {
			this.response.showError(validation);
			return null;
		}

		try {
			final Entry result = this.provider.createEntry(entry);
			// The execution message wins over the creation message when the attribute was
			// executed.
			if (result.socketExecutionResponse != null) {
				this.response.showSuccess(result.socketExecutionResponse.message.client);
			} else {
				this.response.showSuccess(result.message.client);
			}
			return result;
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.response.showError(e.getMessage());
			return null;
		}
	}

	/**
	 * Executes an entry whose attribute has execResponse enabled; returns null on a failed check
	 * or error.
	 */
	public final SocketExecutionResponse executeEntry(final Entry entry,
			final Integer timeout) {
		// A hook may provide the result instead
		final SocketExecutionResponse defaultEntry = this.customizations.getHooks().preEntryExecution();
		if (defaultEntry != null) {
			return defaultEntry;
		}

		final String validation = new Validator().requireValue(entry.attribute, "entry_attribute_required")
				.requireValue(entry.attribute == null ? null : entry.attribute.id, "entry_attribute_required")
				.requireValue(entry.attribute == null || entry.attribute.execResponse.enabled ? "hi" : null, "entry_no_execResponse")
				.requireValue(entry.attribute == null || entry.attribute.hasAccess() ? "hi" : null, "entry_creation_forbidden")
				.build();
		if (validation != null) {
			this.response.showError(validation);
			return null;
		}

		try {
			// Without a timeout, the attribute's default timeout is used; it stays null if that is
			// unset.
			Integer execTimout = timeout;
			if (execTimout == null && entry.attribute.execResponse.enabled) {
				execTimout = entry.attribute.execResponse.defaultTimeout;
			}

			final SocketExecutionResponse result = this.provider.executeEntry(entry, execTimout);
			this.response.showSuccess(result.message.client);
			return result;
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.response.showError(e.getMessage());
			return null;
		}
	}

	/**
	 * Deletes all entries which matches the given {@code filter}.
	 * 
	 * @param filter
	 * @return The ids of deleted entries
	 */
	public final List<Long> deleteEntries(final EntryFilter filter) {
		if (filter == null) {
			this.logger.log("w", "No entry filter given in entry delete");
			return null;
		}

		try {
			final DeleteFieldsResponse response = this.provider.deleteEntries(filter);
			this.response.showSuccess(response.getMessage().client);
			return response.getIds();
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.response.showError(e.getMessage());
			return null;
		}
	}

	/**
	 * Updates the given entry in the remote database. This entry is referred by its id.
	 * 
	 * @param entry
	 * @return The updated entry or null on an error
	 */
	public final Entry updateEntry(final Entry entry) {
		// The id must be present before the sign test below, which would otherwise unbox null.
		final String validation = new Validator().requireValue(entry.id, "idMissing")
				.build();
		if (validation != null) {
			this.response.showError(validation);
			return null;
		}

		// Entries without db (negative id) are only updated locally
		if (entry.id < 0) {
			// The stored entry is looked up for the checks; applyEntryChanges then changes it in place
			final Entry saved = this.provider.findEntry(entry.id);
			// Only plain parameter changes are allowed locally: changing the attribute or setting
			// a date pattern is rejected.
			if (entry.attribute != null && !entry.attribute.id.equals(saved.attribute.id) || entry.datePattern != null) {
				this.response.showError(Translations.translate("entry_noDB_onlyPara"));
				return null;
			}
			final Entry merged = this.provider.applyEntryChanges(entry);
			this.response.showSuccess(Translations.translate("entry_updated"));
			return merged;
		}

		try {
			final Entry result = this.provider.updateEntry(entry);
			this.response.showSuccess(result.message.client);
			return result;
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.response.showError(e.getMessage());
			return null;
		}
	}

	/**
	 * Updates all given entries in the remote database and within the local entries array.
	 * 
	 * @param entries
	 * @return The entries or null on an error
	 */
	public final List<Entry> bulkUpdateEntries(final List<Entry> entries) {
		// An empty list is rejected with a warning and null; the list must not be null.
		if (entries.isEmpty()) {
			this.logger.log("w", "No entries given in bulk update");
			return null;
		}

		// Stops at the first entry without id and shows its error.
		final boolean hasNoId = entries.stream().anyMatch(entry -> {
			final String validation = new Validator().requireValue(entry.id, "idMissing")
					.build();
			if (validation != null) {
				this.response.showError(validation);
				return true;
			}
			return false;
		});
		if (hasNoId) {
			return null;
		}

		// Entries without db (negative id) are updated locally and removed from the list
		for (int i = 0; i < entries.size(); i++) {
			final Entry entry = entries.get(i);
			if (entry.id < 0) {
				final Entry saved = this.provider.findEntry(entry.id);
				if (entry.attribute != null && !entry.attribute.id.equals(saved.attribute.id) || entry.datePattern != null) {
					this.response.showError(Translations.translate("entry_noDB_onlyPara"));
					return null;
				}
				this.provider.applyEntryChanges(entry);
				entries.remove(i);
				i--;
			}
		}
		// Only entries without db were given
		if (entries.isEmpty()) {
			this.response.showSuccess(Translations.translate("entries_updated"));
			return this.provider.getEntries();
		}

		try {
			final BulkResponse result = this.provider.bulkSaveEntries(entries);
			// A partly failed bulk save still returns the reloaded entries, but shows the message
			// as an error.
			if (result.getOverview().allSuccessful()) {
				this.response.showSuccess(result.getMessage().client);
			} else {
				this.response.showError(result.getMessage().client);
			}
			return this.provider.getEntries();
		} catch (final Exception e) {
			this.logger.log("d", e);
			this.response.showError(e.getMessage());
			return null;
		}
	}

	@Override
	public final void setState(final ConnectionState state) {
		this.state = state;
		this.provider.cacheMode = state;
	}
}
