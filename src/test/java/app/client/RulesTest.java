package app.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryFilter;

/**
 * Rules the jobs rest on: entry filters, validation and what the logger lets through.
 */
class RulesTest {

    @Test
    void entryFiltersCountOnlyRealRestrictions() {
        // PARAMETER_ANY alone does not count as a restriction.
        assertFalse(new EntryFilter(List.of(), List.of(), List.of(EntryFilter.PARAMETER_ANY), null, false, null, null, null, null).hasFilter());
        assertTrue(new EntryFilter(List.of(), List.of(), List.of("x"), null, false, null, null, null, null).hasFilter());
        Attribute attribute = new Attribute(7L, "Alarm");
        EntryFilter filter = new EntryFilter(List.of(3L), List.of(attribute), null, null, false, null, null, 5000, null);
        assertTrue(filter.hasFilter());
        // A maximum of 5000 is lowered to 2000.
        assertEquals(2000, filter.maxToReturn);
        // Attribute ids are sent as strings under "attribute[i]", while entry ids stay Long under
        // "ids[i]".
        assertEquals(Map.of("attribute[0]", "7"), filter.getAttributeParameters());
        assertEquals(Map.of("ids[0]", 3L), filter.getIdParameters());
        assertEquals(6, filter.getParameterFields().size());
        // A maximum of 0 gives null.
        assertNull(new EntryFilter(null, null, null, null, false, null, null, 0, null).maxToReturn);
    }

    @Test
    void entriesDifferOnlyInWhatTheySchedule() {
        Entry entry = new Entry();
        entry.id = 1L;
        entry.attribute = new Attribute(7L, "Alarm");
        entry.parameters = List.of();
        entry.dateTime = LocalDateTime.of(2030, 1, 1, 10, 0);
        entry.dateTimeExecution = entry.dateTime;
        assertFalse(entry.isDifferentFrom(entry.copy()));
        Entry renamed = entry.copy();
        // This can differ only if copy() gives the copy its own attribute object.
        renamed.attribute.name = "Other";
        assertTrue(entry.isDifferentFrom(renamed));
        Entry unplanned = entry.copy();
        unplanned.dateTimeExecution = null;
        // An entry with no execution time must be comparable without throwing.
        assertDoesNotThrow(() -> unplanned.isDifferentFrom(entry));
    }

    @Test
    void validatorReportsTheLastFailedCheckTranslated() {
        // The pair passes when one of its values is null.
        assertNull(new Validator().checkNullPair("attribute_flags_incompatibel", new Object[] { true, null }).build());
        // The message of the last failed check is the one reported.
        assertEquals("An attribute with this name exists already", new Validator()
                .checkNullPair("attribute_flags_incompatibel", new Object[] { true, true })
                .requireValue(null, "attribute_name_exists").build());
        // The added error "3" fills the key's placeholder and gives "this one has 3".
        Validator validator = new Validator().requireNonBlank(" ", "user_apiKey_invalidLenght");
        validator.errors.add("3");
        assertEquals("An API key has 64 characters, this one has 3", validator.build());
    }

    @Test
    void loggerShowsWhatTheConfigurationAllows() {
        List<String> shown = new ArrayList<>();
        Logger logger = new Logger("test") {
            @Override
            public void log(LogLevel level, String message, boolean toConsole) {
                if (toConsole) {
                    shown.add(level.label + ":" + message);
                }
            }
        };
        RpdbConfig config = new RpdbConfig();
        // config is static, so it is reset in finally to keep other tests unaffected.
        Logger.config = config;
        try {
            // Debug is hidden by default, and info is shown with its argument filled in.
            logger.log("d", "hidden");
            logger.log("i", "Don't {0}", "panic");
            config.logLevel = LogLevel.WARNING;
            logger.log("i", "below the level");
            logger.log("w", "warned");
            config.debug = true;
            config.logLevel = LogLevel.DEBUG;
            logger.log("d", "debugged");
            config.quiet = true;
            logger.log("e", "quiet");
            // Quiet hides "e". "ee" still shows, without the level and logger prefix.
            logger.log("ee", "for the user");
        } finally {
            Logger.config = null;
        }
        assertEquals(List.of("info:[INFO] [test] Don't panic", "warning:[WARNING] [test] warned", "debug:[DEBUG] [test] debugged",
                "error:for the user"), shown);
    }
}
