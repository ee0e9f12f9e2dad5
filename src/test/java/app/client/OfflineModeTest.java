package app.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Offline mode: data loaded once is used when the server can't be reached.
 */
class OfflineModeTest {

    @Test
    void dataLoadedOnceIsListedAndScheduledWithoutTheServer() throws Exception {
        TestClient client = new TestClient("alice:secret").loggedIn("alice", "secret");
        Path output = client.home.resolve("offline.txt");
        // Offline mode is switched on before any data is loaded.
        client.run("c", "-om", "true");
        client.run("a", "c", "-n", "Alarm");
        client.run("a", "e", "Alarm", client.script(output).toString());
        client.run("e", "c", "-a", "Alarm", "-o", "20", "-p", "offline");
        // This listing loads the entries while the server still runs.
        assertTrue(client.run("e", "l").out().contains("#~#offline"));
        client.server.stop();

        assertTrue(client.run("a", "l").out().startsWith("Alarm;"));
        assertTrue(client.run("e", "l").out().contains("#~#Alarm#~#"));
        Process headless = client.start(client.home.resolve("headless.log"), "-q");
        try {
            assertTrue(TestClient.await(30, () -> TestClient.readFile(output).contains("offline")),
                    TestClient.readFile(client.home.resolve("headless.log")));
        } finally {
            // The process is destroyed in finally so it never outlives the test.
            headless.destroy();
        }
    }
}
