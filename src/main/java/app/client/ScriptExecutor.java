package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Executes the scripts configured for the attributes of entries.
 */
public class ScriptExecutor extends ApiClient {

    @Inject
    private UserConfig userConfig;

    /**
     * Called when an entry was loaded. Runs the script configured for the
     * attribute of the entry.
     */
    @Override
    public final void executeEntry(Entry entry, boolean sync, boolean executeAlways) {
        // With executeAlways the entry is passed to execute as well, and the configured script
        // below still runs if the attribute can execute.
        if (entry.attribute.executeAlways) {
            registerExecuteAlways(entry);
        }

        // Only entries whose attribute can execute start a script. It starts before the parent
        // handler marks the entry done, so a program that ends then (one-shot) still runs it.
        if (entry.attribute.hasExecutablePath()) {
            runScript(entry.attribute.executablePath, entry);
        }
        super.executeEntry(entry, sync, executeAlways);
    }

    /**
     * Starts the script without waiting for it; its output is discarded, so it never blocks on a
     * full pipe or breaks on a closed one once this program ends. Any failure is logged and never
     * thrown to the caller.
     */
    private void runScript(String script, Entry entry) {
        try {
            // Batch files go through cmd.exe /C, and each argument is quoted for cmd so that
            // characters like & or | stay literal.
            if (script.endsWith(".bat") || script.endsWith(".cmd")) {
                ArrayList<String> command = new ArrayList<>();
                command.addAll(Arrays.asList("cmd.exe", "/C", script));
                for (String value : parameterValues(entry)) {
                    command.add(quoteCmd(value));
                }
                // Date, attribute name and id are shell-quoted, joined and then cmd-quoted, so
                // they reach the script as one argument.
                command.add(quoteCmd(
                        quoteShell(entry.dateTime.format(Entry.FORMATTER)) +
                                quoteShell(entry.attribute.name) +
                                quoteShell(entry.id.toString())
                ));
                new ProcessBuilder(command.toArray(new String[command.size()])).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
            } else {
                // On Linux the whole command line is one sh -c string, so every part must be
                // shell-quoted; quoteShell adds the separating space.
                if (DesktopUtils.getOsType().equals(OsType.LINUX)) {
                    // The process is started before this returns, so a program that ends right
                    // after the execution (one-shot) still runs the script.
                    new ProcessBuilder(
                            "/bin/sh", "-c",
                            "shopt -u huponexit; " +
                                    quoteShell(script) +
                                    Arrays.asList(formatParameters(entry, true)).stream().collect(Collectors.joining("")) +
                                    quoteShell(entry.dateTime.format(Entry.FORMATTER)) +
                                    quoteShell(entry.attribute.name) +
                                    quoteShell(entry.id.toString())
                    ).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
                } else {
                    // Other systems pass each parameter, the date, name and id as its own argument
                    // without shell parsing.
                    ArrayList<String> command = new ArrayList<>();
                    command.add(script);
                    command.addAll(Arrays.asList(parameterValues(entry)));
                    command.addAll(Arrays.asList(
                            entry.dateTime.format(Entry.FORMATTER),
                            entry.attribute.name,
                            entry.id.toString()
                    ));
                    new ProcessBuilder(command.toArray(new String[command.size()])).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
                }
            }
        } catch (Exception e) {
            logger.log("e", e, "[EXEC] Couldn't execute the script '{0}'", entry.attribute.executablePath);
        }
    }

    /**
     * Runs the script and returns its combined output and exit code, or null if it cannot run,
     * responses are hidden, exit code 124 is returned, or it fails.
     */
    @Override
    public final SocketExecutionResponse executeAndRespond(Entry entry) {
        if (!entry.attribute.hasExecutablePath()) {
            return null;
        }

        String script = entry.attribute.executablePath;

        // With hideResponse the script is only started, and the call to the parent handler below
        // is skipped.
        if (entry.attribute.hideResponse) {
            logger.log("d", "Returning a response is diabled in config");
            runScript(script, entry);
            return null;
        }

        super.executeAndRespond(entry);

        try {
            ProcessBuilder processBuilder;
            if (script.endsWith(".bat") || script.endsWith(".cmd")) {
                ArrayList<String> command = new ArrayList<>();
                command.addAll(Arrays.asList("cmd.exe", "/C", script));
                for (String value : parameterValues(entry)) {
                    command.add(quoteCmd(value));
                }
                command.add(quoteCmd(
                        quoteShell(entry.dateTime.format(Entry.FORMATTER)) +
                                quoteShell(entry.attribute.name) +
                                quoteShell(entry.id.toString())
                ));
                processBuilder = new ProcessBuilder(command.toArray(new String[command.size()]));
            } else {
                // Without a shell each value is its own argument, so date, name and id are passed
                // unquoted here.
                ArrayList<String> command = new ArrayList<>();
                command.add(script);
                command.addAll(Arrays.asList(formatParameters(entry, false)));
                command.add(entry.dateTime.format(Entry.FORMATTER));
                command.add(entry.attribute.name);
                command.add(entry.id.toString());
                processBuilder = new ProcessBuilder(command.toArray(new String[command.size()]));
            }
            // Stderr is merged into stdout, and both go to a file, so a script that keeps its output
            // open cannot hold up the one-minute wait below.
            processBuilder.redirectErrorStream(true);
            File output = File.createTempFile("rpdb-response", ".txt");
            processBuilder.redirectOutput(output);
            Process p = processBuilder.start();
            try {
                // Wait up to one minute for the process to finish
                p.waitFor(1, TimeUnit.MINUTES);
                // If the process is still running after the wait, exitValue throws and the exception
                // is logged below.
                if (p.exitValue() == 124) {
                    logger.log("d", "Return code is 124. Not returning a response");
                    return null;
                }

                // Read process response
                StringBuilder returnableResponse = new StringBuilder(80);
                try (BufferedReader stdInput = new BufferedReader(new FileReader(output))) {
                    String s;
                    while ((s = stdInput.readLine()) != null) {
                        returnableResponse.append(s).append("\n");
                    }
                }

                return new SocketExecutionResponse(entry.id, returnableResponse.toString(), p.exitValue());
            } finally {
                // A process still running after the wait is stopped together with the processes it started
                if (p.isAlive()) {
                    p.descendants().forEach(ProcessHandle::destroy);
                    p.destroy();
                }
                output.delete();
            }
        } catch (Exception e) {
            logger.log("e", e, "[EXEC] Couldn't execute the script '{0}'", entry.attribute.executablePath);
        }

        return null;
    }

