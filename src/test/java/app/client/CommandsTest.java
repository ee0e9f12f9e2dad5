package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import app.client.TestClient.Result;

/**
 * The console commands, each run as a user runs it against the server stand-in.
 */
class CommandsTest {

    @Test
    void versionAndHelpArePrinted() throws Exception {
        TestClient client = new TestClient("alice:secret");
        Result version = client.run("-v");
        assertEquals(0, version.exit());
        assertEquals("3.0.0 (12.12.2026)", version.out().strip());
        assertTrue(client.run("--help").out().contains("program-update [-i] [-e]"));
        assertTrue(client.run("e", "--help").out().contains("u, update IDS"));
        Result wrong = client.run("e", "nonsense");
        // An unknown word must end with a nonzero exit code. The error goes to stderr and the help
        // hint to stdout.
        assertNotEquals(0, wrong.exit());
        assertTrue(wrong.err().contains("Invalid parameter \"nonsense\""));
        assertTrue(wrong.out().contains("Use --help for help"));
    }

    @Test
    void configIsStoredAndReadOnTheNextStart() throws Exception {
        TestClient client = new TestClient("alice:secret");
        assertEquals(0, client.run("c", "-l", "de", "-um", "pull", "-i", "300").exit());
        // The German usage text appears in a new process, which proves the language was read back
        // from global.ini.
        assertTrue(client.run("a", "--help").out().contains("Aufruf: a BEFEHL"));
        String ini = Files.readString(client.config("global.ini"));
        assertTrue(ini.contains("language = de") && ini.contains("updateMethod = pull") && ini.contains("pullInterval = 300"), ini);

        // all() is used because only the message is checked, not which stream carries it.
        assertTrue(client.run("c", "-u", "ftp://127.0.0.1/").all().contains("Invalid URL given: \"ftp://127.0.0.1/\""));
        assertTrue(client.run("c", "-pl", "loud").all().contains("Invalid value for 'printLogLevel' given: 'loud"));
        assertTrue(client.run("c", "-um", "pull", "-i", "10").all().contains("greater or equal 300 seconds"));
        assertTrue(client.run("c", "-clear", "-o", "language").exit() == 0);
        assertTrue(client.run("a", "--help").out().contains("Usage: a COMMAND"));
    }

    @Test
    void userLogsInAndOut() throws Exception {
        TestClient client = new TestClient("alice:secret");
        client.run("c", "-u", client.url());
        assertTrue(client.run("u", "login", "-n", "alice", "-p", "wrong").all().contains("Wrong user name or password"));
        assertTrue(client.run("u", "login", "-n", "alice", "-p", "secret").out().contains("Logged in"));
        assertTrue(Files.readString(client.config("user.ini")).contains("userName = alice"));
        assertTrue(client.run("u", "login", "-n", "alice", "-p", "secret").all().contains("You are logged in already"));
        assertTrue(client.run("u", "logout").out().contains("The API key was deleted"));
        // After logout, user.ini must hold no apiKey entry at all.
        assertFalse(Files.readString(client.config("user.ini")).contains("apiKey ="));
        assertTrue(client.run("u", "logout").all().contains("You are not logged in"));
    }

    @Test
    void aWrongKeyGetsTheAuthenticationError() throws Exception {
        TestClient client = new TestClient("alice:secret");
        client.run("c", "-u", client.url());
        // An API key has 64 characters (see RulesTest), so this key passes the length check and
        // the failure must be the authentication message.
        Result login = client.run("u", "login", "-key", "0".repeat(64));
        assertTrue(login.all().contains("The API key is not valid. Please log in again (u login)"), login.all());
    }

    @Test
    void attributesAreCreatedConfiguredAndDeleted() throws Exception {
        TestClient client = new TestClient("alice:secret").loggedIn("alice", "secret");
        assertTrue(client.run("a", "c", "-n", "Alarm").out().contains("The attribute 'Alarm' was created"));
        assertTrue(client.run("a", "c", "-n", "Alarm").all().contains("exists already"));
        // -ea and -nodb are refused together.
        assertTrue(client.run("a", "c", "-n", "Both", "-ea", "-nodb").all().contains("can not be combined"));
        // "a l" prints one "name;id" line per attribute, so [1] is the id of the only attribute.
        String id = client.run("a", "l").out().strip().split(";")[1];

        client.run("a", "e", "Alarm", "/bin/true");
        // od is given the id where e is given the name; both ways of naming the attribute are
        // accepted.
        client.run("a", "od", id, "/bin/false");
        client.run("a", "h", "Alarm", "true");
        Result all = client.run("a", "l", "-a");
        assertEquals("", all.err());
        assertTrue(all.out().contains("Executable Path:\t/bin/true") && all.out().contains("OnDelete Path:\t\t/bin/false") && all.out().contains("Is hidden:\t\ttrue"), all.out());
        // The executable path is kept in user.ini under the attribute id.
        assertTrue(Files.readString(client.config("user.ini")).contains(id + " = /bin/true"));
        client.run("a", "h", "Alarm", "false");
        Result shown = client.run("a", "l", "-a");
        assertTrue(shown.err().isEmpty() && shown.out().contains("Is hidden:\t\tfalse"), shown.all());

        assertEquals(0, client.run("a", "d", "Alarm").exit());
        assertEquals("", client.run("a", "l").out().strip());
        assertTrue(client.run("a", "d", "Alarm").all().contains("No attribute found for \"Alarm\""));
        // With the server stopped, the user must get the reachability message and never the raw
        // invocation error.
        client.server.stop();
        Result down = client.run("a", "d", "Alarm");
        assertTrue(down.all().contains("The server can not be reached") && !down.all().contains("Error invoking"), down.all());
    }

