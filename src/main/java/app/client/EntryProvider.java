/*
 * Caches entries from the API in three synchronized lists. entries holds prepared entries sorted
 * by date, offlineEntries stages raw results until afterCare prepares them, and noDbEntries holds
 * entries with negative ids, which are also stored through entryOffline. Preparing an entry parses
 * its dates and swaps its attribute for the attribute provider's instance; an entry failing either
 * step is dropped. Mutating calls send the request through executeRequest, update the cache when
 * cacheMode is set, re-sort, notify listeners and register this provider for the delayed offline
 * save.
 */
package app.client;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;
import de.ixvirex.rpdb.shared.api.response.DeleteFieldsResponse;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryFilter;
import de.ixvirex.rpdb.shared.models.ResponseMessage;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;
import de.ixvirex.rpdb.shared.models.UpdateDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Response;

public class EntryProvider extends ApiDataProvider implements DataProvider<Entry>, Initializable {

  /**
   * Separate from the base class's public logger; init copies it there, so logging inside
   * ApiDataProvider works for this provider.
   */
  @Inject(targets = {"EntryDataProvider"})
  private Logger logger;

  @Inject
  public OfflineStore entryOffline;

  @Inject
  private AttributeService attributeController;

  /**
   * While NOT_SET, mutations neither prepare entries into the cache nor notify listeners, and
   * updateEntry returns the server's copy instead of a cached one.
   */
  public ConnectionState cacheMode = ConnectionState.NOT_SET;
  /**
   * Supplies the execute-always ids sent by refreshEntries; they are removed only after the
   * refresh request succeeds.
   */
  public ApiClient executionTracker;

  /**
   * Prepared entries, appended by prepareEntry and ordered by sortEntries; multi-step changes
   * synchronize on the list itself.
   */
  public volatile List<Entry> entries = Collections.synchronizedList(new ArrayList<>());

  /**
   * Raw entries waiting for afterCare, which prepares and then clears them.
   */
  public volatile List<Entry> offlineEntries = Collections.synchronizedList(new ArrayList<>());

  /**
   * afterCare may replace this list with a filtered copy; the field is volatile, so other threads
   * see the new list.
   */
  public volatile List<Entry> noDbEntries = Collections.synchronizedList(new ArrayList<>());

  /**
   * Refreshed by notifyListeners; addListener rejects duplicates.
   */
  private volatile List<EntryListener> listeners = Collections.synchronizedList(new ArrayList<>());

  /**
   * Execute-always ids go out as form fields, e.g. ids [7, 9] give executed[0]=7 and
   * executed[1]=9. The server result replaces offlineEntries and the prepared list is emptied,
   * locking offlineEntries before entries. Stored noDb entries are then appended to noDbEntries
   * and offlineEntries, and nothing shows up in entries until afterCare runs.
   */
  public final void refreshEntries() throws Exception {
    ensureAuthenticated();

    HashMap<String, Long> extras = new HashMap<>();
    List<Long> ids = executionTracker.getExecuteAlwaysIds();
    for (int i = 0; i < ids.size(); i++) {
      extras.put("executed[" + i + "]", ids.get(i));
    }

    List<Entry> entries = executeRequest(apiClient.createApiDefault(RpdbApi.class).getEntries(extras)).body();

    synchronized (offlineEntries) {
      offlineEntries.clear();
      if (entries != null) {
        offlineEntries.addAll(entries);
      }
      synchronized (this.entries) {
        this.entries.clear();
      }
    }

    noDbEntries.clear();

    entries = entryOffline.loadEntriesNoDb();
    if (entries != null) {
      noDbEntries.addAll(entries);
      offlineEntries.addAll(entries);
    }

    executionTracker.removeExecuteAlwaysIds(ids);
  }

