// The stand-in's launcher: does the loader's part (fabric.mod.json, entrypoints), then starts the stand-in server with one player, ticks it and prints what was registered.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.registry.EmiRegistryImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2966;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class StandInLauncher {
    private static boolean launched;

    private StandInLauncher() {
    }

    /** Fills the vanilla registries, then runs every mod's main and client entrypoints, once. */
    public static synchronized void launch() {
        if (launched)
            return;
        launched = true;
        class_2966.method_12851();
        Map<String, JsonObject> mods = FabricLoader.getInstance().modMetadata();
        if (mods.isEmpty())
            throw new IllegalStateException("No fabric.mod.json on the classpath: there is no mod to start");
        mods.values().forEach(mod -> entrypoints(mod, "main", ModInitializer.class, ModInitializer::onInitialize));
        // Client entrypoints always run here, right after main, in the same process, whereas
        // Fabric Loader runs them only on a client.
        mods.values().forEach(mod -> entrypoints(mod, "client", ClientModInitializer.class, ClientModInitializer::onInitializeClient));
    }

    /** EMI's reload once a world is loaded: every emi entrypoint registers into the emptied registry. */
    public static EmiRegistryImpl registerEmi() {
        EmiRegistryImpl registry = new EmiRegistryImpl();
        FabricLoader.getInstance().modMetadata().values().forEach(mod -> entrypoints(mod, "emi", EmiPlugin.class, plugin -> plugin.register(registry)));
        return registry;
    }

    private static <T> void entrypoints(JsonObject mod, String name, Class<T> type, Consumer<T> run) {
        if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(name))
            return;
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray(name)) {
            // Only a plain class name is handled here, whereas Fabric Loader also honours the
            // adapter key and the Class::member form.
            String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            try {
                // The first failure stops the remaining entrypoints here, whereas Fabric Loader
                // runs every entrypoint and then reports the failures together.
                run.accept(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create the " + name + " entrypoint " + className + " of " + mod.get("id").getAsString(), e);
            }
        }
    }

    public static void main(String[] args) {
        try {
            launch();
            MinecraftServer server = new MinecraftServer(args.length > 0 ? Long.parseLong(args[0]) : 0L);
            class_3218 overworld = server.method_30002();
            server.addPlayer("Player", overworld, new class_2338(0, 64, 0));
            EmiRegistryImpl registry = registerEmi();
            for (int tick = 0; tick < 20; tick++) {
                server.tick();
                class_310.method_1551().tick();
            }
            for (String modId : FabricLoader.getInstance().modMetadata().keySet()) {
                System.out.println("Mod " + modId + " registered:");
                System.out.println("  blocks: " + count(class_7923.field_41175, modId));
                System.out.println("  items: " + count(class_7923.field_41178, modId));
                System.out.println("  fluids: " + count(class_7923.field_41173, modId));
                System.out.println("  block entity types: " + count(class_7923.field_41181, modId));
                System.out.println("  screen handlers: " + count(class_7923.field_41187, modId));
                System.out.println("  recipe serializers: " + count(class_7923.field_41189, modId));
                System.out.println("  machines (data/" + modId + "/machines): " + dataFolders(server, modId, "machines", "/machine.json"));
                System.out.println("  materials (data/" + modId + "/materials): " + dataFolders(server, modId, "materials", "/material.json"));
            }
            System.out.println("Worlds: " + names(server));
            System.out.println("EMI: " + registry.categories.size() + " categories, " + registry.recipes.size() + " recipes, " + registry.stacks.size() + " added stacks");
        } catch (RuntimeException | Error e) {
            Throwable cause = e;
            while (cause.getCause() != null)
                cause = cause.getCause();
            System.err.println("The mod did not start: " + cause);
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static long count(class_2378<?> registry, String namespace) {
        return registry.method_10235().stream().filter(id -> id.method_12836().equals(namespace)).count();
    }

    private static List<String> dataFolders(MinecraftServer server, String namespace, String folder, String marker) {
        List<String> names = new ArrayList<>();
        server.method_34864().method_14488(folder, id -> id.method_12836().equals(namespace) && id.method_12832().endsWith(marker))
                .keySet().forEach(id -> names.add(id.method_12832().substring(folder.length() + 1, id.method_12832().length() - marker.length())));
        return names;
    }

    private static List<String> names(MinecraftServer server) {
        List<String> names = new ArrayList<>();
        server.method_3738().forEach(world -> names.add(world.method_27983().method_29177().toString()));
        return names;
    }
}
