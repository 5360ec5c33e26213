// Stand-in for Minecraft's GUI drawing: it draws no pixels, it keeps each text with the position
// the pose stack puts it at, for the stand-in client's `screen` command.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        texts.add(Math.round(at.x) + "," + Math.round(at.y) + " " + text);
    }
}
