/*
 * Builds and shows a debug survey map of predicted ore placement for the 500-block square area
 * that contains the player. Whenever the player's dimension or area changes, buildScan samples
 * ResourceProvinceEngine.predictDebug on a 250 by 250 grid at the player's current height. It
 * keeps a colour and a CellInfo per cell, and uploadMapTexture turns the colours into a registered
 * texture. Each draw pass checks for that change first, then draws the scaled texture, the player
 * marker, a legend, an info panel for the player's spot and a tooltip for the hovered cell. The
 * scan and texture fields are replaced together, and the texture is released when the screen is
 * removed or rebuilt.
 */
package com.elbelia.nltech.nltst.screen;

import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.world.overworld.ResourceProvinceEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class ResourceProvinceDebugScannerScreen extends class_437 {

    /**
     * Each map cell covers SECTOR_SIZE / MAP_CELLS = 2 blocks along each axis. Both constants also
     * size the texture and the cell arrays, so changing either changes how many predictions one
     * rebuild makes, now 62,500.
     */
    private static final int MAP_CELLS = 250;
    private static final int SECTOR_SIZE = 500;
    private static final int PANEL_WIDTH = 260;

    /**
     * The seed is passed to every engine call; the initial dimension and position are used only
     * while the client has no world or player.
     */
    private final long seed;
    private final class_2960 initialDimensionId;
    private final class_2338 initialPlayerPos;

    /**
     * Null until the first rebuild; afterwards always paired with a mapTexture built from its
     * colours.
     */
    @Nullable
    private SectorScan scan;
    @Nullable
    private class_1043 mapTexture;
    @Nullable
    private class_2960 mapTextureId;

    public ResourceProvinceDebugScannerScreen(long seed, class_2960 dimensionId, class_2338 playerPos) {
        super(class_2561.method_43470("Ore Survey Map"));
        this.seed = seed;
        this.initialDimensionId = dimensionId;
        this.initialPlayerPos = playerPos;
    }

    @Override
    protected void method_25426() {
        // Builds the first scan up front so the texture exists before the first draw.
        rebuildIfNeeded(currentDimensionId(), currentPlayerPos());
    }

    @Override
    public void method_25432() {
        // Frees the map texture, then runs the base behaviour.
        closeMapTexture();
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        this.method_25420(ctx);

        class_2338 playerPos = currentPlayerPos();
        class_2960 dimensionId = currentDimensionId();
        // Runs every frame but only rebuilds when the area or dimension changes, so moving within
        // the same area keeps the old scan.
        rebuildIfNeeded(dimensionId, playerPos);

        ctx.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFF);

        if (scan == null) {
            ctx.method_27534(this.field_22793, class_2561.method_43470("No scan available"), this.field_22789 / 2, this.field_22790 / 2, 0xFF7777);
            super.method_25394(ctx, mouseX, mouseY, delta);
            return;
        }

        // The map side is the smaller of the width left beside the 260-pixel panel and the height
        // left under the header, clamped to 120..300 and then capped at 250. On an 854 by 480
        // screen that is min(530, 402) = 402, clamped to 300, then 250.
        int availableMap = Math.max(120, Math.min(300, Math.min(this.field_22789 - PANEL_WIDTH - 64, this.field_22790 - 78)));
        int mapSize = Math.min(MAP_CELLS, availableMap);
        // Centres map plus panel horizontally with at least 18 pixels of margin; in the example
        // mapX = (854 − 250 − 260 − 28) / 2 = 158 and the panel starts at 432.
        int mapX = Math.max(18, (this.field_22789 - mapSize - PANEL_WIDTH - 28) / 2);
        int mapY = 48;
        int panelX = mapX + mapSize + 24;

        // Drawn in this order so the tooltip, last, sits above the map and the panel.
        drawCompassLabels(ctx, mapX, mapY, mapSize);
        drawMap(ctx, mapX, mapY, mapSize);
        drawPlayerMarker(ctx, mapX, mapY, mapSize, playerPos);
        drawLegend(ctx, mapX, mapY + mapSize + 10);
        drawInfoPanel(ctx, panelX, mapY, playerPos);
        drawMapTooltip(ctx, mouseX, mouseY, mapX, mapY, mapSize);

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void rebuildIfNeeded(class_2960 dimensionId, class_2338 playerPos) {
        // floorDiv keeps negative coordinates in the right area: x = −1 lies in area −1, covering
        // −500..−1, not in area 0.
        int sectorX = Math.floorDiv(playerPos.method_10263(), SECTOR_SIZE);
        int sectorZ = Math.floorDiv(playerPos.method_10260(), SECTOR_SIZE);
        // Height is not part of the check, so the scan keeps the depth it was built at until the
        // player crosses into another area or dimension.
        if (scan != null
                && scan.dimensionId().equals(dimensionId)
                && scan.sectorX() == sectorX
                && scan.sectorZ() == sectorZ) {
            return;
        }

        scan = buildScan(dimensionId, sectorX, sectorZ, playerPos.method_10264());
        uploadMapTexture(scan.colors());
    }

    private SectorScan buildScan(class_2960 dimensionId, int sectorX, int sectorZ, int y) {
        ResourceProvinceEngine engine = ResourceProvinceEngine.get();
        int minX = sectorX * SECTOR_SIZE;
        int minZ = sectorZ * SECTOR_SIZE;
        // The province is looked up once at the area's minimum corner and shown in the info panel
        // for the whole area, while each cell's own prediction carries the province used for its
        // colour.
        ResourceProvinceEngine.ProvinceData province = engine.provinceAt(this.seed, dimensionId, minX, minZ);
        int[] colors = new int[MAP_CELLS * MAP_CELLS];
        CellInfo[] cells = new CellInfo[MAP_CELLS * MAP_CELLS];

        for (int z = 0; z < MAP_CELLS; z++) {
            // Cell z maps to local block z × 500 / 250 = 2z, so cell 125 samples block 250 of the
            // area and odd blocks are never sampled.
            int localZ = z * SECTOR_SIZE / MAP_CELLS;
            int worldZ = minZ + localZ;
            for (int x = 0; x < MAP_CELLS; x++) {
                int localX = x * SECTOR_SIZE / MAP_CELLS;
                int worldX = minX + localX;
                ResourceProvinceEngine.ProvincePrediction prediction = engine.predictDebug(this.seed, dimensionId, worldX, y, worldZ);
                // Both arrays are row-major with z as the row, the same layout the texture upload
                // and the tooltip use.
                int index = z * MAP_CELLS + x;
                colors[index] = colorFor(prediction);
                cells[index] = new CellInfo(localX, localZ, worldX, worldZ, prediction);
            }
        }

        return new SectorScan(dimensionId, sectorX, sectorZ, y, minX, minZ, province, colors, cells);
    }

    private void uploadMapTexture(int[] colors) {
        closeMapTexture();
        class_1011 image = new class_1011(class_1011.class_1012.field_4997, MAP_CELLS, MAP_CELLS, false);
        for (int z = 0; z < MAP_CELLS; z++) {
            for (int x = 0; x < MAP_CELLS; x++) {
                // The colour table is ARGB while the image pixels are written in ABGR order, hence
                // the channel swap.
                image.method_4305(x, z, argbToAbgr(colors[z * MAP_CELLS + x]));
            }
        }
        mapTexture = new class_1043(image);
        // The previous texture is released before a new one is registered.
        mapTextureId = class_310.method_1551().method_1531().method_4617("resource_province_debug_scanner", mapTexture);
    }

    private void closeMapTexture() {
        // A registered texture is destroyed through the texture manager, and an unregistered one
        // is closed directly. Both fields are cleared, so a second call does nothing.
        if (mapTexture != null) {
            if (mapTextureId != null) {
                class_310.method_1551().method_1531().method_4615(mapTextureId);
            } else {
                mapTexture.close();
            }
            mapTexture = null;
            mapTextureId = null;
        }
    }

    private void drawCompassLabels(class_332 ctx, int mapX, int mapY, int mapSize) {
        ctx.method_27534(this.field_22793, class_2561.method_43470("N"), mapX + mapSize / 2, mapY - 14, 0xCCCCCC);
        ctx.method_27534(this.field_22793, class_2561.method_43470("S"), mapX + mapSize / 2, mapY + mapSize + 4, 0xCCCCCC);
        ctx.method_27535(this.field_22793, class_2561.method_43470("W"), mapX - 14, mapY + mapSize / 2 - 4, 0xCCCCCC);
        ctx.method_27535(this.field_22793, class_2561.method_43470("E"), mapX + mapSize + 6, mapY + mapSize / 2 - 4, 0xCCCCCC);
    }

    private void drawMap(class_332 ctx, int mapX, int mapY, int mapSize) {
        // Two nested one-pixel frames, dark outside and grey inside, surround the map. Without a
        // texture the map area is filled with the same colour as a no-ore cell.
        ctx.method_25294(mapX - 2, mapY - 2, mapX + mapSize + 2, mapY + mapSize + 2, 0xFF111111);
        ctx.method_25294(mapX - 1, mapY - 1, mapX + mapSize + 1, mapY + mapSize + 1, 0xFF6B7280);
        if (mapTextureId != null) {
            // Stretches the whole 250 by 250 texture onto a mapSize square.
            ctx.method_25293(mapTextureId, mapX, mapY, mapSize, mapSize, 0.0f, 0.0f, MAP_CELLS, MAP_CELLS, MAP_CELLS, MAP_CELLS);
        } else {
            ctx.method_25294(mapX, mapY, mapX + mapSize, mapY + mapSize, 0xFF20242C);
        }
    }

    private void drawPlayerMarker(class_332 ctx, int mapX, int mapY, int mapSize, class_2338 playerPos) {
        // floorMod keeps the offset in 0..499 for negative coordinates, so x = −1 gives 499, which
        // scales to 249 and is then clamped to mapSize − 1.
        int localX = Math.floorMod(playerPos.method_10263(), SECTOR_SIZE);
        int localZ = Math.floorMod(playerPos.method_10260(), SECTOR_SIZE);
        int x = mapX + Math.min(mapSize - 1, Math.max(0, localX * mapSize / SECTOR_SIZE));
        int y = mapY + Math.min(mapSize - 1, Math.max(0, localZ * mapSize / SECTOR_SIZE));
        // A white cross nine pixels wide, overdrawn by a dark five-pixel square and a white
        // three-pixel centre.
        ctx.method_25294(x - 4, y, x + 5, y + 1, 0xFFFFFFFF);
        ctx.method_25294(x, y - 4, x + 1, y + 5, 0xFFFFFFFF);
        ctx.method_25294(x - 2, y - 2, x + 3, y + 3, 0xFF111827);
        ctx.method_25294(x - 1, y - 1, x + 2, y + 2, 0xFFFFFFFF);
    }

    private void drawLegend(class_332 ctx, int x, int y) {
        // These colours and labels match colorFor's grade colours and must change together with
        // them.
        drawLegendEntry(ctx, x, y, 0xFF3D6BAF, "very low");
        drawLegendEntry(ctx, x + 76, y, 0xFF3D9B63, "low");
        drawLegendEntry(ctx, x + 132, y, 0xFFE0B23E, "high");
        drawLegendEntry(ctx, x + 186, y, 0xFFDD5BB7, "ultra");
    }

    private void drawLegendEntry(class_332 ctx, int x, int y, int color, String label) {
        ctx.method_25294(x, y + 2, x + 10, y + 12, color);
        ctx.method_27535(this.field_22793, class_2561.method_43470(label), x + 14, y + 3, 0xCCCCCC);
    }

    private void drawInfoPanel(class_332 ctx, int x, int y, class_2338 playerPos) {
        if (scan == null) {
            return;
        }
        ResourceProvinceEngine.ProvinceData province = scan.province();
        // The player's own prediction uses their current height and is recomputed every frame,
        // whereas Depth shows the height the scan was built at, so the two can differ after
        // climbing or digging.
        ResourceProvinceEngine.ProvincePrediction playerPrediction = ResourceProvinceEngine.get()
                .predictDebug(this.seed, scan.dimensionId(), playerPos.method_10263(), playerPos.method_10264(), playerPos.method_10260());

        int localX = Math.floorMod(playerPos.method_10263(), SECTOR_SIZE);
        int localZ = Math.floorMod(playerPos.method_10260(), SECTOR_SIZE);

        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("Area: " + scan.sectorX() + ", " + scan.sectorZ()));
        // Ranges are inclusive; for example, area 2 covers 1000..1499.
        lines.add(class_2561.method_43470("X: " + scan.minX() + ".." + (scan.minX() + SECTOR_SIZE - 1)));
        lines.add(class_2561.method_43470("Z: " + scan.minZ() + ".." + (scan.minZ() + SECTOR_SIZE - 1)));
        lines.add(class_2561.method_43470("Inside: " + localX + ", " + localZ));
        lines.add(class_2561.method_43470("Depth: " + scan.y()));
        lines.add(class_2561.method_43470("Ore field: " + yesNo(!province.empty())));
        if (province.empty()) {
            lines.add(class_2561.method_43470("No ore field here"));
        } else {
            lines.add(class_2561.method_43470("Deposit kind: " + textOrNone(province.family())));
            lines.add(class_2561.method_43470("Main ore: " + formatMaterial(province.primaryOre())));
            lines.add(class_2561.method_43470("Nearby ores: " + formatMaterials(province.secondaryOres())));
            lines.add(class_2561.method_43470("Ores here: " + formatMaterials(province.ores().stream().map(ResourceProvinceEngine.CompiledOreProfile::materialId).toList())));
        }
        // Shows an ore only when placement is predicted and both ore and grade are present.
        if (playerPrediction.wouldPlaceOre() && playerPrediction.ore() != null && playerPrediction.grade() != null) {
            lines.add(class_2561.method_43470("Here: " + formatMaterial(playerPrediction.ore()) + " / " + playerPrediction.grade().serializedName()));
        } else {
            lines.add(class_2561.method_43470("Here: none"));
        }

        int drawY = y;
        for (class_2561 line : lines) {
            ctx.method_27535(this.field_22793, line, x, drawY, 0xE5E7EB);
            drawY += 12;
        }
    }

    private void drawMapTooltip(class_332 ctx, int mouseX, int mouseY, int mapX, int mapY, int mapSize) {
        // Right and bottom edges are exclusive, which keeps the cell index below inside the grid.
        if (scan == null || mouseX < mapX || mouseY < mapY || mouseX >= mapX + mapSize || mouseY >= mapY + mapSize) {
            return;
        }
        // Mouse offsets scale back to the 250-cell grid: with a 200-pixel map, offset 100 gives
        // 100 × 250 / 200 = 125, which is local block 250.
        int cellX = Math.min(MAP_CELLS - 1, Math.max(0, (mouseX - mapX) * MAP_CELLS / mapSize));
        int cellZ = Math.min(MAP_CELLS - 1, Math.max(0, (mouseY - mapY) * MAP_CELLS / mapSize));
        CellInfo cell = scan.cells()[cellZ * MAP_CELLS + cellX];
        ResourceProvinceEngine.ProvincePrediction prediction = cell.prediction();

        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("Local: " + cell.localX() + ", " + cell.localZ()));
        lines.add(class_2561.method_43470("World: " + cell.worldX() + ", " + cell.worldZ()));
        lines.add(class_2561.method_43470("Area: " + scan.sectorX() + ", " + scan.sectorZ()));
        lines.add(class_2561.method_43470("Ore: " + formatMaterial(prediction.ore())));
        lines.add(class_2561.method_43470("Grade: " + (prediction.grade() == null ? "none" : prediction.grade().serializedName())));
        lines.add(class_2561.method_43470("Richness: " + formatScore(prediction.qualityScore())));
        lines.add(class_2561.method_43470("Crowding: " + formatScore(prediction.densityScore())));
        lines.add(class_2561.method_43470("Ore appears here: " + yesNo(prediction.wouldPlaceOre())));

        ctx.method_51434(this.field_22793, lines, mouseX, mouseY);
    }

    private class_2960 currentDimensionId() {
        class_310 client = class_310.method_1551();
        if (client.field_1687 != null) {
            // Falls back to the constructor value when the client has no world; the player
            // position below does the same.
            return client.field_1687.method_27983().method_29177();
        }
        return this.initialDimensionId;
    }

    private class_2338 currentPlayerPos() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            return client.field_1724.method_24515();
        }
        return this.initialPlayerPos;
    }

    private static int colorFor(ResourceProvinceEngine.ProvincePrediction prediction) {
        // Cells without predicted ore are near black, and slightly darker when the cell's province
        // is empty, so empty ground can be told apart from unproductive field ground.
        if (!prediction.wouldPlaceOre() || prediction.grade() == null) {
            return prediction.province().empty() ? 0xFF151820 : 0xFF20242C;
        }
        // Exhaustive over the four grades, matching the legend.
        return switch (prediction.grade()) {
            case VERY_LOW -> 0xFF3D6BAF;
            case LOW -> 0xFF3D9B63;
            case HIGH -> 0xFFE0B23E;
            case ULTRA -> 0xFFDD5BB7;
        };
    }

    private static int argbToAbgr(int argb) {
        // Keeps alpha and green and swaps red and blue, so 0xFFE0B23E becomes 0xFF3EB2E0. The
        // arithmetic shift does no harm because its result is masked to one byte.
        return (argb & 0xFF00FF00)
                | ((argb >> 16) & 0xFF)
                | ((argb & 0xFF) << 16);
    }

    /**
     * Returns none for null, the raw id when the registry has no entry, and otherwise the resolved
     * translation string.
     */
    private static String formatMaterial(@Nullable class_2960 materialId) {
        if (materialId == null) {
            return "none";
        }
        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
        if (material == null) {
            return materialId.toString();
        }
        return class_2561.method_43471(material.translationKey()).getString();
    }

    private static String formatMaterials(List<class_2960> ids) {
        // An empty list reads none rather than an empty string.
        if (ids.isEmpty()) {
            return "none";
        }
        return String.join(", ", ids.stream().map(ResourceProvinceDebugScannerScreen::formatMaterial).toList());
    }

    private static String textOrNone(@Nullable String value) {
        // Null or blank text reads none.
        return value == null || value.isBlank() ? "none" : value;
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    private static String formatScore(double value) {
        // Locale.ROOT keeps the decimal point a dot whatever the user's locale, with three
        // decimals.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Everything one rebuild produced; colors and cells each have MAP_CELLS² entries indexed z ×
     * MAP_CELLS + x.
     */
    @Environment(EnvType.CLIENT)
    private record SectorScan(
            class_2960 dimensionId,
            int sectorX,
            int sectorZ,
            int y,
            int minX,
            int minZ,
            ResourceProvinceEngine.ProvinceData province,
            int[] colors,
            CellInfo[] cells
    ) {
    }

    /**
     * Local is the block offset inside the area, and world is the absolute block coordinate the
     * prediction was made for.
     */
    @Environment(EnvType.CLIENT)
    private record CellInfo(
            int localX,
            int localZ,
            int worldX,
            int worldZ,
            ResourceProvinceEngine.ProvincePrediction prediction
    ) {
    }
}