  /**
   * Returns the filtered result, or an empty list for a null body. Results join the cache only
   * once attributes are loaded (API_CARED or OFFLINE_CARED), because prepareEntry must resolve
   * each entry's attribute.
   */
  public final List<Entry> queryEntries(EntryFilter filter) throws Exception {
    ensureAuthenticated();
    List<Entry> entries = executeRequest(apiClient.createApiDefault(RpdbApi.class).getEntriesFiltered(
        filter.getIdParameters(), filter.getAttributeParameters(), filter.getParameterFields(), filter.earlierThan, filter.laterThan,
        filter.datePattern, filter.oldDates, filter.maxToReturn, filter.fields
    )).body();

    if (entries != null
        && (this.attributeController.state == ConnectionState.API_CARED
            || this.attributeController.state == ConnectionState.OFFLINE_CARED)) {
      // Entries already in the cache are not added again.
      entries.forEach((entry) -> {
        if (findEntry(entry.id) == null) {
          prepareEntry(entry);
        }
      });
    }

    if (entries == null) {
      return new ArrayList<>();
    }

    return entries;
  }

  /**
   * Uses a 30-second client timeout and no request timeout. A body that isn't an entry with an id
   * is read as a SocketExecutionResponse and returned inside an otherwise empty Entry, leaving the
   * cache untouched. A negative id adds the entry to noDbEntries and forces registration for the
   * offline save.
   */
  public final Entry createEntry(Entry entry) throws Exception {
    ensureAuthenticated();

    String responseString = executeRequest(apiClient.createApiWithTimeout(RpdbApi.class, 30).createEntry(
        entry.attribute.id,
        entry.dateTime == null ? null : entry.dateTime.format(Entry.FORMATTER),
        entry.offset,
        entry.fullMinutes,
        entry.datePattern,
        entry.keepDate,
        entry.toFormFields("parameters"),
        null)).body().string();

    try {
      entry = new Injector().fromJson(responseString, Entry.class);

      // The thrown exception routes bodies that aren't entries into the fallback below.
      if (entry == null || entry.id == null) {
        throw new Exception("Not a entry");
      }
    } catch (Exception e) {
      Entry requestResponse = new Entry();
      SocketExecutionResponse response = new Injector().fromJson(responseString, SocketExecutionResponse.class);
      requestResponse.socketExecutionResponse = response;
      return requestResponse;
    }

    if (entry.id < 0) {
      noDbEntries.add(entry);
    }

    if (this.cacheMode != ConnectionState.NOT_SET) {
      prepareEntry(entry);
    }

    sortEntries();
    notifyAndRegister(entry.id < 0);

    return entry;
  }

  /**
   * Like createEntry, but the timeout goes to both the client and the request, and the result is
   * always a SocketExecutionResponse. It is parsed from the body when no entry came back;
   * otherwise it reports success with the entry's id and message.
   */
  public final SocketExecutionResponse executeEntry(Entry entry, Integer timeout) throws Exception {
    ensureAuthenticated();

    String responseString = executeRequest(apiClient.createApiWithTimeout(RpdbApi.class, timeout).createEntry(
        entry.attribute.id,
        entry.dateTime == null ? null : entry.dateTime.format(Entry.FORMATTER),
        entry.offset,
        entry.fullMinutes,
        entry.datePattern,
        entry.keepDate,
        entry.toFormFields("parameters"),
        timeout)).body().string();

    try {
      entry = new Injector().fromJson(responseString, Entry.class);

      if (entry == null || entry.id == null) {
        throw new Exception("Not a entry");
      }
    } catch (Exception e) {
      return new Injector().fromJson(responseString, SocketExecutionResponse.class);
    }

    if (entry.id < 0) {
      noDbEntries.add(entry);
    }

    if (this.cacheMode != ConnectionState.NOT_SET) {
      prepareEntry(entry);
    }

    sortEntries();
    notifyAndRegister(entry.id < 0);
    return new SocketExecutionResponse(true, entry.id, entry.message);
  }

