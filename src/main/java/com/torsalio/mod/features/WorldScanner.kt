/*
 * Holds the glass switch and its hotkey. MeowAddons calls tick on every client tick; tick polls
 * the key, flips the switch once per press and announces the new state in chat. bindGlassKey
 * stores a new key.
 */
package com.torsalio.mod.features

import com.mojang.blaze3d.platform.InputConstants
import com.torsalio.mod.api.ChatUtils
import net.minecraft.client.Minecraft

/**
 * Highlights the Crystal Hollows glass; a bound key switches it on and off while no screen is open.
 */
object WorldScanner : Feature(
    "worldScanner",
    "Highlight the Crystal Hollows glass.",
    name = "World Scanner",
    search = "World Scanner Glass",
    defaultOn = true
) {
    private val glass = addSwitch("glass", false, "Show the Crystal Hollows glass.", "Glass")
    private val glassKey = addKey("glassKey", 0, "Key that switches the glass. Click to bind.", "Glass Key")
    private var keyWasDown = false

    /** The bound GLFW key code, 0 when none. */
    fun glassKey(): Int = glassKey.get()

    /** Binds the glass hotkey (0 clears it); returns a note for the player's chat, or null. */
    fun bindGlassKey(key: Int): String? {
        glassKey.set(key)
        return if (key == 0) null else "&aGlass key bound to &f${ModuleKeys.keyName(key)}&a."
    }

    fun tick(mc: Minecraft) {
        val key = glassKey()
        // The key counts as down only when one is bound, the feature is on and no screen is open,
        // so typing inside a screen never toggles the glass.
        val down = key != 0 && enabled.get() && mc.screen == null && InputConstants.isKeyDown(mc.window, key)
        // Edge check: holding the key over many ticks toggles only once, because keyWasDown stays
        // true until the key is released.
        if (down && !keyWasDown) {
            glass.set(!glass.get())
            ChatUtils.sendMessage("&7Glass: ${if (glass.get()) "&aOn" else "&cOff"}", true)
        }
        keyWasDown = down
    }
}
