/*
 * Builds a server description from one folder's properties file. load reads the file as UTF-8,
 * trims every value and gives each named component a default when its key is absent; loadAll
 * applies load to every folder that has the file. All values are kept in properties, so adapters
 * read extra keys such as client.jar or client.mainClass through property and the typed getters.
 */
package com.raldanor.core;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * One server as read from servers/<id>/server.properties; the folder name is the id. Every key of
 * the file, the named ones included, stays readable through property.
 */
public record ServerProfile(
        String id,
        String displayName,
        String adapter,
        ServerProtocol protocol,
        int revision,
        String host,
        int port,
        Set<String> tags,
        Map<String, String> properties
) {
    public static final String FILE_NAME = "server.properties";

    public ServerProfile {
        // Copied, so a profile cannot change after it is loaded.
        tags = Set.copyOf(tags == null ? Set.of() : tags);
        properties = Map.copyOf(properties == null ? Map.of() : properties);
    }

    /**
     * Reads every folder under the given one that holds a server.properties, in folder-name order.
     * A missing folder gives no profiles.
     */
    public static List<ServerProfile> loadAll(Path serversDirectory) {
        if (!Files.isDirectory(serversDirectory)) {
            return List.of();
        }
        try (Stream<Path> folders = Files.list(serversDirectory)) {
            // Sorted by path, so profiles come in folder-name order; one folder that fails to load
            // stops the whole call with the exception thrown by load.
            return folders.filter(folder -> Files.isRegularFile(folder.resolve(FILE_NAME)))
                    .sorted()
                    .map(ServerProfile::load)
                    .toList();
        } catch (IOException exception) {
            throw new UncheckedIOException("Failed to list servers in " + serversDirectory, exception);
        }
    }

    public static ServerProfile load(Path serverDirectory) {
        Properties values = new Properties();
        // Read through a UTF-8 Reader, so non-ASCII values keep their characters; Properties.load
        // with an InputStream would read them as ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(serverDirectory.resolve(FILE_NAME), StandardCharsets.UTF_8)) {
            values.load(reader);
        } catch (IOException exception) {
            throw new UncheckedIOException("Failed to read server profile " + serverDirectory, exception);
        }
        Map<String, String> properties = new TreeMap<>();
        // Values are trimmed, so "port = 43594 " still parses; the TreeMap keeps keys sorted.
        values.stringPropertyNames().forEach(key -> properties.put(key, values.getProperty(key).trim()));
        String id = serverDirectory.getFileName().toString();
        Set<String> tags = new LinkedHashSet<>();
        // Example: "pvp, , eco" gives the tags pvp and eco in file order; blanks are dropped, and
        // the LinkedHashSet keeps a repeated tag once.
        Arrays.stream(properties.getOrDefault("tags", "").split(","))
                .map(String::trim)
                .filter(tag -> !tag.isEmpty())
                .forEach(tags::add);
        return new ServerProfile(
                id,
                properties.getOrDefault("name", id),
                properties.getOrDefault("adapter", "simulated"),
                ServerProtocol.valueOf(properties.getOrDefault("protocol", ServerProtocol.RSPS_317.name())),
                Integer.parseInt(properties.getOrDefault("revision", "317")),
                properties.getOrDefault("host", "localhost"),
                Integer.parseInt(properties.getOrDefault("port", "43594")),
                tags,
                properties);
    }

    /**
     * Example: host localhost and port 43594 give "localhost:43594".
     */
    public String endpoint() {
        return host + ":" + port;
    }

    public Optional<Path> clientJar() {
        return pathProperty("client.jar");
    }

    public Optional<Path> workingDirectory() {
        return pathProperty("client.workingDirectory");
    }

    public String property(String key, String fallback) {
        String value = properties.get(key);
        return value == null ? fallback : value;
    }

    /**
     * A missing or non-numeric value gives the fallback.
     */
    public int intProperty(String key, int fallback) {
        try {
            // A missing key parses the empty string, which throws and so returns the fallback.
            return Integer.parseInt(property(key, "").trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public boolean getBooleanProperty(String key, boolean fallback) {
        String value = properties.get(key);
        // Blank counts as unset; only "true", in any case, gives true, and any other text gives
        // false.
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }

    private Optional<Path> pathProperty(String key) {
        String value = properties.get(key);
        // Blank counts as unset; any other value is turned into a path by
        // UserDataPaths.resolvePath.
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(UserDataPaths.resolvePath(value));
    }
}
