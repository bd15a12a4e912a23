/*
 * Loads a bundled PNG from the classpath on first request and keeps it in a static field; missing
 * or unreadable resources yield null.
 */
package app.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

final class LogoImage {
    private static BufferedImage logoImage;

    private LogoImage() {
    }

    static BufferedImage getLogo() {
        // A failed load stays null, so each later call tries the load again.
        if (logoImage == null) {
            logoImage = loadResource("/com/raldanor/ui/assets/runelite-logo.png");
        }
        return logoImage;
    }

    private static BufferedImage loadResource(String path) {
        URL resource = LogoImage.class.getResource(path);
        if (resource == null) {
            return null;
        }
        try {
            return ImageIO.read(resource);
        } catch (IOException exception) {
            return null;
        }
    }
}
