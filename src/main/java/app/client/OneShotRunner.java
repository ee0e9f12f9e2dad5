package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Entry;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Shuts the application down when no executable entry falls within the given number of minutes.
 */
public class OneShotRunner implements EntryListener, Initializable {
	@Inject(targets = "OneShot")
	private Logger logger;
	@Inject
	private HeadlessApp app;

	/**
	 * The time frame in which entries are searched which can directly execute
	 */
	private int minutesAhead;

	/**
	 * A null value throws here when it is unboxed.
	 */
	public OneShotRunner(final Integer minutesAhead) {
		this.minutesAhead = minutesAhead;
	}

	/**
	 * Application lifecycle method
	 */
	@Override
	public final void init() {
		this.app.addListener(this, false);
		refresh();
	}

	/**
	 * Leaves the application when no entry is to be executed within the time frame
	 */
	@Override
	public final void refresh() {
		if (this.app.getEntryService().provider.getEntries().isEmpty()) {
			this.logger.log("i", "No entries available and 'oneShot' specified. Leaving now...");
			this.app.shutdown(0, true);
			return;
		}

		// Get the first entry with an executable path
		Entry storedEntry = null;
		// Locked on the entry list while looking for the first entry whose attribute has an
		// executable path.
		synchronized (this.app.getEntryService().provider.getEntries()) {
			for (int i = 0; i < this.app.getEntryService().provider.getEntries().size(); i++) {
				final Entry entry = this.app.getEntryService().provider.getEntries().get(i);
				if (entry.attribute.hasExecutablePath()) {
					storedEntry = entry;
					break;
				}
			}
		}

		if (storedEntry == null) {
			this.logger.log("i", "No entries available to execute and 'oneShot' specified. Leaving now...");
			this.app.shutdown(0, true);
			return;
		}

		// Minutes are rounded down, so an entry 10.9 minutes away counts as 10 and passes a limit
		// of 10.
		if (ChronoUnit.MINUTES.between(LocalDateTime.now(), storedEntry.dateTime) > this.minutesAhead) {
			this.logger.log("i", "No entries available to execute in the next {0} minutes. Next entry would be in {1} minutes. Leaving now...", this.minutesAhead,
					ChronoUnit.MINUTES.between(LocalDateTime.now(), storedEntry.dateTime));
			this.app.shutdown(0, true);
		}
	}
}
