/*
 * Shows a centred panel that waits for one key press and binds it as the glass hotkey through
 * WorldScanner.bindGlassKey, then returns to the parent screen. Each frame, extractRenderState
 * draws the panel, the current binding and two buttons. It stores the button rectangles and the
 * mouse position so that button() can show hover and mouseClicked can hit-test the same areas.
 * Escape keeps the binding; Backspace, Delete or Clear bind 0; any other key binds that key.
 */
package com.torsalio.mod.ui

import com.torsalio.mod.api.ChatUtils
import com.torsalio.mod.features.ModuleKeys
import com.torsalio.mod.features.WorldScanner
import com.mojang.blaze3d.platform.InputConstants
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

/**
 * Waits for a single key press to bind the Crystal Hollows glass hotkey to.
 */
class GlassKeyScreen(private val parent: Screen?) : Screen(Component.literal("MeowAddons.GlassKey")) {
    /**
     * These stay null until the first frame is drawn, so a click before then falls through to
     * super.mouseClicked.
     */
    private var clearRect: Rect? = null
    private var cancelRect: Rect? = null
    /**
     * This is the mouse position cached from the last render, read by button() to pick the hover
     * colour.
     */
    private var mouseX = 0
    private var mouseY = 0

    private val panelH = 100
    /**
     * The width is capped at 340 but keeps a 30-pixel margin on each side of narrow windows; for
     * example, a width of 300 gives 240.
     */
    private val panelW: Int get() = min(width - 60, 340)
    private val panelX: Int get() = (width - panelW) / 2
    private val panelY: Int get() = (height - panelH) / 2

    override fun isPauseScreen() = false
    /**
     * The override is left empty so the default background is skipped, because extractRenderState
     * fills the whole screen itself.
     */
    override fun extractBackground(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, a: Float) {}

    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, a: Float) {
        super.extractRenderState(graphics, mouseX, mouseY, a)
        this.mouseX = mouseX
        this.mouseY = mouseY

        Render2D.rect(graphics, 0, 0, width, height, ColorPalette.BACKGROUND)
        Render2D.rect(graphics, panelX, panelY, panelW, panelH, ColorPalette.PRIMARY)
        Render2D.outline(graphics, panelX, panelY, panelW, panelH, ColorPalette.argb(ColorPalette.OUTLINE))

        Render2D.text(graphics, "Glass Key", panelX + 8, panelY + 8, ColorPalette.argb(ColorPalette.TEXT), false, 1.3f)
        Render2D.text(
            graphics, "Press a key to switch the Crystal Hollows glass on and off.",
            panelX + 8, panelY + 24, ColorPalette.argb(ColorPalette.LIGHT_TEXT), false, 0.85f
        )

        // show the current binding
        val box = Rect(panelX + 8, panelY + 40, panelW - 16, 20)
        Render2D.rect(graphics, box.x, box.y, box.w, box.h, ColorPalette.TERTIARY)
        Render2D.outline(graphics, box.x, box.y, box.w, box.h, ColorPalette.argb(ColorPalette.ACCENT))
        val bound = "Now: ${ModuleKeys.keyName(WorldScanner.glassKey())}"
        // The text is centred by subtracting its measured width from the box width and halving the
        // remainder.
        Render2D.text(
            graphics, bound, box.x + (box.w - Render2D.width(bound)) / 2, box.y + 6,
            ColorPalette.argb(ColorPalette.TEXT), false, 1f
        )

        Render2D.text(
            graphics, "Backspace clears it, Escape keeps it.", panelX + 8, panelY + 64,
            ColorPalette.argb(ColorPalette.LIGHT_TEXT), false, 0.85f
        )

        val clear = Rect(panelX + 8, panelY + panelH - 26, 64, 16)
        clearRect = clear
        button(graphics, clear, "Clear")

        // The Cancel button is right-aligned with an 8-pixel margin; with a panelW of 340 it
        // starts at panelX + 268.
        val cancel = Rect(panelX + panelW - 8 - 64, panelY + panelH - 26, 64, 16)
        cancelRect = cancel
        button(graphics, cancel, "Cancel")
    }

    private fun button(graphics: GuiGraphicsExtractor, box: Rect, label: String) {
        val hover = box.contains(mouseX, mouseY)
        val bg = if (hover) ColorPalette.OUTLINE2 else ColorPalette.TERTIARY
        Render2D.rect(graphics, box.x, box.y, box.w, box.h, bg)
        Render2D.outline(graphics, box.x, box.y, box.w, box.h, ColorPalette.argb(ColorPalette.OUTLINE))
        // The label is drawn at scale 0.9, so its measured width is scaled to match; a width of 30
        // becomes 27, which gives an offset of (64 - 27) / 2 = 18.
        val width = Render2D.width(label) * 0.9f
        Render2D.text(
            graphics, label, box.x + (box.w - width.roundToInt()) / 2, box.y + 4,
            ColorPalette.argb(ColorPalette.TEXT), false, 0.9f
        )
    }

    override fun mouseClicked(event: MouseButtonEvent, doubled: Boolean): Boolean {
        val mx = event.x().toInt()
        val my = event.y().toInt()
        // Only left clicks are hit-tested, and other buttons get the default handling.
        if (event.button() != InputConstants.MOUSE_BUTTON_LEFT) return super.mouseClicked(event, doubled)
        clearRect?.let { if (it.contains(mx, my)) { WorldScanner.bindGlassKey(0); onClose(); return true } }
        cancelRect?.let { if (it.contains(mx, my)) { onClose(); return true } }
        return super.mouseClicked(event, doubled)
    }

    override fun keyPressed(event: KeyEvent): Boolean {
        when (event.key()) {
            GLFW.GLFW_KEY_ESCAPE -> onClose()
            // Both Backspace and Delete bind 0, the same as the Clear button.
            GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> { WorldScanner.bindGlassKey(0); onClose() }
            else -> {
                // bindGlassKey can return a message, and only a non-null one is sent to chat.
                val note = WorldScanner.bindGlassKey(event.key())
                if (note != null) ChatUtils.sendMessage(note, true)
                onClose()
            }
        }
        // Every key is consumed, so none of them reaches the default Screen handling.
        return true
    }

    override fun onClose() {
        // Without a parent, the default Screen close behaviour applies.
        if (parent != null) Minecraft.getInstance().setScreenAndShow(parent) else super.onClose()
    }

    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        /**
         * The ranges are half-open, so the right and bottom edges are excluded; with x = 10 and w
         * = 64 the box covers 10 through 73.
         */
        fun contains(mx: Int, my: Int) = mx in x until x + w && my in y until y + h
    }
}
