/*
 * Maps the attribute subcommands of the console onto service calls and user-config edits. init
 * builds a ConsoleParser over this instance, which dispatches the annotated private methods, and
 * it hands the parser the injected logger, so injection has to be done first. Each command returns
 * true on success and false after a problem is reported. Lookups by name or id all go through
 * findAttribute, and listing locks the synced attribute list while streaming it. Hidden,
 * response-hidden and execution flags are kept in the user config, not on the attribute itself.
 */
package app.client;

import de.ixvirex.rpdb.headless.console.ConsoleParsable;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.AttributeExecutionResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Class implements the commands regarding attributes */
public class AttributeCommand implements MessageSink, Initializable {

  @Inject private AttributeService attributeController;
  @Inject private UserConfig userConfig;
  /**
   * Logger for the AttributeArgs target; every validation failure below is reported through it at
   * level ee before the command returns false.
   */
  @Inject(targets = "AttributeArgs") Logger logger;
  /**
   * Built in init around this instance so that its annotated methods can be invoked as commands.
   */
  ConsoleParser<AttributeCommand> parser;

  @Override
  public final void init() {
    parser = new ConsoleParser<>(this, logger);
  }

  // --- Commands

  /** List all attributes */
  @ConsoleParsable(name = "l", longName = "list")
  private boolean listAttributes(
      @ConsoleParsable(name = "-id", longName = "--ids") String strIds,
      @ConsoleParsable(name = "-n", longName = "--name") String name,
      @ConsoleParsable(name = "-ea", longName = "--executeAlways") String ea,
      @ConsoleParsable(name = "-nodb", longName = "--noDB") String nodb,
      @ConsoleParsable(name = "-er", longName = "--execResponse") String er,
      @ConsoleParsable(name = "-a", longName = "--all") Boolean all) {
    // The filter options arrive as raw text; the checks below treat a null parse result for text
    // that was actually given as invalid, while an absent option simply leaves that filter off.
    Boolean arEa = ConsoleParser.parseBoolean(ea);
    Boolean arNodb = ConsoleParser.parseBoolean(nodb);
    Boolean arEr = ConsoleParser.parseBoolean(er);
    // Check the parameters
    if (ea != null && arEa == null) {
      logger.log("ee", Translations.translate("args_type_notBoolean", ea, "--executeAlways"));
      return false;
    }
    if (nodb != null && arNodb == null) {
      logger.log("ee", Translations.translate("args_type_notBoolean", nodb, "--noDB"));
      return false;
    }
    if (er != null && arEr == null) {
      logger.log("ee", Translations.translate("args_type_notBoolean", er, "--execResponse"));
      return false;
    }
    // Parse the ids
    boolean[] hadExcp = {false};
    ArrayList<Long> ids = new ArrayList<>();
    // Ids are comma separated and every entry is tried: with 1,x,3 the ids 1 and 3 are kept and x
    // is logged. Spaces are not trimmed, so an entry like ' 3' fails to parse as well.
    if (strIds != null && !strIds.isBlank())
      Arrays.asList(strIds.split(","))
          .forEach(
              strId -> {
                try {
                  ids.add(Long.parseLong(strId));
                } catch (Exception e) {
                  hadExcp[0] = true;
                  logger.log("ee", Translations.translate("type_notNumber", strId));
                }
              });
    // The one-element array lets the lambda raise the flag, because a local captured by a lambda
    // must be effectively final; all bad entries are logged before the command fails here.
    if (hadExcp[0]) return false;
    // Fetch the attributes
    if (attributeController.syncAttributes() == null) return false;

    // Filter the attribute list
    synchronized (attributeController.syncAttributes()) {
      // The list returned by syncAttributes serves as its own lock while streaming. The options
      // combine as AND filters and any null option is skipped, so with no options every attribute
      // is printed.
      attributeController
          .syncAttributes()
          .stream()
          .filter(
              a -> {
                // An empty id list means no id filter; the name has to match exactly, case
                // included.
                if (!ids.isEmpty() && !ids.contains(a.id)) return false;
                if (name != null && !name.equals(a.name)) return false;
                if (arEa != null && arEa.booleanValue() != a.executeAlways) return false;
                if (arNodb != null && arNodb.booleanValue() != a.noDB) return false;
                if (arEr != null && arEr.booleanValue() != a.execResponse.enabled) return false;
                return true;
              })
          .forEach(
              a -> {
                // With --all the full description is printed, built with the on-delete execution
                // setting for that id from the user config; otherwise a short name;id line is
                // printed, e.g. Door;12.
                System.out.println(
                    all
                        ? a.describe(userConfig.getAttributeExecutionDelete(a.id.longValue()))
                        : a.name + ";" + a.id);
              });
    }
    return true;
  }

  /** Create an attribute */
  @ConsoleParsable(longName = "create", name = "c")
  private boolean create(
      @ConsoleParsable(longName = "--name", name = "-n", required = true) String name,
      @ConsoleParsable(longName = "--executeAlways", name = "-ea") Boolean ea,
      @ConsoleParsable(name = "-nodb", longName = "--noDB") Boolean nodb,
      @ConsoleParsable(name = "-er", longName = "--execResponse") Boolean er,
      @ConsoleParsable(name = "-t", longName = "--timeout") Integer timeout,
      @ConsoleParsable(name = "-de", longName = "--delayedExecution") Boolean de) {
    // Options that are not given stay null and are passed as null into the attribute and its
    // execution response; only the name is required by the parser.
    Attribute attribute = new Attribute();
    attribute.executeAlways = ea;
    attribute.noDB = nodb;
    attribute.execResponse = new AttributeExecutionResponse(er, de, timeout);
    attribute.name = name;
    // Success means the service handed back an attribute rather than null.
    return attributeController.createAttribute(attribute) != null;
  }

