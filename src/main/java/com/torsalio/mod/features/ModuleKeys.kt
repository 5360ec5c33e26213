/*
 * Turns GLFW key codes into labels for the settings screen and chat. Code 0 means unbound,
 * function keys and keypad digits are worked out from their ranges, and printable codes show as
 * their character. Everything else comes from a fixed table or falls back to "Key <code>".
 */
package com.torsalio.mod.features

import org.lwjgl.glfw.GLFW

object ModuleKeys {
    /**
     * Labels for keys that are neither printable nor in the F or keypad-digit ranges.
     */
    private val NAMES = mapOf(
        GLFW.GLFW_KEY_SPACE to "Space", GLFW.GLFW_KEY_ESCAPE to "Escape", GLFW.GLFW_KEY_ENTER to "Enter",
        GLFW.GLFW_KEY_TAB to "Tab", GLFW.GLFW_KEY_BACKSPACE to "Backspace", GLFW.GLFW_KEY_INSERT to "Insert",
        GLFW.GLFW_KEY_DELETE to "Delete", GLFW.GLFW_KEY_RIGHT to "Right", GLFW.GLFW_KEY_LEFT to "Left",
        GLFW.GLFW_KEY_DOWN to "Down", GLFW.GLFW_KEY_UP to "Up", GLFW.GLFW_KEY_PAGE_UP to "Page Up",
        GLFW.GLFW_KEY_PAGE_DOWN to "Page Down", GLFW.GLFW_KEY_HOME to "Home", GLFW.GLFW_KEY_END to "End",
        GLFW.GLFW_KEY_CAPS_LOCK to "Caps Lock", GLFW.GLFW_KEY_SCROLL_LOCK to "Scroll Lock",
        GLFW.GLFW_KEY_NUM_LOCK to "Num Lock", GLFW.GLFW_KEY_PRINT_SCREEN to "Print Screen",
        GLFW.GLFW_KEY_PAUSE to "Pause", GLFW.GLFW_KEY_KP_DECIMAL to "Numpad .", GLFW.GLFW_KEY_KP_DIVIDE to "Numpad /",
        GLFW.GLFW_KEY_KP_MULTIPLY to "Numpad *", GLFW.GLFW_KEY_KP_SUBTRACT to "Numpad -",
        GLFW.GLFW_KEY_KP_ADD to "Numpad +", GLFW.GLFW_KEY_KP_ENTER to "Numpad Enter",
        GLFW.GLFW_KEY_KP_EQUAL to "Numpad =", GLFW.GLFW_KEY_LEFT_SHIFT to "Left Shift",
        GLFW.GLFW_KEY_LEFT_CONTROL to "Left Ctrl", GLFW.GLFW_KEY_LEFT_ALT to "Left Alt",
        GLFW.GLFW_KEY_LEFT_SUPER to "Left Super", GLFW.GLFW_KEY_RIGHT_SHIFT to "Right Shift",
        GLFW.GLFW_KEY_RIGHT_CONTROL to "Right Ctrl", GLFW.GLFW_KEY_RIGHT_ALT to "Right Alt",
        GLFW.GLFW_KEY_RIGHT_SUPER to "Right Super", GLFW.GLFW_KEY_MENU to "Menu"
    )

    /** A readable name for a GLFW key code; "None" for 0. */
    fun keyName(key: Int): String = when (key) {
        // Cases are tried in order. F1 to F25 give "F" plus their offset plus one, keypad 0 to 9
        // give "Numpad" and the digit, and codes 33 to 96 give their ASCII character (65 gives
        // "A"). Space, code 32, is below that range and comes from the table.
        0 -> "None"
        in GLFW.GLFW_KEY_F1..GLFW.GLFW_KEY_F25 -> "F${key - GLFW.GLFW_KEY_F1 + 1}"
        in GLFW.GLFW_KEY_KP_0..GLFW.GLFW_KEY_KP_9 -> "Numpad ${key - GLFW.GLFW_KEY_KP_0}"
        // Letters, digits and punctuation: GLFW uses their ASCII codes.
        in 33..96 -> key.toChar().toString()
        else -> NAMES[key] ?: "Key $key"
    }
}
