/*
 * Builds a per-installation identity from a random ID kept in a file under the user data root,
 * plus a hash of that ID and some local environment values. current() first reads the stored ID,
 * creating and saving a new one when the file is missing or blank, and then hashes the combined
 * material. The ID stays the same across runs, while the fingerprint changes whenever one of the
 * mixed-in values does.
 */
package app.ui;

import com.raldanor.core.UserDataPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

public final class DeviceIdentity
{
    private static final Path IDENTITY_FILE = UserDataPaths.root().resolve(Path.of("auth", "installation.id"));
    /**
     * Shared across calls and used only when a new ID has to be generated.
     */
    private static final SecureRandom random = new SecureRandom();

    public final String deviceId;
    public final String fingerprint;

    private DeviceIdentity(String deviceId, String fingerprint)
    {
        this.deviceId = deviceId;
        this.fingerprint = fingerprint;
    }

    public static DeviceIdentity current() throws LicenseException
    {
        String id = readOrCreateId();
        // The values are joined with '|' in a fixed order, so the hash depends on the user name,
        // OS name and architecture, default locale tag and processor count. For example, a
        // different core count keeps the same deviceId but gives a new fingerprint.
        String material = String.join("|",
                id,
                System.getProperty("user.name", ""),
                System.getProperty("os.name", ""),
                System.getProperty("os.arch", ""),
                Locale.getDefault().toLanguageTag(),
                String.valueOf(Runtime.getRuntime().availableProcessors()));
        return new DeviceIdentity(id, hashString(material));
    }

    private static String readOrCreateId() throws LicenseException
    {
        try
        {
            if (Files.isRegularFile(IDENTITY_FILE))
            {
                // Trimmed so that the line separator appended on write is not part of the ID.
                String existing = Files.readString(IDENTITY_FILE, StandardCharsets.UTF_8).trim();
                if (!existing.isBlank())
                {
                    return existing;
                }
            }
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            // 32 random bytes encode to 43 URL-safe characters with no padding.
            String generated = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            Files.createDirectories(IDENTITY_FILE.getParent());
            Files.writeString(IDENTITY_FILE, generated + System.lineSeparator(), StandardCharsets.UTF_8);
            // Restrict the file to its owner where the file system supports POSIX permissions
            try
            {
                Files.setPosixFilePermissions(IDENTITY_FILE, PosixFilePermissions.fromString("rw-------"));
            }
            catch (IOException | UnsupportedOperationException ignored)
            {
            }
            return generated;
        }
        catch (IOException ex)
        {
            // A failure to read, create the directory or write surfaces as LicenseException; only
            // the permission step above may fail quietly.
            throw new LicenseException("Could not prepare RaldaNor device identity", ex);
        }
    }

    private static String hashString(String value)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }
}
