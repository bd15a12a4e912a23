/*
 * Shows a server profile's name, protocol and endpoint above a read-only, scrollable monospaced
 * area that collects the client output lines passed to appendOutput.
 */
package app.ui;

import com.raldanor.core.ServerProfile;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class ServerInfoPanel extends JPanel {
    private final JTextArea outputArea;

    public ServerInfoPanel(ServerProfile profile) {
        // Leaves a 12 pixel vertical gap between the header and the output area.
        super(new BorderLayout(0, 12));
        outputArea = new JTextArea();
        setBackground(Theme.edgeShade);
        setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));

        JLabel title = new JLabel(profile.displayName() + " client surface");
        title.setForeground(Theme.textColor);
        title.setFont(new Font("SansSerif", Font.BOLD, 24));

        // The subtitle reads the protocol, a slash, then the endpoint, each in its string form.
        JLabel subtitle = new JLabel(profile.protocol() + " / " + profile.endpoint());
        subtitle.setForeground(Theme.headerTextColor);
        subtitle.setFont(new Font("SansSerif", Font.PLAIN, 13));

        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.add(title, BorderLayout.NORTH);
        header.add(subtitle, BorderLayout.SOUTH);

        outputArea.setEditable(false);
        outputArea.setBackground(Theme.inputBackground);
        outputArea.setForeground(Theme.textColor);
        outputArea.setCaretColor(Theme.accentColor);
        outputArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        outputArea.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // This placeholder text stays above any appended output, because appendOutput only adds to
        // the end.
        outputArea.setText("Client output appears here after launch." + System.lineSeparator()
                + "The current Delanor adapter starts the existing client jar and keeps this control surface attached."
                + System.lineSeparator());

        JScrollPane outputScroll = new JScrollPane(outputArea);
        outputScroll.setBorder(BorderFactory.createLineBorder(Theme.separatorColor));

        add(header, BorderLayout.NORTH);
        add(outputScroll, BorderLayout.CENTER);
    }

    public final void appendOutput(String line) {
        // Each call adds one line ending in the platform separator and moves the caret to the end,
        // so the scroll pane follows the newest output.
        outputArea.append(line + System.lineSeparator());
        outputArea.setCaretPosition(outputArea.getDocument().getLength());
    }
}
