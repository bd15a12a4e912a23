/*
 * Builds the login window and drives its two background jobs: an update check when the window
 * opens, then a login when the user confirms. Each job runs on a daemon thread and reports back
 * through SwingUtilities.invokeLater, where setBusy unlocks input after a failure and showStatus
 * colours the message. A successful login stores the LicenseGrant in grant and calls close, which
 * disposes the dialog and exits secondaryLoop. Exit and the window's close button take the same
 * path with grant still null. The remember checkboxes start from AuthPreferences and clear saved
 * values as soon as they are unticked.
 */
package app.ui;

import app.AuthPrompt;
import app.ServiceRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.SecondaryLoop;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

/**
 * Non-modal login window: main pumps events in secondaryLoop until the dialog ends it, then reads
 * grant, which stays null unless a login succeeded.
 */
public final class AuthDialog extends JDialog {
    /**
     * Set by the caller before the dialog is shown; close exits it only when it is non-null,
     * otherwise it just disposes.
     */
    public SecondaryLoop secondaryLoop;
    /**
     * Assigned on the EDT just before close, so it is already set when secondaryLoop ends after a
     * successful login.
     */
    public LicenseGrant grant;

    private final AuthPrompt prompt;
    /**
     * The fields start from the saved preferences, so a remembered username and auth code appear
     * pre-filled.
     */
    private final JTextField usernameField = new JTextField(AuthPreferences.getLastUsername());
    private final JPasswordField authCodeField = new JPasswordField(AuthPreferences.getAuthCode());
    private final JCheckBox rememberUsernameBox = createCheckBox("Remember username", AuthPreferences.isRememberUsername());
    private final JCheckBox rememberAuthCodeBox = createCheckBox("Remember auth code", AuthPreferences.isRememberAuthCode());
    /**
     * A single space keeps the label's text height reserved, so the layout does not shift when a
     * message appears.
     */
    private final JLabel statusLabel = new JLabel(" ");
    private final StyledButton loginButton = new StyledButton("Login", StyledButton.ButtonStyle.PRIMARY);
    private final StyledButton exitButton = new StyledButton("Exit", StyledButton.ButtonStyle.SECONDARY);

    public AuthDialog(ServiceRegistry registry, AuthPrompt prompt) {
        // There is no owner frame and modal is false, so showing the dialog does not block; main's
        // secondaryLoop does the waiting instead.
        super((Frame) null, "RaldaNor", false);
        this.prompt = prompt;
        // The close button does nothing by itself; windowClosing routes it through close, so
        // secondaryLoop is exited too.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        JPanel root = new JPanel(new BorderLayout(0, 18));
        root.setBackground(Theme.edgeShade);
        root.setBorder(BorderFactory.createEmptyBorder(22, 26, 26, 26));

        JPanel brand = new JPanel(new BorderLayout(10, 0));
        brand.setOpaque(false);
        brand.add(new LogoPanel(40), BorderLayout.WEST);
        JLabel title = new JLabel("RaldaNor");
        title.setForeground(Theme.textColor);
        title.setFont(Theme.condensedFont(24));
        brand.add(title, BorderLayout.CENTER);
        root.add(brand, BorderLayout.NORTH);

        ServerSelectPanel.CardPanel card = new ServerSelectPanel.CardPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        card.add(createLabel("USERNAME"));
        card.add(Box.createVerticalStrut(6));
        card.add(styleField(usernameField));
        card.add(Box.createVerticalStrut(14));
        card.add(createLabel("AUTH CODE"));
        card.add(Box.createVerticalStrut(6));
        card.add(styleField(authCodeField));
        card.add(Box.createVerticalStrut(12));
        card.add(rememberUsernameBox);
        card.add(rememberAuthCodeBox);
        card.add(Box.createVerticalStrut(12));
        statusLabel.setForeground(Theme.mutedTextColor);
        statusLabel.setFont(Theme.barlowFont(Font.PLAIN, 12));
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(statusLabel);
        root.add(card, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(1, 2, 12, 0));
        buttons.setOpaque(false);
        // A width of 1 lets BorderLayout stretch the row across the dialog while fixing its height
        // at 38 px.
        buttons.setPreferredSize(new Dimension(1, 38));
        buttons.add(exitButton);
        buttons.add(loginButton);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);

