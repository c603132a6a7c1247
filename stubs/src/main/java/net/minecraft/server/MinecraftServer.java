/*
 * Minecraft's server reads a save and reloads its data asynchronously, but this one has no save
 * behind it and builds every world from the data pack alone, on the calling thread.
 */
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1863;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2794;
import net.minecraft.class_2960;
import net.minecraft.class_2975;
import net.minecraft.class_3031;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_6796;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

// Stand-in for Minecraft's MinecraftServer: loads the data pack (reload listeners, tags, recipes, biomes, features, dimensions), holds the worlds and players, and ticks.
public class MinecraftServer {
    private static MinecraftServer current;
    private final long seed;
    private final class_3300 resourceManager = class_3300.of(class_3264.field_14190);
    private final class_1863 recipeManager = new class_1863();
    private final class_3324 playerManager = new class_3324(this);
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final Map<class_2960, class_6880<class_1959>> biomes = new HashMap<>();
    private final Map<class_2960, class_6796> placedFeatures = new HashMap<>();

    public MinecraftServer(long seed) {
        current = this;
        this.seed = seed;
        reloadResources();
        // Minecraft takes the overworld from the dimension data like the other worlds, but here it
        // is always made with fixed -64 and 384 height values and no generator, before any
        // dimension file is read.
        this.worlds.put(class_1937.field_25179, new class_3218(this, class_1937.field_25179, -64, 384, null, seed));
        loadDimensions();
    }

    /** The server started last (what the codecs of the data pack resolve biomes against). */
    public static MinecraftServer current() {
        return current;
    }

    /** A data reload: the mods' reload listeners, then the tags, recipes, biomes and features of the data pack. */
    public void reloadResources() {
        ResourceManagerHelper.get(class_3264.field_14190).reload(this.resourceManager);
        loadTags("tags/blocks", class_7923.field_41175, class_7924.field_41254);
        loadTags("tags/items", class_7923.field_41178, class_7924.field_41197);
        this.biomes.clear();
        // Only temperature is read from a biome file, while Minecraft's biome codec also decodes
        // precipitation, downfall, effects, spawn and generation settings.
        readJson("worldgen/biome").forEach((id, json) -> this.biomes.put(id, class_6880.of(class_5321.method_29179(class_7924.field_41236, id),
                new class_1959(json.get("temperature").getAsFloat()))));
        loadBiomeTags();
        this.recipeManager.load(readJson("recipes"));
        Map<class_2960, JsonObject> configured = readJson("worldgen/configured_feature");
        this.placedFeatures.clear();
        readJson("worldgen/placed_feature").forEach((id, json) -> {
            class_2960 configuredId = new class_2960(json.get("feature").getAsString());
            JsonObject configuredJson = configured.get(configuredId);
            if (configuredJson == null)
                throw new IllegalStateException("Placed feature " + id + " names an unknown configured feature " + configuredId);
            class_3031<?> feature = class_7923.field_41144.method_10223(new class_2960(configuredJson.get("type").getAsString()));
            if (feature == null)
                throw new IllegalStateException("Configured feature " + configuredId + " names an unregistered feature type " + configuredJson.get("type"));
            JsonArray placement = json.has("placement") ? json.getAsJsonArray("placement") : new JsonArray();
            if (!placement.isEmpty())
                throw new IllegalStateException("The stand-in places features at the chunk origin only; placed feature " + id + " has placement modifiers");
            this.placedFeatures.put(id, new class_6796(class_6880.of(null, class_2975.of(feature, configuredJson.get("config"))), List.of()));
        });
    }

    private <T> void loadTags(String path, class_2378<T> registry, class_5321<? extends class_2378<T>> registryKey) {
        readJson(path).forEach((id, json) -> {
            class_6862<T> tag = class_6862.method_40092(registryKey, new class_2960(id.method_12836(), id.method_12832()));
            // Each entry must be a plain id string, since Gson's getAsString throws on the object
            // form Minecraft accepts; ids the registry lacks are skipped one by one, whereas
            // Minecraft drops the whole tag when a required reference is missing.
            for (JsonElement value : json.getAsJsonArray("values")) {
                class_2960 valueId = new class_2960(value.getAsString());
                if (registry.method_10250(valueId))
                    tag.add(registry.method_10223(valueId));
            }
        });
    }

