package app.client;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Allows to schedule the execution for the next incoming event.
 */
public abstract class ApiClient implements EntryListener, Initializable {

	@Inject(targets = "ExecutionManager")
	protected Logger logger;
	@Inject
	protected PullScheduler schedulerEA;
	@Inject
	protected AppCore app;
	@Inject
	protected OfflineStore entryOffline;
	@Inject
	protected RpdbConfig globalConfig;


	/**
	 * This is locked by the reschedule worker at any point in time.
	 */
	protected Object lock = new Object();

	/**
	 * The entry for which the next update of the list is scheduled.
	 */
	protected volatile Entry pendingEntry;

	@Inject
	protected PullScheduler schedulerNormal;

	/**
	 * The next entry that is scheduled for execution.
	 */
	protected volatile Entry executingEntry;

	@Inject
	protected PullScheduler schedulerExecution;

	/**
	 * IDs of executed entries with the 'execute always' flag. The server will be notified of those
	 * entries and they are stored in an offline file in case the application is shutdown before the
	 * notification is sent to the server.
	 */
	protected volatile List<Long> executeAlwaysIds = Collections.synchronizedList(new ArrayList<>());

	/**
	 * This holds the IDs of executed entries to prevent back execution of already executed entries.
	 * This is loaded during initialization from an offline store.
	 */
	protected volatile List<Long> executedIds = Collections.synchronizedList(new ArrayList<>());

	/**
	 * The provider of the entries to execute.
	 */
	protected EntryProvider entryProvider;


	/**
	 * Loads the IDs of the executed entries and of the executed 'execute always' entries from the
	 * offline store.
	 */
	@Override
	public final void init() {
		// entryProvider is only set here, so processEntries and refresh need init to have run
		// first.
		this.entryProvider = app.getEntryService().provider;
		List<Long> executed;
		// Missing or unreadable offline data leaves the list empty.
		if ((executed = entryOffline.loadExecuted()) != null && !executed.isEmpty()) {
			executedIds.addAll(executed);
		}

		// get the execute always IDs
		List<Long> eaIds;
		if ((eaIds = entryOffline.loadExecutedEa()) != null && !eaIds.isEmpty()) {
			executeAlwaysIds.addAll(eaIds);
		}

	}


