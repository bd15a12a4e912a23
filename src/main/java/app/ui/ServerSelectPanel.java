/*
 * Builds the server picker screen: a header with the brand and login button, a grid of clickable
 * server cards, and a sidebar showing the chosen server's details above a launch button.
 * setServers rebuilds the cards from a list. Card clicks and keys only report a profile to
 * onSelect and may run onLaunch. The panel's own record of the selection changes only when
 * setSelectedProfile is called, which moves the card highlight and refills the sidebar. The nested
 * panels paint their own rounded, translucent look over the shaded backdrop painted by the outer
 * panel.
 */
package app.ui;

import com.raldanor.core.ServerProfile;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

final class ServerSelectPanel extends JPanel {
    private static final Color readyColor = Theme.selectionBackground;
    static final Color highlightColor = Theme.shadeGreen;

    /**
     * Callbacks from the owner; neither is null-checked, so both must be non-null before any card
     * is clicked or the launch button is pressed.
     */
    final Consumer<ServerProfile> onSelect;
    final Runnable onLaunch;
    private final JPanel serverGrid = new JPanel();
    private final JLabel selectedNameLabel = new JLabel("-");
    final StatusBadge statusBadge = new StatusBadge("READY");
    private final JLabel protocolLabel = createValueLabel("-");
    private final JLabel typeLabel = createValueLabel("-");
    private final JLabel accessLabel = createValueLabel("-");
    private final StyledButton loginButton = new StyledButton("Login", StyledButton.ButtonStyle.PRIMARY);
    private final StyledButton launchButton = new StyledButton("Launch", StyledButton.ButtonStyle.PRIMARY);
    /**
     * Holds the cards in the order of the list last passed to setServers; setSelectedProfile walks
     * it to move the highlight.
     */
    final List<ServerCard> cards = new ArrayList<>();
    /**
     * Null until setSelectedProfile receives a profile; the launch button checks it before running
     * onLaunch.
     */
    ServerProfile selectedProfile;

    /**
     * Lays out the header, the grid area and the sidebar once; the grid stays empty until
     * setServers is called. Both buttons start disabled: setSelectedProfile enables launch, while
     * login stays disabled within this class.
     */
    ServerSelectPanel(Consumer<ServerProfile> selectHandler, Runnable launchHandler) {
        super(new BorderLayout(0, 20));
        onSelect = selectHandler;
        onLaunch = launchHandler;
        setOpaque(false);
        // The 26-pixel side border matches the x offsets of the separator lines drawn in
        // paintComponent.
        setBorder(BorderFactory.createEmptyBorder(22, 26, 26, 26));

        serverGrid.setOpaque(false);
        serverGrid.setLayout(new GridBagLayout());
        loginButton.setEnabled(false);
        loginButton.setPreferredSize(new Dimension(96, 34));
        JPanel header = new JPanel(new BorderLayout(14, 0));
        header.setOpaque(false);
        JPanel brand = new JPanel(new BorderLayout(10, 0));
        brand.setOpaque(false);
        brand.add(new LogoPanel(40), BorderLayout.WEST);
        JLabel title = new JLabel("RaldaNor");
        title.setForeground(Theme.textColor);
        title.setFont(Theme.condensedFont(24));
        title.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
        brand.add(title, BorderLayout.CENTER);
        header.add(brand, BorderLayout.WEST);
        header.add(loginButton, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(22, 0));
        body.setOpaque(false);
        CardPanel gridPanel = new CardPanel();
        gridPanel.setLayout(new BorderLayout());
        gridPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        gridPanel.add(serverGrid, BorderLayout.CENTER);
        body.add(gridPanel, BorderLayout.CENTER);

        SidebarPanel sidebar = new SidebarPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        // BorderLayout.EAST uses only the preferred width, so the height of 1 is ignored and the
        // sidebar stretches to the body's height while staying 276 pixels wide.
        sidebar.setPreferredSize(new Dimension(276, 1));
        sidebar.setBorder(BorderFactory.createEmptyBorder(22, 22, 22, 22));

        JLabel selectedLabel = new JLabel("Selected Server".toUpperCase());
        selectedLabel.setForeground(Theme.headerTextColor);
        selectedLabel.setFont(Theme.barlowFont(Font.BOLD, 11));
        selectedLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectedNameLabel.setForeground(Theme.textColor);
        selectedNameLabel.setFont(Theme.condensedFont(34));
        selectedNameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusBadge.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the badge so the vertical BoxLayout does not stretch it across the sidebar.
        statusBadge.setMaximumSize(new Dimension(112, 28));
        // Sets the READY colours before any profile is chosen; the constructor only gave the badge
        // its text.
        refreshReadyStatus();
        launchButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        sidebar.add(selectedLabel);
        sidebar.add(Box.createVerticalStrut(13));
        sidebar.add(selectedNameLabel);
        sidebar.add(Box.createVerticalStrut(28));
        sidebar.add(createInfoRow("Status", statusBadge));
        sidebar.add(Box.createVerticalStrut(12));
        sidebar.add(createInfoRow("Protocol", protocolLabel));
        sidebar.add(Box.createVerticalStrut(12));
        sidebar.add(createInfoRow("Type", typeLabel));
        sidebar.add(Box.createVerticalStrut(12));
        sidebar.add(createInfoRow("Access", accessLabel));
        // The glue takes all leftover height, which pushes the launch button to the bottom of the
        // sidebar.
        sidebar.add(Box.createVerticalGlue());
        sidebar.add(launchButton);
        body.add(sidebar, BorderLayout.EAST);

        add(body, BorderLayout.CENTER);

        launchButton.setEnabled(false);
        launchButton.setPreferredSize(new Dimension(226, 40));
        // An unbounded width lets BoxLayout stretch the button across the sidebar while its height
        // stays 40.
        launchButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        launchButton.addActionListener(event -> {
            // Runs onLaunch only while a profile is selected.
            if (selectedProfile != null) {
                onLaunch.run();
            }
        });
    }

