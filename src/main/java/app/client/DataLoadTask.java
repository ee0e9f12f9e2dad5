/*
 * Loads the app data once. On failure it reschedules itself with a growing delay, unless no URL,
 * no credentials or a specific auth error makes a retry pointless. On success it resets the
 * attempt counter and, if requested, starts the ready step.
 */
package app.client;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

final class DataLoadTask implements Runnable {
	final AppCore app;
	final boolean refreshAfterLoad;

	DataLoadTask(final AppCore app, final boolean refreshAfterLoad) {
		this.app = app;
		this.refreshAfterLoad = refreshAfterLoad;
	}

	@Override
	public final void run() {
		AppCore.logger.log("d", "Trying to load data");
		final boolean loaded = this.app.refreshData(false);
		if (!loaded) {
			final UserConfig config = this.app.userConfig;
			// Only retry when an url and credentials are configured and the last error has no specific authentication cause
			if (this.app.config.apiUrl == null
					|| !(config.userName != null && !config.userName.isEmpty() && (config.apiKey != null || config.password != null))
					|| ApiDataProvider.getLastError() != null && !ApiDataProvider.getLastError().type.equals(AuthFailureType.UNKNOWN)) {
				return;
			}

			// The counter is raised before use, so the first retry waits calculate(1) seconds,
			// converted to milliseconds.
			final int delay = BackoffCalculator.calculate(++this.app.loadAttempts) * 1000;
			AppCore.logger.log("d", "Failed to load data. Trying to laod data again in {0} seconds", delay / 1000);
			this.app.reloadScheduler.schedule(this, LocalDateTime.now().plus(delay, ChronoUnit.MILLIS));
			return;
		}
		// Resetting here makes the next failure series start again from the shortest backoff.
		this.app.loadAttempts = 0;
		if (this.refreshAfterLoad) {
			this.app.onReady();
		}
	}
}
