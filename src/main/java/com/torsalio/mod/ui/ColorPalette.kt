/*
 * Shared colours of the settings screen. argb keeps the alpha in the top byte, so BACKGROUND
 * (alpha 120) stays see-through and colours given without alpha are opaque.
 */
package com.torsalio.mod.ui

import java.awt.Color

object ColorPalette {
    val BACKGROUND = Color(0, 0, 0, 120)
    val PRIMARY = Color(24, 24, 32, 235)
    val TERTIARY = Color(40, 40, 54)
    val ACCENT = Color(198, 120, 255)
    val OUTLINE = Color(70, 70, 92)
    val OUTLINE2 = Color(92, 92, 120)
    val TEXT = Color(236, 236, 246)
    val LIGHT_TEXT = Color(160, 160, 178)

    fun argb(color: Color): Int = color.rgb
}
