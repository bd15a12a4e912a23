/*
 * Talks to the remote auth API with JSON POST requests and returns only data that has passed
 * signature verification. login checks its inputs, collects device and client details, and sends
 * them through postSigned, which calls post, requires a payload/signature envelope, passes it to
 * the verifier and parses the returned bytes. toSession turns an accepted AuthResponse into a
 * LicenseGrant, which login then checks for dashboard permission and expiry. Non-2xx replies
 * become a LicenseException through rejectionFor. logout sends a best-effort request that carries
 * the grant's bearer token.
 */
package app.ui;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class AuthClient {
    /**
     * Shared by every instance and every static parse; unknown JSON fields are ignored, so extra
     * server fields don't fail parsing.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final HttpClient httpClient;
    public final AuthConfig config;
    public final boolean insecureMode;
    /**
     * Starts null and is built by verifier() on first use, so constructing the client sets up no
     * signature checking.
     */
    private LicenseVerifier verifier;

    public AuthClient(AuthConfig config) {
        this.config = config;

        this.verifier = null;
        this.insecureMode = false;

        // Redirects are never followed, so a 3xx reply reaches post as a non-2xx status and
        // becomes a rejection; the connect timeout equals the per-request timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(config.requestTimeout())
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    @SneakyThrows
    public LicenseGrant login(String username, char[] authCode) {
        // A null username becomes empty text, so the blank check rejects null, empty and
        // whitespace-only names alike.
        String subject = username == null ? "" : username.trim();
        if (subject.isBlank()) {
            throw new LicenseException("Username is required");
        }
        if (authCode == null || authCode.length == 0) {
            throw new LicenseException("Auth code is required");
        }

        DeviceIdentity id = DeviceIdentity.current();
        // The code is copied out before the caller's array is filled with NUL characters, so the
        // caller's array no longer holds it after this call.
        String linkCode = new String(authCode);
        Arrays.fill(authCode, '\0');

        // The token argument is blank, so post adds no Authorization header; the os field joins
        // os.name, os.version and os.arch with slashes, and a random UUID is sent as the nonce.
        AuthResponse response = postSigned(
                "/auth/login",
                new LoginRequest(
                        subject,
                        linkCode,
                        id.deviceId,
                        id.fingerprint,
                        config.version(),
                        CodeFingerprint.jarFingerprint(),
                        String.format(Locale.ROOT, "%s/%s/%s",
                                System.getProperty("os.name", ""),
                                System.getProperty("os.version", ""),
                                System.getProperty("os.arch", "")),
                        UUID.randomUUID().toString()),
                "",
                AuthResponse.class);
        // The grant gets the device id that was sent in the request, not a value taken from the
        // server reply.
        LicenseGrant session = toSession(response, id.deviceId);
        // Permission is checked before expiry, so an account without dashboard access gets that
        // message even if its session has also expired.
        if (!session.allows("dashboard")) {
            throw new LicenseException("This account does not have dashboard access");
        }
        if (session.hasExpired()) {
            throw new LicenseException("Subscription or session is expired");
        }
        return session;
    }

    /**
     * Returns at once for a null grant or one whose valid flag is false; the reply body is never
     * read.
     */
    public void logout(LicenseGrant license) {
        if (license == null || !license.valid) {
            return;
        }
        try {
            post(
                    "/auth/logout",
                    new LogoutRequest(license.account, license.deviceId, UUID.randomUUID().toString()),
                    license.token);
        } catch (LicenseException ignored) {
            // Logout is best-effort; failures are ignored.
        }
    }

    /**
     * The order matters: post returns the raw body of a 2xx reply, the outer JSON is read only as
     * an envelope, and only the bytes returned by verifySignature are parsed into responseType. A
     * missing payload or signature fails before any verifier is built.
     */
    public <T> T postSigned(String path, Object body, String token, Class<T> responseType) throws LicenseException {
        SignedEnvelope envelope = parseJson(post(path, body, token), SignedEnvelope.class);
        if (envelope.payload() == null || envelope.signature() == null) {
            throw new LicenseException("Auth API returned an unsigned response");
        }
        byte[] payload = verifier().verifySignature(envelope.payload(), envelope.signature());
        return parseJson(new String(payload, StandardCharsets.UTF_8), responseType);
    }

    /**
     * Jackson's serialization errors are IOExceptions, so a body that can't be written as JSON is
     * reported as "Auth API is unreachable", just like a network failure.
     */
    private String post(String path, Object body, String token) throws LicenseException {
        try {
            String json = mapper.writeValueAsString(body);
            HttpRequest.Builder builder = HttpRequest.newBuilder(config.resolve(path))
                    .timeout(config.requestTimeout())
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "RaldaNor/" + config.version())
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
            // A null or blank token sends no Authorization header, which is how login posts before
            // it has a session.
            if (token != null && !token.isBlank()) {
                builder.header("Authorization", "Bearer " + token);
            }

            HttpResponse<String> response = httpClient.send(builder.build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status outside 200–299, for example a 302 (redirects aren't followed) or a 401,
            // goes through rejectionFor.
            if (response.statusCode() < 200 || response.statusCode() > 299) {
                throw rejectionFor(response.body(), response.statusCode());
            }
            return response.body();
        } catch (IOException e) {
            throw new LicenseException("Auth API is unreachable", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new LicenseException("Auth request was interrupted", e);
        }
    }

    /**
     * Returns the exception rather than throwing it, so post can throw it. A signed error body
     * whose verified payload parses with a non-blank message yields that message. An unsigned,
     * unverifiable or unparsable body, or a blank message, yields for example "Auth API rejected
     * the request (HTTP 403)".
     */
    private LicenseException rejectionFor(String body, int status) {
        try {
            SignedEnvelope envelope = parseJson(body, SignedEnvelope.class);
            if (envelope.payload() != null && envelope.signature() != null) {
                byte[] payload = verifier().verifySignature(envelope.payload(), envelope.signature());
                AuthResponse response = parseJson(new String(payload, StandardCharsets.UTF_8), AuthResponse.class);
                if (response.message() != null && !response.message().isBlank()) {
                    return new LicenseException(response.message());
                }
            }
        } catch (LicenseException ignored) {
            // Fall back to the generic status message below.
        }
        return new LicenseException("Auth API rejected the request (HTTP " + status + ")");
    }

    /**
     * Builds one LicenseVerifier per client on first use and reuses it for later responses and
     * error bodies.
     */
    private LicenseVerifier verifier() throws LicenseException {
        if (verifier == null) {
            verifier = new LicenseVerifier();
        }
        return verifier;
    }

    /**
     * A null body is parsed as empty text, so it fails as invalid JSON through the same
     * LicenseException path.
     */
    private static <T> T parseJson(String json, Class<T> type) throws LicenseException {
        try {
            return mapper.readValue(json == null ? "" : json, type);
        } catch (IOException e) {
            throw new LicenseException("Auth API returned invalid JSON", e);
        }
    }

    /**
     * Checks run in this order: null response, then the ok flag (using the server's message, or
     * "Auth rejected" if that is blank), then the user, session and license sections. Permissions
     * may be absent and then become an empty set. The LinkedHashSet drops duplicates and keeps
     * first-seen order, so ["a","b","a"] becomes [a, b]. Expiry strings are passed through
     * unparsed.
     */
    public LicenseGrant toSession(AuthResponse response, String expectedDeviceId) throws LicenseException {
        if (response == null) {
            throw new LicenseException("Auth API returned an empty response");
        }
        if (!response.ok()) {
            throw new LicenseException(response.message() == null || response.message().isBlank()
                    ? "Auth rejected"
                    : response.message());
        }
        if (response.user() == null || response.session() == null || response.license() == null) {
            throw new LicenseException("Auth API returned an incomplete session");
        }

        List<String> privileges = response.permissions() == null ? List.of() : response.permissions();
        LinkedHashSet<String> permissions = new LinkedHashSet<>(privileges);
        return new LicenseGrant(
                response.user().id(),
                response.user().username(),
                response.user().displayName(),
                response.session().id(),
                response.session().token(),
                expectedDeviceId,
                response.session().expiresAt(),
                response.license().expiresAt(),
                permissions,
                config.baseUri(),
                response.session().heartbeatAfterSeconds());
    }

    /**
     * Public request body that adds session_id to the same device and client fields login sends,
     * with snake_case JSON keys.
     */
    public record SessionRequest(
            @JsonProperty("session_id") String sessionId,
            @JsonProperty("device_id") String deviceId,
            @JsonProperty("device_fingerprint") String deviceFingerprint,
            @JsonProperty("client_version") String clientVersion,
            @JsonProperty("client_hash") String clientHash,
            @JsonProperty("nonce") String nonce) {
    }

    /**
     * Component order matches the constructor call in login; the JSON keys are snake_case to match
     * the API.
     */
    record LoginRequest(
            @JsonProperty("username") String username,
            @JsonProperty("auth_code") String authCode,
            @JsonProperty("device_id") String deviceId,
            @JsonProperty("device_fingerprint") String deviceFingerprint,
            @JsonProperty("client_version") String clientVersion,
            @JsonProperty("client_hash") String clientHash,
            @JsonProperty("os") String os,
            @JsonProperty("nonce") String nonce) {
    }

    record LogoutRequest(
            @JsonProperty("session_id") String sessionId,
            @JsonProperty("device_id") String deviceId,
            @JsonProperty("nonce") String nonce) {
    }

    /**
     * Both verified login payloads and verified error payloads parse into this record; a missing
     * ok field reads as false, so toSession rejects it.
     */
    public record AuthResponse(
            @JsonProperty("ok") boolean ok,
            @JsonProperty("message") String message,
            @JsonProperty("user") UserInfo user,
            @JsonProperty("session") SessionInfo session,
            @JsonProperty("license") LicenseInfo license,
            @JsonProperty("permissions") List<String> permissions) {
    }

    record UserInfo(
            @JsonProperty("id") String id,
            @JsonProperty("username") String username,
            @JsonProperty("display_name") String displayName) {
    }

    /**
     * A missing heartbeat_after_seconds parses as 0 because the component is a primitive int.
     */
    record SessionInfo(
            @JsonProperty("id") String id,
            @JsonProperty("token") String token,
            @JsonProperty("expires_at") String expiresAt,
            @JsonProperty("heartbeat_after_seconds") int heartbeatAfterSeconds) {
    }

    record LicenseInfo(@JsonProperty("expires_at") String expiresAt) {
    }

    /**
     * Outer wrapper of a signed reply; both strings go unchanged to verifySignature.
     */
    record SignedEnvelope(
            @JsonProperty("payload") String payload,
            @JsonProperty("signature") String signature) {
    }
}
