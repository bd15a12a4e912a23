/*
 * Keeps login-form preferences in a properties file under the user data root: whether to remember
 * the username and the auth code, and the remembered values themselves. Every public method
 * reloads the file, so nothing is cached between calls. Writers load the file, change only their
 * own keys and store the whole set back, which keeps any other keys intact. The getters check the
 * remember flags and return an empty string when a flag is off.
 */
package app.ui;

import com.raldanor.core.UserDataPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class AuthPreferences
{
    private static final Path PREFERENCES_FILE = UserDataPaths.root().resolve(Path.of("auth", "preferences.properties"));

    public static String getLastUsername()
    {
        Properties properties = load();
        if (!readRememberUsername(properties))
        {
            return "";
        }
        // The value is trimmed again on read, so a hand-edited entry with spaces still comes back
        // clean, and a missing key yields an empty string.
        return properties.getProperty("lastUsername", "").trim();
    }

    public static String getAuthCode()
    {
        Properties properties = load();
        if (!readRememberAuthCode(properties))
        {
            return "";
        }
        return properties.getProperty("authCode", "");
    }

    public static boolean isRememberUsername()
    {
        return readRememberUsername(load());
    }

    public static boolean isRememberAuthCode()
    {
        return readRememberAuthCode(load());
    }

    /**
     * A null username is stored as empty when remembering is on. The auth code is kept only when
     * remembering is on and the array is non-empty. Otherwise the key is removed, so getAuthCode
     * then returns an empty string.
     */
    public static void save(String username, char[] authCode, boolean rememberUsername, boolean rememberAuthCode)
    {
        String normalizedUsername = username == null ? "" : username.trim();
        Properties properties = load();
        properties.setProperty("rememberUsername", Boolean.toString(rememberUsername));
        properties.setProperty("rememberAuthCode", Boolean.toString(rememberAuthCode));
        if (rememberUsername)
        {
            properties.setProperty("lastUsername", normalizedUsername);
        }
        else
        {
            properties.remove("lastUsername");
        }
        if (rememberAuthCode && authCode != null && authCode.length > 0)
        {
            properties.setProperty("authCode", new String(authCode));
        }
        else
        {
            properties.remove("authCode");
        }
        store(properties);
    }

    public static void clearRememberedUsername()
    {
        Properties properties = load();
        properties.setProperty("rememberUsername", Boolean.FALSE.toString());
        properties.remove("lastUsername");
        store(properties);
    }

    public static void clearRememberedAuthCode()
    {
        Properties properties = load();
        properties.setProperty("rememberAuthCode", Boolean.FALSE.toString());
        properties.remove("authCode");
        store(properties);
    }

    /**
     * A missing file gives an empty set, so both flags fall back to their defaults. An IOException
     * while reading is dropped, and whatever had been loaded is returned.
     */
    private static Properties load()
    {
        Properties properties = new Properties();
        if (!Files.isRegularFile(PREFERENCES_FILE))
        {
            return properties;
        }
        try (Reader reader = Files.newBufferedReader(PREFERENCES_FILE, StandardCharsets.UTF_8))
        {
            properties.load(reader);
        }
        catch (IOException ignored)
        {
        }
        return properties;
    }

    private static void store(Properties properties)
    {
        try
        {
            Files.createDirectories(PREFERENCES_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(PREFERENCES_FILE, StandardCharsets.UTF_8))
            {
                properties.store(writer, "RaldaNor auth preferences");
            }
        }
        catch (IOException ignored)
        {
        }
    }

    private static boolean readRememberUsername(Properties properties)
    {
        // Defaults to true when the key is absent, so a username is remembered until the user opts
        // out.
        return Boolean.parseBoolean(properties.getProperty("rememberUsername", Boolean.TRUE.toString()));
    }

    private static boolean readRememberAuthCode(Properties properties)
    {
        // Defaults to false when absent, so the auth code is stored only after an explicit opt-in.
        return Boolean.parseBoolean(properties.getProperty("rememberAuthCode", Boolean.FALSE.toString()));
    }
}
