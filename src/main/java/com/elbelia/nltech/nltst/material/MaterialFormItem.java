/*
 * An item for one form of a material, or for an empty container form when no material is set. Its
 * name comes from the registry, with special cases for molten cell contents and for dusts that
 * drop the form suffix.
 */
package com.elbelia.nltech.nltst.material;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

public class MaterialFormItem extends class_1792 {
	private final @Nullable class_2960 materialId;
	private final NltstMaterialRegistry.ManifestationType manifestationType;

	public MaterialFormItem(
			@Nullable class_2960 materialId,
			NltstMaterialRegistry.ManifestationType manifestationType,
			class_1792.class_1793 settings
	) {
		super(settings);
		this.materialId = materialId;
		this.manifestationType = manifestationType;
	}

	public @Nullable class_2960 materialId() {
		return materialId;
	}

	public NltstMaterialRegistry.ManifestationType manifestationType() {
		return manifestationType;
	}

	@Override
	public class_2561 method_7864(class_1799 stack) {
		// With no material, the form's serialized name picks its own key, made as
		// "item.nltst.empty_" followed by that name.
		if (materialId == null) {
			return class_2561.method_43471("item.nltst.empty_" + manifestationType.serializedName());
		}

		NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
		if (material == null) {
			return super.method_7864(stack);
		}

		class_5250 materialName = class_2561.method_43471(material.translationKey());
		// Only the three cell sizes show fluid state, so molten contents are wrapped in the molten
		// name.
		if ((manifestationType == NltstMaterialRegistry.ManifestationType.SMALL_CELL
				|| manifestationType == NltstMaterialRegistry.ManifestationType.MEDIUM_CELL
				|| manifestationType == NltstMaterialRegistry.ManifestationType.LARGE_CELL)
				&& material.fluid() != null
				&& material.fluid().kind() == NltstMaterialRegistry.FluidKind.MOLTEN) {
			materialName = class_2561.method_43469("material.nltst.molten_name", materialName);
		}
		// A dust whose material has the name_without_form_suffix tag shows just the material name.
		if (manifestationType == NltstMaterialRegistry.ManifestationType.DUST
				&& material.hasTag("name_without_form_suffix")) {
			return materialName;
		}

		return materialName
				.method_10852(class_2561.method_43470(" "))
				.method_10852(class_2561.method_43471(manifestationType.translationKey()));
	}
}
