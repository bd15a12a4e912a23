/*
 * Swing host that embeds a client component supplied from outside, keeps its size at no less than
 * 804x511, and routes debug-overlay, script-paint and keyboard actions to it. attach and clear
 * swap the component on the event thread, and a 250 ms timer re-checks the size while that
 * component stays attached. Overlay state is kept in volatile fields. Debug settings go to the
 * native bridge when one is set and always to the Swing debug panel. Script paint goes to the
 * bridge instead of the Swing paint panel whenever a bridge is present. Keyboard actions are
 * validated on the caller's thread, then synthesized as AWT key events on the event thread.
 */
package com.raldanor.core.adapter;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.debug.DebugOverlayType;
import com.raldanor.core.debug.DebugSettings;
import com.raldanor.core.debug.DebugSnapshotProvider;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.EnumSet;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import app.ui.DebugOverlayPanel;
import app.ui.ScriptPaintOverlay;
import app.ui.Theme;

public final class EmbeddedClientSurfacePanel extends JPanel {
    /**
     * Lower bound for every size computed here, because mergeSizes starts from these values.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(804, 511);

    private final JPanel surfaceHolder = new JPanel(new BorderLayout());
    private final DebugOverlayPanel debugPanel = new DebugOverlayPanel();
    private final ScriptPaintOverlay paintPanel = new ScriptPaintOverlay();
    /**
     * Written only inside event-thread tasks, so attach, clear and the timer see a consistent
     * component, timer and size provider.
     */
    private JComponent attachedComponent;
    private Timer refreshTimer;
    private Supplier<Dimension> sizeProvider;
    /**
     * Volatile because action handlers may set these from other threads. A bridge set later is
     * given the stored values.
     */
    private volatile RuneLiteOverlayBridge nativeOverlay;
    private volatile DebugSnapshotProvider debugSnapshotProvider;
    private volatile DebugSettings debugSettings = DebugSettings.disabled();
    private volatile ScriptPaintOverlay.ScriptPaint scriptPaint = ScriptPaintOverlay.ScriptPaint.empty();

    public EmbeddedClientSurfacePanel(ServerProfile profile) {
        super(new BorderLayout());
        setBackground(Theme.edgeShade);
        setBorder(BorderFactory.createEmptyBorder());
        setPreferredSize(DEFAULT_SIZE);

        surfaceHolder.setBackground(Theme.deepShade);
        surfaceHolder.setBorder(BorderFactory.createEmptyBorder());
        surfaceHolder.setPreferredSize(DEFAULT_SIZE);
        add(surfaceHolder, BorderLayout.CENTER);
    }

    public static Dimension defaultClientSize() {
        // Returns a copy so that callers cannot change the shared default.
        return new Dimension(DEFAULT_SIZE);
    }

    public void setStatus(String status) {
        // The client panel shows no status text; the value is ignored.
    }

    public void attach(JComponent component) {
        SwingUtilities.invokeLater(() -> {
            // Stopping the previous timer first means only the most recent attach keeps polling.
            stopRefreshTimer();
            Component canvas;
            attachedComponent = component;
            updatePreferredSize(component);
            surfaceHolder.removeAll();
            surfaceHolder.add(component, BorderLayout.CENTER);
            // Overlays aim at the first Canvas found depth-first inside the client, or at the
            // component itself when it contains none.
            canvas = findCanvas(component);
            Component debugTarget = canvas == null ? component : canvas;
            debugPanel.setTargetComponent(debugTarget);
            paintPanel.setTargetComponent(debugTarget);
            surfaceHolder.revalidate();
            layoutClient(component);
            surfaceHolder.repaint();
            // revalidate only schedules layout, so a second pass queued behind it sizes the client
            // again once the holder has real bounds.
            SwingUtilities.invokeLater(() -> {
                updatePreferredSize(component);
                layoutClient(component);
                surfaceHolder.repaint();
            });
            // Periodically re-check the attached client's size while it is still shown here.
            refreshTimer = new Timer(250, event -> {
                // Ticks do nothing once the component has been replaced or moved out of the
                // holder.
                if (attachedComponent == component && component.getParent() == surfaceHolder) {
                    if (updatePreferredSize(component)) {
                        layoutClient(component);
                        surfaceHolder.repaint();
                    }
                }
            });
            refreshTimer.setRepeats(true);
            refreshTimer.start();
        });
    }

