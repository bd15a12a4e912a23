/*
 * Holds the application's dark palette as static Color constants, plus helpers that apply it to
 * fonts, borders, scroll panes and tables. Loading the class runs the static block, which
 * registers the bundled Barlow font files with the local graphics environment so that the family
 * names used by the font factories resolve to them. Because the Color fields are not compile-time
 * constants, the first use of any of them also triggers this registration.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;

public final class Theme {
    public static final Color deepShade = new Color(17, 17, 17);
    static final Color panelShade = new Color(30, 30, 30);
    public static final Color edgeShade = new Color(23, 23, 23);
    public static final Color windowBackground = new Color(30, 30, 30);
    public static final Color surfaceBackground = new Color(40, 40, 40);
    public static final Color secondaryBackground = new Color(35, 35, 35);
    public static final Color secondaryHover = new Color(60, 60, 60);
    public static final Color inputBackground = new Color(17, 17, 17);
    public static final Color separatorColor = new Color(77, 77, 77);
    static final Color borderColor = new Color(23, 23, 23);
    public static final Color textColor = new Color(198, 198, 198);
    public static final Color headerTextColor = new Color(165, 165, 165);
    public static final Color mutedTextColor = new Color(119, 119, 119);
    static final Color accentColor = new Color(220, 138, 0);
    public static final Color accentDim = new Color(138, 87, 0);
    static final Color selectionBackground = new Color(58, 42, 18);
    static final Color highlightText = new Color(165, 165, 165);
    static final Color onlineColor = new Color(55, 240, 70);
    static final Color primaryHover = new Color(230, 150, 30);
    static final Color dangerColor = new Color(230, 30, 30);
    static final Color shadeGreen = new Color(24, 58, 27);
    static final Color shadeBrown = new Color(58, 45, 22);
    static final Color dangerBackground = new Color(58, 24, 24);
    static final Color shadeBlue = new Color(50, 160, 250);
    static final Color shadeRose = new Color(214, 76, 104);

    static {
        // Runs once at class initialization; each file that loads adds its family, and a file that
        // is missing or unreadable is skipped.
        registerFont("/com/raldanor/ui/fonts/Barlow-Regular.ttf");
        registerFont("/com/raldanor/ui/fonts/Barlow-Bold.ttf");
        registerFont("/com/raldanor/ui/fonts/BarlowCondensed-Regular.ttf");
        registerFont("/com/raldanor/ui/fonts/BarlowCondensed-Bold.ttf");
    }

    private Theme() {}

    public static Font barlowFont(int style, int size) {
        // Fonts are built by family name; if Barlow is neither registered nor installed, Java
        // substitutes a default font.
        return new Font("Barlow", style, size);
    }

    static Font condensedFont(int size) {
        return new Font("Barlow Condensed", Font.BOLD, size);
    }

    static Font consolasFont(int style, int size) {
        // Consolas is not bundled, so it comes from the system when installed; otherwise Java
        // substitutes a default font.
        return new Font("Consolas", style, size);
    }

    // Registers a bundled font; missing or unreadable resources are skipped
    private static void registerFont(String path) {
        try (InputStream stream = Theme.class.getResourceAsStream(path)) {
            if (stream == null) return;
            // Created fonts have size 1; registration only makes the family available by name, and
            // the fonts built by the factories set their own size.
            Font font = Font.createFont(Font.TRUETYPE_FONT, stream);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
        } catch (FontFormatException | IOException ignored) {
        }
    }

    static Border defaultBorder() {
        return BorderFactory.createLineBorder(borderColor);
    }

    static Color withAlpha(Color color, int alpha) {
        // alpha runs from 0 to 255; a value outside that range makes the Color constructor throw
        // IllegalArgumentException.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    static String toHex(Color color) {
        // Drops alpha and writes each channel as two lowercase hex digits, so accentColor (220,
        // 138, 0) becomes #dc8a00.
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    static void styleScrollPane(JScrollPane pane) {
        pane.setBorder(BorderFactory.createLineBorder(borderColor));
        pane.getViewport().setBackground(surfaceBackground);
        pane.getVerticalScrollBar().setBackground(surfaceBackground);
        pane.getHorizontalScrollBar().setBackground(surfaceBackground);
        // Scrolls 14 pixels per unit step, such as an arrow click.
        pane.getVerticalScrollBar().setUnitIncrement(14);
    }

    static void styleTable(JTable table) {
        // Lets the table paint its background over the whole viewport even when the rows don't
        // fill it.
        table.setFillsViewportHeight(true);
        table.setRowHeight(30);
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(true);
        // Zero spacing combined with only horizontal lines gives edge-to-edge row separators in
        // borderColor.
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setBackground(inputBackground);
        table.setForeground(textColor);
        table.setSelectionBackground(selectionBackground);
        table.setSelectionForeground(textColor);
        table.setGridColor(borderColor);
        table.setFont(barlowFont(Font.PLAIN, 12));
        table.getTableHeader().setBackground(surfaceBackground);
        table.getTableHeader().setForeground(headerTextColor);
        table.getTableHeader().setFont(barlowFont(Font.BOLD, 11));
        table.getTableHeader().setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, separatorColor));
    }
}
