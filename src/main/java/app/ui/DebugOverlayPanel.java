/*
 * Draws debug overlays, which are shapes with labels plus stacked text panels, from a snapshot
 * provider on top of a target component. Each setter re-evaluates a repeating 16 ms timer and
 * triggers a refresh. The timer and a toolkit-wide paint listener both call refresh, which
 * repaints this transparent panel and also draws the same overlay straight onto the target's
 * graphics. addNotify and removeNotify manage the listener and the timer.
 */
package app.ui;

import com.raldanor.core.debug.DebugElement;
import com.raldanor.core.debug.DebugOverlayType;
import com.raldanor.core.debug.DebugPoint;
import com.raldanor.core.debug.DebugSettings;
import com.raldanor.core.debug.DebugSnapshot;
import com.raldanor.core.debug.DebugSnapshotProvider;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.PaintEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

public final class DebugOverlayPanel extends JComponent {
    private static final Stroke outlineStroke = new BasicStroke(2f);
    private static final Color labelBackground = new Color(0, 0, 0, 168);
    private static final Color labelText = new Color(238, 243, 232);
    private static final Color panelBackground = new Color(0, 0, 0, 132);
    private static final Color panelText = new Color(214, 219, 211);

    /**
     * Fires on the event dispatch thread every 16 ms, about 62 refreshes a second, for as long as
     * updateTimer keeps it running.
     */
    private final Timer refreshTimer = new Timer(16, event -> refresh());
    private final AWTEventListener eventListener = this::onAwtEvent;

    /**
     * Volatile, so the timer, the paint listener and setters called from other threads all read
     * the latest values.
     */
    private volatile DebugSnapshotProvider snapshotProvider;
    private volatile DebugSettings settings = DebugSettings.disabled();
    private volatile Component targetComponent;
    private volatile boolean listening;

    public DebugOverlayPanel() {
        setOpaque(false);
        setVisible(false);
        refreshTimer.setRepeats(true);
    }

    public final void setSnapshotProvider(DebugSnapshotProvider snapshotProvider) {
        this.snapshotProvider = snapshotProvider;
        updateTimer();
        refresh();
    }

