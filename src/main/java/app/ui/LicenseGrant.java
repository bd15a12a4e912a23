/*
 * Holds the immutable result of a successful license check: the user, the session token, the
 * expiry times and a normalized permission set. The constructor cleans every input once, so allows
 * and hasExpired can compare values directly. sha256Hex is a helper that SessionProperties uses to
 * publish a token digest.
 */
package app.ui;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class LicenseGrant
{
    final String userId;
    public final String username;
    public final String displayName;
    public final String account;
    public final String token;
    final String deviceId;
    final String expiresAt;
    private final String refreshExpiresAt;
    final Set<String> permissions;
    private final URI endpoint;
    public final int pollIntervalSeconds;
    public final boolean valid;

    public LicenseGrant(String userId, String username, String displayName, String account, String token,
                        String deviceId, String expiresAt, String refreshExpiresAt,
                        Set<String> permissions, URI endpoint, int pollIntervalSeconds)
    {
        this.userId = trimOrEmpty(userId);
        this.username = trimOrEmpty(username);
        // Falls back to the username when no display name is given.
        this.displayName = trimOrEmpty(displayName).isBlank()
                ? this.username
                : trimOrEmpty(displayName);
        this.account = trimOrEmpty(account);
        this.token = trimOrEmpty(token);
        this.deviceId = trimOrEmpty(deviceId);
        this.expiresAt = trimOrEmpty(expiresAt);
        this.refreshExpiresAt = trimOrEmpty(refreshExpiresAt);

        // permissions must be non-null. Each entry is trimmed and lower-cased and blanks are
        // dropped, so " Reports.View " and "reports.view" collapse into one entry. Set.copyOf then
        // makes the set unmodifiable.
        Set<String> normalized = new LinkedHashSet<>();
        for (String permission : permissions)
        {
            String cleaned = trimOrEmpty(permission).toLowerCase(Locale.ROOT);
            if (!cleaned.isBlank())
            {
                normalized.add(cleaned);
            }
        }
        this.permissions = Set.copyOf(normalized);
        this.endpoint = endpoint;
        // Floors the interval at 60 seconds: a value of 10 becomes 60, while 300 stays 300.
        this.pollIntervalSeconds = Math.max(60, pollIntervalSeconds);
        this.valid = true;
    }

    public boolean allows(String permission)
    {
        String normalized = trimOrEmpty(permission).toLowerCase(Locale.ROOT);
        // An empty or null request is always allowed.
        if (normalized.isBlank())
        {
            return true;
        }
        if (permissions.contains("*") || permissions.contains("admin") || permissions.contains(normalized))
        {
            return true;
        }
        // Walk up the dotted name looking for a "prefix.*" wildcard grant
        int dot = normalized.lastIndexOf('.');
        // For "reports.export.pdf" this tries "reports.export.*" and then "reports.*". The loop
        // stops at a dot in position 0, so a name that starts with a dot never matches ".*".
        while (dot > 0)
        {
            String wildcard = normalized.substring(0, dot) + ".*";
            if (permissions.contains(wildcard))
            {
                return true;
            }
            dot = normalized.lastIndexOf('.', dot - 1);
        }
        return false;
    }

    public boolean hasExpired()
    {
        // The grant counts as expired if either the access timestamp or the refresh timestamp has
        // passed.
        return isExpiredAt(expiresAt) || isExpiredAt(refreshExpiresAt);
    }

    private static boolean isExpiredAt(String timestamp)
    {
        // A blank or unparsable timestamp counts as expired, so a grant without expiry data is
        // never treated as live.
        if (timestamp.isBlank())
        {
            return true;
        }
        try
        {
            // Applies a 15-second margin: with an expiry of 12:00:00, the grant is treated as
            // expired from just after 11:59:45.
            return Instant.now().isAfter(Instant.parse(timestamp).minusSeconds(15));
        }
        catch (RuntimeException ex)
        {
            return true;
        }
    }

    private static String trimOrEmpty(String value)
    {
        return value == null ? "" : value.trim();
    }

    static String sha256Hex(String value)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null value is hashed as the empty string instead of throwing.
            return HexFormat.of().formatHex(digest.digest(Objects.toString(value, "").getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }
}
