/*
 * Builds a square map of chunks around a player that marks which petroleum reservoir, if any,
 * covers each chunk, and writes it to and reads it from a network buffer. create surveys
 * reservoirs six chunks beyond the displayed radius and keeps those that reach the displayed
 * square. It orders them by horizontal distance from the player, then by material id, and turns
 * each one into a FieldInfo. Each cell holds a material code and an index into that same fields
 * list. toPacket and fromPacket must keep the same field order and encoding.
 */
package com.elbelia.nltech.nltst.oil;

import com.elbelia.nltech.nltst.material.MaterialReservoirWorldState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

public record OilSurveyMapSnapshot(
        class_2960 dimensionId,
        class_2338 playerPos,
        int centerChunkX,
        int centerChunkZ,
        int radiusChunks,
        List<CellInfo> cells,
        List<FieldInfo> fields
) {
    /**
     * A radius of 32 gives a grid 65 chunks wide, so 4225 cells.
     */
    public static final int DISPLAY_RADIUS_CHUNKS = 32;
    /**
     * Extra survey reach, so reservoirs centered just outside the displayed square but overlapping
     * it are found before reservoirTouchesChunkSquare filters them.
     */
    private static final int SURVEY_BUFFER_CHUNKS = 6;
    /**
     * Codes go over the wire as one byte per cell, so they must stay within 0 to 255.
     */
    public static final int MATERIAL_NONE = 0;
    public static final int MATERIAL_LIGHT = 1;
    public static final int MATERIAL_MEDIUM = 2;
    public static final int MATERIAL_HEAVY = 3;
    public static final int MATERIAL_OTHER = 4;

    private static final class_2960 LIGHT_CRUDE_OIL = id("light_crude_oil");
    private static final class_2960 MEDIUM_CRUDE_OIL = id("medium_crude_oil");
    private static final class_2960 HEAVY_CRUDE_OIL = id("heavy_crude_oil");

    /**
     * Row length of the cells list: radius 32 gives 65.
     */
    public int cellDiameter() {
        return radiusChunks * 2 + 1;
    }

    public static OilSurveyMapSnapshot create(class_3218 world, class_2338 playerPos) {
        class_1923 centerChunk = new class_1923(playerPos);
        int displayRadius = DISPLAY_RADIUS_CHUNKS;
        int surveyRadius = displayRadius + SURVEY_BUFFER_CHUNKS;
        // Sorting happens before indexes are assigned, so index 0 is the field nearest the player,
        // and reservoirs at equal distance get a fixed order by material id string.
        List<MaterialReservoirWorldState.MaterialReservoir> reservoirs = MaterialReservoirWorldState.get(world)
                .surveyPetroleumReservoirs(world, centerChunk, surveyRadius)
                .stream()
                .filter(candidate -> reservoirTouchesChunkSquare(candidate, centerChunk, displayRadius))
                .sorted(Comparator.comparingLong((MaterialReservoirWorldState.MaterialReservoir candidate) -> squaredDistance(playerPos, candidate.center()))
                        .thenComparing(candidate -> candidate.materialId().toString()))
                .toList();
        List<FieldInfo> fields = new ArrayList<>();
        for (MaterialReservoirWorldState.MaterialReservoir reservoir : reservoirs) {
            fields.add(new FieldInfo(reservoir.materialId(), reservoir.center(), reservoir.radius(), reservoir.remainingFraction()));
        }

        int diameter = displayRadius * 2 + 1;
        List<CellInfo> cells = new ArrayList<>(diameter * diameter);
        // Rows run by z and columns by x, so offset (dx, dz) is at (dz + r) * diameter + (dx + r).
        // With r = 32, the player's own chunk is at 32 * 65 + 32 = 2112.
        for (int dz = -displayRadius; dz <= displayRadius; dz++) {
            int chunkZ = centerChunk.field_9180 + dz;
            for (int dx = -displayRadius; dx <= displayRadius; dx++) {
                int chunkX = centerChunk.field_9181 + dx;
                int fieldIndex = findFieldIndex(reservoirs, chunkX, chunkZ);
                // The index is valid for both reservoirs and fields because both lists share one
                // order.
                int materialCode = fieldIndex < 0 ? MATERIAL_NONE : materialCode(reservoirs.get(fieldIndex).materialId());
                cells.add(new CellInfo(materialCode, fieldIndex));
            }
        }

        return new OilSurveyMapSnapshot(
                world.method_27983().method_29177(),
                playerPos,
                centerChunk.field_9181,
                centerChunk.field_9180,
                displayRadius,
                List.copyOf(cells),
                List.copyOf(fields)
        );
    }

    /**
     * Reads fields in exactly the order toPacket writes them, and the cell and field counts come
     * from the buffer.
     */
    public static OilSurveyMapSnapshot fromPacket(class_2540 buf) {
        class_2960 dimensionId = buf.method_10810();
        class_2338 playerPos = buf.method_10811();
        int centerChunkX = buf.method_10816();
        int centerChunkZ = buf.method_10816();
        int radiusChunks = buf.method_10816();
        int cellCount = buf.method_10816();
        // Capacity is capped by the readable bytes, so a large count in the buffer does not
        // preallocate a huge list before the reads run out.
        List<CellInfo> cells = new ArrayList<>(Math.min(cellCount, buf.readableBytes()));
        for (int i = 0; i < cellCount; i++) {
            // The unsigned read turns the written byte back into its 0 to 255 code.
            int materialCode = Byte.toUnsignedInt(buf.readByte());
            // Undoes the shift made in toPacket, so a written 0 becomes -1 again.
            int fieldIndex = buf.method_10816() - 1;
            cells.add(new CellInfo(materialCode, fieldIndex));
        }

        int fieldCount = buf.method_10816();
        List<FieldInfo> fields = new ArrayList<>(Math.min(fieldCount, buf.readableBytes()));
        for (int i = 0; i < fieldCount; i++) {
            fields.add(new FieldInfo(
                    buf.method_10810(),
                    buf.method_10811(),
                    buf.method_10816(),
                    buf.readDouble()
            ));
        }

        return new OilSurveyMapSnapshot(dimensionId, playerPos, centerChunkX, centerChunkZ, radiusChunks, List.copyOf(cells), List.copyOf(fields));
    }

    public static void toPacket(OilSurveyMapSnapshot snapshot, class_2540 buf) {
        buf.method_10812(snapshot.dimensionId());
        buf.method_10807(snapshot.playerPos());
        buf.method_10804(snapshot.centerChunkX());
        buf.method_10804(snapshot.centerChunkZ());
        buf.method_10804(snapshot.radiusChunks());
        buf.method_10804(snapshot.cells().size());
        for (CellInfo cell : snapshot.cells()) {
            buf.writeByte(cell.materialCode());
            // shifted by one so that "no field" (-1) is written as a non-negative var int
            buf.method_10804(cell.fieldIndex() + 1);
        }
        buf.method_10804(snapshot.fields().size());
        for (FieldInfo field : snapshot.fields()) {
            buf.method_10812(field.materialId());
            buf.method_10807(field.center());
            buf.method_10804(field.radius());
            buf.writeDouble(field.remainingFraction());
        }
    }

    /**
     * Ids are compared with equals against the three crude oil ids. Any other id, including one
     * from another namespace, maps to MATERIAL_OTHER.
     */
    public static int materialCode(class_2960 materialId) {
        if (LIGHT_CRUDE_OIL.equals(materialId)) {
            return MATERIAL_LIGHT;
        }
        if (MEDIUM_CRUDE_OIL.equals(materialId)) {
            return MATERIAL_MEDIUM;
        }
        if (HEAVY_CRUDE_OIL.equals(materialId)) {
            return MATERIAL_HEAVY;
        }
        return MATERIAL_OTHER;
    }

    /**
     * Among reservoirs touching the chunk, picks the one whose center is nearest the chunk's
     * middle block (16 * chunk + 8, so chunkX 2 gives x 40). Because the comparison is strict, a
     * tie keeps the earlier index, which is the field nearer the player. It returns -1 when no
     * reservoir touches the chunk.
     */
    private static int findFieldIndex(List<MaterialReservoirWorldState.MaterialReservoir> reservoirs, int chunkX, int chunkZ) {
        int bestIndex = -1;
        long bestDistance = Long.MAX_VALUE;
        int chunkCenterX = (chunkX << 4) + 8;
        int chunkCenterZ = (chunkZ << 4) + 8;
        for (int i = 0; i < reservoirs.size(); i++) {
            MaterialReservoirWorldState.MaterialReservoir reservoir = reservoirs.get(i);
            if (!reservoirTouchesChunk(reservoir, chunkX, chunkZ)) {
                continue;
            }
            // Widened to long so squaring large coordinate differences cannot overflow int.
            long dx = (long) reservoir.center().method_10263() - chunkCenterX;
            long dz = (long) reservoir.center().method_10260() - chunkCenterZ;
            long distance = dx * dx + dz * dz;
            if (distance < bestDistance) {
                bestIndex = i;
                bestDistance = distance;
            }
        }
        return bestIndex;
    }

    /**
     * Checks nine points at the reservoir's depth: the chunk middle, four corners and four edge
     * midpoints. A reservoir that covers only other points in the chunk counts as not touching.
     * For chunkX -1 the points use x -16, -8 and -1.
     */
    private static boolean reservoirTouchesChunk(
            MaterialReservoirWorldState.MaterialReservoir reservoir,
            int chunkX,
            int chunkZ
    ) {
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        int maxX = minX + 15;
        int maxZ = minZ + 15;
        int midX = minX + 8;
        int midZ = minZ + 8;
        int y = reservoir.depth();
        int[][] samples = new int[][]{
                {midX, midZ},
                {minX, minZ},
                {maxX, minZ},
                {minX, maxZ},
                {maxX, maxZ},
                {midX, minZ},
                {midX, maxZ},
                {minX, midZ},
                {maxX, midZ}
        };
        for (int[] sample : samples) {
            if (reservoir.contains(new class_2338(sample[0], y, sample[1]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps the reservoir center into the displayed block rectangle to find its closest point,
     * then compares that distance with the radius widened by any positive irregularity. With
     * radius 32 around chunk 0, x runs from -512 to 527. This is a coarse pre-filter, so a kept
     * reservoir may still match no cell.
     */
    private static boolean reservoirTouchesChunkSquare(
            MaterialReservoirWorldState.MaterialReservoir reservoir,
            class_1923 center,
            int radiusChunks
    ) {
        int minX = (center.field_9181 - radiusChunks) << 4;
        int minZ = (center.field_9180 - radiusChunks) << 4;
        int maxX = ((center.field_9181 + radiusChunks) << 4) + 15;
        int maxZ = ((center.field_9180 + radiusChunks) << 4) + 15;
        int closestX = Math.max(minX, Math.min(maxX, reservoir.center().method_10263()));
        int closestZ = Math.max(minZ, Math.min(maxZ, reservoir.center().method_10260()));
        long dx = (long) closestX - reservoir.center().method_10263();
        long dz = (long) closestZ - reservoir.center().method_10260();
        int radius = reservoir.radius() + Math.max(0, reservoir.irregularity());
        // Squares are computed in long so large radii cannot overflow.
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    /**
     * Horizontal distance only: the y coordinate is ignored, so reservoirs at different depths tie
     * if they are aligned in x and z.
     */
    private static long squaredDistance(class_2338 a, class_2338 b) {
        long dx = (long) a.method_10263() - b.method_10263();
        long dz = (long) a.method_10260() - b.method_10260();
        return dx * dx + dz * dz;
    }

    /**
     * All three crude oil ids share the "nltst" namespace.
     */
    private static class_2960 id(String path) {
        return new class_2960("nltst", path);
    }

    /**
     * fieldIndex is -1 when no reservoir touches the chunk, and materialCode is then
     * MATERIAL_NONE.
     */
    public record CellInfo(int materialCode, int fieldIndex) {
    }

    /**
     * remainingFraction is copied from the reservoir and sent as a full double.
     */
    public record FieldInfo(class_2960 materialId, class_2338 center, int radius, double remainingFraction) {
    }
}
