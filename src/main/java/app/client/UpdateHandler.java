package app.client;

/**
 * Receives the results of the {@link ProgramUpdater} to update its UIs
 *
 **/
public interface UpdateHandler {
    /**
     * Called when a new version of RPdb is available to upgrade to
     *
     * @param version the new version to upgrade to
     */
    public void onUpdateAvailable(String version);

    /**
     * Called when the downloader downloaded a new version and saved it to the
     * given path
     *
     * @param path the file where the update installer is saved to
     */
    public void onUpdateDownloaded(String path);

    /**
     * Called when no update is available
     */
    public void onUpToDate();
}
