/*
 * Runs a combat loop in which each onLoop call works down a fixed priority list: eat, equip a
 * loadout, combat potions, prayers, prayer potion, return to the anchor, bury bones, loot, wait
 * while combat settles, and finally attack the nearest matching NPC. A call returns as soon as one
 * step acts or decides to wait, and the returned delay sets when the next call comes. Millisecond
 * timestamp fields carry throttling state between calls, and targetKey remembers the last attacked
 * NPC so later calls hold off while it is still fighting. List settings are split by getConfigList
 * and numbers are read by getConfigInt with fallbacks.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.api.util.Text;
import com.raldanor.api.wrappers.Entity;
import com.raldanor.api.wrappers.GroundItem;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.core.ActionResult;
import com.raldanor.core.WorldPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MonsterKillerScript implements BotScript {
    /**
     * Origin doubles as "unset": isValidPoint rejects x and y both 0, so updateAnchor replaces
     * this with the first real location seen.
     */
    private WorldPoint anchor = WorldPoint.ZERO;
    private long lastAttackMillis;
    private long lastEquipmentCheckMillis;
    private long lastCombatPotionRefreshMillis;
    private long lastPrayerPotionMillis;
    private long lastNpcNotFoundLogMillis;
    private long lastPrayerCheckMillis;
    private long lastReturnWarnMillis;
    /**
     * Refreshed whenever combat, animation or a busy tracked target is observed; the idle grace
     * period in onLoop is measured from it.
     */
    private long lastCombatActivityMillis;
    /**
     * Position in combatPotionNames of the next potion to try in the current drinking cycle.
     */
    private int combatPotionIndex;
    /**
     * Key from buildNpcKey for the last NPC whose attack was accepted; an empty string means no
     * tracked target.
     */
    private String targetKey = "";
    /**
     * True while a combat potion cycle is in progress; drinkCombatPotion opens and closes cycles.
     */
    private boolean combatPotionsActive;
    /**
     * Normalized names of prayers this script enabled successfully; it is not read back from the
     * game, only cleared or trimmed by this class.
     */
    private final Set<String> activePrayers = new HashSet<>();

    @Override
    public ScriptManifest manifest() {
        return new ScriptManifest(
                "monster-killer",
                "Monster Killer",
                "Configurable monster killer with NPC targeting, looting, bury bones, food, potions and anchor control.",
                Set.of("RSPS_317")
        );
    }

    @Override
    public Map<String, String> defaultConfig() {
        // Insertion order is kept so the settings come out grouped as listed. The keys
        // equipDuringCombat and eatBelowPercent are not listed here and are read with inline
        // fallbacks instead.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("npcNames", "Rock Crab");
        values.put("attackRadius", "12");
        values.put("attackOnlyIfIdle", "true");
        values.put("minAttackDelayMillis", "600");
        values.put("stopIfNoNpc", "false");

        values.put("lootNames", "Coins");
        values.put("lootRadius", "8");
        values.put("buryBones", "false");

        values.put("equipLoadout", "false");
        values.put("inventoryLoadout", "");
        values.put("equipmentCheckMillis", "1200");

        values.put("foodNames", "Shark,Lobster,Swordfish,Monkfish");
        values.put("eatBelowHp", "45");

        values.put("enableCombatPotions", "true");
        values.put("combatPotionNames", "Super attack,Super strength,Attack potion,Strength potion,Ranging potion,Range potion");
        values.put("combatPotionRefreshMillis", "300000");
        values.put("postAttackLockMillis", "4500");
        values.put("combatIdleGraceMillis", "1500");
        values.put("actionDelayMillis", "450");

        values.put("enablePrayer", "false");
        values.put("prayerNames", "Ultimate Strength,Incredible Reflexes,Protect from Melee");
        values.put("prayerCheckMillis", "5000");

        values.put("enablePrayerPotions", "false");
        values.put("prayerPotionNames", "Prayer potion,Super restore");
        values.put("prayerPotionRefreshMillis", "180000");

        values.put("returnToAnchor", "false");
        values.put("maxAnchorDistance", "14");
        values.put("loopMillis", "300");
        return values;
    }

    @Override
    public void onStart(ScriptContext context) {
        updateAnchor(context);
        activePrayers.clear();
        lastPrayerCheckMillis = 0L;
        context.log("Monster killer script loaded. Anchor=" + anchor);
    }

    @Override
    public ScriptLoopResult onLoop(ScriptContext context) {
        // While disconnected, nothing else runs and the loop polls once per second.
        if (!context.api().game().isConnected()) {
            return ScriptLoopResult.afterMillis(1000L);
        }
        updateAnchor(context);
        long now = System.currentTimeMillis();
        // Floors stop very small settings from spinning the loop; for example loopMillis "100"
        // becomes 150, and actionDelayMillis "0" becomes 250.
        int loopMillis = Math.max(150, getConfigInt(context, "loopMillis", 300));
        int actionDelayMillis = Math.max(250, getConfigInt(context, "actionDelayMillis", 450));

        // 1) Emergency survival.
        if (shouldEat(context)) {
            Item food = findItemByNames(context, getConfigList(context, "foodNames"), false);
            // Because || binds tighter than ?:, food is eaten when it offers "Eat" or lists no
            // actions at all. If eating is not accepted the loop falls through to the later steps.
            ActionResult result = food == null ? null : food.hasAction("Eat")
                    || food.getActions().isEmpty() ? food.interact("Eat") : null;
            if (result != null && result.accepted()) {
                return ScriptLoopResult.afterMillis(actionDelayMillis);
            }
        }

        // 1b) Optional loadout, opt-in and throttled.
        if (context.config().getBoolean("equipLoadout", false)
                && (context.config().getBoolean("equipDuringCombat", false) || !context.api().combat().inCombat())
                && now - lastEquipmentCheckMillis >= Math.max(250, getConfigInt(context, "equipmentCheckMillis", 1_200))) {
            // Reached only when equipLoadout is on, either equipDuringCombat is set or the player
            // is out of combat, and at least equipmentCheckMillis (floor 250) has passed since the
            // last check.
            ActionResult equipResult = null;
            List<String> equipmentItems = getConfigList(context, "inventoryLoadout");
            if (!equipmentItems.isEmpty()) {
                ActionResult result = context.api().equipment().equip(equipmentItems.toArray(String[]::new));
                if (result.accepted()) {
                    equipResult = result;
                }
            }
            // The timestamp moves even when equipping is rejected, so a failing loadout is retried
            // only once per interval rather than on every loop.
            lastEquipmentCheckMillis = now;
            if (equipResult != null && equipResult.accepted()) {
                return ScriptLoopResult.afterMillis(actionDelayMillis);
            }
        }

        // 2) Combat potions. Drinks each configured potion in turn on a slow refresh cycle.
        if (drinkCombatPotion(context, now)) {
            return ScriptLoopResult.afterMillis(actionDelayMillis);
        }

        // 3) Prayer toggles/potions.
        if (context.config().getBoolean("enablePrayer", false)) {
            if (togglePrayers(context, now)) {
                return ScriptLoopResult.afterMillis(actionDelayMillis);
            }
        } else {
            // Forgetting the enabled prayers here means that turning enablePrayer back on tries
            // every configured prayer again.
            activePrayers.clear();
        }

        // Prayer potions are governed by their own flag and run even when enablePrayer is false.
        if (drinkPrayerPotion(context, now)) {
            return ScriptLoopResult.afterMillis(actionDelayMillis);
        }

        // 4) Optional anchor return/warn.
        if (context.config().getBoolean("returnToAnchor", false) && isValidPoint(anchor)) {
            int maxDistance = Math.max(1, getConfigInt(context, "maxAnchorDistance", 14));
            int currentDistance = context.api().pathing().distanceTo(anchor);
            if (currentDistance > maxDistance) {
                // A walk that is accepted gets a longer 1.2 s wait so the movement can progress
                // before the next check.
                if (context.api().pathing().walkToTile(anchor).accepted()) {
                    return ScriptLoopResult.afterMillis(1_200L);
                }

                // A rejected walk is reported at most once every 15 seconds.
                if (now - lastReturnWarnMillis >= 15_000L) {
                    context.log("Return-to-anchor is configured, but walking is not hooked for this adapter yet.");
                    lastReturnWarnMillis = now;
                }
            }
        }

        // 5) Bury bones if enabled.
        if (context.config().getBoolean("buryBones", false)) {
            // Buries the first inventory item that isBones accepts, one per loop.
            Item bones = context.api().inventory().query().filter(MonsterKillerScript::isBones).first();
            if (bones != null) {
                if (bones.interact("Bury").accepted()) {
                    return ScriptLoopResult.afterMillis(actionDelayMillis);
                }
            }
        }

        // 6) Loot configured ground items/coins before attacking.
        if (lootGroundItems(context)) {
            return ScriptLoopResult.afterMillis(actionDelayMillis);
        }

        // 7) Do not interrupt active combat with another attack.
        if (context.config().getBoolean("attackOnlyIfIdle", true)) {
            // Both this check and the animation check count as combat activity, which restarts the
            // idle grace period.
            if (context.api().combat().inCombat()) {
                lastCombatActivityMillis = now;
                return ScriptLoopResult.afterMillis(loopMillis);
            }
            if (context.api().players().getLocal().isAnimating()) {
                lastCombatActivityMillis = now;
                return ScriptLoopResult.afterMillis(loopMillis);
            }

            // Floor of 3000 ms, so configuring a smaller lock still waits 3 s after an attack.
            int postAttackLockMillis = Math.max(3_000, getConfigInt(context, "postAttackLockMillis", 4_500));
            // The lock only applies when an attack was actually recorded, that is when targetKey
            // is set.
            boolean withinPostAttackLock = !targetKey.isBlank() && now - lastAttackMillis < postAttackLockMillis;
            // Looks the recorded target up again among living NPCs by its key; if it is dead or
            // gone the result is null.
            Npc trackedTarget = targetKey.isBlank() ? null : context.api().npcs().query()
                    .filter(npc -> targetKey.equals(buildNpcKey(npc)))
                    .alive()
                    .first();
            if (trackedTarget == null) {
                targetKey = "";
            }

            // The target disappeared soon after the attack, so the loop waits out the lock. For
            // example, with an attack at 10000 and a lock of 4500, a target missing at 12000 still
            // waits until 14500.
            if (trackedTarget == null && withinPostAttackLock) {
                lastCombatActivityMillis = now;
                return ScriptLoopResult.afterMillis(loopMillis);
            }
            if (trackedTarget != null) {
                // Since && binds tighter than ||, the health test means partly damaged (1 to 99
                // percent). Any of the three conditions counts as the fight still going.
                if (trackedTarget.isInteractingWithLocalPlayer() || trackedTarget.isAnimating() || trackedTarget.getHealthPercentage() > 0 && trackedTarget.getHealthPercentage() < 100) {
                    lastCombatActivityMillis = now;
                    return ScriptLoopResult.afterMillis(loopMillis);
                }
                // The target is idle but the lock has not passed; this waits without refreshing
                // combat activity, so the grace period keeps counting down.
                if (now - lastAttackMillis < postAttackLockMillis) {
                    return ScriptLoopResult.afterMillis(loopMillis);
                }
            }

            int combatIdleGraceMillis = Math.max(1_000, getConfigInt(context, "combatIdleGraceMillis", 1_500));
            // Attacks are allowed only after a quiet spell. For example, with last activity at
            // 20000 and a grace of 1500, the next attack can come from 21500.
            if (now - lastCombatActivityMillis < combatIdleGraceMillis) {
                return ScriptLoopResult.afterMillis(loopMillis);
            }
        }

        // 8) Attack configured NPCs.
        if (now - lastAttackMillis < Math.max(300, getConfigInt(context, "minAttackDelayMillis", 600))) {
            // This spacing applies even when attackOnlyIfIdle is false, with minAttackDelayMillis
            // floored at 300.
            return ScriptLoopResult.afterMillis(loopMillis);
        }

        List<String> npcNames = getNpcNames(context);
        int attackRadius = Math.max(1, getConfigInt(context, "attackRadius", 12));
        // Picks the nearest living NPC that has one of the configured names, offers "Attack" and
        // lies within attackRadius.
        Npc npc = context.api().npcs().query()
                .withName(npcNames.toArray(String[]::new))
                .withOption("Attack")
                .alive()
                .within(attackRadius)
                .nearestFirst();
        if (npc == null) {
            String npcList = String.join(", ", getNpcNames(context));
            // The log notes when the Rock Crab fallback from getNpcNames was used.
            if (getConfigList(context, "npcNames").isEmpty()) {
                npcList = npcList + " (default; npcNames is empty)";
            }

            if (context.config().getBoolean("stopIfNoNpc", false)) {
                context.requestStop("NPC not found: " + npcList);
            } else if (now - lastNpcNotFoundLogMillis >= 5_000L) {
                context.log("NPC not found nearby: " + npcList);
                lastNpcNotFoundLogMillis = now;
            }

            return ScriptLoopResult.afterMillis(loopMillis);
        }

        // Timestamps and the target key change only on an accepted attack; a rejected attack is
        // simply retried on a later loop.
        if (npc.interact("Attack").accepted()) {
            lastAttackMillis = now;
            lastCombatActivityMillis = now;
            targetKey = buildNpcKey(npc);
        }
        return ScriptLoopResult.afterMillis(loopMillis);
    }

    private boolean shouldEat(ScriptContext context) {
        int currentHp = context.api().combat().getCurrentHealth();
        // A health of zero or less is treated as unreadable or dead, so no food is used.
        if (currentHp <= 0) {
            return false;
        }
        // The absolute threshold is checked first, so with the default 45, a health of 45 eats.
        // The percentage threshold is used only when eatBelowPercent is positive and a max health
        // is reported.
        if (currentHp <= getConfigInt(context, "eatBelowHp", 45)) {
            return true;
        }

        int eatBelowPercent = getConfigInt(context, "eatBelowPercent", 0);
        return eatBelowPercent > 0
                && context.api().combat().getMaxHealth() > 0
                && context.api().combat().getHealthPercent() <= eatBelowPercent;
    }

    /**
     * Drinks the configured potions one per loop through a cycle, then rests for the refresh
     * interval. Since lastCombatPotionRefreshMillis starts at 0, the first cycle begins on the
     * first loop.
     */
    private boolean drinkCombatPotion(ScriptContext context, long now) {
        if (!context.config().getBoolean("enableCombatPotions", true)) {
            combatPotionsActive = false;
            return false;
        }
        List<String> potionNames = getConfigList(context, "combatPotionNames");
        if (potionNames.isEmpty()) {
            combatPotionsActive = false;
            return false;
        }

        // The interval is floored at 5000 ms and is measured from the end of the previous cycle.
        int refreshMillis = Math.max(5_000, getConfigInt(context, "combatPotionRefreshMillis", 300_000));
        if (!combatPotionsActive && now - lastCombatPotionRefreshMillis >= refreshMillis) {
            combatPotionsActive = true;
            combatPotionIndex = 0;
        }
        if (!combatPotionsActive) {
            return false;
        }

        // The index advances before the drink, so each name is tried at most once per cycle. For
        // example, with [A, B, C], loop 1 drinks A; loop 2 finds no B and drinks C; loop 3 runs
        // off the end and closes the cycle.
        while (combatPotionIndex < potionNames.size()) {
            String potionName = potionNames.get(combatPotionIndex++);
            Item potion = findItemByNames(context, List.of(potionName), true);
            if (potion != null && potion.interact("Drink").accepted()) {
                return true;
            }
        }

        // When no further potion is accepted, the cycle closes and the rest period starts from
        // now.
        combatPotionsActive = false;
        lastCombatPotionRefreshMillis = now;
        return false;
    }

    private boolean togglePrayers(ScriptContext context, long now) {
        List<String> prayerNames = getConfigList(context, "prayerNames");
        if (prayerNames.isEmpty()) {
            activePrayers.clear();
            return false;
        }

        // Builds the set of normalized configured names, dropping any that are empty after
        // normalization.
        Set<String> names = new HashSet<>();
        for (String prayerName : prayerNames) {
            String name = Text.normalize(prayerName);
            if (!name.isEmpty()) {
                names.add(name);
            }
        }

        // Forgets prayers that were removed from the config, so the set only ever compares against
        // the current list.
        activePrayers.retainAll(names);
        if (names.isEmpty() || activePrayers.containsAll(names)) {
            return false;
        }
        if (context.api().prayer().getPoints() <= 0) {
            // With no prayer points, the tracked set is cleared so that every prayer is enabled
            // again once points return.
            activePrayers.clear();
            return false;
        }

        int cooldown = Math.max(1_000, getConfigInt(context, "prayerCheckMillis", 5_000));
        // Only failed passes set lastPrayerCheckMillis, so this cooldown spaces out retries after
        // a rejection, while successful enables continue one per loop.
        if (now - lastPrayerCheckMillis < cooldown) {
            return false;
        }

        ActionResult lastFailure = null;
        for (String prayerName : prayerNames) {
            String name = Text.normalize(prayerName);
            if (!name.isEmpty() && !activePrayers.contains(name)) {
                // The prayer is enabled by its configured spelling and tracked by its normalized
                // one.
                ActionResult result = context.api().prayer().enable(prayerName);
                if (result.accepted()) {
                    activePrayers.add(name);
                    return true;
                }
                lastFailure = result;
            }
        }

        lastPrayerCheckMillis = now;
        if (lastFailure != null) {
            // Only the last rejection of the pass is logged, at most once per cooldown.
            context.log("Prayer is configured, but this adapter rejected the prayer action: " + lastFailure.message());
        }
        return false;
    }

    /**
     * Drinks on a timer rather than by prayer points. Since lastPrayerPotionMillis starts at 0,
     * the first eligible loop drinks.
     */
    private boolean drinkPrayerPotion(ScriptContext context, long now) {
        if (!context.config().getBoolean("enablePrayerPotions", false)) {
            return false;
        }
        int refreshMillis = Math.max(5_000, getConfigInt(context, "prayerPotionRefreshMillis", 180_000));
        if (now - lastPrayerPotionMillis < refreshMillis) {
            return false;
        }

        Item potion = findItemByNames(context, getConfigList(context, "prayerPotionNames"), true);
        // The timestamp is set before the drink and even when no potion is found, so a missing
        // potion waits a full interval before being looked for again.
        lastPrayerPotionMillis = now;
        if (potion != null && (potion.getActions().isEmpty() || potion.hasAction("Drink"))) {
            return potion.interact("Drink").accepted();
        }
        return false;
    }

    private boolean lootGroundItems(ScriptContext context) {
        List<String> lootNames = getConfigList(context, "lootNames");
        boolean buryBones = context.config().getBoolean("buryBones", false);
        // Bones count as loot when burying is on, even if lootNames is empty.
        if (lootNames.isEmpty() && !buryBones) {
            return false;
        }

        int radius = Math.max(1, getConfigInt(context, "lootRadius", 8));
        WorldPoint localLocation = context.api().game().getLocation();
        // Sorts by distance. At equal distance the Boolean key puts false first, so with buryBones
        // the bones are taken before other loot.
        List<GroundItem> nearbyLoot = context.api().groundItems().query()
                .filter(item -> matchesLoot(item, lootNames) || buryBones && isBones(item))
                .within(radius)
                .list()
                .stream()
                .sorted(Comparator.comparingInt((GroundItem item) -> item.distanceTo(localLocation))
                        .thenComparing((GroundItem item) -> buryBones && !isBones(item)))
                .toList();

        for (GroundItem item : nearbyLoot) {
            // With a full inventory only items that stack onto an existing inventory item can be taken.
            if (context.api().inventory().isFull() && (isBones(item) || !context.api().inventory().contains(
                    inv -> inv.getId() == item.getId() || Text.equals(inv.getName(), item.getName())))) {
                continue;
            }
            // Returns on the first accepted pick-up; a rejected one moves on to the next nearest
            // item.
            if (item.interact("Take").accepted()) {
                return true;
            }
        }
        return false;
    }

    private static List<String> getNpcNames(ScriptContext context) {
        List<String> names = getConfigList(context, "npcNames");
        // An empty npcNames falls back to Rock Crab, so the attack step always has a name to
        // search for.
        return names.isEmpty() ? List.of("Rock Crab") : names;
    }


    private void updateAnchor(ScriptContext context) {
        // Once set, the anchor never moves for the life of this instance, and onStart does not
        // reset it.
        if (isValidPoint(anchor)) return;
        WorldPoint current = context.api().game().getLocation();
        if (isValidPoint(current)) {
            anchor = current;
        }
    }

    /**
     * Configured order is priority order: the first name with an inventory match wins.
     */
    private static Item findItemByNames(ScriptContext context, List<String> names, boolean allowCountSuffix) {
        for (String rawName : names) {
            Item found = findItem(context, rawName, allowCountSuffix);
            if (found != null) return found;
        }
        return null;
    }

    private static Item findItem(ScriptContext context, String rawName, boolean allowCountSuffix) {
        if (rawName == null || rawName.isBlank()) return null;
        String name = rawName.trim();
        try {
            // A purely numeric entry is looked up only as an item id and never falls back to a
            // name match.
            return context.api().inventory().getItem(Integer.parseInt(name));
        } catch (NumberFormatException ignored) {
            return context.api().inventory().query().first(item -> {
                String itemName = Text.normalize(item.getName());
                String wanted = Text.normalize(name);
                if (itemName.equals(wanted)) {
                    return true;
                }
                // With allowCountSuffix, a trailing dose or count such as "(4)" is ignored on both
                // sides, so one configured name covers every dose of a potion.
                return allowCountSuffix && stripCountSuffix(itemName).equals(stripCountSuffix(wanted));
            });
        }
    }

    private static List<String> getConfigList(ScriptContext context, String key) {
        String raw = context.config().get(key, "");
        if (raw.isBlank()) {
            return List.of();
        }

        // Entries may be separated by commas, semicolons, pipes or newlines, and blanks are
        // dropped; for example "Shark; Lobster,,|Tuna" gives [Shark, Lobster, Tuna].
        String[] parts = raw.split("[,;|\\n]");
        List<String> names = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                names.add(trimmed);
            }
        }
        return names;
    }

    /**
     * A value that cannot be parsed falls back instead of stopping the loop. The other built-in
     * scripts read their numbers through this too.
     */
    static int getConfigInt(ScriptContext context, String key, int fallback) {
        try {
            return context.config().getInt(key, fallback);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean matchesLoot(GroundItem item, List<String> lootNames) {
        String normalizedName = Text.normalize(item.getName());
        for (String configured : lootNames) {
            String name = configured.trim();
            if (name.isEmpty()) continue;
            try {
                // A numeric entry matches only that exact item id.
                if (Integer.parseInt(name) == item.getId()) return true;
            } catch (NumberFormatException ignored) {
                String normalizedConfigured = Text.normalize(name);
                // A name entry matches any ground item whose normalized name contains it, so
                // "Coins" also matches longer names that include it.
                if (!normalizedConfigured.isEmpty() && normalizedName.contains(normalizedConfigured)) return true;
            }
        }
        return false;
    }

    private static boolean isBones(Entity entity) {
        String name = Text.normalize(entity.getName());
        // This accepts a name that is exactly "bones" or ends in " bones", so "big bones" matches
        // while "bonesaw" does not.
        return name.equals("bones") || name.endsWith(" bones");
    }

    private static String buildNpcKey(Npc npc) {
        // When the NPC has an index, the key stays stable as it moves. Without one, the key
        // includes its tile, so an NPC that moves gets a new key and is no longer tracked.
        if (npc.getIndex() >= 0) {
            return "index:" + npc.getIndex() + ":id:" + npc.getId() + ":name:" + Text.normalize(npc.getName());
        }
        return "id:" + npc.getId()
                + ":name:" + Text.normalize(npc.getName())
                + ":x:" + npc.getWorldX()
                + ":y:" + npc.getWorldY()
                + ":plane:" + npc.getPlane();
    }

    private static String stripCountSuffix(String name) {
        // Removes a trailing parenthesized number and the whitespace before it; for example "super
        // attack (4)" becomes "super attack".
        return name.replaceAll("\\s*\\(\\d+\\)$", "").trim();
    }

    private static boolean isValidPoint(WorldPoint point) {
        // Only x and y are checked, so a point at the origin counts as unset on any plane.
        return point != null && (point.x() != 0 || point.y() != 0);
    }
}