    private void loadBiomeTags() {
        readJson("tags/worldgen/biome").forEach((id, json) -> {
            class_6862<class_1959> tag = class_6862.method_40092(class_7924.field_41236, id);
            for (JsonElement value : json.getAsJsonArray("values")) {
                class_6880<class_1959> biome = this.biomes.get(new class_2960(value.getAsString()));
                if (biome != null)
                    tag.add(biome.comp_349());
            }
        });
    }

    /** Every JSON file under data/<namespace>/<path>/, by id without the folder and extension. */
    private Map<class_2960, JsonObject> readJson(String path) {
        Map<class_2960, JsonObject> result = new LinkedHashMap<>();
        for (Map.Entry<class_2960, class_3298> entry : this.resourceManager.method_14488(path, id -> id.method_12832().endsWith(".json")).entrySet()) {
            String file = entry.getKey().method_12832();
            class_2960 id = new class_2960(entry.getKey().method_12836(), file.substring(path.length() + 1, file.length() - ".json".length()));
            try (Reader reader = entry.getValue().method_43039()) {
                result.put(id, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Could not read " + entry.getKey(), e);
            }
        }
        return result;
    }

    /** One world per data/<namespace>/dimension/<id>.json, its generator decoded by the codec registered for its type. */
    private void loadDimensions() {
        Map<class_2960, JsonObject> dimensionTypes = readJson("dimension_type");
        readJson("dimension").forEach((id, json) -> {
            JsonObject dimensionType = dimensionTypes.get(new class_2960(json.get("type").getAsString()));
            if (dimensionType == null)
                throw new IllegalStateException("Dimension " + id + " names an unknown dimension type " + json.get("type"));
            JsonObject generatorJson = json.getAsJsonObject("generator");
            Codec<? extends class_2794> codec = class_7923.field_41157.method_10223(new class_2960(generatorJson.get("type").getAsString()));
            if (codec == null)
                throw new IllegalStateException("Dimension " + id + " names an unregistered chunk generator " + generatorJson.get("type"));
            class_2794 generator = codec.parse(generatorJson);
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
            this.worlds.put(key, new class_3218(this, key, dimensionType.get("min_y").getAsInt(), dimensionType.get("height").getAsInt(), generator, this.seed));
        });
    }

    public class_6880<class_1959> getBiome(class_2960 id) {
        class_6880<class_1959> biome = this.biomes.get(id);
        if (biome == null)
            throw new IllegalStateException("Unknown biome " + id);
        return biome;
    }

    public class_6796 getPlacedFeature(class_2960 id) {
        class_6796 feature = this.placedFeatures.get(id);
        if (feature == null)
            throw new IllegalStateException("Unknown placed feature " + id);
        return feature;
    }

    // getResourceManager
    public class_3300 method_34864() {
        return this.resourceManager;
    }

    // getRecipeManager
    public class_1863 method_3772() {
        return this.recipeManager;
    }

    // getPlayerManager
    public class_3324 method_3760() {
        return this.playerManager;
    }

    // getWorlds
    public Iterable<class_3218> method_3738() {
        return this.worlds.values();
    }

    // getWorld
    public class_3218 method_3847(class_5321<class_1937> key) {
        return this.worlds.get(key);
    }

    // getOverworld
    public class_3218 method_30002() {
        return this.worlds.get(class_1937.field_25179);
    }

    /** Tasks run at once: the stand-in has one thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /** One server tick: every world (block entities, entities, time), then END_SERVER_TICK. */
    public void tick() {
        for (class_3218 world : new ArrayList<>(this.worlds.values()))
            world.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** A player joins: a server player in the world at the position, and the client connected as that player. */
    public class_3222 addPlayer(String name, class_3218 world, class_2338 pos) {
        class_3222 player = new class_3222(this, world, name);
        player.setPosition(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        world.method_8649(player);
        this.playerManager.add(player);
        net.minecraft.class_310.method_1551().connect(player);
        return player;
    }
}
