/*
 * Keeps each script's settings as a UTF-8 .properties file in one directory, naming the file after
 * the sanitized manifest id. migrateFrom moves older files in and prunes the directories it
 * empties, and copyMissingFrom seeds packaged files without overwriting existing ones. load layers
 * a file's values over the script's defaults, and save writes a whole map back.
 */
package com.raldanor.core.scripts;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Persists simple per-script .properties files.
 */
public final class ScriptConfigStore {
    private final Path directory;

    public ScriptConfigStore(Path directory) {
        this.directory = directory;
    }

    /**
     * Moves only .properties files, leaves any file whose name already exists in the target
     * behind, then deletes the legacy directory and its parent if they are left empty.
     */
    public void migrateFrom(Path legacyDirectory) throws IOException {
        if (legacyDirectory == null || legacyDirectory.equals(directory) || !Files.isDirectory(legacyDirectory)) {
            return;
        }
        Files.createDirectories(directory);
        try (Stream<Path> files = Files.list(legacyDirectory)) {
            for (Path file : files.toList()) {
                if (!Files.isRegularFile(file) || !file.getFileName().toString().endsWith(".properties")) {
                    continue;
                }
                Path target = directory.resolve(file.getFileName().toString());
                if (!Files.exists(target)) {
                    Files.move(file, target);
                }
            }
        }
        // The check runs after the moves, so a legacy directory that still holds skipped or other
        // files survives.
        try (Stream<Path> remaining = Files.list(legacyDirectory)) {
            if (remaining.findAny().isEmpty()) {
                Files.deleteIfExists(legacyDirectory);
            }
        }
        Path parentDirectory = legacyDirectory.getParent();
        if (parentDirectory != null && Files.isDirectory(parentDirectory)) {
            try (Stream<Path> remaining = Files.list(parentDirectory)) {
                if (remaining.findAny().isEmpty()) {
                    Files.deleteIfExists(parentDirectory);
                }
            }
        }
    }

    /**
     * Packaged files are copied only when no file of that name exists, so user edits are never
     * overwritten.
     */
    public void copyMissingFrom(Path packagedDirectory) throws IOException {
        if (packagedDirectory == null || packagedDirectory.equals(directory) || !Files.isDirectory(packagedDirectory)) {
            return;
        }
        Files.createDirectories(directory);
        try (Stream<Path> files = Files.list(packagedDirectory)) {
            for (Path source : files.toList()) {
                if (!Files.isRegularFile(source) || !source.getFileName().toString().endsWith(".properties")) {
                    continue;
                }
                Path target = directory.resolve(source.getFileName().toString());
                if (!Files.exists(target)) {
                    Files.copy(source, target);
                }
            }
        }
    }

    public Map<String, String> load(ScriptDefinition script) throws IOException {
        // Starts from the defaults so that a missing or partial file still yields every default
        // key in its declared order.
        Map<String, String> values = new LinkedHashMap<>(script.defaultConfig());
        Path file = fileFor(script);
        if (!Files.isRegularFile(file)) {
            return values;
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        for (String key : values.keySet()) {
            String value = properties.getProperty(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        // File keys the defaults do not know are appended after the defaults rather than dropped.
        for (String key : properties.stringPropertyNames()) {
            values.putIfAbsent(key, properties.getProperty(key));
        }
        return values;
    }

    public Path save(ScriptDefinition script, Map<String, String> values) throws IOException {
        Files.createDirectories(directory);
        Path file = fileFor(script);
        Properties properties = new Properties();
        // The whole map is written, so keys left out of values are removed from the file;
        // Properties does not keep the map's order.
        values.forEach(properties::setProperty);
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            properties.store(writer, "RaldaNor script config: " + script.manifest().id());
        }
        return file;
    }

    public Path fileFor(ScriptDefinition script) {
        String id = script.manifest().id();
        if (id == null) {
            id = "";
        }
        // Each run of characters outside letters, digits, dot, underscore and hyphen becomes one
        // underscore, so "Monster Killer!" gives "Monster_Killer_", and a blank or null id falls
        // back to "script".
        id = id.trim().replaceAll("[^A-Za-z0-9._-]+", "_");
        if (id.isBlank()) {
            id = "script";
        }
        return directory.resolve(id + ".properties");
    }
}
