/*
 * Publishes an accepted LicenseGrant as JVM-wide system properties, so any code in the process can
 * check access through isPermitted without holding the grant. applySession writes the properties
 * and clear removes them. isPermitted reads them back on every call, using the same wildcard rules
 * as LicenseGrant.allows but checking only the access expiry.
 */
package app.ui;

import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public final class SessionProperties
{
    public static void applySession(LicenseGrant grant)
    {
        System.setProperty("raldanor.auth.enforce", "true");
        System.setProperty("raldanor.authenticated", "true");
        System.setProperty("raldanor.auth.userId", grant.userId);
        System.setProperty("raldanor.auth.expiresAt", grant.expiresAt);
        System.setProperty("raldanor.auth.deviceId", grant.deviceId);
        System.setProperty("raldanor.user.name", grant.displayName);
        // Only the first 32 hex characters of the token's SHA-256 are published, never the token
        // itself.
        System.setProperty("raldanor.user.token", LicenseGrant.sha256Hex(grant.token).substring(0, 32));
        System.setProperty("raldanor.user.permissions", String.join(",", grant.permissions));
    }

    public static void clear()
    {
        System.clearProperty("raldanor.auth.enforce");
        System.clearProperty("raldanor.authenticated");
        System.clearProperty("raldanor.auth.userId");
        System.clearProperty("raldanor.auth.expiresAt");
        System.clearProperty("raldanor.auth.deviceId");
        System.clearProperty("raldanor.user.name");
        System.clearProperty("raldanor.user.token");
        System.clearProperty("raldanor.user.permissions");
    }

    public static boolean isPermitted(String permission)
    {
        // When the enforce flag is absent, as before applySession or after clear, every check
        // passes.
        if (!Boolean.getBoolean("raldanor.auth.enforce"))
        {
            return true;
        }
        if (!Boolean.getBoolean("raldanor.authenticated") || isExpired())
        {
            return false;
        }
        // The permission argument must be non-null.
        String normalized = permission.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank())
        {
            return true;
        }
        // The permissions are parsed from the comma-joined property on each call, so a later
        // applySession takes effect at once.
        Set<String> granted = Arrays.stream(System.getProperty("raldanor.user.permissions", "").split(","))
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .filter(value -> !value.isBlank())
                .collect(Collectors.toUnmodifiableSet());
        if (granted.contains("*") || granted.contains("admin") || granted.contains(normalized))
        {
            return true;
        }
        // Walk up the dotted name looking for a "prefix.*" wildcard grant
        int dot = normalized.lastIndexOf('.');
        while (dot > 0)
        {
            if (granted.contains(normalized.substring(0, dot) + ".*"))
            {
                return true;
            }
            dot = normalized.lastIndexOf('.', dot - 1);
        }
        return false;
    }

    private static boolean isExpired()
    {
        // Reads only the access expiry. A blank or unparsable value counts as expired, and the
        // same 15-second margin as in LicenseGrant applies.
        String expiresAt = System.getProperty("raldanor.auth.expiresAt", "");
        if (expiresAt.isBlank())
        {
            return true;
        }
        try
        {
            return Instant.now().isAfter(Instant.parse(expiresAt).minusSeconds(15));
        }
        catch (RuntimeException ex)
        {
            return true;
        }
    }
}
