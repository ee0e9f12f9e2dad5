package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;
import de.ixvirex.rpdb.shared.models.Update;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import retrofit2.Response;

/**
 * Class that manages the database data update. Database data can be retrieved
 * either by pull or websocket, which is based on the connection type. Updates
 * initiated from outside are handled here centrally.
 *
 **/
public class UpdateService2 extends ApiDataProvider implements Initializable {
    @Inject(targets = "UpdateManager")
    private Logger updateLogger;
    @Inject
    private RpdbConfig globalConfig;
    @Inject
    private PullScheduler pullScheduler;
    @Inject
    private EntryService entryController;
    @Inject
    private AttributeService attributeController;
    @Inject
    private AppCore app;
    @Inject
    private ApiClient executionManager;
    @Inject
    protected ApiClientFactory apiClient;

    /**
     * The socket connection to the backend that waits for incoming updates
     */
    private volatile ApiRequestSource socket;

    /**
     * The mode in which the database entries are updated<br>
     * Can be changed during runtime when the settings are updated
     */
    private UpdateMethod mode = UpdateMethod.PULL;

    private Object lock = new Object();

    /**
     * The version of the last received update
     */
    Long lastVersion = -1L;

    public LocalDateTime versionDate = null;

    @Override
    public final void init() {
        // The mode determines whether the program runs pull or WebSockets
        mode = globalConfig.updateMethod;
        logger = updateLogger;
        // Registers with the config so that changed settings can reach refresh.
        globalConfig.setUpdater(this);
    }

    /**
     * Will schedule to search for changes at server-side<br>
     * This will either start the WebSocket or schedule the pull for updates
     *
     * @param startImmediately set if the first check should be made
     *                         immediately
     * @param socketConnection the socket connection to use, or null to keep the
     *                         saved one
     */
    public synchronized final void scheduleUpdates(boolean startImmediately, ApiRequestSource socketConnection) {
        synchronized (lock) {
            // Copy transmitted socket. If no socket is given the saved socket is used
            if (socketConnection != null)
                this.socket = socketConnection;

            if (mode == UpdateMethod.WEBSOCKET) {
                if (this.socket == null) {
                    try {
                        // Thrown and caught only to print the caller's stack trace. Scheduling
                        // then continues without failing.
                        throw new Exception();
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.log("w", "Should start WebSocket but no WebSocket given");
                    }
                } else {
                    this.socket.start();
                }
            } else if (mode == UpdateMethod.PULL && globalConfig.pullInterval != 0) {
                // An already planned pull is not scheduled twice. startImmediately is then
                // ignored.
                if (pullScheduler.getState() == ScheduleState.PLANNED)
                    return;

                if (startImmediately)
                    pullUpdate();
                pullScheduler.schedule(() -> {
                    pullUpdate();
                    logger.log("d",
                            "Next search for updates in {0,number,#} seconds",
                            globalConfig.pullInterval);
                }, globalConfig.pullInterval * 1000, true);
                logger.log("d",
                        "Next search for updates in {0,number,#} seconds",
                        globalConfig.pullInterval);
            }
        }
    }

    /**
     * Will pause the current update scheduling<br>
     * This can be pending or planned pull updates or the current WebSocket update
     * call
     */
    public synchronized final void pause() {
        if (mode == UpdateMethod.PULL)
            pullScheduler.cancel();
        else if (mode == UpdateMethod.WEBSOCKET && socket != null)
            socket.stop();
    }

    /**
     * Applies a changed update method or schedules the updates again
     */
    public synchronized final void refresh() {

        // If mode changed
        if (globalConfig.updateMethod != mode) {
            // The old mechanism is stopped before the mode switches. onReady then starts the new
            // one.
            if (mode == UpdateMethod.PULL)
                pullScheduler.cancel();
            else
                app.onStop();

            mode = globalConfig.updateMethod;
            app.onReady();
        }

        else if (mode == UpdateMethod.PULL) {
            // Pulling that was never scheduled or was cancelled by pause stays stopped. A planned
            // pull is left as is by scheduleUpdates.
            if (pullScheduler.getState() != ScheduleState.NOT_SET
                    && pullScheduler.getState() != ScheduleState.CANCELED)
                scheduleUpdates(false, null);
        } else {
            if (app != null)
                app.onReady();
        }
    }

