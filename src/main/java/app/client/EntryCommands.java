/*
 * Handles the entry subcommands list, create, delete and update, whose options are declared with
 * ConsoleParsable annotations on the method parameters. list and delete share buildFilter, which
 * turns attribute names or ids and comma-separated entry ids into an EntryFilter. With no date
 * option, list then matches the provider's cached entries in memory; with any date option it asks
 * the provider to run the filter as a query. create and update first check that at most one of
 * date, offset and date pattern is given, resolve the attribute through the attribute service, and
 * then hand the Entry objects they build to the entry service. init() must run after injection so
 * the parser gets the logger.
 */
package app.client;

import de.ixvirex.rpdb.headless.console.ConsoleParsable;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.AttributeParameter;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryFilter;
import de.ixvirex.rpdb.shared.models.EntryParameter;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class EntryCommands implements MessageSink, Initializable {

    @Inject(targets = "EntryArgs")
    /**
     * Required for printing messages
     */
    Logger logger;
    @Inject
    HeadlessApp app;

    /**
     * Built in init() from this object and the injected logger; MainCommands.callEntryArgs passes
     * the arguments after the entry subcommand to it.
     */
    ConsoleParser<EntryCommands> parser;

    @Override
    public final void init() {
        parser = new ConsoleParser<>(this, logger);
    }

    /**
     * Prints matching entries one per line, or only their number with --count, and returns false
     * when the filter cannot be built, the data refresh fails or the query throws. count,
     * oldDates, pretty, all and noLines are unboxed here, so they must arrive non-null.
     */
    @ConsoleParsable(name = "l", longName = "list")
    public boolean list(
            @ConsoleParsable(name = "-i", longName = "--ids") String ids,
            @ConsoleParsable(name = "-a", longName = "--attribute") String attribute,
            @ConsoleParsable(name = "-p", longName = "--parameter") String[] parameters,
            @ConsoleParsable(name = "-dp", longName = "--datePattern") String datePattern,
            @ConsoleParsable(name = "-od", longName = "--oldDates") Boolean oldDates,
            @ConsoleParsable(name = "-ea", longName = "--earlierThan") String earlierThan,
            @ConsoleParsable(name = "-lt", longName = "--laterThan") String laterThan,
            @ConsoleParsable(name = "-m", longName = "--max") Integer max,
            @ConsoleParsable(name = "-c", longName = "--count") Boolean count,
            @ConsoleParsable(name = "-pr", longName = "--pretty") Boolean pretty,
            @ConsoleParsable(name = "-all", longName = "--all") Boolean all,
            @ConsoleParsable(name = "-nl", longName = "--noLines") Boolean noLines
    ) {
        EntryFilter filter;
        if ((filter = buildFilter(ids, attribute, parameters, datePattern, oldDates, earlierThan, laterThan, max)) == null)
            return false;
        // With no date option the match runs locally on the refreshed entry cache; any of
        // datePattern, oldDates, earlierThan or laterThan sends the whole filter to
        // provider.queryEntries instead.
        if (datePattern == null && !oldDates && earlierThan == null && laterThan == null) {
            // A failed refresh aborts; in count mode -1 on stderr lets a caller that reads the
            // count tell a failure from zero matches.
            if (!app.refreshData(false)) {
                if (count)
                    System.err.println("-1");
                return false;
            }
            // Lock the provider's entry list so it cannot change while the stream walks it.
            // The count covers the entries that pass the id, attribute and parameter filters.
            synchronized (app.getEntryService().provider.getEntries()) {
                List<Entry> found = app.getEntryService().provider.getEntries().stream().filter((entry) -> {
                    // A null id list or attribute list in the filter skips that check.
                    if (filter.entryIds != null && !filter.entryIds.contains(entry.id))
                        return false;
                    if (filter.filterAttributes != null && !filter.filterAttributes.contains(entry.attribute))
                        return false;
                    // Without --parameter, every entry that passed the id and attribute checks
                    // matches.
                    if (parameters == null || parameters.length == 0)
                        return true;
                    // A one-element array serves as a counter the lambda can change; allMatch
                    // walks entry.parameters in order, so pos is the index of the given parameter
                    // being compared.
                    final int[] i = {0};
                    // Is in or the equal or the entry has no parameter and the given parameter is just blank or null
                    return entry.parameters.stream().allMatch((param) -> {
                        final int pos = i[0]++;
                        // Entry parameters beyond the given ones always match. Example: given
                        // ["5", PARAMETER_ANY] and an entry with the values 5, x and y, position 0
                        // matches by value, position 1 matches by PARAMETER_ANY, and at position 2
                        // i[0] is 3 > 2, so the entry matches.
                        if (i[0] > parameters.length)
                            return true;
                        if (parameters[pos].equals(EntryFilter.PARAMETER_ANY))
                            return true;
                        // A direct hit is an equal value, or a preset name that is equal ignoring
                        // case.
                        if ((param.getValue() != null && param.getValue().equals(parameters[pos])) ||
                                (param.preset != null && param.preset.equalsIgnoreCase(parameters[pos])))
                            return true;
                        // An entry parameter with neither value nor preset matches a given
                        // parameter that is null or blank.
                        if (param.getValue() == null && param.preset == null && (parameters[pos] == null || parameters[pos].isBlank()))
                            return true;
                        // Check if a preset is set and if it has a value.
                        return (entry.attribute != null && param.preset != null && entry.attribute.getParameters().size() > pos &&
                                ((AttributeParameter) entry.attribute.getParameters().get(pos)).presets.stream().filter(pre -> param.preset.equalsIgnoreCase(pre.name) && pre.value != null && pre.value.equals(parameters[pos])).findFirst().orElse(null) != null);
                    });
                }).limit(filter.maxToReturn).collect(Collectors.toList());
                if (count)
                    System.out.println(found.size());
                else
                    found.forEach((entry) ->
                        System.out.println(pretty || all ? "\n" + entry.describe(noLines) : entry.toDelimitedString(noLines)));
            }
        } else {
            // In count mode the filter's fields map gets only fields[0]=id, since only the number
            // of results is printed.
            if (count) {
                HashMap<String, String> map = new HashMap<>();
                map.put("fields[0]", "id");
                filter.fields = map;
            }
            try {
                List<Entry> resultList = app.getEntryService().provider.queryEntries(filter);
                if (count) {
                    // This is the full result size; --max limits only the entries printed in the
                    // else branch.
                    System.out.println(resultList.size());
                } else {
                    resultList.stream().limit(filter.maxToReturn).forEach((entry) ->
                            System.out.println(pretty || all ? "\n" + entry.describe(noLines) : entry.toDelimitedString(noLines)));
                }
            } catch (Exception e) {
                // In count mode, "-1" on stderr signals failure; either way the command fails.
                if (count)
                    System.err.println("-1");
                else {
                    logger.log("d", e);
                    logger.log("ee", e.getMessage());
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Creates one entry from the options, or runs it as an execution when --timeout is given or
     * the attribute has execResponse enabled, and prints the response returned. --attribute is
     * required and may be a name or a numeric id.
     */
    @ConsoleParsable(name = "c", longName = "create")
    private boolean create(
            @ConsoleParsable(name = "-d", longName = "--date") String date,
            @ConsoleParsable(name = "-o", longName = "--offset") String offset,
            @ConsoleParsable(name = "-fl", longName = "--fullMinutes") Boolean fullMinutes,
            @ConsoleParsable(name = "-dp", longName = "--datePattern") String datePattern,
            @ConsoleParsable(name = "-kd", longName = "--keepDate") Boolean keepDate,
            @ConsoleParsable(name = "-a", longName = "--attribute", required = true) String attributeName,
            @ConsoleParsable(name = "-p", longName = "--parameter") String[] parameters,
            @ConsoleParsable(name = "-t", longName = "--timeout") Integer timeout
    ) {
        // date, datePattern and offset exclude each other: --date with either of the others fails
        // through the first clause, --datePattern with --offset through the second, and any single
        // one passes.
        if (date != null && (datePattern != null || offset != null) || (datePattern != null && offset != null)) {
            logger.log("ee", Translations.translate("args_entry_oneMethod"));
            return false;
        }
        // fullMinutes is unboxed, so it must be non-null; it is accepted only together with
        // --offset, and keepDate below only together with --datePattern.
        if (offset == null && fullMinutes) {
            logger.log("ee", Translations.translate("args_onlyWith", new String[]{"--fullMinutes", "--offset"}));
            return false;
        }
        if (datePattern == null && keepDate) {
            logger.log("ee", Translations.translate("args_onlyWith", new String[]{"--keepDate", "--datePattern"}));
            return false;
        }

        Attribute attribute;
        // In the API_CARED or OFFLINE_CARED state the provider's attribute list is searched
        // directly, first by name and then by the name parsed as an id; a name that is not numeric
        // only logs a d message before the not-found error.
        if (app.getAttributeService().state == ConnectionState.API_CARED || app.getAttributeService().state == ConnectionState.OFFLINE_CARED) {
            if ((attribute = app.getAttributeService().provider.getAttributeByName(attributeName)) == null) {
                try {
                    Long id = Long.parseLong(attributeName);
                    attribute = app.getAttributeService().provider.getAttribute(id);
                } catch (Exception ignored) {
                    logger.log("d", "Couldn't parse {0} to a long", attributeName);
                }
            }
            if (attribute == null) {
                logger.log("ee", Translations.translate("attribute_notFound", new String[]{attributeName}));
                return false;
            }
        } else {
            // In any other state a numeric argument becomes a stub Attribute that carries only the
            // id, with no lookup.
            try {
                Long id = Long.parseLong(attributeName);
                attribute = new Attribute();
                attribute.id = id;
                if (timeout != null)
                    // The full attribute is needed to wait for the execution response
                    throw new Exception("Need to load attribute for type 'exec_response'");
            } catch (Exception ignored) {
                // try to load the attributes from api which will be needed for the request...
                app.getAttributeService().fetchAttributes(false);
                // afterCare runs on the provider right after fetchAttributes and before the
                // lookups that use the fetched list.
                app.getAttributeService().provider.afterCare();
                // Falls back to a name lookup after reloading, then to the id; an unknown one is reported
                if ((attribute = app.getAttributeService().provider.getAttributeByName(attributeName)) == null) {
                    try {
                        attribute = app.getAttributeService().provider.getAttribute(Long.parseLong(attributeName));
                    } catch (Exception e) {
                        logger.log("d", "Couldn't parse {0} to a long", attributeName);
                    }
                }
                if (attribute == null) {
                    logger.log("ee", Translations.translate("attribute_notFound", new String[]{attributeName}));
                    return false;
                }
            }
        }

        LocalDateTime dateObj = null;
        if (date != null) {
            try {
                // The date text must match Entry.FORMATTER; on a parse failure the raw text is
                // reported.
                dateObj = LocalDateTime.parse(date, Entry.FORMATTER);
            } catch (Exception e) {
                logger.log("ee", Translations.translate("entry_invalidDateTime", new String[]{date}));
                return false;
            }
        }
        Entry entry = new Entry();
        entry.attribute = attribute;
        // Each --parameter string becomes an EntryParameter in the given order; without any,
        // parameters stays null.
        entry.parameters = parameters == null ? null : Arrays.stream(parameters).map(EntryParameter::new).collect(Collectors.toList());
        entry.setDateTime(dateObj);
        entry.offset = offset;
        entry.fullMinutes = fullMinutes;
        entry.datePattern = datePattern;
        entry.keepDate = keepDate;
        // A timeout alone forces the execution path even when execResponse is disabled;
        // executeEntry returning null counts as failure.
        if (timeout != null || entry.attribute.execResponse.enabled) {
            SocketExecutionResponse response;
            if ((response = app.getEntryService().executeEntry(entry, timeout)) == null)
                return false;
            // Output is formatted unless the config asks for plain output.
            System.out.println(response.format(!app.getConfig().plainOutput));
        } else {
            Entry e;
            // createEntry returning null is failure; a created entry may still carry an execution
            // response, which is then printed.
            if ((e = app.getEntryService().createEntry(entry)) == null)
                return false;
            if (e.socketExecutionResponse != null)
                System.out.println(e.socketExecutionResponse.format(!app.getConfig().plainOutput));
        }
        return true;
    }

    /**
     * Deletes the entries that match the same filter options as list.
     */
    @ConsoleParsable(name = "d", longName = "delete")
    public boolean delete(
            @ConsoleParsable(name = "-ids", longName = "--ids") String ids,
            @ConsoleParsable(name = "-a", longName = "--attribute") String attribute,
            @ConsoleParsable(name = "-p", longName = "--parameter") String[] parameters,
            @ConsoleParsable(name = "-dp", longName = "--datePattern") String datePattern,
            @ConsoleParsable(name = "-od", longName = "--oldDates") Boolean oldDates,
            @ConsoleParsable(name = "-ea", longName = "--earlierThan") String earlierThan,
            @ConsoleParsable(name = "-lt", longName = "--laterThan") String laterThan,
            @ConsoleParsable(name = "-m", longName = "--max") Integer max
    ) {
        EntryFilter filter;
        if ((filter = buildFilter(ids, attribute, parameters, datePattern, oldDates, earlierThan, laterThan, max)) == null)
            return false;
        // A filter whose hasFilter() is false is refused, so a delete needs at least one
        // criterion.
        if (!filter.hasFilter()) {
            logger.log("ee", Translations.translate("entry_delete_noFilter"));
            return false;
        }
        // The outcome of deleteEntries is not checked; true is returned once it has been called.
        app.getEntryService().deleteEntries(filter);
        return true;
    }

    /**
     * Updates the entries whose ids come in the first, unflagged argument, and gives each of them
     * the same attribute, parameters and date settings.
     */
    @ConsoleParsable(name = "u", longName = "update")
    public boolean update(
            String ids,
            @ConsoleParsable(name = "-d", longName = "--date") String date,
            @ConsoleParsable(name = "-o", longName = "--offset") String offset,
            @ConsoleParsable(name = "-fl", longName = "--fullMinutes") Boolean fullMinutes,
            @ConsoleParsable(name = "-dp", longName = "--datePattern") String datePattern,
            @ConsoleParsable(name = "-kd", longName = "--keepDate") Boolean keepDate,
            @ConsoleParsable(name = "-a", longName = "--attribute") String attributeName,
            @ConsoleParsable(name = "-p", longName = "--parameter") String[] parameters
    ) {
        boolean[] err = {false};
        List<Long> entryIds = new ArrayList<>();
        // Every id is tried before failing, so each bad id gets its own message; Long.parseLong
        // does not trim, so "1, 2" rejects " 2".
        if (ids != null && !ids.isBlank()) {
            Arrays.asList(ids.split(",")).forEach((id) -> {
                try {
                    entryIds.add(Long.parseLong(id));
                } catch (Exception e) {
                    err[0] = true;
                    logger.log("ee", Translations.translate("type_notNumber", new String[]{id}));
                }
            });
        }
        if (err[0])
            return false;
        // Same exclusivity and pairing rules as in create.
        if (date != null && (datePattern != null || offset != null) || (datePattern != null && offset != null)) {
            logger.log("ee", Translations.translate("args_entry_oneMethod"));
            return false;
        }
        if (offset == null && fullMinutes) {
            logger.log("ee", Translations.translate("args_onlyWith", new String[]{"--fullMinutes", "--offset"}));
            return false;
        }
        if (datePattern == null && keepDate) {
            logger.log("ee", Translations.translate("args_onlyWith", new String[]{"--keepDate", "--datePattern"}));
            return false;
        }
        Attribute attribute = null;
        // The attribute is optional here; when given it is resolved as in create, except that a
        // non-numeric name outside the cared states is looked up only by name after the fetch.
        if (attributeName != null) {
            if (app.getAttributeService().state == ConnectionState.API_CARED || app.getAttributeService().state == ConnectionState.OFFLINE_CARED) {
                if ((attribute = app.getAttributeService().provider.getAttributeByName(attributeName)) == null) {
                    try {
                        Long id = Long.parseLong(attributeName);
                        attribute = app.getAttributeService().provider.getAttribute(id);
                    } catch (Exception ignored) {
                        logger.log("d", "Couldn't parse {0} to a long", attributeName);
                    }
                }
                if (attribute == null) {
                    logger.log("ee", Translations.translate("attribute_notFound", new String[]{attributeName}));
                    return false;
                }
            } else {
                try {
                    Long id = Long.parseLong(attributeName);
                    attribute = new Attribute();
                    attribute.id = id;
                } catch (Exception ignored) {
                    // try to load the attributes from api which will be needed for the request...
                    app.getAttributeService().fetchAttributes(false);
                    app.getAttributeService().provider.afterCare();
                    if ((attribute = app.getAttributeService().provider.getAttributeByName(attributeName)) == null) {
                        logger.log("ee", Translations.translate("attribute_notFound", new String[]{attributeName}));
                        return false;
                    }
                }
            }
        }

        LocalDateTime dateObj = null;
        if (date != null) {
            try {
                dateObj = LocalDateTime.parse(date, Entry.FORMATTER);
            } catch (Exception e) {
                logger.log("ee", Translations.translate("entry_invalidDateTime", new String[]{date}));
                return false;
            }
        }
        // At least one changed value is needed; fullMinutes and keepDate alone do not count, as
        // they are already tied to offset and datePattern above.
        if (attribute == null && parameters == null && dateObj == null && datePattern == null && offset == null) {
            logger.log("ee", Translations.translate("args_entry_noUpdateParameterGiven"));
            return false;
        }
        ArrayList<Entry> entries = new ArrayList<>();
        // One new Entry per id, each with its own parameter list built from the same strings.
        for (int i = 0; i < entryIds.size(); i++) {
            Entry entry = new Entry();
            entry.id = entryIds.get(i);
            entry.attribute = attribute;
            entry.parameters = parameters == null ? null : Arrays.stream(parameters).map(EntryParameter::new).collect(Collectors.toList());
            entry.setDateTime(dateObj);
            entry.offset = offset;
            entry.fullMinutes = fullMinutes;
            entry.datePattern = datePattern;
            entry.keepDate = keepDate;
            entries.add(entry);
        }
        // Exactly one id goes through updateEntry; any other count, including zero ids, goes
        // through bulkUpdateEntries, and a null result from either means failure.
        if (entries.size() == 1) {
            if (app.getEntryService().updateEntry(entries.get(0)) != null)
                return true;
        } else if (app.getEntryService().bulkUpdateEntries(entries) != null) {
            return true;
        }
        return false;
    }

    /**
     * Turns the options shared by list and delete into an EntryFilter, or logs and returns null
     * when an attribute or id cannot be resolved.
     */
    private EntryFilter buildFilter(String ids, String attributeNames, String[] parameters, String datePattern, Boolean oldDates, String earlierThan, String laterThan, Integer max) {
        boolean[] err = {false};
        ArrayList<Attribute> attributes = new ArrayList<>();
        if (attributeNames != null) {
            // Data is refreshed before the name lookups; the refresh result is ignored here.
            app.refreshData(false);
            // Attribute names are separated by semicolons and each one is tried by name, then as a
            // numeric id; an unknown one sets the flag and returns only from the lambda, so every
            // bad name is reported before null is returned.
            Arrays.asList(attributeNames.split(";")).forEach((attributeName) -> {
                Attribute attribute;
                if ((attribute = app.getAttributeService().provider.getAttributeByName(attributeName)) == null) {
                    try {
                        Long id = Long.parseLong(attributeName);
                        attribute = app.getAttributeService().provider.getAttribute(id);
                    } catch (Exception ignored) {
                        logger.log("d", "Couldn't parse {0} to a long", attributeName);
                    }
                }
                if (attribute == null) {
                    logger.log("ee", Translations.translate("attribute_notFound", new String[]{attributeName}));
                    err[0] = true;
                    return;
                }
                attributes.add(attribute);
            });
        }
        if (err[0])
            return null;
        List<Long> entryIds = new ArrayList<>();
        if (ids != null && !ids.isBlank()) {
            // Ids are comma-separated; for example "3,7,x" adds 3 and 7, logs x, and makes the
            // method return null.
            Arrays.asList(ids.split(",")).forEach((id) -> {
                try {
                    entryIds.add(Long.parseLong(id));
                } catch (Exception e) {
                    err[0] = true;
                    logger.log("ee", Translations.translate("type_notNumber", new String[]{id}));
                }
            });
        }
        if (err[0])
            return null;
        // Without --max, Integer.MAX_VALUE is passed as the maximum.
        if (max == null)
            max = Integer.MAX_VALUE;
        return new EntryFilter(entryIds, attributes, parameters == null ? null : Arrays.asList(parameters), datePattern, oldDates, earlierThan, laterThan, max, null);
    }

    @Override
    public final void printHelp() {
        System.out.println(Translations.translate("args_help_entry"));
    }

    /**
     * Parser messages go to the shared MainCommands error printer, which adds the help hint.
     */
    @Override
    public final void print(String message) {
        MainCommands.printErrorWithHelp(message);
    }
}
