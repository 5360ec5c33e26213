/*
 * Runs Fetch against a local site server twice: first with nothing published, then with a modlist
 * and a config zip placed in its folder. It checks that configs unpack under config without
 * leaving it. It checks that the fetched meowaddons.json keeps local entries while taking shared
 * ones. It also checks that listed mods missing here are installed only when their download checks
 * out.
 */
package com.torsalio.mod.features

import com.google.gson.JsonParser
import com.torsalio.mod.Client
import com.torsalio.mod.Client.gameDir
import com.torsalio.mod.Client.run
import com.torsalio.mod.Client.write
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import standin.SiteServer

class FetchIT {
    private val sites = Files.createTempDirectory("sites")

    private fun sha512(path: Path) = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(path)))

    @Test
    fun fetchesConfigsAndInstallsMissingMods() {
        // The server serves files from sites and accepts "owner-key" as its publishing key.
        SiteServer.start(443, sites, "owner-key")
        Client.modJar(gameDir.resolve("mods/local.jar"), "localonly")
        // These local values must survive the merge: the publishing key and a channel that the zip
        // also holds, with another value.
        write("config/meowaddons.json", """{"configSharing${'$'}publishKey": "mine", "discordChat${'$'}channel": "7"}""")
        Client.start()
        run("key RIGHT_SHIFT", "tick")
        Client.clickOn("Fetch")
        Client.waitFor("[CHAT] [Meow] Nothing published at https://share.example yet - publish first.")

        val example = Client.modJar(sites.resolve("modrinth/example-1.0.jar"), "examplemod")
        Client.modJar(sites.resolve("modrinth/bad-1.0.jar"), "badmod")
        val meow = Client.modJar(sites.resolve("github/example-dev/meowaddons/meowaddons-1.0.0.jar"), "meowaddons", "1.0.0")
        val share = Files.createDirectories(sites.resolve("share"))
        // Modlist lines are tab-separated id, version, file name, download URL and SHA-512.
        // badmod's hash is not its jar's digest, and the meowaddons line has neither URL nor hash.
        Files.writeString(
            share.resolve("modlist.txt"),
            "# meowmod modlist\n" +
                "examplemod\t1.0\texample.jar\thttps://cdn.modrinth.com/data/example-1.0.jar\t${sha512(example)}\n" +
                "badmod\t1.0\tbad.jar\thttps://cdn.modrinth.com/data/bad-1.0.jar\t${"0".repeat(128)}\n" +
                "meowaddons\t1.0.0\tmeowaddons-1.0.0.jar\n"
        )
        // The "../" entry checks that paths leading out of the config folder are not written.
        ZipOutputStream(Files.newOutputStream(share.resolve("configs.zip"))).use { zip ->
            mapOf(
                "shared.json" to "{\"a\": 1}",
                "sub/dir.toml" to "b = 2",
                "../outside.txt" to "no",
                "meowaddons.json" to "{\"worldScanner\$glass\": true, \"discordChat\$channel\": \"99\"}"
            ).forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }

        Client.clickOn("Fetch")
        // Three files count, so the "../" entry is not among them.
        Client.waitFor("[CHAT] [Meow] Fetched 3 config files. Use Restart to apply them.")
        // "Not installed here" lists every modlist id that is absent locally, badmod included, in
        // sorted order.
        listOf(
            "Not installed here: badmod, examplemod, meowaddons",
            "Not in the shared modlist: localonly",
            "Installed 2 mod(s) into mods/. Restart to load them.",
            "Could not install: badmod"
        ).forEach { Client.waitFor("[CHAT] [Meow] $it") }

        assertEquals("b = 2", Files.readString(gameDir.resolve("config/sub/dir.toml")))
        assertFalse(Files.exists(gameDir.resolve("outside.txt")))
        val settings = JsonParser.parseString(Files.readString(gameDir.resolve("config/meowaddons.json"))).asJsonObject
        assertEquals("mine", settings.get("configSharing\$publishKey").asString)
        // The zip's "99" lost to the local "7", while the glass switch came from the zip.
        assertEquals("7", settings.get("discordChat\$channel").asString)
        assertEquals(true, settings.get("worldScanner\$glass").asBoolean)

        assertArrayEquals(Files.readAllBytes(example), Files.readAllBytes(gameDir.resolve("mods/example.jar")))
        assertArrayEquals(Files.readAllBytes(meow), Files.readAllBytes(gameDir.resolve("mods/meowaddons-1.0.0.jar")))
        // bad.jar is absent, and installed jars take the modlist's file-name column as their name.
        assertEquals(listOf("example.jar", "local.jar", "meowaddons-1.0.0.jar"), Files.list(gameDir.resolve("mods")).map { it.fileName.toString() }.sorted().toList())
    }
}
