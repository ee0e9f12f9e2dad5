package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.client.TestClient.Result;

/**
 * The headless run: scripts of due entries, live changes over the WebSocket and execution requests.
 */
class HeadlessTest {

    /**
     * One headless process serves every test in this class.
     */
    static TestClient client;
    static Process headless;
    static Path log, executed, deleted, asked;

    @BeforeAll
    static void startHeadless() throws Exception {
        client = new TestClient("alice:secret").loggedIn("alice", "secret");
        log = client.home.resolve("headless.log");
        executed = client.home.resolve("executed.txt");
        deleted = client.home.resolve("deleted.txt");
        asked = client.home.resolve("asked.txt");
        client.run("a", "c", "-n", "Alarm");
        client.run("a", "e", "Alarm", client.script(executed).toString());
        client.run("a", "od", "Alarm", client.script(deleted).toString());
        client.run("a", "c", "-n", "Ask", "-er");
        client.run("a", "e", "Ask", client.script(asked).toString());
        // A script that leaves a process behind holding its output
        Path busy = Files.writeString(client.home.resolve("busy.sh"), "#!/bin/sh\nsleep 30 &\necho answered\n");
        busy.toFile().setExecutable(true);
        client.run("a", "c", "-n", "Busy", "-er");
        client.run("a", "e", "Busy", busy.toString());
        client.run("e", "c", "-a", "Alarm", "-o", "10", "-p", "[", "first", "two words", "]");
        headless = client.start(log, "-d");
        // The tests begin only once the WebSocket is connected, so entries created later reach the
        // running process live.
        assertTrue(TestClient.await(20, () -> TestClient.readFile(log).contains("Connected to the WebSocket")), TestClient.readFile(log));
    }

    @AfterAll
    static void stopHeadless() throws Exception {
        headless.destroy();
        headless.waitFor(10, TimeUnit.SECONDS);
        client.server.stop();
    }

    @Test
    void aDueEntryRunsItsScriptWithItsArguments() throws Exception {
        assertTrue(TestClient.await(20, () -> TestClient.readFile(executed).contains("first two words ")), TestClient.readFile(log));
        // The script receives the parameters, then the date, the attribute name and a number.
        assertTrue(TestClient.readFile(executed).matches("(?s).*first two words \\d{4}-\\d\\d-\\d\\dT[\\d:]{8} Alarm \\d+\n.*"),
                TestClient.readFile(executed));
    }

    @Test
    void entriesChangedOnTheServerAreRescheduled() throws Exception {
        // "created later" is one argument containing a space.
        client.run("e", "c", "-a", "Alarm", "-o", "3", "-p", "created later");
        assertTrue(TestClient.await(20, () -> TestClient.readFile(executed).contains("created later")), TestClient.readFile(log));

        client.run("e", "c", "-a", "Alarm", "-d", "2035-01-01T10:00:00", "-p", "gone");
        client.run("e", "d", "-a", "Alarm", "-lt", "2034-01-01T00:00:00");
        // The on-delete script receives the same argument layout, ending in the attribute name.
        assertTrue(TestClient.await(20, () -> TestClient.readFile(deleted).contains("gone 2035-01-01T10:00:00 Alarm")), TestClient.readFile(log));
        assertTrue(TestClient.readFile(log).contains("Starting " + client.home.resolve("script-deleted.txt.sh")), TestClient.readFile(log));
        // No unfilled "{3}" placeholder may appear in the log.
        assertFalse(TestClient.readFile(log).contains("{3}"), TestClient.readFile(log));
    }

    @Test
    void anExecutionRequestIsAnsweredWithTheScriptOutput() throws Exception {
        Result result = client.run("e", "c", "-a", "Ask", "-d", "2030-01-01T10:00:00", "-t", "10", "-p", "question");
        // The return code and the script output come back to the command that created the entry.
        assertTrue(result.out().contains("Return code: 0"), result.all());
        assertTrue(result.out().contains("args: question 2030-01-01T10:00:00 Ask"), result.all());
        String askId = client.run("a", "l", "-n", "Ask").out().strip().split(";")[1];
        // The attribute given by its id must behave the same as by name.
        Result byId = client.run("e", "c", "-a", askId, "-d", "2030-01-01T10:00:00", "-t", "10", "-p", "by id");
        assertTrue(byId.out().contains("args: by id 2030-01-01T10:00:00 Ask"), byId.all());
        Result busy = client.run("e", "c", "-a", "Busy", "-d", "2030-01-01T10:00:00", "-t", "10");
        assertTrue(busy.out().contains("answered"), busy.all());
    }

    @Test
    void oneShotEndsWhenNothingIsDue() throws Exception {
        // A separate user and server keep this schedule apart from the shared headless run.
        TestClient oneShot = new TestClient("bob:pw").loggedIn("bob", "pw");
        Path output = oneShot.home.resolve("one-shot.txt");
        oneShot.run("a", "c", "-n", "Soon");
        oneShot.run("a", "e", "Soon", oneShot.script(output).toString());
        oneShot.run("e", "c", "-a", "Soon", "-d", "2031-05-05T05:05:00", "-p", "later");
        oneShot.run("e", "c", "-a", "Soon", "-o", "8", "-p", "once");
        // The entry in 2031 must not keep this run alive.
        Process process = oneShot.start(oneShot.home.resolve("one-shot.log"), "-os", "1");
        assertTrue(process.waitFor(40, TimeUnit.SECONDS), TestClient.readFile(oneShot.home.resolve("one-shot.log")));
        assertEquals(0, process.exitValue());
        assertTrue(TestClient.await(10, () -> TestClient.readFile(output).contains("once")));
        oneShot.server.stop();
    }
}