    /**
     * Raw parameter values in order, with a null value turned into an empty argument so positions
     * are kept.
     */
    private static String[] parameterValues(Entry entry) {
        if (entry.parameters == null) {
            return new String[]{};
        }
        return entry.parameters.stream()
                .map(p -> {
                    String val = p.resolveValue(entry.attribute);
                    return val == null ? "" : val;
                })
                .toArray(String[]::new);
    }

    /**
     * With string set, values are shell-quoted for one command line and a null becomes '' so
     * positions are kept; otherwise newlines become a literal \n.
     */
    private String[] formatParameters(Entry entry, boolean string) {
        if (entry.parameters == null) {
            return new String[]{};
        }
        return entry.parameters.stream()
                .map(p -> {
                    String val = p.resolveValue(entry.attribute);
                    if (val == null) {
                        return string ? "'' " : "";
                    }
                    if (string) {
                        return quoteShell(val);
                    }
                    return val.replace("\n", "\\n");
                })
                .toArray(String[]::new);
    }

    @Override
    public final String describeEntry(Entry entry) {
        return ". Starting '" + entry.attribute.executablePath + "'";
    }

    /**
     * Returns whether the entry can be executed with the current configuration.
     * Otherwise it is removed from the list / UI.
     */
    @Override
    public final boolean isDue(Entry entry) {
        // Entries that cannot execute are logged here as removed and false is returned.
        if (entry.attribute.hasExecutablePath()) {
            return true;
        }

        logger.log("d", "[EXEC] Removing '{0}'{1} (#{2}) from List / UI",
                entry.attribute.name, entry.parameters != null && globalConfig.logParameter ? " with the paramters [" + entry.parameters.stream().map(e -> e.formatForLog(globalConfig.logParameter, "")).collect(Collectors.joining("")) + "]" : "", entry.id);
        return false;
    }

    @Override
    public final boolean canExecute(Entry entry) {
        // Executable means runnable and not excluded by excludeToExecute.
        return entry.attribute.hasExecutablePath() && !entry.attribute.excludeToExecute;
    }

    /**
     * Quotes an argument for the command line of cmd.exe so that its special
     * characters are taken literally
     */
    private static String quoteCmd(String s) {
        // A value is left as is only if it is non-empty and has no whitespace or cmd special
        // character; an empty string becomes "".
        if (!s.isEmpty() && s.chars().noneMatch(c -> Character.isWhitespace(c) || "\"&|<>^()%!,;=".indexOf(c) >= 0)) {
            return s;
        }
        // Inside quotes cmd reads a doubled quote as a literal quote, so a"b becomes "a""b".
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * Single quotes make the shell take the value literally; an embedded ' becomes '"'"'. Null
     * becomes a single space.
     */
    private static String quoteShell(String s) {
        if (s == null) {
            return " ";
        }

        // The trailing space separates this value from the next one when parts are concatenated.
        return "'" + s.replace("'", "'\"'\"'").replace("\n", "\\n") + "' ";
    }

    @Override
    public final void onEntryExecuted(Entry e) {
        // A delete hook is optional; without one nothing runs.
        String delete = userConfig.getAttributeExecutionDelete(e.attribute.id);
        if (delete != null) {
            logger.log("i",
                    "[EXEC] Execute delete hook for '{0}'{1} [#{2,number,#}]. Starting {3}",
                    e.attribute.name, e.parameters != null && globalConfig.logParameter ? " with the parameter [" + e.parameters.stream().map(a -> a.formatForLog(globalConfig.logParameter, "").trim()).collect(Collectors.joining(",")) + "]" : "",
                    e.id, delete);
            // The delete hook runs through the same path as normal scripts, with the same
            // arguments from the entry.
            runScript(delete, e);
        }
    }

}