	/**
	 * Executes or schedules entries.
	 *
	 * @param reschedule {@code true} if the next entry has changed
	 */
	public final synchronized void processEntries(boolean reschedule) {
		// lock the list to prevent other threads from manipulating the list while processing, e.g. during
		// a refresh
		synchronized (lock) {
			// the scheduler can be cleared right here because only one thread can handle the list at a time
			schedulerNormal.reset();
			// The list-update timer is always rebuilt; the execution timer is kept unless the next
			// entry changed.
			if (reschedule) {
				schedulerExecution.reset();
			}

			// sync with the entry list, every modification of the list while processing could lead to an
			// inconsistency of the application
			synchronized (entryProvider.getEntries()) {
				boolean needRepaint = false;
				Entry nextExecutedEntry = null;
				Entry nextNormalEntry = null;
				// update the executed entries (kinda a cleanup)
				int sizeE = executedIds.size();
				// Drops IDs whose entry is gone from the provider; this builds a new synchronized
				// list, and the file is rewritten only when something was removed.
				executedIds = executedIds.stream().filter(executedId -> (entryProvider.findEntry(executedId) != null)).collect(Collectors.toCollection(() -> Collections.synchronizedList(new ArrayList<>())));
				if (sizeE != executedIds.size()) {
					logger.log("d", "Cleaned up executed entries list");
					entryOffline.saveExecuted(executedIds);
				}
				// check for entries that have to be executed. Stay in the loop because we want to call the
				// scheduler again and find the next entry that has to be processed at this point
				for (Entry e; (e = findNextEntry()) != null;) {
					long executionDiff;
					// Example: due in 150 ms runs now; due in 250 ms is left to the scheduler.
					if ((executionDiff = ChronoUnit.MILLIS.between(LocalDateTime.now(), e.dateTimeExecution)) >= 200) {
						nextExecutedEntry = e;
						break;
					}
					needRepaint = true;
					Attribute attr = e.attribute;
					// handle the execute always flag
					if (attr.executeAlways) {
						// Execute-always entries run however late they are and skip the exclusion
						// and due checks below.
						executeEntry(e.copy(), false, true);
						continue;
					}
					// remove excluded or not due entries whose date does not lie after the execution time
					if ((attr.excludeToExecute || !isDue(e)) && e.dateTime.compareTo(e.dateTimeExecution) <= 0) {
						entryProvider.removeEntry(e.id);
						continue;
					}
					// Up to 1.5 s late still counts as on time.
					if (executionDiff >= -1500) {
						executeEntry(e.copy(), false, false);
						if (e.dateTime.compareTo(e.dateTimeExecution) <= 0) {
							// trigger the removal of the entries that are already executed
							entryProvider.removeEntry(e.id);
						}
					} else if (executionDiff >= -8000 && e.creationTime != null && ChronoUnit.MILLIS.between(e.creationTime, e.dateTimeExecution) <= 2000 && ChronoUnit.MILLIS.between(e.creationTime, e.dateTimeExecution) >= -2000) {
						// Between 1.5 s and 8 s late, runs only if created within 2 s of its
						// execution time, e.g. created 1 s before a time now 5 s past.
						logger.log("d", "Received an entry that was supposed to be executed {0} millis ago. Executing it now without a scheduler", executionDiff);
						executeEntry(e.copy(), false, false);
						if (e.dateTime.compareTo(e.dateTimeExecution) <= 0) {
							// trigger the removal of the entries that are already executed
							entryProvider.removeEntry(e.id);
						}
					} else if (e.dateTime.compareTo(e.dateTimeExecution) <= 0) {
						// Too late to execute; removed when its list date is not after the
						// execution date, else only marked executed so it stays listed.
						entryProvider.removeEntry(e.id);
					} else {
						executedIds.add(e.id);
					}
				}
				// check if there are entries to display and get the next entry
				for (int i = 0; i < entryProvider.getEntries().size()
						&& !entryProvider.getEntries().isEmpty(); i++) {
					// The size is re-read on every pass because entries are removed during the
					// walk.
					Entry e = entryProvider.getEntries().get(i);
					if (e.normalExecutionDone) {
						continue;
					}
					// The first pending entry at least 200 ms ahead becomes the next list update.
					if (ChronoUnit.MILLIS.between(LocalDateTime.now(), e.dateTime) >= 200) {
						nextNormalEntry = e;
						break;
					}
					// remove ignored entries
					Attribute attr = e.attribute;
					// if the entry has the execute always flag we have to remember the
					// ID until is was successfully committed
					if (executeAlwaysIds.contains(e.id) || !isDue(e) || attr.excludeToExecute) {
						entryProvider.removeEntry(e.id);
						needRepaint = true;
						// Records the ID once so it is pushed later; the flag check alone would
						// add it again.
						if (e.attribute.executeAlways && !executeAlwaysIds.contains(e.id)) {
							registerExecuteAlways(e);
						}
						// Steps back after a removal so the element now at this index is still
						// checked.
						i--;
					}
				}
				// check if we have to reschedule or repaint
				if ((reschedule && nextNormalEntry == nextExecutedEntry)
						|| !reschedule && nextNormalEntry == executingEntry) {
					// The next list update is the same entry as the execution (or as the one
					// already executing), so one copy serves both timers.
					if (nextNormalEntry != null) {
						if (reschedule) {
							// if the executing entry changed we have to do the next execution
							this.schedulerExecution.reset();
							this.pendingEntry = nextNormalEntry.copy();
							scheduleExecution(pendingEntry);
							// A separate list update is needed only when the list date differs
							// from the execution date.
							if (!pendingEntry.dateTime.equals(pendingEntry.dateTimeExecution)) {
								scheduleSync(pendingEntry);
							}
							if (needRepaint) {
								// cleanup of missed entries, repaint for cleanup
								new Thread(() -> {
									entryProvider.notifyListeners();
								}).start();
							}
							// Returns early so the general scheduling below doesn't plan the same
							// entry twice.
							return;
						}
					}
				}
				// The list-update timer was cleared at the start, so it is planned again below
				// whenever there is a next entry.
				if (reschedule && nextExecutedEntry != null) {
					scheduleExecution(nextExecutedEntry.copy());
					if (nextNormalEntry != null) {
						scheduleSync(nextNormalEntry.copy());
					}
				}
				if (nextNormalEntry != null) {
					scheduleSync(nextNormalEntry.copy());
				}
				// Listeners are notified on a new thread so they never run while this method holds
				// the locks.
				if (needRepaint) {
					new Thread(() -> {
						entryProvider.notifyListeners();
					}).start();
				}
			}
		}
	}


