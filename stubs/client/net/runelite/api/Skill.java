// Stands in for RuneLite's Skill; only the skills the project reads.
package net.runelite.api;

public enum Skill {
    HITPOINTS,
    PRAYER
}
