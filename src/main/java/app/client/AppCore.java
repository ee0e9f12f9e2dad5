/*
 * Bootstraps the client through one DependencyInjector. The constructor binds itself, the
 * customizations and the caller's implementation classes, creates config and calls initialize().
 * It then runs user-config loading, data preloading and an optional startup task on three threads,
 * and afterwards builds the services, API client, updaters and scheduler in that order.
 * refreshData, resetAll, loadAll and shutdown act on the entry, attribute and profile services
 * built there: refreshData fetches them in parallel and moves each state to its cared variant, and
 * resetAll empties them.
 */
package app.client;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AppCore {

	public static Logger logger;

	protected AttributeService attributeService;
	protected ProfileService profileService;
	protected EntryService entryService;

	protected UserConfig userConfig;
	protected RpdbConfig config;
	protected DependencyInjector injector;
	protected ApiClient apiClient;
	protected UpdateService2 updater;
	protected ProgramUpdater programUpdater;
	protected SystemUtils systemUtils;
	protected PullScheduler reloadScheduler;
	protected ResponseHandler responseHandler;

	protected Customizations customizations;

	/**
	 * loggerClass needs a public constructor taking a String, called reflectively to give the
	 * injector its own logger before the injector can create anything; the declared exceptions
	 * come from that call.
	 */
	public AppCore(
			Class<? extends Logger> loggerClass,
			Class<? extends SystemUtils> systemUtilsClass,
			Class<? extends ResponseHandler> responseHandlerClass,
			Class<? extends PullScheduler> pullSchedulerClass,
			Class<? extends ApiClient> apiClientClass,
			Class<? extends ApiRequestSource> requestSourceClass,
			Class<? extends UpdateHandler> updateHandlerClass,
			Customizations customizations)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
			SecurityException {
		this.customizations = customizations;

		/* Logger First */
		injector = new DependencyInjector(loggerClass.getConstructor(String.class).newInstance(DependencyInjector.class.getCanonicalName()));

		injector.bind(AppCore.class, this);
		injector.bind(Customizations.class, this.customizations);
		injector.bind(SystemUtils.class, systemUtilsClass);
		injector.bind(Logger.class, loggerClass);
		injector.bind(ResponseHandler.class, responseHandlerClass);
		injector.bind(PullScheduler.class, pullSchedulerClass);
		injector.bind(ApiClient.class, apiClientClass);
		injector.bind(ApiRequestSource.class, requestSourceClass);
		injector.bind(UpdateHandler.class, updateHandlerClass);
		config = injector.create(RpdbConfig.class, null,true);
		// Runs inside the superclass constructor, so subclass field initializers and constructor
		// body have not run yet; config exists, but the services, apiClient and userConfig are
		// still null.
		initialize();

		this.responseHandler = injector.create(responseHandlerClass, null,true);

		AppCore.logger = injector.create(loggerClass, new String[] { "APP" },false);
		TranslationBundle.instance = injector.create(loggerClass, new String[] { "Translation Service" },false);

		/* Prepeare tasks to run in parallel */ {
			/* Load startup config (credentials) */
			ExecutorService pool = new ThreadPoolExecutor(3, 3, 5, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
			// Runs while attributeService is still null, since services are created only after the
			// pool finishes; UserConfig's setters check for that null.
			pool.execute(() -> {
				this.userConfig = injector.create(UserConfig.class, null,true);
			});

			pool.execute(() -> {
				this.injector.create(DataPreloader.class, null,true);
			});

			// createStartupTask() is called once for the check and again for execute, so the
			// submitted Runnable is the one from the second call; null skips the task.
			if (createStartupTask() != null)
				pool.execute(createStartupTask());

			// shutdown() lets queued tasks finish; the wait ends after at most ten seconds and
			// construction goes on whether or not the tasks completed.
			pool.shutdown();
			try {
				pool.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}

		this.customizations.resetHooks();
		this.attributeService = injector.create(AttributeService.class, null,true);
		this.profileService = injector.create(ProfileService.class, null,true);
		this.entryService = injector.create(EntryService.class, null,true);

		// Created after entryService because it is stored as the entry provider's execution
		// tracker, which resetAll also clears.
		this.apiClient = injector.create(apiClientClass, null,true);
		/* Set client for the entry provider */
		this.entryService.provider.executionTracker = this.apiClient;

		this.updater = injector.create(UpdateService2.class, null,true);
		this.programUpdater = injector.create(ProgramUpdater.class, null,true);

		this.systemUtils = injector.create(systemUtilsClass, null,true);

		this.reloadScheduler = injector.create(pullSchedulerClass, null,false);
	}

	protected abstract void initialize();

	protected abstract Runnable createStartupTask();

	public final void connect() {
		addListener(apiClient, true);
		this.apiClient.refresh();
	}

	/**
	 * Returns true only when every started fetch returned non-null within ten seconds; services in
	 * API or API_CARED state are not fetched but still go through the after-care below.
	 */
	public final boolean refreshData(boolean force) {
		ExecutorService service = new ThreadPoolExecutor(3, 3, 5, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
		// Lambdas cannot assign captured locals, so results go through this array: slot 0 entries
		// failed, 1 attributes failed, 3 profiles failed, and slot 2 starts as force and turns
		// true when an entry or attribute fetch succeeds. Example: force false, entries load,
		// attributes return null gives {false, true, true, false}, so versionDate is set,
		// after-care runs and false is returned.
		Boolean[] errors = new Boolean[] { false, false, force, false };
		if (entryService.state != ConnectionState.API && entryService.state != ConnectionState.API_CARED) {
			service.execute(() -> {
				if (entryService.fetchEntries(force) == null)
					errors[0] = true;
				else
					errors[2] = true;
			});
		}
		if (attributeService.state != ConnectionState.API && attributeService.state != ConnectionState.API_CARED) {
			service.execute(() -> {
				if (attributeService.fetchAttributes(force) == null)
					errors[1] = true;
				else
					errors[2] = true;
			});
		}
		if (profileService.state != ConnectionState.API && profileService.state != ConnectionState.API_CARED)
			service.execute(() -> {
				if (profileService.fetchProfiles(force) == null)
					errors[3] = true;
			});

		LocalDateTime now = LocalDateTime.now();

		service.shutdown();
		try {
			boolean result = service.awaitTermination(10, TimeUnit.SECONDS);
			// Timeout or interruption returns before versionDate and after-care, so no state
			// changes in that call.
			if (!result) {
				logger.log("w", "Couldn't load all the data within 10 seconds");
				return false;
			}
		} catch (InterruptedException e) {
			logger.log("d", "Interrupted updating of offline data");
			return false;
		}

		if (errors[2])
			updater.versionDate = now;

		// OFFLINE becomes OFFLINE_CARED and API becomes API_CARED after afterCare(); services in
		// any other state, such as NOT_SET or already cared, are left as they are.
		if (attributeService.state == ConnectionState.OFFLINE || attributeService.state == ConnectionState.API) {
			attributeService.provider.afterCare();
			attributeService.setState(attributeService.state == ConnectionState.OFFLINE ? ConnectionState.OFFLINE_CARED : ConnectionState.API_CARED);
		}
		if (profileService.state == ConnectionState.OFFLINE || profileService.state == ConnectionState.API) {
			profileService.provider.afterCare();
			profileService.state = profileService.state == ConnectionState.OFFLINE ? ConnectionState.OFFLINE_CARED : ConnectionState.API_CARED;
		}
		if (entryService.state == ConnectionState.OFFLINE || entryService.state == ConnectionState.API) {
			entryService.provider.afterCare();
			entryService.setState(entryService.state == ConnectionState.OFFLINE ? ConnectionState.OFFLINE_CARED : ConnectionState.API_CARED);
		}
		if (errors[0] || errors[1] || errors[3])
			return false;

		return true;
	}

	int loadAttempts = 0;

	/**
	 * run() is called directly, so the task runs on the calling thread and this returns only when
	 * it does.
	 */
	public final void loadAll() {
		this.reloadScheduler.reset();
		new DataLoadTask(this, true).run();
	}

	/**
	 * Each block locks the provider's getEntries() result, the same object UserConfig locks for
	 * attributes; states return to NOT_SET so the next refreshData fetches again, and in offline
	 * mode the emptied data is saved.
	 */
	public final void resetAll() {
		synchronized (entryService.provider.getEntries()) {
			entryService.setState(ConnectionState.NOT_SET);
			entryService.provider.entries.clear();
			entryService.provider.executionTracker.clearExecuteAlways();
			if (entryService.provider.globalConfig.offlineMode)
				entryService.provider.saveOffline();
			entryService.provider.notifyListeners();
		}
		synchronized (attributeService.provider.getEntries()) {
			attributeService.setState(ConnectionState.NOT_SET);
			attributeService.provider.attributes.clear();
			if (attributeService.provider.globalConfig.offlineMode)
				attributeService.provider.saveOffline();
			attributeService.provider.notifyListeners();
		}
		synchronized (profileService.provider.getEntries()) {
			profileService.state = ConnectionState.NOT_SET;
			profileService.provider.profiles.clear();
			if (profileService.provider.globalConfig.offlineMode)
				profileService.provider.saveOffline();
		}
	}

	/**
	 * Scheduled syncs and persistExecuteAlways() run before System.exit, which would end the JVM
	 * without them; with withExit false the caller carries on afterwards.
	 */
	public void shutdown(int exitCode, boolean withExit) {
		attributeService.provider.runScheduledSync();
		entryService.provider.runScheduledSync();
		apiClient.persistExecuteAlways();

		if (withExit)
			System.exit(exitCode);
	}

	public final void addListener(EntryListener listener, boolean withAttributes) {
		entryService.provider.addListener(listener);
		if (withAttributes)
			attributeService.provider.addListener(listener);
	}

	public abstract void onReady();

	public abstract void onStop();

	public final EntryService getEntryService() {
		return entryService;
	}

	public final AttributeService getAttributeService() {
		return attributeService;
	}

	public final RpdbConfig getConfig() {
		return config;
	}

	public final DependencyInjector getInjector() {
		return injector;
	}
}
