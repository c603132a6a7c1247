/*
 * Draws an interactive preview of a multiblock pattern inside a scrollable rectangle. It has two
 * tabs: a rotatable, zoomable 3D render of every pattern entry, and a grid of one layer's symbols,
 * both above a legend of the symbols that have an ingredient and appear in the pattern. The
 * constructor derives the bounding box, pivot, radius, zoom limit and symbol counts once, and the
 * render, tooltip and input code all rebuild panel layout from the same bounds helpers, so drawing
 * and hit testing agree. The current layer and view mode are held outside the widget and reached
 * through suppliers and consumers, while selection, drag, rotation, zoom and scroll live in
 * fields. Drag, release and wheel events only arrive if the host forwards them to the
 * handleExternal methods, and a drag only starts from mouseClicked.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.mojang.blaze3d.systems.RenderSystem;
import com.elbelia.nltech.nltst.multiblock.MultiblockPattern;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2382;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5684;
import net.minecraft.class_776;
import net.minecraft.class_7833;

@Environment(EnvType.CLIENT)
public class MultiblockPreviewWidget extends Widget {
    private static final int OUTER_PADDING = 4;
    private static final int PANEL_GAP = 4;
    private static final int TAB_HEIGHT = 18;
    private static final int MAIN_BAR_HEIGHT = 12;
    private static final int LEGEND_HEADER_HEIGHT = 10;
    private static final int LEGEND_ENTRY_HEIGHT = 17;
    private static final int LEGEND_ENTRY_GAP = 2;
    private static final int BUTTON_WIDTH = 16;
    private static final int BUTTON_HEIGHT = 12;
    /**
     * Two left clicks in the model scene no more than this many milliseconds apart reset rotation
     * and zoom instead of starting a second drag.
     */
    private static final long DOUBLE_CLICK_RESET_MS = 250L;
    private static final int TAB_ACCENT = -2834034;
    /**
     * Lower bound for modelZoom when scrolling; the upper bound is the per-pattern maxModelZoom.
     */
    private static final float MIN_MODEL_ZOOM = 0.08f;
    /**
     * Together with MODEL_DEPTH_MARGIN this caps the zoom in computeMaxModelZoom, so the scaled
     * model reaches at most 156 units from its pivot.
     */
    private static final float MODEL_DEPTH = 180.0f;
    private static final float MODEL_DEPTH_MARGIN = 24.0f;

    @Environment(EnvType.CLIENT)
    public enum ViewMode {
        MODEL,
        LAYERS
    }

    private final Bounds bounds;
    private final int contentHeight;
    private final List<MultiblockPattern.PatternEntry> entries;
    /**
     * Indexed [layer][row][column], with rows below patternDepth and columns below patternWidth;
     * every loop over it relies on those sizes matching the pattern.
     */
    private final char[][][] layers;
    private final int patternWidth;
    private final int patternDepth;
    private final int patternHeight;
    private final Map<Character, EmiIngredient> legend;
    private final IntSupplier layerSupplier;
    private final IntConsumer layerChanger;
    private final Supplier<ViewMode> viewModeSupplier;
    private final Consumer<ViewMode> viewModeChanger;
    /**
     * Filled lazily by accentColor, so each symbol's colour is computed once per widget.
     */
    private final Map<Character, Integer> accentCache = new HashMap<>();
    /**
     * Number of cells per symbol over all layers, counting only symbols with a non-empty
     * ingredient; LinkedHashMap keeps first-seen order.
     */
    private final Map<Character, Integer> totalCounts = new LinkedHashMap<>();
    private final Map<Character, Integer>[] layerCounts;
    /**
     * Legend order follows the legend map's iteration order, filtered to symbols that have an
     * ingredient and occur at least once.
     */
    private final List<Character> legendSymbols;

    /**
     * Centre and span of the entries' bounding box in render space, with Y already negated by
     * renderOffset.
     */
    private final float centerX;
    private final float centerY;
    private final float centerZ;
    private final float spanX;
    private final float spanY;
    private final float spanZ;
    /**
     * Point the 3D view rotates around: the centre of the first anchor-symbol entry, or the box
     * centre when there is no such entry.
     */
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    /**
     * Largest distance from the pivot to any entry cube corner; it sets both the base scale in
     * render3d and the zoom cap.
     */
    private final float pivotRadius;
    /**
     * Fixed at construction from the layout then in effect, so it does not follow later changes to
     * the panel size.
     */
    private final float maxModelZoom;
    /**
     * '\0' means no symbol is selected; legendSymbolAt and activeDetailText use the same sentinel.
     */
    private char selectedSymbol;
    /**
     * -1 means nothing is selected; row and column stay -1 when the selection came from a legend
     * tile rather than a grid cell.
     */
    private int selectedLayer = -1;
    private int selectedRow = -1;
    private int selectedColumn = -1;

    private boolean draggingModel;
    /**
     * Only the button that started a drag can continue or end it; -1 means no drag.
     */
    private int activeDragButton = -1;
    private long lastModelClickTimeMs;
    /**
     * These start values must match resetModelView so that a reset returns to the opening view.
     */
    private float modelYaw = 135.0f;
    private float modelPitch = -28.0f;
    private float modelZoom = 1.0f;
    /**
     * Vertical offset in content pixels; drawing shifts up by it and mouse Y is shifted down by it
     * to reach content coordinates.
     */
    private int scrollOffset;

    public MultiblockPreviewWidget(int x, int y, int width, int height, int contentHeight,
            MultiblockPattern pattern, Map<Character, EmiIngredient> legend,
            IntSupplier layerSupplier, IntConsumer layerChanger,
            Supplier<ViewMode> viewModeSupplier, Consumer<ViewMode> viewModeChanger) {
        this.bounds = new Bounds(x, y, width, height);
        // Content is never shorter than the visible area, so the layout helpers always have at
        // least the widget's height to divide.
        this.contentHeight = Math.max(height, contentHeight);
        this.entries = pattern.entries();
        this.layers = pattern.flippedLayers();
        this.patternWidth = pattern.width();
        this.patternDepth = pattern.depth();
        this.patternHeight = pattern.height();
        this.legend = legend;
        this.layerSupplier = layerSupplier;
        this.layerChanger = layerChanger;
        this.viewModeSupplier = viewModeSupplier;
        this.viewModeChanger = viewModeChanger;
        // One slot per layer, filled by the counting loop below.
        this.layerCounts = new Map[this.layers.length];

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        class_2382 anchorOffset = null;

        // Scans every entry in render space, keeping the box extremes and the first entry whose
        // symbol equals the anchor symbol.
        for (MultiblockPattern.PatternEntry entry : this.entries) {
            class_2382 offset = renderOffset(entry);
            minX = Math.min(minX, offset.method_10263());
            minY = Math.min(minY, offset.method_10264());
            minZ = Math.min(minZ, offset.method_10260());
            maxX = Math.max(maxX, offset.method_10263());
            maxY = Math.max(maxY, offset.method_10264());
            maxZ = Math.max(maxZ, offset.method_10260());
            if (anchorOffset == null && entry.symbol() == pattern.anchorSymbol()) {
                anchorOffset = offset;
            }
        }

        // With no entries the extremes would still be the MAX_VALUE and MIN_VALUE sentinels and
        // the spans would overflow, so the box collapses to the single cell at the origin, giving
        // spans of 1.
        if (this.entries.isEmpty()) {
            minX = Math.min(minX, 0);
            minY = Math.min(minY, 0);
            minZ = Math.min(minZ, 0);
            maxX = Math.max(maxX, 0);
            maxY = Math.max(maxY, 0);
            maxZ = Math.max(maxZ, 0);
        }

        // Centre is the middle of the covered cells: X from -1 to 2 gives a span of 4 and a centre
        // of -1 + 4 / 2 = 1.0.
        this.centerX = minX + (maxX - minX + 1) / 2.0f;
        this.centerY = minY + (maxY - minY + 1) / 2.0f;
        this.centerZ = minZ + (maxZ - minZ + 1) / 2.0f;
        this.spanX = (maxX - minX + 1);
        this.spanY = (maxY - minY + 1);
        this.spanZ = (maxZ - minZ + 1);
        // The +0.5 moves the pivot from the anchor cell's corner to its middle.
        this.pivotX = anchorOffset == null ? this.centerX : anchorOffset.method_10263() + 0.5f;
        this.pivotY = anchorOffset == null ? this.centerY : anchorOffset.method_10264() + 0.5f;
        this.pivotZ = anchorOffset == null ? this.centerZ : anchorOffset.method_10260() + 0.5f;
        this.pivotRadius = computePivotRadius(this.pivotX, this.pivotY, this.pivotZ);

        // Counts only symbols that hasVisibleIngredient accepts, so empty cells never reach
        // totalCounts or the legend.
        for (int layer = 0; layer < this.layers.length; layer++) {
            Map<Character, Integer> counts = new LinkedHashMap<>();
            for (int row = 0; row < this.patternDepth; row++) {
                for (int column = 0; column < this.patternWidth; column++) {
                    char symbol = this.layers[layer][row][column];
                    if (hasVisibleIngredient(symbol)) {
                        counts.merge(symbol, 1, Integer::sum);
                        this.totalCounts.merge(symbol, 1, Integer::sum);
                    }
                }
            }
            this.layerCounts[layer] = counts;
        }

        // Must run after totalCounts is filled, because the second filter reads it.
        this.legendSymbols = legend.entrySet().stream()
                .filter(legendEntry -> legendEntry.getValue() != null && !legendEntry.getValue().isEmpty())
                .filter(legendEntry -> this.totalCounts.containsKey(legendEntry.getKey()))
                .map(Map.Entry::getKey)
                .toList();
        // Must come after legendSymbols is assigned, since the main panel height depends on the
        // legend panel height.
        this.maxModelZoom = computeMaxModelZoom();
        this.scrollOffset = 0;
    }

    @Override
    public Bounds getBounds() {
        return this.bounds;
    }

    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        // Clamps the stored offset before drawing so an offset beyond the current maximum is never
        // rendered.
        int maxScroll = maxScroll();
        this.scrollOffset = Math.min(this.scrollOffset, maxScroll);
        MaterialInspectorFormatter.checkScrollCoverage(
                "multiblock-preview:" + this.patternWidth + "x" + this.patternDepth + "x" + this.patternHeight,
                this.bounds.height(), 0, this.contentHeight, maxScroll);
        // Everything is drawn shifted up by scrollOffset inside a scissor on the widget bounds,
        // and the mouse Y passed on gets the same shift so hover tests match the drawn positions.
        MaterialInspectorFormatter.withScissor(context, this.bounds, () -> {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0.0f, -this.scrollOffset, 0.0f);
            renderContents(context, mouseX, mouseY + this.scrollOffset, delta);
            context.method_51448().method_22909();
        });
        // The scrollbar is drawn after the clipped content and outside the translated pose, so it
        // stays fixed while the content scrolls.
        MaterialInspectorFormatter.drawScrollbar(context, this.bounds, this.contentHeight, this.scrollOffset);
    }

    private void renderContents(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        int layer = currentLayer();
        // The fill and border span contentHeight, not the visible height, because they scroll with
        // the content.
        context.method_25294(this.bounds.x(), this.bounds.y(), this.bounds.right(), this.bounds.y() + this.contentHeight, -871361512);
        context.method_49601(this.bounds.x(), this.bounds.y(), this.bounds.width(), this.contentHeight, -12301225);

        renderTabs(context, mouseX, mouseY);
        Bounds mainPanel = mainPanelBounds();
        Bounds legendPanel = legendPanelBounds();
        drawPanel(context, mainPanel, -870900702, -13353914);
        drawPanel(context, legendPanel, -871229667, -13551292);

        // Only one main panel is drawn per frame; the legend is drawn in both modes.
        if (this.viewModeSupplier.get() == ViewMode.MODEL) {
            renderModelPanel(context, mainPanel);
        } else {
            renderLayersPanel(context, mouseX, mouseY, delta, layer);
        }
        renderLegendPanel(context, mouseX, mouseY, delta, layer, legendPanel);
    }

    @Override
    public List<class_5684> getTooltip(int mouseX, int mouseY) {
        // Converts the screen Y to content Y, as every hit-test helper expects.
        int contentMouseY = mouseY + this.scrollOffset;
        int layer = currentLayer();
        // Checks in priority order: grid cell, legend tile, tabs, layer buttons, then a general
        // hint over the interactive area; the first hit wins and no hit returns an empty list.
        int cellCode = layerCellCodeAt(mouseX, contentMouseY, layer);
        if (cellCode >= 0) {
            // Unpacks the code built by layerCellCodeAt: the row is in the upper bits and the
            // column in the low eight bits.
            int row = cellCode >> 8;
            int column = cellCode & 0xFF;
            return buildSymbolTooltip(this.layers[layer][row][column], layer, row, column);
        }

        char legendSymbol = legendSymbolAt(mouseX, contentMouseY);
        if (legendSymbol != '\0') {
            return buildSymbolTooltip(legendSymbol, layer, -1, -1);
        }

        if (tabBounds(ViewMode.MODEL).contains(mouseX, contentMouseY)) {
            return List.of(class_5684.method_32662(class_2561.method_43471("emi.nltst.multiblock.tab.model").method_30937()));
        }
        if (tabBounds(ViewMode.LAYERS).contains(mouseX, contentMouseY)) {
            return List.of(class_5684.method_32662(class_2561.method_43471("emi.nltst.multiblock.tab.layers").method_30937()));
        }
        if (this.viewModeSupplier.get() == ViewMode.LAYERS && previousLayerButtonBounds().contains(mouseX, contentMouseY)) {
            return List.of(class_5684.method_32662(class_2561.method_43470("Previous layer").method_30937()));
        }
        if (this.viewModeSupplier.get() == ViewMode.LAYERS && nextLayerButtonBounds().contains(mouseX, contentMouseY)) {
            return List.of(class_5684.method_32662(class_2561.method_43470("Next layer").method_30937()));
        }
        if (mainInteractiveBounds().contains(mouseX, contentMouseY)) {
            class_2561 hint = this.viewModeSupplier.get() == ViewMode.MODEL
                    ? class_2561.method_43471("emi.nltst.multiblock.hint.model")
                    : class_2561.method_43471("emi.nltst.multiblock.hint.layers");
            return List.of(class_5684.method_32662(hint.method_30937()));
        }
        return List.of();
    }

    @Override
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        // Clicks outside the visible rectangle are refused before the scroll shift, so hidden
        // scrolled-out content cannot be clicked.
        if (!this.bounds.contains(mouseX, mouseY)) {
            return false;
        }

        int contentMouseY = mouseY + this.scrollOffset;

        // Tabs take priority and react to any mouse button.
        if (tryClickTab(mouseX, contentMouseY)) {
            return true;
        }

        char legendSymbol = legendSymbolAt(mouseX, contentMouseY);
        if (legendSymbol != '\0' && button == 0) {
            selectLegendSymbol(legendSymbol);
            return true;
        }

        if (this.viewModeSupplier.get() == ViewMode.MODEL) {
            if (!mainInteractiveBounds().contains(mouseX, contentMouseY)) {
                return false;
            }
            // A middle click in the model scene resets the view at once.
            if (button == 2) {
                resetModelView();
                return true;
            }
            if (button == 0) {
                long now = class_156.method_658();
                // Second left click within 250 ms: with the first at 1000 and the second at 1200
                // the gap is 200, so the view resets and the time is zeroed, which makes a third
                // quick click start a fresh drag instead of a second reset.
                if (now - this.lastModelClickTimeMs <= DOUBLE_CLICK_RESET_MS) {
                    resetModelView();
                    this.lastModelClickTimeMs = 0L;
                    return true;
                }
                this.lastModelClickTimeMs = now;
                // Rotation itself happens in handleExternalMouseDragged; this only arms it for the
                // left button.
                this.draggingModel = true;
                this.activeDragButton = button;
                return true;
            }
            return false;
        }

        // Layer arrows step by one; setLayer clamps, so pressing past the first or last layer
        // leaves the layer where it is.
        if (button == 0 && previousLayerButtonBounds().contains(mouseX, contentMouseY)) {
            setLayer(currentLayer() - 1);
            return true;
        }
        if (button == 0 && nextLayerButtonBounds().contains(mouseX, contentMouseY)) {
            setLayer(currentLayer() + 1);
            return true;
        }

        int layer = currentLayer();
        int cellCode = layerCellCodeAt(mouseX, contentMouseY, layer);
        if (cellCode >= 0 && button == 0) {
            int row = cellCode >> 8;
            int column = cellCode & 0xFF;
            selectCell(layer, row, column);
            return true;
        }

        return false;
    }

    /**
     * Each pixel of horizontal drag adds 1.2 degrees of yaw, which has no limit, and each vertical
     * pixel adds 0.85 degrees of pitch, bounded to -87..87, so a drag of 10 by 10 adds 12 yaw and
     * 8.5 pitch.
     */
    public boolean handleExternalMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Rotation only applies while a drag started in the model view is active and the event
        // comes from the same button; after a switch to the layers tab, setViewMode has already
        // cleared the drag.
        if (this.draggingModel && this.viewModeSupplier.get() == ViewMode.MODEL && button == this.activeDragButton) {
            this.modelYaw += (float) deltaX * 1.2f;
            this.modelPitch = class_3532.method_15363(this.modelPitch + (float) deltaY * 0.85f, -87.0f, 87.0f);
            return true;
        }
        return false;
    }

    public boolean handleExternalMouseReleased(double mouseX, double mouseY, int button, double unusedX, double unusedY) {
        // Ends the drag only for the button that began it; other button releases are ignored and
        // return false.
        if (this.draggingModel && button == this.activeDragButton) {
            this.draggingModel = false;
            this.activeDragButton = -1;
            return true;
        }
        return false;
    }

    public boolean handleExternalMouseScrolled(double mouseX, double mouseY, int unusedButton, double amount, double unusedY) {
        // The coordinates are truncated to ints for the screen-space bounds test, then converted
        // to content Y for the inner test.
        int localX = (int) mouseX;
        int localY = (int) mouseY;
        if (!this.bounds.contains(localX, localY)) {
            return false;
        }

        // When the content can scroll, the wheel always scrolls it 18 pixels per step and never
        // zooms or changes layers.
        if (maxScroll() > 0 && amount != 0.0D) {
            this.scrollOffset = MaterialInspectorFormatter.applyScroll(this.scrollOffset, maxScroll(), amount, 18);
            return true;
        }

        int contentY = localY + this.scrollOffset;
        if (!mainInteractiveBounds().contains(localX, contentY)) {
            return false;
        }

        if (this.viewModeSupplier.get() == ViewMode.MODEL) {
            // Each wheel step changes zoom by 0.12, so one step up from 1.0 gives 1.12, kept
            // between MIN_MODEL_ZOOM and maxModelZoom.
            this.modelZoom = class_3532.method_15363(this.modelZoom + (float) amount * 0.12f, MIN_MODEL_ZOOM, this.maxModelZoom);
            return true;
        }

        // In the layers view a positive wheel amount moves up one layer and a negative one moves
        // down one, whatever its size.
        if (amount != 0.0D) {
            setLayer(currentLayer() + (amount > 0.0D ? 1 : -1));
            return true;
        }
        return false;
    }

    private void renderModelPanel(net.minecraft.class_332 context, Bounds panel) {
        class_310 client = class_310.method_1551();
        String dimensions = this.patternWidth + " x " + this.patternDepth + " x " + this.patternHeight;
        // Zoom is shown as a rounded percentage: 1.12 is shown as 112%.
        String zoom = Math.round(this.modelZoom * 100.0f) + "%";
        context.method_51433(client.field_1772, dimensions, panel.x() + 6, panel.y() + 5, 12043472, false);
        context.method_51433(client.field_1772, zoom,
                panel.right() - 6 - client.field_1772.method_1727(zoom), panel.y() + 5, 9675955, false);

        Bounds scene = modelSceneBounds(panel);
        // The 3D render is clipped to the scene so a zoomed model cannot spill over the header
        // text or the legend.
        MaterialInspectorFormatter.withScissor(context, scene, () -> render3d(context, scene));
    }

    private void renderLayersPanel(net.minecraft.class_332 context, int mouseX, int mouseY, float delta, int layer) {
        class_310 client = class_310.method_1551();
        Bounds bar = layerBarBounds();
        Bounds previous = previousLayerButtonBounds();
        Bounds next = nextLayerButtonBounds();
        // An arrow is drawn disabled at the end of the layer range it would move toward.
        drawActionButton(context, previous, mouseX, mouseY, currentLayer() > 0, class_2561.method_43470("<"));
        drawActionButton(context, next, mouseX, mouseY, currentLayer() < this.layers.length - 1, class_2561.method_43470(">"));
        context.method_27534(client.field_1772,
                class_2561.method_43469("emi.nltst.multiblock.layer", layer + 1, this.layers.length),
                bar.x() + bar.width() / 2, bar.y() + 2, 0xFFFFFF);

        // Grid geometry here must match layerCellCodeAt exactly, or hovered and clicked cells will
        // not line up with the drawn ones.
        Bounds gridArea = gridAreaBounds();
        int spacing = 1;
        int cellSize = cellSize(gridArea, spacing);
        int gridWidth = this.patternWidth * cellSize + (this.patternWidth - 1) * spacing;
        int gridHeight = this.patternDepth * cellSize + (this.patternDepth - 1) * spacing;
        // The grid is centred in the area; if it is wider than the area the start moves left of
        // it.
        int startX = gridArea.x() + (gridArea.width() - gridWidth) / 2;
        int startY = gridArea.y() + (gridArea.height() - gridHeight) / 2;

        for (int row = 0; row < this.patternDepth; row++) {
            for (int column = 0; column < this.patternWidth; column++) {
                char symbol = this.layers[layer][row][column];
                int cellX = startX + column * (cellSize + spacing);
                int cellY = startY + row * (cellSize + spacing);
                Bounds cellBounds = new Bounds(cellX, cellY, cellSize, cellSize);
                boolean hovered = cellBounds.contains(mouseX, mouseY);
                // Only the exact cell chosen by a click is marked selected; matching marks every
                // cell of the selected symbol, but only for symbols with an ingredient.
                boolean selected = layer == this.selectedLayer && row == this.selectedRow && column == this.selectedColumn;
                boolean matching = symbol == this.selectedSymbol && hasVisibleIngredient(symbol);
                renderLayerCell(context, delta, cellBounds, symbol, hovered, selected, matching);
            }
        }
    }

    private void renderLayerCell(net.minecraft.class_332 context, float delta, Bounds cellBounds, char symbol, boolean hovered, boolean selected, boolean matching) {
        int accent = accentColor(symbol);
        // Cells with an ingredient get their symbol colour at a higher alpha when they match the
        // selection; empty cells use a fixed fill.
        int background = hasVisibleIngredient(symbol) ? withAlpha(accent, matching ? 0x5A : 0x3C) : -1441391839;
        // Border priority is selected, then hovered, then matching, then a default.
        int border = selected ? 0xFFFFFFFF : hovered ? -1576449 : matching ? lighten(accent, 0.25f) : -13551550;
        context.method_25294(cellBounds.x(), cellBounds.y(), cellBounds.right(), cellBounds.bottom(), background);
        context.method_49601(cellBounds.x(), cellBounds.y(), cellBounds.width(), cellBounds.height(), border);

        // The inner ring needs more than 4 pixels per side so it does not cover the whole cell.
        if (selected && cellBounds.width() > 4 && cellBounds.height() > 4) {
            context.method_49601(cellBounds.x() + 1, cellBounds.y() + 1, cellBounds.width() - 2, cellBounds.height() - 2, 0xFFFFFFFF);
        }

        if (hasVisibleIngredient(symbol)) {
            renderIngredient(context, ingredient(symbol), cellBounds.x() + 1, cellBounds.y() + 1, cellBounds.width() - 2, delta);
        } else {
            int dotColor = selected || hovered ? -4602157 : -10918799;
            int midX = cellBounds.x() + cellBounds.width() / 2;
            int midY = cellBounds.y() + cellBounds.height() / 2;
            context.method_25294(midX - 1, midY - 1, midX + 1, midY + 1, dotColor);
        }
    }

    private void renderLegendPanel(net.minecraft.class_332 context, int mouseX, int mouseY, float delta, int layer, Bounds panel) {
        class_310 client = class_310.method_1551();
        String header = class_2561.method_43471("emi.nltst.multiblock.legend").getString();
        String detail = activeDetailText(mouseX, mouseY, layer);
        context.method_51433(client.field_1772, header, panel.x() + 4, panel.y() + 3, 0xFFFFFF, false);
        if (!detail.isBlank()) {
            // Detail text sits right of the header, right-aligned but never left of detailLeft,
            // and clipped so a long name cannot overlap the header.
            int detailLeft = panel.x() + 8 + client.field_1772.method_1727(header);
            Bounds detailBounds = new Bounds(detailLeft, panel.y() + 2, Math.max(1, panel.right() - detailLeft - 4), LEGEND_HEADER_HEIGHT);
            int detailX = Math.max(detailBounds.x(), panel.right() - 4 - client.field_1772.method_1727(detail));
            MaterialInspectorFormatter.withScissor(context, detailBounds,
                    () -> context.method_51433(client.field_1772, detail, detailX, panel.y() + 3, 9938611, false));
        }

        // With no legend symbols the panel height is 0, so nothing beyond the header is drawn.
        if (this.legendSymbols.isEmpty()) {
            return;
        }

        int columns = legendColumns();
        int availableWidth = panel.width() - 8;
        // Tile width splits the inner width across up to three columns: an inner width of 152
        // gives (152 - 4) / 3 = 49 pixels per tile.
        int tileWidth = (availableWidth - (columns - 1) * LEGEND_ENTRY_GAP) / columns;
        int tileStartY = panel.y() + LEGEND_HEADER_HEIGHT + 4;
        for (int index = 0; index < this.legendSymbols.size(); index++) {
            int row = index / columns;
            int column = index % columns;
            int tileX = panel.x() + 4 + column * (tileWidth + LEGEND_ENTRY_GAP);
            int tileY = tileStartY + row * (LEGEND_ENTRY_HEIGHT + LEGEND_ENTRY_GAP);
            Bounds tileBounds = new Bounds(tileX, tileY, tileWidth, LEGEND_ENTRY_HEIGHT);
            char symbol = this.legendSymbols.get(index);
            boolean hovered = tileBounds.contains(mouseX, mouseY);
            boolean selected = symbol == this.selectedSymbol;
            int accent = accentColor(symbol);
            context.method_25294(tileBounds.x(), tileBounds.y(), tileBounds.right(), tileBounds.bottom(),
                    selected ? withAlpha(accent, 0x4C) : hovered ? -1440404685 : -1977933785);
            context.method_49601(tileBounds.x(), tileBounds.y(), tileBounds.width(), tileBounds.height(),
                    selected ? 0xFFFFFFFF : hovered ? lighten(accent, 0.20f) : -13485499);
            // The icon is a square as tall as the tile minus 2 pixels, and the name starts just
            // past it.
            renderIngredient(context, ingredient(symbol), tileBounds.x() + 2, tileBounds.y() + 1, tileBounds.height() - 2, delta);

            String countText = "x" + this.totalCounts.getOrDefault(symbol, 0);
            int countWidth = client.field_1772.method_1727(countText);
            int nameX = tileBounds.x() + tileBounds.height() + 4;
            // The name gets whatever width the count text leaves and is clipped to it, so long
            // names are cut rather than overlapping the count.
            int nameWidth = tileBounds.right() - 4 - countWidth - nameX;
            String name = displayName(symbol);
            MaterialInspectorFormatter.withScissor(context,
                    new Bounds(nameX, tileBounds.y(), Math.max(1, nameWidth), tileBounds.height()),
                    () -> context.method_51433(client.field_1772, name, nameX, tileBounds.y() + 4,
                            selected ? 0xFFFFFF : 13686494, false));
            context.method_51433(client.field_1772, countText,
                    tileBounds.right() - 4 - countWidth, tileBounds.y() + 4, 14870509, false);
        }
    }

    private void render3d(net.minecraft.class_332 context, Bounds scene) {
        class_4587 stack = context.method_51448();
        stack.method_22903();
        // Base scale fits the sphere around the pivot into the scene: a 200x120 scene gives
        // 180x100 usable, and a radius of 3 gives a diameter of 6 and min(30, 16.7) * 0.95 = 15.8
        // pixels per block before zoom.
        float availableWidth = Math.max(24.0f, scene.width() - 20.0f);
        float availableHeight = Math.max(24.0f, scene.height() - 20.0f);
        float pivotDiameter = Math.max(1.75f, this.pivotRadius * 2.0f);
        float baseScale = Math.min(availableWidth / pivotDiameter, availableHeight / pivotDiameter) * 0.95f;
        float scale = Math.max(0.01f, baseScale * this.modelZoom);

        // Transforms apply in order: move to the scene centre (1.5 pixels low and 180 deep),
        // scale, pitch, yaw, then shift by minus the pivot, so the pivot lands at the scene centre
        // and rotation turns around it.
        stack.method_46416(scene.x() + scene.width() / 2.0f, scene.y() + scene.height() / 2.0f + 1.5f, 180.0f);
        stack.method_22905(scale, scale, scale);
        stack.method_22907(class_7833.field_40714.rotationDegrees(this.modelPitch));
        stack.method_22907(class_7833.field_40716.rotationDegrees(this.modelYaw));
        stack.method_46416(-this.pivotX, -this.pivotY, -this.pivotZ);

        class_310 client = class_310.method_1551();
        class_776 renderManager = client.method_1541();
        class_4597.class_4598 immediate = context.method_51450();

        // Depth testing lets nearer blocks hide farther ones; cull is turned off for the pass and
        // turned back on at the end.
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();

        // Each entry is drawn at its render-space offset inside its own push and pop, so offsets
        // do not build up from one entry to the next.
        for (MultiblockPattern.PatternEntry entry : this.entries) {
            stack.method_22903();
            class_2382 offset = renderOffset(entry);
            stack.method_46416(offset.method_10263(), offset.method_10264(), offset.method_10260());
            renderManager.method_3353(entry.displayState(), stack, immediate, 0xF000F0, class_4608.field_21444);
            stack.method_22909();
        }

        // Runs once after every entry is submitted and before cull is restored.
        immediate.method_22993();
        RenderSystem.enableCull();
        stack.method_22909();
    }

    private void renderTabs(net.minecraft.class_332 context, int mouseX, int mouseY) {
        drawTab(context, mouseX, mouseY, ViewMode.MODEL, class_2561.method_43471("emi.nltst.multiblock.tab.model"));
        drawTab(context, mouseX, mouseY, ViewMode.LAYERS, class_2561.method_43471("emi.nltst.multiblock.tab.layers"));
    }

    private void drawTab(net.minecraft.class_332 context, int mouseX, int mouseY, ViewMode mode, class_2561 label) {
        Bounds tab = tabBounds(mode);
        boolean selected = this.viewModeSupplier.get() == mode;
        boolean hovered = tab.contains(mouseX, mouseY);
        // Background priority is selected, then hovered, then idle; the selected tab also gets an
        // accent strip along its bottom.
        int background = selected ? -14077638 : hovered ? -14801620 : -15262686;
        int border = selected ? -10589835 : -13090485;
        context.method_25294(tab.x(), tab.y(), tab.right(), tab.bottom(), background);
        context.method_49601(tab.x(), tab.y(), tab.width(), tab.height(), border);
        if (selected) {
            context.method_25294(tab.x() + 1, tab.bottom() - 2, tab.right() - 1, tab.bottom() - 1, TAB_ACCENT);
        }
        context.method_27534(class_310.method_1551().field_1772, label,
                tab.x() + tab.width() / 2, tab.y() + 5, selected ? 0xFFFFFF : hovered ? 15199992 : 12240079);
    }

    private void drawActionButton(net.minecraft.class_332 context, Bounds bounds, int mouseX, int mouseY, boolean enabled, class_2561 label) {
        // A disabled button never shows hover, so its look gives no sign that it can be clicked.
        boolean hovered = enabled && bounds.contains(mouseX, mouseY);
        int background = !enabled ? -2011751390 : hovered ? -13946052 : -14867670;
        int border = !enabled ? -13617087 : hovered ? -1576449 : -11905695;
        context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), background);
        context.method_49601(bounds.x(), bounds.y(), bounds.width(), bounds.height(), border);
        context.method_27534(class_310.method_1551().field_1772, label,
                bounds.x() + bounds.width() / 2, bounds.y() + 2, enabled ? 0xFFFFFF : 7306120);
    }

    private void drawPanel(net.minecraft.class_332 context, Bounds panel, int background, int border) {
        context.method_25294(panel.x(), panel.y(), panel.right(), panel.bottom(), background);
        context.method_49601(panel.x(), panel.y(), panel.width(), panel.height(), border);
    }

    /**
     * Lines are name, map key, total count (only for symbols with an ingredient) and, when a cell
     * is given, 1-based layer, row and column; legend tooltips pass -1 for both to leave out the
     * position line.
     */
    private List<class_5684> buildSymbolTooltip(char symbol, int layer, int row, int column) {
        List<class_5684> tooltip = new ArrayList<>();
        tooltip.add(class_5684.method_32662(displayNameText(symbol).method_30937()));
        tooltip.add(class_5684.method_32662(class_2561.method_43470("Map key: " + symbol).method_30937()));
        if (hasVisibleIngredient(symbol)) {
            tooltip.add(class_5684.method_32662(class_2561.method_43470("Needed: " + this.totalCounts.getOrDefault(symbol, 0)).method_30937()));
        }
        if (row >= 0 && column >= 0) {
            tooltip.add(class_5684.method_32662(class_2561.method_43470("Layer " + (layer + 1) + " | Row " + (row + 1) + " | Col " + (column + 1)).method_30937()));
        }
        return tooltip;
    }

    private class_2561 displayNameText(char symbol) {
        // Symbols without an ingredient show a shared translated empty label; with an ingredient
        // but no non-empty stack, the raw symbol character is shown.
        if (!hasVisibleIngredient(symbol)) {
            return class_2561.method_43471("emi.nltst.multiblock.empty");
        }
        EmiStack stack = firstStack(symbol);
        return stack == null ? class_2561.method_43470(String.valueOf(symbol)) : stack.getName();
    }

    private String displayName(char symbol) {
        return displayNameText(symbol).getString();
    }

    private String activeDetailText(int mouseX, int mouseY, int layer) {
        // Detail priority is the hovered legend tile, then the hovered grid cell, then the current
        // selection, then nothing.
        char hoveredLegend = legendSymbolAt(mouseX, mouseY);
        if (hoveredLegend != '\0') {
            return displayName(hoveredLegend);
        }
        int cellCode = layerCellCodeAt(mouseX, mouseY, layer);
        if (cellCode >= 0) {
            int row = cellCode >> 8;
            int column = cellCode & 0xFF;
            char symbol = this.layers[layer][row][column];
            return displayName(symbol);
        }
        if (this.selectedSymbol != '\0') {
            return displayName(this.selectedSymbol);
        }
        return "";
    }

    private void renderIngredient(net.minecraft.class_332 context, EmiIngredient ingredient, int x, int y, int size, float delta) {
        if (ingredient == null || ingredient.isEmpty() || size <= 0) {
            return;
        }
        // The ingredient draws at 16 units, so scaling by size / 16 fits it into the square: a
        // 14-pixel cell scales it by 0.875.
        float scale = size / 16.0f;
        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_46416(x + (size - 16.0f * scale) / 2.0f, y + (size - 16.0f * scale) / 2.0f, 0.0f);
        matrices.method_22905(scale, scale, 1.0f);
        ingredient.render(context, 0, 0, delta, 1);
        matrices.method_22909();
    }

    private boolean tryClickTab(int mouseX, int mouseY) {
        if (tabBounds(ViewMode.MODEL).contains(mouseX, mouseY)) {
            setViewMode(ViewMode.MODEL);
            return true;
        }
        if (tabBounds(ViewMode.LAYERS).contains(mouseX, mouseY)) {
            setViewMode(ViewMode.LAYERS);
            return true;
        }
        return false;
    }

    private void selectLegendSymbol(char symbol) {
        // A legend selection highlights every matching cell but clears the single-cell selection,
        // keeping only the current layer.
        this.selectedSymbol = symbol;
        this.selectedLayer = currentLayer();
        this.selectedRow = -1;
        this.selectedColumn = -1;
    }

    private void selectCell(int layer, int row, int column) {
        this.selectedLayer = layer;
        this.selectedRow = row;
        this.selectedColumn = column;
        this.selectedSymbol = this.layers[layer][row][column];
    }

    /**
     * Switching tabs drops any drag in progress so a later drag event cannot rotate a model that
     * is not shown.
     */
    private void setViewMode(ViewMode mode) {
        this.draggingModel = false;
        this.activeDragButton = -1;
        this.viewModeChanger.accept(mode);
    }

    private void setLayer(int targetLayer) {
        // Clamps to the valid layer range before telling the host; the cell selection is cleared
        // only when the layer actually changes.
        int clamped = class_3532.method_15340(targetLayer, 0, this.layers.length - 1);
        this.layerChanger.accept(clamped);
        if (this.selectedLayer != clamped) {
            this.selectedLayer = clamped;
            this.selectedRow = -1;
            this.selectedColumn = -1;
        }
    }

    private void resetModelView() {
        this.draggingModel = false;
        this.activeDragButton = -1;
        this.modelYaw = 135.0f;
        this.modelPitch = -28.0f;
        this.modelZoom = 1.0f;
    }

    private int currentLayer() {
        // The host owns the layer number and may hold any value, so it is clamped on every read
        // before indexing layers.
        return class_3532.method_15340(this.layerSupplier.getAsInt(), 0, this.layers.length - 1);
    }

    private EmiIngredient ingredient(char symbol) {
        EmiIngredient ingredient = this.legend.get(symbol);
        // Symbols missing from the legend become EmiStack.EMPTY, so callers never get null.
        return ingredient == null ? EmiStack.EMPTY : ingredient;
    }

    private EmiStack firstStack(char symbol) {
        EmiIngredient ingredient = ingredient(symbol);
        if (ingredient.isEmpty()) {
            return null;
        }
        // Returns the first non-empty stack of the ingredient, or null if it has none.
        for (EmiStack stack : ingredient.getEmiStacks()) {
            if (!stack.isEmpty()) {
                return stack;
            }
        }
        return null;
    }

    private boolean hasVisibleIngredient(char symbol) {
        EmiIngredient ingredient = this.legend.get(symbol);
        return ingredient != null && !ingredient.isEmpty();
    }

    /**
     * Negates Y; the bounding box, pivot, radius and 3D render all go through this method, so they
     * share one coordinate space.
     */
    private class_2382 renderOffset(MultiblockPattern.PatternEntry entry) {
        class_2382 offset = entry.offset();
        return new class_2382(offset.method_10263(), -offset.method_10264(), offset.method_10260());
    }

    private Bounds contentBounds() {
        // Content sits below the tab strip with OUTER_PADDING on every side.
        return new Bounds(this.bounds.x() + OUTER_PADDING, this.bounds.y() + TAB_HEIGHT + OUTER_PADDING,
                this.bounds.width() - OUTER_PADDING * 2, this.contentHeight - TAB_HEIGHT - OUTER_PADDING * 2);
    }

    private Bounds mainPanelBounds() {
        Bounds content = contentBounds();
        int legendHeight = legendPanelHeight();
        // The main panel takes the content height minus the legend and a 4-pixel gap, so a taller
        // legend leaves a shorter model or grid area.
        return new Bounds(content.x(), content.y(), content.width(), content.height() - legendHeight - PANEL_GAP);
    }

    private Bounds legendPanelBounds() {
        Bounds content = contentBounds();
        int legendHeight = legendPanelHeight();
        // The legend panel is pinned to the bottom of the content area.
        return new Bounds(content.x(), content.bottom() - legendHeight, content.width(), legendHeight);
    }

    private int legendPanelHeight() {
        if (this.legendSymbols.isEmpty()) {
            return 0;
        }
        int columns = legendColumns();
        int rows = (this.legendSymbols.size() + columns - 1) / columns;
        // Example: 5 symbols use 3 columns and 2 rows, so the height is 10 + 4 + 2 * 17 + 2 + 4 =
        // 54.
        return LEGEND_HEADER_HEIGHT + 4 + rows * LEGEND_ENTRY_HEIGHT + Math.max(0, rows - 1) * LEGEND_ENTRY_GAP + 4;
    }

    private int legendColumns() {
        // Uses one column per symbol up to three, never fewer than one.
        return Math.min(3, Math.max(1, this.legendSymbols.size()));
    }

    private Bounds mainInteractiveBounds() {
        // The area that reacts to drag, wheel and the hint tooltip is the 3D scene in model view
        // and the grid area in layers view.
        if (this.viewModeSupplier.get() == ViewMode.MODEL) {
            return modelSceneBounds(mainPanelBounds());
        }
        return gridAreaBounds();
    }

    private Bounds modelSceneBounds(Bounds panel) {
        // Leaves 11 pixels at the top for the dimension and zoom line drawn by renderModelPanel.
        return new Bounds(panel.x() + 4, panel.y() + 11, panel.width() - 8, panel.height() - 12);
    }

    private Bounds layerBarBounds() {
        Bounds panel = mainPanelBounds();
        return new Bounds(panel.x() + 4, panel.y() + 4, panel.width() - 8, MAIN_BAR_HEIGHT);
    }

    private Bounds previousLayerButtonBounds() {
        Bounds bar = layerBarBounds();
        return new Bounds(bar.x(), bar.y(), BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    private Bounds nextLayerButtonBounds() {
        Bounds bar = layerBarBounds();
        return new Bounds(bar.right() - BUTTON_WIDTH, bar.y(), BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    private Bounds gridAreaBounds() {
        Bounds panel = mainPanelBounds();
        // The grid starts below the layer bar and keeps a 4-pixel inset.
        return new Bounds(panel.x() + 4, panel.y() + MAIN_BAR_HEIGHT + 4,
                panel.width() - 8, panel.height() - MAIN_BAR_HEIGHT - 8);
    }

    private Bounds tabBounds(ViewMode mode) {
        int totalWidth = this.bounds.width() - OUTER_PADDING * 2;
        // Two equal tabs share the padded width with a 2-pixel gap: width 160 gives 152, tabs of
        // 75, and the layers tab starts 77 pixels after the model tab.
        int tabWidth = (totalWidth - 2) / 2;
        int x = this.bounds.x() + OUTER_PADDING + (mode == ViewMode.LAYERS ? tabWidth + 2 : 0);
        return new Bounds(x, this.bounds.y() + 1, tabWidth, TAB_HEIGHT - 2);
    }

    // Returns the hovered cell as (row << 8 | column), or -1 when no cell is hit.
    private int layerCellCodeAt(int mouseX, int mouseY, int layer) {
        // Only the layers view has a grid to hit.
        if (this.viewModeSupplier.get() != ViewMode.LAYERS) {
            return -1;
        }
        Bounds gridArea = gridAreaBounds();
        if (!gridArea.contains(mouseX, mouseY)) {
            return -1;
        }
        int spacing = 1;
        int cellSize = cellSize(gridArea, spacing);
        int gridWidth = this.patternWidth * cellSize + (this.patternWidth - 1) * spacing;
        int gridHeight = this.patternDepth * cellSize + (this.patternDepth - 1) * spacing;
        int startX = gridArea.x() + (gridArea.width() - gridWidth) / 2;
        int startY = gridArea.y() + (gridArea.height() - gridHeight) / 2;
        // Rejects points in the margin around a centred grid that is smaller than its area.
        if (mouseX < startX || mouseY < startY || mouseX >= startX + gridWidth || mouseY >= startY + gridHeight) {
            return -1;
        }
        int localX = mouseX - startX;
        int localY = mouseY - startY;
        int stride = cellSize + spacing;
        // Dividing by the stride picks the cell, and the remainder tells whether the point is
        // inside it or in the 1-pixel gap: with 16-pixel cells a local X of 35 is column 2 and a
        // hit, while 33 is remainder 16, the gap, and returns -1.
        int column = localX / stride;
        int row = localY / stride;
        if (column < 0 || column >= this.patternWidth || row < 0 || row >= this.patternDepth) {
            return -1;
        }
        if (localX % stride >= cellSize || localY % stride >= cellSize) {
            return -1;
        }
        // The packed form keeps the column in the low eight bits, which the decoding callers
        // assume by masking with 0xFF.
        return row << 8 | column;
    }

    private char legendSymbolAt(int mouseX, int mouseY) {
        Bounds panel = legendPanelBounds();
        // Returns '\0' for no hit; tile layout repeats renderLegendPanel exactly so hover and
        // clicks match the drawn tiles.
        if (!panel.contains(mouseX, mouseY) || this.legendSymbols.isEmpty()) {
            return '\0';
        }
        int columns = legendColumns();
        int availableWidth = panel.width() - 8;
        int tileWidth = (availableWidth - (columns - 1) * LEGEND_ENTRY_GAP) / columns;
        int startY = panel.y() + LEGEND_HEADER_HEIGHT + 4;
        for (int index = 0; index < this.legendSymbols.size(); index++) {
            int row = index / columns;
            int column = index % columns;
            Bounds tile = new Bounds(panel.x() + 4 + column * (tileWidth + LEGEND_ENTRY_GAP),
                    startY + row * (LEGEND_ENTRY_HEIGHT + LEGEND_ENTRY_GAP),
                    tileWidth, LEGEND_ENTRY_HEIGHT);
            if (tile.contains(mouseX, mouseY)) {
                return this.legendSymbols.get(index);
            }
        }
        return '\0';
    }

    private int cellSize(Bounds gridArea, int spacing) {
        // Cell size is the smaller per-cell share of width and height, kept between 8 and 16: an
        // area 100 wide for 5 columns leaves 96, which gives 19, lowered to 16.
        int availableWidth = Math.max(8, gridArea.width() - Math.max(0, this.patternWidth - 1) * spacing);
        int availableHeight = Math.max(8, gridArea.height() - Math.max(0, this.patternDepth - 1) * spacing);
        return Math.max(8, Math.min(16, Math.min(availableWidth / this.patternWidth, availableHeight / this.patternDepth)));
    }

    private int maxScroll() {
        // Constant for a widget, since contentHeight and bounds are both final.
        return MaterialInspectorFormatter.maxScroll(this.contentHeight, this.bounds.height());
    }

    private int accentColor(char symbol) {
        return this.accentCache.computeIfAbsent(symbol, key -> {
            if (!hasVisibleIngredient(key)) {
                return -7694429;
            }
            // The accent comes from the character code: 'A' is 65, 65 * 37 = 2405, and 2405 mod
            // 360 = 245 gives 245 / 360, about 0.68, with full alpha forced on the result.
            float hue = ((key * 37) % 360) / 360.0f;
            return 0xFF000000 | class_3532.method_15369(hue, 0.42f, 0.95f);
        });
    }

    private int withAlpha(int color, int alpha) {
        // Replaces only the top byte: the colour 0xFF336699 with alpha 0x3C becomes 0x3C336699.
        return class_3532.method_15340(alpha, 0, 255) << 24 | (color & 0x00FFFFFF);
    }

    private int lighten(int color, float amount) {
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        // Moves each channel part of the way toward 255: red 100 with amount 0.25 becomes 100 + 38
        // = 138, and the result always has full alpha.
        red += (int) ((255 - red) * amount);
        green += (int) ((255 - green) * amount);
        blue += (int) ((255 - blue) * amount);
        return 0xFF000000 | class_3532.method_15340(red, 0, 255) << 16
                | class_3532.method_15340(green, 0, 255) << 8
                | class_3532.method_15340(blue, 0, 255);
    }

    private float computePivotRadius(float pivotX, float pivotY, float pivotZ) {
        // 0.75 is the lowest squared value allowed, so even a single cell keeps a radius of at
        // least about 0.87 and the scale stays finite.
        float maxDistanceSq = 0.75f;
        for (MultiblockPattern.PatternEntry entry : this.entries) {
            class_2382 offset = renderOffset(entry);
            maxDistanceSq = Math.max(maxDistanceSq, farthestCornerDistanceSq(offset, pivotX, pivotY, pivotZ));
        }
        return class_3532.method_15355(maxDistanceSq);
    }

    private float farthestCornerDistanceSq(class_2382 offset, float pivotX, float pivotY, float pivotZ) {
        float maxDistanceSq = 0.0f;
        // Checks all eight corners of the unit cube at the offset, since the farthest point of a
        // block from the pivot is always a corner.
        for (int x = 0; x <= 1; x++) {
            for (int y = 0; y <= 1; y++) {
                for (int z = 0; z <= 1; z++) {
                    float dx = offset.method_10263() + x - pivotX;
                    float dy = offset.method_10264() + y - pivotY;
                    float dz = offset.method_10260() + z - pivotZ;
                    maxDistanceSq = Math.max(maxDistanceSq, dx * dx + dy * dy + dz * dz);
                }
            }
        }
        return maxDistanceSq;
    }

    private float computeMaxModelZoom() {
        Bounds scene = modelSceneBounds(mainPanelBounds());
        float availableWidth = Math.max(24.0f, scene.width() - 20.0f);
        float availableHeight = Math.max(24.0f, scene.height() - 20.0f);
        float pivotDiameter = Math.max(1.75f, this.pivotRadius * 2.0f);
        float baseScale = Math.min(availableWidth / pivotDiameter, availableHeight / pivotDiameter) * 0.95f;
        // Keeps the zoomed model within the depth budget: a base scale of 15.8 and a radius of 3
        // give 156 / 47.4, about 3.29, and a result below 1 is raised to 1 so the default zoom is
        // always allowed.
        float safeZoom = (MODEL_DEPTH - MODEL_DEPTH_MARGIN) / Math.max(1.0f, baseScale * Math.max(1.0f, this.pivotRadius));
        return Math.max(1.0f, safeZoom);
    }
}