    /**
     * Will pull the new update data
     */
    public final void pullUpdate() {
        try {
            ensureAuthenticated();
            RpdbApi api = apiClient.createApi(RpdbApi.class);
            // Without a version date, null is sent as the date parameter.
            Response<Update> response = executeRequest(api.getUpdate(lastVersion,
                    versionDate == null ? null : versionDate.format(Entry.FORMATTER)), null);
            Update update = response.body();
            // Update the version if anny update was send
            if (response.code() != 204) {
                lastVersion = update.version;
                update.parseVersionDate();
                versionDate = update.versionDate;
            }

            // Update?
            if (response.code() == 204 || !update.hasChanges()) {
                logger.log("d",
                        "No update available. Current version is {0} ({1})",
                        lastVersion,
                        getVersionString());
                return;
            }

            applyUpdate(update);
        }

        catch (Exception e) {
            // Missing credentials or URL end the pull silently. Every other failure is logged and
            // the version stays where it was.
            if (e instanceof AuthException
                    && (((AuthException) e).type.equals(AuthFailureType.NO_CREDENTIALS)
                            || ((AuthException) e).type.equals(AuthFailureType.NO_URL)))
                return;

            logger.log("w", e,
                    "Failed to applay update (current version is {0} / {1})",
                    lastVersion,
                    getVersionString());
        }
    }

    /**
     * Will apply the transmitted updates to the data lists
     *
     * @param update the new data
     */
    public synchronized final void applyUpdate(Update update) {
        AppCore.logger.log("d", "Received update: {0}", update.summary());

        // The version is taken from the update before its lists are applied.
        lastVersion = update.version;
        versionDate = update.versionDate;

        // Attributes are applied before entries, so the deleted-entry threads below look up
        // updated attributes.
        if (update.attribute != null && update.attribute.hasChanges()) {
            attributeController.provider.applyUpdate(update.attribute, attributeController);
            attributeController.setState(ConnectionState.API_CARED);
            attributeController.provider.notifyListeners();
        }

        if (update.entry != null && update.entry.hasChanges()) {
            entryController.provider.applyUpdates(update.entry, entryController);
            // Created entries were staged by applyUpdates; afterCare moves them into the list
            entryController.provider.afterCare();
            entryController.setState(ConnectionState.API_CARED);
            entryController.provider.notifyListeners();
        }

        // Process the deleted entries, each in its own thread
        if (update.entry != null && update.entry.deletedPre != null && !update.entry.deletedPre.isEmpty()) {
            // Each thread runs on its own and is not awaited, so applyUpdate returns before these
            // executions finish.
            update.entry.deletedPre.forEach(e -> {
                new Thread(() -> {
                    // The entry keeps its transmitted attribute when no local attribute has that
                    // id.
                    Attribute attr = attributeController.provider.getAttribute(e.attribute.id);
                    if (attr != null)
                        e.attribute = attr;
                    e.parseDateTimes();
                    executionManager.onEntryExecuted(e);
                }).start();
            });
        }
    }

    /**
     * Will add a list of entry to the list
     *
     * @param entries the entries to add
     */
    public synchronized final void addEntries(List<Entry> entries) {
        // The same entries go into both lists. The state moves to API before afterCare and to
        // API_CARED after it.
        entryController.provider.noDbEntries.addAll(entries);
        entryController.setState(ConnectionState.API);
        entryController.provider.offlineEntries.addAll(entries);
        entryController.provider.afterCare();
        entryController.setState(ConnectionState.API_CARED);
        entryController.provider.notifyListeners();
    }

    /**
     * Executes the given entry
     *
     * @param entry the entry to execute
     * @return the execution response, or null if there is none to return
     */
    public final SocketExecutionResponse executeEntry(Entry entry) {
        // Dates are parsed before any return so that the log below can format dateTime.
        entry.parseDateTimes();
        Attribute attribute = attributeController.provider.getAttribute(entry.attribute.id);
        // Without a local attribute, nothing is executed and null is returned.
        if (attribute == null) {
            logger.log("w", "Should execute entry with response but attribute {0}(#{1} was not found",
                    entry.attribute.name, entry.attribute.id);
            return null;
        }
        entry.attribute = attribute;

        // Nothing to execute for this entry
        if (!executionManager.canExecute(entry)) {
            logger.log("d", "[EXEC] No execution for '{0}' (#{1,number,#}) with attribute '{2}' and parameters {3}",
                    entry.dateTime.format(Entry.FORMATTER_PRETTY), entry.id, entry.attribute.name,
                    entry.parameters == null
                            ? null
                            : entry.parameters.stream().map(ep -> ep.formatForLog(true, ""))
                                    .collect(Collectors.joining("")));
            return null;
        }

        // Execute with response to API
        SocketExecutionResponse response = executionManager.executeAndRespond(entry);
        // A response code of 111 is returned as null, the same as no response.
        if (response == null || response.responseCode == 111)
            return null;
        return response;
    }

    public final String getVersionString() {
        if (versionDate == null)
            return null;
        return versionDate.format(Entry.FORMATTER);
    }

    public final boolean isServerReachable() {
        try {
            // Any exception, including a timeout, counts as unreachable. Only HTTP 200 counts as
            // reachable.
            RpdbApi api = apiClient.createApiWithTimeout(RpdbApi.class, 10);
            Response response = api.checkHealth().execute();
            return response.code() == 200;
        } catch (Exception e) {
            logger.log("d", e);
            return false;
        }
    }

}
