/*
 * Covers the update path: an update check made from the test classpath must answer DEVELOPMENT
 * without any progress messages, and the StandaloneUpdater helper, started as a separate JVM, must
 * swap the jar only when the candidate's SHA-256 equals the expected hash. In both the success and
 * the hash-mismatch run, the candidate file is deleted, and the exit code reports which case
 * happened.
 */
package app.ui;

import com.raldanor.update.StandaloneUpdater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateTest {
    /**
     * The java executable of the JVM running the tests, used both for the short-lived process and
     * for the helper, which also gets it as its restart command.
     */
    private static final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    @Test
    void checkFromClassesAnswersDevelopmentWithoutProgress() throws Exception {
        List<String> status = new ArrayList<>();
        // Run from the test classpath, the check answers DEVELOPMENT and never calls the status
        // callback.
        assertEquals(Updater.UpdateResult.DEVELOPMENT,
                new Updater(AuthConfig.fromEnvironment()).checkForUpdate(status::add));
        assertEquals(List.of(), status);
    }

    @Test
    void helperReplacesTheJarOnlyWhenTheCandidateHashMatches(@TempDir Path dir) throws Exception {
        // java -version is started and awaited so that the pid given to the helper names a process
        // that has already ended.
        Process finished = new ProcessBuilder(java, "-version")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        finished.waitFor();
        Path current = dir.resolve("raldanor.jar");
        Path candidate = dir.resolve(".raldanor.jar.update-1.jar");
        Path helper = Files.createDirectories(dir.resolve("helper"));
        Files.writeString(current, "old");
        Files.writeString(candidate, "new");

        // The restart that follows fails harmlessly: "new" is no jar.
        assertEquals(0, runHelper(dir, finished.pid(), current, candidate, sha256("new"), helper));
        assertEquals("new", Files.readString(current));
        assertFalse(Files.exists(candidate));
        assertFalse(Files.exists(helper));

        // The expected hash is still that of "new", so the tampered candidate is refused with exit
        // code 1, the current jar keeps "new", and the candidate is deleted anyway.
        Files.writeString(candidate, "tampered");
        assertEquals(1, runHelper(dir, finished.pid(), current, candidate, sha256("new"), helper));
        assertEquals("new", Files.readString(current));
        assertFalse(Files.exists(candidate));
    }

    /**
     * Passes the arguments in the order Updater.checkForUpdate does.
     */
    private static int runHelper(Path dir, long pid, Path current, Path candidate, String sha256, Path helper)
            throws Exception {
        // The code source location is the classes folder or jar holding StandaloneUpdater, so the
        // child JVM runs the same compiled helper.
        Path classes = Path.of(StandaloneUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path log = dir.resolve("raldanor-update.log");
        // Arguments in order: pid to wait for, current jar, candidate, working folder, expected
        // hash, java command and helper folder.
        Process process = new ProcessBuilder(java, "-cp", classes.toString(), StandaloneUpdater.class.getName(),
                Long.toString(pid), current.toString(), candidate.toString(), dir.toString(), sha256, java,
                helper.toString())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        // Waits at most 90 seconds; the assertion comes first because exitValue throws while the
        // process is still running.
        assertTrue(process.waitFor(90, TimeUnit.SECONDS), "helper still runs");
        return process.exitValue();
    }

    private static String sha256(String text) throws Exception {
        // HexFormat.of gives lowercase hex, so the expected hash is the lowercase SHA-256 of the
        // UTF-8 text.
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
