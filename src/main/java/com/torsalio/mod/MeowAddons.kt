/*
 * Client entry point: on start it restores every feature's stored settings, starts config sharing,
 * registers the settings key and hooks one end-of-tick handler. That handler opens a settings
 * screen for each queued press of the key, then lets WorldScanner poll its own hotkey every tick.
 */
package com.torsalio.mod

import com.mojang.blaze3d.platform.InputConstants
import com.torsalio.mod.config.Config
import com.torsalio.mod.features.ConfigSharing
import com.torsalio.mod.features.WorldScanner
import com.torsalio.mod.ui.SettingsScreen
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper
import net.minecraft.client.KeyMapping
import org.lwjgl.glfw.GLFW

/**
 * The mod's start: loads the settings of every feature, starts them and registers the key that
 * opens the settings screen.
 */
object MeowAddons : ClientModInitializer {
    const val VERSION = "1.0.0"

    val features = listOf(ConfigSharing, WorldScanner)

    private val settingsKey = KeyMapping(
        "key.meowaddons.settings", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT_SHIFT, KeyMapping.Category.MISC
    )

    override fun onInitializeClient() {
        // Settings are read first, so ConfigSharing.initialize and the first tick see stored
        // values rather than defaults.
        Config.load(features)
        ConfigSharing.initialize()
        KeyMappingHelper.registerKeyMapping(settingsKey)
        ClientTickEvents.END_CLIENT_TICK.register { mc ->
            while (settingsKey.consumeClick()) mc.setScreenAndShow(SettingsScreen(features))
            WorldScanner.tick(mc)
        }
    }
}
