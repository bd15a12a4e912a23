// Stands in for RuneLite's net.runelite.api.Client: the running game client, here holding a world
// read from a properties file (keys described in stubs/world.properties).
package net.runelite.api;

import java.awt.Canvas;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.runelite.api.coords.WorldPoint;

public final class Client {
    private static final long TICK_MILLIS = 600;

    private final long startMillis = System.currentTimeMillis();
    private final Properties world;
    private final GameState gameState;
    private final Map<Integer, Player> players = new TreeMap<>();
    private final Map<Integer, NPC> npcs = new TreeMap<>();
    private final Player localPlayer;
    private final int baseX;
    private final int baseY;
    private final Scene scene;
    private final Widget[] widgetRoots;
    private final Canvas canvas;

    /**
     * The canvas is made last, from the finished client, because it paints this client's world.
     */
    public Client(Properties world, Function<Client, Canvas> canvasFactory) {
        this.world = world;
        gameState = GameState.valueOf(world.getProperty("gameState", "LOGGED_IN"));
        for (int index : indexes("player", "name")) {
            players.put(index, new Player(this, world, index));
        }
        for (int index : indexes("npc", "name")) {
            npcs.put(index, new NPC(this, world, index));
        }
        localPlayer = players.get(Integer.valueOf(world.getProperty("localPlayer", "0")));
        // The scene starts six 8-tile chunks south-west of the local player's chunk.
        baseX = localPlayer == null ? 0 : ((localPlayer.getWorldLocation().getX() >> 3) - 6) << 3;
        baseY = localPlayer == null ? 0 : ((localPlayer.getWorldLocation().getY() >> 3) - 6) << 3;
        scene = new Scene(readScene());
        widgetRoots = readWidgets();
        for (Player player : players.values()) {
            player.setInteracting(actor(world.getProperty("player." + player.getId() + ".interacting")));
        }
        for (NPC npc : npcs.values()) {
            npc.setInteracting(actor(world.getProperty("npc." + npc.getIndex() + ".interacting")));
        }
        canvas = canvasFactory.apply(this);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * Fixed when the client is built; RuneLite's changes as the game logs in, loads and loses its
     * connection.
     */
    public GameState getGameState() {
        return gameState;
    }

    /**
     * Game ticks of 600 ms since the client started.
     */
    public int getTickCount() {
        // Counted from wall-clock time since construction, so it advances even when nothing
        // happens; RuneLite's counts the ticks the game has processed.
        return (int) ((System.currentTimeMillis() - startMillis) / TICK_MILLIS);
    }

    public Player getLocalPlayer() {
        return localPlayer;
    }

    public List<NPC> getNpcs() {
        return new ArrayList<>(npcs.values());
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players.values());
    }

    public Scene getScene() {
        return scene;
    }

    public Widget[] getWidgetRoots() {
        return widgetRoots.clone();
    }

    public String[] getPlayerOptions() {
        return actions(world.getProperty("playerOptions", ""));
    }

    /**
     * Null when the world has no such container. Empty slots hold id -1, quantity 0.
     */
    public ItemContainer getItemContainer(int id) {
        String contents = world.getProperty("container." + id);
        if (contents == null) {
            return null;
        }
        String[] slots = contents.split(",", -1);
        Item[] items = new Item[slots.length];
        for (int slot = 0; slot < slots.length; slot++) {
            int[] item = slots[slot].isBlank() ? new int[] {-1, 0} : numbers(slots[slot]);
            items[slot] = new Item(item[0], item[1]);
        }
        return new ItemContainer(items);
    }

    /**
     * An id the world doesn't describe is named "null" with no actions.
     */
    public ItemComposition getItemDefinition(int id) {
        return new ItemComposition(
                world.getProperty("item." + id + ".name", "null"),
                actions(world.getProperty("item." + id + ".actions", "")));
    }

    /**
     * Null for an object id the world doesn't describe.
     */
    public ObjectComposition getObjectDefinition(int id) {
        String actions = world.getProperty("object." + id + ".actions");
        return actions == null ? null
                : new ObjectComposition(world.getProperty("object." + id + ".name", "null"), actions(actions));
    }

    public int getBoostedSkillLevel(Skill skill) {
        return numbers(world.getProperty("skill." + skill.name(), "1/1"))[0];
    }

