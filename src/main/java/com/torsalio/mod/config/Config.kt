/*
 * Keeps all feature settings in one JSON object. load fills each setting from its `<id>$<key>`
 * entry; save re-reads the file and overwrites only the entries of known features. load must run
 * before save or secretNames, since both use the feature list it stores.
 */
package com.torsalio.mod.config

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torsalio.mod.features.Feature
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader

/**
 * Every feature's settings in config/meowaddons.json, one flat object keyed
 * `<feature id>$<setting key>`. A change is saved at once; nothing is saved on exit, so a file
 * that Fetch or Apply wrote survives a restart.
 */
object Config {
    private var features: List<Feature> = emptyList()

    private val file: Path get() = FabricLoader.getInstance().configDir.resolve("meowaddons.json")

    /** Keys of the secret text settings, never published. */
    val secretNames: List<String>
        get() = features.flatMap { f ->
            f.settings.filter { it is Feature.Text && it.secret }.map { "${f.id}\$${it.key}" }
        }

    fun load(all: List<Feature>) {
        features = all
        val root = read()
        // A key missing from the file, or a value that read refuses, leaves that setting at its
        // default.
        all.forEach { f -> f.settings.forEach { s -> root.get("${f.id}\$${s.key}")?.let { s.read(it) } } }
    }

    /** Writes every setting; keys of other features in the file stay. */
    fun save() {
        val root = read()
        features.forEach { f -> f.settings.forEach { s -> s.json()?.let { root.add("${f.id}\$${s.key}", it) } } }
        Files.createDirectories(file.parent)
        Files.writeString(file, GsonBuilder().setPrettyPrinting().create().toJson(root))
    }

    /**
     * A missing, unreadable or non-object file gives an empty object, so load keeps the defaults
     * and save starts a fresh file.
     */
    private fun read(): JsonObject = try {
        JsonParser.parseString(Files.readString(file)).asJsonObject
    } catch (_: Exception) {
        JsonObject()
    }
}
