package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;

// Stand-in for Minecraft's ResourceManager: serves data/ or assets/ from every mod root on the classpath.
public interface class_3300 extends class_5912 {
    // findResources
    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);

    /** The manager of one resource type over the mods' roots. */
    static class_3300 of(class_3264 type) {
        // When several mod roots hold the same id, the first root streamed keeps it here:
        // method_14486 returns that root's file and method_14488 keeps it through putIfAbsent. The
        // game instead lets a higher-priority pack override lower ones.
        return new class_3300() {
            private Stream<Path> roots() {
                return FabricLoader.getInstance().modMetadata().keySet().stream()
                        .map(id -> FabricLoader.getInstance().getModContainer(id).flatMap(mod -> mod.findPath(type.method_14413())))
                        .flatMap(Optional::stream).distinct();
            }

            @Override
            public Optional<class_3298> method_14486(class_2960 id) {
                return roots().map(root -> root.resolve(id.method_12836()).resolve(id.method_12832()))
                        .filter(Files::isRegularFile).findFirst().map(class_3298::new);
            }

            @Override
            public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
                Map<class_2960, class_3298> found = new TreeMap<>();
                roots().forEach(root -> {
                    try (Stream<Path> namespaces = Files.list(root)) {
                        for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                            Path start = namespace.resolve(startingPath);
                            if (!Files.isDirectory(start))
                                continue;
                            try (Stream<Path> files = Files.walk(start)) {
                                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                                    String relative = namespace.relativize(file).toString().replace('\\', '/');
                                    class_2960 id = new class_2960(namespace.getFileName().toString().replace("/", ""), relative);
                                    if (allowedPathPredicate.test(id))
                                        found.putIfAbsent(id, new class_3298(file));
                                }
                            }
                        }
                    } catch (IOException e) {
                        throw new IllegalStateException("Could not list resources under " + root, e);
                    }
                });
                return found;
            }
        };
    }
}