  /**
   * Deletes on the server and removes the returned ids from the prepared list; a count of 0
   * returns at once, without notifying or registering.
   */
  public final DeleteFieldsResponse deleteEntries(EntryFilter filter) throws Exception {
    ensureAuthenticated();
    DeleteFieldsResponse response = executeRequest(
        apiClient.createApi(RpdbApi.class).deleteEntries(
            filter.getIdParameters(),
            filter.getAttributeParameters(),
            filter.getParameterFields(),
            filter.earlierThan,
            filter.laterThan,
            filter.datePattern,
            filter.oldDates,
            filter.maxToReturn,
            filter.fields)
    ).body();

    if (response.getCount().intValue() == 0) {
      return response;
    }
    synchronized (this.entries) {
      // Removed in place, so the list keeps its synchronized wrapper.
      this.entries.removeIf(e -> response.getIds().contains(e.id));
    }
    notifyAndRegister();

    return response;
  }

  /**
   * Passes null for a missing attribute or dateTime. On a non-null body the stale cached copy is
   * removed and, when a cache mode is set, the server's copy is prepared in its place.
   */
  public final Entry updateEntry(Entry entry) throws Exception {
    ensureAuthenticated();

    Response<Entry> response = executeRequest(apiClient.createApi(RpdbApi.class).updateEntry(
        entry.id,
        entry.attribute == null ? null : entry.attribute.id,
        entry.dateTime == null ? null : entry.dateTime.format(Entry.FORMATTER),
        entry.offset,
        entry.fullMinutes,
        entry.datePattern,
        entry.keepDate,
        entry.toFormFields("parameters")),
        null);

    // A null body means nothing changed, so the cached entry is kept.
    if (response.body() != null) {
      entries.remove(findEntry(entry.id));
    }

    if (cacheMode != ConnectionState.NOT_SET && response.body() != null) {
      prepareEntry(response.body());
    }
    sortEntries();
    notifyAndRegister();

    // Without a cache or with a null body, the entry is fetched again; a null body marks it as
    // already up to date.
    if (cacheMode == ConnectionState.NOT_SET || response.body() == null) {
      if (response.body() == null) {
        long id = entry.id;
        ensureAuthenticated();
        entry = executeRequest(apiClient.createApiDefault(RpdbApi.class).getEntry(id)).body();
        // The refetched entry gets a client message saying it was already up to date; it is not
        // added to the cache.
        entry.message = new ResponseMessage();
        entry.message.client = Translations.translate("entry_alreadyUpToDate");
        return entry;
      }
      return response.body();
    }
    // With a cache mode and a body, returns the cached instance prepared above, or null if
    // preparing it failed.
    return findEntry(entry.id);
  }

  public final BulkResponse<Entry> bulkSaveEntries(List<Entry> entries) throws Exception {
    ensureAuthenticated();

    // Builds indexed form fields, e.g. entry 0 with attribute 3 and an offset gives bulk[0][id],
    // bulk[0][attribute]=3 and bulk[0][offset]. Optional fields that are null are left out, and
    // the LinkedHashMap keeps fields in index order.
    LinkedHashMap<String, Object> extras = new LinkedHashMap<>();
    for (int i = 0; i < entries.size(); i++) {
      extras.put("bulk[" + i + "][id]", entries.get(i).id);
      if (entries.get(i).attribute != null) {
        extras.put("bulk[" + i + "][attribute]", entries.get(i).attribute.id);
      }
      if (entries.get(i).dateTime != null) {
        extras.put("bulk[" + i + "][date_time]", entries.get(i).dateTime.format(Entry.FORMATTER));
      }
      if (entries.get(i).datePattern != null) {
        extras.put("bulk[" + i + "][offset_pattern]", entries.get(i).datePattern);
      }
      if (entries.get(i).keepDate != null) {
        extras.put("bulk[" + i + "][keep_date_on_overflow]", entries.get(i).keepDate);
      }
      if (entries.get(i).fullMinutes != null) {
        extras.put("bulk[" + i + "][full_minutes]", entries.get(i).fullMinutes);
      }
      if (entries.get(i).offset != null) {
        extras.put("bulk[" + i + "][offset]", entries.get(i).offset);
      }

      entries.get(i).appendFormFields("bulk[" + i + "][parameters]", extras);
    }

    Call<BulkResponse<Entry>> request = apiClient.createApi(RpdbApi.class).updateEntries(extras);
    BulkResponse<Entry> response;
    // A partially failed bulk arrives as BulkException, and its response is used like a normal
    // result.
    try {
      response = executeRequest(request, Entry.class).body();
    } catch (BulkException e) {
      this.logger.log("d", "Bulk operation not completely successful.\n" + e.response.toString());
      response = e.response;
    }

    // With no successful item, the cache is left as is.
    if (response.getOverview().getSucessful() == 0) {
      return response;
    }

    response.getResponse().forEach(item -> {
      // Only items with status 200 replace their cached entry; the rest are skipped.
      if (item.getCode() != 200) {
        return;
      }

      Entry entry2save = item.getEntry();
      this.entries.remove(findEntry(entry2save.id));
      if (cacheMode != ConnectionState.NOT_SET) {
        prepareEntry(entry2save);
      }
    });

    sortEntries();
    notifyAndRegister();

    return response;
  }

