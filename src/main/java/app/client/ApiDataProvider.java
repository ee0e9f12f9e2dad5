/*
 * Checks configuration and credentials before API calls, runs Retrofit calls and turns failed
 * responses into typed exceptions, and batches offline saves of registered providers. Subclasses
 * call ensureAuthenticated and then executeRequest. Most 401 responses start a lock shared by all
 * instances: until 360 seconds pass or resetAuthFailures runs, checkCredentials throws the stored
 * AuthException without sending a request. Authentication and connection failures are also shown
 * to the user through the response view. registerProvider collects providers in a static list and
 * schedules one pass, 60 seconds out, that runs each provider's saveOffline on a thread pool.
 */
package app.client;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;
import de.ixvirex.rpdb.shared.api.response.ErrorResponse;
import de.ixvirex.rpdb.shared.inject.Inject;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public abstract class ApiDataProvider {

  @Inject
  protected ApiClientFactory apiClient;
  @Inject
  protected ResponseHandler responseView;
  @Inject
  protected SystemUtils systemUtils;
  @Inject
  public RpdbConfig globalConfig;
  @Inject
  UserConfig userConfig;
  /**
   * Static, so one schedule is shared by every provider; its state is read while holding the
   * providers lock.
   */
  @Inject
  private static PullScheduler scheduler;

  /**
   * Not injected here; a subclass must assign it before any request or registration logs, as
   * EntryProvider.init does.
   */
  public Logger logger;

  /**
   * Providers waiting for the next offline save, shared by all subclasses and guarded by
   * synchronizing on the list itself.
   */
  private static ArrayList<DataProvider<?>> providers = new ArrayList<>();
  /**
   * Lock state: -1 after a 401 whose body couldn't be parsed, 0 after a parsed 401; any other
   * value, 99 after a reset, means unlocked.
   */
  private static int authFailures = 99;
  /**
   * The AuthException last thrown for a 401; it is rethrown while the lock lasts and cleared by a
   * successful ensureAuthenticated.
   */
  private static AuthException lastError;
  /**
   * Time of the 401 that set the lock; the lock expires 360 seconds after it.
   */
  private static LocalDateTime lastAuthFailure = LocalDateTime.now();

  /**
   * Throws NO_URL when no API URL is set; when authentication is required, throws NO_CREDENTIALS
   * unless there is a non-empty API key or both a non-blank user name and password.
   */
  protected final void checkCredentials(boolean authenticationRequired) throws AuthException {
    if (globalConfig.apiUrl == null || globalConfig.apiUrl.isEmpty()) {
      throw new AuthException(AuthFailureType.NO_URL);
    }
    if (authenticationRequired) {
      if ((userConfig.apiKey == null || userConfig.apiKey.isEmpty())
          // Check basic auth if api key is not set
          && (userConfig.password == null || userConfig.password.isBlank() || userConfig.userName == null || userConfig.userName.isBlank())) {
        throw new AuthException(AuthFailureType.NO_CREDENTIALS);
      }
    }

    // Only the lock values -1 and 0 reach the time check; any other value accepts the credentials.
    if (authFailures != -1 && authFailures != 0) {
      return;
    }
    // Example: a 401 at second 0 blocks calls through second 360; at second 361 the lock resets
    // and this call proceeds without throwing.
    if (ChronoUnit.SECONDS.between(lastAuthFailure, LocalDateTime.now()) > 360) {
      logger.log("i", "Resetting lock for failed authentications: last check {0} minutes before", ChronoUnit.MINUTES.between(lastAuthFailure, LocalDateTime.now()));
      authFailures = 99;
    } else {
      // The stored exception comes first, so callers see the same message and type as the original
      // failure.
      if (lastError != null) {
        throw lastError;
      }
      if (authFailures == -1) {
        throw new AuthException(AuthFailureType.BASIC_AUTH);
      }
      if (authFailures == 0) {
        // A null API key blames user name and password; any other key, even an empty one, blames
        // the key.
        throw new AuthException(userConfig.apiKey == null ? AuthFailureType.USERNAME_PASSWORD : AuthFailureType.API_KEY);
      }
    }
  }

  public static AuthException getLastError() {
    return lastError;
  }

  /**
   * On failure the error is shown through handleError and then rethrown; on success the stored
   * error is dropped, while the lock counter is left as is.
   */
  protected final void ensureAuthenticated() throws AuthException {
    try {
      checkCredentials(true);
    } catch (Exception e) {
      handleError(e);
      throw e;
    }

    lastError = null;
  }

  /**
   * Lifts the lock at once instead of waiting 360 seconds; lastError stays until the next
   * successful ensureAuthenticated.
   */
  public static void resetAuthFailures() {
    authFailures = 99;
  }

  /**
   * Returns the response only for status 200 to 299. Below 500 a failure becomes a BulkException
   * (bulk type given and bulk body), an AuthException (401) or an ApiErrorException; 500 and above
   * a ServerErrorException. Each one passes through handleError first.
   */
  protected final <T> Response<T> executeRequest(Call<T> call, Class<?> bulkResponseType) throws Exception {
    Response<T> response;
    try {
      response = call.execute();
    } catch (Exception e) {
      try {
        // Outside Android, socket errors and unresolvable hosts become a ConnectionException and
        // other IOExceptions are logged; on Android every exception is rethrown unchanged.
        if (e instanceof IOException && systemUtils.getRunMode() != Platform.ANDROID) {
          if (e instanceof SocketException) {
            throw new ConnectionException();
          } else if (e instanceof UnknownHostException) {
            logger.log("d", "Unable to resolve the ip for the domain - Probably because of no internet connection");
            throw new ConnectionException();
          }
          logger.log("w", e, "Couldn't establish an connection to the server");
        }
        throw e;
      } catch (Exception connectionError) {
        // Catches both the converted and the original exception, so the user is informed before it
        // propagates.
        handleError(connectionError);
        throw connectionError;
      }
    }
    if (response.code() >= 200 && response.code() < 300) {
      // Successful calls to entry, attribute or update endpoints clear the response view's output.
      String callingMethod = call.request().url().url().getPath();
      if (callingMethod.contains("/entry") || callingMethod.contains("/attribute")
          || callingMethod.contains("/update")) {
        responseView.clearOutput();
      }
      return response;
    }
    try {
      // Replaces the configured base URL with a slash, giving a shorter location for logs and the
      // error response.
      String path = call.request().url().toString().replace(globalConfig.apiUrl, "/");

      ErrorResponse errorMessage = null;
      if (response.code() < 500) {
        String body = "";
        try {
          body = response.errorBody().string();
          // A body that parses as a bulk response is raised as BulkException, so callers can read
          // per-item results; if parsing fails, the body gets the normal error handling.
          if (bulkResponseType != null) {
            try {
              BulkResponse<?> bulkResponse = BulkResponse.fromJson(body, new BulkTypeHolder(this).getType());
              throw new BulkException(bulkResponse, bulkResponseType);
            } catch (BulkException bulkE) {

              // Rethrown here because the general catch below would otherwise swallow it.
              throw bulkE;
            } catch (Exception jsonParseException) {
              // Ignoring exceptions from wrong bulk responses - will be handled by
              // the default error handling below
              logger.log("w", "Tried to parse bulk response for type {0}, but failed", bulkResponseType.getCanonicalName());
            }
          }

          errorMessage = ErrorResponse.fromJson(body);
          errorMessage.setCode((short) response.code());
          errorMessage.setPath(path);
        } catch (BulkException bulkE) {
          // Keeps the BulkException out of the parse-failure handling below.
          throw bulkE;
        } catch (Exception e) {
          // A 401 with an unreadable body sets the lock to -1, which checkCredentials reports as
          // BASIC_AUTH.
          if (response.code() == 401) {
            authFailures = -1;
            lastAuthFailure = LocalDateTime.now();
            throw lastError = new AuthException(AuthFailureType.BASIC_AUTH);
          }
          try {
            this.logger.log("e",
                "Couldn't parse the body of the error response for location '{0}'. " + (body.isEmpty() ? "It's empty{1}" : "\nResponse is: {1}"),
                path, body.trim());
          } catch (Exception ignoredBeforeBody) {
            this.logger.log("e", "Couldn't parse the error response body for location '{0}'",
                path);
          }
          // Other unreadable bodies become a generic error with id UNKNOWN_ERROR, which also keeps
          // the 401 branch below from running.
          errorMessage = new ErrorResponse(Translations.translate("unknown_serverError"), "UNKNOWN_ERROR", path, (short) response.code());
        }
        // A parsed 401 sets the lock to 0 and keeps the server's message; the failure type is
        // API_KEY only for AUTH_TOKEN_INCORRECT, otherwise UNKNOWN.
        if (errorMessage.getCode() == 401 && !errorMessage.getId().equals("UNKNOWN_ERROR")) {
          authFailures = 0;
          lastAuthFailure = LocalDateTime.now();

          AuthFailureType failureType = AuthFailureType.UNKNOWN;
          if (errorMessage.getId().equals("AUTH_TOKEN_INCORRECT")) {
            failureType = AuthFailureType.API_KEY;
          }
          throw lastError = new AuthException(errorMessage.getMessage(), failureType);
        }
        this.logger.log("d", "Request failed:\n" + errorMessage.toString());

        throw new ApiErrorException(errorMessage);
      }
      // Status 500 or above: the body is read only for the log, and a read failure leaves it
      // empty.
      String body = "";
      try {
        body = response.errorBody().string();
      } catch (Exception ignored) {
      }
      this.logger.log("e", "An unknown error ({0}) occured while queuing the server. URL: '{1}'\nBody: '{2}'",
          response.code(), path, body);
      throw new ServerErrorException();
    } catch (Exception e) {
      // Every exception from the error handling, including the ones built above, is shown through
      // handleError before it propagates.
      handleError(e);
      throw e;
    }
  }

  /**
   * Same handling, but without bulk parsing.
   */
  protected final <T> Response<T> executeRequest(Call<T> call) throws Exception {
    return executeRequest(call, null);
  }

  /**
   * Only authentication and connection failures are shown, as info messages; other exceptions are
   * left to the caller.
   */
  private void handleError(Exception responseError) {
    if (responseError instanceof AuthException) {
      AuthException ae = (AuthException) responseError;

      responseView.showInfo(ae.getMessage());
      return;
    } else if (responseError instanceof ConnectionException) {
      ConnectionException ce = (ConnectionException) responseError;

      responseView.showInfo(ce.getMessage());
    }
  }

  /**
   * Skipped outside offline mode unless forceSync is set, and duplicates by equals are skipped
   * too. A pass is scheduled only when none is planned; later registrations join it, and it keeps
   * the forceSync value of the call that planned it.
   */
  protected final void registerProvider(DataProvider<?> instance, boolean forceSync) {
    if (!globalConfig.offlineMode && !forceSync) {
      return;
    }
    synchronized (providers) {
      if (providers.contains(instance)) {
        return;
      }

      providers.add(instance);

      if (scheduler.getState() != ScheduleState.PLANNED) {
        LocalDateTime inSeconds = LocalDateTime.now().plusSeconds(60);
        scheduler.schedule(() -> updateOfflineData(forceSync), inSeconds);
        this.logger.log("d", "Registering data provider \"{0}\" to be updated in ~{1} seconds", instance.getClass().getSimpleName(), 60);
      }
    }
  }

  protected final void registerProvider(DataProvider<?> instance) {
    registerProvider(instance, false);
  }

  /**
   * The offline-mode check runs again when the pass starts. Each provider's save is queued on the
   * pool, and the list is emptied.
   */
  private void updateOfflineData(boolean forceSync) {
    if (!globalConfig.offlineMode && !forceSync) {
      return;
    }
    // The pool follows the processor count, capped at 6: with 8 processors the pool has 6 core
    // threads, with 4 it has 4.
    int processors = Runtime.getRuntime().availableProcessors();
    if (processors < 0) {
      processors = 2;
    }
    if (processors > 6) {
      processors = 6;
    }

    final ExecutorService executor = new ThreadPoolExecutor(
        processors,
        processors * 2,
        5,
        TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>());
    synchronized (providers) {
      if (providers.isEmpty()) {
        return;
      }
      this.logger.log("d", "Updating offline data for all registered providers ({0})", providers.size());

      providers.forEach((provider) -> {
        executor.execute(() -> {
          provider.saveOffline();
        });
      });

      // Cleared while still locked, so providers registered after this go into the next batch.
      providers.clear();
    }

    // Queued saves still finish; the wait is capped at 6 seconds, and longer saves are only logged
    // and keep running.
    executor.shutdown();
    try {
      if (!executor.awaitTermination(6, TimeUnit.SECONDS)) {
        logger.log("w", "Couldn't update offline data within 6 seconds. This shouldn't take so long");
      }
    } catch (InterruptedException e) {
      this.logger.log("d", "Interrupted updating of offline data");
    }
  }

  /**
   * Cancels a planned pass and runs it at once with forceSync true; does nothing when no pass is
   * planned. The providers lock is held throughout, including up to 6 seconds of waiting, so
   * registerProvider calls block meanwhile.
   */
  public final void runScheduledSync() {
    synchronized (providers) {
      if (scheduler.getState() != ScheduleState.PLANNED) {
        return;
      }
      scheduler.cancel();
      updateOfflineData(true);
    }
  }
}