	/**
	 * Earliest due entry that hasn't been executed, by Entry's natural order; null if none.
	 */
	private Entry findNextEntry() {
		return entryProvider.getEntries().stream().filter(e -> isDue(e) && !executedIds.contains(e.id)).sorted().findFirst().orElse(null);
	}


	/**
	 * Sets the scheduler for the execution of the given entry and logs the upcoming execution.
	 */
	private synchronized void scheduleExecution(Entry e) {
		// Remembered so refresh can tell whether the next execution changed.
		this.executingEntry = e;
		// The timed run passes sync=true so the list is updated after execution.
		this.schedulerExecution.schedule(() -> {
			executeEntry(e, true, true);
		}, e.dateTimeExecution);
		// upcomming execution (only the next one)
		long millis = ChronoUnit.MILLIS.between(LocalDateTime.now(), e.dateTimeExecution);
		if (isDue(e)) {
			logger.log("d", "[EXEC] Next execution in {0} seconds ({1}): '{2}'{3} [#{4,number,#}]", (millis / 1000), e.dateTime.format(Entry.FORMATTER_PRETTY), e.attribute.name, (e.parameters != null && globalConfig.logParameter) ? (" with the prameters [" + e.parameters.stream().map(p -> {
				return p.formatForLog(globalConfig.logParameter, "").trim();
			}).collect(Collectors.joining(",")) + "]") : "", e.id);
		} else {
			logger.log("d", "[EXEC] No execution for '{0}' (#{1,number,#}) with attribute '{2}'{3}", e.dateTime.format(Entry.FORMATTER_PRETTY), e.id, e.attribute.name, (e.parameters != null && globalConfig.logParameter) ? (" and parameters [" + e.parameters.stream().map(p -> {
				return p.formatForLog(globalConfig.logParameter, "").trim();
			}).collect(Collectors.joining(",")) + "]") : "");
		}
	}


	/**
	 * Plans the next synchronization for the list in the GUI.
	 */
	private synchronized void scheduleSync(Entry e) {
		// Remembered so refresh can tell whether the first pending list entry changed.
		this.pendingEntry = e;
		this.schedulerNormal.schedule(() -> {
			logger.log("d", "[Exec] Triggering upate for list");
			// At fire time an executed entry, or one whose list date is not before its execution,
			// leaves the list; otherwise it is only marked done so processEntries skips it.
			if (executedIds.contains(e.id) || e.dateTime.compareTo(e.dateTimeExecution) >= 0) {
				// remove the entry from the list
				if (!this.entryProvider.removeEntryById(e.id)) {
					logger.log("w", "Removing entry from list but the entry was not found in the povider (#{0,number,#})", e.id);
				}
				return;
			}
			// mark as done
			Entry entry = this.entryProvider.findEntry(e.id);
			if (entry != null) {
				entry.normalExecutionDone = true;
			}
			new Thread(() -> {
				this.entryProvider.notifyListeners();
			}).start();
		}, e.dateTime);
		// upcomming update for table
		long millis = ChronoUnit.MILLIS.between(LocalDateTime.now(), e.dateTime);
		logger.log("d", "[EXEC] Triggering update for list in {0} seconds [#{1,number,#}]", (millis / 1000), e.id);
	}