    public void clear(String status) {
        // The bridge is detached before it is closed, so concurrent configure calls stop writing
        // to it. It is closed on the caller's thread, while the Swing cleanup is queued for the
        // event thread.
        RuneLiteOverlayBridge overlay = nativeOverlay;
        nativeOverlay = null;
        debugSnapshotProvider = null;
        debugSettings = DebugSettings.disabled();
        scriptPaint = ScriptPaintOverlay.ScriptPaint.empty();
        if (overlay != null) {
            overlay.close();
        }
        SwingUtilities.invokeLater(() -> {
            stopRefreshTimer();
            attachedComponent = null;
            sizeProvider = null;
            debugPanel.clearSettings();
            debugPanel.setSnapshotProvider(null);
            debugPanel.setTargetComponent(null);
            paintPanel.applyPaint(ScriptPaintOverlay.ScriptPaint.empty());
            paintPanel.setTargetComponent(null);
            surfaceHolder.removeAll();
            surfaceHolder.revalidate();
            surfaceHolder.repaint();
        });
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
    }

    /**
     * A provider replaces the sizes the component reports. If it is null, the component's own
     * preferred and minimum sizes are used again.
     */
    public void setPreferredSizeProvider(Supplier<Dimension> sizeProvider) {
        SwingUtilities.invokeLater(() -> {
            this.sizeProvider = sizeProvider;
            JComponent component = attachedComponent;
            if (component != null && updatePreferredSize(component)) {
                layoutClient(component);
                surfaceHolder.repaint();
            }
        });
    }

    /**
     * Returns true only when the size actually changes, so callers re-layout and repaint only
     * then. For example, with no provider, a preferred size of 765x503 and a minimum of 800x600
     * give max(804,765,800) by max(511,503,600), which is 804x600.
     */
    private boolean updatePreferredSize(JComponent component) {
        Supplier<Dimension> provider = sizeProvider;
        // A provider that returns null or throws leads to the default size.
        Dimension provided = provider == null ? null : evaluateSize(provider);
        Dimension next = provider == null
                ? mergeSizes(component.getPreferredSize(), component.getMinimumSize())
                : mergeSizes(provided == null ? DEFAULT_SIZE : provided, null);
        if (next.equals(getPreferredSize())) {
            return false;
        }
        surfaceHolder.setPreferredSize(next);
        surfaceHolder.setMinimumSize(next);
        setPreferredSize(next);
        setMinimumSize(next);
        revalidate();
        return true;
    }

