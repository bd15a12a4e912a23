/*
 * Starts the desktop application on the Swing event thread. It first installs the dark FlatLaf
 * theme, then routes UI delegate lookups through this class's loader and applies theme colours and
 * fonts. Next it shows the auth dialog and waits in a secondary event loop while events keep being
 * pumped. A license grant then opens the main window. No grant exits with status 0, and an
 * IllegalArgumentException during setup shows an error box and exits with status 1.
 */
package com.raldanor.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.Optional;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import app.AppServices;
import app.ui.AuthDialog;
import app.AuthPrompt;
import app.ui.LicenseGrant;
import app.ui.MainWindow;
import app.ServiceRegistry;
import app.ui.SessionProperties;
import app.ui.Theme;

public final class RaldaNorApplication {
    /**
     * UIManager delegate keys whose class names are registered again after the look and feel is
     * set, so each one resolves through this class's loader.
     */
    private static final String[] lookAndFeelKeys = new String[] {
        "ButtonUI",
        "CheckBoxUI",
        "ComboBoxUI",
        "EditorPaneUI",
        "FormattedTextFieldUI",
        "LabelUI",
        "ListUI",
        "MenuBarUI",
        "MenuItemUI",
        "MenuUI",
        "PanelUI",
        "PasswordFieldUI",
        "PopupMenuUI",
        "ProgressBarUI",
        "RadioButtonUI",
        "RadioButtonMenuItemUI",
        "RootPaneUI",
        "ScrollBarUI",
        "ScrollPaneUI",
        "SeparatorUI",
        "SliderUI",
        "SpinnerUI",
        "SplitPaneUI",
        "TabbedPaneUI",
        "TableHeaderUI",
        "TableUI",
        "TextAreaUI",
        "TextFieldUI",
        "TextPaneUI",
        "ToggleButtonUI",
        "ToolBarUI",
        "ToolTipUI",
        "TreeUI",
        "ViewportUI"
    };

    /**
     * Static entry point only; never instantiated.
     */
    private RaldaNorApplication() {}