	/**
	 * Logs the execution if the entry can be executed and marks the entry as executed. If
	 * {@code sync} is set, the entry is removed from the provider's list when its date does not lie
	 * after the execution time, otherwise the schedule is refreshed.
	 *
	 * @param e             the entry to execute
	 * @param sync          {@code true} if the list has to be updated after the execution
	 * @param executeAlways {@code true} if the entry is executed because of the 'execute always' flag
	 */
	public void executeEntry(Entry e, boolean sync, boolean executeAlways) {
		// Only the log depends on canExecute; the ID is recorded as executed either way.
		if (canExecute(e)) {
			logger.log("i", "[EXEC] Execute '{0}'{1} [#{2,number,#}]" + describeEntry(e), e.attribute.name, (e.parameters != null && globalConfig.logParameter) ? (" with the parameter [" + e.parameters.stream().map(p -> {
				return p.formatForLog(globalConfig.logParameter, "").trim();
			}).collect(Collectors.joining(",")) + "]") : "", e.id);
		}
		executedIds.add(e.id);
		// Saved on every execution so a restart doesn't run the entry again.
		entryOffline.saveExecuted(executedIds);
		// With sync, entries whose list date is not after the execution leave the list; the rest
		// stay and trigger a refresh.
		if (e.dateTime.compareTo(e.dateTimeExecution) <= 0 && sync) {
			// trigger the removal of the entries that are already executed
			if (!this.entryProvider.removeEntryById(e.id)) {
				logger.log("w", "Executed entry but found no entry in the providers list (#{0,number,#})", e.id);
			}
		} else if (sync) {
			refresh();
		}
	}


	public abstract void onEntryExecuted(Entry e);


	protected abstract String describeEntry(Entry e);


	protected abstract boolean canExecute(Entry e);


	/**
	 * This method is like {@link #executeEntry(Entry, boolean, boolean)} with having a return value.
	 *
	 * @param e the entry to execute
	 *
	 * @return a response for the execution ({@code null} in this implementation)
	 */
	public SocketExecutionResponse executeAndRespond(Entry e) {
		// Returns null in every case; only the log depends on canExecute.
		if (canExecute(e)) {
			logger.log("i", "[EXEC] Execute '{0}'{1} [#{2,number,#}] and returning response" + describeEntry(e), e.attribute.name, (e.parameters != null && globalConfig.logParameter) ? (" with the paramters [" + e.parameters.stream().map(p -> {
				return p.formatForLog(globalConfig.logParameter, "").trim();
			}).collect(Collectors.joining(",")) + "]") : "", e.id);
		}
		return null;
	}


	/**
	 * Checks if the entry has to be executed.
	 *
	 * @param e the entry to check
	 *
	 * @return <code>true</code> if the entry has to be executed, else <code>false</code>
	 */
	public abstract boolean isDue(Entry e);


	@Override
	public final synchronized void refresh() {
		synchronized (lock) {
			// nothing planned yet, process all entries
			if (pendingEntry == null && executingEntry == null) {
				processEntries(true);
				return;
			}
			synchronized (entryProvider.getEntries()) {
				Entry pendingE;
				if (entryProvider.getEntries().isEmpty()) {
					pendingE = null;
				} else {
					// First entry whose list update hasn't fired; compared with pendingEntry to
					// detect a changed list.
					pendingE = entryProvider.getEntries().stream().filter(e -> {
						return !e.normalExecutionDone;
					}).findFirst().orElse(null);
				}
				boolean reschedule = false;
				Entry next = findNextEntry();
				// Reschedules when the next execution vanished, changed, or appears for the first
				// time.
				if (executingEntry != null && (next == null || executingEntry.isDifferentFrom(next))) {
					reschedule = true;
					logger.log("d", "[EXEC] The next entry to execute changed (#{0,number,#} -> #{1,number,#})", executingEntry.id, (next == null) ? null : next.id);
				} else if (executingEntry == null && next != null) {
					reschedule = true;
				}
				// Without a reschedule, only a changed or missing list entry rebuilds the list
				// timer.
				if (reschedule || pendingE == null || pendingEntry == null || pendingE.isDifferentFrom(pendingEntry)) {
					// reschedule all if the list changed
					processEntries(reschedule);
				}
			}
		}
	}


