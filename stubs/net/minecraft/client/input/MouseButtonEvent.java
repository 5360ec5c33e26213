// Stand-in for Minecraft's mouse click event; modifiers bit 1 is Shift, as in GLFW.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}