  /** Delete an attribute */
  @ConsoleParsable(longName = "delete", name = "d")
  private boolean delete(String selIdentifer) {
    // A missing attribute has already been logged by findAttribute, so this returns false without
    // printing -1, unlike the other selectors.
    Attribute attribute = findAttribute(selIdentifer);
    if (attribute == null) return false;
    return attributeController.updateAttribute(attribute) != null;
  }

  /** Hide an attribute */
  @ConsoleParsable(longName = "hide", name = "h")
  private boolean hide(String selIdentifier, Boolean isHide) {
    Attribute selAttribute = findAttribute(selIdentifier);
    if (selAttribute == null) {
      // Printing -1 on stdout gives a calling script a machine-readable failure in addition to the
      // logged message.
      System.out.println(-1);
      return false;
    }

    // The config is only touched when the state actually changes, so hiding an already hidden id
    // does nothing and still returns true. Adding goes through updateValue and removing through
    // invokeConfigMethod.
    if (isHide && !userConfig.hiddenAttributeIds.contains(selAttribute.id))
      userConfig.updateValue("addAttributeExcludeShow", selAttribute.id);
    else if (!isHide && userConfig.hiddenAttributeIds.contains(selAttribute.id))
      userConfig.invokeConfigMethod("removeAttributeExcludeShow", selAttribute.id);
    return true;
  }

  @ConsoleParsable(longName = "hideResponse", name = "hr")
  private boolean hideResponse(String selIdentifier, Boolean isHide) {
    Attribute selAttribute = findAttribute(selIdentifier);
    if (selAttribute == null) {
      System.out.println(-1);
      return false;
    }

    // Same rule as hide, applied to the list of attributes whose response is hidden.
    if (isHide && !userConfig.responseHiddenIds.contains(selAttribute.id))
      userConfig.updateValue("addAttributeResponseHidden", selAttribute.id);
    else if (!isHide && userConfig.responseHiddenIds.contains(selAttribute.id))
      userConfig.invokeConfigMethod("removeAttributeResponseHidden", selAttribute.id);
    return true;
  }

  /** Enable/disable the execution of an attribute when it start */
  @ConsoleParsable(longName = "execute", name = "e")
  private boolean execute(String selIdentifer, String isExecuted) {
    // Fetch all attributes
    if (attributeController.syncAttributes() == null) return false;
    // Find the requested attribute
    Attribute selAttribute = findAttribute(selIdentifer);
    if (selAttribute == null) {
      System.out.println(-1);
      return false;
    }

    // Only a value that parses to false removes the entry. True, unparsable text and a missing
    // value all go to updateValueOrDefault together with the raw string.
    if (ConsoleParser.parseBoolean(isExecuted) == null
        || ConsoleParser.parseBoolean(isExecuted)) {
      // Update without removing
      userConfig.updateValueOrDefault("addAttributeExecution", selAttribute.id, isExecuted);
    } else {
      // Remove the config for the attribute
      userConfig.invokeConfigMethod("removeAttributeExecution", selAttribute.id);
    }
    return true;
  }

  /** Enable/disable the execution of an attribute when it is deleted */
  @ConsoleParsable(longName = "onDelete", name = "od")
  private boolean executeDelete(String selIdentifer, String isExecuted) {
    // Fetch all attributes
    if (attributeController.syncAttributes() == null) return false;
    // Find the requested attribute
    Attribute selAttribute = findAttribute(selIdentifer);
    if (selAttribute == null) {
      System.out.println(-1);
      return false;
    }

    // Same rule as execute, applied to the execution setting used when an attribute is deleted.
    if (ConsoleParser.parseBoolean(isExecuted) == null
        || ConsoleParser.parseBoolean(isExecuted)) {
      // Update without removing
      userConfig.updateValueOrDefault("addAttributeExecutionDelete", selAttribute.id, isExecuted);
    } else {
      // Remove the config for the attribute
      userConfig.invokeConfigMethod("removeAttributeExecutionDelete", selAttribute.id);
    }
    return true;
  }

  /** Find the attribute the user gave as reference */
  private Attribute findAttribute(String identifier) {
    // The -1 is kept when the identifier is not a number, so the search then matches by name alone
    // unless an attribute has id -1; with "42", an attribute named 42 or one with id 42 matches,
    // whichever comes first.
    long id = -1L;
    try {
      id = Long.parseLong(identifier);
    } catch (Exception e) {
      // No valid id
    }

    // Find the requested attribute
    Attribute selAttribute;
    // The fetched list is locked while it is searched. A name match and an id match count equally,
    // and the first attribute in list order wins. A failed load has been reported already.
    List<Attribute> attributes = attributeController.fetchAttributes(false);
    if (attributes == null) return null;
    synchronized (attributes) {
      // Copied into a final local so the lambda can capture it.
      final long tempId = id;
      selAttribute =
          attributes
              .stream()
              .filter(filterTrgt -> filterTrgt.name.equals(identifier) || tempId == filterTrgt.id)
              .findFirst()
              .orElse(null);
    }

    // Inform the user that no attribute was found
    if (selAttribute == null) logger.log("ee", Translations.translate("attribute_notFound", identifier));
    // Null here has already been logged as not found.
    return selAttribute;
  }

  @Override
  public final void printHelp() {
    // Prints the translated help text for the attribute commands.
    System.out.println(Translations.translate("args_help_attribute"));
  }

  @Override
  public final void print(String command) {
    // Unknown input is handed to the shared printer, which shows an error together with help.
    MainCommands.printErrorWithHelp(command);
  }
}
