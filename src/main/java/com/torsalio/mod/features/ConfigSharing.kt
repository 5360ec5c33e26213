package com.torsalio.mod.features

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torsalio.mod.MeowAddons
import com.torsalio.mod.api.ChatUtils
import com.torsalio.mod.config.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.HexFormat
import java.util.concurrent.atomic.AtomicBoolean
import java.util.jar.JarFile
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.Minecraft
import org.slf4j.LoggerFactory

/**
 * Install one of the config profiles shipped inside the mod jar, then restart.
 *
 * Profiles live in the jar under `configs/` - either a single file or a
 * directory. There is also a Restart button so you do not have to close the
 * client by hand to load a freshly applied config. Configs can also be
 * published to and fetched from a share site, and unused configs cleaned.
 */
object ConfigSharing : Feature(
    "configSharing",
    "Install a cached config, then restart.",
    name = "Config Sharing",
    search = "Config Sharing",
    defaultOn = true
) {

    // Lists the profiles found in the running jar.
    private val configChoice = addChoice(
        "config",
        "skyblockpv",
        listConfigs(),
        "Select which cached config to copy into your config folder. The list is scrollable.",
        "Config"
    )

    private val applyButton = addButton(
        "apply",
        "Copy the selected config into mine.",
        "Apply Config",
        "Apply Config"
    ) { applySelected() }

    private val restartButton = addButton(
        "restart",
        "Restart so the copied config loads.",
        "Restart",
        "Restart Game"
    ) { restartGame() }

    // --- upload to the share site with a sync token ---------------------

    private val shareModlist = addSwitch(
        "shareModlist",
        true,
        "Share mods; fetch installs missing ones.",
        "Sync Modlist"
    )
    private val shareSite = addText(
        "shareSite",
        SITE_PAGE,
        "Where shared configs are published. Shift+click to open the page.",
        "Share Site",
        128,
        link = SITE_PAGE
    )

    private const val SITE_PAGE = "https://share.example"

    /**
     * The site's publishing key, sent as the bearer token on publishes.
     * Fetching needs no key.
     */
    private val publishKey = addText(
        "publishKey",
        "",
        "Publishing key for the share site. Only its owner has one.",
        "Publish Key",
        128,
        true,
        link = SITE_PAGE
    )
    private val uploadButton = addButton(
        "upload",
        "Publish blanked configs and the modlist to the share site.",
        "Publish Config",
        "Publish"
    ) { publishToSite() }
    private val fetchButton = addButton(
        "fetch",
        "Fetch the published configs, report modlist.",
        "Fetch Config",
        "Fetch"
    ) { fetchFromSite() }

    // Entries in config/ that the clean never moves.
    private val KEEP_NAMES = setOf(
        "options.txt",
        "servers.dat", "servers.dat_old",
        "usercache.json", "usernamecache.json",
        // This mod's own settings.
        "meowaddons.json",
        // Fabric bookkeeping.
        "fabric", "fabricloader"
    )

    // Config names that differ from the id of the mod they belong to.
    private val ALIASES = mapOf(
        "yacl" to "yet_another_config_lib_v3",
        "clothconfig" to "cloth-config"
    )

    private val STEM_EXTENSIONS = setOf(
        "json", "json5", "jsonc", "toml", "cfg", "conf", "config",
        "properties", "txt", "yaml", "yml", "dat", "ini", "mixin"
    )

    private const val BACKUP_DIR = "config_backup"

    // --- automatic clean of configs nobody uses --------------------------

    private val cleanUnused = addSwitch(
        "cleanUnused",
        false,
        "Move unused mod configs to backup.",
        "Clean Unused"
    )
    private val cleanButton = addButton(
        "clean",
        "Move unused configs out of config/.",
        "Clean Configs",
        "Clean Now"
    ) { cleanNow() }

    private val LOGGER = LoggerFactory.getLogger("MeowAddons")

    private val cleaning = AtomicBoolean(false)
    private val sharing = AtomicBoolean(false)
    @Volatile
    private var cleaned = false

    // --- mod sharing: hash-verified installs from Modrinth ---------------
    // Limits for the uploaded config pack.
    private const val MAX_ENTRIES = 400
    private const val MAX_ENTRY_BYTES = 512L * 1024
    private const val MAX_PACK_BYTES = 600L * 1024
    // Largest mod jar that is downloaded.
    private const val MAX_MOD_BYTES = 64L * 1024 * 1024

    private const val MODRINTH = "https://api.modrinth.com/v2"

    // Caches and data dumps that are not settings; never uploaded.
    private val EXCLUDED_PATHS = setOf(
        "mcef-modern",
        "skyhud-item-search",
        "storagelens",
        "skyblockapi",
        "NoammAddons/storage",
        "NoammAddons/hub-map",
        "NoammAddons/data",
        "NoammAddons/mojang_cache.json",
        "NoammAddons/petCache.json",
        "NoammAddons/petsCache.json",
        "NoammAddons/item_protection.json",
        "skyblocker/backpack-preview",
        "skyblocker/equipment",
        "skyblocker/garden_plots",
        "skyblocker/reward-trackers",
        "skyblocker/config_backups",
        "skyblocker/item-repo",
        "skyblocker/collected_accessories.json",
        "skyblocker/dungeon_split_bests.json",
        "skyblocker/end.json",
        "skyblocker/museum_item_cache.json",
        "skyblocker/pet_cache.json",
        "skyblocker/slayer_personal_best.json",
        "skyblocker/slayers_data.json",
        "skyblocker/update_notifications_v2.json",
        "skyblocker/found_fairy_souls.json",
        "skyblocker/found_enigma_souls.json",
        "skyblocker/found_relics.json",
        "skyhud-storage-catalog.json",
        "ChatTriggers/cache"
    )

    private val TEXT_EXTENSIONS = setOf(
        "json", "txt", "toml", "cfg", "conf", "properties", "ini",
        "yaml", "yml", "js", "ts", "md", "lang", "xml", "csv", "log"
    )

    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    // Mods whose jars are taken from the newest release of a GitHub repository.
    private val GITHUB_RELEASES = mapOf(
        "meowaddons" to "example-dev/meowaddons",
        "noammaddons" to "Noamm9/NoammAddons"
    )

    // Hosts a GitHub release download may be redirected to; no others are followed.
    private val GITHUB_HOSTS = setOf(
        "api.github.com",
        "github.com",
        "objects.githubusercontent.com",
        "release-assets.githubusercontent.com"
    )

    // Redirects are followed by hand, and only to GITHUB_HOSTS.
    private val githubHttp: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    // --- sanitizing uploads: never publish personal data -----------------

    private val uuidPattern = Regex(
        "\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b"
    )
    private val webhookPattern =
        Regex("https?://(?:[\\w.-]+\\.)?discord(?:app)?\\.com/api/webhooks/[\\w/?=&%-]+")

    // Only quoted string VALUES are blanked (captures keep the quotes), so a
    // boolean next to an "apiKey" toggle survives.
    private val jsonSecretPattern = Regex(
        "(\"[^\"]*(?:token|secret|password|passwd|api[._-]?key|webhook|session|uuid|username|nickname|customname|channelid|discordid|profileid)[^\"]*\"\\s*:\\s*\")[^\"]*(\")",
        RegexOption.IGNORE_CASE
    )
    private val jsonChannelPattern =
        Regex("(\"[^\"]*channel\"\\s*:\\s*\")[^\"]*(\")", RegexOption.IGNORE_CASE)
    private val lineSecretPattern = Regex(
        "^([ \\t]*[\\w.-]*(?:token|secret|password|passwd|api[._-]?key|webhook|session|uuid|username|nickname|customname|channelid|discordid|profileid)[\\w.-]*[ \\t]*[=:][ \\t]*).+$",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )
    private val pathPattern = Regex("([A-Za-z]:\\\\+Users\\\\+|/(?:home|Users)/)[^\\\\/\\s\"']+")
    private val ipPattern = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")

    // --- personal values that get kept during Fetch ----------------------

    // This mod's own settings file, handled specially on publish and fetch.
    private const val MEOWMOD_CONFIG = "meowaddons.json"

    // Per-player keys in this mod's settings file.
    private val CUSTOM_ESP_KEYS = listOf("esp\$custom", "esp\$groups")

    fun initialize() {
        // "Clean unused on start": once per game launch, the first tick with a
        // player present and the toggle on. Off by default.
        ClientTickEvents.END_CLIENT_TICK.register { mc ->
            if (!cleaned && cleanUnused.get() && mc.player != null) {
                cleaned = true
                cleanNow()
            }
        }
    }

    /** Move unused configs out of the config folder into config_backup/. */
    private fun cleanNow() {
        if (!cleaning.compareAndSet(false, true)) {
            ChatUtils.sendMessage("&7A config clean is already running.", true)
            return
        }
        thread(isDaemon = true) {
            val moved = try {
                cleanUnusedConfigs()
            } catch (e: Exception) {
                LOGGER.warn("[MeowAddons] Config clean failed", e)
                Minecraft.getInstance().execute {
                    ChatUtils.sendMessage("&cConfig clean failed: ${e.message}", true)
                }
                return@thread
            } finally {
                cleaning.set(false)
            }
            Minecraft.getInstance().execute {
                if (moved.isEmpty()) {
                    ChatUtils.sendMessage("&7No unused configs to move.", true)
                } else {
                    val shown = moved.take(6).joinToString(", ")
                    val more = if (moved.size > 6) " and ${moved.size - 6} more" else ""
                    ChatUtils.sendMessage(
                        "&aMoved &f${moved.size}&a configs to &f$BACKUP_DIR&a: &7$shown$more",
                        true
                    )
                }
            }
        }
    }

    /** Returns the names of the config entries that were moved. */
    private fun cleanUnusedConfigs(): List<String> {
        val config = getConfigDir()
        if (!Files.isDirectory(config)) return emptyList()
        val backup = getGameDir().resolve(BACKUP_DIR)
        val modIds = FabricLoader.getInstance()
            .allMods
            .map { normalize(it.metadata.id) }
            .filter { it.length >= 3 }
            .distinct()

        val entries = Files.list(config).use { stream -> stream.toList() }
        val moved = mutableListOf<String>()
        entries.sortedBy { it.fileName.toString() }.forEach fileLoop@{ path ->
            val name = path.fileName.toString()
            if (name.startsWith(".")) return@fileLoop      // hidden entries
            if (name in KEEP_NAMES) return@fileLoop        // kept on purpose

            val stem = normalize(stemOf(name))
            if (stem.isEmpty()) return@fileLoop

            val alias = ALIASES[stem]?.let { normalize(it) }
            if (alias != null && alias in modIds) return@fileLoop

            // Keep when the stem and a mod id contain each other.
            if (modIds.any { stem.contains(it) || it.contains(stem) }) return@fileLoop

            // A config can be a directory, which is moved whole.
            val target = unique(backup.resolve(name))
            try {
                Files.createDirectories(target.parent)
                Files.move(path, target)
                moved.add(name)
            } catch (e: Exception) {
                LOGGER.warn("[MeowAddons] Could not move {}", name, e)
            }
        }
        return moved.sorted()
    }

    private fun normalize(name: String) =
        name.lowercase().filter { it.isLetterOrDigit() }

    /** "mymod.json5" -> "mymod"; "example.mixin.json" -> "example". */
    private fun stemOf(filename: String): String {
        var stem = filename
        while (true) {
            val dot = stem.lastIndexOf('.')
            if (dot <= 0) break
            val ext = stem.substring(dot + 1).lowercase()
            if (ext !in STEM_EXTENSIONS) break
            stem = stem.substring(0, dot)
        }
        return stem
    }

    private fun unique(target: Path): Path {
        if (!Files.exists(target)) return target
        val parent = target.parent
        val name = target.fileName.toString()
        var i = 2
        while (true) {
            val alt = parent.resolve("$name ($i)")
            if (!Files.exists(alt)) return alt
            i++
        }
    }

    private fun getConfigDir(): Path = FabricLoader.getInstance().configDir

    private fun getGameDir(): Path = FabricLoader.getInstance().gameDir

    /** Top-level names under configs/ in the running jar. */
    private fun listConfigs(): List<String> {
        val jar = runningJar() ?: return emptyList()
        return try {
            JarFile(jar).use { jf ->
                jf.entries().toList()
                    .filter { !it.isDirectory && it.name.startsWith("configs/") }
                    .map { it.name.removePrefix("configs/").substringBefore('/') }
                    .filter { it.isNotEmpty() }
                    .toSet()
                    .sorted()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun runningJar(): File? = try {
        val url = MeowAddons::class.java.protectionDomain?.codeSource?.location
        url?.toURI()?.let { File(it) }?.takeIf { !it.isDirectory }
    } catch (_: Exception) {
        null
    }

    private fun applySelected() {
        val config = configChoice.get()
        val jar = runningJar()
        if (jar == null) {
            ChatUtils.sendMessage("&cCannot find the mod jar to copy configs from.", true)
            return
        }
        try {
            JarFile(jar).use { jf ->
                // configs/<name>/... -> <config>/...
                val prefix = "configs/$config/"
                jf.entries().toList().forEach fileLoop@{ entry ->
                    if (entry.isDirectory) return@fileLoop
                    val name = entry.name
                    when {
                        name.startsWith(prefix) -> {
                            val rel = name.removePrefix(prefix)
                            val out = getConfigDir().resolve(rel)
                            Files.createDirectories(out.parent)
                            jf.getInputStream(entry).use { input ->
                                Files.copy(input, out, StandardCopyOption.REPLACE_EXISTING)
                            }
                        }
                        name == "configs/$config" -> {
                            val out = getConfigDir().resolve(config)
                            Files.createDirectories(out.parent)
                            jf.getInputStream(entry).use { input ->
                                Files.copy(input, out, StandardCopyOption.REPLACE_EXISTING)
                            }
                        }
                    }
                }
            }
            ChatUtils.sendMessage("&aApplied config &f$config&a to your config folder.", true)
        } catch (e: Exception) {
            ChatUtils.sendMessage("&cFailed to apply config: ${e.message}", true)
        }
    }

    private fun restartGame() {
        // Stops the client after a short delay. Runs on a worker thread so
        // the delay does not freeze the render thread.
        thread(isDaemon = true) {
            Thread.sleep(1000)
            Minecraft.getInstance().execute {
                Minecraft.getInstance().stop()
            }
        }
    }

    // --- the mod list: name + version + download link + sha512 ----------

    private fun collectModlist(
        entries: List<ModEntry> = installedMods(),
        links: Map<Path, ModLink> = emptyMap()
    ): String {
        val out = StringBuilder("# meowmod modlist\n")
        entries.forEach { e ->
            out.append(e.id).append('\t')
                .append(e.version).append('\t')
                .append(e.fileName)
            links[e.path]?.let { out.append('\t').append(it.url).append('\t').append(it.sha512) }
            out.append('\n')
        }
        return out.toString()
    }

    private fun installedMods(): List<ModEntry> {
        // Id and version come from each jar's fabric.mod.json; "?" when unreadable.
        return modJars().map { jar ->
            var id = "?"
            var version = "?"
            try {
                JarFile(jar.toFile()).use { jf ->
                    jf.getEntry("fabric.mod.json")?.let { entry ->
                        val json = jf.getInputStream(entry).reader().readText()
                        val meta = JsonParser.parseString(json).asJsonObject
                        meta.get("id")?.asString?.let { id = it }
                        meta.get("version")?.asString?.let { version = it }
                    }
                }
            } catch (_: Exception) {
            }
            ModEntry(id, version, jar.fileName.toString(), jar)
        }
    }

    private fun modJars(): List<Path> = try {
        Files.list(getGameDir().resolve("mods")).use { s ->
            s.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".jar", true) }
                .sorted()
                .toList()
        }
    } catch (_: Throwable) {
        emptyList()
    }

    /** sha512 of every jar that can be read; skips the ones that cannot. */
    private fun jarHashes(entries: List<ModEntry>): Map<Path, String> {
        val result = LinkedHashMap<Path, String>()
        entries.forEach { e -> runCatching { result[e.path] = sha512(e.path) } }
        return result
    }

    /**
     * Ask Modrinth which of these exact jars it knows, looked up by their
     * SHA-512.
     */
    private fun modrinthLinks(
        entries: List<ModEntry>,
        hashes: Map<Path, String>
    ): Map<Path, ModLink> {
        if (hashes.isEmpty()) return emptyMap()
        val body = JsonObject()
        body.add("hashes", JsonArray().also { a -> hashes.values.forEach { a.add(it) } })
        body.addProperty("algorithm", "sha512")

        val res = runCatching { send("POST", "$MODRINTH/version_files", "", body.toString()) }
            .getOrNull() ?: return emptyMap()
        if (res.statusCode() !in 200..299) {
            LOGGER.info("[MeowAddons] Modlist: Modrinth lookup returned HTTP {}", res.statusCode())
            return emptyMap()
        }
        val known = runCatching {
            JsonParser.parseString(res.body()).asJsonObject
        }.getOrNull() ?: return emptyMap()

        val out = LinkedHashMap<Path, ModLink>()
        for ((path, sha) in hashes) {
            val version = known.get(sha)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val files = version.getAsJsonArray("files") ?: continue
            // Prefer the file Modrinth marks as primary, else the first one.
            val listed = files.map { it.asJsonObject }
            val chosen = listed.firstOrNull { it.get("primary")?.asBoolean == true }
                ?: listed.firstOrNull()
                ?: continue
            val url = chosen.get("url")?.asString ?: continue
            val sha512 = chosen.getAsJsonObject("hashes")?.get("sha512")?.asString ?: continue
            out[path] = ModLink(url, sha512)
        }
        return out
    }

    private fun sha512(path: Path): String = Files.newInputStream(path).use { input ->
        val digest = MessageDigest.getInstance("SHA-512")
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        HexFormat.of().formatHex(digest.digest())
    }

    /** Parse a shared modlist, tolerating the pre-links format (3 columns). */
    private fun parseModlist(listing: String): List<SharedMod> =
        listing.lineSequence()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull { line ->
                val parts = line.split('\t')
                val id = parts.getOrNull(0)?.trim()?.takeIf { it.isNotEmpty() && it != "?" }
                    ?: return@mapNotNull null
                val version = parts.getOrNull(1)?.trim() ?: ""
                val fileName = parts.getOrNull(2)?.trim() ?: ""
                val url = parts.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() }
                val sha512 = parts.getOrNull(4)?.trim()?.takeIf { it.isNotEmpty() }
                SharedMod(id, version, fileName, url, sha512)
            }
            .toList()

    /** A download link and the sha512 of the file it serves. */
    private class ModLink(val url: String, val sha512: String)

    private class GithubAsset(val name: String, val id: Long, val url: String)

    private class ModEntry(
        val id: String,
        val version: String,
        val fileName: String,
        val path: Path
    )

    private data class SharedMod(
        val id: String,
        val version: String,
        val fileName: String,
        val url: String?,
        val sha512: String?
    )

    // --- valid sync token: the configured publishing key -----------------

    /** The publishing key, trimmed. */
    internal fun publishKeyValue(): String = publishKey.get().trim()

    private fun siteBase(): String? {
        val base = shareSite.get().trim().trimEnd('/')
        return base.takeIf { it.matches(Regex("https?://\\S+")) }
    }

    // --- uploading to the share site ------------------------------------

    private fun publishToSite() {
        val base = siteBase()
        if (base == null) {
            ChatUtils.sendMessage("&cSet the share site first, e.g. $SITE_PAGE.", true)
            return
        }
        val token = publishKeyValue()
        if (token.isEmpty()) {
            ChatUtils.sendMessage("&cSet the publishing key first - only the site's owner has one.", true)
            return
        }
        if (!sharing.compareAndSet(false, true)) {
            ChatUtils.sendMessage("&cA share is already running.", true)
            return
        }
        val shareMods = shareModlist.get()
        ChatUtils.sendMessage("&7Collecting config files (personal values blanked)...", true)
        thread(isDaemon = true, name = "MeowAddons-ShareUpload") {
            try {
                val pack = collectConfigZip()
                val mods = if (shareMods) installedMods() else emptyList()
                // Name + version always. Where Modrinth or GitHub knows a jar,
                // also where to fetch it and its sha512.
                val modlist = if (shareMods) {
                    val hashes = jarHashes(mods)
                    val links = modrinthLinks(mods, hashes) + githubLinks(mods, hashes, "")
                    collectModlist(mods, links).toByteArray(StandardCharsets.UTF_8)
                } else null
                val manifest = JsonObject().apply {
                    addProperty("format", 1)
                    addProperty("modVersion", MeowAddons.VERSION)
                    addProperty("uploadedAt", Instant.now().toString())
                    addProperty("files", pack.files)
                    addProperty("skipped", pack.skipped)
                    addProperty("modlist", shareMods)
                }
                // Modlist first, then manifest, then zip.
                modlist?.let { publishFile(base, "modlist.txt", "text/plain; charset=utf-8", token, it) }
                publishFile(base, "manifest.json", "application/json", token,
                    manifest.toString().toByteArray(StandardCharsets.UTF_8))
                publishFile(base, "configs.zip", "application/zip", token, pack.zip)
                ChatUtils.sendMessage(
                    "&aPublished &f${pack.files}&a config files" +
                        (if (modlist != null) " + modlist" else "") +
                        (if (pack.skipped > 0) " &7(${pack.skipped} too large or excluded)" else "") +
                        "&a to &f$base&a.",
                    true
                )
            } catch (e: Exception) {
                ChatUtils.sendMessage("&cUpload failed: ${e.message}", true)
            } finally {
                sharing.set(false)
            }
        }
    }

    /** Walks config/, sanitizes text files, enforces share-sized bounds. */
    private fun collectConfigZip(): SharePack {
        val bytes = ByteArrayOutputStream()
        var files = 0
        var skipped = 0
        ZipOutputStream(bytes).use { zos ->
            val all = Files.walk(getConfigDir()).use { s ->
                s.filter { Files.isRegularFile(it) }.sorted().toList()
            }
            for (path in all) {
                val rel = getConfigDir().relativize(path).toString().replace('\\', '/')
                if (EXCLUDED_PATHS.any { rel == it || rel.startsWith("$it/") }) { skipped++; continue }
                if (Files.size(path) > MAX_ENTRY_BYTES || files >= MAX_ENTRIES
                    || bytes.size() > MAX_PACK_BYTES
                ) { skipped++; continue }
                var content = Files.readAllBytes(path)
                if (isText(rel)) {
                    var text = sanitize(content.toString(StandardCharsets.UTF_8))
                    // The personal keys of this mod's own settings are left out.
                    if (rel.equals(MEOWMOD_CONFIG, ignoreCase = true)) {
                        text = withoutPersonal(text, personalKeys())
                    }
                    content = text.toByteArray(StandardCharsets.UTF_8)
                }
                zos.putNextEntry(ZipEntry(rel))
                zos.write(content)
                zos.closeEntry()
                files++
            }
        }
        return SharePack(bytes.toByteArray(), files, skipped)
    }

    private fun isText(rel: String) = rel.substringAfterLast('.', "")
        .lowercase() in TEXT_EXTENSIONS

    /** Keyless fetch of the published files. */
    private fun fetchFromSite() {
        val base = siteBase()
        if (base == null) {
            ChatUtils.sendMessage("&cSet the share site first, e.g. $SITE_PAGE.", true)
            return
        }
        if (!sharing.compareAndSet(false, true)) {
            ChatUtils.sendMessage("&cA share is already running.", true)
            return
        }
        ChatUtils.sendMessage("&7Fetching the shared config files...", true)
        thread(isDaemon = true, name = "MeowAddons-ShareFetch") {
            try {
                val zip = fetchFile(base, "configs.zip")
                if (zip == null) {
                    ChatUtils.sendMessage("&cNothing published at &f$base&c yet - publish first.", true)
                    return@thread
                }
                val modlist = fetchFile(base, "modlist.txt")
                var applied = 0
                // This computer's own values for the personal keys, kept
                // across the fetch.
                val keptPersonal = localPersonal(personalKeys())
                ZipInputStream(ByteArrayInputStream(zip)).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            val target = getConfigDir().resolve(entry.name).normalize()
                            if (target.startsWith(getConfigDir())) {
                                val published = zis.readAllBytes()
                                // Keys this computer already defines keep
                                // their local values.
                                val bytes = if (entry.name.equals(MEOWMOD_CONFIG, ignoreCase = true))
                                    keepLocalPersonal(published, keptPersonal) else published
                                Files.createDirectories(target.parent)
                                Files.write(target, bytes)
                                applied++
                            }
                        }
                        entry = zis.nextEntry
                    }
                }
                // With Sync Modlist on, the modlist is compared and missing
                // mods are installed.
                if (shareModlist.get() && modlist != null) {
                    val list = modlist.toString(StandardCharsets.UTF_8)
                    reportModlist(list)
                    installMissingMods(list, "")
                }
                ChatUtils.sendMessage(
                    "&aFetched &f$applied&a config files. Use Restart to apply them.", true
                )
            } catch (e: Exception) {
                ChatUtils.sendMessage("&cFetch failed: ${e.message}", true)
            } finally {
                sharing.set(false)
            }
        }
    }

    // --- modlist sync: download what is missing --------------------------

    // Reports shared mods missing here and local mods not in the shared list.
    private fun reportModlist(modlist: String) {
        val theirs = parseModlist(modlist).map { it.id }.toSet()
        val mine = installedMods().map { it.id }.toSet()
        val missing = (theirs - mine).sorted()
        val extra = (mine - theirs).sorted()
        if (missing.isEmpty() && extra.isEmpty()) {
            ChatUtils.sendMessage("&aModlist matches the mods on this computer.", true)
            return
        }
        if (missing.isNotEmpty()) {
            ChatUtils.sendMessage("&eNot installed here: &f${preview(missing)}", true)
        }
        if (extra.isNotEmpty()) {
            ChatUtils.sendMessage("&eNot in the shared modlist: &f${preview(extra)}", true)
        }
    }

    private fun preview(ids: List<String>) =
        ids.take(6).joinToString(", ") + if (ids.size > 6) " (+${ids.size - 6} more)" else ""

    /**
     * Install the shared mods that are not in mods/ yet: from cdn.modrinth.com
     * with the listed SHA-512 verified, or from the newest GitHub release for
     * the mods listed in GITHUB_RELEASES.
     *
     * Each download goes to a temp file, must be a jar of the expected mod id,
     * and is then moved to a free name in mods/, so an existing jar is never
     * replaced.
     */
    private fun installMissingMods(modlist: String, github: String) {
        val installed = installedMods().map { it.id }.toSet()
        // A shared list can name a mod twice; it is downloaded once.
        val missing = parseModlist(modlist).filter { it.id !in installed }.distinctBy { it.id }
        if (missing.isEmpty()) return

        val modrinth = missing.filter { it.url != null && it.sha512 != null && modrinthHost(it.url) }
        val linkedIds = modrinth.map { it.id }.toSet()
        val release = missing.filter { it.id !in linkedIds && it.id in GITHUB_RELEASES }
        val unlinked = missing.filter { it.id !in linkedIds && it.id !in GITHUB_RELEASES }

        if (modrinth.isEmpty() && release.isEmpty()) {
            ChatUtils.sendMessage(
                "&e${missing.size} missing mod(s) have no download link in the share.", true
            )
            return
        }
        val dir = getGameDir().resolve("mods")
        Files.createDirectories(dir)
        ChatUtils.sendMessage("&7Downloading ${modrinth.size + release.size} missing mod(s)...", true)

        var ok = 0
        val failures = ArrayList<String>()
        for (mod in modrinth) {
            if (downloadMod(dir, mod)) ok++ else failures += mod.id
        }
        for (mod in release) {
            val repo = GITHUB_RELEASES.getValue(mod.id)
            if (downloadGithubRelease(dir, mod, repo, github)) ok++ else failures += mod.id
        }

        if (ok > 0) {
            ChatUtils.sendMessage("&aInstalled &f$ok&a mod(s) into mods/. Restart to load them.", true)
        }
        if (unlinked.isNotEmpty()) {
            ChatUtils.sendMessage(
                "&eNo download link for: &f${preview(unlinked.map { it.id })}", true
            )
        }
        if (failures.isNotEmpty()) {
            ChatUtils.sendMessage("&cCould not install: &f${preview(failures)}", true)
        }
    }

    private fun downloadMod(dir: Path, mod: SharedMod): Boolean {
        // mod.url is a download link recorded by whoever uploaded this list.
        // Following any of them would turn "install a mod" into "fetch an
        // arbitrary URL", so Modrinth content only.
        val uri = runCatching { URI.create(mod.url!!) }.getOrNull() ?: return false
        if (uri.scheme != "https" || uri.host != "cdn.modrinth.com") {
            LOGGER.info("[MeowAddons] Modlist: refusing download from {}", mod.url)
            return false
        }
        val temp = runCatching { Files.createTempFile(dir, ".meowmod-mod", ".tmp") }.getOrNull()
            ?: return false
        try {
            val req = HttpRequest.newBuilder(uri)
                .header("User-Agent", "MeowAddons-ConfigSharing")
                .timeout(Duration.ofMinutes(2))
                .GET()
                .build()
            val res = http.send(req, HttpResponse.BodyHandlers.ofInputStream())
            if (res.statusCode() !in 200..299) {
                res.body().close()
                LOGGER.info("[MeowAddons] Modlist: {} returned HTTP {}", mod.id, res.statusCode())
                return false
            }
            // A download that ended up off the Modrinth CDN is rejected.
            if (res.uri().host != "cdn.modrinth.com") {
                res.body().close()
                LOGGER.info("[MeowAddons] Modlist: {} redirected away from Modrinth", mod.id)
                return false
            }

            val digest = MessageDigest.getInstance("SHA-512")
            var size = 0L
            res.body().use { input ->
                Files.newOutputStream(temp).use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        size += n
                        if (size > MAX_MOD_BYTES) {
                            LOGGER.info("[MeowAddons] Modlist: {} is larger than {} bytes", mod.id, MAX_MOD_BYTES)
                            return false
                        }
                        digest.update(buffer, 0, n)
                        output.write(buffer, 0, n)
                    }
                }
            }
            val actual = HexFormat.of().formatHex(digest.digest())
            if (!actual.equals(mod.sha512, ignoreCase = true)) {
                // The temp file is discarded on return, so mods/ stays untouched.
                LOGGER.info("[MeowAddons] Modlist: hash mismatch for {} (expected {}, got {})", mod.id, mod.sha512, actual)
                return false
            }
            if (!isModJar(temp, mod.id)) {
                LOGGER.info("[MeowAddons] Modlist: {} is not a {} jar", mod.fileName, mod.id)
                return false
            }
            Files.move(temp, targetFile(dir, mod))
            return true
        } catch (e: Exception) {
            LOGGER.warn("[MeowAddons] Modlist: download of {} failed: {}", mod.id, e.message)
            return false
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    /** The jar names the id under "id" in fabric.mod.json - cheap identity check. */
    private fun isModJar(path: Path, expectedId: String): Boolean = try {
        JarFile(path.toFile()).use { jar ->
            val entry = jar.getEntry("fabric.mod.json") ?: return false
            val meta = JsonParser
                .parseString(jar.getInputStream(entry).reader().readText())
                .asJsonObject
            meta.get("id")?.asString == expectedId
        }
    } catch (_: Throwable) {
        false
    }

    /** A free name in mods/, so an existing jar is never overwritten. */
    private fun targetFile(dir: Path, mod: SharedMod): Path {
        val shared = mod.fileName.substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .takeIf { it.isNotBlank() && it.endsWith(".jar", true) }
        val preferred = dir.resolve(shared ?: "${mod.id}-${mod.version}.jar".replace(Regex("[\\\\/:*?\"<>|]"), "_"))
        if (!Files.exists(preferred)) return preferred
        val versioned = "${mod.id}-${mod.version}.jar".replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val alt = dir.resolve(versioned)
        if (!Files.exists(alt)) return alt
        var i = 2
        while (true) {
            val next = dir.resolve("${mod.id}-${mod.version}-$i.jar".replace(Regex("[\\\\/:*?\"<>|]"), "_"))
            if (!Files.exists(next)) return next
            i++
        }
    }

    private fun modrinthHost(url: String) =
        runCatching { URI.create(url).host == "cdn.modrinth.com" }.getOrDefault(false)

    // --- mods hosted on GitHub, from the newest release ------------------

    /**
     * Link the installed mods that GitHub hosts to the matching asset of
     * their repository's newest release, with the sha512 of the local jar.
     */
    private fun githubLinks(
        entries: List<ModEntry>,
        hashes: Map<Path, String>,
        github: String
    ): Map<Path, ModLink> {
        val out = LinkedHashMap<Path, ModLink>()
        val cache = HashMap<String, List<GithubAsset>>()
        for (e in entries) {
            val repo = GITHUB_RELEASES[e.id.lowercase()] ?: continue
            val jars = cache.getOrPut(repo) { latestAssets(repo, github).orEmpty() }
            val picked = pickAsset(jars, SharedMod(e.id, e.version, e.fileName, null, null)) ?: continue
            val sha512 = hashes[e.path] ?: continue
            out[e.path] = ModLink(picked.url, sha512)
        }
        return out
    }

    /** Assets of the repository's newest release, or null when the lookup fails. */
    private fun latestAssets(repo: String, github: String): List<GithubAsset>? {
        if (!Regex("[\\w.-]+/[\\w.-]+").matches(repo)) return null
        val uri = runCatching { URI.create("https://api.github.com/repos/$repo/releases/latest") }.getOrNull()
            ?: return null
        val builder = HttpRequest.newBuilder(uri)
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "MeowAddons-ConfigSharing")
            .timeout(Duration.ofSeconds(30))
            .GET()
        if (github.isNotEmpty()) builder.header("Authorization", "Bearer $github")
        val res = try {
            githubHttp.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            LOGGER.warn("[MeowAddons] Modlist: GitHub release lookup for {} failed: {}", repo, e.message)
            return null
        }
        if (res.statusCode() !in 200..299) {
            LOGGER.info("[MeowAddons] Modlist: GitHub release lookup for {} returned HTTP {}", repo, res.statusCode())
            return null
        }
        val assets = runCatching {
            JsonParser.parseString(res.body()).asJsonObject.getAsJsonArray("assets")
        }.getOrNull() ?: return null
        return assets.mapNotNull { element ->
            val asset = element.asJsonObject
            val name = asset.get("name")?.asString ?: return@mapNotNull null
            val id = asset.get("id")?.asLong ?: return@mapNotNull null
            val url = asset.get("browser_download_url")?.asString ?: return@mapNotNull null
            GithubAsset(name, id, url)
        }
    }

    /**
     * The release jar for a mod: the one with the shared file name, else the
     * first whose name starts with the mod id, else the first jar.
     */
    private fun pickAsset(assets: List<GithubAsset>, mod: SharedMod): GithubAsset? {
        val jars = assets.filter {
            it.name.endsWith(".jar", true) &&
                !it.name.contains("sources", true) &&
                !it.name.contains("javadoc", true)
        }
        jars.firstOrNull { it.name.equals(mod.fileName, true) }?.let { return it }
        val id = mod.id.lowercase().filter { it.isLetterOrDigit() }
        return jars.firstOrNull { jar ->
            jar.name.lowercase().filter { it.isLetterOrDigit() }.startsWith(id)
        } ?: jars.firstOrNull()
    }

    /** Fetch + validate one GitHub release asset into mods/. */
    private fun downloadGithubRelease(dir: Path, mod: SharedMod, repo: String, github: String): Boolean {
        val assets = latestAssets(repo, github) ?: return false
        val asset = pickAsset(assets, mod)
        if (asset == null) {
            LOGGER.info("[MeowAddons] Modlist: the newest release of {} has no jar", repo)
            return false
        }
        val temp = runCatching { Files.createTempFile(dir, ".meowmod-mod", ".tmp") }.getOrNull()
            ?: return false
        try {
            var uri = URI.create("https://api.github.com/repos/$repo/releases/assets/${asset.id}")
            var answer: HttpResponse<InputStream>? = null
            var hops = 0
            while (hops++ < 5) {
                val builder = HttpRequest.newBuilder(uri)
                    .header("Accept", "application/octet-stream")
                    .header("User-Agent", "MeowAddons-ConfigSharing")
                    .timeout(Duration.ofMinutes(2))
                    .GET()
                // The token is only sent to GitHub itself.
                if (github.isNotEmpty() && (uri.host == "api.github.com" || uri.host == "github.com")) {
                    builder.header("Authorization", "Bearer $github")
                }
                val res = githubHttp.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream())
                if (res.statusCode() !in 300..399) {
                    answer = res
                    break
                }
                val location: String? = res.headers().firstValue("location").orElse(null)
                res.body().close()
                if (location == null) break
                val next = runCatching { uri.resolve(location) }.getOrNull() ?: break
                if (next.scheme != "https" || next.host !in GITHUB_HOSTS) break
                uri = next
            }
            val res = answer
            if (res == null) {
                LOGGER.info("[MeowAddons] Modlist: {} could not be downloaded from GitHub", mod.id)
                return false
            }
            if (res.statusCode() !in 200..299) {
                res.body().close()
                LOGGER.info("[MeowAddons] Modlist: {} returned HTTP {}", mod.id, res.statusCode())
                return false
            }
            var size = 0L
            res.body().use { input ->
                Files.newOutputStream(temp).use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        size += n
                        if (size > MAX_MOD_BYTES) {
                            LOGGER.info("[MeowAddons] Modlist: {} is larger than {} bytes", mod.id, MAX_MOD_BYTES)
                            return false
                        }
                        output.write(buffer, 0, n)
                    }
                }
            }
            if (!isModJar(temp, mod.id)) {
                LOGGER.info("[MeowAddons] Modlist: {} is not a {} jar", asset.name, mod.id)
                return false
            }
            Files.move(temp, targetFile(dir, mod.copy(fileName = asset.name)))
            return true
        } catch (e: Exception) {
            LOGGER.warn("[MeowAddons] Modlist: download of {} failed: {}", mod.id, e.message)
            return false
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    // --- helpers ---------------------------------------------------------

    private fun sanitize(text: String): String {
        var t = text
        t = webhookPattern.replace(t, "<blanked webhook>")
        t = jsonSecretPattern.replace(t, "$1<blanked>$2")
        t = jsonChannelPattern.replace(t, "$1<blanked>$2")
        t = lineSecretPattern.replace(t, "$1<blanked>")
        t = uuidPattern.replace(t, "00000000-0000-0000-0000-000000000000")
        t = pathPattern.replace(t, "$1<blanked>")
        t = ipPattern.replace(t, "<blanked>")
        return t
    }

    /** Keys of this mod's settings that are not shared. */
    private fun personalKeys(): List<String> =
        CUSTOM_ESP_KEYS +
            Config.secretNames +
            // The Discord channel id is personal too.
            listOf("discordChat\$channel")

    /** Drop the listed keys from the settings JSON. */
    private fun withoutPersonal(text: String, keys: List<String>): String = try {
        val root = JsonParser.parseString(text).asJsonObject
        keys.forEach { root.remove(it) }
        root.toString()
    } catch (_: Exception) {
        text
    }

    /** This computer's own values for the guarded keys, copied out before the
     *  fetch. */
    private fun localPersonal(keys: List<String>): Map<String, JsonElement> {
        val path = getConfigDir().resolve(MEOWMOD_CONFIG)
        if (!Files.isRegularFile(path)) return emptyMap()
        return try {
            val root = JsonParser.parseString(Files.readString(path)).asJsonObject
            keys.mapNotNull { key -> root.get(key)?.let { key to it } }.toMap()
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /** Puts this computer's values for the guarded keys back into the fetched file. */
    private fun keepLocalPersonal(published: ByteArray, keep: Map<String, JsonElement>): ByteArray {
        if (keep.isEmpty()) return published
        return try {
            val root = JsonParser
                .parseString(published.toString(StandardCharsets.UTF_8)).asJsonObject
            keep.forEach { (key, value) -> root.add(key, value) }
            root.toString().toByteArray(StandardCharsets.UTF_8)
        } catch (_: Exception) {
            // Not a parseable object; keep it as published rather than break
            // the file by rewriting it.
            published
        }
    }

    private fun publishFile(base: String, name: String, ct: String, token: String, data: ByteArray) {
        val req = HttpRequest.newBuilder(URI.create("$base/api/publish/$name"))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", ct)
            .header("User-Agent", "MeowAddons-ConfigSharing")
            .timeout(Duration.ofSeconds(90))
            .POST(HttpRequest.BodyPublishers.ofByteArray(data))
            .build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        if (res.statusCode() !in 200..299) {
            throw IllegalStateException("HTTP ${res.statusCode()} for $name: ${res.body().take(200)}")
        }
    }

    /** Null when the site has not published that file yet (404). */
    @Throws(IOException::class, InterruptedException::class)
    private fun fetchFile(base: String, name: String): ByteArray? {
        val req = HttpRequest.newBuilder(URI.create("$base/$name"))
            .header("User-Agent", "MeowAddons-ConfigSharing")
            .timeout(Duration.ofSeconds(90))
            .GET()
            .build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofByteArray())
        return when (res.statusCode()) {
            200 -> res.body()
            404 -> null
            else -> throw IllegalStateException("HTTP ${res.statusCode()} for $name")
        }
    }

    private fun send(method: String, url: String, token: String, jsonBody: String?): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI.create(url))
            .header("User-Agent", "MeowAddons-ConfigSharing")
            .timeout(Duration.ofSeconds(60))
        if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
        val publisher = if (jsonBody != null) {
            builder.header("Content-Type", "application/json")
            HttpRequest.BodyPublishers.ofString(jsonBody)
        } else {
            HttpRequest.BodyPublishers.noBody()
        }
        builder.method(method, publisher)
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    private class SharePack(val zip: ByteArray, val files: Int, val skipped: Int)
}
