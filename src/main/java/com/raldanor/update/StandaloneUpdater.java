/*
 * Runs in a separate JVM to install a downloaded jar after the running application exits. main
 * parses seven arguments, waits up to waitSeconds for the given pid to end and compares the
 * candidate's SHA-256 with the expected value. On a match it moves the candidate over the current
 * jar, otherwise it deletes the candidate. In either case it restarts the current jar and then
 * removes the helper directory. Exit code 0 means the jar was replaced, 1 means a timeout or a
 * mismatch, and 2 means the argument count was wrong.
 */
package com.raldanor.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Swaps a downloaded jar in once the old process has ended. Updater copies only this class file
 * into a temporary folder and runs it from there, so it uses the JDK alone and declares no nested,
 * anonymous or local classes. Its output goes to raldanor-update.log beside the jar.
 */
public final class StandaloneUpdater {
    /**
     * With the 200 ms poll in waitForExit, this allows roughly 300 checks before giving up.
     */
    private static final long waitSeconds = 60;

    private StandaloneUpdater() {
    }

    /**
     * Positional arguments, in the order Updater passes them: pid, current jar, candidate jar,
     * working directory, expected SHA-256, java command, helper directory.
     */
    public static void main(String[] args) throws Exception {
        // A wrong argument count exits with status 2 before anything is parsed.
        if (args.length != 7) {
            System.out.println("Usage: StandaloneUpdater <pid> <current jar> <candidate jar> <working directory>"
                    + " <sha256> <java command> <helper directory>");
            System.exit(2);
        }
        // A non-numeric pid makes parseLong throw, which ends main before any file is touched.
        long pid = Long.parseLong(args[0]);
        Path currentJar = Path.of(args[1]);
        Path candidate = Path.of(args[2]);
        Path workingDirectory = Path.of(args[3]);
        String expectedSha256 = args[4];
        String java = args[5];
        Path helperDirectory = Path.of(args[6]);

        System.out.println("Waiting for process " + pid + " to end");
        // On timeout the candidate and helper directory are deleted and the process exits with 1
        // without restarting anything.
        if (!waitForExit(pid)) {
            // Replacing the jar under a live process could break it, so the update is dropped.
            System.out.println("Process " + pid + " still runs after " + waitSeconds + " s; update cancelled");
            Files.deleteIfExists(candidate);
            deleteTree(helperDirectory);
            System.exit(1);
        }

        String actualSha256 = sha256(candidate);
        // The comparison ignores case because HexFormat produces lowercase hex, while the expected
        // value may come in either case.
        boolean verified = actualSha256.equalsIgnoreCase(expectedSha256);
        if (verified) {
            System.out.println("Replacing " + currentJar + " with " + candidate);
            // REPLACE_EXISTING overwrites the current jar, and afterwards the candidate path no
            // longer exists.
            Files.move(candidate, currentJar, StandardCopyOption.REPLACE_EXISTING);
        } else {
            System.out.println("SHA-256 mismatch: expected " + expectedSha256 + ", got " + actualSha256
                    + "; deleting " + candidate + " and keeping " + currentJar);
            Files.deleteIfExists(candidate);
        }

        // The old process ended expecting a restart, so the current jar is started either way.
        System.out.println("Starting " + java + " -jar " + currentJar + " in " + workingDirectory);
        // The child's output and errors are merged and discarded, so nothing from the restarted
        // application reaches this log; start returns without waiting for the child.
        new ProcessBuilder(java, "-jar", currentJar.toString())
                .directory(workingDirectory.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();

        System.out.println("Deleting " + helperDirectory);
        // The helper directory is removed only after the restart has been launched.
        deleteTree(helperDirectory);
        // A mismatch still restarts the old jar but exits with 1.
        System.exit(verified ? 0 : 1);
    }

    /**
     * Polls the pid; a pid that no longer exists counts as ended.
     */
    private static boolean waitForExit(long pid) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(waitSeconds);
        // ProcessHandle.of is empty for an unknown pid, which ends the loop and reports the
        // process as ended.
        while (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
            // The deadline is checked after each alive test, so a process that ends just before
            // the deadline still counts as exited.
            if (System.nanoTime() > deadline) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }

    private static String sha256(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The file is hashed in 64 KiB chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = Files.newInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        // The digest becomes 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Children are deleted before their folder; a helper folder that is already gone is skipped.
     */
    private static void deleteTree(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            // In reverse order each path under a folder comes before the folder itself, so files
            // and subfolders are deleted before the folders that hold them.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
