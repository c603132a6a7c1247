/*
 * Loads multiblock patterns from .txt resources on each reload into a static map used by
 * MultiblockPattern lookups. Each file has a legend section of symbol = block lines plus one
 * anchor line, followed by a [pattern] header and layers of space-separated symbols, with blank or
 * comment lines ending a layer. parsePattern reads the text, buildPattern checks that the grid is
 * rectangular and that every symbol is used and declared, and locateAnchor finds the single anchor
 * cell. Any malformed file throws and aborts the reload before the shared map is touched.
 */
package com.elbelia.nltech.nltst.multiblock;

import com.elbelia.nltech.nltst.Nltst;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2248;
import net.minecraft.class_2382;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class MultiblockPatternRegistry implements SimpleSynchronousResourceReloadListener {
    private static final Logger LOGGER = Nltst.LOGGER;
    /**
     * Matches one non-space, non-'=' symbol, an equals sign and a whitespace-free block id, with
     * optional spaces around each; "C = a:b" yields group 1 "C" and group 2 "a:b".
     */
    private static final Pattern ENTRY_PATTERN = Pattern.compile("\\s*([^=\\s])\\s*=\\s*([^\\s]+)\\s*");
    /**
     * Shared static state, cleared and refilled only after every file has parsed.
     */
    private static final Map<class_2960, MultiblockPattern> PATTERNS = new LinkedHashMap<>();

    public static final MultiblockPatternRegistry INSTANCE = new MultiblockPatternRegistry();

    private MultiblockPatternRegistry() {
    }

    public static void register(class_3264 type) {
        ResourceManagerHelper.get(type).registerReloadListener(INSTANCE);
    }

    public static MultiblockPattern get(class_2960 id) {
        return PATTERNS.get(id);
    }

    public static List<MultiblockPattern> all() {
        return List.copyOf(PATTERNS.values());
    }

    /**
     * Returns at once once any pattern is loaded, so an empty reload result is retried on each
     * call.
     */
    public static void ensureLoaded(@Nullable class_3300 resourceManager) {
        if (resourceManager == null || !PATTERNS.isEmpty()) {
            return;
        }
        INSTANCE.method_14491(resourceManager);
    }

    @Override
    public class_2960 getFabricId() {
        return new class_2960("nltst", "multiblock_patterns");
    }

    @Override
    public void method_14491(class_3300 manager) {
        Map<class_2960, MultiblockPattern> loaded = new LinkedHashMap<>();

        // The map key keeps method_12836 and strips the folder prefix and the four-character .txt
        // suffix, so multiblocks/sub/tower.txt is stored under sub/tower, while parsePattern
        // builds its own pattern id from the last segment only.
        manager.method_14488("multiblocks", path -> path.method_12832().endsWith(".txt"))
                .forEach((id, resource) -> loaded.put(id.method_45134(path -> path.substring("multiblocks/".length(), path.length() - 4)), parsePattern(id, resource)));

        PATTERNS.clear();
        PATTERNS.putAll(loaded);
        LOGGER.info("Loaded {} multiblock patterns", loaded.size());
    }

    private MultiblockPattern parsePattern(class_2960 fullId, class_3298 resource) {
        class_2960 patternId = new class_2960(fullId.method_12836(), extractName(fullId));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8))) {
            Map<Character, class_2248> legend = new LinkedHashMap<>();
            List<List<String>> rawLayers = new ArrayList<>();
            List<String> currentLayer = new ArrayList<>();
            boolean readingPattern = false;
            Character anchorSymbol = null;

            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Blank or comment lines inside the pattern section end the current layer
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    // Outside the pattern section, or when no rows are pending, these lines are
                    // skipped, so repeated blank lines never create empty layers.
                    if (readingPattern && currentLayer.isEmpty()) {
                        continue;
                    }
                    if (!readingPattern || currentLayer.isEmpty()) {
                        continue;
                    }
                    rawLayers.add(currentLayer);
                    currentLayer = new ArrayList<>();
                    continue;
                }

                // The header is matched case-insensitively and may appear only once; everything
                // before it is legend or anchor text.
                if ("[pattern]".equalsIgnoreCase(trimmed)) {
                    if (readingPattern) {
                        throw new IllegalStateException("Duplicate [pattern] header in " + fullId);
                    }
                    readingPattern = true;
                    continue;
                }

                if (!readingPattern) {
                    // Checked before the legend regex, so any line starting with "anchor" in any
                    // case is read as the anchor declaration; the last such line wins, and only
                    // the first character after the equals sign is kept.
                    if (trimmed.toLowerCase().startsWith("anchor")) {
                        String[] parts = trimmed.split("=", 2);
                        if (parts.length != 2) {
                            throw new IllegalStateException("Invalid anchor declaration in " + fullId);
                        }
                        anchorSymbol = parts[1].trim().charAt(0);
                        continue;
                    }

                    Matcher matcher = ENTRY_PATTERN.matcher(trimmed);
                    if (!matcher.matches()) {
                        throw new IllegalStateException("Invalid legend entry '" + trimmed + "' in " + fullId);
                    }
                    char symbol = matcher.group(1).charAt(0);
                    // The block must already exist in class_7923.field_41175, so unknown ids fail
                    // here.
                    class_2960 blockId = new class_2960(matcher.group(2));
                    class_2248 block = class_7923.field_41175.method_17966(blockId).orElse(null);
                    if (block == null) {
                        throw new IllegalStateException("Unknown block '" + blockId + "' in " + fullId);
                    }
                    // put returns the earlier block when the symbol was already present, which
                    // marks a duplicate.
                    if (legend.put(symbol, block) != null) {
                        throw new IllegalStateException("Duplicate legend symbol '" + symbol + "' in " + fullId);
                    }
                    continue;
                }

                // Rows are stored trimmed and are split into symbols later in buildPattern.
                currentLayer.add(trimmed);
            }

            // A file that ends without a trailing blank line still contributes its last layer.
            if (readingPattern && !currentLayer.isEmpty()) {
                rawLayers.add(currentLayer);
            }
            // Checked after the loop, so a file missing either the header or the anchor fails only
            // once it has been fully read.
            if (!readingPattern) {
                throw new IllegalStateException("Missing [pattern] section in " + fullId);
            }
            if (anchorSymbol == null) {
                throw new IllegalStateException("Missing anchor declaration in " + fullId);
            }

            return buildPattern(patternId, rawLayers, legend, anchorSymbol);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read multiblock pattern " + fullId, e);
        }
    }

    private MultiblockPattern buildPattern(
            class_2960 patternId,
            List<List<String>> rawLayers,
            Map<Character, class_2248> legend,
            char anchorSymbol
    ) {
        if (rawLayers.isEmpty()) {
            throw new IllegalStateException("Pattern " + patternId + " has no layers");
        }

        // -1 marks "not yet seen"; the first layer fixes the row count and the first row fixes the
        // column count for every later row of every layer.
        int depth = -1;
        int width = -1;
        List<char[][]> processedLayers = new ArrayList<>();
        Set<Character> usedSymbols = new HashSet<>();

        for (List<String> rawLayer : rawLayers) {
            if (rawLayer.isEmpty()) {
                continue;
            }

            if (depth == -1) {
                depth = rawLayer.size();
            } else if (depth != rawLayer.size()) {
                throw new IllegalStateException("Inconsistent layer depth in " + patternId);
            }

            char[][] layerRows = new char[rawLayer.size()][];
            for (int row = 0; row < rawLayer.size(); row++) {
                // Columns are separated by any run of whitespace, and each token must be exactly
                // one character that the legend defines.
                String[] symbols = rawLayer.get(row).split("\\s+");
                if (width == -1) {
                    width = symbols.length;
                } else if (width != symbols.length) {
                    throw new IllegalStateException("Inconsistent row width in " + patternId);
                }

                char[] cols = new char[symbols.length];
                for (int col = 0; col < symbols.length; col++) {
                    if (symbols[col].length() != 1) {
                        throw new IllegalStateException("Invalid symbol '" + symbols[col] + "' in " + patternId);
                    }
                    char symbol = symbols[col].charAt(0);
                    if (!legend.containsKey(symbol)) {
                        throw new IllegalStateException("Symbol '" + symbol + "' missing legend entry in " + patternId);
                    }
                    cols[col] = symbol;
                    usedSymbols.add(symbol);
                }
                layerRows[row] = cols;
            }
            processedLayers.add(layerRows);
        }

        // Every legend symbol must appear somewhere in the grid, so a symbol declared but not
        // placed is an error.
        for (Character symbol : legend.keySet()) {
            if (!usedSymbols.contains(symbol)) {
                throw new IllegalStateException("Legend symbol '" + symbol + "' is unused in " + patternId);
            }
        }

        char[][][] layerArray = processedLayers.toArray(new char[0][][]);
        class_2382 anchorPosition = locateAnchor(patternId, layerArray, anchorSymbol);
        return new MultiblockPattern(patternId, layerArray, legend, anchorSymbol, anchorPosition);
    }

    private class_2382 locateAnchor(class_2960 patternId, char[][][] layerArray, char anchorSymbol) {
        class_2382 anchor = null;
        for (int y = 0; y < layerArray.length; y++) {
            for (int row = 0; row < layerArray[y].length; row++) {
                for (int col = 0; col < layerArray[y][row].length; col++) {
                    if (layerArray[y][row][col] != anchorSymbol) {
                        continue;
                    }
                    if (anchor != null) {
                        throw new IllegalStateException("Multiple anchor symbols in " + patternId);
                    }
                    // Stored as (col, layer, row), which MultiblockPattern reads as the x, y and z
                    // of the anchor cell.
                    anchor = new class_2382(col, y, row);
                }
            }
        }
        // Exactly one cell may hold the anchor symbol; zero or two both throw.
        if (anchor == null) {
            throw new IllegalStateException("Anchor symbol not found in " + patternId);
        }
        return anchor;
    }

    private String extractName(class_2960 fullId) {
        String path = fullId.method_12832();
        int slash = path.lastIndexOf('/') + 1;
        int dot = path.lastIndexOf('.');
        return path.substring(slash, dot);
    }
}
