/*
 * Publishes to a local site server and inspects what lands in its share folder. It covers the
 * refusal without a key, a wrong key that uploads nothing, and then a modlist, manifest and config
 * zip with secrets blanked. Setup gives one mod a download from each of two sources and one mod no
 * download. It also writes a config file of sensitive-looking values and stored settings of other
 * features.
 */
package com.torsalio.mod.features

import com.google.gson.JsonParser
import com.torsalio.mod.Client
import com.torsalio.mod.Client.gameDir
import com.torsalio.mod.Client.run
import com.torsalio.mod.Client.write
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipInputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.SiteServer

class PublishIT {
    private val sites = Files.createTempDirectory("sites")
    private val share = sites.resolve("share")

    private fun publishWithKey(key: String) {
        // Clicking the text row starts editing, 20 backspaces clear an earlier value up to that
        // length, and Enter ends the edit.
        Client.clickOn("Publish Key")
        run(*Array(20) { "key BACKSPACE" }, "type $key", "key ENTER", "tick")
        Client.clickOn("Publish")
    }

    @Test
    fun publishesBlankedConfigsAndTheModlist() {
        SiteServer.start(443, sites, "owner-key")
        val example = Client.modJar(gameDir.resolve("mods/example.jar"), "examplemod")
        Files.createDirectories(sites.resolve("modrinth"))
        Files.copy(example, sites.resolve("modrinth/example-1.0.jar"))
        val meow = Client.modJar(gameDir.resolve("mods/meowaddons-1.0.0.jar"), "meowaddons", "1.0.0")
        Files.createDirectories(sites.resolve("github/example-dev/meowaddons"))
        Files.copy(meow, sites.resolve("github/example-dev/meowaddons/meowaddons-1.0.0.jar"))
        Client.modJar(gameDir.resolve("mods/plain.jar"), "plainmod")
        write(
            "config/secrets.json",
            """{"apiKey": "abc", "apiKeyOn": true, "owner": "123e4567-e89b-12d3-a456-426614174000",""" +
                """ "hook": "https://discord.com/api/webhooks/1/abc", "server": "192.168.1.20", "dir": "/home/steve/x"}"""
        )
        write("config/skyblocker/end.json", "{}")
        write("config/meowaddons.json", """{"discordChat${'$'}channel": "42", "esp${'$'}custom": "x", "worldScanner${'$'}glass": true}""")
        Client.start()
        run("key RIGHT_SHIFT", "tick")

        Client.clickOn("Publish")
        Client.waitFor("[CHAT] [Meow] Set the publishing key first - only the site's owner has one.")
        publishWithKey("wrong")
        Client.waitFor("[CHAT] [Meow] Upload failed: HTTP 401 for modlist.txt: Wrong publishing key.")
        // The first upload, modlist.txt, was refused, so the share folder was never created.
        assertFalse(Files.exists(share))

        publishWithKey("owner-key")
        // The one file left out is config/skyblocker/end.json, which is missing from the zip
        // checked below.
        Client.waitFor("[CHAT] [Meow] Published 2 config files + modlist (1 too large or excluded) to https://share.example.")
        val sha = { p: java.nio.file.Path -> HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(p))) }
        // Lines follow mod id order. A mod with a matching download gets its URL and SHA-512,
        // while plainmod gets only id, version and file name.
        assertEquals(
            listOf(
                "# meowmod modlist",
                "examplemod\t1.0\texample.jar\thttps://cdn.modrinth.com/data/example-1.0.jar\t${sha(example)}",
                "meowaddons\t1.0.0\tmeowaddons-1.0.0.jar\thttps://github.com/example-dev/meowaddons/releases/download/latest/meowaddons-1.0.0.jar\t${sha(meow)}",
                "plainmod\t1.0\tplain.jar"
            ),
            Files.readAllLines(share.resolve("modlist.txt"))
        )
        val manifest = JsonParser.parseString(Files.readString(share.resolve("manifest.json"))).asJsonObject
        assertEquals("1.0.0", manifest.get("modVersion").asString)
        assertEquals(2, manifest.get("files").asInt)

        val zip = mutableMapOf<String, String>()
        ZipInputStream(ByteArrayInputStream(Files.readAllBytes(share.resolve("configs.zip")))).use {
            generateSequence { it.nextEntry }.forEach { e -> zip[e.name] = String(it.readAllBytes()) }
        }
        assertEquals(setOf("meowaddons.json", "secrets.json"), zip.keys)
        // Values that look like keys, hosts or webhooks are blanked, and the UUID becomes a zero
        // UUID. Only the user part of a home path is replaced, and booleans stay as they are.
        assertEquals(
            """{"apiKey": "<blanked>", "apiKeyOn": true, "owner": "00000000-0000-0000-0000-000000000000",""" +
                """ "hook": "<blanked webhook>", "server": "<blanked>", "dir": "/home/<blanked>/x"}""",
            zip["secrets.json"]
        )
        val settings = JsonParser.parseString(zip["meowaddons.json"]).asJsonObject
        // The secret publishing key and both other-feature entries are dropped, while the glass
        // switch is kept.
        listOf("configSharing\$publishKey", "discordChat\$channel", "esp\$custom").forEach { assertFalse(settings.has(it), it) }
        assertTrue(settings.get("worldScanner\$glass").asBoolean)
    }
}
