/*
 * Holds mutable view state for the planet selector: two zoom values, a position, a selection state
 * and a tick counter. The tick method advances the counter by one per call, and setSelectionState
 * resets it to zero. The counter therefore measures ticks since the last selection change. No
 * setter clamps or validates its value, and a new instance starts unselected with both zooms at
 * zero.
 */
package com.elbelia.nltech.nltst.screen.planetselector;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_241;

@Environment(EnvType.CLIENT)
public final class PlanetSelectorState {
    private float zoom = 0.0F;
    private float planetZoom = 0.0F;
    private float ticksSinceSelection = 0.0F;
    private SelectionState selectionState = SelectionState.UNSELECTED;
    private class_241 position = class_241.field_1340;

    public void tick() {
        // Counts calls rather than elapsed time, so the counter only advances if the owner calls
        // tick regularly.
        this.ticksSinceSelection += 1.0F;
    }

    public float getZoom() {
        return this.zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getPlanetZoom() {
        return this.planetZoom;
    }

    public void setPlanetZoom(float planetZoom) {
        this.planetZoom = planetZoom;
    }

    public float getTicksSinceSelection() {
        return this.ticksSinceSelection;
    }

    public SelectionState getSelectionState() {
        return this.selectionState;
    }

    /**
     * Resets the counter even when the new state equals the current one.
     */
    public void setSelectionState(SelectionState selectionState) {
        this.selectionState = selectionState;
        this.ticksSinceSelection = 0.0F;
    }

    public class_241 getPosition() {
        return this.position;
    }

    public void setPosition(class_241 position) {
        this.position = position;
    }

    @Environment(EnvType.CLIENT)
    public enum SelectionState {
        UNSELECTED,
        SELECTED,
        ZOOMED
    }
}
