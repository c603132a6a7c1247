/*
 * Subclasses CelestialSelectionScreenReplica with no behaviour of its own, passing false and true
 * as its two constructor flags.
 */
package com.elbelia.nltech.nltst.screen.planetselector;

import com.elbelia.nltech.nltst.screen.planetselector.replica.CelestialSelectionScreenReplica;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PlanetSelectorScreen extends CelestialSelectionScreenReplica {
    public PlanetSelectorScreen() {
        super(false, true);
    }
}
