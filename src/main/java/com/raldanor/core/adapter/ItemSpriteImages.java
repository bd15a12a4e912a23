/*
 * Turns a client item id and stack size into a BufferedImage by reflectively calling a static
 * sprite method on the first item definition class that the given class loader can load. icon
 * clamps the quantity and tries each class name in order. loadSprite probes four static method
 * signatures in a fixed order, then converts the returned object either through its own
 * toBufferedImage method or by copying its public pixel, width and height fields. Failures of
 * reflection or at run time yield an empty Optional rather than an exception.
 */
package com.raldanor.core.adapter;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Optional;

public final class ItemSpriteImages {
    /**
     * Tried in this order by icon; a class that is absent from the loader, or that yields no
     * sprite, just moves the search on to the next name.
     */
    private static final String[] ITEM_DEFINITION_CLASS_NAMES = {
            "com.client.definitions.ItemDefinition",
            "com.client.ItemDefinition"
    };

    private ItemSpriteImages() {
    }

    public static Optional<BufferedImage> icon(ClassLoader classLoader, int itemId, int quantity) {
        // A null loader or an id of zero or below returns empty without any reflection.
        if (classLoader == null || itemId <= 0) {
            return Optional.empty();
        }
        // Quantities below one are raised to one, so 0 and -5 both become 1 and every sprite call
        // gets a positive stack size.
        int stackSize = Math.max(1, quantity);
        for (String className : ITEM_DEFINITION_CLASS_NAMES) {
            Optional<BufferedImage> image = loadSprite(classLoader, className, itemId, stackSize);
            if (image.isPresent()) {
                return image;
            }
        }
        return Optional.empty();
    }

    private static Optional<BufferedImage> loadSprite(
            ClassLoader classLoader,
            String className,
            int itemId,
            int stackSize
    ) {
        try {
            // Passing true runs the class's static initializer; a missing class throws
            // ClassNotFoundException, which the catch at the end turns into an empty result.
            Class<?> definition = Class.forName(className, true, classLoader);
            Object sprite = null;
            // Only the first signature found in this chain is invoked, always statically with a
            // null receiver and with the trailing arguments exactly as written.
            Method getSpriteWithText = findMethod(
                    definition,
                    "getSpriteWithText",
                    int.class,
                    int.class,
                    int.class,
                    int.class);
            if (getSpriteWithText != null) {
                sprite = getSpriteWithText.invoke(null, itemId, stackSize, 0, 1);
            } else {
                Method getSpriteFull = findMethod(
                        definition,
                        "getSprite",
                        int.class,
                        int.class,
                        int.class,
                        int.class);
                if (getSpriteFull != null) {
                    sprite = getSpriteFull.invoke(null, itemId, stackSize, 0, 0);
                } else {
                    Method getSpriteSimple = findMethod(
                            definition,
                            "getSprite",
                            int.class,
                            int.class,
                            int.class);
                    if (getSpriteSimple != null) {
                        sprite = getSpriteSimple.invoke(null, itemId, stackSize, 0);
                    } else {
                        Method getSpriteBasic = findMethod(
                                definition,
                                "getSprite",
                                int.class,
                                int.class,
                                int.class,
                                boolean.class,
                                int.class,
                                int.class);
                        if (getSpriteBasic != null) {
                            sprite = getSpriteBasic.invoke(null, itemId, stackSize, 0, false, 0, 0);
                        }
                    }
                }
            }
            if (sprite == null) {
                return Optional.empty();
            }

            // If the sprite exposes a public no-argument toBufferedImage that returns a
            // BufferedImage, that image is returned as is and the field copy below is skipped.
            Method toBufferedImage = findMethod(sprite.getClass(), "toBufferedImage");
            if (toBufferedImage != null) {
                Object image = toBufferedImage.invoke(sprite);
                if (image instanceof BufferedImage bufferedImage) {
                    return Optional.of(bufferedImage);
                }
            }

            // Otherwise the sprite needs public myPixels, myWidth and myHeight fields; a missing
            // one throws NoSuchFieldException and the result is empty.
            Object pixelsValue = sprite.getClass().getField("myPixels").get(sprite);
            int[] pixels = pixelsValue instanceof int[] values ? values : null;
            int width = readIntField(sprite, "myWidth");
            int height = readIntField(sprite, "myHeight");
            if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
                return Optional.empty();
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            int[] argb = new int[width * height];
            for (int index = 0; index < argb.length; index++) {
                int pixel = pixels[index];
                // Zero stays fully transparent, a nonzero pixel with no alpha bits gets full alpha
                // (0x00FF0000 becomes 0xFFFF0000), and a pixel that already has alpha is kept.
                argb[index] = pixel == 0 ? 0 : (pixel & 0xff000000) == 0 ? (0xff000000 | pixel) : pixel;
            }
            image.setRGB(0, 0, width, height, argb, 0, width);
            return Optional.of(image);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // An exception thrown inside the invoked client method arrives as an
            // InvocationTargetException and is also caught here, so icon can go on to the next
            // class name.
            return Optional.empty();
        }
    }

    /**
     * Sees only public methods, inherited ones included, and returns null when the signature is
     * absent so loadSprite falls through to its next candidate.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            Method method = type.getMethod(name, parameters);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    private static int readIntField(Object value, String name)
            throws IllegalAccessException, NoSuchFieldException {
        return value.getClass().getField(name).getInt(value);
    }
}
