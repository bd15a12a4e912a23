/*
 * Runs the app after login. A CardLayout switches between the server list and a session view built
 * once at startup, and launch swaps each new ServerAdapter's surface into that view. A 500 ms
 * Swing timer refreshes script status, the state panel and the server badges, while
 * ScriptController callbacks and log lines from other threads are posted to the EDT. adapter,
 * scripts and configStore describe the current session and are replaced together by launch.
 * Disposing the window by any route runs shutdown, which stops the timer and controller,
 * disconnects, logs out and exits.
 */
package app.ui;

import app.ServiceRegistry;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.LogSink;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.debug.DebugOverlayType;
import com.raldanor.core.scripts.ScriptConfigStore;
import com.raldanor.core.scripts.ScriptController;
import com.raldanor.core.scripts.ScriptDefinition;
import com.raldanor.core.tracker.TrackerState;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * Home is the server list; launching a server swaps in its session view: the client surface with
 * Scripts, State, Tracker, Debug and Log tabs beside it. One session runs at a time.
 */
public final class MainWindow extends JFrame {
    /**
     * Shared by the tracker model and every setDataVector call, so the column headers survive each
     * update.
     */
    private static final String[] trackerColumns = {"Label", "Value"};
    private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final ServiceRegistry registry;
    private final LicenseGrant grant;
    private final CardLayout views = new CardLayout();
    private final JPanel root = new JPanel(views);
    private final JPanel surfaceHolder = new JPanel(new BorderLayout());
    /**
     * Selecting a card only updates its badge; launching reads selectedProfile and then reuses or
     * replaces the session.
     */
    final ServerSelectPanel serverPanel = new ServerSelectPanel(this::select, this::launch);
    /**
     * Package-private rather than private, so other classes in app.ui can reach these components
     * directly.
     */
    final StyledButton serversButton = createButton("Servers", StyledButton.ButtonStyle.SECONDARY);
    final StyledButton connectButton = createButton("Connect", StyledButton.ButtonStyle.PRIMARY);
    final StyledButton disconnectButton = createButton("Disconnect", StyledButton.ButtonStyle.SECONDARY);
    private final DefaultTableModel scriptModel = createModel(false, "Script", "Description");
    final JTable scriptTable = new JTable(scriptModel);
    /**
     * Only the Value column of the settings model is editable; the script and tracker tables are
     * read-only.
     */
    private final DefaultTableModel settingsModel = createModel(true, "Setting", "Value");
    final JTable settingsTable = new JTable(settingsModel);
    final StyledButton saveButton = createButton("Save", StyledButton.ButtonStyle.SECONDARY);
    final StyledButton startButton = createButton("Start", StyledButton.ButtonStyle.PRIMARY);
    final StyledButton pauseButton = createButton("Pause", StyledButton.ButtonStyle.SECONDARY);
    final StyledButton resumeButton = createButton("Resume", StyledButton.ButtonStyle.SECONDARY);
    final StyledButton stopButton = createButton("Stop", StyledButton.ButtonStyle.DANGER);
    final JLabel scriptStatus = new JLabel(" ");
    final StatePanel statePanel = new StatePanel();
    final JLabel trackerTitle = new JLabel(" ");
    private final DefaultTableModel trackerModel = createModel(false, trackerColumns);
    final JTable trackerTable = new JTable(trackerModel);
    /**
     * Holds only renderable overlay types, so a lookup for any other type returns null.
     */
    final Map<DebugOverlayType, JCheckBox> debugBoxes = new EnumMap<>(DebugOverlayType.class);
    final JLabel debugStatus = new JLabel(" ");
    final JTextArea logArea = new JTextArea();
    /**
     * Every level goes through appendLog, which timestamps the line and posts it to the EDT, so
     * any thread may log.
     */
    final LogSink log = new LogSink() {
        @Override
        public void info(String source, String message) {
            appendLog("INFO", source, message);
        }

        @Override
        public void warn(String source, String message) {
            appendLog("WARN", source, message);
        }

        @Override
        public void error(String source, String message, Throwable error) {
            // The throwable is appended via toString, so its class name and message appear but no
            // stack trace.
            appendLog("ERROR", source, error == null ? message : message + ": " + error);
        }
    };
    // onChange and the tracker are called from the script thread too, so both hop to the EDT.
    final ScriptController controller = new ScriptController(log,
            () -> SwingUtilities.invokeLater(this::refreshScript), this::showTracker);
    /**
     * Ticks every 500 ms on the EDT, whether or not a session exists.
     */
    private final Timer timer = new Timer(500, event -> refresh());
    /**
     * Runs once the window is closed and cleaned up. Tests replace it to keep their JVM alive.
     */
    Runnable onExit = () -> System.exit(0);
    /**
     * Null before the first launch and briefly during launch; the session view is shown only after
     * it has been assigned.
     */
    ServerAdapter adapter;
    /**
     * Row i of scriptTable is scripts.get(i); launch refills both together so selectedScript can
     * index by row.
     */
    private List<ScriptDefinition> scripts = List.of();
    private ScriptConfigStore configStore;