        // Unticking forgets at once; a tick is saved with the next login attempt.
        rememberUsernameBox.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.DESELECTED) {
                AuthPreferences.clearRememberedUsername();
            }
        });
        rememberAuthCodeBox.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.DESELECTED) {
                AuthPreferences.clearRememberedAuthCode();
            }
        });
        loginButton.addActionListener(event -> login());
        exitButton.addActionListener(event -> close());
        // Pressing Enter in either field fires Login through the root pane's default button.
        getRootPane().setDefaultButton(loginButton);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                // Starting the check here rather than in the constructor lets its status messages
                // appear in a window that is already visible.
                checkForUpdate();
            }

            @Override
            public void windowClosing(WindowEvent event) {
                close();
            }
        });

        setSize(400, 440);
        setLocationRelativeTo(null);
    }

    /**
     * Login stays disabled until the check is done; only RESTART_REQUIRED stops the dialog.
     */
    private void checkForUpdate() {
        // The username and auth code fields lock too, so nothing can be edited while the check
        // runs; Exit stays usable.
        setBusy(true);
        runInBackground("raldanor-update-check", () -> {
            try {
                // The Updater calls status on this background thread, so each progress message is
                // posted to the EDT separately.
                Updater.UpdateResult result = prompt.checkForUpdate(
                        text -> SwingUtilities.invokeLater(() -> showStatus(text, false)));
                SwingUtilities.invokeLater(() -> {
                    if (result == Updater.UpdateResult.RESTART_REQUIRED) {
                        showStatus("Update downloaded. RaldaNor restarts to install it...", false);
                        // The helper waits for this process to end before it swaps the jar.
                        Timer timer = new Timer(1500, event -> System.exit(0));
                        // Fires once after 1.5 s, leaving the restart message on screen until the
                        // process ends; Login stays disabled because setBusy(false) is skipped.
                        timer.setRepeats(false);
                        timer.start();
                        return;
                    }
                    // Clears the last progress message once no restart is needed.
                    showStatus(" ", false);
                    setBusy(false);
                });
            } catch (UpdateException exception) {
                SwingUtilities.invokeLater(() -> {
                    // A failed check is shown in the danger colour but still unlocks Login, so the
                    // user can sign in without the update.
                    showStatus(exception.getMessage(), true);
                    setBusy(false);
                });
            }
        });
    }

    private void login() {
        // All values are read here on the EDT before the thread starts; the background task sees
        // only these copies.
        String username = usernameField.getText();
        char[] authCode = authCodeField.getPassword();
        boolean rememberUsername = rememberUsernameBox.isSelected();
        boolean rememberAuthCode = rememberAuthCodeBox.isSelected();
        setBusy(true);
        showStatus("Logging in...", false);
        runInBackground("raldanor-login", () -> {
            try {
                LicenseGrant result = prompt.login(username, authCode, rememberUsername, rememberAuthCode);
                // On success the dialog closes without calling setBusy(false), so a second login
                // cannot start. On LicenseException the message is shown and input unlocks for
                // another try.
                SwingUtilities.invokeLater(() -> {
                    grant = result;
                    close();
                });
            } catch (LicenseException exception) {
                SwingUtilities.invokeLater(() -> {
                    showStatus(exception.getMessage(), true);
                    setBusy(false);
                });
            }
        });
    }

    /**
     * Ends main's wait; without a grant main exits with status 0.
     */
    private void close() {
        // Disposing first hides the window before main resumes from the loop.
        dispose();
        if (secondaryLoop != null) {
            secondaryLoop.exit();
        }
    }

    /**
     * Exit is never disabled, so the user can leave even while a check or login is running.
     */
    private void setBusy(boolean busy) {
        loginButton.setEnabled(!busy);
        usernameField.setEnabled(!busy);
        authCodeField.setEnabled(!busy);
    }

    private void showStatus(String text, boolean error) {
        statusLabel.setText(text);
        statusLabel.setForeground(error ? Theme.dangerColor : Theme.mutedTextColor);
    }

    /**
     * These are daemon threads, so a check or login still blocked on the network does not keep the
     * JVM alive once the app exits.
     */
    private static void runInBackground(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(Theme.headerTextColor);
        label.setFont(Theme.barlowFont(Font.BOLD, 11));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    private static JTextComponent styleField(JTextComponent field) {
        field.setBackground(Theme.inputBackground);
        field.setForeground(Theme.textColor);
        field.setCaretColor(Theme.textColor);
        field.setFont(Theme.barlowFont(Font.PLAIN, 13));
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.separatorColor),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Unbounded width with a maximum height of 34 lets the field fill the card's width without
        // BoxLayout stretching it vertically.
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        return field;
    }

    /**
     * Transparent so the card background shows through; left alignment lines the box up with the
     * labels and fields in the BoxLayout column.
     */
    private static JCheckBox createCheckBox(String text, boolean selected) {
        JCheckBox box = new JCheckBox(text, selected);
        box.setOpaque(false);
        box.setForeground(Theme.textColor);
        box.setFont(Theme.barlowFont(Font.PLAIN, 12));
        box.setAlignmentX(Component.LEFT_ALIGNMENT);
        return box;
    }
}
