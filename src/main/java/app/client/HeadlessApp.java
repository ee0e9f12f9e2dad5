package app.client;

/**
 * This implementation of the default app parses the arguments of the user and runs without a graphical interface.
 *
 */
public class HeadlessApp extends AppCore {
	protected ConsoleInputReader threadHolder;
	protected MainCommands mainLoop;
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
	 * bootstrap in background threads.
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

		syncTracker.pause();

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
		this.mainLoop = getInjector().create(commandsClass, null, true);
		this.threadHolder = getInjector().create(ConsoleInputReader.class, null, false);

		// The java client is turned off only while parsing the arguments.
		ApiClientFactory.setJavaClient(false);
		// We always run the argument parser
		this.mainLoop.parse(args);
		ApiClientFactory.setJavaClient(true);

		if (args.length == 0) {
			this.mainLoop.setHeadlessMode();
		}

		// Run mode 0 means the parsed arguments needed no running application.
		if (this.mainLoop.runMode == 0) {
			System.exit(0);
		}

		this.mainLoop.setHeadlessMode();
		connect();
		flusher.reset();

		new Thread(() -> {
			if (!getBootstrap().quiet) {
				System.out.println(Translations.translate("headless_started") + "\n");
			}
			// Start the console input reader thread
			final ConsoleInputReader reader = this.threadHolder;
			// Locking on the thread and checking it is alive keeps it from being started twice.
			synchronized (reader.thread) {
				if (!reader.thread.isAlive()) {
					reader.thread.start();
				}
			}
			new Thread(() -> {
				saveAll();
				// Run mode 2 creates the one-shot runner with the parsed value.
				if (this.mainLoop.runMode == 2) {
					this.oneShotTask = getInjector().create(OneShotRunner.class, new Object[] { this.mainLoop.oneShotValue }, false);
				}
				try {
					Thread.sleep(1000);
				} catch (final Exception e) {}
				eventNotifier.checkForUpdate(false, true, false, false);
			}).start();
		}).start();
	}

	@Override
	public final void initialize() {
		getInjector().bind(HeadlessApp.class, this);
	}

	@Override
	public final void shutdown(final int reason, final boolean restart) {
		// The reader thread is interrupted and dropped before the parent shutdown runs.
		if (this.threadHolder.thread.isAlive()) {
			this.threadHolder.thread.interrupt();
		}
		this.threadHolder.thread = null;

		super.shutdown(reason, restart);
	}

	@Override
	public final void onReady() {
		// Websocket updates reuse one UpdateService, created on the first call.
		if (this.bootstrap.updateMethod == UpdateMethod.WEBSOCKET) {
			if (this.websocketHandler == null) {
				this.websocketHandler = getInjector().create(UpdateService.class, null, false);
			}
			syncTracker.scheduleUpdates(true, this.websocketHandler);
		} else {
			syncTracker.scheduleUpdates(true, null);
		}
	}

	@Override
	public final void onStop() {
		syncTracker.pause();
	}

	@Override
	public final Runnable createStartupTask() {
		return null;
	}

}
