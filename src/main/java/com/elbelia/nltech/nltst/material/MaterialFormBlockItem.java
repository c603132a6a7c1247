/*
 * A block item that names itself from its material and form type. Grade ores get a name assembled
 * from parts, and every other form is the material name followed by the form's translated suffix.
 */
package com.elbelia.nltech.nltst.material;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

public class MaterialFormBlockItem extends class_1747 {
	private final class_2960 materialId;
	private final NltstMaterialRegistry.ManifestationType manifestationType;

	public MaterialFormBlockItem(class_2248 block, class_2960 materialId, NltstMaterialRegistry.ManifestationType manifestationType, class_1792.class_1793 settings) {
		super(block, settings);
		this.materialId = materialId;
		this.manifestationType = manifestationType;
	}

	public class_2960 materialId() {
		return materialId;
	}

	public NltstMaterialRegistry.ManifestationType manifestationType() {
		return manifestationType;
	}

	@Override
	public class_2561 method_7864(class_1799 stack) {
		NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
		if (material == null) {
			return super.method_7864(stack);
		}

		// Grade ore names are built from literal English parts, such as "Deepslate " + grade + " "
		// + material + " Ore". Only the material part is translated.
		if (manifestationType.isGradeOre()) {
			class_2561 materialName = class_2561.method_43471(material.translationKey());
			class_5250 name = class_2561.method_43470("");
			if (manifestationType.oreHost() == NltstMaterialRegistry.OreHost.DEEPSLATE) {
				name.method_10852(class_2561.method_43470("Deepslate "));
			}
			name.method_10852(class_2561.method_43470(manifestationType.oreGrade().displayName()))
					.method_10852(class_2561.method_43470(" "))
					.method_10852(materialName)
					.method_10852(class_2561.method_43470(" Ore"));
			return name;
		}

		// If the material is not in the registry, the vanilla name is used instead.
		return class_2561.method_43471(material.translationKey())
				.method_27693(" ")
				.method_10852(class_2561.method_43471(manifestationType.translationKey()));
	}
}
