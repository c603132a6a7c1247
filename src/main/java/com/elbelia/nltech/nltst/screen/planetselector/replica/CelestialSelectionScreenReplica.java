/*
 * Adds a clickable catalog list and a status panel to the orbit map's sidebar, plus a mode plate
 * and a close plate along the top. Clicks are checked against the close plate first, then the
 * catalog rows, and only then passed to the map's own body picking and dragging. Rendering draws
 * the map first and paints every panel over it. mapMode and canCreateStations only change label
 * text here.
 */
package com.elbelia.nltech.nltst.screen.planetselector.replica;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Planet selector screen: a body catalog in the sidebar, a selection status panel,
 * a mode label ("Map" or "Travel") and a close plate.
 */
@Environment(EnvType.CLIENT)
public class CelestialSelectionScreenReplica extends CelestialScreenReplica {
    /**
     * Drawing and hit-testing both place row i at LIST_START_Y + i * LIST_ROW_HEIGHT.
     */
    private static final int LIST_START_Y = 48;
    private static final int LIST_ROW_HEIGHT = 15;

    private final boolean mapMode;
    private final boolean canCreateStations;

    public CelestialSelectionScreenReplica(boolean mapMode, boolean canCreateStations) {
        super(class_2561.method_43471("screen.nltst.planet_selector.title"));
        this.mapMode = mapMode;
        this.canCreateStations = canCreateStations;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
    }

    /**
     * A left click on the close plate calls method_1507 with null on field_22787 when that field
     * is set, and it is consumed even when the field is null.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && this.inExitPlate(mouseX, mouseY)) {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(null);
            }
            return true;
        }

        if (button == 0 && mouseX >= 8 && mouseX <= this.sidebarWidth() - 8) {
            // The cast truncates toward zero, so y 40 still yields index 0, which the mouseY test
            // below rejects; y 80 gives 32 / 15 = 2, the third body.
            int index = (int) ((mouseY - LIST_START_Y) / LIST_ROW_HEIGHT);
            if (mouseY >= LIST_START_Y && index >= 0 && index < this.getBodies().size()) {
                if (mouseY < LIST_START_Y + (this.getBodies().size() * LIST_ROW_HEIGHT)) {
                    this.selectBody(index);
                    return true;
                }
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Calling the base render first puts every panel here on top of the map.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        this.drawAngularPlate(context, 8, 24, this.sidebarWidth() - 8, 42, 0xFF2D445E, 0xFF1AE1FF, 0xA0101721);
        context.method_27535(this.field_22793, class_2561.method_43470("Catalog"), 14, 30, 0xFFFFFF55);

        for (int i = 0; i < this.getBodies().size(); ++i) {
            CelestialBodyVisual body = this.getBodies().get(i);
            int y = LIST_START_Y + (i * LIST_ROW_HEIGHT);
            boolean selected = i == this.selectedBody;
            int color = this.catalogColorFor(body);

            // The plate spans y - 1 to y + 11 of a 15 px pitch; the gap below it still hit-tests
            // as this row.
            int plateRight = this.sidebarWidth() - 10;
            int rowTop = y - 1;
            int rowBottom = y + 11;
            this.drawAngularPlate(
                context,
                10,
                rowTop,
                plateRight,
                rowBottom,
                selected ? 0xFF8FD4FF : 0xFF2DA0FF,
                selected ? 0xFF1D6C96 : 0xFF1A2737,
                selected ? 0xA0283F54 : 0x9011161D
            );

            int fillInset = selected ? 6 : 4;
            // The tint keeps the catalog colour's RGB with alpha 0x44 when selected or 0x22
            // otherwise, and a selected row is inset 2 px further.
            context.method_25294(10 + fillInset, rowTop + 2, plateRight - 4, rowBottom - 2, (selected ? 0x44000000 : 0x22000000) | (color & 0x00FFFFFF));

            // A 7 by 7 dark swatch frame with a 5 by 5 access-colour square inside.
            context.method_25294(14, y + 2, 21, y + 9, 0xFF05080C);
            context.method_25294(15, y + 3, 20, y + 8, color);
            context.method_27535(this.field_22793, class_2561.method_43470(body.name().toUpperCase()), 24, y, 0xFFFFFFFF);
        }

        this.drawAngularPlate(context, 8, this.field_22790 - 38, this.sidebarWidth() - 8, this.field_22790 - 12, 0xFF2DA0FF, 0xFF101A28, 0xA0101721);
        context.method_27535(this.field_22793, class_2561.method_43470("Selected: " + this.selectedBodyName()), 12, this.field_22790 - 34, 0xFFFFFFFF);
        context.method_27535(this.field_22793, class_2561.method_43470("State: " + this.selectionStateLabel()), 12, this.field_22790 - 22, 0xFF9FD6FF);

        // The mode plate ends 170 px right of the sidebar, or at the screen edge if that comes
        // first.
        int topLeftRight = Math.min(this.field_22789, this.sidebarWidth() + 170);
        this.drawAngularPlate(context, this.sidebarWidth() + 8, 2, topLeftRight, 20, 0xFF4CE6FF, 0xFF121E2B, 0xE0141B25);
        context.method_27535(this.field_22793, class_2561.method_43470(this.mapMode ? "Map" : "Travel"), this.sidebarWidth() + 14, 8, 0xFFFFFFFF);

        int exitRight = this.exitPlateRight();
        int exitLeft = this.exitPlateLeft();
        this.drawAngularPlate(context, exitLeft, 2, exitRight, 20, 0xFFFF4141, 0xFF2A1111, 0xE0241111);
        context.method_27534(this.field_22793, class_2561.method_43470(this.canCreateStations ? "Close | Station" : "Close"), (exitLeft + exitRight) / 2, 8, 0xFFFFFFFF);
    }

    private String selectionStateLabel() {
        return switch (this.selectionState) {
            case UNSELECTED -> "None";
            case SELECTED -> "Selected";
            case ZOOMED -> "Zoomed";
        };
    }

    /**
     * Kept at least 6 px right of the mode plate, otherwise 106 px from the right edge; width 800
     * with a 156 px sidebar gives max(332, 694) = 694.
     */
    private int exitPlateLeft() {
        return Math.max(this.sidebarWidth() + 176, this.field_22789 - 106);
    }

    private int exitPlateRight() {
        return this.field_22789 - 8;
    }

    /**
     * Uses the same bounds the plate is drawn with, so the clickable area follows the sidebar
     * width.
     */
    private boolean inExitPlate(double mouseX, double mouseY) {
        return mouseX >= this.exitPlateLeft() && mouseX <= this.exitPlateRight() && mouseY >= 2 && mouseY <= 20;
    }

    /**
     * The four edges are shortened by cut at both ends so the corners look clipped, and short
     * accent marks sit at the top-left and bottom-right.
     */
    private void drawAngularPlate(class_332 context, int left, int top, int right, int bottom, int lineColor, int accentColor, int baseColor) {
        int cut = 4;
        context.method_25294(left, top, right, bottom, baseColor);
        context.method_25294(left + cut, top, right - cut, top + 1, lineColor);
        context.method_25294(left + cut, bottom - 1, right - cut, bottom, lineColor);
        context.method_25294(left, top + cut, left + 1, bottom - cut, lineColor);
        context.method_25294(right - 1, top + cut, right, bottom - cut, lineColor);

        context.method_25294(left + 1, top + 1, left + cut + 1, top + 2, accentColor);
        context.method_25294(right - cut - 1, bottom - 2, right - 1, bottom - 1, accentColor);
    }
}
