/*
 * Prints log messages to the console with a millisecond timestamp; messages of severity 30 and
 * above go to standard error in red, the rest to standard output.
 */
package app.client;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ConsoleLogger extends Logger {

    private final String redColor = "\u001B[31m";
    private final String resetColor = "\033[0;39m";

    public ConsoleLogger(String localClassName) {
        super(localClassName);
    }

    public static boolean supportsColor() {
        return true;
    }

    @Override
    public final void log(LogLevel level, String message, boolean toConsole) {
        // When toConsole is false, nothing is written at all.
        if (toConsole) {
            String finalMessage = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")) + " " + message;
            if (level.severity >= 30) {
                System.err.println(redColor + finalMessage + resetColor);
            } else {
                System.out.println(finalMessage);
            }
        }
    }
}
