/*
 * Runs three ordered tests on one client, so the open settings screen and its scroll carry over
 * from test to test, and the last test stops the client. Setup installs two mods and fills config
 * with files tied to them, plain files and two unused entries. It also leaves an older backup of
 * oldmod.json.
 */
package com.torsalio.mod.features

import com.torsalio.mod.Client
import com.torsalio.mod.Client.gameDir
import com.torsalio.mod.Client.run
import com.torsalio.mod.Client.write
import java.nio.file.Files
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** Apply Config, Clean Now and Restart Game, pressed on the settings screen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ConfigSharingIT {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() {
            Client.modJar(gameDir.resolve("mods/example.jar"), "examplemod")
            Client.modJar(gameDir.resolve("mods/yacl.jar"), "yet_another_config_lib_v3")
            listOf("examplemod.json", "yacl.json5", "options.txt", ".hidden", "meowaddons.json", "oldmod.json", "oldmoddir/inner.toml")
                .forEach { write("config/$it", "{}") }
            write("config_backup/oldmod.json", "earlier")
            Client.start()
            // Right Shift is the default settings key, so this opens the settings screen.
            run("key RIGHT_SHIFT", "tick")
        }
    }

    @Test
    @Order(1)
    fun cleanNowMovesOnlyUnusedConfigs() {
        // Clean Unused is off, so a player in a world moves nothing.
        run("join", "tick 3")
        assertTrue(Files.exists(gameDir.resolve("config/oldmod.json")))

        // Ten notches down scroll 160 pixels, clamped, to bring the buttons into the box. The
        // point 100,100 must not be over a choice row, or the wheel would cycle that choice
        // instead.
        run("scroll 100 100 -10", "tick")
        Client.clickOn("Clean Now")
        Client.waitFor("[CHAT] [Meow] Moved 2 configs to config_backup: oldmod.json, oldmoddir")
        val backup = gameDir.resolve("config_backup")
        assertEquals("earlier", Files.readString(backup.resolve("oldmod.json")))
        // The earlier backup is kept, and the new copy gets a " (2)" suffix.
        assertEquals("{}", Files.readString(backup.resolve("oldmod.json (2)")))
        assertTrue(Files.exists(backup.resolve("oldmoddir/inner.toml")))
        listOf("examplemod.json", "yacl.json5", "options.txt", ".hidden", "meowaddons.json").forEach {
            assertTrue(Files.exists(gameDir.resolve("config/$it")), it)
        }
        // Scrolls back to the top before the next test's click.
        run("scroll 100 100 10", "tick")
    }

    @Test
    @Order(2)
    fun applyCopiesTheChosenProfile() {
        Client.clickOn("Apply Config")
        Client.waitFor("[CHAT] [Meow] Applied config skyblockpv to your config folder.")
        val shipped = javaClass.getResourceAsStream("/configs/skyblockpv/skyblockpv.json")!!.readAllBytes()
        assertEquals(String(shipped), Files.readString(gameDir.resolve("config/skyblockpv.json")))
    }

    @Test
    @Order(3)
    fun restartStopsTheClientAboutASecondLater() {
        val pressed = System.nanoTime()
        Client.clickOn("Restart Game")
        assertTrue(Minecraft.getInstance().running)
        // Ticks for up to 5 seconds; the client must stop, but no sooner than 0.9 seconds after
        // the press.
        while (Minecraft.getInstance().running && System.nanoTime() - pressed < 5e9) run("tick")
        assertFalse(Minecraft.getInstance().running)
        assertTrue(System.nanoTime() - pressed > 0.9e9)
    }
}
