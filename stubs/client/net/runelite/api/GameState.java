// Stands in for RuneLite's GameState: the states a stand-in world can name.
package net.runelite.api;

/**
 * RuneLite has more states, such as HOPPING; a world naming one makes the Client constructor's
 * valueOf throw here.
 */
public enum GameState {
    LOGIN_SCREEN,
    LOADING,
    LOGGED_IN,
    CONNECTION_LOST
}
