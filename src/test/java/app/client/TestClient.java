package app.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rpdbstub.StubServer;

/**
 * Runs the program as a user does (its main class in its own process) with a home folder of its own,
 * against a server stand-in started in this process.
 */
final class TestClient {

    record Result(int exit, String out, String err) {
        String all() {
            return out + err;
        }
    }

    final Path home;
    final StubServer server;

    TestClient(String... users) throws IOException {
        // Each client has its own home, so config files never mix between tests.
        home = Files.createTempDirectory("rpdb-home");
        // Users are given as "name:password". Only the part up to a second colon becomes the
        // password, and a repeated name makes toMap throw.
        server = new StubServer(java.util.Arrays.stream(users).collect(java.util.stream.Collectors.toMap(
                u -> u.split(":")[0], u -> u.split(":")[1])), "9.9.9", null);
        // Port 0 lets the system pick a free port, and getPort reports it.
        server.start(0);
    }

    String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Points the client at the stand-in and logs the user in */
    TestClient loggedIn(String user, String password) throws Exception {
        run("c", "-u", url());
        // The WebSocket is served on the same port under /socket.
        run("c", "-su", "ws://127.0.0.1:" + server.getPort() + "/socket");
        assertTrue(run("u", "login", "-n", user, "-p", password).all().contains("Logged in"));
        return this;
    }

    ProcessBuilder command(String... args) {
        // The child runs on the same Java and class path. user.home moves its config into the temp
        // home.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "de.ixvirex.rpdb.headless.Startup"));
        command.addAll(List.of(args));
        // Input from /dev/null means the child never waits on stdin.
        return new ProcessBuilder(command).redirectInput(new File("/dev/null"));
    }

    Result run(String... args) throws Exception {
        Process process = command(args).start();
        // Both streams are read at once so a full pipe cannot stall the child.
        CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> read(process.getInputStream()));
        CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
        // A child still running after 60 s fails the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "The program did not end: " + String.join(" ", args));
        return new Result(process.exitValue(), out.get(), err.get());
    }

    /** Starts a long running program; its output goes to the returned file */
    Process start(Path output, String... args) throws IOException {
        // stderr is merged, so the file holds everything the run printed.
        return command(args).redirectErrorStream(true).redirectOutput(output.toFile()).start();
    }

    Path config(String file) {
        return home.resolve(".config/RPdb/RPdb-h/config").resolve(file);
    }

    /** Writes a script that appends its arguments to the given file and prints them */
    Path script(Path output) throws IOException {
        Path script = home.resolve("script-" + output.getFileName() + ".sh");
        // The script appends its arguments to the file and echoes them with the prefix "args: ".
        // The file path is quoted in single quotes.
        Files.writeString(script, "#!/bin/sh\necho \"$@\" >> '" + output + "'\necho \"args: $@\"\n");
        script.toFile().setExecutable(true);
        return script;
    }

    static String read(InputStream stream) {
        try {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The error text is returned instead of thrown, so the call can run inside
            // supplyAsync.
            return e.toString();
        }
    }

    static String readFile(Path file) {
        try {
            // A missing or unreadable file counts as empty, so await keeps polling.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** Waits up to the given seconds for the condition */
    static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(200);
        }
        // One last check is made after the deadline has passed.
        return condition.getAsBoolean();
    }
}
