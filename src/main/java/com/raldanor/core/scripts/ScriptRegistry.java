/*
 * Collects script definitions from built-in classes and from JAR files in a library directory,
 * found through ServiceLoader, and sorts them by manifest name. Each script is instantiated once
 * at load to read its manifest and default config, and its definition keeps a factory that makes
 * fresh instances later. JARs are read in path order, each with its own class loader whose parent
 * is the API's loader. Any IO failure aborts the whole load with an IllegalStateException.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Supplier;

/// Provides all discoverable implementations of script.
public final class ScriptRegistry {
    /// Loads built-in scripts and `BotScript` implementations exposed through the JAR's service providers.
    ///
    /// @param libraryDirectory directory that optionally contains service-provider JAR archives
    /// @return immutable list of discoverable scripts, sorted by name
    public List<ScriptDefinition> load(Path libraryDirectory) {
        // List.sort is stable, so a built-in and a JAR script with the same name keep built-in
        // first.
        var definitions = new ArrayList<>(loadBuiltIns());
        definitions.addAll(scanJars(libraryDirectory));
        definitions.sort(Comparator.comparing(definition ->
            definition.manifest().name()));
        // The result cannot be modified by callers.
        return List.copyOf(definitions);
    }

    /// Loads scripts that are included with the platform itself.
    ///
    /// @return immutable list of packaged script definitions, sorted by name
    public List<ScriptDefinition> loadBuiltIns() {
        var definitions = new ArrayList<ScriptDefinition>();
        // Each built-in is constructed here once as a prototype during loading.
        registerBuiltIn(definitions, ApiSmokeTestScript::new);
        registerBuiltIn(definitions, ActionRecorderScript::new);
        registerBuiltIn(definitions, EvolveFishingScript::new);
        registerBuiltIn(definitions, MonsterKillerScript::new);
        registerBuiltIn(definitions, ZulrahScript::new);
        definitions.sort(Comparator.comparing(definition ->
            definition.manifest().name()));
        return List.copyOf(definitions);
    }

    private static void registerBuiltIn(
        List<ScriptDefinition> definitions,
        Supplier<BotScript> factory
    ) {
        // The prototype only supplies manifest and defaults; later instances come from the
        // factory.
        var prototype = factory.get();
        definitions.add(new ScriptDefinition(
            prototype.manifest(),
            prototype.defaultConfig(),
            factory));
    }

    private static List<ScriptDefinition> scanJars(Path libraryDirectory) {
        // A missing path or a plain file yields no JAR scripts rather than an error.
        if (!Files.isDirectory(libraryDirectory)) return List.of();
        var definitions = new ArrayList<ScriptDefinition>();
        try (var files = Files.list(libraryDirectory)) {
            // The suffix match is case-sensitive, and sorting makes the scan order repeatable.
            files.filter(path -> path.getFileName().toString().endsWith(".jar"))
                .sorted()
                .forEach(path -> {
                    try {
                        // The parent loader lets script classes share the platform's BotScript
                        // type; the loader stays open while its scripts may still be created.
                        var loader = new URLClassLoader(new URL[] {path.toUri().toURL()},
                            BotScript.class.getClassLoader());
                        int before = definitions.size();
                        for (var script : ServiceLoader.load(BotScript.class, loader)) {
                            // The class is kept rather than the instance, so each create() builds
                            // a new script.
                            var type = script.getClass().asSubclass(BotScript.class);
                            definitions.add(new ScriptDefinition(script.manifest(),
                                script.defaultConfig(), () -> instantiate(type)));
                        }
                        // A jar with no script has no class in use, so its loader is closed.
                        if (definitions.size() == before) loader.close();
                    } catch (IOException exception) {
                        // One unreadable JAR ends the whole scan, dropping scripts found in
                        // earlier JARs.
                        throw new IllegalStateException(
                            "Failed to load script jar " + path, exception);
                    }
                });
        } catch (IOException exception) {
            throw new IllegalStateException(
                "Failed to scan script library " + libraryDirectory, exception);
        }
        return definitions;
    }

    private static BotScript instantiate(Class<? extends BotScript> type) {
        try {
            // Needs an accessible no-argument constructor; a failure surfaces only when create()
            // is called.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                "Failed to create script " + type.getName(), exception);
        }
    }
}
