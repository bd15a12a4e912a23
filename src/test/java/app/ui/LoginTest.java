/*
 * Checks the login prompt against a real HTTP endpoint: a free loopback port is found, a licence
 * server from stubs/LicenseServer.java is started on it in a child JVM, and the auth base URL
 * property is pointed at it before AppServices.create reads it. Blank input must fail before any
 * request, a refused code must surface the HTTP 403 and leave the code array zeroed, and the
 * child's log must show exactly one login request. The property is saved before each test and
 * restored after it, because both tests set it on the shared JVM.
 */
package app.ui;

import app.AppServices;
import app.AuthPrompt;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginTest {
    /**
     * Holds the auth base URL from before the test, or null when it was unset, so restoreBaseUrl
     * can undo whatever the test set.
     */
    private String previousBaseUrl;

    @BeforeEach
    void keepBaseUrl() {
        previousBaseUrl = System.getProperty("raldanor.auth.baseUrl");
    }

    /**
     * Clears the property when it was unset before, since setProperty cannot take null; either
     * branch leaves later tests with the JVM's original value.
     */
    @AfterEach
    void restoreBaseUrl() {
        if (previousBaseUrl == null) {
            System.clearProperty("raldanor.auth.baseUrl");
        } else {
            System.setProperty("raldanor.auth.baseUrl", previousBaseUrl);
        }
    }

    @Test
    void loginEndsInTheStandInsRefusalAndBlankInputSendsNothing(@TempDir Path dir) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free loopback port; the socket is closed at once so
        // the child process can bind that same number.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path log = dir.resolve("stand-in.log");
        // Runs the licence server as a single Java source file with the JVM running the tests; the
        // path is relative to the working directory, and stdout and stderr both go to the log that
        // is read back at the end.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/LicenseServer.java", Integer.toString(port))
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        try {
            // Login calls would fail with a connection error, not the expected 403, if they ran
            // before the child process accepts connections.
            awaitConnection(port, server);
            System.setProperty("raldanor.auth.baseUrl", "http://localhost:" + port + "/api/v1");
            AuthPrompt prompt = new AuthPrompt(AppServices.create());

            // A username of only spaces counts as missing, so the check trims or tests for blank,
            // not just for empty.
            assertEquals("Username is required", assertThrows(LicenseException.class,
                    () -> prompt.login("  ", "code".toCharArray(), false, false)).getMessage());
            assertEquals("Auth code is required", assertThrows(LicenseException.class,
                    () -> prompt.login("tester", new char[0], false, false)).getMessage());
            char[] code = "link-code".toCharArray();
            // A non-empty code is the first input that reaches the server; its refusal comes back
            // as a LicenseException carrying the HTTP status.
            assertEquals("Auth API rejected the request (HTTP 403)", assertThrows(LicenseException.class,
                    () -> prompt.login("tester", code, false, false)).getMessage());
            // An all-zero array of the same length proves login wiped the caller's code in place
            // after use, even though the call failed.
            assertArrayEquals(new char[code.length], code);

            // The stand-in prints one line per request it answered.
            var requests = Files.readAllLines(log).stream().filter(line -> line.contains(" -> ")).toList();
            // Exactly one request line shows the two blank-input calls were rejected locally and
            // sent nothing.
            assertEquals(1, requests.size(), requests::toString);
            assertTrue(requests.get(0).startsWith("POST /api/v1/auth/login "), requests.get(0));
        } finally {
            // Destroying and then waiting for the child keeps its port and log file from outliving
            // the test, even when an assertion fails.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void plainHttpToARemoteHostIsRefusedAtStartup() {
        // A plain-HTTP URL whose host is not localhost must make AppServices.create itself throw,
        // so the check happens at startup rather than on first login.
        System.setProperty("raldanor.auth.baseUrl", "http://auth.example/api");
        var error = assertThrows(IllegalArgumentException.class, AppServices::create);
        assertEquals("Auth API must use HTTPS outside localhost", error.getMessage());
    }

    /**
     * Polls every 100 ms for up to 60 seconds until a loopback connection to the port succeeds; it
     * gives up early if the child has exited, so a crashed server fails fast instead of waiting
     * out the deadline.
     */
    private static void awaitConnection(int port, Process server) throws Exception {
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (true) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                if (!server.isAlive() || System.nanoTime() > deadline) {
                    throw new IllegalStateException("Licence stand-in did not start", notYet);
                }
                Thread.sleep(100);
            }
        }
    }
}
