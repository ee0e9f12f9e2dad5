/*
 * Top-level command-line handler: parse() runs the annotated global options and hands the entry,
 * attribute, config and user subcommands to the parsers of the injected command objects. runMode
 * records how the program continues: -1 until something is chosen, 0 once a subcommand, version,
 * help or update has run, 1 for headless and 2 for one-shot. setDefaultMode only moves -1 to 0,
 * and the headless setters leave 2 in place. The static logger and printErrorWithHelp are shared
 * with the other command classes for error output, and init() must run after injection to build
 * the parser.
 */
package app.client;

import de.ixvirex.rpdb.headless.console.ConsoleParsable;
import de.ixvirex.rpdb.shared.inject.Inject;

public class MainCommands implements MessageSink, Initializable {

    public int runMode = -1;
    private boolean headless;
    /**
     * Timeout given with --oneShot.
     */
    public Integer oneShotValue;

    /**
     * Static so that the static printErrorWithHelp can use it.
     */
    @Inject(targets = "MainArgs")
    protected static Logger logger;
    @Inject
    protected RpdbConfig globalConfig;
    @Inject
    protected AttributeCommand attribute;
    @Inject
    protected EntryCommands entry;
    @Inject
    protected UserCommands user;
    @Inject
    protected ConfigCommand config;
    @Inject
    protected UpdateService2 update;
    @Inject
    protected ProgramUpdater programUpdate;

    ConsoleParser<MainCommands> parser;

    @Override
    public final void init() {
        parser = new ConsoleParser<>(this, logger);
    }

    /**
     * Parses the given args
     */
    public final void parse(String[] args) {
        // On failure, a run already in mode 0 exits with -1; in any other mode the program
        // switches to headless mode 1.
        if (!parser.parse(args)) {
            logger.log("d", "Failed to parse the command line");
            if (runMode == 0) {
                logger.log("d", "Leaving Program because of failed parsing of the command line, and headless is disabled");
                System.exit(-1);
            }
            runMode = 1;
        }
    }

    /**
     * Unlike setHeadlessMode, this also sets the headless flag.
     */
    @ConsoleParsable(name = "-h", longName = "--headless")
    public void setHeadless() {
        // Keep the one-shot mode if it was already chosen
        if (runMode != 2)
            runMode = 1;
        headless = true;
    }

    public final void setHeadlessMode() {
        // Keep the one-shot mode if it was already chosen
        if (runMode != 2)
            runMode = 1;
    }

    @ConsoleParsable(name = "-os", longName = "--oneShot")
    public void setOneShot(Integer timeout) {
        oneShotValue = timeout;
        runMode = 2;
    }

    @ConsoleParsable(name = "-v", longName = "--version")
    private void printVersion() {
        System.out.println(globalConfig.version + " (" + globalConfig.versionDate + ")");
        // Printing the version counts as a run, so the mode becomes 0 unless it was already set.
        setDefaultMode();
    }

    @ConsoleParsable(name = "-q", longName = "--quiet")
    private void setQuiet() {
        globalConfig.setQuiet(true);
    }

    @ConsoleParsable(name = "-d", longName = "--debug")
    private void setDebug() {
        globalConfig.setDebug(true);
        // Debug also raises the printed log level to DEBUG.
        globalConfig.setPrintLogLevel("DEBUG");
    }

    @ConsoleParsable(name = "-pl", longName = "--printLogLevel")
    private boolean setPrintLogLevel(String level) {
        return globalConfig.setPrintLogLevel(level);
    }

    @ConsoleParsable(name = "-mp", longName = "--multiProcess")
    private void setMultiProcess() {
        globalConfig.multiProcess = true;
    }

    /*
     * =========================
     * Subcommands
     * =========================
     */

    @ConsoleParsable(name = "e", longName = "entry")
    private boolean callEntryArgs(String[] args) {
        // A subcommand with no arguments is reported as an error.
        if (args.length == 0) {
            printNotEnoughParameters(Translations.translate("args_atLeastRequired_Si", new String[]{"entry", "1"}));
            return false;
        }
        // Set before the sub-parse, so if the top-level parse then fails, parse() exits instead of
        // switching to headless.
        setDefaultMode();
        if (!entry.parser.parse(args)) {
            entry.logger.log("d", "Failed to parse the command line for entry");
            return false;
        }
        return true;
    }

