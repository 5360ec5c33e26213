// Stand-in for Minecraft's font: every character is 6 pixels wide, as most of the real font's are.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
