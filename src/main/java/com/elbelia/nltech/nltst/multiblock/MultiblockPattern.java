/*
 * Holds one parsed multiblock layout as a grid of legend symbols and turns it into block offsets
 * relative to an anchor cell. The constructor derives the size from the first layer, precomputes
 * an entry for each non-air cell, and builds a copy of the layers in reverse vertical order.
 * Callers rotate those offsets for a facing, place them at an anchor position to get world
 * positions, or test a world against them with isValid. Air in the legend is never checked, so
 * such cells accept any block.
 */
package com.elbelia.nltech.nltst.multiblock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

public final class MultiblockPattern {
    private final class_2960 id;
    private final int width;
    private final int depth;
    private final int height;
    private final char anchorSymbol;
    private final class_2382 anchorPosition;
    /**
     * Indexed as [layer][row][col], with layer 0 being the first one listed in the pattern file.
     */
    private final char[][][] layers;
    private final char[][][] flippedLayers;
    private final Map<Character, class_2248> legend;
    private final List<PatternEntry> entries;

    MultiblockPattern(
            class_2960 id,
            char[][][] layers,
            Map<Character, class_2248> legend,
            char anchorSymbol,
            class_2382 anchorPosition
    ) {
        this.id = id;
        this.layers = layers;
        this.legend = legend;
        this.anchorSymbol = anchorSymbol;
        this.anchorPosition = anchorPosition;
        // Size comes from the first layer and its first row; the registry has already checked that
        // every layer and row match it, and an empty array would throw here.
        this.height = layers.length;
        this.depth = layers[0].length;
        this.width = layers[0][0].length;
        this.entries = this.buildEntries();
        // Must run after depth and width are set, because it sizes its arrays from them.
        this.flippedLayers = this.buildFlippedLayers();
    }

    public class_2960 id() {
        return this.id;
    }

    public int width() {
        return this.width;
    }

    public int depth() {
        return this.depth;
    }

    public int height() {
        return this.height;
    }

    public char anchorSymbol() {
        return this.anchorSymbol;
    }

    public List<PatternEntry> entries() {
        return this.entries;
    }

    public char[][][] layers() {
        return this.layers;
    }

    public char[][][] flippedLayers() {
        return this.flippedLayers;
    }

    public Map<Character, class_2248> legend() {
        return this.legend;
    }

    /**
     * Builds a new rotated list on every call; symbols and display states are kept, only offsets
     * change.
     */
    public List<PatternEntry> orientedEntries(class_2350 facing) {
        return this.entries.stream()
                .map(entry -> new PatternEntry(
                        this.rotate(entry.offset(), facing),
                        entry.symbol(),
                        entry.displayState()
                ))
                .toList();
    }

    /**
     * Each world position is anchorPos combined with the rotated offset through method_10081.
     */
    public List<WorldEntry> worldEntries(class_2338 anchorPos, class_2350 facing) {
        return this.orientedEntries(facing).stream()
                .map(entry -> new WorldEntry(anchorPos.method_10081(entry.offset()), entry.symbol(), entry.displayState()))
                .toList();
    }

    /**
     * Only entries that survived buildEntries are checked, so air cells are skipped before
     * matchesSymbol is even reached.
     */
    public boolean isValid(class_1937 world, class_2338 anchorPos, class_2350 facing) {
        if (world == null) {
            return false;
        }

        for (PatternEntry entry : this.orientedEntries(facing)) {
            class_2680 state = world.method_8320(anchorPos.method_10081(entry.offset()));
            if (!this.matchesSymbol(entry.symbol(), state)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A symbol missing from the legend never matches; the anchor symbol is matched like any other
     * cell.
     */
    private boolean matchesSymbol(char symbol, class_2680 state) {
        class_2248 block = this.legend.get(symbol);
        if (block == null) {
            return false;
        }

        // Air in the legend acts as a wildcard
        if (block.method_9564().method_26215()) {
            return true;
        }

        return state.method_27852(block);
    }

    private List<PatternEntry> buildEntries() {
        List<PatternEntry> built = new ArrayList<>();

        for (int y = 0; y < this.layers.length; y++) {
            for (int row = 0; row < this.layers[y].length; row++) {
                for (int col = 0; col < this.layers[y][row].length; col++) {
                    char symbol = this.layers[y][row][col];
                    class_2248 block = this.legend.get(symbol);
                    // Cells whose legend block is air get no entry, so they are neither checked
                    // nor shown.
                    if (block == null || block.method_9564().method_26215()) {
                        continue;
                    }

                    // Layers are listed top to bottom, so the vertical offset grows downwards
                    class_2382 offset = new class_2382(
                            col - this.anchorPosition.method_10263(),
                            this.anchorPosition.method_10264() - y,
                            row - this.anchorPosition.method_10260()
                    );
                    built.add(new PatternEntry(offset, symbol, block.method_9564()));
                }
            }
        }

        return List.copyOf(built);
    }

    private char[][][] buildFlippedLayers() {
        // Reverses only the layer order; rows and columns are copied unchanged, so flipped[0] is
        // the last listed layer.
        char[][][] flipped = new char[this.layers.length][this.depth][this.width];
        for (int y = 0; y < this.layers.length; y++) {
            for (int row = 0; row < this.depth; row++) {
                System.arraycopy(this.layers[this.layers.length - 1 - y][row], 0, flipped[y][row], 0, this.width);
            }
        }
        return flipped;
    }

    /**
     * field_11043 keeps the offset; field_11035 negates x and z; field_11039 maps (x, y, z) to (z,
     * y, -x), so (1, 0, 2) becomes (2, 0, -1); field_11034 maps it to (-z, y, x). Any other value,
     * including vertical ones, leaves it unrotated.
     */
    private class_2382 rotate(class_2382 original, class_2350 facing) {
        return switch (facing) {
            case field_11043 -> original;
            case field_11035 -> new class_2382(-original.method_10263(), original.method_10264(), -original.method_10260());
            case field_11039 -> new class_2382(original.method_10260(), original.method_10264(), -original.method_10263());
            case field_11034 -> new class_2382(-original.method_10260(), original.method_10264(), original.method_10263());
            default -> original;
        };
    }

    public record PatternEntry(class_2382 offset, char symbol, class_2680 displayState) {
    }

    public record WorldEntry(class_2338 pos, char symbol, class_2680 displayState) {
    }
}
