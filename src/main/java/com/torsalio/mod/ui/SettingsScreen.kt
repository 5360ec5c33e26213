/*
 * Draws a scrollable list of feature headings and setting rows, and turns input into setting
 * changes. Each frame records the mouse position, draws only the rows that fit inside the list box
 * and highlights the row under the pointer. rowAt maps a point back to a row and is shared by
 * drawing, clicks and the wheel. A left click on a text row sets editing; charTyped and keyPressed
 * then change that setting until Enter, Escape or another click.
 */
package com.torsalio.mod.ui

import com.mojang.blaze3d.platform.InputConstants
import com.torsalio.mod.features.Feature
import com.torsalio.mod.features.ModuleKeys
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import net.minecraft.util.Util
import org.lwjgl.glfw.GLFW

/**
 * Lists each feature by name and each of its settings as a row. A click changes the row's
 * setting, which saves it at once; the wheel scrolls the list, or the options of a choice.
 */
class SettingsScreen(features: List<Feature>) : Screen(Component.literal("MeowAddons.Settings")) {
    /** A feature is a heading, a setting a row under it. */
    private val rows: List<Any> = features.flatMap { listOf(it) + it.settings }
    /**
     * Scroll offset in pixels. It is always a whole number of rows between 0 and maxScroll, so
     * rows line up with the box edges.
     */
    private var scroll = 0
    private var editing: Feature.Text? = null
    private var mouseX = 0
    private var mouseY = 0

    private val rowH = 16
    private val listX = 20
    private val listY = 26
    private val listW: Int get() = width - 40
    /**
     * Rounded down to whole rows: a screen 240 pixels high gives (240 - 56) / 16 * 16 = 176, which
     * is eleven rows.
     */
    private val listH: Int get() = (height - 56) / rowH * rowH
    /**
     * 20 rows need 320 pixels, so with a 176-pixel box the list scrolls at most 144.
     */
    private val maxScroll: Int get() = maxOf(0, rows.size * rowH - listH)

