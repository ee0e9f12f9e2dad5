package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;

/**
 * Starts and stops a background task that uses this class as request source
 */
public class UpdateService implements ApiRequestSource {

	@Inject
	private HeadlessApp appController;

	private BackoffCalculator task;

	@Override
	public final void start() {
		// The task is created once from the injector and reused on each later start.
		if (task == null) {
			task = appController.getInjector().create(BackoffCalculator.class, null, false);
			task.apiRequestSource = this;
		}
		task.start();
	}

	@Override
	public final void stop() {
		if (task != null) {
			task.stop();
		}
	}
}
