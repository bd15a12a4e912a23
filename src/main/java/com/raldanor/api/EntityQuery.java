/*
 * Wraps one captured, immutable list of entity wrappers with chainable filters. Each filter copies
 * the matching values into a new query that keeps the same origin, so a query never changes and
 * every distance is measured from one point. A chain ends in first, nearestFirst or list.
 */
package com.raldanor.api;

import com.raldanor.api.util.Text;
import com.raldanor.api.wrappers.Entity;
import com.raldanor.api.wrappers.Locatable;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.core.WorldPoint;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Filters one captured list of wrappers. Each step returns a new query; distances are measured
 * from the local player's location at capture time.
 */
public final class EntityQuery<T extends Entity> {
    private final List<T> values;
    private final WorldPoint origin;

    public EntityQuery(List<T> values, WorldPoint origin) {
        // Copied, so later changes to the caller's list do not reach the query; List.copyOf throws
        // on null elements.
        this.values = List.copyOf(values);
        this.origin = origin;
    }

    public EntityQuery<T> filter(Predicate<? super T> predicate) {
        return new EntityQuery<>(values.stream().filter(predicate).toList(), origin);
    }

    public EntityQuery<T> withName(String... names) {
        // A value matches when it equals any one of the names after Text.normalize, so
        // "<col=ffff00>Goblin" matches "goblin"; passing no names keeps nothing.
        return filter(value -> Arrays.stream(names).anyMatch(name -> Text.equals(value.getName(), name)));
    }

    public EntityQuery<T> withOption(String option) {
        return filter(value -> value.hasAction(option));
    }

    /**
     * Drops dead NPCs; other entities have no dead state and stay.
     */
    public EntityQuery<T> alive() {
        return filter(value -> !(value instanceof Npc npc) || !npc.isDead());
    }

    /**
     * Keeps located entities no further than the radius; entities without a location are dropped.
     */
    public EntityQuery<T> within(int radius) {
        return filter(value -> value instanceof Locatable located && located.distanceTo(origin) <= radius);
    }

    /**
     * The entity closest to the local player, or null when the query is empty.
     */
    public T nearestFirst() {
        // Entities without a location rank at Integer.MAX_VALUE, so one of them is returned only
        // when nothing in the query has a location.
        return values.stream()
                .min(Comparator.comparingInt(value -> value instanceof Locatable located
                        ? located.distanceTo(origin) : Integer.MAX_VALUE))
                .orElse(null);
    }

    public T first() {
        return values.isEmpty() ? null : values.get(0);
    }

    public T first(Predicate<? super T> predicate) {
        return filter(predicate).first();
    }

    /**
     * The captured list itself; it is immutable, so callers cannot change the query through it.
     */
    public List<T> list() {
        return values;
    }
}