    override fun isPauseScreen() = false
    override fun extractBackground(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, a: Float) {}

    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, a: Float) {
        super.extractRenderState(graphics, mouseX, mouseY, a)
        this.mouseX = mouseX
        this.mouseY = mouseY

        Render2D.rect(graphics, 0, 0, width, height, ColorPalette.BACKGROUND)
        Render2D.text(graphics, "MeowAddons", listX, 8, ColorPalette.argb(ColorPalette.TEXT), false, 1.3f)
        Render2D.rect(graphics, listX, listY, listW, listH, ColorPalette.PRIMARY)
        Render2D.outline(graphics, listX - 1, listY - 1, listW + 2, listH + 2, ColorPalette.argb(ColorPalette.OUTLINE))

        rows.forEachIndexed { i, row ->
            val y = listY + i * rowH - scroll
            // A row is drawn only if it fits whole inside the box; because scroll and listH are
            // whole rows, no row is ever cut.
            if (y < listY || y + rowH > listY + listH) return@forEachIndexed
            if (row is Feature) {
                Render2D.text(graphics, row.name, listX + 4, y + 4, ColorPalette.argb(ColorPalette.ACCENT), false, 1f)
                return@forEachIndexed
            }
            val setting = row as Feature.Setting<*>
            if (rowAt(mouseX, mouseY) === row) Render2D.rect(graphics, listX, y, listW, rowH, ColorPalette.TERTIARY)
            Render2D.text(graphics, setting.name, listX + 12, y + 4, ColorPalette.argb(ColorPalette.TEXT), false, 1f)
            val value = valueOf(setting)
            // Values are right-aligned 6 pixels inside the box edge, and the row being edited is
            // drawn in the accent colour.
            Render2D.text(
                graphics, value, listX + listW - 6 - Render2D.width(value), y + 4,
                ColorPalette.argb(if (setting === editing) ColorPalette.ACCENT else ColorPalette.LIGHT_TEXT), false, 1f
            )
        }

        (rowAt(mouseX, mouseY) as? Feature.Setting<*>)?.let {
            Render2D.text(
                graphics, it.description, listX, listY + listH + 8,
                ColorPalette.argb(ColorPalette.LIGHT_TEXT), false, 0.75f
            )
        }
    }

    /**
     * Secret text shows one star per character, and the text row being edited gets a trailing
     * underscore as its cursor.
     */
    private fun valueOf(setting: Feature.Setting<*>): String = when (setting) {
        is Feature.Switch -> if (setting.get()) "On" else "Off"
        is Feature.Text -> (if (setting.secret) "*".repeat(setting.get().length) else setting.get()) +
            if (setting === editing) "_" else ""
        is Feature.Key -> ModuleKeys.keyName(setting.get())
        is Feature.Button -> "[${setting.get()}]"
        else -> setting.get().toString()
    }

    /** The row under the point, if it is shown. */
    private fun rowAt(mx: Int, my: Int): Any? {
        // A point outside the box gives no row, even where the list continues underneath; below
        // the last row, getOrNull gives null. With my = 50 and scroll = 32, the index is (50 - 26
        // + 32) / 16 = 3.
        if (mx !in listX until listX + listW || my !in listY until listY + listH) return null
        return rows.getOrNull((my - listY + scroll) / rowH)
    }

    override fun mouseClicked(event: MouseButtonEvent, doubled: Boolean): Boolean {
        if (event.button() != InputConstants.MOUSE_BUTTON_LEFT) return super.mouseClicked(event, doubled)
        // Any left click ends editing first; clicking the same text row starts editing again.
        editing = null
        when (val row = rowAt(event.x().toInt(), event.y().toInt())) {
            is Feature.Switch -> row.set(!row.get())
            is Feature.Choice -> cycle(row, 1)
            is Feature.Text -> if (event.hasShiftDown() && row.link != null) Util.getPlatform().openUri(row.link) else editing = row
            is Feature.Button -> row.press()
            is Feature.Key -> minecraft.setScreenAndShow(GlassKeyScreen(this))
            else -> return super.mouseClicked(event, doubled)
        }
        // Handled clicks are consumed; headings and empty space have already gone to super.
        return true
    }

    private fun cycle(choice: Feature.Choice, step: Int) {
        if (choice.options.isEmpty()) return
        // indexOf gives -1 for a value not in the list, so a step of 1 lands on the first option.
        // mod keeps the index non-negative: index 0, step -1 and three options give 2.
        choice.set(choice.options[(choice.options.indexOf(choice.get()) + step).mod(choice.options.size)])
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean {
        val row = rowAt(mouseX.toInt(), mouseY.toInt())
        // Over a choice, the wheel moving down picks the next option and moving up the previous
        // one. Elsewhere one notch moves one row and the result is clamped; a value of -10 adds
        // 160.
        if (row is Feature.Choice) cycle(row, if (vertical < 0) 1 else -1)
        else scroll = (scroll - vertical.toInt() * rowH).coerceIn(0, maxScroll)
        return true
    }

    override fun charTyped(event: CharacterEvent): Boolean {
        val text = editing ?: return false
        // Typing stops at maxLength UTF-16 chars, and toChars turns a character outside the basic
        // plane into two chars. Each typed character saves the config.
        if (text.get().length < text.maxLength) text.set(text.get() + String(Character.toChars(event.codepoint())))
        return true
    }

    override fun keyPressed(event: KeyEvent): Boolean {
        // While editing, every key is consumed, so Escape ends the edit instead of closing the
        // screen.
        val text = editing ?: return super.keyPressed(event)
        when (event.key()) {
            GLFW.GLFW_KEY_BACKSPACE -> text.set(text.get().dropLast(1))
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ESCAPE -> editing = null
        }
        return true
    }
}