	public final synchronized void registerExecuteAlways(Entry e) {
		// Entries without the execute-always flag are ignored.
		if (!e.attribute.executeAlways) {
			return;
		}
		executeAlwaysIds.add(e.id);
		scheduleEaPush();
		// Saved at once so the IDs survive a shutdown before the push.
		entryOffline.saveExecutedEa(executeAlwaysIds);
	}


	private synchronized void scheduleEaPush() {
		synchronized (executeAlwaysIds) {
			// No push is planned while there is nothing to push.
			if (executeAlwaysIds.isEmpty()) {
				return;
			}
		}
		// At most one push is planned at a time; an existing plan is kept, not moved.
		if (schedulerEA.getState() != ScheduleState.PLANNED) {
			schedulerEA.schedule(() -> {
				pushExecuteAlways();
			}, LocalDateTime.now().plusMinutes(60));
			logger.log("d", "[EXEC-EA] Planned the next push of executed entries in ~60 minutes");
		}
	}


	private synchronized void pushExecuteAlways() {
		if (executeAlwaysIds.isEmpty()) {
			return;
		}
		logger.log("d", "Pushing executed entries with the flag 'execute always' (count: {0})", executeAlwaysIds.size());
		try {
			BulkResponse<Long> ret = app.getEntryService().provider.bulkDeleteEntries(executeAlwaysIds);
			// cleanup successfully deleted entries
			synchronized (executeAlwaysIds) {
				ret.getResponse().forEach(r -> {
					if (r.getDataString() == null) {
						return;
					}
					try {
						// Accepts data like "42.0" as ID 42; the boxed Long makes remove work by
						// value, not by index.
						Long id = Math.round(Double.parseDouble(r.getDataString()));
						executeAlwaysIds.remove(id);
					} catch (Exception e) {
						logger.log("e", "Failed to parse '{0}' to an Integer", r.getDataString());
					}
				});
				entryOffline.saveExecutedEa(executeAlwaysIds);
			}
		} catch (Exception e) {
			logger.log("e", "Couldn't push the entries for EA: " + e.getMessage());
			// Connection failures keep the IDs for the next push; any other error drops the whole
			// list.
			if (!(e instanceof ConnectionException)) {
				// something unexpected was thrown
				logger.log("w", "Clearing EA because of failed register attempt");
				clearExecuteAlways();
				return;
			}
		}
		// Plans the next push if IDs remain, also after a connection failure.
		scheduleEaPush();
	}


	public final void clearExecuteAlways() {
		if (executeAlwaysIds.isEmpty()) {
			return;
		}
		synchronized (executeAlwaysIds) {
			executeAlwaysIds.clear();
			entryOffline.saveExecutedEa(executeAlwaysIds);
		}
	}


	/**
	 * Persists an existing execute always list.
	 */
	public final void persistExecuteAlways() {
		synchronized (executeAlwaysIds) {
			if (!executeAlwaysIds.isEmpty()) {
				entryOffline.saveExecutedEa(executeAlwaysIds);
			}
		}
	}


	public final ArrayList<Long> getExecuteAlwaysIds() {
		synchronized (executeAlwaysIds) {
			// A copy taken under the list lock, so callers can iterate without locking.
			return new ArrayList<>(executeAlwaysIds);
		}
	}


	/**
	 * Removes the given IDs from the execute always list.
	 *
	 * @param removeIds the IDs to remove. If {@code null} or empty, nothing is done.
	 */
	public final void removeExecuteAlwaysIds(List<Long> removeIds) {
		if (removeIds == null || removeIds.isEmpty()) {
			return;
		}
		synchronized (executeAlwaysIds) {
			// Replaces the list with a new synchronized one; it is then saved and a push planned
			// if IDs remain.
			executeAlwaysIds = executeAlwaysIds.stream().filter(id -> {
				return !removeIds.contains(id);
			}).collect(Collectors.toCollection(() -> Collections.synchronizedList(new ArrayList<>())));
		}
		entryOffline.saveExecutedEa(executeAlwaysIds);
		scheduleEaPush();
	}

}