    public final void setTargetComponent(Component targetComponent) {
        // Removes any existing registration first. The listener filters by the current target
        // field, so one registration serves whichever target is set.
        if (listening) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
            listening = false;
        }
        this.targetComponent = targetComponent;
        if (targetComponent != null) {
            Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.PAINT_EVENT_MASK);
            listening = true;
        }
        updateTimer();
        refresh();
    }

    public final void applySettings(DebugSettings settings) {
        this.settings = settings == null ? DebugSettings.disabled() : settings;
        setVisible(this.settings.anyEnabled());
        updateTimer();
        if (this.settings.anyEnabled()) {
            refresh();
        } else {
            repaint();
            Component current = targetComponent;
            if (current != null) {
                current.repaint();
            }
        }
    }

    public final void clearSettings() {
        applySettings(DebugSettings.disabled());
    }

    @Override
    public final boolean contains(int x, int y) {
        // Reports no point as inside, so mouse events pass through the overlay to the components
        // beneath it.
        return false;
    }

    @Override
    protected final void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        paintOverlay(graphics);
    }

    @Override
    public final void addNotify() {
        super.addNotify();
        // Registers the listener again only if a target is still set and removeNotify dropped the
        // registration.
        if (targetComponent != null && !listening) {
            Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.PAINT_EVENT_MASK);
            listening = true;
        }
        updateTimer();
    }

    @Override
    public final void removeNotify() {
        // Stops refreshing and drops the toolkit paint listener once the panel is removed from the
        // hierarchy. addNotify registers the listener again for a target still set and restarts
        // the timer through updateTimer.
        super.removeNotify();
        if (listening) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
            listening = false;
        }
        if (refreshTimer.isRunning()) {
            refreshTimer.stop();
        }
    }

    private void paintOverlay(Graphics graphics) {
        renderOverlay(graphics, settings, snapshotProvider);
    }

    public static void renderOverlay(
            Graphics graphics,
            DebugSettings settings,
            DebugSnapshotProvider snapshotProvider
    ) {
        // Null settings or a null provider are accepted, so outside callers can call this
        // directly; in either case nothing is drawn.
        DebugSettings currentSettings = settings == null ? DebugSettings.disabled() : settings;
        if (!currentSettings.anyEnabled() || snapshotProvider == null) {
            return;
        }

        // Draws on a copy of the context so the hint, font and colors set here stay out of the
        // caller's context. The copy is disposed even if the provider throws.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(new Font("SansSerif", Font.BOLD, 12));

            DebugSnapshot snapshot = snapshotProvider.snapshot(currentSettings, g2);
            paintElements(g2, snapshot.elements());
            paintPanels(g2, snapshot.panels(), snapshot.unsupported());
        } finally {
            g2.dispose();
        }
    }

    private void updateTimer() {
        // Runs the timer only when some overlay is enabled, a provider is set, and there is a
        // surface to draw on: either a target component or this panel showing on screen.
        if (!settings.anyEnabled() || snapshotProvider == null || (targetComponent == null && !isShowing())) {
            if (refreshTimer.isRunning()) {
                refreshTimer.stop();
            }
        } else if (!refreshTimer.isRunning()) {
            refreshTimer.start();
        }
    }

    // Redraws the overlay after the target component has painted itself.
    private void onAwtEvent(AWTEvent event) {
        // Toolkit listeners receive paint events from every component, so events from anything
        // other than the current target are ignored.
        if (targetComponent == null || event.getSource() != targetComponent) {
            return;
        }
        int id = event.getID();
        if (id == PaintEvent.PAINT || id == PaintEvent.UPDATE) {
            EventQueue.invokeLater(this::refresh);
        }
    }

    private void refresh() {
        if (!settings.anyEnabled() || snapshotProvider == null) {
            return;
        }
        repaint();
        Component current = targetComponent;
        if (current == null || !current.isShowing()) {
            return;
        }
        if (!settings.anyEnabled() || snapshotProvider == null) {
            return;
        }
        // Also paints straight onto the target component's graphics.
        Graphics graphics = current.getGraphics();
        // getGraphics returns null while the target cannot be drawn on. In that case only the
        // repaint above takes effect.
        if (graphics == null) {
            return;
        }
        try {
            // Clipped to the target's own bounds. The context is disposed afterwards because
            // getGraphics hands out a new one on each call.
            graphics.setClip(0, 0, current.getWidth(), current.getHeight());
            paintOverlay(graphics);
        } finally {
            graphics.dispose();
        }
    }

    private static void paintElements(Graphics2D g2, List<DebugElement> elements) {
        // Each element uses one color for its translucent fill, its opaque outline and its label
        // border. Null shapes are skipped.
        for (DebugElement element : elements) {
            Color base = colorForType(element.type());
            g2.setStroke(outlineStroke);
            for (Shape shape : element.shapes()) {
                if (shape == null) {
                    continue;
                }
                g2.setColor(translucent(base));
                g2.fill(shape);
                g2.setColor(base);
                g2.draw(shape);
            }
            if (!element.label().isBlank()) {
                paintLabel(g2, element.labelPoint(), element.label(), base);
            }
        }
    }

    private static void paintPanels(Graphics2D g2, List<String> panels, List<String> unsupported) {
        // Stacks text blocks downward from y = 8 with a 6 pixel gap. For example, a two-line block
        // at a 15 pixel font height is 40 tall, so the next block starts at 8 + 40 + 6 = 54. Blank
        // panels take no space.
        int y = 8;
        for (String panel : panels) {
            if (panel == null || panel.isBlank()) {
                continue;
            }
            y = paintTextBlock(g2, y, panel) + 6;
        }
        if (!unsupported.isEmpty()) {
            paintTextBlock(g2, y, "Unsupported: " + String.join(", ", unsupported));
        }
    }

    private static int paintTextBlock(Graphics2D g2, int y, String text) {
        // Splits on any line break sequence. The box is the widest line plus 14 pixels wide and
        // the line count times the font height plus 10 tall, and the method returns its bottom
        // edge.
        String[] lines = text.split("\\R");
        FontMetrics fm = g2.getFontMetrics();
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, fm.stringWidth(line));
        }
        int lineHeight = fm.getHeight();
        int height = lines.length * lineHeight + 10;
        g2.setColor(panelBackground);
        g2.fillRoundRect(8, y, width + 14, height, 6, 6);
        g2.setColor(panelText);
        // The first baseline sits 5 pixels of padding plus the ascent below the box top. Text
        // starts at x = 15, which is 7 pixels inside the box edge at 8.
        int textY = y + 5 + fm.getAscent();
        for (String line : lines) {
            g2.drawString(line, 15, textY);
            textY += lineHeight;
        }
        return y + height;
    }

    private static void paintLabel(Graphics2D g2, DebugPoint point, String text, Color color) {
        if (!point.present()) {
            return;
        }
        FontMetrics fm = g2.getFontMetrics();
        int textWidth = (int) Math.ceil(fm.getStringBounds(text, g2).getWidth());
        int width = textWidth + 10;
        int height = fm.getHeight() + 6;
        // Centers the box on the point. Text 40 pixels wide at a 14 pixel font height gives a 50
        // by 20 box, so a label at (100, 50) spans x 75 to 125 and y 40 to 60.
        int x = point.x() - width / 2;
        int y = point.y() - height / 2;
        g2.setColor(labelBackground);
        g2.fillRoundRect(x, y, width, height, 6, 6);
        g2.setColor(color);
        g2.drawRoundRect(x, y, width, height, 6, 6);
        g2.setColor(labelText);
        g2.drawString(text, x + 5, y + fm.getAscent() + 3);
    }

    private static Color colorForType(DebugOverlayType type) {
        return switch (type) {
            case PLAYERS -> new Color(0x58D68D);
            case NPCS -> new Color(0xF4D03F);
            case GROUND_ITEMS -> new Color(0x5DADE2);
            case GROUND_OBJECTS -> new Color(0xAF7AC5);
            case GAME_OBJECTS -> new Color(0xEC7063);
            case GRAPHICS_OBJECTS -> new Color(0x48C9B0);
            case WALLS -> new Color(0xF39C12);
            case DECORATIONS -> new Color(0x85C1E9);
            case PROJECTILES -> new Color(0xFF66CC);
            case TILE_LOCATION, LOCATION, WORLD_MAP_LOCATION -> new Color(0xEAECEE);
            case VALID_MOVEMENT -> new Color(0x2ECC71);
            case MOVEMENT_FLAGS, TILE_FLAGS -> new Color(0xE67E22);
            case LINE_OF_SIGHT -> new Color(0x3498DB);
            case INTERACTING -> new Color(0xFFFFFF);
            case MENUS, WIDGET_INSPECTOR, VAR_INSPECTOR, INVENTORY_INSPECTOR -> new Color(0xBFC9CA);
            default -> new Color(0xD0D3D4);
        };
    }

    private static Color translucent(Color color) {
        // An alpha of 48 out of 255 keeps fills faint so the target stays visible beneath them,
        // while outlines use the opaque base color.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), 48);
    }
}
