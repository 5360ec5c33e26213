/*
 * Base for parts of the mod. Each subclass declares its settings through the add helpers, which
 * append them to one ordered list. A Setting's value changes only through set, which saves the
 * whole config at once. Config fills values through read on start and writes them through json,
 * and each Setting subclass decides how its value is stored and parsed.
 */
package com.torsalio.mod.features

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.torsalio.mod.config.Config

/**
 * A part of the mod with its settings, in the order they are added; the settings screen lists
 * them and Config keeps them.
 */
abstract class Feature(
    val id: String,
    val description: String,
    val name: String = id,
    val search: String = name,
    defaultOn: Boolean = false
) {
    /**
     * This must be declared before enabled: property initializers run in order, so the list has to
     * exist when addSwitch adds to it, and enabled is always the first setting.
     */
    val settings = mutableListOf<Setting<*>>()
    val enabled = addSwitch("enabled", defaultOn, description, "Enabled")

    protected fun addChoice(key: String, default: String, options: List<String>, description: String, name: String) =
        add(Choice(key, description, name, default, options))

    protected fun addButton(key: String, description: String, text: String, name: String, action: () -> Unit) =
        add(Button(key, description, name, text, action))

    protected fun addSwitch(key: String, default: Boolean, description: String, name: String) =
        add(Switch(key, description, name, default))

    protected fun addText(
        key: String, default: String, description: String, name: String, maxLength: Int,
        secret: Boolean = false, link: String? = null
    ) = add(Text(key, description, name, default, maxLength, secret, link))

    protected fun addKey(key: String, default: Int, description: String, name: String) =
        add(Key(key, description, name, default))

    private fun <S : Setting<*>> add(setting: S): S {
        settings += setting
        return setting
    }

    abstract class Setting<T>(val key: String, val description: String, val name: String, default: T) {
        /**
         * Volatile, so a value set on one thread is seen by reads on any other thread.
         */
        @Volatile
        private var value: T = default

        fun get(): T = value

        /** Changes the value and saves it at once. */
        fun set(value: T) {
            this.value = value
            Config.save()
        }

        /** The value as it is saved, or null when it is not saved. */
        open fun json(): JsonElement? = JsonPrimitive(value.toString())

        /**
         * A stored value of the wrong type, such as a string for a Switch, makes parse throw;
         * runCatching then keeps the current value.
         */
        fun read(json: JsonElement) {
            runCatching { value = parse(json) }
        }

        protected abstract fun parse(json: JsonElement): T
    }

    class Switch(key: String, description: String, name: String, default: Boolean) :
        Setting<Boolean>(key, description, name, default) {
        override fun json() = JsonPrimitive(get())
        override fun parse(json: JsonElement) = json.asBoolean
    }

    class Choice(key: String, description: String, name: String, default: String, val options: List<String>) :
        Setting<String>(key, description, name, default) {
        /**
         * A stored string that is not among the options is kept as it is.
         */
        override fun parse(json: JsonElement): String = json.asString
    }

    class Text(
        key: String, description: String, name: String, default: String,
        val maxLength: Int, val secret: Boolean, val link: String?
    ) : Setting<String>(key, description, name, default) {
        /**
         * With maxLength 16, a stored 20-character string keeps only its first 16 characters.
         */
        override fun parse(json: JsonElement): String = json.asString.take(maxLength)
    }

    class Key(key: String, description: String, name: String, default: Int) :
        Setting<Int>(key, description, name, default) {
        override fun json() = JsonPrimitive(get())
        override fun parse(json: JsonElement) = json.asInt
    }

    /** A button: its value is the text it shows; pressing it runs its action. */
    class Button(key: String, description: String, name: String, text: String, private val action: () -> Unit) :
        Setting<String>(key, description, name, text) {
        /**
         * Null keeps buttons out of the file, and parse returns the current text, so read never
         * changes a button's label.
         */
        override fun json(): JsonElement? = null
        override fun parse(json: JsonElement) = get()
        fun press() = action()
    }
}
