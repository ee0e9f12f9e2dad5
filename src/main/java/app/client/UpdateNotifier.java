/*
 * Reacts to update-check results by printing banners and, once an installer is downloaded,
 * launching it as a separate java process. The command carries the run mode, the basic auth
 * credentials and installation flags read from the config and DesktopUtils. On a headless Linux
 * run the app shuts down first, waits for the installer and then exits. Elsewhere the installer is
 * started in the background after a short pause.
 */
package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class UpdateNotifier implements UpdateHandler{

	@Inject
	protected RpdbConfig config;

	@Inject
	protected DesktopUtils desktopUtils;
	
	@Inject
	protected SystemUtils systemUtils;

	
	@Inject(targets = "HeadlessUpdateRequest")
	protected Logger logger;
	
	@Inject
	protected HeadlessApp app;

	@Override
	public final void onUpdateAvailable(String newVersionDate) {
		System.out.println("\n____________________  Update  _____________________ \n" + Translations.translate("update_banner", new String[]{config.programNameLong, newVersionDate, config.version, config.versionDate}) + "________________________________________________\n");
	}

	@Override
	public final void onUpdateDownloaded(String path) {
		try {
			// Start installer
			List<String> command = new ArrayList<>();
			command.add("java");
			command.add("-jar");
			command.add(path);

			String version = systemUtils.getRunMode() == Platform.GUI ? "gui" : "headless";
			command.add("--version");
			command.add(version);

			// Add basic auth if set
			if (config.hasBasicAuth()) {
				command.add("--auth");
				command.add(new String(config.basicAuthUser));
				command.add(new String(config.basicAuthPassword));
			}

			// Add portable directory
			if (desktopUtils.isPortable() != null && desktopUtils.isPortable()) {
				logger.log("d", "Detected portable installation");
				command.add("--portable");
				command.add(desktopUtils.getInstallRoot());
			}
			// userInstall stays null on this instance until its getConfigDir has resolved the
			// path, and in that case --user is not added.
			if (desktopUtils.userInstall != null && desktopUtils.userInstall) {
				logger.log("d", "Detected user installation");
				command.add("--user");
			}
			if (systemUtils.getRunMode() == Platform.HEADLESS && DesktopUtils.getOsType() == OsType.LINUX) {
				// Shut down the application before running the installer
				command.add("--dontKillRunningInstance");
				// Shutdown happens before the installer starts. waitFor then keeps this process
				// alive, with inherited I/O, until the installer ends, and the process exits with
				// status 0.
				app.shutdown(0, false);
				try {
					new ProcessBuilder().inheritIO().command(command).start().waitFor();
					System.exit(0);
				} catch (Exception e) {
					logger.log("e", e, "Failed to start installer");
				}
			} else {
				System.out.println(Translations.translate("update_start_openNewWindow"));

				try {
					// The 2.5-second pause leaves the notice on screen before the installer
					// starts; any exception just ends the wait early.
					Thread.sleep(2500);
				} catch (Exception e) {
				}

				if (DesktopUtils.getOsType() == OsType.WINDOWS) {
					// Inserting cmd.exe and /C at indexes 0 and 1 runs the whole java command line
					// through cmd.
					command.add(0, "cmd.exe");
					command.add(1, "/C");
					new ProcessBuilder(command.toArray(new String[command.size()])).start();
				} else if (DesktopUtils.getOsType() == OsType.LINUX) {
					// Each value is passed as its own argument, unchanged and without a shell.
					new ProcessBuilder(command).start();
				} else {
					logger.log("e", "Operating system not supported for automatic updates");
				}
				return;
			}
		} catch (Exception e) {
			logger.log("e", e, "Failed to start installer");
			System.out.println(Translations.translate("update_failed"));
		}
	}

	@Override
	public final void onUpToDate() {
		System.out.println(Translations.translate("update_noUpdate", new String[]{config.version, config.versionDate}));
	}
	
}
