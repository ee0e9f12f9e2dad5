package app.client;

/**
 * This implementation of the default app parses the arguments of the user and runs without a graphical interface.
 *
 */
public class HeadlessApp extends AppCore {
	protected ConsoleInputReader consoleReader;
	protected MainCommands mainCommands;
	/**
	 * Handling the realtime updates
	 */
	protected UpdateService websocketHandler;
	/**
	 * Manages the one-shot command which will exit the application when there are no entries within the
	 * 'one shot' time
	 */
	protected OneShotRunner oneShotTask;

	/**
	 * Parses the arguments, exits when nothing is to run, then starts console input and the
	 * data loading in background threads.
	 */
	public HeadlessApp(final Class<? extends Logger> loggerClass, final Class<? extends SystemUtils> systemUtilsClass,
			final Class<? extends ResponseHandler> responseHandlerClass, final Class<? extends PullScheduler> pullSchedulerClass,
			final Class<? extends ApiClient> apiClientClass, final Class<? extends ApiRequestSource> requestSourceClass,
			final Class<? extends UpdateHandler> updateHandlerClass,
			final Class<? extends MainCommands> commandsClass,
			final String[] args)
			throws Exception {
		super(loggerClass, systemUtilsClass, responseHandlerClass,
				pullSchedulerClass, apiClientClass, requestSourceClass,
				updateHandlerClass, new Customizations(new DefaultHooks(), new DefaultHooks()));

		for (final String bundle : new String[] { "translation.headless" }) {
			Translations.addBundle(new TranslationBundle(bundle));
		}

		updater.pause();

		try {
			if (DesktopUtils.getOsType() == OsType.WINDOWS) {
				WindowsVirtualTerminal.enableVirtualTerminal();
			}
		} catch (final Exception e) {
			AppCore.logger.log("d", "Couldn't enable the ansi mode for 'windows?' terminal");
		}

		// Shut down the application when the process gets terminated
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			AppCore.logger.log("d", "Received a SIGTERM command. Shuting down the application...");
			super.shutdown(0, false);
		}));

		getInjector().bind(MainCommands.class, commandsClass);
		this.mainCommands = getInjector().create(commandsClass, null, true);
		this.consoleReader = getInjector().create(ConsoleInputReader.class, null, false);

		// The java client is turned off only while parsing the arguments.
		ApiClientFactory.setJavaClient(false);
		// We always run the argument parser
		this.mainCommands.parse(args);
		ApiClientFactory.setJavaClient(true);

		if (args.length == 0) {
			this.mainCommands.setHeadlessMode();
		}

		// Run mode 0 means the parsed arguments needed no running application.
		if (this.mainCommands.runMode == 0) {
			System.exit(0);
		}

		this.mainCommands.setHeadlessMode();
		connect();
		reloadScheduler.reset();

		new Thread(() -> {
			if (!getConfig().quiet) {
				System.out.println(Translations.translate("headless_started") + "\n");
			}
			// Start the console input reader thread
			final ConsoleInputReader reader = this.consoleReader;
			// Locking on the thread and checking it is alive keeps it from being started twice.
			synchronized (reader.thread) {
				if (!reader.thread.isAlive()) {
					reader.thread.start();
				}
			}
			new Thread(() -> {
				loadAll();
				// Run mode 2 creates the one-shot runner with the parsed value.
				if (this.mainCommands.runMode == 2) {
					this.oneShotTask = getInjector().create(OneShotRunner.class, new Object[] { this.mainCommands.oneShotValue }, false);
				}
				try {
					Thread.sleep(1000);
				} catch (final Exception e) {}
				programUpdater.checkForUpdate(false, true, false, false);
			}).start();
		}).start();
	}

	@Override
	public final void initialize() {
		getInjector().bind(HeadlessApp.class, this);
	}

	@Override
	public final void shutdown(final int exitCode, final boolean withExit) {
		// The reader thread is interrupted and dropped before the parent shutdown runs.
		if (this.consoleReader.thread.isAlive()) {
			this.consoleReader.thread.interrupt();
		}
		this.consoleReader.thread = null;

		super.shutdown(exitCode, withExit);
	}

	@Override
	public final void onReady() {
		// Websocket updates reuse one UpdateService, created on the first call.
		if (this.config.updateMethod == UpdateMethod.WEBSOCKET) {
			if (this.websocketHandler == null) {
				this.websocketHandler = getInjector().create(UpdateService.class, null, false);
			}
			updater.scheduleUpdates(true, this.websocketHandler);
		} else {
			updater.scheduleUpdates(true, null);
		}
	}

	@Override
	public final void onStop() {
		updater.pause();
	}

	@Override
	public final Runnable createStartupTask() {
		return null;
	}

}
