/*
 * Checks that Clean Unused, switched on in the stored settings, does nothing before a world is
 * joined. After joining it moves the unused config once and leaves a config created later alone.
 */
package com.torsalio.mod.features

import com.torsalio.mod.Client
import com.torsalio.mod.Client.gameDir
import com.torsalio.mod.Client.run
import com.torsalio.mod.Client.write
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CleanOnStartIT {
    @Test
    fun cleansOnceOnTheFirstTickInAWorld() {
        write("config/meowaddons.json", "{\"configSharing\$cleanUnused\": true}")
        write("config/oldmod.json", "{}")
        Client.start()
        run("tick 3")
        assertTrue(Files.exists(gameDir.resolve("config/oldmod.json")))
        run("join")
        Client.waitFor("[CHAT] [Meow] Moved 1 configs to config_backup: oldmod.json")
        // other.json appears after the clean, so its surviving 20 more ticks shows that no second
        // clean runs.
        write("config/other.json", "{}")
        run("tick 20")
        assertTrue(Files.exists(gameDir.resolve("config/other.json")))
    }
}
