/*
 * Paints a button entirely by hand: a rounded fill, a one-pixel rounded outline and centered text,
 * with colors taken from a ButtonStyle. A mouse listener sets the hovered and pressed flags and
 * repaints, and paintComponent reads those flags together with isEnabled to choose colors. The
 * default border, content fill and focus painting are switched off, so all visible chrome comes
 * from paintComponent.
 */
package app.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.SwingConstants;

final class StyledButton extends JButton {

    private final Color background;
    private final Color hoverBackground;
    private final Color textColor;
    private final Color borderColor;
    /**
     * Set by the mouse listener below; paintComponent uses these flags to pick the hover fill and
     * the darker pressed fill.
     */
    boolean hovered;
    boolean pressed;

    StyledButton(String text, ButtonStyle style) {
        super(text);
        background = style.background;
        hoverBackground = style.hoverBackground;
        textColor = style.textColor;
        borderColor = style.borderColor;
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setForeground(textColor);
        setFont(Theme.barlowFont(Font.BOLD, 12));
        setMargin(new Insets(0, 4, 0, 4));
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.CENTER);
        setVerticalTextPosition(SwingConstants.CENTER);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                hovered = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent event) {
                // Leaving the button also clears pressed, so dragging out while the mouse is held
                // doesn't leave the darker fill showing.
                hovered = false;
                pressed = false;
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent event) {
                pressed = true;
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                pressed = false;
                repaint();
            }
        });
    }

    /**
     * Does not call super.paintComponent, so the look-and-feel draws no label or icon; only
     * getText is painted, and the margin and alignments set earlier have no effect on where it
     * lands.
     */
    @Override
    protected void paintComponent(Graphics graphics) {
        var g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // A disabled button ignores its style and uses surfaceBackground, borderColor and muted
        // text; the pressed darkening applies only while enabled.
        Color fill = isEnabled() ? (hovered ? hoverBackground : background) : Theme.surfaceBackground;
        if (pressed && isEnabled()) {
            fill = fill.darker();
        }
        Color text = isEnabled() ? textColor : Theme.mutedTextColor;
        g2.setColor(fill);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 7, 7);
        g2.setColor(isEnabled() ? borderColor : Theme.borderColor);
        // The outline is one pixel smaller than the fill so that its right and bottom edges fall
        // inside the component.
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
        g2.setFont(getFont());
        g2.setColor(text);
        FontMetrics metrics = g2.getFontMetrics();
        String label = getText();
        // Centers the text horizontally, clamped to 0 when it is wider than the button; vertically
        // it centers the line box and adds the ascent to get the baseline, so height 30, font
        // height 16 and ascent 12 give y = 19.
        int textX = Math.max(0, (getWidth() - metrics.stringWidth(label)) / 2);
        int textY = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
        g2.drawString(label, textX, textY);
        g2.dispose();
    }

    /**
     * Each constant supplies the fill, hover fill, text and outline colors, which a StyledButton
     * copies once when it is built.
     */
    enum ButtonStyle {
        PRIMARY(Theme.accentColor, Theme.primaryHover, Theme.inputBackground, Theme.primaryHover),
        SECONDARY(Theme.secondaryBackground, Theme.secondaryHover, Theme.textColor, Theme.separatorColor),
        DANGER(Theme.dangerBackground, Theme.dangerColor, Theme.textColor, Theme.dangerColor);

        final Color background;
        final Color hoverBackground;
        final Color textColor;
        final Color borderColor;

        ButtonStyle(Color background, Color hoverBackground, Color textColor, Color borderColor) {
            this.background = background;
            this.hoverBackground = hoverBackground;
            this.textColor = textColor;
            this.borderColor = borderColor;
        }
    }
}
