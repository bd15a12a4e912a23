// Stands in for a 317 client's item definitions, whose getSprite draws an item's inventory icon.
package com.client.definitions;

import com.client.Sprite;

public final class ItemDefinition {
    private static final int SIZE = 32;

    private ItemDefinition() {
    }

    /**
     * A 32x32 disc in a colour made from the item id, edged in outlineColour (a darker shade when
     * 0). The stand-in draws every stack size alike.
     */
    public static Sprite getSprite(int itemId, int stackSize, int outlineColour) {
        // Mixing the id spreads neighbouring ids over distinct colours; 0x101010 keeps it off 0.
        int colour = (int) ((itemId * 2654435761L) >>> 8) & 0xffffff | 0x101010;
        int edge = outlineColour != 0 ? outlineColour : (colour >> 1) & 0x7f7f7f | 0x010101;
        Sprite sprite = new Sprite(SIZE, SIZE);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int dx = 2 * x + 1 - SIZE;
                int dy = 2 * y + 1 - SIZE;
                int distance = dx * dx + dy * dy;
                if (distance <= 24 * 24) {
                    sprite.myPixels[y * SIZE + x] = distance <= 21 * 21 ? colour : edge;
                }
            }
        }
        return sprite;
    }
}
