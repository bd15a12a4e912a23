/*
 * Checks that license responses carry a valid Ed25519 signature from one public key. The public
 * constructor finds the key text, strips PEM markers and whitespace, and builds a PublicKey from
 * it. verifySignature then decodes a Base64 payload and signature and returns the payload only
 * when the signature matches. decodeBase64 accepts both Base64 alphabets, with or without padding.
 */
package app.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class LicenseVerifier
{
    // DER header that wraps a raw 32-byte Ed25519 key into an X.509 SubjectPublicKeyInfo
    private static final byte[] KEY_PREFIX = hex("302a300506032b6570032100");

    private final PublicKey publicKey;

    public LicenseVerifier() throws LicenseException
    {
        this(loadPublicKeyText());
    }

    private LicenseVerifier(String publicKeyText) throws LicenseException
    {
        // A missing resource, a read error and a blank setting all arrive here as an empty string
        // and stop construction.
        if (publicKeyText == null || publicKeyText.isBlank())
        {
            throw new LicenseException("RaldaNor license public key is not configured");
        }
        try
        {
            String clean = publicKeyText
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replace("-----BEGIN RALDANOR LICENSE PUBLIC KEY-----", "")
                    .replace("-----END RALDANOR LICENSE PUBLIC KEY-----", "")
                    .replaceAll("\\s+", "");
            byte[] encoded = decodeBase64(clean);
            // A 32-byte result is a bare key and gets the prefix. Any other length is passed on as
            // a full encoded key, and the KeyFactory accepts or rejects it.
            if (encoded.length == 32)
            {
                byte[] spki = new byte[KEY_PREFIX.length + encoded.length];
                System.arraycopy(KEY_PREFIX, 0, spki, 0, KEY_PREFIX.length);
                System.arraycopy(encoded, 0, spki, KEY_PREFIX.length, encoded.length);
                encoded = spki;
            }
            publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
        }
        catch (GeneralSecurityException | IllegalArgumentException ex)
        {
            // Bad Base64 and a key the factory rejects both end up as LicenseException, so callers
            // handle one checked type.
            throw new LicenseException("Invalid RaldaNor license public key", ex);
        }
    }

    /**
     * The decoded payload is returned only after the signature checks out, so the bytes a caller
     * gets are the ones that were verified.
     */
    public byte[] verifySignature(String payloadBase64, String signatureBase64) throws LicenseException
    {
        byte[] payload = decodeBase64(payloadBase64);
        byte[] signature = decodeBase64(signatureBase64);
        try
        {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(payload);
            if (!verifier.verify(signature))
            {
                // A well-formed but non-matching signature lands here, separate from the wrapped
                // exception below for key or provider errors.
                throw new LicenseException("License response signature rejected");
            }
            return payload;
        }
        catch (GeneralSecurityException ex)
        {
            throw new LicenseException("Could not verify license response", ex);
        }
    }

    private static String loadPublicKeyText()
    {
        // External key overrides are honoured only when not running from a packaged jar
        if (CodeFingerprint.locateJar().isEmpty())
        {
            String configuredProperty = System.getProperty("raldanor.auth.publicKey");
            // The system property is checked before the environment variable, so it wins when both
            // are set.
            if (configuredProperty != null && !configuredProperty.isBlank())
            {
                return configuredProperty;
            }
            String configuredEnvironment = System.getenv("RALDANOR_AUTH_PUBLIC_KEY");
            if (configuredEnvironment != null && !configuredEnvironment.isBlank())
            {
                return configuredEnvironment;
            }
        }
        try (InputStream input = LicenseVerifier.class.getResourceAsStream("/com/raldanor/auth/raldanor-license-public-key.txt"))
        {
            if (input == null)
            {
                return "";
            }
            try (var reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)))
            {
                // Only the first non-blank line that does not start with '#' is used, so the
                // resource must hold the key on one line, with optional comment lines.
                return reader.lines()
                        .map(String::trim)
                        .filter(line -> !line.isBlank() && !line.startsWith("#"))
                        .findFirst()
                        .orElse("");
            }
        }
        catch (IOException ex)
        {
            return "";
        }
    }

    private static byte[] decodeBase64(String value)
    {
        String input = value == null ? "" : value.trim();
        // Restores stripped padding: a 43-character value has remainder 3 and gets one '=' to
        // reach 44.
        int remainder = input.length() % 4;
        if (remainder != 0)
        {
            input += "=".repeat(4 - remainder);
        }
        try
        {
            // Tries the URL-safe alphabet first and falls back to the standard one for input
            // containing '+' or '/'. If both fail, the standard decoder's IllegalArgumentException
            // propagates.
            return Base64.getUrlDecoder().decode(input);
        }
        catch (IllegalArgumentException ignored)
        {
            return Base64.getDecoder().decode(input);
        }
    }

    private static byte[] hex(String value)
    {
        // Reads two hex digits per byte.
        byte[] output = new byte[value.length() / 2];
        for (int i = 0; i < value.length(); i += 2)
        {
            output[i / 2] = (byte) Integer.parseInt(value.substring(i, i + 2), 16);
        }
        return output;
    }
}
