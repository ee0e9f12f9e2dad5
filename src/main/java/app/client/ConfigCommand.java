/*
 * Console options that change the program configuration through RpdbConfig, each mapping one
 * option onto one or two named setters. Values are set through updateValue, while --clear resets a
 * single option by invoking the same setters with null, or calls save when no option is given. The
 * parser is built in init over this instance, using the logger injected for the ConfigArgs target.
 * Commands that return a boolean pass on the config's result; the void ones give nothing back.
 */
package app.client;

import de.ixvirex.rpdb.headless.console.ConsoleParsable;
import de.ixvirex.rpdb.shared.inject.Inject;

import java.io.Console;

/** Class implements the commands regarding various configs */
public class ConfigCommand implements MessageSink, Initializable {

  @Inject(targets = "ConfigArgs") Logger logger;
  @Inject RpdbConfig config;
  ConsoleParser<ConfigCommand> parser;

  @Override
  public final void init() {
    parser = new ConsoleParser<>(this, logger);
  }

  // --- Commands

  @ConsoleParsable(longName = "--language", name = "-l")
  private boolean setLanguage(String value) {
    return config.updateValue("setForcedLanguage", value);
  }

  @ConsoleParsable(longName = "--url", name = "-u")
  private boolean setApiUrl(String url) {
    return config.updateValue("setApiUrl", url);
  }

  @ConsoleParsable(longName = "--socketUrl", name = "-su")
  private boolean setSocketUrl(String url) {
    return config.updateValue("setSocketUrl", url);
  }

  @ConsoleParsable(longName = "--basicAuthP", name = "-baP")
  private boolean setBasicAuthPrompt() {
    // System.console returns null when the program has no interactive console, for example when
    // input is piped, so the prompt cannot run.
    Console console = System.console();
    if (console == null) {
      logger.log("ee", "Cannot read from console");
      return false;
    }

    System.out.print(Translations.translate("username", true));
    String user = console.readLine();
    System.out.print(Translations.translate("password", true));
    // readPassword reads the input without echoing it; the char array is turned into a String and
    // stored together with the user name through setBasicAuth.
    setBasicAuth(user, new String(console.readPassword()));
    return true;
  }

  @ConsoleParsable(longName = "--basicAuth", name = "-ba")
  private void setBasicAuth(String user, String password) {
    // User and password are written by two separate updates, and nothing is returned to the
    // parser.
    config.updateValue("setApiBasicAuthUser", user);
    config.updateValue("setApiBasicAuthPassword", password);
  }

  @ConsoleParsable(longName = "--updateMethod", name = "-um")
  private boolean setUpdateMethod(
      String updateMethod, @ConsoleParsable(longName = "--interval", name = "-i") Integer interval) {
    boolean result = config.updateValue("setUpdateMethod", updateMethod);
    // The interval is only set when one is given, and because && short-circuits it is only tried
    // after the method update succeeded; a rejected method with -i 30 leaves the interval
    // untouched and returns false.
    if (interval != null) result = result && config.updateValue("setPullInterval", interval);
    return result;
  }

  @ConsoleParsable(longName = "--offlineMode", name = "-om")
  private void setOfflineMode(Boolean offlineMode) {
    config.updateValue("setOfflineMode", offlineMode);
  }

  @ConsoleParsable(longName = "--debug", name = "-d")
  private void setDebug(Boolean debug) {
    config.updateValue("setDebug", debug);
  }

  @ConsoleParsable(longName = "--quiet", name = "-q")
  private void setQuiet(Boolean quiet) {
    config.updateValue("setQuiet", quiet);
  }

  @ConsoleParsable(longName = "--printLevel", name = "-pl")
  private boolean setPrintLogLevel(String level) {
    return config.updateValue("setPrintLogLevel", level);
  }

  @ConsoleParsable(longName = "--paraInLogs", name = "-pil")
  private boolean showParaInLogs(Boolean show) {
    return config.updateValue("setLogParameter", show);
  }

  @ConsoleParsable(longName = "--ignoreEA", name = "-iEA")
  private void setIgnoreEA(Boolean ignoreEA) {
    config.updateValue("setIgnoreEA", ignoreEA);
  }

  @ConsoleParsable(longName = "--programUpdates", name = "-pu")
  private boolean setProgramUpdates(Boolean update) {
    return config.updateValue("setSearchForUpdates", update);
  }

  @ConsoleParsable(longName = "--clear", name = "-clear")
  private boolean clearConfig(
      @ConsoleParsable(longName = "--option", name = "-o") String option) {

    // Clear whole user config
    if (option == null) {
      // Without --option the current config is saved as it is and the command succeeds.
      config.save();
      return true;
    }

    // Option names are matched case-insensitively after trimming, so ' SocketUrl ' selects
    // socketurl.
    switch (option.toLowerCase().trim()) {
      case "language":
        config.invokeConfigMethod("setForcedLanguage", null);
        break;
      case "url":
        config.invokeConfigMethod("setApiUrl", null);
        break;
      case "socketurl":
        config.invokeConfigMethod("setSocketUrl", null);
        break;
      case "parainlogs":
        config.invokeConfigMethod("setLogParameter", null);
        break;
      // Both basic auth spellings clear the user and the password together.
      case "basicauth":
      case "basicauthp":
        config.invokeConfigMethod("setApiBasicAuthUser", null);
        config.invokeConfigMethod("setApiBasicAuthPassword", null);
        break;
      // Clearing the update method also clears the pull interval that is set along with it.
      case "updatemethod":
        config.invokeConfigMethod("setUpdateMethod", null);
        config.invokeConfigMethod("setPullInterval", null);
        break;
      case "offlinemode":
        config.invokeConfigMethod("setOfflineMode", null);
        break;
      case "debug":
        config.invokeConfigMethod("setDebug", null);
        break;
      case "quiet":
        config.invokeConfigMethod("setQuiet", null);
        break;
      case "printlevel":
        config.invokeConfigMethod("setPrintLogLevel", null);
        break;
      case "ignoreea":
        config.invokeConfigMethod("setIgnoreEA", null);
        break;
      // Clears both the update search flag and its ignore setting.
      case "programupdates":
        config.invokeConfigMethod("setSearchForUpdates", null);
        config.invokeConfigMethod("setSearchForUpdatesIgnore", null);
        break;
      default:
        // An unknown option name is logged and the command fails without changing anything.
        logger.log("ee", Translations.translate("config_clear_invalidOption", option));
        return false;
    }
    return true;
  }

  @Override
  public final void printHelp() {
    // Prints the translated help text for the config commands.
    System.out.println(Translations.translate("args_help_config"));
  }

  @Override
  public final void print(String command) {
    MainCommands.printErrorWithHelp(command);
  }
}