  /**
   * Sends the ids as bulk[0], bulk[1] and so on, and returns the per-item result, taken from
   * BulkException on partial failure; the cache is not changed here.
   */
  public final BulkResponse<Long> bulkDeleteEntries(List<Long> ids) throws Exception {
    ensureAuthenticated();
    HashMap<String, Long> extras = new HashMap<>();
    for (int i = 0; i < ids.size(); i++) {
      extras.put("bulk[" + i + "]", ids.get(i));
    }

    Call<BulkResponse<Long>> request = apiClient.createApi(RpdbApi.class).executeApiKeys(extras);
    BulkResponse<Long> response;
    try {
      response = executeRequest(request, Long.class).body();
    } catch (BulkException e) {
      this.logger.log("d", "Bulk operation not completely successful.\n" + e.response.toString());
      response = e.response;
    }

    return response;
  }

  /**
   * Moves staged entries into the prepared list, merges noDb entries, sorts when needed, notifies
   * listeners and saves offline. With no staged entries it returns early, without even notifying.
   */
  @Override
  public final void afterCare() {
    if (offlineEntries == null || offlineEntries.isEmpty()) {
      return;
    }
    // A one-element array serves as a mutable flag inside the lambdas. Sorting is needed if
    // entries held items before the merge, or if a merged entry's attribute is noDB.
    final boolean[] sortEntries = {!entries.isEmpty()};
    synchronized (offlineEntries) {
      offlineEntries.forEach((entry) -> {
        prepareEntry(entry);

        if (entry.attribute != null && entry.attribute.noDB) {
          sortEntries[0] = true;
        }
      });
      offlineEntries.clear();
    }

    this.logger.log("d", "Inside aftercare: {0}", noDbEntries);
    synchronized (noDbEntries) {
      if (!noDbEntries.isEmpty()) {
        synchronized (this.entries) {
          long noDbcount = entries.stream().filter(e -> e.id < 0).count();
          // Only add noDb entries if no entries with negative ids were added yet
          if (noDbcount == 0) {
            sortEntries[0] = true;
            boolean[] excludeNoDbs = {false};
            this.noDbEntries.stream().forEach((entry) -> {
              // An entry whose attribute no longer exists is skipped, and the filter below drops it.
              if (this.attributeController.provider.getAttribute(entry.attribute.id) == null) {
                excludeNoDbs[0] = true;
                return;
              }
              prepareEntry(entry);
            });
            // Example: with two noDb entries, one of whose attributes was deleted, only the other
            // is prepared. The flag is set, and noDbEntries is rebuilt holding just that other
            // entry, so the next saveOffline drops the orphan.
            if (excludeNoDbs[0]) {
              this.logger.log("i", "Filtering noDB entries because a attribute does not exist anymore");
              this.noDbEntries = this.noDbEntries.stream().filter((entry) -> {
                return this.attributeController.provider.getAttribute(entry.attribute.id) != null;
              }).collect(Collectors.toCollection(() -> Collections.synchronizedList(new ArrayList<>())));
            }
          }
        }
      }
    }
    if (sortEntries[0]) {
      sortEntries();
    }
    notifyListeners();

    // With a listener whose class name ends in .services.WearExecution, the save runs on a new
    // thread after a one-second pause; otherwise it runs here.
    if (isWearConnected()) {
      new Thread(() -> {
        try {
          Thread.sleep(1000);
        } catch (Exception e) {
        }
        saveOffline();
      }).start();
    } else {
      saveOffline();
    }
  }

