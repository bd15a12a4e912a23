/*
 * Shows a script's title and text lines in a small box at the top-left of a target component.
 * fromAction turns bot actions into a ScriptPaint, and applyAction hands that to applyPaint on the
 * event dispatch thread. A 16 ms timer and a toolkit paint listener call refresh, which repaints
 * this transparent panel and draws the same box directly onto the target's graphics. addNotify and
 * removeNotify manage the listener and the timer. renderPaint is static, so the same box can be
 * drawn into any Graphics.
 */
package app.ui;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.PaintEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class ScriptPaintOverlay extends JComponent {
    private static final Color BACKGROUND = new Color(0, 0, 0, 156);
    private static final Color BORDER_COLOR = new Color(245, 191, 66, 190);
    private static final Color TITLE_COLOR = new Color(255, 218, 112);
    private static final Color TEXT_COLOR = new Color(238, 243, 232);

    private final Timer refreshTimer = new Timer(16, event -> refresh());
    private final AWTEventListener eventListener = this::onAwtEvent;

    private volatile Component targetComponent;
    private volatile boolean listening;
    private volatile boolean enabled;
    private volatile String title = "";
    private volatile String text = "";

    public ScriptPaintOverlay() {
        setOpaque(false);
        setVisible(false);
        refreshTimer.setRepeats(true);
    }

    public final ActionResult applyAction(ScriptPaint paint) {
        // Only queues the update, so the accepted result comes back before the paint is applied.
        // The message reflects the requested flag, not whether the text will make the paint
        // visible.
        SwingUtilities.invokeLater(() -> applyPaint(paint));
        return ActionResult.accepted(paint.enabled() ? "script paint updated" : "script paint cleared");
    }

    public static ScriptPaint fromAction(BotAction action) {
        var attributes = action.attributes();
        String enabledAttribute = attributes.get("enabled");
        // A missing enabled attribute means enabled. Any value other than a case-insensitive
        // "true", including "yes", disables the paint.
        boolean enabledValue = enabledAttribute == null || Boolean.parseBoolean(enabledAttribute);
        String target = action.target() == null ? "" : action.target().trim();
        // A target of off, clear or none, in any case, also disables the paint whatever the
        // attribute says.
        if (target.equalsIgnoreCase("off")
                || target.equalsIgnoreCase("clear")
                || target.equalsIgnoreCase("none")) {
            enabledValue = false;
        }
        // The title falls back to the trimmed target, so a target of " Stats " with no title
        // attribute gives the title "Stats".
        String paintTitle = attributes.getOrDefault("title", target);
        String paintText = attributes.getOrDefault("text", "");
        return new ScriptPaint(enabledValue, paintTitle, paintText);
    }

    public final void setTargetComponent(Component targetComponent) {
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

    @Override
    public final boolean contains(int x, int y) {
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
        if (targetComponent != null && !listening) {
            Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.PAINT_EVENT_MASK);
            listening = true;
        }
        updateTimer();
    }

    @Override
    public final void removeNotify() {
        super.removeNotify();
        // The toolkit would otherwise keep this panel and its target alive.
        if (listening) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
            listening = false;
        }
        if (refreshTimer.isRunning()) {
            refreshTimer.stop();
        }
    }

    public final void applyPaint(ScriptPaint paint) {
        // Text is required for anything to show: a paint with a title but blank text leaves the
        // overlay hidden.
        this.enabled = paint.enabled() && paint.text() != null && !paint.text().isBlank();
        this.title = paint.title() == null ? "" : paint.title().trim();
        this.text = paint.text() == null ? "" : paint.text().strip();
        setVisible(enabled);
        updateTimer();
        if (enabled) {
            refresh();
        } else {
            // Repainting the target as well clears any box that refresh drew straight onto it.
            repaint();
            Component current = targetComponent;
            if (current != null) {
                current.repaint();
            }
        }
    }

    private void updateTimer() {
        // Unlike the debug panel, this timer needs a target; the panel being shown on screen is
        // not enough on its own.
        if (!enabled || targetComponent == null) {
            if (refreshTimer.isRunning()) {
                refreshTimer.stop();
            }
        } else if (!refreshTimer.isRunning()) {
            refreshTimer.start();
        }
    }

    // Redraws the paint after the target component has painted itself.
    private void onAwtEvent(AWTEvent event) {
        // The listener receives paint events from every component, so only PAINT and UPDATE events
        // from the current target queue a refresh.
        if (targetComponent == null || event.getSource() != targetComponent) {
            return;
        }
        int id = event.getID();
        if (id == PaintEvent.PAINT || id == PaintEvent.UPDATE) {
            EventQueue.invokeLater(this::refresh);
        }
    }

    private void refresh() {
        if (!enabled) {
            return;
        }
        repaint();
        Component current = targetComponent;
        if (current == null || !current.isShowing() || !enabled) {
            return;
        }
        // Also paints straight onto the target component's graphics.
        Graphics graphics = current.getGraphics();
        // getGraphics is null while the target cannot be drawn on, which leaves only the repaint
        // above.
        if (graphics == null) {
            return;
        }
        try {
            // Clipped to the target's bounds, and disposed afterwards because getGraphics returns
            // a new context on each call.
            graphics.setClip(0, 0, current.getWidth(), current.getHeight());
            paintOverlay(graphics);
        } finally {
            graphics.dispose();
        }
    }

    private void paintOverlay(Graphics graphics) {
        renderPaint(graphics, new ScriptPaint(enabled, title, text));
    }

    public static void renderPaint(Graphics graphics, ScriptPaint paint) {
        // Checks enabled and text again so direct callers of this static method get the same
        // visibility rule as applyPaint.
        if (paint == null || !paint.enabled() || paint.text() == null || paint.text().isBlank()) {
            return;
        }
        // Draws on a copy of the context so the hint, font and colors stay out of the caller's
        // context.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(new Font("SansSerif", Font.BOLD, 11));
            List<String> lines = collectLines(paint);
            if (lines.isEmpty()) {
                return;
            }
            drawLines(g2, lines);
        } finally {
            g2.dispose();
        }
    }

    private static List<String> collectLines(ScriptPaint paint) {
        List<String> lines = new ArrayList<>();
        String paintTitle = paint.title() == null ? "" : paint.title().trim();
        if (!paintTitle.isBlank()) {
            lines.add(paintTitle);
        }
        String paintText = paint.text() == null ? "" : paint.text().strip();
        // Splits on any line break and drops blank lines, so a blank line between two lines of
        // text is removed.
        for (String line : paintText.split("\\R")) {
            if (!line.isBlank()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static void drawLines(Graphics2D g2, List<String> lines) {
        FontMetrics fm = g2.getFontMetrics();
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, fm.stringWidth(line));
        }
        int lineHeight = fm.getHeight();
        // Height is the line count times the font height plus 8. A title and two lines at a 14
        // pixel height give 3 * 14 + 8 = 50 pixels. Width is the widest line plus 12.
        int panelHeight = lineHeight * lines.size() + 8;
        int x = 4;
        int y = 4;
        g2.setColor(BACKGROUND);
        g2.fillRoundRect(x, y, width + 12, panelHeight, 6, 6);
        g2.setColor(BORDER_COLOR);
        g2.drawRoundRect(x, y, width + 12, panelHeight, 6, 6);
        int textY = y + 4 + fm.getAscent();
        for (int i = 0; i < lines.size(); i++) {
            // The first line gets the title color; when the title is blank, that is the first line
            // of text.
            g2.setColor(i == 0 ? TITLE_COLOR : TEXT_COLOR);
            g2.drawString(lines.get(i), x + 6, textY);
            textY += lineHeight;
        }
    }

    /**
     * empty() is a disabled paint with a blank title and blank text.
     */
    public record ScriptPaint(boolean enabled, String title, String text) {
        public static ScriptPaint empty() {
            return new ScriptPaint(false, "", "");
        }
    }
}
