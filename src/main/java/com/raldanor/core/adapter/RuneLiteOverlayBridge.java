/*
 * Draws this application's debug panel and script paint inside a running RuneLite client by
 * registering an overlay with the client's OverlayManager. install polls for RuneLite's injector,
 * fetches the manager, compiles a small Overlay subclass at run time against the client's own
 * classpath, loads it in a child loader and adds an instance on the Swing event thread. The
 * generated overlay forwards each render call back to render here, which reads volatile settings,
 * provider and paint that other threads may set. close marks the bridge closed, removes the
 * overlay on the event thread and then closes the generated class's loader.
 */
package com.raldanor.core.adapter;

import com.raldanor.core.debug.DebugSettings;
import com.raldanor.core.debug.DebugSnapshotProvider;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import app.ui.DebugOverlayPanel;
import app.ui.ScriptPaintOverlay;

public final class RuneLiteOverlayBridge implements AutoCloseable {
    /**
     * Returned by every render call, so the generated overlay always reports a 0x0 size.
     */
    private static final Dimension ZERO_SIZE = new Dimension(0, 0);

    private final Object overlayManager;
    private final URLClassLoader overlayLoader;
    /**
     * Stays null until install has built the overlay; close reads it to know whether there is
     * anything to remove.
     */
    private Object overlay;
    /**
     * Package-private and never assigned in this class; render skips the debug panel while it is
     * null.
     */
    volatile DebugSnapshotProvider snapshotProvider;
    /**
     * Volatile because render runs on the client's paint thread while the setters can be called
     * from other threads.
     */
    private volatile DebugSettings debugSettings = DebugSettings.disabled();
    private volatile ScriptPaintOverlay.ScriptPaint scriptPaint =
            ScriptPaintOverlay.ScriptPaint.empty();
    private volatile boolean closed;

    private RuneLiteOverlayBridge(Object overlayManager, URLClassLoader overlayLoader) {
        this.overlayManager = overlayManager;
        this.overlayLoader = overlayLoader;
    }

    public static RuneLiteOverlayBridge install(URLClassLoader classLoader)
            throws IOException, ReflectiveOperationException {
        // The defaults are enum constant names that the generated constructor resolves with
        // valueOf.
        return install(classLoader, "ABOVE_WIDGETS", "DYNAMIC", "HIGHEST");
    }

    public static RuneLiteOverlayBridge install(
            URLClassLoader classLoader,
            String layerName,
            String positionName,
            String priorityName
    ) throws IOException, ReflectiveOperationException {
        Class<?> runeLite = Class.forName("net.runelite.client.RuneLite", true, classLoader);
        // Blocks the caller for up to about 15 seconds.
        Object injector = waitForInjector(runeLite);
        Class<?> overlayManagerType = Class.forName(
                "net.runelite.client.ui.overlay.OverlayManager", true, classLoader);
        Object manager = getAccessibleMethod(injector.getClass(), "getInstance", Class.class)
                .invoke(injector, overlayManagerType);
        if (manager == null) {
            throw new ReflectiveOperationException("RuneLite OverlayManager is not ready");
        }

        CompiledOverlay compiled = compileOverlay(classLoader);
        RuneLiteOverlayBridge bridge = new RuneLiteOverlayBridge(manager, compiled.loader);
        Object overlay;
        try {
            // The renderer parameter is typed Object, so the generated class needs no compile-time
            // reference to this class. An unknown enum name, or a missing public
            // render(Graphics2D), fails inside the constructor and arrives here as an
            // InvocationTargetException.
            overlay = compiled.overlayClass.getConstructor(
                            Object.class, String.class, String.class, String.class)
                    .newInstance(bridge, layerName, positionName, priorityName);
        } catch (InvocationTargetException exception) {
            // No overlay exists yet, so only the loader needs closing.
            compiled.loader.close();
            throw new ReflectiveOperationException(
                    "Generated debug overlay constructor failed", exception.getCause());
        }
        // Assigned before the add call so that close, on the failure path below, can find and
        // remove it.
        bridge.overlay = overlay;
        // The add method is looked up by exact parameter type, so Overlay must come from the
        // client's loader, the same one the generated class extends.
        Class<?> overlayType = Class.forName(
                "net.runelite.client.ui.overlay.Overlay", true, classLoader);
        try {
            runOnEdt(() -> getAccessibleMethod(manager.getClass(), "add", overlayType).invoke(manager, overlay));
        } catch (ReflectiveOperationException exception) {
            // close() removes whatever was added and closes the loader.
            bridge.close();
            throw exception;
        }
        return bridge;
    }

