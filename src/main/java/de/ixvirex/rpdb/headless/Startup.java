package de.ixvirex.rpdb.headless;

import app.client.ConsoleLogger;
import app.client.ConsoleWriter;
import app.client.DelayedTask;
import app.client.DesktopUtils;
import app.client.HeadlessApp;
import app.client.MainCommands;
import app.client.ScriptExecutor;
import app.client.UpdateNotifier;
import app.client.UpdateService;

public class Startup {

    /**
     * Starts the headless client; any exception during construction prints its message and stack
     * trace, then ends the process with exit status -1.
     */
    public static void main(String[] args) {
        try {
            // The app is assembled from these classes plus the raw command-line arguments.
            new HeadlessApp(ConsoleLogger.class, DesktopUtils.class, ConsoleWriter.class, DelayedTask.class,
                    ScriptExecutor.class, UpdateService.class, UpdateNotifier.class, MainCommands.class, args);
        } catch (Exception e) {
            System.out.println("Failed to start the app:\n" + e.getMessage());
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
