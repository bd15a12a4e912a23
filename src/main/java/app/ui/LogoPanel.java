/*
 * Draws a fixed-size square logo: the image from LogoImage.getLogo() scaled to the panel's bounds
 * or, when that returns null, a rounded badge with a white letter in Theme colors and font. The
 * constructor pins the preferred, minimum and maximum size to the same square, so layouts do not
 * stretch it.
 */
package app.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

final class LogoPanel extends JPanel {
    private final int size;
    private final float alpha;

    LogoPanel(int size) {
        this(size, (byte) 0);
    }

    private LogoPanel(int size, byte marker) {
        this.size = size;
        // Opacity is fixed at fully opaque here; paintComponent applies it through a SRC_OVER
        // composite when drawing the image.
        this.alpha = 1.0f;
        setOpaque(false);
        setPreferredSize(new Dimension(size, size));
        setMinimumSize(new Dimension(size, size));
        setMaximumSize(new Dimension(size, size));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Painting works on a copy of the Graphics so that the hints and composite don't leak into
        // other painting; the copy is disposed at the end.
        var g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        BufferedImage image = LogoImage.getLogo();
        if (image != null) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.alpha));
            g2.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        } else {
            // Fallback badge when no logo image is available
            int inset = Math.max(4, this.size / 12);
            // The inset scales with size but is at least 4; for size 120 the inset is 10, giving a
            // 100x100 badge, a 40-point font and the letter drawn at (48, 73).
            g2.setColor(Theme.surfaceBackground);
            g2.fillRoundRect(inset, inset, this.size - (inset << 1), this.size - (inset << 1), 8, 8);
            g2.setColor(Theme.accentColor);
            g2.setStroke(new BasicStroke(2.0f));
            g2.drawRoundRect(inset, inset, this.size - (inset << 1), this.size - (inset << 1), 8, 8);
            g2.setColor(Color.WHITE);
            g2.setFont(Theme.barlowFont(Font.BOLD, Math.max(16, this.size / 3)));
            g2.drawString("V", this.size / 2 - this.size / 10, this.size / 2 + this.size / 9);
        }
        g2.dispose();
    }
}
