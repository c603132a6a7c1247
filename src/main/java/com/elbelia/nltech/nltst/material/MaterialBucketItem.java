/*
 * A bucket item tied to one material id. Its name comes from the material registry, with a molten
 * prefix for molten fluids. Using it on a block places the material's registered fluid block and
 * hands back an empty vanilla bucket unless the player is in creative mode.
 */
package com.elbelia.nltech.nltst.material;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public class MaterialBucketItem extends class_1792 {
	private final class_2960 materialId;

	public MaterialBucketItem(class_2960 materialId, class_1792.class_1793 settings) {
		super(settings);
		this.materialId = materialId;
	}

	public class_2960 materialId() {
		return materialId;
	}

	@Override
	public class_2561 method_7864(class_1799 stack) {
		NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
		if (material == null) {
			return super.method_7864(stack);
		}
		class_2561 materialName = class_2561.method_43471(material.translationKey());
		// Only molten fluids get the extra name wrapper; other fluids show the plain material
		// name.
		if (material.fluid() != null && material.fluid().kind() == NltstMaterialRegistry.FluidKind.MOLTEN) {
			materialName = class_2561.method_43469("material.nltst.molten_name", materialName);
		}
		return class_2561.method_43469("item.nltst.material_bucket", materialName);
	}

	@Override
	public class_1269 method_7884(class_1838 context) {
		NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
		// PASS, rather than FAIL, when the material is unknown, not placeable, or has no fluid
		// block, so the use can fall through to other handling.
		if (material == null || !material.placeable()) {
			return class_1269.field_5811;
		}

		NltstMaterialRegistry.RegisteredContent content = NltstMaterialRegistry.getRegisteredContent(materialId);
		if (content.fluidBlock() == null) {
			return class_1269.field_5811;
		}

		class_1937 world = context.method_8045();
		class_2338 targetPos = context.method_8037();
		class_2680 targetState = world.method_8320(targetPos);
		// The fluid goes into the clicked block if it can be replaced; otherwise it goes into the
		// neighbour on the clicked face.
		class_2338 placePos = targetState.method_26166(new class_1750(context))
				? targetPos
				: targetPos.method_10093(context.method_8038());
		class_2680 placeState = world.method_8320(placePos);
		// FAIL when the chosen spot cannot be replaced or the block cannot be set, and the bucket
		// is then kept.
		if (!placeState.method_26166(new class_1750(context))) {
			return class_1269.field_5814;
		}
		if (!world.method_8501(placePos, content.fluidBlock().method_9564())) {
			return class_1269.field_5814;
		}

		world.method_8396(null, placePos, class_3417.field_14834, class_3419.field_15245, 1.0f, 1.0f);
		class_1657 player = context.method_8036();
		// Survival players lose one bucket. The empty bucket replaces the held stack if that stack
		// is now empty; otherwise it goes into the inventory, or is dropped when the inventory is
		// full.
		if (player != null && !player.method_31549().field_7477) {
			class_1799 stack = context.method_8041();
			stack.method_7934(1);
			class_1799 emptyBucket = new class_1799(class_1802.field_8550);
			if (stack.method_7960()) {
				player.method_6122(context.method_20287(), emptyBucket);
			} else if (!player.method_31548().method_7394(emptyBucket)) {
				player.method_7328(emptyBucket, false);
			}
		}
		return class_1269.method_29236(world.field_9236);
	}
}
