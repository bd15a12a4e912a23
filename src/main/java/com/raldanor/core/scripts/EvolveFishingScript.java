/*
 * Runs a fishing loop that does at most one thing per pass, in priority order. It drops one
 * configured fish when the inventory is full, waits while the player is animating, or else clicks
 * the configured option on the nearest matching fishing spot. Config is read again on every pass.
 * The only state kept between passes is the time of the last "spot not found" log, which limits
 * how often that message appears. While the client is disconnected the loop just retries after one
 * second.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Npc;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static com.raldanor.core.scripts.MonsterKillerScript.getConfigInt;

/**
 * Fishes at the nearest spot and drops the configured fish when the inventory is full. At most one
 * action is issued per loop.
 */
public final class EvolveFishingScript implements BotScript {
    /**
     * Epoch milliseconds of the last not-found log; it starts at 0, so the first miss always logs.
     */
    private long lastSpotNotFoundLogMillis;

    @Override
    public ScriptManifest manifest() {
        return new ScriptManifest(
                "evolve-fishing",
                "Evolve Fishing",
                "Fishes at the nearest fishing spot and drops the catch when the inventory is full.",
                Set.of("RSPS_317")
        );
    }

    @Override
    public Map<String, String> defaultConfig() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("spotName", "Fishing spot");
        values.put("spotOption", "Net");
        values.put("dropNames", "Raw shrimps,Raw anchovies");
        values.put("spotRadius", "12");
        values.put("stopIfNoSpot", "false");
        // onLoop raises loopMillis below 150 to 150 and spotRadius below 1 to 1.
        values.put("loopMillis", "600");
        return values;
    }

    @Override
    public ScriptLoopResult onLoop(ScriptContext context) {
        if (!context.api().game().isConnected()) {
            return ScriptLoopResult.afterMillis(1000L);
        }
        int loopMillis = Math.max(150, getConfigInt(context, "loopMillis", 600));

        // A full inventory without any of the configured fish, or a rejected drop, falls through
        // to fishing.
        if (context.api().inventory().isFull()) {
            // The comma-separated names are trimmed and blanks dropped, so "Raw shrimps, ,Raw
            // anchovies" gives two names.
            String[] dropNames = Arrays.stream(context.config().get("dropNames", "").split(","))
                    .map(String::trim)
                    .filter(name -> !name.isEmpty())
                    .toArray(String[]::new);
            Item fish = context.api().inventory().query().withName(dropNames).first();
            // Only one fish is dropped per pass, so a full inventory is emptied one item per loop.
            if (fish != null && fish.interact("Drop").accepted()) {
                return ScriptLoopResult.afterMillis(loopMillis);
            }
        }

        // An animating player is still fishing.
        if (context.api().players().getLocal().isAnimating()) {
            return ScriptLoopResult.afterMillis(loopMillis);
        }

        String spotName = context.config().get("spotName", "Fishing spot");
        String option = context.config().get("spotOption", "Net");
        // The spot must match both the name and the option, be alive and lie within spotRadius,
        // and the nearest such spot is taken.
        Npc spot = context.api().npcs().query()
                .withName(spotName)
                .withOption(option)
                .alive()
                .within(Math.max(1, getConfigInt(context, "spotRadius", 12)))
                .nearestFirst();
        if (spot == null) {
            long now = System.currentTimeMillis();
            if (context.config().getBoolean("stopIfNoSpot", false)) {
                context.requestStop("Fishing spot not found: " + spotName);
            } else if (now - lastSpotNotFoundLogMillis >= 5_000L) {
                context.log("Fishing spot not found nearby: " + spotName + " (" + option + ")");
                lastSpotNotFoundLogMillis = now;
            }
            return ScriptLoopResult.afterMillis(loopMillis);
        }

        // The interact result is ignored; if the player is still not animating next pass, the
        // click is simply repeated.
        spot.interact(option);
        return ScriptLoopResult.afterMillis(loopMillis);
    }
}
