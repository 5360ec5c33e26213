// Stand-in for Minecraft's key mapping: counts the presses of its key until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    public static final List<KeyMapping> ALL = new ArrayList<>();
    private final int key;
    private int clicks;

    public enum Category { MISC }

    /**
     * Ignores name, type and category; Minecraft's constructor also registers itself in ALL.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.key = key;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public static void press(int key) {
        for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.clicks++;
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL) mapping.clicks = 0;
    }
}
