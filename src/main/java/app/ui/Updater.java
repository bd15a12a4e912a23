/*
 * Checks a signed release manifest and, when the running JAR differs, downloads and verifies a new
 * JAR beside it and starts a separate helper process. checkForUpdate drives the flow. It returns
 * DEVELOPMENT when no JAR is located. Otherwise fetchManifest fetches a size-limited manifest,
 * parseManifest verifies its signature and fields, and downloadUpdate streams the file while
 * hashing it and bounding its size. The helper's class file is copied to a temporary directory and
 * launched with this process's id, both JAR paths, the working directory, the expected hash and
 * the java command; its output goes to a log file beside the JAR.
 */
package app.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldanor.update.StandaloneUpdater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public final class Updater {
    private static final URI defaultManifestUri =
            URI.create("https://files.service.example/releases/manifest.json");
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Two to four dot-separated numeric parts with an optional suffix after "-" or "+": "1.4" and
     * "2.0.1-beta.2" match, while "3" and "v1.2" don't.
     */
    private static final Pattern versionPattern =
            Pattern.compile("[0-9]+(?:\\.[0-9]+){1,3}(?:[-+][A-Za-z0-9.-]+)?");
    /**
     * Exactly 64 lowercase hex digits; parseManifest lowercases the hash first, so upper-case hex
     * in the manifest is still accepted.
     */
    private static final Pattern sha256Pattern = Pattern.compile("[0-9a-f]{64}");

    private final AuthConfig config;
    /**
     * Fixed at construction; each fetchManifest call re-checks it with requireTrustedUri before
     * any request is sent.
     */
    private final URI manifestUri;
    private final HttpClient httpClient;

    public Updater(AuthConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        // The manifest location can only be overridden when not running from a packaged JAR.
        URI manifest;
        // An empty locateJar result is the same test that makes checkForUpdate return DEVELOPMENT.
        if (CodeFingerprint.locateJar().isEmpty()) {
            String override = System.getProperty("raldanor.update.manifestUrl");
            // A blank or missing system property falls through to the environment variable, and
            // then to the default.
            if (override == null || override.isBlank()) {
                override = System.getenv("RALDANOR_UPDATE_MANIFEST_URL");
            }
            manifest = override != null && !override.isBlank()
                    ? URI.create(override.trim())
                    : defaultManifestUri;
        } else {
            manifest = defaultManifestUri;
        }
        this.manifestUri = manifest;
        // Redirects are not followed, so a moved manifest or download shows up as a non-200 status
        // and fails.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(config.requestTimeout())
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * CURRENT means the running JAR matches the manifest; DEVELOPMENT means no JAR was found and
     * nothing was checked; RESTART_REQUIRED means the helper process was started.
     */
    public enum UpdateResult {
        CURRENT,
        DEVELOPMENT,
        RESTART_REQUIRED
    }

    /**
     * status receives progress messages on the calling thread; it must be non-null even when
     * DEVELOPMENT is returned before any message.
     */
    public UpdateResult checkForUpdate(Consumer<String> status) throws UpdateException {
        Objects.requireNonNull(status, "status");
        Path jar = CodeFingerprint.locateJar().orElse(null);
        if (jar == null) {
            return UpdateResult.DEVELOPMENT;
        }

        status.accept("Checking for updates...");
        UpdateManifest manifest = fetchManifest();
        String currentSha256;
        try {
            currentSha256 = CodeFingerprint.hashFile(jar);
        } catch (IOException e) {
            throw new UpdateException("Could not verify the current RaldaNor file.", e);
        }
        // Both the version text and the JAR's hash must match. A rebuilt JAR with the same
        // version, or a matching file under a different configured version, still leads to a
        // download.
        if (manifest.version().equals(config.version())
                && manifest.sha256().equalsIgnoreCase(currentSha256)) {
            return UpdateResult.CURRENT;
        }

        status.accept("Downloading RaldaNor v" + manifest.version() + "...");
        // The returned candidate has already passed the size and hash checks; below, it is deleted
        // only if the helper can't be started.
        Path candidate = downloadUpdate(manifest, jar);
        try {
            String expectedSha256 = manifest.sha256();
            // Only the helper's class file is copied into a fresh temporary directory, which
            // becomes the child's classpath, so the child doesn't load classes from the current
            // JAR.
            Path helperRoot = Files.createTempDirectory("raldanor-updater-");
            Path helperClass = helperRoot.resolve("com/raldanor/update/StandaloneUpdater.class");
            Files.createDirectories(helperClass.getParent());
            try (InputStream helper = StandaloneUpdater.class.getResourceAsStream("StandaloneUpdater.class")) {
                if (helper == null) {
                    throw new IOException("Standalone updater class is missing");
                }
                Files.copy(helper, helperClass, StandardCopyOption.REPLACE_EXISTING);
            }

            // Prefers the exact executable of this process, and falls back to java.home's bin
            // directory when the platform reports none.
            String java = ProcessHandle.current().info().command().orElseGet(Updater::javaBinaryPath);
            Path workingDirectory = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
            // jar.getParent() is non-null here, because downloadUpdate has already refused a JAR
            // without a parent directory.
            Path logFile = jar.getParent().resolve("raldanor-update.log");
            // Arguments are positional, so their order must match what the helper reads. The
            // process is not awaited, and stdout and stderr both go to the log file, which each
            // run overwrites.
            new ProcessBuilder(
                    java,
                    "-cp",
                    helperRoot.toString(),
                    StandaloneUpdater.class.getName(),
                    Long.toString(ProcessHandle.current().pid()),
                    jar.toString(),
                    candidate.toString(),
                    workingDirectory.toString(),
                    expectedSha256,
                    java,
                    helperRoot.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(logFile.toFile())
                    .start();
        } catch (IOException e) {
            deleteQuietly(candidate);
            throw new UpdateException("Could not start the RaldaNor updater.", e);
        }
        return UpdateResult.RESTART_REQUIRED;
    }

    /**
     * Checking the manifest URI against itself leaves only the scheme rule: https, or http to a
     * loopback name.
     */
    private UpdateManifest fetchManifest() throws UpdateException {
        requireTrustedUri(manifestUri, manifestUri);
        HttpRequest request = HttpRequest.newBuilder(manifestUri)
                .timeout(config.requestTimeout())
                .header("Accept", "application/json")
                .header("User-Agent", "RaldaNor-Updater/" + config.version())
                .GET()
                .build();

        try {
            HttpResponse<String> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only exactly 200 is accepted, so a 204 or any 3xx is an error.
            if (response.statusCode() != 200) {
                throw new UpdateException("Update manifest returned HTTP " + response.statusCode() + ".");
            }
            // The limit is 65,536 UTF-8 bytes, checked after the whole body has been read into
            // memory.
            if (response.body().getBytes(StandardCharsets.UTF_8).length > 64 * 1024L) {
                throw new UpdateException("Update manifest is too large.");
            }
            // A new verifier is created for each fetch; any LicenseException it raises is reported
            // as a rejected signature.
            return parseManifest(response.body(), new LicenseVerifier(), manifestUri);
        } catch (IOException e) {
            throw new UpdateException("Could not reach the RaldaNor update server.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UpdateException("Update check was interrupted.", e);
        } catch (LicenseException e) {
            throw new UpdateException("Update manifest signature was rejected.", e);
        }
    }

    /**
     * Verifies the envelope first and reads only the verified payload. All fields are extracted
     * before any check, so a missing text field is reported before an unsupported schema. A
     * missing schema or size becomes -1 and fails its check, and a missing mandatory flag reads as
     * true.
     */
    private static UpdateManifest parseManifest(
            String responseBody, LicenseVerifier verifier, URI manifestUri) throws UpdateException {
        try {
            JsonNode envelope = mapper.readTree(responseBody);
            byte[] payload = verifier.verifySignature(
                    requireText(envelope, "payload"), requireText(envelope, "signature"));
            JsonNode node = mapper.readTree(payload);
            int schema = node.path("schema").asInt(-1);
            String version = requireText(node, "version");
            String sha256 = requireText(node, "sha256").toLowerCase(Locale.ROOT);
            long size = node.path("size").asLong(-1);
            URI downloadUrl = URI.create(requireText(node, "download_url"));
            Instant publishedAt = Instant.parse(requireText(node, "published_at"));
            boolean mandatory = node.path("mandatory").asBoolean(true);

            if (schema != 1) {
                throw new UpdateException("Unsupported update manifest schema.");
            }
            if (!versionPattern.matcher(version).matches()) {
                throw new UpdateException("Update manifest contains an invalid version.");
            }
            if (!sha256Pattern.matcher(sha256).matches()) {
                throw new UpdateException("Update manifest contains an invalid SHA-256 hash.");
            }
            // The cap is 512 MiB (536,870,912 bytes), so a size of 0, or of 600,000,000, is
            // refused.
            if (size <= 0 || size > 512L * 1024L * 1024L) {
                throw new UpdateException("Update manifest contains an invalid file size.");
            }
            // The download must use the manifest's host, under the same scheme rule.
            requireTrustedUri(downloadUrl, manifestUri);
            return new UpdateManifest(schema, version, sha256, size, downloadUrl, publishedAt, mandatory);
        } catch (LicenseException e) {
            throw new UpdateException("Update manifest signature was rejected.", e);
        } catch (IOException | IllegalArgumentException | DateTimeParseException e) {
            throw new UpdateException("Update manifest is invalid.", e);
        }
    }

    /**
     * Streams into a hidden .part temp file in the JAR's directory, then renames it atomically to
     * a hidden candidate with a random name. After a successful move the temp path no longer
     * exists, so the finally delete only matters on failure.
     */
    private Path downloadUpdate(UpdateManifest manifest, Path currentJar) throws UpdateException {
        Path directory = currentJar.getParent();
        if (directory == null) {
            throw new UpdateException("RaldaNor update directory is unavailable.");
        }

        Path temporary;
        try {
            temporary = Files.createTempFile(
                    directory, ".raldanor-update-", ".jar.part");
        } catch (IOException e) {
            throw new UpdateException("RaldaNor cannot write updates beside the current JAR.", e);
        }

        HttpRequest request = HttpRequest.newBuilder(manifest.downloadUrl())
                .timeout(config.requestTimeout().multipliedBy(10))
                .header("Accept", "application/java-archive, application/octet-stream")
                .header("User-Agent", "RaldaNor-Updater/" + config.version())
                .GET()
                .build();

        try {
            HttpResponse<InputStream> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                // Closing the unread body releases the connection.
                response.body().close();
                throw new UpdateException("RaldaNor download returned HTTP " + response.statusCode() + ".");
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream input = response.body();
                    OutputStream output = Files.newOutputStream(temporary)) {
                int read;
                // Size is checked before each chunk is hashed or written. Example: with a manifest
                // size of 1000, reads of 800 then 300 bytes fail at a total of 1100, and the extra
                // bytes never reach the file.
                while ((read = input.read(buffer)) >= 0) {
                    total += read;
                    if (total > manifest.size() || total > 512L * 1024L * 1024L) {
                        throw new UpdateException("Downloaded RaldaNor file is larger than expected.");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }

            String actualSha256 = HexFormat.of().formatHex(digest.digest());
            // A body shorter than declared passes the loop but fails the exact-size check here;
            // HexFormat produces lowercase hex, matching the lowercased manifest hash.
            if (total != manifest.size() || !actualSha256.equals(manifest.sha256())) {
                throw new UpdateException("Downloaded RaldaNor file failed integrity verification.");
            }

            Path candidate = directory.resolve("." + currentJar.getFileName() + ".update-"
                    + UUID.randomUUID() + ".jar");
            // Both paths are in the same directory, which the atomic rename relies on.
            return Files.move(temporary, candidate, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UpdateException("Could not download the RaldaNor update.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UpdateException("RaldaNor download was interrupted.", e);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so its absence is treated as a broken
            // runtime rather than as an update failure.
            throw new IllegalStateException("SHA-256 is unavailable", e);
        } finally {
            deleteQuietly(temporary);
        }
    }

    /**
     * Scheme and host are compared in lower case. An https URI on a different host, or http to a
     * non-loopback host, is refused.
     */
    private static void requireTrustedUri(URI uri, URI manifestUri) throws UpdateException {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String manifestHost = manifestUri.getHost() == null
                ? ""
                : manifestUri.getHost().toLowerCase(Locale.ROOT);
        boolean loopback = "localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host);
        boolean safeScheme = "https".equals(scheme) || (loopback && "http".equals(scheme));
        if (!safeScheme || !host.equals(manifestHost)) {
            throw new UpdateException("Update manifest points to an untrusted download location.");
        }
    }

    /**
     * Only non-blank JSON strings qualify, so numbers or booleans are refused; the returned text
     * is trimmed.
     */
    private static String requireText(JsonNode node, String field) throws UpdateException {
        JsonNode value = node.get(field);
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new UpdateException("Update manifest is missing " + field + ".");
        }
        return value.asText().trim();
    }

    /**
     * Used only when the process command is unknown; on Windows it picks javaw.exe, the launcher
     * without a console, and elsewhere java.
     */
    private static String javaBinaryPath() {
        String executable = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "javaw.exe"
                : "java";
        return Path.of(System.getProperty("java.home"), "bin", executable).toString();
    }

    /**
     * A null path or a file that is already gone is a no-op.
     */
    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best-effort cleanup; failures are ignored.
        }
    }
}
