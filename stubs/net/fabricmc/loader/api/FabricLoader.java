// Stand-in for the Fabric loader: the game and config dirs, and the mods it finds at start - the
// built-ins, each fabric.mod.json on the class path and each jar in <game dir>/mods.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    public final List<JsonObject> classPathMods = new ArrayList<>();
    private final List<ModContainer> mods = new ArrayList<>();
    private Path gameDir = Path.of("").toAbsolutePath();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /**
     * The live list; Fabric's loader returns an unmodifiable view.
     */
    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    /**
     * Only top-level jars are read here; Fabric's loader also loads jars nested inside mods.
     */
    public void start(Path dir) throws IOException {
        gameDir = dir.toAbsolutePath().normalize();
        Files.createDirectories(getConfigDir());
        for (String id : List.of("minecraft", "java", "fabricloader")) mods.add(new ModContainer(id));
        for (URL url : java.util.Collections.list(getClass().getClassLoader().getResources("fabric.mod.json"))) {
            try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject meta = JsonParser.parseReader(in).getAsJsonObject();
                classPathMods.add(meta);
                mods.add(new ModContainer(meta.get("id").getAsString()));
            }
        }
        Path modsDir = gameDir.resolve("mods");
        if (!Files.isDirectory(modsDir)) return;
        try (Stream<Path> jars = Files.list(modsDir)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    var entry = file.getEntry("fabric.mod.json");
                    if (entry == null) continue;
                    var meta = JsonParser.parseReader(new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8));
                    mods.add(new ModContainer(meta.getAsJsonObject().get("id").getAsString()));
                } catch (Exception e) {
                    System.err.println("Skipping " + jar.getFileName() + ": " + e);
                }
            }
        }
    }
}
