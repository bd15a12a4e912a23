/*
 * launchClient loads the jar in a new URLClassLoader and starts its main on a separate thread. It
 * then polls for the injector, the Client instance, the canvas and the window. It moves the
 * window's content pane into the surface and builds the debug provider. snapshot turns the live
 * client into a GameState through readState. execute finds its target in a fresh read and sends
 * invokeMenuAction with opcodes taken from the table. All client access goes through call, invoke
 * and intOf, which match public methods by name and argument types. disconnect drops the
 * references, disposes the window and closes the loader.
 */
package com.raldanor.core.adapter;

import com.raldanor.api.util.Text;
import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameItem;
import com.raldanor.core.GameNpc;
import com.raldanor.core.GameObject;
import com.raldanor.core.GamePlayer;
import com.raldanor.core.GameState;
import com.raldanor.core.GameWidget;
import com.raldanor.core.GroundItem;
import com.raldanor.core.LogSink;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.WorldPoint;
import com.raldanor.core.debug.DebugOverlayType;
import com.raldanor.core.protocol.ServerOpcodeTable;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Runs a RuneLite-based 317 client from the profile's client.jar inside this JVM and reaches it only
 * by reflection through its own class loader. The client's window is kept hidden and its content is
 * shown in the surface panel. Subclasses supply the opcode table, the debug provider and the kind of
 * window to hide. The client fields are volatile because launch, disconnect and the script thread
 * run on different threads.
 */
public abstract class AbstractEmbeddedServerAdapter implements ServerAdapter {
    private final ServerProfile profile;
    private final LogSink logSink;
    private final ServerOpcodeTable opcodes;
    /**
     * The canvas ancestor of this class is taken as the client window; that window must also be a
     * RootPaneContainer, or the launch fails with a ClassCastException and ends in ERROR.
     */
    private final Class<? extends Window> windowType;
    private final DebugProviderFactory debugProviderFactory;
    private final EmbeddedClientSurfacePanel surface;
    /**
     * launchClient moves it to LAUNCHING and then to RUNNING or ERROR; connect sets CONNECTED only
     * on login; disconnect always sets STOPPED.
     */
    private volatile ServerRuntimeState state = ServerRuntimeState.DISCONNECTED;
    private volatile URLClassLoader loader;
    /**
     * Assigned last in launchClient, after the window, the surface and debugProvider are set, so a
     * non-null client means readState can use debugProvider.
     */
    private volatile Object client;
    /**
     * Not cleared by disconnect; in this class only readState uses it, and readState runs only
     * with a non-null client.
     */
    private volatile RuneLiteDebugProvider debugProvider;
    private volatile Window window;

    protected AbstractEmbeddedServerAdapter(
            ServerProfile profile,
            LogSink logSink,
            ServerOpcodeTable opcodes,
            Class<? extends Window> windowType,
            DebugProviderFactory debugProviderFactory
    ) {
        this.profile = profile;
        this.logSink = logSink;
        this.opcodes = opcodes;
        this.windowType = windowType;
        this.debugProviderFactory = debugProviderFactory;
        // Built at construction, so surface() works before any launch.
        this.surface = new EmbeddedClientSurfacePanel(profile);
    }

    @Override
    public ServerProfile profile() {
        return profile;
    }

    @Override
    public ServerRuntimeState runtimeState() {
        return state;
    }

    @Override
    public JComponent surface() {
        return surface;
    }

