// Stand-in for Minecraft's input constants; the stand-in client's `key` command marks a key as
// down for one tick.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    public enum Type { KEYSYM }

    /**
     * Ignores the window, unlike Minecraft, which asks GLFW.
     */
    public static boolean isKeyDown(Window window, int key) {
        return DOWN.contains(key);
    }
}
