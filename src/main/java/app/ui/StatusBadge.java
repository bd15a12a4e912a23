/*
 * A label drawn as a rounded pill with a settable fill colour, with its text centred by hand.
 * ServerSelectPanel drives it through setText, setBadgeColor and setForeground.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

final class StatusBadge extends JLabel {
    private Color background = Theme.secondaryBackground;

    StatusBadge(String text) {
        super(text);
        setOpaque(false);
        setForeground(Theme.textColor);
        setFont(Theme.barlowFont(Font.BOLD, 12));
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
    }

    final void setBadgeColor(Color color) {
        background = color;
        repaint();
    }

    /**
     * Fixed padding: 6 pixels above and below, 11 at the sides.
     */
    @Override
    public Insets getInsets() {
        return new Insets(6, 11, 6, 11);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        Insets insets = getInsets();
        // The height never drops below 30 pixels.
        return new Dimension(size.width + insets.left + insets.right,
                Math.max(30, size.height + insets.top + insets.bottom));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(background);
        // The fill covers the full size, while the outline uses size minus one so it stays inside
        // the bounds.
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 7, 7);
        g2.setColor(Theme.separatorColor);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
        g2.setFont(getFont());
        g2.setColor(getForeground());
        FontMetrics metrics = g2.getFontMetrics();
        String text = getText();
        // The text is centred here because super.paintComponent is never called. x is clamped at 0
        // so wide text starts at the left edge, and the baseline sits at the vertically centred
        // font height plus its ascent.
        g2.drawString(text, Math.max(0, (getWidth() - metrics.stringWidth(text)) / 2),
                (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
        g2.dispose();
    }
}
