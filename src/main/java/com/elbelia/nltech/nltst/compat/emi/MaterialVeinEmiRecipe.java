/*
 * Builds a client-side EMI recipe entry that describes where a material's ore generates, as
 * readable text lines plus ore-block icons. create() drops materials that have no worldgen data or
 * no ore item that EMI may show. It then picks the icons, builds the text from the resource
 * province profile and any extra ore features, and passes both to the constructor. The entry has
 * no outputs, and its inputs reuse MaterialEmiRecipe's anchor-based search inputs.
 * getDisplayHeight and addWidgets both size one MaterialVeinWidget from the same lines.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class MaterialVeinEmiRecipe implements EmiRecipe {
	private final class_2960 id;
	private final List<EmiIngredient> inputs;
	private final String title;
	private final List<EmiStack> oreIcons;
	private final List<String> lines;

	private MaterialVeinEmiRecipe(
		NltstMaterialRegistry.CompiledMaterial material,
		String title,
		List<EmiStack> oreIcons,
		List<String> lines
	) {
		// Only the path of the material id is kept, so a material with id path "copper" gets the
		// id nltst:material_veins/copper.
		this.id = new class_2960("nltst", "material_veins/" + material.id().method_12832());
		List<EmiStack> anchors = MaterialEmiRecipe.buildAnchors(material);
		this.inputs = MaterialEmiRecipe.buildSearchInputs(material, anchors);
		this.title = title;
		// List.copyOf makes immutable copies, so later changes to the caller's lists cannot alter
		// what is shown.
		this.oreIcons = List.copyOf(oreIcons);
		this.lines = List.copyOf(lines);
	}

	@Nullable
	public static MaterialVeinEmiRecipe create(NltstMaterialRegistry.CompiledMaterial material) {
		NltstMaterialRegistry.WorldgenProfile worldgen = material.worldgen();
		// Returns null when there is no worldgen profile, or when it has neither a province nor
		// any ore feature, so callers must handle a null result.
		if (worldgen == null || (worldgen.resourceProvince() == null && worldgen.oreFeatures().isEmpty())) {
			return null;
		}
		// Prefer the low-grade ore blocks as icons, falling back to the regular ores.
		List<EmiStack> oreIcons = new ArrayList<>();
		addOreIcon(oreIcons, material, NltstMaterialRegistry.ManifestationType.ORE_STONE_LOW);
		addOreIcon(oreIcons, material, NltstMaterialRegistry.ManifestationType.ORE_DEEPSLATE_LOW);
		// Regular ores are tried only when neither low-grade variant produced an icon.
		if (oreIcons.isEmpty()) {
			addOreIcon(oreIcons, material, NltstMaterialRegistry.ManifestationType.ORE_STONE);
			addOreIcon(oreIcons, material, NltstMaterialRegistry.ManifestationType.ORE_DEEPSLATE);
		}
		// Even with worldgen data, a material with no displayable ore item gets no entry.
		if (oreIcons.isEmpty()) {
			return null;
		}

		List<String> lines = buildLines(material, worldgen);
		// Only the material name is translated and the suffix is a fixed English string, so a name
		// of "Copper" becomes "Copper Vein".
		String title = class_2561.method_43471(material.translationKey()).getString() + " Vein";
		return new MaterialVeinEmiRecipe(material, title, oreIcons, lines);
	}

	@Override
	public EmiRecipeCategory getCategory() {
		return NltstEmiPlugin.MATERIAL_VEINS_CATEGORY;
	}

	@Override
	public class_2960 getId() {
		return id;
	}

	@Override
	public List<EmiIngredient> getInputs() {
		return inputs;
	}

	@Override
	public List<EmiStack> getOutputs() {
		return List.of();
	}

	@Override
	public boolean supportsRecipeTree() {
		return false;
	}

	@Override
	public int getDisplayWidth() {
		return 220;
	}

	@Override
	public int getDisplayHeight() {
		// The height depends on how many wrapped lines fit in the fixed 220 width, with a minimum
		// applied inside heightFor.
		return MaterialVeinWidget.heightFor(lines, getDisplayWidth());
	}

	@Override
	public void addWidgets(WidgetHolder widgets) {
		int width = MaterialInspectorFormatter.visibleWidth(widgets, getDisplayWidth());
		int height = MaterialInspectorFormatter.visibleHeight(widgets, getDisplayHeight());
		// If the visible area has no width or height, nothing is added rather than building a
		// widget of zero size.
		if (width <= 0 || height <= 0) {
			return;
		}
		widgets.add(new MaterialVeinWidget(0, 0, width, height, title, oreIcons, lines));
	}

	private static void addOreIcon(
		List<EmiStack> oreIcons,
		NltstMaterialRegistry.CompiledMaterial material,
		NltstMaterialRegistry.ManifestationType type
	) {
		NltstMaterialRegistry.CompiledManifestation manifestation = material.manifestation(type);
		// Skips a manifestation that is missing, hidden from EMI, or has no item.
		if (manifestation == null || !manifestation.showsInEmi() || manifestation.content() == null || manifestation.content().item() == null) {
			return;
		}
		oreIcons.add(EmiStack.of(manifestation.content().item()));
	}

	private static List<String> buildLines(
		NltstMaterialRegistry.CompiledMaterial material,
		NltstMaterialRegistry.WorldgenProfile worldgen
	) {
		List<String> lines = new ArrayList<>();

		NltstMaterialRegistry.ResourceProvinceProfile province = worldgen.resourceProvince();
		if (province != null) {
			// With a province, lines follow a fixed order: main ore, nearby ores, dimensions,
			// depth, best and poor places, abundance, then the optional center note.
			lines.add("Main ore: " + materialName(province.primaryOre()));
			if (!province.secondaryOres().isEmpty()) {
				lines.add("Often near: " + joinIdentifiers(province.secondaryOres()));
			}

			lines.add("Found in: " + joinNames(province.dimensions()));
			lines.add("Best around Y " + province.depth().preferredY() + " (" + province.depth().minY() + " to " + province.depth().maxY() + ")");

			addBestPlacesLine(lines, province.terrainWeights(), province.biomeWeights());
			addAvoidLine(lines, province.terrainWeights(), province.biomeWeights());

			lines.add("Abundance: " + abundanceHint(province.density().core()));
			// The note is added only when core density is strictly greater than outer density.
			if (province.density().core() > province.density().outer()) {
				lines.add("Richer near the center of a deposit.");
			}
		} else {
			// Without a province, the main ore is simply the material's own translated name.
			lines.add("Main ore: " + class_2561.method_43471(material.translationKey()).getString());
		}

		boolean addedPatchHeader = false;
		// The header goes in once, before the first feature, and is left out when there are no
		// features. A feature whose dimension and host lists are both empty adds nothing more.
		for (NltstMaterialRegistry.OreFeatureDefinition feature : worldgen.oreFeatures()) {
			if (!addedPatchHeader) {
				lines.add("Can also appear in smaller patches.");
				addedPatchHeader = true;
			}
			if (!feature.dimensions().isEmpty()) {
				lines.add("Patch worlds: " + joinNames(feature.dimensions()));
			}
			if (!feature.hosts().isEmpty()) {
				lines.add("Host rock: " + joinNames(feature.hosts()));
			}
		}

		return List.copyOf(lines);
	}

	private static void addBestPlacesLine(
		List<String> lines,
		Map<String, Double> terrainWeights,
		Map<String, Double> biomeWeights
	) {
		List<String> names = new ArrayList<>();
		// Takes up to 3 terrain names and 2 biome names, removes duplicates in order, and keeps at
		// most 4. For example, terrain Mountain 2.0, Forest 1.0, Ocean 0.5 and biome Forest 0.8,
		// Badlands 0.3 give Mountains, Forests, Oceans, Badlands.
		names.addAll(topNames(terrainWeights, 0.0, 3));
		names.addAll(topNames(biomeWeights, 0.0, 2));
		List<String> unique = List.copyOf(new LinkedHashSet<>(names));
		if (!unique.isEmpty()) {
			lines.add("Best places: " + String.join(", ", unique.subList(0, Math.min(4, unique.size()))));
		}
	}

	private static void addAvoidLine(
		List<String> lines,
		Map<String, Double> terrainWeights,
		Map<String, Double> biomeWeights
	) {
		List<String> names = new ArrayList<>();
		// Takes up to 2 names with a weight of zero or less from each map, alphabetical by raw
		// key, then keeps at most 3 unique names.
		names.addAll(lowNames(terrainWeights, 2));
		names.addAll(lowNames(biomeWeights, 2));
		List<String> unique = List.copyOf(new LinkedHashSet<>(names));
		if (!unique.isEmpty()) {
			lines.add("Poor places: " + String.join(", ", unique.subList(0, Math.min(3, unique.size()))));
		}
	}

	private static List<String> topNames(Map<String, Double> values, double minimum, int limit) {
		// Keeps only weights strictly above the minimum, sorts highest first and breaks ties by
		// raw key, so the result is the same for any map order.
		return values.entrySet().stream()
			.filter(entry -> entry.getValue() > minimum)
			.sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder()).thenComparing(Map.Entry::getKey))
			.limit(limit)
			.map(entry -> displayName(entry.getKey()))
			.toList();
	}

	private static List<String> lowNames(Map<String, Double> values, int limit) {
		return values.entrySet().stream()
			.filter(entry -> entry.getValue() <= 0.0)
			.sorted(Map.Entry.comparingByKey())
			.limit(limit)
			.map(entry -> displayName(entry.getKey()))
			.toList();
	}

	private static String joinIdentifiers(List<class_2960> identifiers) {
		// An empty list joins to an empty string.
		return identifiers.stream()
			.map(MaterialVeinEmiRecipe::materialName)
			.reduce((left, right) -> left + ", " + right)
			.orElse("");
	}

	private static String joinNames(Collection<String> rawNames) {
		return rawNames.stream()
			.map(MaterialVeinEmiRecipe::displayName)
			.reduce((left, right) -> left + ", " + right)
			.orElse("");
	}

	private static String materialName(class_2960 identifier) {
		NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(identifier);
		// An unregistered identifier falls back to its string form, formatted through displayName.
		return material == null ? displayName(identifier.toString()) : class_2561.method_43471(material.translationKey()).getString();
	}

	private static String displayName(String rawName) {
		// Strips a leading "#", everything up to the first colon and an "is_" prefix before
		// humanizing, so "#minecraft:is_mountain" is reduced to "mountain". A null name becomes
		// empty.
		String clean = rawName == null ? "" : rawName.trim();
		if (clean.startsWith("#")) {
			clean = clean.substring(1);
		}
		if (clean.contains(":")) {
			clean = clean.substring(clean.indexOf(':') + 1);
		}
		if (clean.startsWith("is_")) {
			clean = clean.substring("is_".length());
		}

		String normalized = MaterialInspectorFormatter.humanizeToken(clean);
		// Known humanized tokens are changed to plural or plainer phrases, and any other token
		// passes through unchanged.
		return switch (normalized) {
			case "Overworld" -> "Overworld";
			case "Moon" -> "Moon";
			case "Shallow Ocean Floor" -> "Shallow ocean floors";
			case "Deep Ocean Floor" -> "Deep ocean floors";
			case "Generic Underground" -> "Underground";
			case "Volcanic Or Basaltic" -> "Volcanic or basaltic areas";
			case "Mountain" -> "Mountains";
			case "Forest" -> "Forests";
			case "Ocean" -> "Oceans";
			case "Badlands" -> "Badlands";
			case "Highland" -> "Highlands";
			case "Plateau" -> "Plateaus";
			case "Dry Plateau" -> "Dry plateaus";
			case "Riverbed" -> "Riverbeds";
			default -> normalized;
		};
	}

	private static String abundanceHint(double coreDensity) {
		// The thresholds are checked from the top down, so a core density of 0.03 gives "decent"
		// and 0.02 gives "sparse".
		if (coreDensity >= 0.04) {
			return "rich once you find the center";
		}
		if (coreDensity >= 0.025) {
			return "decent";
		}
		return "sparse";
	}
}
