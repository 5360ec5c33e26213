// The stand-in client: starts the mods' client entrypoints, then reads commands from standard
// input, one a line, so that a person can play the mod's part without the game. See README.md.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.lwjgl.glfw.GLFW;

public final class Main {
    private static List<String> drawn = List.of();
    private static int mouseX, mouseY;

    public static void main(String[] args) throws Exception {
        // Only a leading --gameDir is read here; Minecraft's Main parses its options in any order.
        start(Path.of(args.length > 1 && args[0].equals("--gameDir") ? args[1] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; Minecraft.getInstance().running && (line = in.readLine()) != null; ) command(line);
    }

    public static void start(Path gameDir) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.start(gameDir);
        Minecraft.getInstance().clientThread = Thread.currentThread();
        for (JsonObject meta : loader.classPathMods) {
            JsonObject entrypoints = meta.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                // An entry's adapter is ignored here; Fabric's loader hands the value to the named
                // language adapter.
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                Class<?> type = Class.forName(name);
                Object mod;
                try {
                    mod = type.getField("INSTANCE").get(null); // a Kotlin object
                } catch (NoSuchFieldException e) {
                    mod = type.getDeclaredConstructor().newInstance();
                }
                ((ClientModInitializer) mod).onInitializeClient();
            }
        }
        System.out.println("Started with " + loader.getAllMods().size() + " mods in " + loader.getGameDir());
    }

    public static void command(String line) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        String[] words = line.trim().split("\\s+");
        List<String> flags = List.of(words).subList(1, words.length);
        switch (words[0]) {
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0 && mc.running; i--) tick(mc);
            }
            case "join" -> mc.player = new Object();
            case "leave" -> mc.player = null;
            case "key" -> {
                int key = words[1].matches("\\d+") ? Integer.parseInt(words[1])
                        : GLFW.class.getField("GLFW_KEY_" + words[1].toUpperCase()).getInt(null);
                if (screen != null) {
                    screen.keyPressed(new KeyEvent(key, 0, 0));
                } else {
                    KeyMapping.press(key);
                    InputConstants.DOWN.add(key);
                }
            }
            case "type" -> line.trim().substring(4).trim().codePoints().forEach(c -> {
                if (mc.screen != null) mc.screen.charTyped(new CharacterEvent(c, 0));
            });
            case "click" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                int button = flags.contains("right") ? 1 : 0;
                if (screen != null) screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, button, flags.contains("shift") ? 1 : 0), false);
            }
            case "scroll" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
            }
            case "screen" -> {
                System.out.println("[SCREEN] " + (screen == null ? "none" : screen.getTitle().getString()));
                drawn.forEach(text -> System.out.println("  " + text));
            }
            case "quit" -> mc.stop();
            case "" -> { }
            default -> System.out.println("Unknown command: " + words[0]);
        }
    }

    /** One tick, at the game's pace of 20 a second. */
    private static void tick(Minecraft mc) throws InterruptedException {
        Thread.sleep(50);
        mc.runTasks();
        ClientTickEvents.END_CLIENT_TICK.listeners.forEach(listener -> listener.onEndTick(mc));
        KeyMapping.releaseAll();
        InputConstants.DOWN.clear();
        if (mc.screen == null) {
            drawn = List.of();
            return;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        mc.screen.extractBackground(graphics, mouseX, mouseY, 0f);
        mc.screen.extractRenderState(graphics, mouseX, mouseY, 0f);
        drawn = graphics.texts;
    }
}
