/*
 * Drives a client, started once for the class, from the settings screen into the glass key screen.
 * It checks how a key press, Backspace, Escape, Cancel and Clear change the binding that
 * WorldScanner.glassKey reports, and that each way out lands on settings. Tests that keep or clear
 * a binding first set it to 71, so they don't rely on what an earlier test left bound.
 */
package com.torsalio.mod.ui

import com.torsalio.mod.Client
import com.torsalio.mod.Client.run
import com.torsalio.mod.Client.screen
import com.torsalio.mod.features.WorldScanner
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class GlassKeyScreenIT {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() = Client.start()
    }

    /** Opens the settings screen and, from its Glass Key row, the glass key screen. */
    private fun openGlassKeyScreen() {
        // From the bare game, Right Shift opens settings; after an earlier test closes the glass
        // key screen, settings is already open and is reused.
        if (screen().first() == "none") run("key RIGHT_SHIFT", "tick")
        run("scroll 100 100 -10", "tick")
        Client.clickOn("Glass Key")
        assertEquals("MeowAddons.GlassKey", screen().first())
    }

    @Test
    fun keyBindsAndClosingReturnsToSettings() {
        openGlassKeyScreen()
        run("key G", "tick")
        Client.waitFor("[CHAT] [Meow] Glass key bound to G.")
        assertEquals(71, WorldScanner.glassKey())
        val settings = screen()
        assertEquals("MeowAddons.Settings", settings.first())
        assert(settings.any { it.endsWith(" G") }) { settings }
    }

    @Test
    fun backspaceClearsAndEscapeKeeps() {
        WorldScanner.bindGlassKey(71)
        openGlassKeyScreen()
        run("key ESCAPE")
        assertEquals(71, WorldScanner.glassKey())
        assertEquals("MeowAddons.Settings", screen().first())
        openGlassKeyScreen()
        run("key BACKSPACE")
        assertEquals(0, WorldScanner.glassKey())
        assertEquals("MeowAddons.Settings", screen().first())
    }

    @Test
    fun buttonsWorkOnceAFrameIsDrawn() {
        WorldScanner.bindGlassKey(71)
        openGlassKeyScreen()
        // Where Clear is drawn in a 427 x 240 window; before the first frame the click falls through.
        run("click 60 150")
        assertEquals("MeowAddons.GlassKey", screen().first())
        // This tick draws the first frame, so the Cancel click below is handled instead of falling
        // through.
        run("tick")
        Client.clickOn("Cancel")
        assertEquals(71, WorldScanner.glassKey())
        assertEquals("MeowAddons.Settings", screen().first())
        openGlassKeyScreen()
        run("tick")
        Client.clickOn("Clear")
        assertEquals(0, WorldScanner.glassKey())
        assertEquals("MeowAddons.Settings", screen().first())
    }
}