    @ConsoleParsable(name = "a", longName = "attribute")
    private boolean callAttributeArgs(String[] args) {
        if (args.length == 0) {
            printNotEnoughParameters(Translations.translate("args_atLeastRequired_Si", new String[]{"attribute", "1"}));
            return false;
        }
        setDefaultMode();
        if (!this.attribute.parser.parse(args)) {
            this.attribute.logger.log("d", "Failed to parse the command line for attribute");
            return false;
        }
        return true;
    }

    @ConsoleParsable(name = "c", longName = "config")
    private boolean callConfigArgs(String[] args) {
        if (args.length == 0) {
            printNotEnoughParameters(Translations.translate("args_atLeastRequired_Si", new String[]{"config", "1"}));
            return false;
        }
        setDefaultMode();
        if (!config.parser.parse(args)) {
            // Config failures also print -1 on stdout, unlike the other subcommands.
            System.out.println("-1");
            config.logger.log("d", "Failed to parse the command line for config");
            return false;
        }
        return true;
    }

    @ConsoleParsable(name = "u", longName = "user")
    private boolean callUserArgs(String[] args) {
        if (args.length == 0) {
            printNotEnoughParameters(Translations.translate("args_atLeastRequired_Si", new String[]{"user", "1"}));
            return false;
        }
        setDefaultMode();
        if (!user.parser.parse(args)) {
            user.logger.log("d", "Failed to parse the command line for user");
            return false;
        }
        return true;
    }

    @ConsoleParsable(name = "update", longName = "--update")
    private void updateData() {
        setDefaultMode();
        update.pullUpdate();
    }

    @ConsoleParsable(name = "program-update", longName = "program-update")
    private void programUpdate(
            @ConsoleParsable(name = "-i", longName = "--ignore") Boolean onlyIgnore,
            @ConsoleParsable(name = "-e", longName = "--execute") Boolean onlyExecute
    ) {
        setDefaultMode();
        // onlyIgnore and onlyExecute are unboxed, so both must be non-null; with --ignore the
        // version found is stored in the config under setSearchForUpdatesIgnore, and a failed
        // search is logged.
        if (onlyIgnore) {
            String newVersion;
            if ((newVersion = programUpdate.checkForUpdate(false, false, false, false)) == null) {
                logger.log("ee", Translations.translate("update_searchFailed"));
                return;
            }
            globalConfig.updateValue("setSearchForUpdatesIgnore", newVersion);
        } else {
            // Search for a new version
            if (programUpdate.checkForUpdate(!onlyExecute, !onlyExecute, true, true) == null)
                return;
            // The first two flags passed to checkForUpdate are the opposite of --execute; only
            // with --execute does a found update get downloaded.
            if (onlyExecute) {
                programUpdate.downloadUpdate();
            }
        }
    }

    @ConsoleParsable(name = "-u", longName = "--url")
    private boolean setApiUrl(String url) {
        return globalConfig.setApiUrl(url);
    }

    @ConsoleParsable(name = "-su", longName = "--socketUrl")
    private boolean setSocketUrl(String url) {
        return globalConfig.setSocketUrl(url);
    }

    @Override
    public final void printHelp() {
        setDefaultMode();
        // The first two placeholders stay empty; the third gets the extra help text only when the
        // config allows the URL to be changed.
        System.out.println(Translations.translate("args_help_main", new String[]{"", "", globalConfig.urlChangable ? Translations.translate("args_help_extra_main") : ""}));
    }

    @Override
    public final void print(String message) {
        printErrorWithHelp(message);
    }

    /**
     * Logs the message and then prints the help hint on stdout; EntryCommands and UserCommands
     * send their parser messages here too.
     */
    public static void printErrorWithHelp(String message) {
        logger.log("ee", message);
        System.out.println("\n" + Translations.translate("args_getHelp"));
    }

    private static void printNotEnoughParameters(String message) {
        ParameterError error = ParameterError.NOT_ENOUGH_PARAMETERS;
        printErrorWithHelp(message);
    }

    /**
     * Only the initial -1 is replaced, so a headless or one-shot choice made earlier is kept.
     */
    private void setDefaultMode() {
        if (runMode == -1)
            runMode = 0;
    }
}
