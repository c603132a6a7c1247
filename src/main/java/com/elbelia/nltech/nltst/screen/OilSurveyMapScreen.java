/*
 * Shows an oil survey snapshot as a square map where each cell is one chunk, beside or above a
 * panel that lists up to eight of the nearest fields. The snapshot's cells are read row by row (z
 * rows, x columns) and painted once into a texture at one pixel per cell. Each frame stretches
 * that texture over a square sized from the screen, then draws the grid, field markers, the player
 * cross, a legend, the panel and a tooltip for the hovered cell. World positions map onto the
 * square through an origin block at (center chunk minus radius) times 16, spanning cellDiameter
 * times 16 blocks. The texture and its registered id are shared state: uploadMapTexture creates
 * them, closeMapTexture releases them, and drawMap skips the texture while the id is null.
 */
package com.elbelia.nltech.nltst.screen;

import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.oil.OilSurveyMapSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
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
public class OilSurveyMapScreen extends class_437 {
    /**
     * Width of the info panel in the side layout; it is also subtracted from the screen width when
     * sizing the map there.
     */
    private static final int PANEL_WIDTH = 236;
    /**
     * Caps on the map square's side, one for the side layout and one for the stacked layout.
     */
    private static final int MAX_SIDE_MAP_SIZE = 520;
    private static final int MAX_STACKED_MAP_SIZE = 360;

    /**
     * Source of every drawn value; cells are expected in row-major order, and indexes past the end
     * of the list are treated as dry, empty cells.
     */
    private final OilSurveyMapSnapshot snapshot;
    /**
     * Owned by this screen; null before the first upload and after closeMapTexture.
     */
    @Nullable
    private class_1043 mapTexture;
    /**
     * Id the texture was registered under; while it is set, release goes through the texture
     * manager instead of closing the texture directly.
     */
    @Nullable
    private class_2960 mapTextureId;

    public OilSurveyMapScreen(OilSurveyMapSnapshot snapshot) {
        super(class_2561.method_43471("screen.nltst.oil_survey_map.title"));
        this.snapshot = snapshot;
    }

    @Override
    protected void method_25426() {
        // Repeat calls do not leak, because uploadMapTexture releases any earlier texture first.
        uploadMapTexture();
    }

    @Override
    public void method_25432() {
        // The texture is released before the superclass runs its own close handling.
        closeMapTexture();
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, 0xF8FAFC);
        // Subtitle with the grid size, e.g. "33 x 33 chunks" for a cell diameter of 33.
        context.method_27534(this.field_22793, class_2561.method_43470(snapshot.cellDiameter() + " x " + snapshot.cellDiameter() + " chunks"), this.field_22789 / 2, 24, 0xAEB6C2);

        // Example for the side layout, 800x480: available 492x388, mapSize 388 (under the cap of
        // 520), mapX (800-388-236-28)/2 = 74, panelX 488. The map never goes below 128 px, even
        // when less space is available.
        boolean sidePanel = this.field_22789 >= 620;
        int topY = 44;
        int availableWidth = sidePanel ? (this.field_22789 - PANEL_WIDTH - 72) : (this.field_22789 - 40);
        int availableHeight = sidePanel ? (this.field_22790 - 92) : (this.field_22790 - 152);
        int mapSize = Math.max(128, Math.min(availableWidth, availableHeight) );
        mapSize = Math.min(mapSize, sidePanel ? MAX_SIDE_MAP_SIZE : MAX_STACKED_MAP_SIZE);
        int mapX = sidePanel ? Math.max(20, (this.field_22789 - mapSize - PANEL_WIDTH - 28) / 2) : ((this.field_22789 - mapSize) / 2);
        int mapY = topY;
        int panelX = sidePanel ? (mapX + mapSize + 26) : mapX;
        // In the stacked layout the panel sits under the map and the legend, with a larger gap
        // below 280 px because the legend then wraps onto two rows.
        int panelY = sidePanel ? mapY : (mapY + mapSize + (mapSize < 280 ? 50 : 36));