    @Test
    void entriesAreCreatedListedUpdatedAndDeleted() throws Exception {
        TestClient client = new TestClient("alice:secret").loggedIn("alice", "secret");
        client.run("a", "c", "-n", "Alarm");
        // "[" and "]" bracket a list of parameters.
        assertTrue(client.run("e", "c", "-a", "Alarm", "-d", "2030-01-01T10:00:00", "-p", "[", "a", "b", "]").out().contains("The entry was created"));
        assertTrue(client.run("e", "c", "-a", "Alarm", "-o", "1h").out().contains("The entry was created"));
        assertTrue(client.run("e", "c", "-a", "Missing", "-d", "2030-01-01T10:00:00").all().contains("No attribute found for \"Missing\""));

        // The entry due in one hour is listed before the 2030 entry. So lines[1] is the dated
        // entry, and "first" names it.
        String[] lines = client.run("e", "l").out().strip().split("\n");
        assertEquals(2, lines.length);
        String first = lines[1].split("#~#")[0];
        String second = lines[0].split("#~#")[0];
        // A line is id, date, attribute name, attribute id, then one field per parameter, all
        // joined by "#~#".
        assertTrue(lines[1].endsWith("2030-01-01T10:00:00#~#Alarm#~#" + client.run("a", "l").out().strip().split(";")[1] + "#~#a#~#b"), lines[1]);
        assertEquals("2", client.run("e", "l", "-c").out().strip());
        assertEquals(1, client.run("e", "l", "-od", "-p", "[", "a", "]").out().strip().split("\n").length);
        // Only the entry due in one hour is earlier than 2029.
        assertEquals("1", client.run("e", "l", "-c", "-lt", "2029-01-01T00:00:00").out().strip());
        assertEquals("1", client.run("e", "l", "-c", "-i", first).out().strip());

        // Deleting with no filter is refused.
        assertTrue(client.run("e", "d").all().contains("Entries are only deleted with a filter"));
        // An unknown attribute makes the whole update fail.
        assertTrue(client.run("e", "u", first, "-a", "Missing", "-p", "x").all().contains("No attribute found for \"Missing\""));
        assertTrue(client.run("e", "u", first, "-d", "2031-01-01T10:00:00").out().contains("The entry was updated"));
        assertTrue(client.run("e", "l", "-i", first).out().contains("2031-01-01T10:00:00"));
        // Comma-separated ids update both entries in one call.
        assertTrue(client.run("e", "u", first + "," + second, "-p", "x").out().contains("2 entries were updated"));
        assertEquals(2, client.run("e", "l", "-p", "x").out().strip().split("\n").length);
        // -o 2h moves both entries, so the 2031 date must be gone afterwards.
        Result moved = client.run("e", "u", first + "," + second, "-o", "2h");
        assertTrue(moved.err().isEmpty() && moved.out().contains("2 entries were updated"), moved.all());
        assertFalse(client.run("e", "l").out().contains("2031-01-01T10:00:00"));
        assertTrue(client.run("e", "d", "-ids", first).out().contains("1 entries were deleted"));
        assertEquals("1", client.run("e", "l", "-c").out().strip());
    }

    @Test
    void changesAndProgramVersionsArePulled() throws Exception {
        TestClient client = new TestClient("alice:secret").loggedIn("alice", "secret");
        assertEquals(0, client.run("update").exit());
        Result available = client.run("program-update");
        assertTrue(available.out().contains("9.9.9 is available. You are using version 3.0.0"), available.all());
        client.run("c", "-pu", "true");
        client.run("program-update", "-i");
        assertTrue(Files.readString(client.config("global.ini")).contains("searchUpdatesIgnoreVersion = 9.9.9"));
        // Passing -1 keeps trailing parts. Length 2 means the ignored version is announced exactly
        // once on an explicit program-update.
        String[] announced = client.run("program-update").out().split("9.9.9 is available", -1);
        assertEquals(2, announced.length, String.join("|", announced));
    }
}
