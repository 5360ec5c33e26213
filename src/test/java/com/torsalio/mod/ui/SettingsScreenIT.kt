/*
 * Checks the settings screen of a client started once for the class. Each edit must already be in
 * config/meowaddons.json right after it is made, a text field keeps only so many characters, and
 * the publish key is drawn masked. A Shift-click opens the site link, and the glass hotkey acts
 * only when no screen is open. Before each test, Escape closes whatever is open and Right Shift
 * opens settings anew.
 */
package com.torsalio.mod.ui

import com.google.gson.JsonParser
import com.torsalio.mod.Client
import com.torsalio.mod.Client.run
import com.torsalio.mod.Client.screen
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class SettingsScreenIT {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() = Client.start()
    }

    private fun saved(key: String) =
        JsonParser.parseString(Files.readString(Client.gameDir.resolve("config/meowaddons.json"))).asJsonObject.get(key)

    @BeforeEach
    fun openWithTheKey() {
        run("key ESCAPE", "tick")
        assertEquals("none", screen().first())
        run("key RIGHT_SHIFT", "tick")
        assertEquals("MeowAddons.Settings", screen().first())
    }

    @Test
    fun switchAndTextAreSavedAtOnce() {
        Client.clickOn("Sync Modlist")
        assertEquals(false, saved("configSharing\$shareModlist").asBoolean)

        Client.clickOn("Share Site")
        run("key BACKSPACE", "type ${"x".repeat(200)}", "key ENTER", "tick")
        assertEquals("https://share.exampl" + "x".repeat(108), saved("configSharing\$shareSite").asString)
    }

    @Test
    fun publishKeyIsMasked() {
        Client.clickOn("Publish Key")
        run("type hunter2", "key ENTER", "tick")
        assertEquals("hunter2", saved("configSharing\$publishKey").asString)
        val drawn = screen()
        assertFalse(drawn.any { "hunter2" in it }, drawn.toString())
        assertEquals(1, drawn.count { it.endsWith(" *******") })
    }

    @Test
    fun shiftClickOpensTheLink() {
        Client.clickOn("Share Site", "shift")
        Client.waitFor("[OPEN] https://share.example")
    }

    @Test
    fun hotkeyFlipsGlassOnlyWithNoScreenOpen() {
        run("scroll 100 100 -10", "tick")
        Client.clickOn("Glass Key")
        // The first G binds the key and returns to settings; the second G reaches that open
        // screen, so glass must stay off.
        run("key G", "key G", "tick")
        assertEquals("MeowAddons.Settings", screen().first())
        Client.waitFor("[Meow] Glass key bound to G.")
        assertFalse("Glass: On" in Client.output)
        run("key ESCAPE", "key G", "tick")
        Client.waitFor("[CHAT] [Meow] Glass: On")
        assertEquals(true, saved("worldScanner\$glass").asBoolean)
    }
}