    public MainWindow(ServiceRegistry registry, LicenseGrant grant) {
        super("RaldaNor");
        this.registry = registry;
        this.grant = grant;
        // Profiles are read once here; nothing in this class reloads the server list while the
        // window is open.
        serverPanel.setServers(registry.profiles());
        serverPanel.setLoginName(grant.displayName);
        root.add(serverPanel, "servers");
        root.add(createSessionView(), "session");
        setContentPane(root);
        // Closing disposes the window; windowClosed then cleans up and exits, whoever disposed it.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                shutdown();
            }
        });
        // Wide enough for the client surface's preferred 804 px beside the 820 px tabs and the frame.
        setSize(1660, 820);
        setLocationRelativeTo(null);
        // Started last, so the first refresh sees a fully built window.
        timer.start();
    }

    private JPanel createSessionView() {
        serversButton.addActionListener(event -> showServers());
        // These act on whichever adapter is current at click time, not the one that existed when
        // the view was built.
        connectButton.addActionListener(event -> adapter.connect());
        disconnectButton.addActionListener(event -> adapter.disconnect());
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
        toolbar.setOpaque(false);
        toolbar.add(serversButton);
        toolbar.add(connectButton);
        toolbar.add(disconnectButton);

        logArea.setEditable(false);
        logArea.setBackground(Theme.inputBackground);
        logArea.setForeground(Theme.textColor);
        logArea.setFont(Theme.consolasFont(Font.PLAIN, 11));
        logArea.setBorder(BorderFactory.createEmptyBorder(8, 9, 8, 9));

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Scripts", createScriptsTab());
        tabs.addTab("State", statePanel);
        tabs.addTab("Tracker", createTrackerTab());
        tabs.addTab("Debug", createDebugTab());
        tabs.addTab("Log", createScrollPane(logArea));
        // Wide enough for each of the state header's six summary values to show whole.
        tabs.setPreferredSize(new Dimension(820, 1));

        JPanel session = new JPanel(new BorderLayout(8, 0));
        session.setBackground(Theme.windowBackground);
        session.add(toolbar, BorderLayout.NORTH);
        session.add(surfaceHolder, BorderLayout.CENTER);
        session.add(tabs, BorderLayout.EAST);
        return session;
    }

    private JPanel createScriptsTab() {
        Theme.styleTable(scriptTable);
        Theme.styleTable(settingsTable);
        scriptTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scriptTable.getSelectionModel().addListSelectionListener(event -> {
            // Skips intermediate selection events, so settings load once per final selection.
            if (!event.getValueIsAdjusting()) {
                loadSettings();
            }
        });
        saveButton.addActionListener(event -> saveSettings());
        startButton.addActionListener(event -> startScript());
        pauseButton.addActionListener(event -> controller.pause());
        resumeButton.addActionListener(event -> controller.resume());
        stopButton.addActionListener(event -> controller.stop());
        scriptStatus.setForeground(Theme.textColor);
        scriptStatus.setFont(Theme.barlowFont(Font.BOLD, 12));

        // Two equal rows: the script list on top and the selected script's settings below.
        JPanel tables = new JPanel(new GridLayout(2, 1, 0, 8));
        tables.setOpaque(false);
        tables.add(createScrollPane(scriptTable));
        tables.add(createScrollPane(settingsTable));
        JPanel buttons = new JPanel(new GridLayout(1, 5, 6, 0));
        buttons.setOpaque(false);
        buttons.add(saveButton);
        buttons.add(startButton);
        buttons.add(pauseButton);
        buttons.add(resumeButton);
        buttons.add(stopButton);
        JPanel controls = new JPanel(new BorderLayout(0, 8));
        controls.setOpaque(false);
        controls.add(scriptStatus, BorderLayout.NORTH);
        controls.add(buttons, BorderLayout.SOUTH);

        JPanel tab = new JPanel(new BorderLayout(0, 8));
        tab.setBackground(Theme.windowBackground);
        tab.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        tab.add(tables, BorderLayout.CENTER);
        tab.add(controls, BorderLayout.SOUTH);
        return tab;
    }

    private JPanel createTrackerTab() {
        Theme.styleTable(trackerTable);
        trackerTitle.setForeground(Theme.textColor);
        trackerTitle.setFont(Theme.barlowFont(Font.BOLD, 13));
        JPanel tab = new JPanel(new BorderLayout(0, 8));
        tab.setBackground(Theme.windowBackground);
        tab.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        tab.add(trackerTitle, BorderLayout.NORTH);
        tab.add(createScrollPane(trackerTable), BorderLayout.CENTER);
        return tab;
    }

    private JScrollPane createDebugTab() {
        JPanel boxes = new JPanel();
        boxes.setLayout(new BoxLayout(boxes, BoxLayout.Y_AXIS));
        boxes.setBackground(Theme.surfaceBackground);
        boxes.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        boxes.add(debugStatus);
        // Non-renderable overlay types get no checkbox and never appear in debugBoxes.
        for (DebugOverlayType type : DebugOverlayType.values()) {
            if (!type.isRenderable()) {
                continue;
            }
            JCheckBox box = new JCheckBox(type.displayName());
            box.setOpaque(false);
            box.setForeground(Theme.textColor);
            // The box has already flipped when the listener runs, so isSelected is the newly
            // requested state.
            box.addActionListener(event -> toggleOverlay(type, box));
            debugBoxes.put(type, box);
            boxes.add(box);
        }
        return createScrollPane(boxes);
    }

    private void select(ServerProfile profile) {
        serverPanel.setSelectedProfile(profile);
        refreshServerStatus();
    }

    /**
     * Launching the server whose client runs goes back to that session; any other server, or one
     * whose client has stopped or failed, ends it first and starts a new one.
     */
    private void launch() {
        // Example: with Evolve running and Evolve selected, the existing session view is shown
        // again untouched; if Evolve is in ERROR, a fresh adapter replaces it.
        ServerProfile profile = serverPanel.selectedProfile;
        if (adapter != null && adapter.profile().equals(profile)
                && adapter.runtimeState() != ServerRuntimeState.STOPPED && adapter.runtimeState() != ServerRuntimeState.ERROR) {
            views.show(root, "session");
            return;
        }
        ServerAdapter next;
        try {
            // The new adapter is built before the old session ends, so an unsupported profile
            // leaves the current session running and only shows the error.
            next = AdapterFactory.create(profile, log);
        } catch (IllegalArgumentException exception) {
            JOptionPane.showMessageDialog(this, exception.getMessage(), "RaldaNor", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Stops any script and disconnects the previous adapter before the session fields are
        // overwritten below.
        endSession();
        adapter = next;
        scripts = registry.scripts(profile);
        configStore = registry.configStore(profile);
        // Rows are rebuilt in the order of scripts, so each row index still matches its script.
        scriptModel.setRowCount(0);
        scripts.forEach(script -> scriptModel.addRow(new Object[] {script.manifest().name(), script.manifest().description()}));
        // The boxes and the status line reset, so no tick from the previous session carries over.
        debugBoxes.values().forEach(box -> box.setSelected(false));
        debugStatus.setText(" ");
        // The surface is placed on the EDT before launchClient starts on its own thread.
        surfaceHolder.add(next.surface(), BorderLayout.CENTER);
        surfaceHolder.revalidate();
        surfaceHolder.repaint();
        views.show(root, "session");
        refreshServerStatus();
        // The embedded adapters wait for their client, so launching stays off the EDT.
        Thread launcher = new Thread(() -> {
            try {
                next.launchClient();
            } catch (RuntimeException exception) {
                // Only RuntimeException is caught here; the failure goes to the Log tab with the
                // profile id as its source.
                log.error(profile.id(), "Launch failed", exception);
            }
        }, "raldanor-launch-" + profile.id());
        launcher.setDaemon(true);
        launcher.start();
    }

    private void endSession() {
        // Runs whether or not an adapter exists; the script stops before its adapter is
        // disconnected.
        controller.stop();
        if (adapter != null) {
            // An adapter that is already STOPPED is not disconnected again; the surface is removed
            // in every case.
            if (adapter.runtimeState() != ServerRuntimeState.STOPPED) {
                adapter.disconnect();
            }
            surfaceHolder.removeAll();
            adapter = null;
        }
    }

    private void showServers() {
        views.show(root, "servers");
        refreshServerStatus();
    }

    private ScriptDefinition selectedScript() {
        int row = scriptTable.getSelectedRow();
        // Row -1 means nothing is selected and yields null, which saveSettings and startScript
        // treat as a no-op and loadSettings treats as an empty table.
        return row < 0 ? null : scripts.get(row);
    }

    private void loadSettings() {
        settingsModel.setRowCount(0);
        ScriptDefinition script = selectedScript();
        if (script == null) {
            return;
        }
        try {
            // Rows arrive in the map's iteration order; if loading fails, the table stays empty
            // and the error goes to the Log tab.
            configStore.load(script).forEach((key, value) -> settingsModel.addRow(new Object[] {key, value}));
        } catch (IOException exception) {
            log.error(script.manifest().id(), "Failed to load settings", exception);
        }
    }

    private Map<String, String> settings() {
        // Commits a value still being typed.
        if (settingsTable.isEditing()) {
            settingsTable.getCellEditor().stopCellEditing();
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (int row = 0; row < settingsModel.getRowCount(); row++) {
            // String.valueOf turns a null cell into the text null instead of failing. A duplicate
            // key keeps the later row's value at the first row's position.
            values.put(String.valueOf(settingsModel.getValueAt(row, 0)), String.valueOf(settingsModel.getValueAt(row, 1)));
        }
        return values;
    }

    private void saveSettings() {
        ScriptDefinition script = selectedScript();
        if (script == null) {
            return;
        }
        try {
            // save returns the location written, which is logged; settings() commits any open edit
            // first.
            log.info(script.manifest().id(), "Settings saved to " + configStore.save(script, settings()));
        } catch (IOException exception) {
            log.error(script.manifest().id(), "Failed to save settings", exception);
        }
    }

    private void startScript() {
        ScriptDefinition script = selectedScript();
        if (script != null) {
            // Uses the table's current values, so unsaved edits apply to this run without being
            // written to disk; each start creates a fresh script instance.
            controller.start(script.create(), adapter, settings());
        }
    }

    private void toggleOverlay(DebugOverlayType type, JCheckBox box) {
        // Example: ticking a box sends DEBUG_OVERLAY with enabled=true; if the adapter refuses,
        // its message shows in the danger colour and the tick is undone.
        ActionResult result = adapter.execute(BotAction.builder(ActionType.DEBUG_OVERLAY, type.name())
                .attribute("enabled", box.isSelected())
                .build());
        debugStatus.setText(result.message());
        debugStatus.setForeground(result.accepted() ? Theme.textColor : Theme.dangerColor);
        if (!result.accepted()) {
            box.setSelected(!box.isSelected());
        }
    }

    private void showTracker(TrackerState state) {
        // Called from the script thread, so the table update is posted to the EDT; a disabled
        // state clears both the title and the rows.
        SwingUtilities.invokeLater(() -> {
            trackerTitle.setText(state.enabled() ? state.title() : " ");
            trackerModel.setDataVector(state.enabled() ? state.rows() : new String[0][], trackerColumns);
        });
    }

    private void appendLog(String level, String source, String message) {
        // Each line reads HH:mm:ss, then the level, the source in brackets, and the message.
        String line = LocalTime.now().format(timeFormat) + " " + level + " [" + source + "] " + message + "\n";
        SwingUtilities.invokeLater(() -> logArea.append(line));
    }

    private void refresh() {
        refreshScript();
        // The state panel updates only while a session exists; script status and server badges
        // refresh on every tick.
        if (adapter != null) {
            statePanel.update(adapter.profile(), adapter.snapshot());
        }
        refreshServerStatus();
    }

    private void refreshScript() {
        // Example: 3,725,000 ms gives 3725 s, shown as 1:02:05.
        long seconds = controller.runtimeMillis() / 1000;
        String reason = controller.stopReason();
        scriptStatus.setText(controller.state() + "   " + String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                + (reason.isBlank() ? "" : "   " + reason));
    }

    /**
     * Marks the card whose client runs; its badge shows the runtime state while it is selected.
     */
    private void refreshServerStatus() {
        // Every card is recomputed each time, so only cards whose profile equals the running
        // adapter's are marked.
        for (ServerSelectPanel.ServerCard card : serverPanel.cards) {
            card.setMarked(adapter != null && card.profile.equals(adapter.profile()));
        }
        if (adapter != null && adapter.profile().equals(serverPanel.selectedProfile)) {
            serverPanel.statusBadge.setText(adapter.runtimeState().name());
            serverPanel.statusBadge.setBadgeColor(ServerSelectPanel.highlightColor);
            serverPanel.statusBadge.setForeground(Theme.textColor);
        } else {
            // Without a running client for the selected profile, the badge falls back to the
            // panel's own ready text.
            serverPanel.refreshReadyStatus();
        }
    }

    /**
     * Runs once when the window is disposed, by its close button or by a caller.
     */
    private void shutdown() {
        // The timer and controller stop first, so no refresh or script step touches the adapter
        // while it disconnects; logout and SessionProperties.clear run before onExit ends the
        // process.
        timer.stop();
        controller.close();
        if (adapter != null) {
            adapter.disconnect();
        }
        registry.appServices().authClient().logout(grant);
        SessionProperties.clear();
        onExit.run();
    }

    private static StyledButton createButton(String text, StyledButton.ButtonStyle style) {
        StyledButton button = new StyledButton(text, style);
        // A fixed 96x32 preferred size gives toolbar buttons one width; in the GridLayout rows the
        // grid sizes them instead.
        button.setPreferredSize(new Dimension(96, 32));
        return button;
    }

    private static DefaultTableModel createModel(boolean valuesEditable, String... columns) {
        return new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Only column 1 can be edited, and only in a model created with valuesEditable
                // true, so setting names stay fixed.
                return valuesEditable && column == 1;
            }
        };
    }

    private static JScrollPane createScrollPane(JComponent view) {
        JScrollPane pane = new JScrollPane(view);
        Theme.styleScrollPane(pane);
        return pane;
    }
}
