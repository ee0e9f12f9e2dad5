package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The interactive console of the headless run, typed in a terminal (a pseudo terminal of script).
 */
class ConsoleInputTest {

    /** Types the lines into the headless run in a terminal and returns what the terminal showed */
    private static String type(TestClient client, String... lines) throws Exception {
        String command = String.join(" ", client.command().command());
        // script runs the command in a pseudo terminal, so the program sees a terminal and reads
        // single keys. -f flushes every write, and the typescript file goes to /dev/null.
        Process terminal = new ProcessBuilder("script", "-qfec", command, "/dev/null").redirectErrorStream(true).start();
        StringBuilder screen = new StringBuilder();
        Thread reader = new Thread(() -> {
            try {
                for (int c; (c = terminal.getInputStream().read()) != -1;) {
                    // The screen buffer is shared with the await below, so it is locked.
                    synchronized (screen) {
                        screen.append((char) c);
                    }
                }
            } catch (Exception e) {
                // The terminal closed
            }
        });
        reader.start();
        // Keys are sent only once the prompt text is on screen.
        assertTrue(TestClient.await(20, () -> {
            synchronized (screen) {
                return screen.indexOf("Type commands") >= 0;
            }
        }), screen.toString());
        OutputStream keys = terminal.getOutputStream();
        for (String line : lines) {
            keys.write(line.getBytes(StandardCharsets.UTF_8));
            keys.flush();
            // The pause lets each command finish before the next keys arrive.
            Thread.sleep(1500);
        }
        // "\r" is the Enter key in a terminal.
        keys.write("exit\r".getBytes(StandardCharsets.UTF_8));
        keys.flush();
        assertTrue(terminal.waitFor(20, TimeUnit.SECONDS), screen.toString());
        reader.join(5000);
        return screen.toString();
    }

    @Test
    void typedLinesAreSplitIntoWordsLikeAShell() throws Exception {
        TestClient client = new TestClient("alice:secret").loggedIn("alice", "secret");
        type(client, "a c -n \"Morning Alarm\"\r", "a c -n Night\\ Alarm\r", "a c -n 'Noon \"Alarm\"'\r");
        // The ";id" suffixes are removed so only the names are compared.
        assertEquals("Morning Alarm\nNight Alarm\nNoon \"Alarm\"", client.run("a", "l").out().strip().replaceAll(";\\d+", ""));
    }

    @Test
    void keysEditTheLineAndWalkTheHistory() throws Exception {
        TestClient client = new TestClient("alice:secret").loggedIn("alice", "secret");
        // Backspace, two steps left, an insertion, the delete key and the history
        String screen = type(client, "a c -n Alarmx\u007f\r", "a c -n Noon\u001b[D\u001b[DXY\u001b[3~\r", "a l\r", "\u001b[A\r");
        assertEquals("Alarm\nNoXYn", client.run("a", "l").out().strip().replaceAll(";\\d+", ""));
        // "NoXYn;" is on screen twice: once from "a l" and once from its rerun through the up
        // arrow. Split therefore gives 3 parts.
        assertEquals(3, screen.split("NoXYn;").length, screen);
    }
}