    public static void main(String[] args) {
        // All setup runs on the event dispatch thread because Swing components and UIManager state
        // are only touched from there.
        EventQueue.invokeLater(() -> {
            installLookAndFeel();
            try {
                AppServices appServices = AppServices.create();
                ServiceRegistry registry = new ServiceRegistry(appServices);
                AuthDialog authDialog = new AuthDialog(registry, new AuthPrompt(appServices));
                // A secondary loop makes this call block while the event thread keeps dispatching,
                // so the dialog stays responsive and main resumes where it left off.
                authDialog.secondaryLoop = Toolkit.getDefaultToolkit().getSystemEventQueue()
                    .createSecondaryLoop();
                authDialog.setVisible(true);
                // Wait here, still pumping events, until the auth dialog ends the loop
                if (authDialog.isDisplayable()) {
                    // If the dialog is already disposed, entering the loop could leave it blocked
                    // with nothing left to end it.
                    authDialog.secondaryLoop.enter();
                }
                // The grant is read only after the loop returns; a null grant exits with status 0
                // before any main window is built.
                LicenseGrant grant = (LicenseGrant) Optional.ofNullable(authDialog.grant).orElse(null);
                if (grant == null) {
                    System.exit(0);
                    return;
                }
                // Session properties are applied from the grant before MainWindow is constructed,
                // so the window is created with them in place.
                SessionProperties.applySession(grant);
                new MainWindow(registry, grant).setVisible(true);
            } catch (IllegalArgumentException exception) {
                JOptionPane.showMessageDialog(null, exception.getMessage(), "RaldaNor auth", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }

    /**
     * The order matters: loader, window decoration flags, look and feel, loader again, delegate
     * remapping, then colours and fonts, which later puts would not override if done earlier.
     */
    public static void installLookAndFeel() {
        // Called before and after setLookAndFeel because setting the look and feel replaces the
        // look-and-feel defaults table, so the second call puts the ClassLoader entry into the new
        // table.
        installClassLoader();
        // Windows get decorations drawn by the look and feel instead of native ones; the JFrame
        // and JDialog flags only affect windows created after this point.
        FlatLaf.setUseNativeWindowDecorations(false);
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
        try {
            UIManager.setLookAndFeel(new FlatDarkLaf());
        } catch (UnsupportedLookAndFeelException exception) {
            // Rethrown unchecked, so the IllegalArgumentException handler in main does not catch
            // it.
            throw new IllegalStateException("Failed to install RaldaNor look and feel", exception);
        }
        installClassLoader();
        ClassLoader loader = RaldaNorApplication.class.getClassLoader();
        UIDefaults defaults = UIManager.getDefaults();
        UIDefaults lafDefaults = UIManager.getLookAndFeelDefaults();
        // Register each UI delegate class name together with its class resolved through this loader
        for (String key : lookAndFeelKeys) {
            Object value = lafDefaults == null ? null : lafDefaults.get(key);
            // A Class value gives its name directly; a String counts only if it has a dot after
            // the first character, so "com.x.ButtonUI" is kept and "ButtonUI" is skipped.
            String className = value instanceof Class<?> classValue
                ? classValue.getName()
                : value instanceof String stringValue && stringValue.indexOf('.') > 0 ? stringValue : null;
            if (className != null) {
                // If loading fails, the key still maps to the class name, but no class entry is
                // cached.
                Class<?> resolvedClass = loadClassOrNull(className, loader);
                // The name goes to the UIManager layer and to both tables, and the name-to-Class
                // entry lets UIDefaults.getUIClass reuse the already loaded class instead of
                // resolving it again.
                UIManager.put(key, className);
                if (resolvedClass != null) {
                    UIManager.put(className, resolvedClass);
                }
                if (defaults != null) {
                    defaults.put(key, className);
                    if (resolvedClass != null) {
                        defaults.put(className, resolvedClass);
                    }
                }
                if (lafDefaults != null) {
                    lafDefaults.put(key, className);
                    if (resolvedClass != null) {
                        lafDefaults.put(className, resolvedClass);
                    }
                }
            }
        }
        // One Barlow font, plain at size 12, is shared by labels, lists and tables.
        Font base = Theme.barlowFont(Font.PLAIN, 12);
        UIManager.put("TitlePane.background", Theme.deepShade);
        UIManager.put("TitlePane.foreground", Theme.textColor);
        UIManager.put("TitlePane.inactiveBackground", Theme.edgeShade);
        UIManager.put("TitlePane.inactiveForeground", Theme.headerTextColor);
        UIManager.put("TitlePane.buttonHoverBackground", Theme.secondaryHover);
        UIManager.put("TitlePane.buttonPressedBackground", Theme.separatorColor);
        UIManager.put("JRootPane.titleBarBackground", Theme.deepShade);
        UIManager.put("JRootPane.titleBarForeground", Theme.textColor);
        UIManager.put("Panel.background", Theme.edgeShade);
        UIManager.put("Viewport.background", Theme.surfaceBackground);
        UIManager.put("TabbedPane.background", Theme.surfaceBackground);
        UIManager.put("TabbedPane.foreground", Theme.textColor);
        UIManager.put("TabbedPane.selected", Theme.secondaryBackground);
        UIManager.put("TabbedPane.contentAreaColor", Theme.surfaceBackground);
        UIManager.put("TabbedPane.focus", Theme.accentDim);
        UIManager.put("SplitPane.background", Theme.edgeShade);
        // A 1-pixel divider, so split panes show only a thin line.
        UIManager.put("SplitPane.dividerSize", 1);
        UIManager.put("ScrollPane.background", Theme.surfaceBackground);
        UIManager.put("ScrollBar.thumb", Theme.separatorColor);
        UIManager.put("ScrollBar.track", Theme.windowBackground);
        UIManager.put("TextArea.background", Theme.inputBackground);
        UIManager.put("TextArea.foreground", Theme.textColor);
        UIManager.put("Table.background", Theme.inputBackground);
        UIManager.put("Table.foreground", Theme.textColor);
        UIManager.put("Table.selectionBackground", Theme.secondaryHover);
        UIManager.put("Table.selectionForeground", Theme.textColor);
        UIManager.put("TableHeader.background", Theme.surfaceBackground);
        UIManager.put("TableHeader.foreground", Theme.mutedTextColor);
        UIManager.put("List.selectionBackground", Theme.secondaryHover);
        UIManager.put("List.selectionForeground", Theme.textColor);
        UIManager.put("Label.font", base);
        UIManager.put("List.font", base);
        UIManager.put("Table.font", base);
    }

    /**
     * Sets this class's loader as the thread context loader and as the "ClassLoader" entry in all
     * three defaults layers, which UIDefaults consults when it resolves delegate classes.
     */
    private static void installClassLoader() {
        ClassLoader loader = RaldaNorApplication.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        UIManager.put("ClassLoader", loader);
        UIDefaults defaults = UIManager.getDefaults();
        if (defaults != null) {
            defaults.put("ClassLoader", loader);
        }
        UIDefaults lafDefaults = UIManager.getLookAndFeelDefaults();
        if (lafDefaults != null) {
            lafDefaults.put("ClassLoader", loader);
        }
    }

    /**
     * Loads and initialises the class. A missing class or a linkage failure, including an error in
     * a static initialiser, gives null instead of throwing.
     */
    private static Class<?> loadClassOrNull(String className, ClassLoader loader) {
        try {
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }
}
