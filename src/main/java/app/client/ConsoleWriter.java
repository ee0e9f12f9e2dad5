/*
 * Writes error, success and status messages to the console, printing nothing in quiet mode and
 * dropping repeats. Errors and success messages share one last-message record with a two-second
 * window. Status info is tracked separately in lastStatus, which clearOutput resets and readInput
 * returns. showError also skips any text that equals the current status.
 */
package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class ConsoleWriter implements ResponseHandler {

    @Inject
    private RpdbConfig globalConfig;

    protected volatile String lastMessage = "", lastStatus = "";
    protected volatile LocalDateTime lastTime = LocalDateTime.now();
    protected boolean lastWasError = false;

    private final String RED = "\u001B[31m";
    private final String GREEN = "\u001B[32m";
    private final String RESET = "\033[0;39m";

    @Override
    public final void showError(String errorMessage) {
        // An error equal to the current status was already printed in red by showInfo.
        if (errorMessage.equals(lastStatus)) {
            return;
        }
        if (!shouldPrint(errorMessage, true)) {
            return;
        }
        ConsoleLogger.supportsColor();
        // The leading carriage return moves to the start of the line, so the message overwrites
        // any partial line.
        System.err.println("\r" + RED + errorMessage + RESET);
    }

    @Override
    public final void showSuccess(String msg) {
        // An empty message is neither printed nor recorded as the last one.
        if (msg == null || msg.isEmpty()) {
            return;
        }
        if (!shouldPrint(msg, false)) {
            return;
        }

        ConsoleLogger.supportsColor();
        System.out.println(GREEN + msg + RESET);
    }

    /**
     * Returns whether success and error messages should be printed to standard
     * output or suppressed
     */
    private boolean shouldPrint(String msg, boolean isError) {
        // Check common print restrictions
        if (globalConfig.quiet) {
            return false;
        }

        // Don't repeat the same message within two seconds
        synchronized (this) {
            // Whole seconds are counted and truncated, so the same text 2.9 seconds later gives 2
            // and is still suppressed.
            long diff = ChronoUnit.SECONDS.between(lastTime, LocalDateTime.now());
            if (lastMessage.equals(msg) && diff <= 2) {
                return false;
            }

            // The timestamp is refreshed only when a message is printed, so the window runs from
            // the last print.
            lastTime = LocalDateTime.now();
            lastMessage = msg;
            lastWasError = isError;
        }
        return true;
    }

    @Override
    public final void showInfo(String info) {
        if (info == null) {
            // A null status becomes the empty string, so a null info right after clearOutput
            // counts as a repeat and prints nothing.
            info = "";
        }
        if (lastStatus.equals(info)) {
            return;
        }

        // Check common print restrictions
        if (globalConfig.quiet) {
            return;
        }
        lastStatus = info;

        ConsoleLogger.supportsColor();
        System.err.println("\r" + RED + info + RESET);
    }

    @Override
    public final void clearOutput() {
        lastStatus = "";
    }

    @Override
    public final String readInput() {
        return lastStatus;
    }

}
