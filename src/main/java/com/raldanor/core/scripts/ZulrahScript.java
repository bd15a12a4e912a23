/*
 * Runs a Zulrah fight that does at most one thing per pass, in priority order. It eats configured
 * food when health is at or below eatBelowHp, else enables the protection prayer for the current
 * form if that has not been done yet, else attacks when out of combat. The form is the NPC id
 * looked up in FORMS. prayedFormId remembers which form's prayer last succeeded, so the prayer is
 * switched once per form change, together with a tracker update showing the form and the prayer.
 * onStart resets that memory, and lastNotFoundLogMillis limits how often the not-found message
 * appears.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static com.raldanor.core.scripts.MonsterKillerScript.getConfigInt;

/**
 * Fights Zulrah: eat when low, else switch protection prayer when the form changed, else attack
 * when not in combat. At most one action is issued per loop.
 */
public final class ZulrahScript implements BotScript {
    /**
     * Zulrah's form is its NPC id.
     */
    private static final Map<Integer, Form> FORMS = Map.of(
            2042, new Form("Green (ranged)", "Protect from Missiles"),
            2043, new Form("Red (melee)", "Protect from Melee"),
            2044, new Form("Blue (magic)", "Protect from Magic")
    );

    /**
     * The NPC id of the last form whose prayer was accepted, -1 before the first switch.
     */
    private int prayedFormId = -1;
    /**
     * Epoch milliseconds of the last not-found log, compared against a 5 s gap.
     */
    private long lastNotFoundLogMillis;

    /**
     * A form's display name and the name of the prayer enabled against it.
     */
    private record Form(String name, String prayer) {
    }

    @Override
    public ScriptManifest manifest() {
        return new ScriptManifest(
                "zulrah",
                "Zulrah",
                "Fights Zulrah, switching protection prayer by its form and eating when low.",
                Set.of("RSPS_317")
        );
    }

    @Override
    public Map<String, String> defaultConfig() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("foodNames", "Shark,Manta ray,Anglerfish");
        values.put("eatBelowHp", "50");
        // onLoop raises loopMillis below 150 to 150.
        values.put("loopMillis", "600");
        return values;
    }

    @Override
    public void onStart(ScriptContext context) {
        // Resetting makes the first loop of a new run switch prayer for whatever form is present,
        // even when it matches the last run's form.
        prayedFormId = -1;
    }

    @Override
    public ScriptLoopResult onLoop(ScriptContext context) {
        if (!context.api().game().isConnected()) {
            return ScriptLoopResult.afterMillis(1000L);
        }
        int loopMillis = Math.max(150, getConfigInt(context, "loopMillis", 600));

        // 1) Eat. A missing or rejected eat falls through to the later steps.
        int currentHp = context.api().combat().getCurrentHealth();
        // A health reading of 0 never triggers eating; with the default of 50, health 50 eats and
        // 51 does not.
        if (currentHp > 0 && currentHp <= getConfigInt(context, "eatBelowHp", 50)) {
            String[] foodNames = Arrays.stream(context.config().get("foodNames", "").split(","))
                    .map(String::trim)
                    .filter(name -> !name.isEmpty())
                    .toArray(String[]::new);
            Item food = context.api().inventory().query().withName(foodNames).first();
            if (food != null && food.interact("Eat").accepted()) {
                return ScriptLoopResult.afterMillis(loopMillis);
            }
        }

        // Only alive NPCs whose id is a key of FORMS count, and the nearest one is taken.
        Npc zulrah = context.api().npcs().query()
                .filter(npc -> FORMS.containsKey(npc.getId()))
                .alive()
                .nearestFirst();
        if (zulrah == null) {
            long now = System.currentTimeMillis();
            if (now - lastNotFoundLogMillis >= 5_000L) {
                context.log("Zulrah not found nearby.");
                lastNotFoundLogMillis = now;
            }
            return ScriptLoopResult.afterMillis(loopMillis);
        }

        // 2) Switch prayer. A rejected switch is retried on the next loop.
        Form form = FORMS.get(zulrah.getId());
        // The prayer call is made only when the form differs from the one already prayed for, and
        // prayedFormId changes only on an accepted call, so a rejected switch is tried again next
        // pass.
        if (zulrah.getId() != prayedFormId && context.api().prayer().enable(form.prayer()).accepted()) {
            prayedFormId = zulrah.getId();
            // The tracker shows two pairs, for example Form "Red (melee)" and Prayer "Protect from
            // Melee".
            context.submit(BotAction.builder(ActionType.TRACKER, "Zulrah")
                    .attribute("title", "Zulrah")
                    .attribute("count", 2)
                    .attribute("label.0", "Form")
                    .attribute("value.0", form.name())
                    .attribute("label.1", "Prayer")
                    .attribute("value.1", form.prayer())
                    .build());
            // A successful switch uses up the pass, so the attack waits for the next loop.
            return ScriptLoopResult.afterMillis(loopMillis);
        }

        // 3) Attack.
        if (!context.api().combat().inCombat()) {
            // Attack is issued only out of combat, and its result is ignored.
            zulrah.interact("Attack");
        }
        return ScriptLoopResult.afterMillis(loopMillis);
    }
}
