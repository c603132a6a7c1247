package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

// Stand-in for Minecraft's Resource: one file of a mod's resources.
public class class_3298 {
    private final Path path;

    public class_3298(Path path) {
        this.path = path;
    }

    // getInputStream
    public InputStream method_14482() throws IOException {
        return Files.newInputStream(this.path);
    }

    // getReader
    public BufferedReader method_43039() throws IOException {
        return Files.newBufferedReader(this.path, StandardCharsets.UTF_8);
    }
}
