// Stand-in for Minecraft's screen base class: size, font, input hooks and closing.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
    }

    /**
     * Returns false here; Minecraft's passes clicks on to child widgets.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    /**
     * Escape always closes here; Minecraft's also checks shouldCloseOnEsc() and moves focus with
     * Tab.
     */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 256) return false; // GLFW_KEY_ESCAPE
        onClose();
        return true;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
