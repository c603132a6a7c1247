/*
 * Draws one material's manifestations as a 10×10 grid of slots, split into four 5×5 quadrants by a
 * 2-pixel gap, with one quadrant for each SectionKind. The constructor runs buildLayout once. It
 * places up to 25 entries per section inside that section's quadrant, records a SlotPlacement for
 * each entry that has an ingredient, and records HoverZones that carry tooltip text. Every stored
 * position is in unscrolled content coordinates. Rendering clips to the bounds and shifts the
 * drawing up by scrollOffset, and getTooltip adds scrollOffset back to the mouse before
 * hit-testing. Content height is fixed at DISPLAY_HEIGHT, so the widget scrolls only when its
 * bounds are shorter than 218 pixels.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.Widget;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5684;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class MaterialManifestationsWidget extends Widget {
    private static final int GRID_COLUMNS = 10;
    private static final int GRID_ROWS = 10;
    private static final int CELL_SIZE = 18;
    private static final int QUADRANT_SIZE = 5;
    private static final int CENTER_GAP = 2;
    /**
     * 10 * 18 + 2 = 182 pixels. The same sum gives GRID_HEIGHT, so the grid ends at 28 + 182 =
     * 210, inside the 218-pixel content.
     */
    private static final int GRID_WIDTH = GRID_COLUMNS * CELL_SIZE + CENTER_GAP;
    private static final int GRID_HEIGHT = GRID_ROWS * CELL_SIZE + CENTER_GAP;
    private static final int HEADER_Y = 6;
    private static final int GRID_TOP = 28;
    private static final int DISPLAY_HEIGHT = 218;
    private static final int BACKGROUND = 0xFFC6C6C6;
    private static final int SLOT_FILL = 0xFF8B8B8B;
    private static final int SLOT_LIGHT = 0xFFFFFFFF;
    private static final int SLOT_DARK = 0xFF373737;
    private static final int TITLE_COLOR = 0xFF000000;

    private final Bounds bounds;
    private final NltstMaterialRegistry.CompiledMaterial material;
    private final List<ManifestationSection> sections;
    private final List<HoverZone> hoverZones;
    private final List<SlotPlacement> slotPlacements;
    private final boolean renderIngredientPreviews;
    private final int contentHeight;
    /**
     * Content pixels hidden above the top edge. It is clamped to maxScroll on every render.
     */
    private int scrollOffset;

    public MaterialManifestationsWidget(int x, int y, int width, int height,
                                        NltstMaterialRegistry.CompiledMaterial material,
                                        List<EmiStack> anchors, List<ManifestationSection> sections,
                                        boolean renderIngredientPreviews) {
        this.bounds = new Bounds(x, y, width, height);
        this.material = material;
        // The layout and rendering read this immutable copy, so later changes to the caller's list
        // have no effect here.
        this.sections = List.copyOf(sections);
        this.renderIngredientPreviews = renderIngredientPreviews;
        this.contentHeight = DISPLAY_HEIGHT;
        this.scrollOffset = 0;

        // This must run after bounds, sections and renderIngredientPreviews are assigned, because
        // buildLayout and quadrant read all three.
        Layout layout = buildLayout();
        this.hoverZones = layout.hoverZones();
        this.slotPlacements = layout.slotPlacements();
    }

    /**
     * Ignores its argument and always reports the fixed content height, whatever the number of
     * sections or entries.
     */
    public static int heightFor(List<ManifestationSection> sections) {
        return DISPLAY_HEIGHT;
    }

    /**
     * The coordinates are absolute but unscrolled; they match the drawn slots only while
     * scrollOffset is 0.
     */
    public List<SlotPlacement> slotPlacements() {
        return slotPlacements;
    }

    @Override
    public Bounds getBounds() {
        return bounds;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int maxScroll = maxScroll();
        // Clamps an offset left over from a taller scroll range, for example after the bounds
        // changed.
        this.scrollOffset = Math.min(this.scrollOffset, maxScroll);
        MaterialInspectorFormatter.checkScrollCoverage("material-manifestations:" + material.id(), bounds.height(), 0,
                contentHeight, maxScroll);

        MaterialInspectorFormatter.withScissor(context, bounds, () -> {
            context.method_51448().method_22903();
            // Shifts everything drawn inside the scissor up by the scroll offset; the matching
            // push and pop keep the shift from reaching the scrollbar.
            context.method_51448().method_46416(0.0f, -scrollOffset, 0.0f);
            renderContents(context, delta);
            context.method_51448().method_22909();
        });

        // The scrollbar is drawn after the scissor closes, so it does not scroll with the content.
        MaterialInspectorFormatter.drawScrollbar(context, bounds, contentHeight, scrollOffset);
    }

    private void renderContents(class_332 context, float delta) {
        class_327 textRenderer = class_310.method_1551().field_1772;

        // Fills the full content height, not just the bounds, so the area revealed by scrolling
        // keeps the background.
        context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.y() + contentHeight, BACKGROUND);

        String title = class_2561.method_43471(material.translationKey()).getString();
        int titleWidth = Math.max(1, bounds.width() - 12);
        // Centres the title, with a left margin of at least 6. For a 200-wide bounds and 100-pixel
        // text, x = max(6, 50) = 50. For text wider than 188 pixels, the width is capped at 188,
        // giving (200 − 188) / 2 = 6.
        int titleX = bounds.x() + Math.max(6, (bounds.width()
                - Math.min(titleWidth, textRenderer.method_1727(title))) / 2);
        // Clips the title to a 10-pixel-high strip 12 pixels narrower than the widget, so a long
        // name is cut off instead of spilling over the edges.
        MaterialInspectorFormatter.withScissor(context,
                new Bounds(bounds.x() + 6, bounds.y() + HEADER_Y, titleWidth, 10),
                () -> context.method_51433(textRenderer, title, titleX, bounds.y() + HEADER_Y,
                        TITLE_COLOR, false));

        int gridLeft = gridLeft();
        int gridTop = bounds.y() + GRID_TOP;
        for (int row = 0; row < GRID_ROWS; row++) {
            for (int column = 0; column < GRID_COLUMNS; column++) {
                // Columns and rows from index 5 onward are pushed by CENTER_GAP, which opens the
                // 2-pixel cross between the quadrants.
                int x = gridLeft + column * CELL_SIZE + (column >= QUADRANT_SIZE ? CENTER_GAP : 0);
                int y = gridTop + row * CELL_SIZE + (row >= QUADRANT_SIZE ? CENTER_GAP : 0);
                drawChestSlot(context, x, y);
            }
        }

        if (renderIngredientPreviews) {
            for (SlotPlacement slotPlacement : slotPlacements) {
                // The +1 offset places the item inside the slot's one-pixel dark border.
                slotPlacement.ingredient().render(context, slotPlacement.x() + 1, slotPlacement.y() + 1, delta, 1);
            }
        }
    }

    @Override
    public List<class_5684> getTooltip(int mouseX, int mouseY) {
        // Converts the screen Y into content space, because the hover zones were laid out without
        // scrolling.
        int contentMouseY = mouseY + scrollOffset;
        // The first zone in list order that contains the point supplies the tooltip.
        for (HoverZone hoverZone : hoverZones) {
            if (hoverZone.bounds().contains(mouseX, contentMouseY)) {
                List<class_5684> tooltip = new ArrayList<>(hoverZone.tooltip().size());
                for (class_2561 line : hoverZone.tooltip()) {
                    tooltip.add(class_5684.method_32662(line.method_30937()));
                }
                return tooltip;
            }
        }
        return List.of();
    }

    public boolean handleExternalMouseScrolled(double mouseX, double mouseY, int unusedButton, double amount,
                                               double unusedY) {
        // Returning false lets the scroll event pass on when the pointer is outside the widget,
        // the amount is zero, or nothing can scroll.
        if (!bounds.contains((int) mouseX, (int) mouseY) || amount == 0.0 || maxScroll() <= 0) {
            return false;
        }
        // Scrolls in steps of one slot height (18 pixels).
        scrollOffset = MaterialInspectorFormatter.applyScroll(scrollOffset, maxScroll(), amount, CELL_SIZE);
        return true;
    }

    private Layout buildLayout() {
        List<SlotPlacement> localSlots = new ArrayList<>();
        List<HoverZone> localHoverZones = new ArrayList<>();
        for (ManifestationSection section : sections) {
            Quadrant quadrant = quadrant(section.kind());
            // Each quadrant holds at most 25 cells, so entries after the 25th in a section are not
            // placed at all.
            for (int index = 0; index < Math.min(section.entries().size(), QUADRANT_SIZE * QUADRANT_SIZE); index++) {
                ManifestationEntry entry = section.entries().get(index);
                // Fills the quadrant row by row. For index 7: column = 2 and row = 1, so the slot
                // is at quadrant.x + 36, quadrant.y + 18.
                int column = index % QUADRANT_SIZE;
                int row = index / QUADRANT_SIZE;
                int slotX = quadrant.x() + column * CELL_SIZE;
                int slotY = quadrant.y() + row * CELL_SIZE;
                Bounds slotBounds = new Bounds(slotX, slotY, CELL_SIZE, CELL_SIZE);
                if (entry.ingredient() != null) {
                    localSlots.add(new SlotPlacement(entry.ingredient(), slotX, slotY));
                    // A label tooltip is added only when previews are drawn. Otherwise this widget
                    // gives an ingredient slot no tooltip, and the returned SlotPlacement is left
                    // for other code to use.
                    if (renderIngredientPreviews) {
                        localHoverZones.add(new HoverZone(slotBounds,
                                List.of(class_2561.method_43470(entry.label()))));
                    }
                    continue;
                }
                // Entries without a stack still get a tooltip explaining the empty slot
                localHoverZones.add(new HoverZone(slotBounds, List.of(
                        class_2561.method_43470(entry.label()),
                        class_2561.method_43471("emi.nltst.material_manifestations.no_stack"))));
            }
        }
        // Both lists are made immutable before they are stored as the widget's fields.
        return new Layout(List.copyOf(localHoverZones), List.copyOf(localSlots));
    }

    private int gridLeft() {
        // Centres the 182-pixel grid horizontally; a bounds narrower than 182 gives a left edge
        // left of bounds.x.
        return bounds.x() + (bounds.width() - GRID_WIDTH) / 2;
    }

    private Quadrant quadrant(SectionKind kind) {
        // The two switches map each kind to a quadrant: fluids and gases top-left, solid forms
        // bottom-left, fabrication top-right, tools bottom-right.
        int startColumn = switch (kind) {
            case FLUIDS_GASES, SOLID_FORMS -> 0;
            case FABRICATION, TOOLS -> QUADRANT_SIZE;
        };
        int startRow = switch (kind) {
            case FLUIDS_GASES, FABRICATION -> 0;
            case SOLID_FORMS, TOOLS -> QUADRANT_SIZE;
        };
        // Uses the same gap rule as renderContents, so quadrants line up with the drawn slots. For
        // TOOLS: x = gridLeft + 90 + 2, y = bounds.y + 28 + 90 + 2.
        int x = gridLeft() + startColumn * CELL_SIZE + (startColumn >= QUADRANT_SIZE ? CENTER_GAP : 0);
        int y = bounds.y() + GRID_TOP + startRow * CELL_SIZE + (startRow >= QUADRANT_SIZE ? CENTER_GAP : 0);
        return new Quadrant(x, y, QUADRANT_SIZE * CELL_SIZE, QUADRANT_SIZE * CELL_SIZE);
    }

    private void drawChestSlot(class_332 context, int x, int y) {
        // A dark 18×18 square, then a gray inset one pixel in, then one-pixel light strips on the
        // inner top and left edges.
        context.method_25294(x, y, x + CELL_SIZE, y + CELL_SIZE, SLOT_DARK);
        context.method_25294(x + 1, y + 1, x + CELL_SIZE - 1, y + CELL_SIZE - 1, SLOT_FILL);
        context.method_25294(x + 1, y + 1, x + CELL_SIZE - 1, y + 2, SLOT_LIGHT);
        context.method_25294(x + 1, y + 1, x + 2, y + CELL_SIZE - 1, SLOT_LIGHT);
    }

    private int maxScroll() {
        // The content height is compared with the visible height here to get the scroll range.
        return MaterialInspectorFormatter.maxScroll(contentHeight, bounds.height());
    }

    @Environment(EnvType.CLIENT)
    private record Quadrant(int x, int y, int width, int height) {}

    @Environment(EnvType.CLIENT)
    public enum SectionKind {
        FLUIDS_GASES,
        SOLID_FORMS,
        FABRICATION,
        TOOLS;

        /**
         * Any manifestation type not listed returns null, so callers must handle types that belong
         * to no quadrant.
         */
        public static @Nullable SectionKind forType(NltstMaterialRegistry.ManifestationType type) {
            return switch (type) {
                case LIQUID, GAS, BUCKET, SMALL_CELL, MEDIUM_CELL, LARGE_CELL -> FLUIDS_GASES;
                case INGOT, DUST, IMPURE_DUST, TINY_DUST, NUGGET, CRUSHED, STORAGE_BLOCK -> SOLID_FORMS;
                case BOLT, ROD, PLATE, DOUBLE_PLATE, REINFORCEMENT -> FABRICATION;
                case HAMMER, FILE, DIE, DRAWPLATE, WRENCH, KNIFE, CRUSHING_SHARD -> TOOLS;
                default -> null;
            };
        }
    }

    @Environment(EnvType.CLIENT)
    public record ManifestationEntry(NltstMaterialRegistry.ManifestationType type, String label,
                                     @Nullable EmiIngredient ingredient,
                                     boolean placeholderOnly) {
        public @Nullable EmiIngredient ingredient() {
            return ingredient;
        }
    }

    @Environment(EnvType.CLIENT)
    public record ManifestationSection(SectionKind kind, List<ManifestationEntry> entries) {}

    @Environment(EnvType.CLIENT)
    public record SlotPlacement(EmiIngredient ingredient, int x, int y) {}

    /**
     * The bounds are in unscrolled content coordinates, one 18×18 cell each.
     */
    @Environment(EnvType.CLIENT)
    private record HoverZone(Bounds bounds, List<class_2561> tooltip) {}

    @Environment(EnvType.CLIENT)
    private record Layout(List<HoverZone> hoverZones, List<SlotPlacement> slotPlacements) {}
}