    /**
     * Blocks for up to about a minute while the client starts, so it must not run on the event thread.
     */
    @Override
    public synchronized void launchClient() {
        // A second launch while a client is set does nothing. After a failed launch client is
        // still null, so launching again starts over.
        if (client != null) {
            log("Client already running.");
            return;
        }
        state = ServerRuntimeState.LAUNCHING;
        log("Launching " + profile.displayName() + " client.");
        Path jar = profile.clientJar().orElse(null);
        // A missing setting and a missing file are logged separately; both end in ERROR without
        // throwing.
        if (jar == null || !Files.isRegularFile(jar)) {
            state = ServerRuntimeState.ERROR;
            log(jar == null ? "Profile requires client.jar" : "Client jar is missing: " + jar);
            return;
        }
        try {
            // A new loader for each launch keeps the client's classes apart from this
            // application's; with this constructor its parent is the system class loader.
            URLClassLoader clientLoader = new URLClassLoader(new URL[] {jar.toUri().toURL()});
            loader = clientLoader;
            // main runs on its own thread, so the lookups below poll until the objects it creates
            // appear.
            startMain(clientLoader, jar);
            // Loaded through clientLoader, so the static getInjector call reaches the same classes
            // that main uses.
            Class<?> runeLite = Class.forName("net.runelite.client.RuneLite", true, clientLoader);
            Class<?> clientType = Class.forName("net.runelite.api.Client", true, clientLoader);
            // Each await allows up to 15 s, so the four in a row allow about 60 s; a timeout
            // throws, and the catch below sets ERROR.
            Object injector = await("the RuneLite injector", () -> invoke(runeLite, null, "getInjector"));
            // getInstance with the Client class gets the client object from the injector.
            Object found = await("the RuneLite client", () -> call(injector, "getInstance", clientType));
            Component canvas = (Component) await("the client canvas", () -> call(found, "getCanvas"));
            Window clientWindow = (Window) await("the client window",
                    () -> SwingUtilities.getAncestorOfClass(windowType, canvas));
            RootPaneContainer frame = (RootPaneContainer) clientWindow;
            JComponent content = (JComponent) frame.getContentPane();
            // Hidden again whenever the client shows it.
            clientWindow.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent event) {
                    clientWindow.setVisible(false);
                }
            });
            // The hidden window gets an empty content pane, so its layout no longer moves the
            // content. Queued before attach, so the content has left the window when it is added.
            SwingUtilities.invokeLater(() -> {
                clientWindow.setVisible(false);
                frame.setContentPane(new JPanel());
            });
            // The client's own content pane, canvas included, now lives in the surface; the hidden
            // frame keeps only the empty panel.
            surface.attach(content);
            // The surface asks the canvas for its preferred size, so the panel sizes itself to the
            // client.
            surface.setPreferredSizeProvider(canvas::getPreferredSize);
            // Built before client is set, because readState needs it for the inventory container.
            debugProvider = debugProviderFactory.create(clientLoader, found);
            surface.setDebugSnapshotProvider(debugProvider);
            try {
                surface.setNativeDebugOverlay(RuneLiteOverlayBridge.install(clientLoader));
            } catch (Exception exception) {
                logSink.warn(profile.id(), "Native debug overlay unavailable, the Swing overlay is used: "
                        + exception.getMessage());
            }
            window = clientWindow;
            client = found;
            state = ServerRuntimeState.RUNNING;
            log("Client running.");
        } catch (Exception exception) {
            // A failure after the loader was made leaves loader set and client null; a later
            // disconnect still closes that loader.
            state = ServerRuntimeState.ERROR;
            logSink.error(profile.id(), "Failed to launch client", exception);
            log("Launch failed: " + exception.getMessage());
        }
    }

    @Override
    public void connect() {
        // The volatile field is read once, so a concurrent disconnect cannot null it in the middle
        // of this call.
        Object current = client;
        try {
            String gameState = current == null ? "no client" : String.valueOf(call(current, "getGameState"));
            // Only LOGGED_IN moves the state to CONNECTED; any other text, "no client" included,
            // leaves the state unchanged.
            if (gameState.equals("LOGGED_IN")) {
                state = ServerRuntimeState.CONNECTED;
                log("Client is logged in.");
            } else {
                log("Not connected, client state: " + gameState);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            log("Cannot read the client's game state: " + exception);
        }
    }

    /**
     * Not synchronized: it runs on the event thread, which a launch in progress may be waiting on.
     */
    @Override
    public void disconnect() {
        // The fields are copied before they are cleared, so the window and the loader can still be
        // released after other threads see no client.
        Window currentWindow = window;
        URLClassLoader currentLoader = loader;
        client = null;
        window = null;
        loader = null;
        surface.clear("Client stopped");
        if (currentWindow != null) {
            // Disposal is queued on the event thread, like the other Swing work on this window.
            SwingUtilities.invokeLater(currentWindow::dispose);
        }
        if (currentLoader != null) {
            try {
                // After close, no new classes or resources load through this loader.
                currentLoader.close();
            } catch (IOException exception) {
                logSink.warn(profile.id(), "Closing the client loader failed: " + exception.getMessage());
            }
        }
        // Set even when nothing was running, so disconnect always ends in STOPPED.
        state = ServerRuntimeState.STOPPED;
        log("Client stopped.");
    }

    /**
     * A client that can't be read gives the empty state, as when none runs.
     */
    @Override
    public GameState snapshot() {
        // The volatile field is read once, so the whole read uses one client even if disconnect
        // runs meanwhile.
        Object current = client;
        if (current == null) {
            return GameState.empty();
        }
        try {
            return readState(current);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // A missing method, a null returned in the middle of the read or an exception inside
            // the client all give the empty state, so callers never get a partial capture.
            return GameState.empty();
        }
    }

    /**
     * Interactions become the client's invokeMenuAction. A missing entity, option or opcode is
     * thrown as IllegalArgumentException and returned as the rejection message.
     */
    @Override
    public ActionResult execute(BotAction action) {
        // The volatile field is read once, so the whole action uses one client.
        Object current = client;
        if (current == null) {
            return ActionResult.rejected(profile.displayName() + " client is not running");
        }
        Map<String, String> attributes = action.attributes();
        // The option defaults to empty text, which matches only an empty action slot, and
        // actions() turns null entries into empty slots.
        String option = attributes.getOrDefault("option", "");
        try {
            return switch (action.type()) {
                // These three go to the surface rather than to invokeMenuAction, yet they still
                // need a running client because of the check above.
                case DEBUG_OVERLAY -> surface.configureDebugOverlay(action);
                case SCRIPT_PAINT -> surface.configureScriptPaint(action);
                case KEYBOARD -> surface.dispatchKeyboard(action);
                case WALK -> ActionResult.rejected("walking is not hooked for this adapter yet");
                case INTERACT_NPC -> {
                    // The NPC is looked up in a fresh capture, so the action targets what is there
                    // now; the index, id and target attributes narrow the match.
                    GameNpc npc = find(readState(current).npcs(), action, "index",
                            GameNpc::index, GameNpc::id, GameNpc::name, "NPC");
                    // The identifier is the NPC's index, the opcode is the table entry at the
                    // option's position, and both params are 0.
                    yield send(current, action, option, npc.index(),
                            optionOpcode(opcodes.npcOptionOpcodes(), npc.actions(), option, "NPC"), 0, 0);
                }
                case INTERACT_PLAYER -> {
                    GamePlayer player = find(readState(current).players(), action, "index",
                            GamePlayer::index, GamePlayer::id, GamePlayer::name, "player");
                    yield send(current, action, option, player.index(),
                            optionOpcode(opcodes.playerOptionOpcodes(), player.actions(), option, "player"), 0, 0);
                }
                case INTERACT_OBJECT -> {
                    int id = intAttribute(action, "id", -1);
                    // Objects are checked against the client's definition for the id, not against
                    // the scene list; the params are scene coordinates.
                    Object definition = call(current, "getObjectDefinition", id);
                    if (definition == null) {
                        throw new IllegalArgumentException("No object " + action.target() + " (" + id + ") is there");
                    }
                    int opcode = optionOpcode(opcodes.objectOptionOpcodes(),
                            actions(call(definition, "getActions")), option, "object");
                    yield send(current, action, option, id, opcode, sceneX(current, action), sceneY(current, action));
                }
                // The id attribute is the identifier, with -1 when absent; the table gives the
                // opcode for the option text with no per-item actions.
                case INTERACT_GROUND_ITEM -> send(current, action, option, intAttribute(action, "id", -1),
                        opcode(opcodes.groundItemOpcode(List.of(), option), "ground item option " + option),
                        sceneX(current, action), sceneY(current, action));
                case INTERACT_ITEM -> {
                    // Matched by slot, id and name in the inventory; the identifier is the item
                    // id, param0 the slot and param1 the table's inventory interface id.
                    GameItem item = find(readState(current).inventoryItems(), action, "slot",
                            GameItem::slot, GameItem::id, GameItem::name, "item");
                    yield send(current, action, option, item.id(),
                            opcode(opcodes.itemOpcode(item.actions(), option), "item option " + option),
                            item.slot(), opcodes.inventoryInterfaceId());
                }
                // The menu text is optionText when given, else option; the option attribute, 1
                // when absent, becomes the identifier and widgetId becomes param1.
                case INTERACT_WIDGET -> send(current, action, attributes.getOrDefault("optionText", option),
                        intAttribute(action, "option", 1), opcode(opcodes.widgetActionOpcode(), "widget action"),
                        -1, intAttribute(action, "widgetId", -1));
                case PRAYER -> {
                    // The opcode is checked before the widget lookup, so a table without a toggle
                    // opcode rejects the action without reading any widgets.
                    int toggle = opcode(opcodes.toggleSettingOpcode(), "toggle-setting");
                    // Only the widgets are read here, not the full state; the action's index, id
                    // and target are matched against each widget's index, id and name.
                    GameWidget prayer = find(widgets(current), action, "index",
                            GameWidget::index, GameWidget::id, GameWidget::name, "prayer widget");
                    // Always sent with the text "Activate", identifier 1 and param0 -1; the found
                    // widget's id is param1.
                    yield send(current, action, "Activate", 1, toggle, -1, prayer.id());
                }
                // Passed through as given: every menu field comes from the attributes, with 0 as
                // the default and the table's UNSUPPORTED value when no opcode is given.
                case MENU_ACTION -> send(current, action, option, intAttribute(action, "identifier", 0),
                        opcode(intAttribute(action, "opcode", ServerOpcodeTable.UNSUPPORTED), "given menu action"),
                        intAttribute(action, "param0", 0), intAttribute(action, "param1", 0));
                default -> ActionResult.rejected(action.type() + " is not handled by this adapter");
            };
        } catch (IllegalArgumentException exception) {
            return ActionResult.rejected(exception.getMessage());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return ActionResult.rejected("Client call failed: " + exception);
        }
    }

    private void startMain(URLClassLoader clientLoader, Path jar) throws IOException, ReflectiveOperationException {
        // The profile's client.mainClass wins; only a blank value falls back to the Main-Class in
        // the jar's manifest.
        String mainClass = profile.property("client.mainClass", "");
        if (mainClass.isBlank()) {
            try (JarFile jarFile = new JarFile(jar.toFile())) {
                Manifest manifest = jarFile.getManifest();
                mainClass = manifest == null ? ""
                        : Objects.toString(manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS), "");
            }
        }
        if (mainClass.isBlank()) {
            // Thrown as IllegalStateException, which launchClient's catch turns into ERROR.
            throw new IllegalStateException("No client.mainClass in the profile and no Main-Class in " + jar);
        }
        Method main = Class.forName(mainClass.trim(), true, clientLoader).getMethod("main", String[].class);
        Thread thread = new Thread(() -> {
            try {
                // The cast to Object passes the empty array as the single String[] argument
                // instead of spreading it as varargs.
                main.invoke(null, (Object) new String[0]);
            } catch (ReflectiveOperationException exception) {
                // An exception from the client's main arrives wrapped in InvocationTargetException
                // and is only logged; the launching thread learns of it only when its waits time
                // out.
                logSink.error(profile.id(), "Client main failed", exception);
            }
        }, "raldanor-" + profile.id() + "-client");
        // Code in the client that loads through the thread's context loader then finds the jar's
        // classes.
        thread.setContextClassLoader(clientLoader);
        // Daemon, so this thread does not keep the JVM running after the application exits.
        thread.setDaemon(true);
        thread.start();
    }

    private GameState readState(Object client) throws ReflectiveOperationException {
        Object local = call(client, "getLocalPlayer");
        // Player options are read once and given to every player.
        List<String> playerOptions = actions(call(client, "getPlayerOptions"));
        List<GamePlayer> players = new ArrayList<>();
        for (Object player : (List<?>) call(client, "getPlayers")) {
            // getId supplies both the index and the id of the player record.
            int index = intOf(player, "getId");
            players.add(new GamePlayer(index, index, (String) call(player, "getName"), intOf(player, "getCombatLevel"),
                    healthPercent(player), intOf(player, "getAnimation"), intOf(player, "getGraphic"),
                    player == local, worldPoint(call(player, "getWorldLocation")), playerOptions));
        }
        List<GameNpc> npcs = new ArrayList<>();
        for (Object npc : (List<?>) call(client, "getNpcs")) {
            npcs.add(new GameNpc(intOf(npc, "getIndex"), intOf(npc, "getId"), (String) call(npc, "getName"),
                    intOf(npc, "getCombatLevel"), healthPercent(npc), intOf(npc, "getAnimation"),
                    intOf(npc, "getGraphic"), (Boolean) call(npc, "isDead"),
                    local != null && call(npc, "getInteracting") == local,
                    worldPoint(call(npc, "getWorldLocation")), actions(call(call(npc, "getComposition"), "getActions"))));
        }
        List<GameItem> items = new ArrayList<>();
        // The inventory comes through the debug provider; a null container gives no items.
        Object container = debugProvider.inventoryContainer();
        Object[] slots = container == null ? new Object[0] : (Object[]) call(container, "getItems");
        for (int slot = 0; slot < slots.length; slot++) {
            int id = intOf(slots[slot], "getId");
            // Slots with id 0 or less are empty and skipped, but kept items keep their slot
            // number: items in slots 0 and 3 stay at 0 and 3.
            if (id > 0) {
                Object definition = call(client, "getItemDefinition", id);
                items.add(new GameItem(slot, id, (String) call(definition, "getName"), intOf(slots[slot], "getQuantity"),
                        actions(call(definition, "getInventoryActions"))));
            }
        }
        List<GroundItem> groundItems = new ArrayList<>();
        List<GameObject> objects = new ArrayList<>();
        // The scene is read only when there is a local player, and only on that player's plane;
        // entries of type GROUND_ITEMS become ground items and all others become objects.
        if (local != null) {
            int plane = worldPoint(call(local, "getWorldLocation")).plane();
            for (RuneLiteScene.Entry entry : RuneLiteScene.read(client, plane)) {
                if (entry.type() == DebugOverlayType.GROUND_ITEMS) {
                    groundItems.add(new GroundItem(entry.id(), entry.name(), entry.quantity(), entry.location(),
                            entry.actions()));
                } else {
                    objects.add(new GameObject(entry.id(), entry.name(), entry.kind(), entry.location(), entry.actions()));
                }
            }
        }
        Object hitpoints = skill(client, "HITPOINTS");
        Object prayer = skill(client, "PRAYER");
        // The current hitpoints are the boosted level and the maximum is the real level; for
        // example, 12 of 15 after damage.
        int hp = intOf(client, "getBoostedSkillLevel", hitpoints);
        int maxHp = intOf(client, "getRealSkillLevel", hitpoints);
        // Built with the short constructor and then the with* calls; with no local player the name
        // is empty and the location null, which GameState turns into WorldPoint.ZERO.
        return new GameState(
                intOf(client, "getTickCount"),
                String.valueOf(call(client, "getGameState")).equals("LOGGED_IN"),
                local == null ? "" : (String) call(local, "getName"),
                hp,
                maxHp,
                local == null ? null : worldPoint(call(local, "getWorldLocation")),
                players,
                npcs.stream().map(GameNpc::name).toList(),
                items.stream().map(GameItem::name).toList(),
                npcs,
                items)
                .withSkills(
                        Map.of("HITPOINTS", hp, "PRAYER", intOf(client, "getBoostedSkillLevel", prayer)),
                        Map.of("HITPOINTS", maxHp, "PRAYER", intOf(client, "getRealSkillLevel", prayer)),
                        Map.of())
                .withScene(groundItems, objects)
                .withWidgets(widgets(client));
    }

    /**
     * The client's loaded widgets: its widget roots and their children.
     */
    private static List<GameWidget> widgets(Object client) throws ReflectiveOperationException {
        List<GameWidget> widgets = new ArrayList<>();
        addWidgets(widgets, call(client, "getWidgetRoots"));
        return widgets;
    }

    /**
     * Each widget of the array, then its children, depth first. A null array or entry is skipped.
     */
    private static void addWidgets(List<GameWidget> widgets, Object array) throws ReflectiveOperationException {
        if (array == null) {
            return;
        }
        for (Object widget : (Object[]) array) {
            if (widget == null) {
                continue;
            }
            int id = intOf(widget, "getId");
            boolean hidden = (Boolean) call(widget, "isHidden");
            // The packed id holds the group in its high 16 bits and the child in its low 16: id
            // 131075 gives group 2, child 3.
            widgets.add(new GameWidget(id, id >>> 16, id & 0xffff, intOf(widget, "getIndex"), intOf(widget, "getType"),
                    (String) call(widget, "getText"), (String) call(widget, "getName"), !hidden, hidden,
                    intOf(widget, "getItemId"), intOf(widget, "getItemQuantity"), actions(call(widget, "getActions"))));
            // Children come directly after their parent, and each nesting level adds one call
            // frame.
            addWidgets(widgets, call(widget, "getChildren"));
        }
    }

    private static Object skill(Object client, String name) throws ClassNotFoundException {
        // Looked up by name among the client's Skill constants through the client's own loader; an
        // unknown name throws ClassNotFoundException, a ReflectiveOperationException, so snapshot
        // falls back to the empty state.
        Class<?> skills = Class.forName("net.runelite.api.Skill", true, client.getClass().getClassLoader());
        for (Object constant : skills.getEnumConstants()) {
            if (constant.toString().equals(name)) {
                return constant;
            }
        }
        throw new ClassNotFoundException("net.runelite.api.Skill." + name);
    }

    private static int healthPercent(Object actor) throws ReflectiveOperationException {
        int ratio = intOf(actor, "getHealthRatio");
        int scale = intOf(actor, "getHealthScale");
        // -1 when the ratio is negative or the scale is not positive; otherwise a whole percent,
        // so ratio 1 of scale 3 gives 33.
        return ratio < 0 || scale <= 0 ? -1 : ratio * 100 / scale;
    }

    /**
     * The first entity that matches every criterion the action carries: index (or slot), id and a
     * non-blank target as its name.
     */
    private static <T> T find(
            List<T> entities,
            BotAction action,
            String indexKey,
            ToIntFunction<T> index,
            ToIntFunction<T> id,
            Function<T, String> name,
            String kind
    ) {
        // A null target is treated as blank, which matches any name.
        String target = action.target() == null ? "" : action.target();
        for (T entity : entities) {
            // Example: index=5 with target "Goblin" picks the first entity with index 5 whose name
            // normalizes to "goblin".
            if (matches(action, indexKey, index.applyAsInt(entity)) && matches(action, "id", id.applyAsInt(entity))
                    && (target.isBlank() || Text.equals(target, name.apply(entity)))) {
                return entity;
            }
        }
        // Thrown as IllegalArgumentException, so execute returns it as a rejection.
        throw new IllegalArgumentException("No " + kind + " " + target + " is there");
    }

    private static boolean matches(BotAction action, String key, int value) {
        String wanted = action.attributes().get(key);
        // An absent key accepts any value; a non-numeric one throws NumberFormatException.
        return wanted == null || Integer.parseInt(wanted.trim()) == value;
    }

    /**
     * The table's opcode at the option's position in the entity's actions.
     */
    private int optionOpcode(int[] table, List<String> actions, String option, String kind) {
        // Stops at whichever is shorter, the actions or the table, so an option beyond the table's
        // length is reported as missing; actions [Talk-to, Attack] with option "attack" give
        // table[1].
        for (int i = 0; i < actions.size() && i < table.length; i++) {
            if (Text.equals(actions.get(i), option)) {
                return opcode(table[i], kind + " option " + option);
            }
        }
        throw new IllegalArgumentException(kind + " has no option " + option);
    }

    private int opcode(int value, String what) {
        // A negative table value means the server has no such opcode; it is rejected with the
        // table's server id.
        if (value < 0) {
            throw new IllegalArgumentException(opcodes.serverId() + " has no " + what + " opcode");
        }
        return value;
    }

    private static int sceneX(Object client, BotAction action) throws ReflectiveOperationException {
        // Turns a world coordinate into a scene coordinate: x 3222 with base 3200 gives 22; a
        // missing x gives 0 minus the base.
        return intAttribute(action, "x", 0) - intOf(client, "getBaseX");
    }

    private static int sceneY(Object client, BotAction action) throws ReflectiveOperationException {
        return intAttribute(action, "y", 0) - intOf(client, "getBaseY");
    }

    private static int intAttribute(BotAction action, String key, int fallback) {
        String value = action.attributes().get(key);
        // The value is trimmed; non-numeric text throws NumberFormatException.
        return value == null ? fallback : Integer.parseInt(value.trim());
    }

    private static ActionResult send(
            Object client,
            BotAction action,
            String option,
            int identifier,
            int opcode,
            int param0,
            int param1
    ) throws ReflectiveOperationException {
        // The arguments are option text, target, identifier, opcode, param0 and param1, matched by
        // runtime type against the client's methods; a null target fits only a reference
        // parameter.
        call(client, "invokeMenuAction", option, action.target(), identifier, opcode, param0, param1);
        // Accepted means only that the call returned, not that the game acted on it.
        return ActionResult.accepted(action.type() + " sent as menu action " + opcode);
    }

    private void log(String message) {
        logSink.info(profile.id(), message);
    }

    /**
     * Polls every 100 ms for up to 15 s until the probe gives a value.
     */
    private static Object await(String what, Callable<Object> probe) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            // The probe runs before the deadline check, so it runs at least once; an exception
            // from it ends the wait at once.
            Object value = probe.call();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException("Timed out waiting for " + what);
            }
            // An InterruptedException from sleep propagates and fails the launch.
            Thread.sleep(100);
        }
    }

    /**
     * Calls the target's public method of that name whose parameters take the arguments.
     */
    static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // Uses the target's runtime class, so the implementation class's public methods are found;
        // a null target throws NullPointerException.
        return invoke(target.getClass(), target, name, args);
    }

    /**
     * Finds the method among type's public ones by name and argument types (a boxed argument fits
     * its primitive parameter) and calls it; a null target calls a static method. It is made
     * accessible because client implementation classes need not be public.
     */
    static Object invoke(Class<?> type, Object target, String name, Object... args)
            throws ReflectiveOperationException {
        for (Method method : type.getMethods()) {
            // The first fitting method in getMethods order is the one called.
            if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
                method.setAccessible(true);
                // An exception thrown by the client method arrives wrapped in
                // InvocationTargetException.
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static boolean fits(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // A primitive parameter is widened to its wrapper for the test, so an Integer argument
            // fits an int parameter.
            Class<?> boxed = MethodType.methodType(parameters[i]).wrap().returnType();
            // A null argument fits only a reference parameter, since a primitive cannot take null.
            if (args[i] == null ? parameters[i].isPrimitive() : !boxed.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    static int intOf(Object target, String name, Object... args) throws ReflectiveOperationException {
        // Any numeric result is narrowed with intValue; a null result throws NullPointerException.
        return ((Number) call(target, name, args)).intValue();
    }

    static WorldPoint worldPoint(Object point) throws ReflectiveOperationException {
        // Copies x, y and plane from the client's point object.
        return new WorldPoint(intOf(point, "getX"), intOf(point, "getY"), intOf(point, "getPlane"));
    }

    /**
     * A client option array as a list, keeping positions: null entries become empty text.
     */
    static List<String> actions(Object array) {
        // Null entries become empty text so positions stay aligned with the opcode tables: [null,
        // "Attack"] stays two entries long.
        return array == null ? List.of()
                : Arrays.stream((String[]) array).map(action -> action == null ? "" : action).toList();
    }

    /**
     * Builds the debug provider over a started client.
     */
    @FunctionalInterface
    protected interface DebugProviderFactory {
        /**
         * Called once per launch with the client's loader and client object, before the client
         * field is set; a ClassNotFoundException fails the launch.
         */
        RuneLiteDebugProvider create(ClassLoader loader, Object client) throws ClassNotFoundException;
    }
}
