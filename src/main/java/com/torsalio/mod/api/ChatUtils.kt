/*
 * Posts client-side chat lines and turns `&x` colour codes into section-sign codes, so "&aOn"
 * becomes "§aOn"; the prefix goes through the same replacement.
 */
package com.torsalio.mod.api

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object ChatUtils {
    private const val PREFIX = "&8[&dMeow&8]&r "
    /**
     * Only `&` followed by a hex digit or one of k to o or r matches; "&z" stays as written.
     */
    private val colourCode = Regex("&([0-9a-fk-orA-FK-OR])")

    /**
     * Puts a line in the player's chat, with `&` colour codes turned into the game's `§` codes.
     * Callers on worker threads are fine: the line is handed to the client thread.
     */
    fun sendMessage(text: String, prefix: Boolean) {
        val line = colourCode.replace((if (prefix) PREFIX else "") + text, "§$1")
        Minecraft.getInstance().execute {
            Minecraft.getInstance().gui.hud.chat.addClientSystemMessage(Component.literal(line))
        }
    }
}