    final void setDebugSettings(DebugSettings settings) {
        // Null maps to the disabled settings so render can call anyEnabled without a null check.
        debugSettings = settings == null ? DebugSettings.disabled() : settings;
    }

    final void setScriptPaint(ScriptPaintOverlay.ScriptPaint paint) {
        scriptPaint = paint == null ? ScriptPaintOverlay.ScriptPaint.empty() : paint;
    }

    public Dimension render(Graphics2D graphics) {
        // Each volatile is read once per frame, so one render works with a single consistent
        // settings and provider pair.
        DebugSettings settings = debugSettings;
        DebugSnapshotProvider provider = snapshotProvider;
        if (closed || graphics == null) {
            return ZERO_SIZE;
        }
        if (settings.anyEnabled() && provider != null) {
            DebugOverlayPanel.renderOverlay(graphics, settings, provider);
        }
        // Drawn after the debug panel, and on every frame whether or not debugging is on.
        ScriptPaintOverlay.renderPaint(graphics, scriptPaint);
        return ZERO_SIZE;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before removal so a render already in flight on another thread returns at once.
        closed = true;
        Object currentOverlay = overlay;
        // In this case the loader is left open; install's constructor-failure path closes the
        // loader itself for that reason.
        if (currentOverlay == null) {
            return;
        }
        try {
            // The generated class extends Overlay directly, so its superclass is the exact
            // parameter type that remove is looked up with.
            Class<?> overlayType = currentOverlay.getClass().getSuperclass();
            runOnEdt(() -> getAccessibleMethod(overlayManager.getClass(), "remove", overlayType)
                    .invoke(overlayManager, currentOverlay));
        } catch (ReflectiveOperationException ignored) {
            // Removal failures are ignored while closing.
        }
        // Closed only after the removal attempt, so the manager stops using the overlay before its
        // classes' loader goes away.
        try {
            overlayLoader.close();
        } catch (IOException ignored) {
            // Loader close failures are ignored while closing.
        }
    }