    /**
     * Replaces every card with one per profile, in list order, three per row. selectedProfile is
     * left unchanged, so setSelectedProfile must be called again to highlight a card among the new
     * ones. An empty list shows a single message instead of cards. Like any Swing component
     * change, this belongs on the event dispatch thread.
     */
    final void setServers(List<ServerProfile> list) {
        serverGrid.removeAll();
        cards.clear();
        if (list.isEmpty()) {
            JLabel empty = new JLabel("No servers configured");
            empty.setForeground(Theme.headerTextColor);
            empty.setFont(Theme.barlowFont(Font.BOLD, 13));
            serverGrid.add(empty);
            // The children changed after the panel may already have been laid out; without
            // revalidate and repaint the old cards would stay on screen.
            revalidate();
            repaint();
            return;
        }

        for (int index = 0; index < list.size(); index++) {
            ServerProfile profile = list.get(index);
            ServerCard card = new ServerCard(profile);
            card.setToolTipText("Select " + profile.displayName());
            card.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    // Taking focus lets this card's key listener receive Space and Enter.
                    card.requestFocusInWindow();
                    onSelect.accept(profile);
                    // A double click delivers this event twice, with counts 1 and 2, so onSelect
                    // runs twice and onLaunch once.
                    if (event.getClickCount() >= 2) {
                        onLaunch.run();
                    }
                }
            });
            card.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent event) {
                    // Space only selects. Enter selects first and then launches, so onSelect has
                    // seen the profile before onLaunch runs.
                    if (event.getKeyCode() == KeyEvent.VK_SPACE) {
                        onSelect.accept(profile);
                    } else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                        onSelect.accept(profile);
                        onLaunch.run();
                    }
                }
            });
            cards.add(card);

            // Three cards per row
            GridBagConstraints constraints = new GridBagConstraints();
            // Example: index 4 lands at gridx 1, gridy 1. Only column 0 gets no left inset, which
            // gives 12-pixel gaps between columns and below every row.
            constraints.gridx = index % 3;
            constraints.gridy = index / 3;
            // weightx stays 0, so the cards keep their preferred width and leave the spare width
            // to the filler column.
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.insets = new Insets(0, index % 3 == 0 ? 0 : 12, 12, 0);
            serverGrid.add(card, constraints);
        }

        // Takes up the remaining width so the cards stay packed to the left
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        GridBagConstraints fillerConstraints = new GridBagConstraints();
        // Column 3 lies just right of the last card column. Its weightx of 1 makes it the only
        // column that absorbs extra width, and one cell in row 0 is enough to claim it.
        fillerConstraints.gridx = 3;
        fillerConstraints.gridy = 0;
        fillerConstraints.weightx = 1;
        fillerConstraints.weighty = 1;
        fillerConstraints.fill = GridBagConstraints.BOTH;
        serverGrid.add(filler, fillerConstraints);

        revalidate();
        repaint();
    }

    /**
     * Highlights the card whose profile equals the argument, clears every card's marked dot, and
     * fills the sidebar from the profile. A null argument removes all highlights, resets the
     * sidebar to dashes and disables launch.
     */
    final void setSelectedProfile(ServerProfile profile) {
        selectedProfile = profile;
        for (ServerCard card : cards) {
            // equals is called on the card's own profile, so a null argument leaves every card
            // unselected.
            card.selected = card.profile.equals(profile);
            card.repaint();
            card.setMarked(false);
        }

        if (profile == null) {
            selectedNameLabel.setText("-");
            protocolLabel.setText("-");
            typeLabel.setText("-");
            accessLabel.setText("-");
            launchButton.setText("Launch");
            launchButton.setEnabled(false);
            refreshReadyStatus();
            return;
        }

        selectedNameLabel.setText(profile.displayName());
        String protocolName = profile.protocol().name();
        // Example: protocol name ABC_5 with revision 5 shows just 5, while protocol name ABC_DEF
        // with revision 5 shows "5 (ABC DEF)", with underscores turned into spaces.
        protocolLabel.setText(protocolName.endsWith("_" + profile.revision())
                ? String.valueOf(profile.revision())
                : profile.revision() + " (" + protocolName.replace('_', ' ') + ")");
        typeLabel.setText("Private server");
        // Only the own-server tag is checked; every other tag set reads as a live server.
        accessLabel.setText(profile.tags().contains("own-server") ? "Own server" : "Live server");
        launchButton.setText("Launch " + profile.displayName());
        launchButton.setEnabled(true);
        refreshReadyStatus();
    }

    /**
     * Null or blank names fall back to Account. The width is estimated at 9 pixels per character
     * plus 28, never below 96: Account gives 7*9+28=91, so 96, and a 10-character name gives 118.
     */
    final void setLoginName(String loginName) {
        String text = loginName == null || loginName.isBlank() ? "Account" : loginName.trim();
        loginButton.setText(text);
        loginButton.setPreferredSize(new Dimension(Math.max(96, text.length() * 9 + 28), 34));
        // revalidate makes the header lay out again with the new preferred width.
        loginButton.revalidate();
        loginButton.repaint();
    }

    /**
     * Builds a caption and value row for the sidebar. The fixed 62-pixel caption width lines up
     * all values in one column, and the 28-pixel height cap stops BoxLayout from stretching rows.
     */
    private static JPanel createInfoRow(String labelText, JLabel value) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        JLabel label = new JLabel(labelText);
        label.setForeground(Theme.mutedTextColor);
        label.setFont(Theme.barlowFont(Font.BOLD, 11));
        label.setPreferredSize(new Dimension(62, 18));
        row.add(label, BorderLayout.WEST);
        row.add(value, BorderLayout.CENTER);
        return row;
    }

    private static JLabel createValueLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(Theme.textColor);
        label.setFont(Theme.barlowFont(Font.BOLD, 12));
        return label;
    }

    /**
     * Always applies the same READY text and colours, whatever profile is selected; the
     * constructor and both branches of setSelectedProfile call it.
     */
    final void refreshReadyStatus() {
        statusBadge.setText("READY");
        statusBadge.setBadgeColor(readyColor);
        statusBadge.setForeground(Theme.accentColor);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Draws on a copy of the Graphics so the hints and paints set here do not carry over to
        // the children painted later.
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int width = getWidth();
        int height = getHeight();

        // The gradient runs from the top-left to the bottom-right corner. It covers the whole
        // panel because the panel is not opaque and the superclass fills no background.
        g2.setPaint(new GradientPaint(0, 0, Theme.inputBackground, width, height, Theme.edgeShade));
        g2.fillRect(0, 0, width, height);
        g2.setColor(Theme.withAlpha(Theme.surfaceBackground, 108));
        for (int offset = -height; offset < width + height; offset += 78) {
            g2.drawLine(offset, height, offset + height, 0);
        }

        // A mostly opaque overlay mutes the gradient and stripes into a faint texture.
        g2.setColor(Theme.withAlpha(Theme.edgeShade, 190));
        g2.fillRect(0, 0, width, height);

        g2.setColor(Theme.withAlpha(Theme.accentColor, 80));
        // A two-tone rule at y 74 and 75 separates the header from the body, inset 26 pixels to
        // match the border.
        g2.drawLine(26, 74, width - 26, 74);
        g2.setColor(Theme.withAlpha(Theme.textColor, 14));
        g2.drawLine(26, 75, width - 26, 75);

        g2.dispose();
        // Called after the custom painting; with opacity off the superclass fills nothing, so the
        // backdrop stays visible.
        super.paintComponent(graphics);
    }

    /**
     * Rounded translucent surface behind the server grid; drawing at size minus one keeps the
     * outline inside the component bounds.
     */
    static final class CardPanel extends JPanel {
        CardPanel() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth() - 1;
            int height = getHeight() - 1;

            g2.setColor(Theme.withAlpha(Theme.surfaceBackground, 228));
            g2.fillRoundRect(0, 0, width, height, 10, 10);
            g2.setColor(Theme.borderColor);
            g2.drawRoundRect(0, 0, width, height, 10, 10);
            g2.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Paints a drop shadow, a rounded surface, a faint logo watermark, an outline and an accent
     * bar, in that order, so each layer sits over the one before it.
     */
    static final class SidebarPanel extends JPanel {
        SidebarPanel() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth() - 1;
            int height = getHeight() - 1;

            // The shadow is shifted 5 right and 6 down and shrunk by the same amounts, so it shows
            // only past the bottom-right edge.
            g2.setColor(new Color(0, 0, 0, 88));
            g2.fillRoundRect(5, 6, width - 4, height - 6, 10, 10);
            g2.setColor(Theme.withAlpha(Theme.surfaceBackground, 238));
            g2.fillRoundRect(0, 0, width, height, 10, 10);

            // The logo is loaded on first use and may be null, in which case the watermark is
            // skipped.
            BufferedImage logo = LogoImage.getLogo();
            if (logo != null) {
                // Draws the logo at 10% opacity, 112 pixels square, 20 pixels in from the right
                // edge. The composite is reset afterwards so the outline and the bar paint at full
                // strength.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.10f));
                g2.drawImage(logo, width - 132, 16, 112, 112, null);
                g2.setComposite(AlphaComposite.SrcOver);
            }

            g2.setColor(Theme.separatorColor);
            g2.drawRoundRect(0, 0, width, height, 10, 10);
            g2.setColor(Theme.accentColor);
            // Draws a short accent bar on the left edge near the top, beside the Selected Server
            // caption.
            g2.fillRoundRect(0, 20, 2, 92, 2, 2);
            g2.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * One clickable tile per profile. setSelectedProfile sets selected, the mouse listener sets
     * hovered, and setMarked sets marked; paintComponent reads all three.
     */
    static final class ServerCard extends JPanel {
        final ServerProfile profile;
        boolean selected;
        boolean hovered;
        private boolean marked;

        ServerCard(ServerProfile profile) {
            super(new GridBagLayout());
            this.profile = profile;
            setOpaque(false);
            setFocusable(true);
            // The width is 128 in all three sizes. The height can shrink to 220 or grow, because
            // the grid cell fills both ways.
            setPreferredSize(new Dimension(128, 340));
            setMinimumSize(new Dimension(128, 220));
            setMaximumSize(new Dimension(128, Integer.MAX_VALUE));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            // Spacers in rows 0 and 3 share all extra height equally, which keeps the icon and
            // name centred vertically.
            addSpacer(0);

            ServerIcon icon = new ServerIcon(profile);
            GridBagConstraints iconConstraints = new GridBagConstraints();
            iconConstraints.gridx = 0;
            iconConstraints.gridy = 1;
            iconConstraints.anchor = GridBagConstraints.CENTER;
            iconConstraints.insets = new Insets(18, 0, 12, 0);
            add(icon, iconConstraints);

            JLabel name = new JLabel(profile.displayName());
            name.setForeground(Theme.textColor);
            name.setFont(Theme.condensedFont(19));
            name.setHorizontalAlignment(SwingConstants.CENTER);
            GridBagConstraints nameConstraints = new GridBagConstraints();
            nameConstraints.gridx = 0;
            nameConstraints.gridy = 2;
            // The name fills the card width between 10-pixel side insets, and its text is centred
            // within it.
            nameConstraints.weightx = 1;
            nameConstraints.fill = GridBagConstraints.HORIZONTAL;
            nameConstraints.anchor = GridBagConstraints.CENTER;
            nameConstraints.insets = new Insets(0, 10, 16, 10);
            add(name, nameConstraints);

            addSpacer(3);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hovered = false;
                    repaint();
                }
            });
        }

        final void setMarked(boolean marked) {
            this.marked = marked;
            repaint();
        }

        private void addSpacer(int gridy) {
            JPanel spacer = new JPanel();
            spacer.setOpaque(false);
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = gridy;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.VERTICAL;
            add(spacer, constraints);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int width = getWidth() - 1;
            int height = getHeight() - 1;

            // The fill colour is chosen by priority: selected, then hovered, then plain.
            g2.setColor(selected ? Theme.secondaryHover : hovered ? Theme.secondaryBackground : Theme.surfaceBackground);
            g2.fillRoundRect(0, 0, width, height, 10, 10);

            g2.setColor(selected ? Theme.accentColor : Theme.borderColor);
            // A thicker accent outline marks the selected card.
            g2.setStroke(new BasicStroke(selected ? 1.8f : 1f));
            g2.drawRoundRect(0, 0, width, height, 10, 10);

            if (selected) {
                g2.setColor(Theme.accentColor);
                // The underline bar is 3 pixels high and sits 4 pixels above the bottom edge,
                // inset 18 on each side.
                g2.fillRoundRect(18, height - 4, width - 36, 3, 3, 3);
            }
            if (marked) {
                g2.setColor(Theme.onlineColor);
                // The marked dot is a 9-pixel circle 14 pixels below the top, with its right edge
                // 14 pixels from the right.
                g2.fillOval(width - 23, 14, 9, 9);
            }

            g2.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Round badge with a vector emblem chosen from the profile id, fixed at 96 pixels square.
     */
    static final class ServerIcon extends JPanel {
        private final ServerProfile profile;

        ServerIcon(ServerProfile profile) {
            this.profile = profile;
            setOpaque(false);
            setPreferredSize(new Dimension(96, 96));
            setMinimumSize(new Dimension(96, 96));
            setMaximumSize(new Dimension(96, 96));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            // Icon shapes are drawn on a 104x104 grid and scaled to fit
            int source = 104;
            // Example: at the fixed 96x96 size the scale is 96/104, about 0.92, so coordinates on
            // the 104 grid shrink to fit.
            double scale = Math.min(width, height) / (double) source;

            g2.setColor(new Color(0, 0, 0, 72));
            // The background ovals use raw pixel sizes: a shadow shifted down and right, then the
            // gradient disc, then its outline. The outline is one pixel narrower so its 1.5 stroke
            // lines up with the fill.
            g2.fillOval(8, 10, width - 16, height - 16);
            g2.setPaint(new GradientPaint(0, 0, Theme.secondaryHover, width, height, Theme.inputBackground));
            g2.fillOval(6, 6, width - 14, height - 14);
            g2.setColor(Theme.withAlpha(Theme.accentColor, 150));
            g2.setStroke(new BasicStroke(1.5f));
            g2.drawOval(6, 6, width - 15, height - 15);

            // A second copy carries the scale, so only the emblem shapes are scaled and g2 stays
            // in pixel units.
            Graphics2D g = (Graphics2D) g2.create();
            g.scale(scale, scale);
            // Lower-casing with Locale.ROOT makes the substring tests case-insensitive regardless
            // of the default locale. The first matching test wins, and any other id gets the
            // default emblem.
            String id = profile.id().toLowerCase(Locale.ROOT);
            if (id.contains("evolve")) {
                g.setStroke(new BasicStroke(5.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(Theme.shadeBlue);
                g.drawArc(25, 23, 54, 54, 28, 255);
                g.setColor(Theme.accentColor);
                g.drawArc(30, 30, 44, 44, 210, 250);
                g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(Theme.textColor);
                // source / 2 is 52, the grid centre, used for the crossing lines and the centre
                // dot.
                g.drawLine(source / 2, 25, source / 2, 80);
                g.drawLine(28, source / 2, 76, source / 2);
                g.fillOval(source / 2 - 7, source / 2 - 7, 14, 14);
            } else if (id.contains("roat")) {
                g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(Theme.shadeRose);
                g.drawLine(31, 76, 74, 33);
                g.drawLine(30, 32, 75, 77);
                g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(Theme.textColor);
                g.drawLine(35, 80, 78, 37);
                g.drawLine(34, 28, 79, 73);
                g.setColor(Theme.accentColor);
                g.fillRoundRect(24, 78, 22, 8, 5, 5);
                g.fillRoundRect(58, 78, 22, 8, 5, 5);
                g.fillOval(source / 2 - 12, source / 2 - 12, 24, 24);
            } else {
                g.setStroke(new BasicStroke(4.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(Theme.accentColor);
                // A hexagon outline with its top vertex at (52, 22), with a chevron and a letter
                // drawn over it.
                int[] x = {source / 2, 76, 66, source / 2, 28, 38};
                int[] y = {22, 38, 75, 86, 75, 38};
                g.drawPolygon(x, y, x.length);
                g.setStroke(new BasicStroke(2.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(Theme.textColor);
                g.drawPolyline(new int[]{source / 2, 62, source / 2, 42}, new int[]{32, 45, 70, 45}, 4);
                g.setFont(Theme.condensedFont(30));
                g.drawString("D", source / 2 - 11, source / 2 + 12);
            }
            g.dispose();

            g2.dispose();
            super.paintComponent(graphics);
        }
    }
}
