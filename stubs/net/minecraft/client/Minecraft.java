// Stand-in for Minecraft's client object: the open screen, the player, chat, the font and the
// client thread's task queue. The stand-in client in net.minecraft.client.main.Main drives it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    public static final int WIDTH = 427, HEIGHT = 240;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public Screen screen;
    public Object player;
    public volatile boolean running = true;
    public Thread clientThread = Thread.currentThread();
    private final Window window = new Window();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Always inits at 427 x 240 and skips the old screen's removed(), unlike Minecraft, which uses
     * the scaled window size.
     */
    public void setScreenAndShow(Screen next) {
        screen = next;
        if (next != null) next.init(this, WIDTH, HEIGHT);
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void stop() {
        running = false;
    }

    public Window getWindow() {
        return window;
    }
}
