package app.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.ixvirex.rpdb.headless.console.ConsoleParsable;

/**
 * The rules of the argument parser that every command rests on.
 */
class ConsoleParserTest {

    /** Commands shaped like those of the program, recording what they received */
    static class Commands implements MessageSink {
        final List<String> printed = new ArrayList<>();
        final List<Object> received = new ArrayList<>();
        boolean help;

        /**
         * ids has no annotation and is filled from the positional value after "c".
         */
        @ConsoleParsable(name = "c", longName = "create")
        private boolean create(String ids,
                @ConsoleParsable(name = "-n", longName = "--name", required = true) String name,
                @ConsoleParsable(name = "-t", longName = "--timeout") Integer timeout,
                @ConsoleParsable(name = "-f", longName = "--flag") Boolean flag,
                @ConsoleParsable(name = "-p", longName = "--parameter") String[] parameters) {
            // Arrays.asList keeps nulls, so the indexes 0 to 4 asserted below stay in this order.
            received.addAll(java.util.Arrays.asList(ids, name, timeout, flag, parameters));
            return true;
        }

        /**
         * An annotated method without parameters works as a switch.
         */
        @ConsoleParsable(name = "-q", longName = "--quiet")
        private void quiet() {
            received.add("quiet");
        }

        @Override
        public void printHelp() {
            help = true;
        }

        @Override
        public void print(String message) {
            printed.add(message);
        }
    }

    @BeforeAll
    static void addHeadlessTexts() {
        // As the headless app does at its start
        Translations.addBundle(new TranslationBundle("translation.headless"));
    }

    private static Commands parse(boolean expected, String... args) {
        Commands commands = new Commands();
        assertEquals(expected, new ConsoleParser<>(commands, new ConsoleLogger("test")).parse(args));
        return commands;
    }

    @Test
    void positionalNamedSwitchAndListValuesReachTheCommand() {
        // Options may come in any order. A bracketed list keeps "b c" as one value.
        Commands commands = parse(true, "c", "1,2", "-p", "[", "a", "b c", "]", "-n", "Alarm", "-q");
        assertEquals("1,2", commands.received.get(0));
        assertEquals("Alarm", commands.received.get(1));
        // An Integer option that is not given arrives as null, while a Boolean switch arrives as
        // false.
        assertEquals(null, commands.received.get(2));
        assertEquals(false, commands.received.get(3));
        assertArrayEquals(new String[] { "a", "b c" }, (String[]) commands.received.get(4));
        assertEquals("quiet", commands.received.get(5));
        assertEquals(true, parse(true, "c", "1", "-n", "x", "-f").received.get(3));
    }

    @Test
    void wrongArgumentsAreReported() {
        assertTrue(parse(false, "nonsense").printed.get(0).contains("Invalid parameter \"nonsense\""));
        // A missing required option is named by its long name.
        assertTrue(parse(false, "c", "1", "-t", "5").printed.get(0).contains("--name"));
        assertTrue(parse(false, "c", "1", "-n", "x", "-t", "soon").printed.get(0).contains("\"soon\" is not a number"));
        // A list opened with "[" and never closed is an error.
        assertTrue(parse(false, "c", "1", "-n", "x", "-p", "[", "a").printed.get(0).contains("not closed"));
        // "c" without its positional ids is refused.
        assertTrue(parse(false, "c").printed.get(0).contains("needs at least 1 value"));

        // A command that takes the remaining words still leaves a required command to be named
        class WithRequired extends Commands {
            @ConsoleParsable(name = "r", longName = "required", required = true)
            private void required() {
            }

            @ConsoleParsable(name = "rest", longName = "rest")
            private boolean rest(String[] words) {
                return true;
            }
        }
        WithRequired required = new WithRequired();
        assertFalse(new ConsoleParser<>(required, new ConsoleLogger("test")).parse(new String[] { "rest", "a" }));
        assertTrue(required.printed.get(0).contains("required"), required.printed.toString());
    }

    @Test
    void helpWordsAskTheCommandsForHelp() {
        assertTrue(parse(true, "--help").help);
        // Help is asked only by the help word.
        assertFalse(parse(true, "-q").help);
    }
}
