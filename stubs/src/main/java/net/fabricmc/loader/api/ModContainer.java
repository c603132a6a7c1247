// Stand-in for Fabric Loader's ModContainer: a mod's root paths, and the paths inside them.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public interface ModContainer {
    List<Path> getRootPaths();

    default Optional<Path> findPath(String file) {
        for (Path root : getRootPaths()) {
            Path path = root.resolve(file);
            if (Files.exists(path))
                return Optional.of(path);
        }
        return Optional.empty();
    }
}
