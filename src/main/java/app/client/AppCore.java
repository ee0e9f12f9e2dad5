package app.client;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AppCore {

	public static Logger logger;

	protected AttributeService cacheStore;
	protected ProfileService settingsStore;
	protected EntryService apiStore;

	protected UserConfig userConfig;
	protected RpdbConfig bootstrap;
	protected DependencyInjector injector;
	protected ApiClient apiClient;
	protected UpdateService2 syncTracker;
	protected ProgramUpdater eventNotifier;
	protected SystemUtils dataBackend;
	protected PullScheduler flusher;
	protected ResponseHandler networkService;

	protected Customizations lifecycle;

	public AppCore(
			Class<? extends Logger> logger,
			Class<? extends SystemUtils> dataBackend,
			Class<? extends ResponseHandler> networkService,
			Class<? extends PullScheduler> flusher,
			Class<? extends ApiClient> executionService,
			Class<? extends ApiRequestSource> entryProvider,
			Class<? extends UpdateHandler> eventNotifier,
			Customizations lifecycle)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
			SecurityException {
		this.lifecycle = lifecycle;

		/* Logger First */
		injector = new DependencyInjector((Logger) logger.getConstructor(String.class).newInstance(DependencyInjector.class.getCanonicalName()));

		injector.bind(AppCore.class, this);
		injector.bind(Customizations.class, this.lifecycle);
		injector.bind(SystemUtils.class, dataBackend);
		injector.bind(Logger.class, logger);
		injector.bind(ResponseHandler.class, networkService);
		injector.bind(PullScheduler.class, flusher);
		injector.bind(ApiClient.class, executionService);
		injector.bind(ApiRequestSource.class, entryProvider);
		injector.bind(UpdateHandler.class, eventNotifier);
		// The ini-based config must exist before initialize runs.
		bootstrap = injector.create(RpdbConfig.class, null,true);
		initialize();

		this.networkService = injector.create(networkService, null,true);

		AppCore.logger = injector.create(logger, new String[] { "APP" },false);
		TranslationBundle.instance = injector.create(logger, new String[] { "Translation Service" },false);

		/* Prepeare tasks to run in parallel */ {
			/* Load startup config (credentials) */
			ExecutorService pool = new ThreadPoolExecutor(3, 3, 5, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
			pool.execute(() -> {
				this.userConfig = injector.create(UserConfig.class, null,true);
			});

			pool.execute(() -> {
				this.injector.create(DataPreloader.class, null,true);
			});

			// createStartupTask is called twice, so the executed task is a second instance.
			if (createStartupTask() != null)
				pool.execute(createStartupTask());

			pool.shutdown();
			try {
				pool.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}

		// Hooks are reset after the startup tasks and before the stores are created.
		this.lifecycle.resetHooks();
		this.cacheStore = injector.create(AttributeService.class, null,true);
		this.settingsStore = injector.create(ProfileService.class, null,true);
		this.apiStore = injector.create(EntryService.class, null,true);

		this.apiClient = injector.create(executionService, null,true);
		/* Set client for the entry provider */
		this.apiStore.provider.executionTracker = this.apiClient;

		this.syncTracker = injector.create(UpdateService2.class, null,true);
		this.eventNotifier = injector.create(ProgramUpdater.class, null,true);

		this.dataBackend = injector.create(dataBackend, null,true);

		this.flusher = injector.create(flusher, null,false);
	}

	protected abstract void initialize();

	protected abstract Runnable createStartupTask();

	public final void connect() {
		applyUpdate(apiClient, true);
		this.apiClient.refresh();
	}

	public final boolean refreshData(boolean force) {
		ExecutorService service = new ThreadPoolExecutor(3, 3, 5, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
		// Indexes: 0 entry error, 1 attribute error, 2 any data loaded (starts as force), 3
		// profile error.
		Boolean[] errors = new Boolean[] { false, false, force, false };
		// Stores already loaded from the API are not fetched again.
		if (apiStore.state != ConnectionState.API && apiStore.state != ConnectionState.API_CARED) {
			service.execute(() -> {
				if (apiStore.fetchEntries(force) == null)
					errors[0] = true;
				else
					errors[2] = true;
			});
		}
		if (cacheStore.state != ConnectionState.API && cacheStore.state != ConnectionState.API_CARED) {
			service.execute(() -> {
				if (cacheStore.fetchAttributes(force) == null)
					errors[1] = true;
				else
					errors[2] = true;
			});
		}
		if (settingsStore.state != ConnectionState.API && settingsStore.state != ConnectionState.API_CARED)
			service.execute(() -> {
				if (settingsStore.fetchProfiles(force) == null)
					errors[3] = true;
			});

		LocalDateTime now = LocalDateTime.now();

		service.shutdown();
		try {
			boolean result = service.awaitTermination(10, TimeUnit.SECONDS);
			if (!result) {
				logger.log("w", "Couldn't load all the data within 10 seconds");
				return false;
			}
		} catch (InterruptedException e) {
			logger.log("d", "Interrupted updating of offline data");
			return false;
		}

		// The version date is the time before waiting, so changes made during the fetch are not
		// counted as seen.
		if (errors[2])
			syncTracker.versionDate = now;

		// After-care runs once per load; the CARED states keep it from running again.
		if (cacheStore.state == ConnectionState.OFFLINE || cacheStore.state == ConnectionState.API) {
			cacheStore.provider.afterCare();
			cacheStore.setState(cacheStore.state == ConnectionState.OFFLINE ? ConnectionState.OFFLINE_CARED : ConnectionState.API_CARED);
		}
		if (settingsStore.state == ConnectionState.OFFLINE || settingsStore.state == ConnectionState.API) {
			settingsStore.provider.afterCare();
			settingsStore.state = settingsStore.state == ConnectionState.OFFLINE ? ConnectionState.OFFLINE_CARED : ConnectionState.API_CARED;
		}
		if (apiStore.state == ConnectionState.OFFLINE || apiStore.state == ConnectionState.API) {
			apiStore.provider.afterCare();
			apiStore.setState(apiStore.state == ConnectionState.OFFLINE ? ConnectionState.OFFLINE_CARED : ConnectionState.API_CARED);
		}
		if (errors[0] || errors[1] || errors[3])
			return false;

		return true;
	}

	int pendingTasks = 0;

	public final void saveAll() {
		this.flusher.reset();
		new DataLoadTask(this, true).run();
	}

	public final void resetAll() {
		// Each store is cleared while holding its entries lock so readers never see a half-reset
		// store.
		synchronized (apiStore.provider.getEntries()) {
			apiStore.setState(ConnectionState.NOT_SET);
			apiStore.provider.entries.clear();
			apiStore.provider.executionTracker.clearExecuteAlways();
			if (apiStore.provider.globalConfig.offlineMode)
				apiStore.provider.saveOffline();
			apiStore.provider.notifyListeners();
		}
		synchronized (cacheStore.provider.getEntries()) {
			cacheStore.setState(ConnectionState.NOT_SET);
			cacheStore.provider.attributes.clear();
			if (cacheStore.provider.globalConfig.offlineMode)
				cacheStore.provider.saveOffline();
			cacheStore.provider.notifyListeners();
		}
		synchronized (settingsStore.provider.getEntries()) {
			settingsStore.state = ConnectionState.NOT_SET;
			settingsStore.provider.profiles.clear();
			if (settingsStore.provider.globalConfig.offlineMode)
				settingsStore.provider.saveOffline();
		}
	}

	public void shutdown(int exitCode, boolean withExit) {
		cacheStore.provider.runScheduledSync();
		apiStore.provider.runScheduledSync();
		apiClient.persistExecuteAlways();

		if (withExit)
			System.exit(exitCode);
	}

	public final void applyUpdate(EntryListener l, boolean withCache) {
		apiStore.provider.addListener(l);
		if (withCache)
			cacheStore.provider.addListener(l);
	}

	public abstract void onReady();

	public abstract void onStop();

	public final EntryService getApiStore() {
		return apiStore;
	}

	public final AttributeService getCacheStore() {
		return cacheStore;
	}

	public final RpdbConfig getBootstrap() {
		return bootstrap;
	}

	public final DependencyInjector getInjector() {
		return injector;
	}
}
