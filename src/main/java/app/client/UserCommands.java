/*
 * Handles the user subcommands login and logout on top of the injected UserService. login uses an
 * API key when one is given; otherwise it uses a name and password, prompting on the console when
 * either is missing, and builds an APIKey labelled with an alias, the OS name and the kernel
 * version. logout either calls the service's logout or, with --keepToken, only clears the stored
 * key, key id and user name and resets the app.
 */
package app.client;

import de.ixvirex.rpdb.headless.console.ConsoleParsable;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.APIKey;

import java.net.InetAddress;

public class UserCommands implements MessageSink, Initializable {

    @Inject(targets = "UserArgs")
    /**
     * Required for printing messages
     */
    Logger logger;
    @Inject
    private UserService userController;
    @Inject
    private UserConfig userConfig;
    @Inject
    private DesktopUtils utils;

    /**
     * Built in init() from this object and the injected logger; MainCommands.callUserArgs passes
     * the user subcommand's arguments to it.
     */
    ConsoleParser<UserCommands> parser;

    @Override
    public final void init() {
        parser = new ConsoleParser<>(this, logger);
    }

    @ConsoleParsable(name = "login", longName = "login")
    private boolean logIn(
            @ConsoleParsable(name = "-n", longName = "--name") String userName,
            @ConsoleParsable(name = "-p", longName = "--password") String password,
            @ConsoleParsable(name = "-key", longName = "--api-key") String tokenString,
            @ConsoleParsable(name = "-a", longName = "--alias") String keyAlias
    ) {
        // A given API key takes priority over name and password
        if (tokenString != null)
            return userController.loginWithApiKey(tokenString);

        // If either value is missing, both are read from the console, so a name given on the
        // command line is replaced too; without a console the login fails.
        if (password == null || userName == null) {
            if (System.console() == null) {
                logger.log("ee", "Cannot read from console");
                return false;
            }
            // Read user name
            System.out.print(Translations.translate("username", true, new String[0]) + ": ");
            userName = System.console().readLine();
            // Read password
            System.out.println();
            System.out.print(Translations.translate("password", true, new String[0]) + ": ");
            // readPassword does not echo what is typed.
            password = new String(System.console().readPassword());
            System.out.println();
        }
        // The default alias is the local host name; if that cannot be resolved, the alias stays
        // null.
        if (keyAlias == null) {
            try {
                keyAlias = InetAddress.getLocalHost().getHostName();
            } catch (Exception ignore) {
                logger.log("d", ignore, "Couldn't get then name of the PC");
            }
        }
        APIKey key = new APIKey(userName, keyAlias, DesktopUtils.getOsName(), utils.getKernelVersion());
        return userController.loginWithKey(password, key);
    }

    @ConsoleParsable(name = "logout", longName = "logout")
    private boolean logout(
            @ConsoleParsable(name = "-k", longName = "--keepToken") Boolean keepToken
    ) {
        // keepToken is unboxed, so it must be non-null; this path clears the key, key id and user
        // name through the config without calling userController.logout(), and fails when neither
        // a key nor a user name is stored.
        if (keepToken) {
            if (userController.userConfig.apiKey == null && userController.userConfig.userName == null) {
                userController.logger.log("ee", Translations.translate("user_notLoggedIn"));
                return false;
            }
            userController.userConfig.invokeConfigMethod("setApiKey", null);
            userController.userConfig.invokeConfigMethod("setApiKeyId", null);
            userController.userConfig.invokeConfigMethod("setUserName", null);
            // resetAll runs only when the service holds an app.
            if (userController.app != null) {
                userController.app.resetAll();
            }
            return true;
        }
        return userController.logout();
    }

    @Override
    public final void printHelp() {
        System.out.println(Translations.translate("args_help_user"));
    }

    @Override
    public final void print(String message) {
        MainCommands.printErrorWithHelp(message);
    }
}
