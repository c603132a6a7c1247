package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;

// Stand-in for Minecraft's Language: the en_us.json of every namespace the mods ship.
public abstract class class_2477 {
    private static class_2477 instance;

    // getInstance
    public static synchronized class_2477 method_10517() {
        if (instance == null)
            instance = load();
        return instance;
    }

    /** The translation of a key, or null. */
    public abstract String get(String key);

    // hasTranslation
    public boolean method_4678(String key) {
        return get(key) != null;
    }

    /**
     * Merges the en_us.json files of every loaded mod; Minecraft's default Language holds only the
     * vanilla English strings.
     */
    private static class_2477 load() {
        Map<String, String> translations = new HashMap<>();
        for (String modId : FabricLoader.getInstance().modMetadata().keySet()) {
            Path assets = FabricLoader.getInstance().getModContainer(modId).flatMap(mod -> mod.findPath("assets")).orElse(null);
            if (assets == null)
                continue;
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : namespaces.toList()) {
                    Path file = namespace.resolve("lang/en_us.json");
                    if (!Files.exists(file))
                        continue;
                    try (Reader reader = Files.newBufferedReader(file)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet())
                            translations.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the language files", e);
            }
        }
        return new class_2477() {
            @Override
            public String get(String key) {
                // A missing key gives null here; Minecraft's Language returns the key itself.
                return translations.get(key);
            }
        };
    }
}
