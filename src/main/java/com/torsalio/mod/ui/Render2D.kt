/*
 * Small drawing helpers over the GUI graphics: rect takes a Color, and the other helpers take
 * packed ARGB ints.
 */
package com.torsalio.mod.ui

import java.awt.Color
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor

object Render2D {
    fun rect(graphics: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, color: Color) =
        graphics.fill(x, y, x + w, y + h, ColorPalette.argb(color))

    /** A one pixel frame just inside the box. */
    fun outline(graphics: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, argb: Int) {
        // Draws the top and bottom rows, then the left and right columns; with w = 10, the right
        // column fills x + 9 to x + 10.
        graphics.fill(x, y, x + w, y + 1, argb)
        graphics.fill(x, y + h - 1, x + w, y + h, argb)
        graphics.fill(x, y, x + 1, y + h, argb)
        graphics.fill(x + w - 1, y, x + w, y + h, argb)
    }

    fun text(graphics: GuiGraphicsExtractor, text: String, x: Int, y: Int, argb: Int, shadow: Boolean, scale: Float) {
        // The matrix is pushed, moved to (x, y) and scaled, so the text grows from its top-left
        // corner; popping the matrix restores it for later draws.
        val pose = graphics.pose()
        pose.pushMatrix()
        pose.translate(x.toFloat(), y.toFloat())
        pose.scale(scale)
        graphics.text(Minecraft.getInstance().font, text, 0, 0, argb, shadow)
        pose.popMatrix()
    }

    fun width(text: String): Int = Minecraft.getInstance().font.width(text)
}