    private static Dimension evaluateSize(Supplier<Dimension> provider) {
        try {
            return provider.get();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Dimension mergeSizes(Dimension first, Dimension second) {
        int width = DEFAULT_SIZE.width;
        int height = DEFAULT_SIZE.height;
        if (first != null) {
            width = Math.max(width, first.width);
            height = Math.max(height, first.height);
        }
        if (second != null) {
            width = Math.max(width, second.width);
            height = Math.max(height, second.height);
        }
        return new Dimension(width, height);
    }

    public void setDebugSnapshotProvider(DebugSnapshotProvider provider) {
        debugSnapshotProvider = provider;
        RuneLiteOverlayBridge overlay = nativeOverlay;
        if (overlay != null) {
            // Writes the bridge's field directly, so the native overlay reads from the new
            // provider on its next use.
            overlay.snapshotProvider = provider;
        }
        SwingUtilities.invokeLater(() -> debugPanel.setSnapshotProvider(provider));
    }

    public void setNativeDebugOverlay(RuneLiteOverlayBridge bridge) {
        RuneLiteOverlayBridge previous = nativeOverlay;
        // Installing a different bridge closes the old one, while installing the same bridge again
        // leaves it open. The new bridge then receives the stored provider, settings and paint, so
        // it matches what the Swing panels show.
        if (previous != null && previous != bridge) {
            previous.close();
        }
        nativeOverlay = bridge;
        if (bridge != null) {
            bridge.snapshotProvider = debugSnapshotProvider;
            bridge.setDebugSettings(debugSettings);
            bridge.setScriptPaint(scriptPaint);
        }
    }

    public ActionResult configureDebugOverlay(BotAction action) {
        try {
            DebugSettings current = debugSettings;
            Map<String, String> attrs = action.attributes();
            // "enabled" defaults to true, so naming a target switches it on. "names" and
            // "distance" keep their current values unless given, and a non-numeric distance also
            // keeps the current value.
            boolean enabled = booleanOption(attrs, "enabled", true);
            boolean names = booleanOption(attrs, "names", current.namesEnabled());
            int maxDistance = intOption(attrs, "distance", current.maxDistance());
            String target = action.target() == null ? "" : action.target().trim();
            DebugSettings next;
            // A blank target keeps the enabled types and changes only distance and names. "off",
            // "none" or "clear" empty the set whatever "enabled" says. "all" fills or empties the
            // set according to "enabled". Any other name toggles that one type. Any
            // IllegalArgumentException raised while building the settings becomes a rejected
            // result carrying its message.
            if (target.isBlank()) {
                next = new DebugSettings(current.enabledTypes(), maxDistance, names);
            } else if (target.equalsIgnoreCase("off") || target.equalsIgnoreCase("none") || target.equalsIgnoreCase("clear")) {
                next = new DebugSettings(EnumSet.noneOf(DebugOverlayType.class), maxDistance, names);
            } else if (target.equalsIgnoreCase("all")) {
                next = new DebugSettings(enabled ? EnumSet.allOf(DebugOverlayType.class) : EnumSet.noneOf(DebugOverlayType.class), maxDistance, names);
            } else if (target.equalsIgnoreCase("objects") || target.equalsIgnoreCase("object")) {
                next = new DebugSettings(current.enabledTypes(), maxDistance, names).withObjects(enabled);
            } else {
                DebugOverlayType type = DebugOverlayType.fromWireName(target);
                next = new DebugSettings(current.enabledTypes(), maxDistance, names).with(type, enabled);
            }
            debugSettings = next;
            RuneLiteOverlayBridge overlay = nativeOverlay;
            if (overlay != null) {
                overlay.setDebugSettings(next);
            }
            SwingUtilities.invokeLater(() -> debugPanel.applySettings(next));
            // The reply lists the enabled type names in sorted order, or "off" when none are
            // enabled.
            return ActionResult.accepted("debug overlay updated: " + (next.anyEnabled() ? next.enabledTypes().stream().map(Enum::name).sorted().toList() : "off"));
        } catch (IllegalArgumentException ex) {
            return ActionResult.rejected(ex.getMessage());
        }
    }

    public ActionResult configureScriptPaint(BotAction action) {
        ScriptPaintOverlay.ScriptPaint paint = ScriptPaintOverlay.fromAction(action);
        scriptPaint = paint;
        RuneLiteOverlayBridge overlay = nativeOverlay;
        if (overlay != null) {
            overlay.setScriptPaint(paint);
            // With a bridge drawing the paint, the Swing paint layer is emptied so the paint does
            // not appear twice. Without a bridge, the paint panel's own result is returned.
            paintPanel.applyPaint(ScriptPaintOverlay.ScriptPaint.empty());
            return ActionResult.accepted(paint.enabled() ? "script paint updated" : "script paint cleared");
        }
        return paintPanel.applyAction(paint);
    }

    public ActionResult dispatchKeyboard(BotAction action) {
        // The event name is trimmed, but text is used exactly as given.
        String event = action.attributes().getOrDefault("event", "").trim();
        String text = action.attributes().get("text");
        int keyCode = intOption(action.attributes(), "keyCode", 0);
        String keyCharText = action.attributes().get("keyChar");
        // Only the first character of keyChar is used. A missing or empty value means no
        // character.
        char keyChar = keyCharText == null || keyCharText.isEmpty() ? KeyEvent.CHAR_UNDEFINED : keyCharText.charAt(0);
        boolean sendEnter = booleanOption(action.attributes(), "sendEnter", false);
        // Text mode applies when event is blank or "type" and text is present. Each character
        // becomes one KEY_TYPED event. For example, "ab" with sendEnter gives typed a, typed b,
        // then Enter pressed, released and typed, five events in all.
        if ((event.isBlank() || event.equalsIgnoreCase("type")) && text != null) {
            SwingUtilities.invokeLater(() -> {
                Component target = focusTarget();
                if (target == null) {
                    return;
                }
                for (int i = 0; i < text.length(); i++) {
                    sendKey(target, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, text.charAt(i));
                }
                if (sendEnter) {
                    tapKey(target, KeyEvent.VK_ENTER, '\n');
                }
            });
            return ActionResult.accepted("keyboard text queued");
        }
        if (event.isBlank()) {
            return ActionResult.rejected("Keyboard action requires event or text");
        }
        // A typed event carries a character, so AWT refuses one without it.
        if (event.equalsIgnoreCase("typed") && keyChar == KeyEvent.CHAR_UNDEFINED) {
            return ActionResult.rejected("Typed keyboard action requires keyChar");
        }
        boolean ctrl = booleanOption(action.attributes(), "ctrl", false);
        SwingUtilities.invokeLater(() -> {
            Component target = focusTarget();
            if (target == null) {
                return;
            }
            if (event.equalsIgnoreCase("pressed")) {
                sendKey(target, KeyEvent.KEY_PRESSED, keyCode, keyChar);
            } else if (event.equalsIgnoreCase("released")) {
                sendKey(target, KeyEvent.KEY_RELEASED, keyCode, keyChar);
            } else if (event.equalsIgnoreCase("typed")) {
                sendKey(target, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, keyChar);
            } else if (event.equalsIgnoreCase("shortcut")) {
                // With ctrl, four events are sent: Ctrl pressed, the key pressed and released with
                // the Ctrl mask, then Ctrl released with no modifiers. Without ctrl, only the
                // unmodified press and release are sent. No typed event is produced in either
                // case.
                int modifiers = ctrl ? KeyEvent.CTRL_DOWN_MASK : 0;
                if (ctrl) {
                    dispatchKeyEvent(target, KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.CTRL_DOWN_MASK);
                }
                dispatchKeyEvent(target, KeyEvent.KEY_PRESSED, keyCode, keyChar, modifiers);
                dispatchKeyEvent(target, KeyEvent.KEY_RELEASED, keyCode, keyChar, modifiers);
                if (ctrl) {
                    dispatchKeyEvent(target, KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, 0);
                }
            } else if (event.equalsIgnoreCase("enter")) {
                tapKey(target, KeyEvent.VK_ENTER, '\n');
            } else if (event.equalsIgnoreCase("space")) {
                tapKey(target, KeyEvent.VK_SPACE, ' ');
            }
        });
        return ActionResult.accepted("keyboard " + event + " queued");
    }

    public void disableDebugOverlay() {
        // The native bridge, if present, and the Swing debug panel are both switched off. The
        // snapshot provider is kept.
        debugSettings = DebugSettings.disabled();
        RuneLiteOverlayBridge overlay = nativeOverlay;
        if (overlay != null) {
            overlay.setDebugSettings(debugSettings);
        }
        SwingUtilities.invokeLater(debugPanel::clearSettings);
    }

    private static boolean booleanOption(Map<String, String> attrs, String key, boolean fallback) {
        String value = attrs.get(key);
        // Boolean.parseBoolean treats only "true", in any case, as true, so values such as "yes"
        // or "1" give false.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    private static int intOption(Map<String, String> attrs, String key, int fallback) {
        String value = attrs.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Searches depth-first in child order and returns the first Canvas found, or null.
     */
    private static Component findCanvas(Component component) {
        if (component instanceof Canvas) {
            return component;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component match = findCanvas(child);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    private Component focusTarget() {
        // Prefers a canvas, then the holder's first child, then the holder itself when it is
        // empty. Events are dispatched straight to this component, so delivery does not wait for
        // the focus request to be granted.
        Component target = findCanvas(surfaceHolder);
        if (target == null) {
            target = surfaceHolder.getComponentCount() == 0 ? surfaceHolder : surfaceHolder.getComponent(0);
        }
        target.setFocusable(true);
        target.requestFocusInWindow();
        return target;
    }

    private static void tapKey(Component target, int keyCode, char keyChar) {
        sendKey(target, KeyEvent.KEY_PRESSED, keyCode, keyChar);
        sendKey(target, KeyEvent.KEY_RELEASED, keyCode, keyChar);
        // Order is pressed, released, then typed, and the typed event is skipped when there is no
        // character.
        if (keyChar != KeyEvent.CHAR_UNDEFINED) {
            sendKey(target, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, keyChar);
        }
    }

    private static void sendKey(Component target, int id, int keyCode, char keyChar) {
        dispatchKeyEvent(target, id, keyCode, keyChar, 0);
    }

    private static void dispatchKeyEvent(Component target, int id, int keyCode, char keyChar, int modifiers) {
        // dispatchEvent delivers the event synchronously to the target instead of posting it to
        // the event queue. The timestamp is the current time.
        target.dispatchEvent(new KeyEvent(target, id, System.currentTimeMillis(), modifiers, keyCode, keyChar));
    }

    private void layoutClient(JComponent component) {
        // Lays out the holder first so that its size is current. While the holder is still 0x0,
        // the client keeps its bounds and only its children are re-laid out and fitted.
        surfaceHolder.doLayout();
        Dimension bounds = surfaceHolder.getSize();
        if (bounds.width > 0 && bounds.height > 0) {
            component.setBounds(0, 0, bounds.width, bounds.height);
        }
        component.doLayout();
        fitCanvases(component);
    }

    /**
     * Each Canvas is stretched to fill its parent, or its own preferred size if it has no parent,
     * starting at the origin. Containers are searched recursively.
     */
    private static void fitCanvases(Component component) {
        if (component instanceof Canvas) {
            Dimension bounds = component.getParent() != null
                    ? component.getParent().getSize()
                    : component.getPreferredSize();
            if (bounds.width > 0 && bounds.height > 0) {
                component.setBounds(0, 0, bounds.width, bounds.height);
            }
            return;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                fitCanvases(child);
            }
        }
    }
}