    private static Object waitForInjector(Class<?> runeLite)
            throws ReflectiveOperationException {
        Method getInjector = getAccessibleMethod(runeLite, "getInjector");
        // A 15,000 ms deadline with 100 ms sleeps gives roughly 150 polls before the timeout.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            Object injector = getInjector.invoke(null);
            if (injector != null) {
                return injector;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before turning the interruption into a checked
                // failure.
                Thread.currentThread().interrupt();
                throw new ReflectiveOperationException(
                        "Interrupted waiting for RuneLite injector", exception);
            }
        }
        throw new ReflectiveOperationException("Timed out waiting for RuneLite injector");
    }

    private static CompiledOverlay compileOverlay(URLClassLoader runeLiteLoader) throws IOException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException(
                    "JDK compiler is unavailable; cannot install RuneLite debug overlay");
        }
        Path output = Files.createTempDirectory("raldanor-runelite-overlay-");
        output.toFile().deleteOnExit();
        // Mirrors the package name as directories under the output root, so javac's -d output and
        // the URL loader below agree on the class location.
        Path packageDirectory = output.resolve("com.raldanor.generated".replace('.', '/'));
        Files.createDirectories(packageDirectory);
        Path source = packageDirectory.resolve("RaldaNorDeveloperDebugOverlay.java");
        Files.writeString(source, """
                package com.raldanor.generated;

                import java.awt.Dimension;
                import java.awt.Graphics2D;
                import java.lang.reflect.Method;
                import net.runelite.client.ui.overlay.Overlay;
                import net.runelite.client.ui.overlay.OverlayLayer;
                import net.runelite.client.ui.overlay.OverlayPosition;
                import net.runelite.client.ui.overlay.OverlayPriority;

                public final class RaldaNorDeveloperDebugOverlay extends Overlay {
                    private final Object renderer;
                    private final Method renderMethod;

                    public RaldaNorDeveloperDebugOverlay(
                        Object renderer,
                        String layerName,
                        String positionName,
                        String priorityName
                    ) throws ReflectiveOperationException {
                        this.renderer = renderer;
                        this.renderMethod = renderer.getClass().getMethod("render", Graphics2D.class);
                        setPosition(OverlayPosition.valueOf(positionName));
                        setLayer(OverlayLayer.valueOf(layerName));
                        setPriority(OverlayPriority.valueOf(priorityName));
                    }

                    @Override
                    public String getName() {
                        return "RaldaNor Developer Debug";
                    }

                    @Override
                    public Dimension render(Graphics2D graphics) {
                        try {
                            Object result = renderMethod.invoke(renderer, graphics);
                            return result instanceof Dimension dimension ? dimension : new Dimension(0, 0);
                        } catch (ReflectiveOperationException ex) {
                            return new Dimension(0, 0);
                        }
                    }
                }
                """, StandardCharsets.UTF_8);

        List<String> arguments = new ArrayList<>();
        arguments.add("-classpath");
        // Compiling against the client loader's file entries lets javac resolve the net.runelite
        // imports in the generated source.
        arguments.add(classpathOf(runeLiteLoader));
        arguments.add("-d");
        arguments.add(output.toString());
        // Turns off annotation processing, so javac only compiles the one source file.
        arguments.add("-proc:none");
        arguments.add(source.toString());
        ByteArrayOutputStream diagnostics = new ByteArrayOutputStream();
        // Null streams leave input and standard output at their defaults, while errors go into
        // diagnostics for the exception message.
        int result = compiler.run(null, null, diagnostics, arguments.toArray(String[]::new));
        if (result != 0) {
            throw new IllegalStateException("Failed compiling RuneLite debug overlay: "
                    + diagnostics.toString(StandardCharsets.UTF_8));
        }

        // The client loader is the parent, so Overlay and the enum types resolve to the very
        // classes the client's OverlayManager uses.
        URLClassLoader loader = new URLClassLoader(new URL[]{output.toUri().toURL()}, runeLiteLoader);
        try {
            Class<?> overlayClass = Class.forName(
                    "com.raldanor.generated.RaldaNorDeveloperDebugOverlay", true, loader);
            return new CompiledOverlay(overlayClass, loader);
        } catch (ClassNotFoundException exception) {
            // Closes the unused loader first; a close failure is dropped so the
            // ClassNotFoundException is the one reported.
            try {
                loader.close();
            } catch (IOException ignored) {
                // Preserve the original loading failure.
            }
            throw new IllegalStateException(
                    "Generated RuneLite debug overlay class was not loadable", exception);
        }
    }

    /**
     * Keeps only file: URLs, converted to platform paths, and drops any other protocol. Two jar
     * entries become, on a Unix system, "a.jar:b.jar".
     */
    private static String classpathOf(URLClassLoader loader) {
        List<String> entries = new ArrayList<>();
        for (URL url : loader.getURLs()) {
            if ("file".equalsIgnoreCase(url.getProtocol())) {
                try {
                    entries.add(Path.of(url.toURI()).toString());
                } catch (URISyntaxException exception) {
                    // A URL that is not a valid URI falls back to its raw path text.
                    entries.add(url.getPath());
                }
            }
        }
        return String.join(System.getProperty("path.separator"), entries);
    }

    /**
     * Unlike the lookup in ItemSpriteImages, a missing method here throws NoSuchMethodException
     * instead of returning null.
     */
    private static Method getAccessibleMethod(Class<?> type, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        Method method = type.getMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    private static void runOnEdt(ThrowingRunnable action) throws ReflectiveOperationException {
        // Running directly avoids invokeAndWait, which throws an Error when called from the event
        // dispatch thread itself.
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        // The lambda given to invokeAndWait cannot throw checked exceptions, so a reflective
        // failure is parked here and rethrown on the calling thread once invokeAndWait returns.
        ReflectiveOperationException[] failure = new ReflectiveOperationException[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    action.run();
                } catch (ReflectiveOperationException exception) {
                    failure[0] = exception;
                }
            });
        } catch (InvocationTargetException exception) {
            // Reached when the action throws an unchecked exception, which invokeAndWait wraps;
            // the cause is unwrapped into a ReflectiveOperationException.
            throw new ReflectiveOperationException(
                    "RuneLite overlay EDT action failed", exception.getCause());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new ReflectiveOperationException(
                    "Interrupted waiting for RuneLite overlay EDT action", exception);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @FunctionalInterface
    interface ThrowingRunnable {
        /**
         * All three declared exceptions extend ReflectiveOperationException, which is what
         * runOnEdt catches and records.
         */
        void run() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
    }

    /**
     * Pairs the generated class with the loader that defined it, so install can pass the loader to
     * the bridge, which closes it in close.
     */
    record CompiledOverlay(Class<?> overlayClass, URLClassLoader loader) { }
}
