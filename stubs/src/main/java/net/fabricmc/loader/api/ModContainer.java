// Stand-in for Fabric Loader's ModContainer: a mod found by its fabric.mod.json, with paths inside its root.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class ModContainer {
    private final String id;
    private final Path root;

    public ModContainer(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    public String getId() {
        return this.id;
    }

    public Optional<Path> findPath(String file) {
        Path path = this.root.resolve(file);
        return Files.exists(path) ? Optional.of(path) : Optional.empty();
    }
}
