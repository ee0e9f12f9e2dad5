/*
 * Checks a backend API for a newer program version and downloads its installer. checkForUpdate
 * compares the reported version with the configured one, reports the outcome through the injected
 * UpdateHandler and caches a found newer version in latestVersion. downloadUpdate depends on that
 * cache: it first runs a silent check, then builds the download URL from the cached version and
 * the platform, saves the response to a temp file and passes its path to onUpdateDownloaded. init
 * must run first so the inherited request helpers log through this class's logger.
 */
package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.ProgramVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class ProgramUpdater extends ApiDataProvider implements Initializable {
    @Inject(targets = "UpdateManager")
    private Logger logger;
    @Inject
    private RpdbConfig globalConfig;
    @Inject
    private UpdateHandler updateRequest;
    @Inject
    private SystemUtils systemUtils;

    @Override
    public final void init() {
        // Inherited ApiDataProvider helpers such as executeRequest log through this field, so it
        // is pointed at the injected logger here.
        super.logger = logger;
    }

    /**
     * Saves the latest version checked with the last update call to the API
     */
    private String latestVersion = null;

    /**
     * Returns the newer version, or null when up to date, on failure, or when searching is
     * disabled and neither force flag is set; forceCheck bypasses the cache and forceNotify lets
     * ignored versions be announced.
     */
    public final String checkForUpdate(boolean notifyUpToDate, boolean notifyAvailable, boolean forceCheck,
            boolean forceNotify) {
        if (!globalConfig.searchForUpdates && !forceCheck && !forceNotify)
            return null;

        // Do we have a cached version?
        if (latestVersion != null && !forceCheck) {
            // Without either notify flag the cached value is returned as is, even if it equals the
            // running version.
            if (notifyUpToDate || notifyAvailable) {
                // Is the version same like ours?
                if (latestVersion.equals(globalConfig.version)) {
                    if (notifyUpToDate)
                        updateRequest.onUpToDate();
                    return null;
                }

                // A cached version marked as ignored is announced only when both forceNotify and
                // notifyAvailable are set.
                if (globalConfig.isIgnoredVersion(latestVersion)) {
                    if (forceNotify && notifyAvailable)
                        updateRequest.onUpdateAvailable(latestVersion);
                } else {
                    if (notifyAvailable)
                        updateRequest.onUpdateAvailable(latestVersion);
                }
            }
            return latestVersion;
        }

        try {
            checkCredentials(false);

            RpdbApi api = apiClient.createApi(RpdbApi.class);
            ProgramVersion version = executeRequest(api.getVersion(), null).body();

            // Nothing to do?
            if (version.version.equals(globalConfig.version)) {
                if (notifyUpToDate)
                    updateRequest.onUpToDate();
                return null;
            }
            // An ignored version is returned without being cached unless forceNotify is set, so
            // later calls query the API again.
            if (globalConfig.isIgnoredVersion(version.version)) {
                if (!forceNotify)
                    return version.version;

                if (version.version.equals(globalConfig.version))
                    updateRequest.onUpToDate();
                else
                    updateRequest.onUpdateAvailable(version.version);
            }

            // Cache the found version to skip more searches
            latestVersion = version.version;

            // An ignored version was announced above already
            if (notifyAvailable && !globalConfig.isIgnoredVersion(latestVersion))
                updateRequest.onUpdateAvailable(latestVersion);
            return latestVersion;
        } catch (Exception e) {
            // A missing API URL ends the check quietly; every other failure is logged as a
            // warning.
            if (e instanceof AuthException && ((AuthException) e).type.equals(AuthFailureType.NO_URL))
                return null;

            logger.log("w", "Failed to search for program update: " + e.getMessage());
            return null;
        }
    }

    public final boolean downloadUpdate() {
        // With all flags false there are no handler callbacks, a cached version is reused, and
        // nothing is fetched when searching for updates is disabled in the config.
        checkForUpdate(false, false, false, false);

        // If nothing was cached earlier, this also happens when the server reports the running or
        // an ignored version, since the check does not cache those.
        if (latestVersion == null) {
            logger.log("ee", Translations.translate("update_searchFailed"));
            return false;
        }

        try {
            String url = globalConfig.apiUrl + "download/";
            // For version 2.1 on Android this gives apiUrl + "download/RPdb_2.1.apk"; other
            // platforms fetch the fixed installer name regardless of version.
            if (systemUtils.getRunMode() == Platform.ANDROID)
                url += "RPdb_" + latestVersion + ".apk";
            else
                url += "RPdb-Installer.jar";

            final URL downloadUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) downloadUrl.openConnection();
            if (globalConfig.hasBasicAuth()) {
                con.setRequestProperty("Authorization", globalConfig.buildAuthHeader());
                con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            }

            try {
                File temp = File.createTempFile(
                        "RPdb-Installer",
                        systemUtils.getRunMode() == Platform.ANDROID ? ".apk" : ".jar");
                try (ReadableByteChannel channel = Channels.newChannel(con.getInputStream());
                        FileOutputStream downloadFile = new FileOutputStream(temp)) {
                    // With a blocking stream channel, the Long.MAX_VALUE count makes transferFrom
                    // keep copying until the response ends.
                    downloadFile.getChannel().transferFrom(channel, 0, Long.MAX_VALUE);
                }

                updateRequest.onUpdateDownloaded(temp.getAbsolutePath());
                return true;
            } catch (Exception e) {
                // Failures while reading the response or writing the temp file are logged with the
                // URL; the outer catch handles errors in building the URL or opening the
                // connection.
                logger.log("ee", e, Translations.translate("update_downloadFailed", url));
                return false;
            }
        } catch (Exception e) {
            logger.log("e", e);
            return false;
        }
    }
}