    public int getRealSkillLevel(Skill skill) {
        return numbers(world.getProperty("skill." + skill.name(), "1/1"))[1];
    }

    public int getBaseX() {
        return baseX;
    }

    public int getBaseY() {
        return baseY;
    }

    /**
     * Only prints the request; RuneLite's client carries the action out in the game, so here the
     * world stays unchanged.
     */
    public void invokeMenuAction(String option, String target, int identifier, int opcode, int param0, int param1) {
        System.out.println("menuAction opcode=" + opcode + " identifier=" + identifier
                + " param0=" + param0 + " param1=" + param1 + " option=" + option + " target=" + target);
    }

    /**
     * The 104x104 tiles of each of the 4 planes from the world's ground items and objects; a thing
     * outside the scene is left out.
     */
    private Tile[][][] readScene() {
        Tile[][][] tiles = new Tile[4][104][104];
        for (String kind : List.of("groundItem", "gameObject", "wallObject", "decorativeObject", "groundObject")) {
            for (int index : indexes(kind, "id")) {
                String prefix = kind + "." + index + ".";
                int[] point = numbers(world.getProperty(prefix + "location"));
                int x = point[0] - baseX;
                int y = point[1] - baseY;
                if (x < 0 || y < 0 || x >= 104 || y >= 104) {
                    continue;
                }
                if (tiles[point[2]][x][y] == null) {
                    tiles[point[2]][x][y] = new Tile(new WorldPoint(point[0], point[1], point[2]), x, y);
                }
                tiles[point[2]][x][y].add(kind, Integer.parseInt(world.getProperty(prefix + "id")),
                        Integer.parseInt(world.getProperty(prefix + "quantity", "1")));
            }
        }
        return tiles;
    }

    /**
     * One root for each group the world names, its child 0, holding the group's other children in
     * order.
     */
    private Widget[] readWidgets() {
        Pattern key = Pattern.compile("widget\\.(\\d+)\\.(\\d+)\\..*");
        Map<Integer, TreeSet<Integer>> groups = new TreeMap<>();
        for (String name : world.stringPropertyNames()) {
            Matcher matcher = key.matcher(name);
            if (matcher.matches()) {
                groups.computeIfAbsent(Integer.valueOf(matcher.group(1)), group -> new TreeSet<>())
                        .add(Integer.valueOf(matcher.group(2)));
            }
        }
        List<Widget> roots = new ArrayList<>();
        groups.forEach((group, childIds) -> {
            List<Widget> children = new ArrayList<>();
            for (int child : childIds) {
                if (child != 0) {
                    children.add(new Widget(world, group, child, children.size(), null));
                }
            }
            roots.add(new Widget(world, group, 0, -1, children.toArray(new Widget[0])));
        });
        return roots.toArray(new Widget[0]);
    }

    /**
     * The indexes of the world's "kind.N.field" keys, in order.
     */
    private List<Integer> indexes(String kind, String field) {
        Pattern key = Pattern.compile(kind + "\\.(\\d+)\\." + field);
        List<Integer> indexes = new ArrayList<>();
        for (String name : world.stringPropertyNames()) {
            Matcher matcher = key.matcher(name);
            if (matcher.matches()) {
                indexes.add(Integer.valueOf(matcher.group(1)));
            }
        }
        indexes.sort(null);
        return indexes;
    }

    /**
     * "player.N" or "npc.N"; null for no reference or an actor that isn't there.
     */
    private Actor actor(String reference) {
        if (reference == null) {
            return null;
        }
        int index = Integer.parseInt(reference.substring(reference.indexOf('.') + 1));
        return reference.startsWith("npc.") ? npcs.get(index) : players.get(index);
    }

    /**
     * The numbers of "3222,3218,0", "30/30" or "995x250".
     */
    static int[] numbers(String text) {
        return Arrays.stream(text.split("[,/x]")).mapToInt(part -> Integer.parseInt(part.trim())).toArray();
    }

    /**
     * A comma list by position, at least the five slots a 317 menu has; an empty entry is null.
     */
    static String[] actions(String text) {
        String[] parts = text.split(",", -1);
        String[] actions = new String[Math.max(5, parts.length)];
        for (int position = 0; position < parts.length; position++) {
            actions[position] = parts[position].isBlank() ? null : parts[position].trim();
        }
        return actions;
    }
}
