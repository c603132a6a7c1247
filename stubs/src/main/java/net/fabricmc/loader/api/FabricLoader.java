// Stand-in for Fabric Loader's FabricLoader.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);

    boolean isDevelopmentEnvironment();

    /** The fabric.mod.json of each mod found, by mod id (the launcher reads its entrypoints). */
    Map<String, JsonObject> modMetadata();
}