  /**
   * Appends to entries without a duplicate check or sorting, so callers check or remove first and
   * sort afterwards. Returns null and adds nothing for a null entry, unparsable dates or an
   * unknown attribute id; entry.attribute must be non-null.
   */
  private Entry prepareEntry(Entry entry) {
    if (entry == null) {
      this.logger.log("w", "Got a null entry in afterCare");
      return null;
    }
    try {
      entry.parseDateTimes();
    } catch (Exception e) {
      this.logger.log(
          "e",
          "Couldn't parse the date and time for entry {0,number,#}. Got '{1}' and '{2}'",
          entry.id, entry.dateTimeString, entry.dateTimeExecutionString);
      return null;
    }
    Attribute attribute = this.attributeController.provider.getAttribute(entry.attribute.id);
    if (attribute == null) {
      this.logger.log("e", "Couldn't find an attribute ({0,number,#}) for entry {1,number,#} ({2})", entry.attribute.id, entry.id,
          entry.dateTime.format(Entry.FORMATTER));
      return null;
    }
    entry.attribute = attribute;
    this.entries.add(entry);
    return entry;
  }

  // To save for persistent offline use
  @Override
  public final void saveOffline() {
    // The full list is stored only in offline mode, noDb entries always; both saves run under the
    // entries lock.
    this.logger.log("d", "Setting entries for offline");
    synchronized (entries) {
      if (globalConfig.offlineMode) {
        entryOffline.saveEntries(entries);
      }
      this.logger.log("d", "Entries no DB: {0}", noDbEntries);
      entryOffline.saveEntriesNoDb(noDbEntries);
    }
  }

  @Override
  public final List<Entry> getEntries() {
    // Returns the live synchronized list, not a copy; iterating it needs a lock on the list.
    return entries;
  }

  /**
   * Linear search by id using equals; returns null when no entry matches, including for a null id.
   */
  public final Entry findEntry(Long id) {
    synchronized (entries) {
      return entries.stream().filter(e -> e.id.equals(id)).findFirst().orElse(null);
    }
  }

  private void sortEntries() {
    synchronized (this.entries) {
      // Sorts ascending by dateTime; every cached entry needs a non-null dateTime here.
      this.entries.sort((a, b) -> a.dateTime.compareTo(b.dateTime));
    }
  }

  /**
   * Holds the entries lock across lookup and removal, unlike removeEntry.
   */
  public final boolean removeEntryById(long id) {
    synchronized (entries) {
      return removeEntry(id);
    }
  }

  /**
   * Returns false if the id isn't cached. A negative id also removes the match from noDbEntries,
   * and only then is the offline save forced; listeners are notified on a new thread.
   */
  public final boolean removeEntry(long id) {
    Entry entry = findEntry(id);
    if (entry == null) {
      return false;
    }
    boolean[] noDbs = {false};
    if (entry.id < 0) {
      synchronized (noDbEntries) {
        Entry found = noDbEntries.stream().filter(e -> e.id.equals(id)).findFirst().orElse(null);
        if (found != null) {
          this.logger.log("d", "Found entry to remove from nodb");
          noDbEntries.remove(found);
          noDbs[0] = true;
        }
      }
    }
    entries.remove(entry);

    new Thread(() -> notifyAndRegister(noDbs[0])).start();
    return true;
  }

