/*
 * Each collision passes through the same steps: a gate that skips removed entities, spectators and
 * flying players; a drag vector for every entity; extra velocity damping for non-living entities;
 * and heat contact, run only on the server. All settings come from the material's viscosity class,
 * temperature, fuel and hazard tags.
 */
package com.elbelia.nltech.nltst.material;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;

/**
 * Applies drag, damping and heat contact to entities inside NLTST fluids,
 * driven by compiled material data instead of per-material world code.
 */
public final class MaterialFluidWorldBehavior {
	/**
	 * These multiply movement per axis, and lower means thicker. The vertical axis is always
	 * damped a little less than the horizontal ones.
	 */
	private static final class_243 LIGHT_DRAG = new class_243(0.92D, 0.96D, 0.92D);
	private static final class_243 MEDIUM_DRAG = new class_243(0.84D, 0.90D, 0.84D);
	private static final class_243 HEAVY_DRAG = new class_243(0.68D, 0.78D, 0.68D);
	private static final class_243 VERY_HEAVY_DRAG = new class_243(0.52D, 0.62D, 0.52D);
	/**
	 * Heat harms living entities only at or above this temperature, after the fuel and flammable
	 * adjustments. The two steps are how far past the threshold the harsher tiers begin.
	 */
	private static final int BASE_HEAT_CONTACT_THRESHOLD = 430;
	private static final int SEVERE_HEAT_STEP = 120;
	private static final int EXTREME_HEAT_STEP = 260;

	private MaterialFluidWorldBehavior() {
	}

	public static void applyEntityCollision(
			NltstMaterialRegistry.CompiledMaterial material,
			class_2680 state,
			class_1937 world,
			class_2338 pos,
			class_1297 entity
	) {
		if (!shouldProcess(entity)) {
			return;
		}

		entity.method_5844(state, dragVector(material.thermal().viscosityClass()));
		applyNonLivingDamping(entity, material.thermal().viscosityClass());
		if (!world.field_9236) {
			applyHeatContact(entity, material, world);
		}
	}

	private static boolean shouldProcess(class_1297 entity) {
		if (entity.method_31481() || entity.method_7325()) {
			return false;
		}
		return !(entity instanceof class_1657 player) || !player.method_31549().field_7479;
	}

	private static class_243 dragVector(String viscosityClass) {
		return switch (NltstMaterialRegistry.normalizeToken(viscosityClass)) {
			// Viscosity classes that match none of these, including blank ones, use medium drag.
			case "ultralight", "very_light", "thin", "light" -> LIGHT_DRAG;
			case "heavy", "thick" -> HEAVY_DRAG;
			case "very_heavy", "superheavy", "ultra", "tar" -> VERY_HEAVY_DRAG;
			default -> MEDIUM_DRAG;
		};
	}

	private static void applyNonLivingDamping(class_1297 entity, String viscosityClass) {
		if (entity instanceof class_1309) {
			return;
		}

		// Item entities lose a further 0.08: in a heavy fluid an item gets 0.64 horizontally and
		// 0.74 vertically.
		double damping = switch (NltstMaterialRegistry.normalizeToken(viscosityClass)) {
			case "ultralight", "very_light", "thin", "light" -> 0.94D;
			case "heavy", "thick" -> 0.72D;
			case "very_heavy", "superheavy", "ultra", "tar" -> 0.56D;
			default -> 0.84D;
		};
		if (entity instanceof class_1542) {
			damping -= 0.08D;
		}

		// The vertical factor is damping plus 0.10, capped at 0.96, so a light fluid gives 0.94
		// and 0.96.
		entity.method_18799(entity.method_18798().method_18805(damping, Math.min(0.96D, damping + 0.10D), damping));
	}

	private static void applyHeatContact(class_1297 entity, NltstMaterialRegistry.CompiledMaterial material, class_1937 world) {
		// Materials tagged contact_safe never burn, however hot they are.
		if (!(entity instanceof class_1309 living) || material.hasHazard("contact_safe")) {
			return;
		}

		int threshold = contactHeatThreshold(material);
		int temperature = material.thermal().temperature();
		if (temperature < threshold) {
			return;
		}

		int delta = temperature - threshold;
		// Adding the entity id spreads hits across ticks. A 600° non-fuel material has delta 170,
		// so it hits every 12 ticks for 2 damage and 2 seconds of fire.
		int interval = delta >= EXTREME_HEAT_STEP ? 8 : delta >= SEVERE_HEAT_STEP ? 12 : 20;
		if ((world.method_8510() + entity.method_5628()) % interval != 0L) {
			return;
		}

		float damage = delta >= EXTREME_HEAT_STEP ? 3.0F : delta >= SEVERE_HEAT_STEP ? 2.0F : 1.0F;
		int fireSeconds = material.hasHazard("flammable")
				? (delta >= EXTREME_HEAT_STEP ? 8 : delta >= SEVERE_HEAT_STEP ? 5 : 3)
				: (delta >= EXTREME_HEAT_STEP ? 4 : delta >= SEVERE_HEAT_STEP ? 2 : 1);

		// Fire-immune entities are not set alight, but they still take the damage.
		if (!living.method_5753()) {
			living.method_5639(fireSeconds);
		}
		living.method_5643(living.method_48923().method_48817(), damage);
	}

	/**
	 * A fuel pulls the threshold down to its ignition temperature, but not below 320, and
	 * flammable takes off another 20. Ignition 300 with flammable gives a threshold of 300.
	 */
	private static int contactHeatThreshold(NltstMaterialRegistry.CompiledMaterial material) {
		int threshold = BASE_HEAT_CONTACT_THRESHOLD;
		if (material.fuel() != null) {
			threshold = Math.min(threshold, Math.max(320, material.fuel().ignitionTemperature()));
		}
		if (material.hasHazard("flammable")) {
			threshold -= 20;
		}
		return threshold;
	}
}
