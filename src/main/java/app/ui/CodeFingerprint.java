/*
 * Identifies the running code by hashing the jar file it was loaded from. locateJar finds that
 * file through the class's code source and accepts only a regular file, so classes run from a
 * directory yield nothing. jarFingerprint then hashes the file with hashFile, or returns a fixed
 * label when there is no jar or reading fails.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

public final class CodeFingerprint
{
    private CodeFingerprint()
    {
    }

    public static String jarFingerprint()
    {
        // There are three outcomes: a 64-character lowercase hex SHA-256 of the jar, "unknown"
        // when reading throws IOException, or "development" when no jar was found.
        return locateJar()
                .map(path ->
                {
                    try
                    {
                        return hashFile(path);
                    }
                    catch (IOException ex)
                    {
                        return "unknown";
                    }
                })
                .orElse("development");
    }

    public static Optional<Path> locateJar()
    {
        CodeSource source = CodeFingerprint.class.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null)
        {
            return Optional.empty();
        }
        try
        {
            Path path = Path.of(source.getLocation().toURI()).toAbsolutePath().normalize();
            // A directory of classes fails this test, which is how the development case is told
            // apart from a packaged jar.
            if (!Files.isRegularFile(path))
            {
                return Optional.empty();
            }
            return Optional.of(path);
        }
        catch (IllegalArgumentException | URISyntaxException ex)
        {
            return Optional.empty();
        }
    }

    public static String hashFile(Path path) throws IOException
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            try (InputStream input = Files.newInputStream(path))
            {
                int read;
                // Reads in 8 KB chunks until end of stream, so the whole file is never held in
                // memory.
                while ((read = input.read(buffer)) >= 0)
                {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }
}