  /**
   * Copies non-null parameters and dateTime onto the cached instance and returns it, so the id
   * must be cached. The list isn't re-sorted, and the offline save is forced from a new thread.
   */
  public final Entry applyEntryChanges(Entry entry) {
    Entry found = findEntry(entry.id);

    if (entry.parameters != null) {
      found.parameters = entry.parameters;
    }
    if (entry.dateTime != null) {
      found.setDateTime(entry.dateTime);
    }

    new Thread(() -> notifyAndRegister(true)).start();

    return found;
  }

  /**
   * Holds the entries lock while deleted ids are removed and updated entries are merged into
   * cached ones, ignoring unknown ids. Created entries not yet cached set the response state to
   * API and are staged in offlineEntries for afterCare.
   */
  public final void applyUpdates(UpdateDetails<Entry> details, StateAware<Entry> response) {
    synchronized (entries) {
      details.deleted.stream().forEach(id -> {
        Entry entry = findEntry(id);
        entries.remove(entry);
      });
      details.updated.stream().forEach(entry -> {
        Entry internal = findEntry(entry.id);
        if (internal == null) {
          this.logger.log("d", "No entry found with id {0} for updating -> ignoring", entry.id);
          return;
        }
        // The attribute is looked up again only when its id changed.
        if (internal.attribute != null && entry.attribute != null
            && !internal.attribute.id.equals(entry.attribute.id)) {
          internal.attribute = this.attributeController.provider.getAttribute(entry.attribute.id);
        }
        internal.parameters = entry.parameters;

        // dateTime is cleared and both strings are copied before parseDateTimes runs on the new
        // values; a parse failure is only logged.
        internal.dateTime = null;
        internal.dateTimeString = entry.dateTimeString;
        internal.dateTimeExecutionString = entry.dateTimeExecutionString;

        try {
          internal.parseDateTimes();
        } catch (Exception e) {
          this.logger.log("e", "Couldn't parse the date and time for entry {0,number,#}. Got '{1}' and '{2}'",
              internal.id, internal.dateTimeString, internal.dateTimeExecutionString);
        }
      });
      details.created.stream().forEach(entry -> {
        if (findEntry(entry.id) == null) {
          response.setState(ConnectionState.API);
          offlineEntries.add(entry);
        }
      });
      if (!details.updated.isEmpty()) {
        sortEntries();
      }
      // Only notify listeners if no new entries were created
      if ((details.deleted.size() > 0 || details.updated.size() > 0) && details.created.isEmpty()) {
        notifyAndRegister();
      }
    }
  }

  /**
   * Locks both this provider and the list; a listener already present by equals is ignored.
   */
  public final synchronized void addListener(EntryListener listener) {
    synchronized (this.listeners) {
      if (this.listeners.contains(listener)) {
        return;
      }
      this.listeners.add(listener);
    }
  }

  /**
   * Calls refresh on each listener on the caller's thread while holding the list lock.
   */
  public final synchronized void notifyListeners() {
    synchronized (this.listeners) {
      this.listeners.stream().forEach(listener -> listener.refresh());
    }
  }

  /**
   * Hands the injected logger to the base class; this must run before any request or registration.
   */
  @Override
  public final void init() {
    super.logger = this.logger;
  }

  /**
   * Detects the wear listener by the suffix of its class name.
   */
  private boolean isWearConnected() {
    synchronized (this.listeners) {
      return this.listeners.stream().filter((listener) -> listener.getClass().getCanonicalName().endsWith(".services.WearExecution")).findFirst().orElse(null) != null;
    }
  }

  /**
   * Notifies only when a cache mode is set, and always forces registration for the offline save.
   */
  private void notifyAndRegister() {
    if (cacheMode != ConnectionState.NOT_SET) {
      notifyListeners();
    }
    // Prepare for saving offline
    registerProvider(this, true);
  }

  /**
   * With forceSync false, registration only takes effect in offline mode.
   */
  private void notifyAndRegister(boolean forceSync) {
    if (this.cacheMode != ConnectionState.NOT_SET) {
      notifyListeners();
    }
    registerProvider(this, forceSync);
  }
}
