/*
 * Shows a live snapshot of game state as a row of six two-line summary labels above a read-only
 * scrolling text dump. update rewrites both from a ServerProfile and a GameState, rebuilding the
 * whole text on each call rather than appending to it. Each label is HTML: formatLabel pairs a
 * small muted title with the escaped value, and createLabel gives each label the shared tile
 * styling. Swing components are changed directly, so callers must invoke update on the event
 * dispatch thread, as Swing's threading rule requires.
 */
package app.ui;

import com.raldanor.core.GameItem;
import com.raldanor.core.GameNpc;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

final class StatePanel extends JPanel {
    private final JLabel connectionLabel = createLabel("Connection", "offline");
    private final JLabel tickLabel = createLabel("Tick", "-");
    private final JLabel playerLabel = createLabel("Player", "-");
    private final JLabel hpLabel = createLabel("HP", "-");
    private final JLabel locationLabel = createLabel("Location", "-");
    private final JLabel entitiesLabel = createLabel("Entities", "-");
    /**
     * Holds the multi-line dump; it shows a placeholder until the first update.
     */
    private final JTextArea stateText = new JTextArea();

    StatePanel() {
        super(new BorderLayout(8, 8));
        setBackground(Theme.windowBackground);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel summary = new JPanel(new GridLayout(1, 6, 6, 0));
        summary.setOpaque(false);
        summary.add(connectionLabel);
        summary.add(tickLabel);
        summary.add(playerLabel);
        summary.add(hpLabel);
        summary.add(locationLabel);
        summary.add(entitiesLabel);

        stateText.setEditable(false);
        stateText.setLineWrap(true);
        stateText.setWrapStyleWord(true);
        stateText.setBackground(Theme.inputBackground);
        stateText.setForeground(Theme.textColor);
        // The caret matches the text color so it stays visible on the dark input background.
        stateText.setCaretColor(stateText.getForeground());
        stateText.setBorder(BorderFactory.createEmptyBorder(8, 9, 8, 9));
        stateText.setFont(Theme.consolasFont(Font.PLAIN, 11));
        stateText.setText("No live state yet.");

        JScrollPane scrollPane = new JScrollPane(stateText);
        Theme.styleScrollPane(scrollPane);

        add(summary, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    final void update(ServerProfile server, GameState state) {
        // Connection text and color switch together: online in onlineColor, offline in
        // dangerColor. Only the player name is guarded, by orDash, which turns a null or blank
        // name into "-".
        connectionLabel.setText(formatLabel("Connection", state.connected() ? "online" : "offline"));
        connectionLabel.setForeground(state.connected() ? Theme.onlineColor : Theme.dangerColor);
        tickLabel.setText(formatLabel("Tick", String.valueOf(state.tick())));
        playerLabel.setText(formatLabel("Player", orDash(state.playerName())));
        hpLabel.setText(formatLabel("HP", state.hitpoints() + "/" + state.maxHitpoints()));
        // Location reads as x,y,plane, for example 10,20,0.
        locationLabel.setText(formatLabel("Location", state.location().x() + "," + state.location().y() + "," + state.location().plane()));
        // These counts cover the full lists, even though the text below shows at most 12 entries
        // of each.
        entitiesLabel.setText(formatLabel("Entities", state.npcs().size() + " npcs / " + state.inventoryItems().size() + " items"));

        // 512 is only the initial capacity; the builder grows as needed.
        var lines = new StringBuilder(512);
        lines.append("server=").append(server.displayName()).append(System.lineSeparator());
        lines.append("connected=").append(state.connected()).append(System.lineSeparator());
        lines.append("player=").append(orDash(state.playerName())).append(System.lineSeparator());
        // Uses the location's own string form, unlike the comma form in the summary label.
        lines.append("location=").append(state.location()).append(System.lineSeparator());
        lines.append(System.lineSeparator()).append("npcs").append(System.lineSeparator());

        List<GameNpc> npcs = state.npcs();
        if (npcs.isEmpty()) {
            lines.append("-").append(System.lineSeparator());
        } else {
            // Shows only the first 12 NPCs, one line each in list order, as #index id= name
            // actions= loc=, with each field in its string form.
            npcs.stream().limit(12).forEach(npc -> lines
                    .append("#").append(npc.index())
                    .append(" id=").append(npc.id())
                    .append(" ").append(npc.name())
                    .append(" actions=").append(npc.actions())
                    .append(" loc=").append(npc.location())
                    .append(System.lineSeparator()));
        }

        lines.append(System.lineSeparator()).append("inventory").append(System.lineSeparator());
        List<GameItem> items = state.inventoryItems();
        // An empty list prints a single "-" so the section header never stands alone.
        if (items.isEmpty()) {
            lines.append("-").append(System.lineSeparator());
        } else {
            items.stream().limit(12).forEach(item -> lines
                    .append("slot=").append(item.slot())
                    .append(" id=").append(item.id())
                    .append(" x").append(item.quantity())
                    .append(" ").append(item.name())
                    .append(" actions=").append(item.actions())
                    .append(System.lineSeparator()));
        }

        stateText.setText(lines.toString());
        // Moving the caret to the start makes the scroll pane show the top after the text is
        // replaced.
        stateText.setCaretPosition(0);
    }

    private static JLabel createLabel(String title, String value) {
        JLabel label = new JLabel(formatLabel(title, value));
        label.setOpaque(true);
        label.setBackground(Theme.surfaceBackground);
        label.setForeground(Theme.textColor);
        label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.borderColor),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)
        ));
        label.setFont(Theme.barlowFont(Font.BOLD, 11));
        return label;
    }

    /**
     * The title is inserted unescaped, so it must be plain text; only the value passes through
     * escapeHtml. The muted color is inlined as a hex string from Theme.toHex.
     */
    private static String formatLabel(String title, String value) {
        return "<html><span style='color:" + Theme.toHex(Theme.mutedTextColor) + ";font-size:10px'>" + title + "</span><br><span style='font-size:12px'>"
                + escapeHtml(value) + "</span></html>";
    }

    /**
     * Treats null, empty and whitespace-only strings alike.
     */
    private static String orDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private static String escapeHtml(String text) {
        // The ampersand is replaced first, so the ampersands added by the later replacements are
        // not escaped a second time; quotes are left as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