        // Draw order matters: each call paints over the ones before it, so the grid lies over the
        // texture, the markers over the grid, and the tooltip over everything.
        drawCompass(context, mapX, mapY, mapSize);
        drawMap(context, mapX, mapY, mapSize);
        drawChunkGrid(context, mapX, mapY, mapSize);
        drawFieldCenters(context, mapX, mapY, mapSize);
        drawPlayerMarker(context, mapX, mapY, mapSize);
        // The legend gets mapSize as its width, so it switches layout at the same 280 px threshold
        // that sets the panel gap.
        drawLegend(context, mapX, mapY + mapSize + 10, mapSize);
        drawInfoPanel(context, panelX, panelY, sidePanel ? PANEL_WIDTH : mapSize);
        drawHover(context, mouseX, mouseY, mapX, mapY, mapSize);

        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Builds a side x side image with one pixel per chunk cell; the texture's nearest-pixel
     * stretch then gives each chunk a flat colour square.
     */
    private void uploadMapTexture() {
        // If this runs again, the old texture is released first, before a new one is registered.
        closeMapTexture();
        int side = snapshot.cellDiameter();
        class_1011 image = new class_1011(class_1011.class_1012.field_4997, side, side, false);
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                // Row-major index, e.g. side 5, x 2, z 1 gives 7.
                int index = z * side + x;
                // Cells missing from the list default to material code 0 and field index -1, which
                // are drawn and hovered as dry.
                OilSurveyMapSnapshot.CellInfo cell = index < snapshot.cells().size()
                        ? snapshot.cells().get(index)
                        : new OilSurveyMapSnapshot.CellInfo(0, -1);
                // The colour helpers return ARGB constants, so each pixel is converted to the
                // image's channel order before it is written.
                image.method_4305(x, z, argbToAbgr(colorForCell(cell, x, z)));
            }
        }
        mapTexture = new class_1043(image);
        // Keeps the returned id so that closeMapTexture and drawMap can find this texture again.
        this.mapTextureId = class_310.method_1551().method_1531().method_4617("oil_survey_map", mapTexture);
    }

    /**
     * A registered texture is released through the same manager it was registered with; only an
     * unregistered texture is closed directly.
     */
    private void closeMapTexture() {
        if (mapTexture != null) {
            if (mapTextureId != null) {
                class_310.method_1551().method_1531().method_4615(mapTextureId);
            } else {
                mapTexture.close();
            }
            // Clearing both fields makes a second call do nothing and stops drawMap from using a
            // released id.
            mapTexture = null;
            mapTextureId = null;
        }
    }

    /**
     * N and S use the same centered call as the title; W and E are drawn from a left edge just
     * outside the map's sides.
     */
    private void drawCompass(class_332 context, int mapX, int mapY, int mapSize) {
        context.method_27534(this.field_22793, class_2561.method_43470("N"), mapX + mapSize / 2, mapY - 13, 0xCAD1DA);
        context.method_27534(this.field_22793, class_2561.method_43470("S"), mapX + mapSize / 2, mapY + mapSize + 4, 0xCAD1DA);
        context.method_27535(this.field_22793, class_2561.method_43470("W"), mapX - 14, mapY + mapSize / 2 - 4, 0xCAD1DA);
        context.method_27535(this.field_22793, class_2561.method_43470("E"), mapX + mapSize + 6, mapY + mapSize / 2 - 4, 0xCAD1DA);
    }

    /**
     * Three nested rectangles, 3, 2 and 1 px outside the map, form a dark outer edge, a grey ring
     * and a near-black inner border.
     */
    private void drawMap(class_332 context, int mapX, int mapY, int mapSize) {
        context.method_25294(mapX - 3, mapY - 3, mapX + mapSize + 3, mapY + mapSize + 3, 0xE60B0F12);
        context.method_25294(mapX - 2, mapY - 2, mapX + mapSize + 2, mapY + mapSize + 2, 0xFF6B7280);
        context.method_25294(mapX - 1, mapY - 1, mapX + mapSize + 1, mapY + mapSize + 1, 0xFF101418);
        if (mapTextureId != null) {
            int side = snapshot.cellDiameter();
            // The whole side x side texture is scaled onto the mapSize square, e.g. 33 cells over
            // 388 px is about 11.8 px per cell.
            context.method_25293(mapTextureId, mapX, mapY, mapSize, mapSize, 0.0f, 0.0f, side, side, side, side);
        }
    }

    /**
     * The grid is skipped when cells are under 5 px wide, e.g. 128/33 = 3 gives no grid, while
     * 388/33 = 11 draws one.
     */
    private void drawChunkGrid(class_332 context, int mapX, int mapY, int mapSize) {
        int side = snapshot.cellDiameter();
        int spacing = Math.max(1, mapSize / side);
        if (spacing < 5) {
            return;
        }
        int gridColor = 0x221A1D22;
        // Positions use i*mapSize/side rather than multiples of spacing, so each line lands on the
        // same cell edge that drawHover outlines, with no rounding drift.
        for (int i = 1; i < side; i++) {
            int x = mapX + (i * mapSize / side);
            context.method_25294(x, mapY, x + 1, mapY + mapSize, gridColor);
        }
        for (int i = 1; i < side; i++) {
            int y = mapY + (i * mapSize / side);
            context.method_25294(mapX, y, mapX + mapSize, y + 1, gridColor);
        }
    }

    /**
     * Example: center chunk 10, radius 16 gives origin -96 and a span of 528 blocks for 33 cells;
     * a field at x 168 lands (168+96)*388/528 = 194 px into the map.
     */
    private void drawFieldCenters(class_332 context, int mapX, int mapY, int mapSize) {
        int originX = (snapshot.centerChunkX() - snapshot.radiusChunks()) << 4;
        int originZ = (snapshot.centerChunkZ() - snapshot.radiusChunks()) << 4;
        int spanBlocks = snapshot.cellDiameter() * 16;
        for (int i = 0; i < snapshot.fields().size(); i++) {
            OilSurveyMapSnapshot.FieldInfo field = snapshot.fields().get(i);
            // Dividing as double and then flooring keeps positions just west or north of the
            // origin outside the map, so the bounds check skips them.
            int x = mapX + (int) Math.floor((field.center().method_10263() - originX) * (double) mapSize / spanBlocks);
            int y = mapY + (int) Math.floor((field.center().method_10260() - originZ) * (double) mapSize / spanBlocks);
            if (x < mapX || y < mapY || x >= mapX + mapSize || y >= mapY + mapSize) {
                continue;
            }
            int code = OilSurveyMapSnapshot.materialCode(field.materialId());
            int color = colorForMaterial(code);
            // Nested 7, 5 and 3 px squares form a dark outline, a material-coloured ring and a
            // white centre.
            context.method_25294(x - 3, y - 3, x + 4, y + 4, 0xF00B0F12);
            context.method_25294(x - 2, y - 2, x + 3, y + 3, color);
            context.method_25294(x - 1, y - 1, x + 2, y + 2, 0xFFF8FAFC);
        }
    }

    /**
     * Uses the same block-to-pixel mapping as the field markers, but has no bounds check, so a
     * player outside the surveyed area is drawn past the frame.
     */
    private void drawPlayerMarker(class_332 context, int mapX, int mapY, int mapSize) {
        int originX = (snapshot.centerChunkX() - snapshot.radiusChunks()) << 4;
        int originZ = (snapshot.centerChunkZ() - snapshot.radiusChunks()) << 4;
        int spanBlocks = snapshot.cellDiameter() * 16;
        int x = mapX + (int) Math.floor((snapshot.playerPos().method_10263() - originX) * (double) mapSize / spanBlocks);
        int y = mapY + (int) Math.floor((snapshot.playerPos().method_10260() - originZ) * (double) mapSize / spanBlocks);
        context.method_25294(x - 6, y, x + 7, y + 1, 0xFFFFFFFF);
        context.method_25294(x, y - 6, x + 1, y + 7, 0xFFFFFFFF);
        context.method_25294(x - 3, y - 3, x + 4, y + 4, 0xFF0B0F12);
        context.method_25294(x - 2, y - 2, x + 3, y + 3, 0xFFFFFFFF);
    }

    /**
     * Below 280 px the four swatches form a 2x2 grid (86 px columns, 14 px rows); otherwise they
     * sit in one row. The Dry swatch uses the same colour colorForMaterial returns for unknown
     * codes.
     */
    private void drawLegend(class_332 context, int x, int y, int availableWidth) {
        if (availableWidth < 280) {
            drawLegendEntry(context, x, y, colorForMaterial(1), "Light");
            drawLegendEntry(context, x + 86, y, colorForMaterial(2), "Medium");
            drawLegendEntry(context, x, y + 14, colorForMaterial(3), "Heavy");
            drawLegendEntry(context, x + 86, y + 14, 0xFF2B3138, "Dry");
            return;
        }
        drawLegendEntry(context, x, y, colorForMaterial(1), "Light");
        drawLegendEntry(context, x + 68, y, colorForMaterial(2), "Medium");
        drawLegendEntry(context, x + 148, y, colorForMaterial(3), "Heavy");
        drawLegendEntry(context, x + 220, y, 0xFF2B3138, "Dry");
    }

    /**
     * An 11 px swatch with a 1 px dark border, and the label 15 px to its right.
     */
    private void drawLegendEntry(class_332 context, int x, int y, int color, String label) {
        context.method_25294(x, y + 2, x + 11, y + 13, 0xFF0B0F12);
        context.method_25294(x + 1, y + 3, x + 10, y + 12, color);
        context.method_27535(this.field_22793, class_2561.method_43470(label), x + 15, y + 4, 0xDDE3EA);
    }

    private void drawInfoPanel(class_332 context, int x, int y, int panelWidth) {
        // Sorting by squared distance gives the same order as true distance without taking square
        // roots; only the eight closest fields are kept.
        List<OilSurveyMapSnapshot.FieldInfo> nearest = snapshot.fields().stream()
                .sorted(Comparator.comparingLong(fieldInfo -> squaredDistance(snapshot.playerPos(), fieldInfo.center())))
                .limit(8)
                .toList();
        // Each field entry takes 24 px (11 + 13), e.g. three fields give 104 + 72 = 176, capped to
        // the space left below y minus 16.
        int panelHeight = Math.min(this.field_22790 - y - 16, nearest.isEmpty() ? 86 : 104 + nearest.size() * 24);
        // The background reaches 10 px around the text origin, and four 1 px grey strips trace its
        // edges.
        context.method_25294(x - 10, y - 10, x + panelWidth + 10, y + panelHeight, 0xD80E1217);
        context.method_25294(x - 10, y - 10, x + panelWidth + 10, y - 9, 0xFF6B7280);
        context.method_25294(x - 10, y + panelHeight - 1, x + panelWidth + 10, y + panelHeight, 0xFF6B7280);
        context.method_25294(x - 10, y - 10, x - 9, y + panelHeight, 0xFF6B7280);
        context.method_25294(x + panelWidth + 9, y - 10, x + panelWidth + 10, y + panelHeight, 0xFF6B7280);

        // The header lines advance 14, 12, 12 and 18 px, 56 px in all before the list or the empty
        // message.
        int drawY = y;
        context.method_27535(this.field_22793, class_2561.method_43470("Survey"), x, drawY, 0xF8FAFC);
        drawY += 14;
        context.method_27535(this.field_22793, class_2561.method_43470("Each square is one chunk"), x, drawY, 0xAEB6C2);
        drawY += 12;
        // Range is the radius in blocks, e.g. 16 chunks gives "Range: 256 blocks".
        context.method_27535(this.field_22793, class_2561.method_43470("Range: " + (snapshot.radiusChunks() * 16) + " blocks"), x, drawY, 0xAEB6C2);
        drawY += 12;
        context.method_27535(this.field_22793, class_2561.method_43470("Dimension: " + readableDimension(snapshot.dimensionId())), x, drawY, 0xAEB6C2);
        drawY += 18;

        if (nearest.isEmpty()) {
            context.method_27535(this.field_22793, class_2561.method_43470("No oil fields in range"), x, drawY, 0xDDE3EA);
            context.method_27535(this.field_22793, class_2561.method_43470("This area is dry."), x, drawY + 12, 0xAEB6C2);
            return;
        }
        context.method_27535(this.field_22793, class_2561.method_43470("Closest fields"), x, drawY, 0xF8FAFC);
        drawY += 14;
        for (OilSurveyMapSnapshot.FieldInfo field : nearest) {
            int code = OilSurveyMapSnapshot.materialCode(field.materialId());
            context.method_25294(x, drawY + 3, x + 9, drawY + 12, colorForMaterial(code));
            context.method_27535(this.field_22793, class_2561.method_43470(materialName(field.materialId())), x + 14, drawY, 0xDDE3EA);
            drawY += 11;
            // E.g. "142 blocks, 75% left".
            String detail = distanceText(snapshot.playerPos(), field.center()) + " blocks, " + percent(field.remainingFraction()) + " left";
            context.method_27535(this.field_22793, class_2561.method_43470(detail), x + 14, drawY, 0xAEB6C2);
            drawY += 13;
        }
    }

    private void drawHover(class_332 context, int mouseX, int mouseY, int mapX, int mapY, int mapSize) {
        // Hovering does nothing outside the map square.
        if (mouseX < mapX || mouseY < mapY || mouseX >= mapX + mapSize || mouseY >= mapY + mapSize) {
            return;
        }
        int side = snapshot.cellDiameter();
        // Example: mapSize 388, side 33, mouse 200 px in gives cell 6600/388 = 17; the clamps keep
        // the result within 0..side-1.
        int cellX = Math.min(side - 1, Math.max(0, (mouseX - mapX) * side / mapSize));
        int cellZ = Math.min(side - 1, Math.max(0, (mouseY - mapY) * side / mapSize));
        // Edges use the grid's formula, e.g. cell 17 spans 199..211, so the white outline sits on
        // the grid lines.
        int left = mapX + cellX * mapSize / side;
        int top = mapY + cellZ * mapSize / side;
        int right = mapX + (cellX + 1) * mapSize / side;
        int bottom = mapY + (cellZ + 1) * mapSize / side;
        context.method_25294(left, top, right, top + 1, 0xFFFFFFFF);
        context.method_25294(left, bottom - 1, right, bottom, 0xFFFFFFFF);
        context.method_25294(left, top, left + 1, bottom, 0xFFFFFFFF);
        context.method_25294(right - 1, top, right, bottom, 0xFFFFFFFF);

        int index = cellZ * side + cellX;
        // Uses the same fallback as uploadMapTexture, so a missing cell shows as dry here too.
        OilSurveyMapSnapshot.CellInfo cell = index < snapshot.cells().size()
                ? snapshot.cells().get(index)
                : new OilSurveyMapSnapshot.CellInfo(0, -1);
        // E.g. center chunk 10, radius 16, cellX 17 gives chunk 11, covering blocks 176..191.
        int chunkX = snapshot.centerChunkX() - snapshot.radiusChunks() + cellX;
        int chunkZ = snapshot.centerChunkZ() - snapshot.radiusChunks() + cellZ;
        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470("Chunk " + chunkX + ", " + chunkZ));
        tooltip.add(class_2561.method_43470("X " + (chunkX << 4) + ".." + ((chunkX << 4) + 15)));
        tooltip.add(class_2561.method_43470("Z " + (chunkZ << 4) + ".." + ((chunkZ << 4) + 15)));
        // Field data is shown only for an index inside the fields list; -1 and any other
        // out-of-range index read as no oil.
        if (cell.fieldIndex() >= 0 && cell.fieldIndex() < snapshot.fields().size()) {
            OilSurveyMapSnapshot.FieldInfo field = snapshot.fields().get(cell.fieldIndex());
            tooltip.add(class_2561.method_43470("Oil: " + materialName(field.materialId())));
            tooltip.add(class_2561.method_43470("Field center: " + field.center().method_10263() + ", " + field.center().method_10260()));
            tooltip.add(class_2561.method_43470("Distance: " + distanceText(snapshot.playerPos(), field.center()) + " blocks"));
            tooltip.add(class_2561.method_43470("Remaining: " + percent(field.remainingFraction())));
        } else {
            tooltip.add(class_2561.method_43470("Oil: none"));
        }
        context.method_51434(this.field_22793, tooltip, mouseX, mouseY);
    }

    private static int colorForCell(OilSurveyMapSnapshot.CellInfo cell, int x, int z) {
        if (cell.materialCode() == 0) {
            // Dry cells alternate two dark shades by (x+z)&1, since + binds tighter than &; e.g.
            // (2,3) gives 1 and the second shade.
            return (x + z & 1) == 0 ? 0xFF252B31 : 0xFF20262B;
        }
        return colorForMaterial(cell.materialCode());
    }

    private static int colorForMaterial(int materialCode) {
        // Codes 1 to 3 match the legend's Light, Medium and Heavy; code 4 has a colour but no
        // legend entry, and every other code gets the Dry colour.
        return switch (materialCode) {
            case 1 -> 0xFFE7C75E;
            case 2 -> 0xFFB56B35;
            case 3 -> 0xFF4A3A32;
            case 4 -> 0xFF7C6F64;
            default -> 0xFF2B3138;
        };
    }

    // The native image stores pixels as ABGR, so red and blue are swapped.
    private static int argbToAbgr(int color) {
        // Alpha and green stay in place, while red and blue trade bytes, e.g. 0xFFE7C75E becomes
        // 0xFF5EC7E7.
        return (color & 0xFF00FF00) | ((color & 0x00FF0000) >> 16) | ((color & 0x000000FF) << 16);
    }

    /**
     * Registered materials show their translated name in the current language; unknown ids fall
     * back to a title-cased form of their path.
     */
    private static String materialName(class_2960 materialId) {
        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
        if (material == null) {
            return humanize(materialId.method_12832());
        }
        return class_2561.method_43471(material.translationKey()).getString();
    }

    private static String readableDimension(class_2960 dimensionId) {
        return humanize(dimensionId.method_12832());
    }

    /**
     * Underscores and hyphens become spaces, and each word is capitalised with the rest in lower
     * case, e.g. "heavy_crude-oil" gives "Heavy Crude Oil"; empty pieces, such as the first one
     * from a leading separator, are skipped.
     */
    private static String humanize(String rawValue) {
        String[] parts = rawValue.replace('_', ' ').replace('-', ' ').split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.toString();
    }

    /**
     * Horizontal distance only, with Y ignored; the long arithmetic keeps squares of large
     * coordinate gaps from overflowing int.
     */
    private static long squaredDistance(class_2338 a, class_2338 b) {
        long dx = (long) a.method_10263() - b.method_10263();
        long dz = (long) a.method_10260() - b.method_10260();
        return dx * dx + dz * dz;
    }

    private static int distanceText(class_2338 a, class_2338 b) {
        // Rounded to whole blocks, e.g. dx 30 and dz 40 give 50.
        return (int) Math.round(Math.sqrt(squaredDistance(a, b)));
    }

    private static String percent(double value) {
        // Clamped to 0..1 before rounding, e.g. 0.756 gives "76%" and 1.2 gives "100%".
        return Math.round(Math.max(0.0D, Math.min(1.0D, value)) * 100.0D) + "%";
    }
}
