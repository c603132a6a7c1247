/*
 * A fluid block that remembers its material id and adds the material's drag and heat effects to
 * entities touching it.
 */
package com.elbelia.nltech.nltst.material;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2404;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3609;
import net.minecraft.class_4970;

public class MaterialFluidBlock extends class_2404 {
	private final class_2960 materialId;

	public MaterialFluidBlock(class_2960 materialId, class_3609 fluid, class_4970.class_2251 settings) {
		super(fluid, settings);
		this.materialId = materialId;
	}

	@Override
	public void method_9548(class_2680 state, class_1937 world, class_2338 pos, class_1297 entity) {
		// Vanilla collision runs first. An id the registry no longer knows leaves only that
		// vanilla behaviour.
		super.method_9548(state, world, pos, entity);
		NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
		if (material == null) {
			return;
		}
		MaterialFluidWorldBehavior.applyEntityCollision(material, state, world, pos, entity);
	}
}
