// Stand-in for Fabric Loader's FabricLoaderImpl: finds each mod by the fabric.mod.json files on the classpath.
package net.fabricmc.loader.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * getModContainer finds only ids from fabric.mod.json files on the classpath. Fabric Loader also
 * provides built-in mods such as minecraft, java and fabricloader.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private Map<String, ModContainer> mods;
    private final Map<String, JsonObject> metadata = new LinkedHashMap<>();

    private FabricLoaderImpl() {
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public synchronized Map<String, JsonObject> modMetadata() {
        mods();
        return Collections.unmodifiableMap(this.metadata);
    }

    private synchronized Map<String, ModContainer> mods() {
        if (this.mods != null)
            return this.mods;
        Map<String, ModContainer> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> urls = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                JsonObject json;
                try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                String id = json.get("id").getAsString();
                List<Path> roots = List.of(rootOf(url.toURI()));
                // A duplicate id quietly replaces the earlier one here, whereas Fabric Loader
                // refuses to start.
                found.put(id, () -> roots);
                this.metadata.put(id, json);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read fabric.mod.json from the classpath", e);
        }
        this.mods = found;
        return found;
    }

    private static Path rootOf(URI uri) throws java.io.IOException {
        if ("jar".equals(uri.getScheme())) {
            try {
                return FileSystems.getFileSystem(uri).getPath("/");
            } catch (FileSystemNotFoundException e) {
                return FileSystems.newFileSystem(uri, Map.of()).getPath("/");
            }
        }
        return Path.of(uri).getParent();
    }
}
