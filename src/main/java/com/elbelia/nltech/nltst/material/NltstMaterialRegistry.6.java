package com.elbelia.nltech.nltst.material;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsPipeSize;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsTransportKind;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2404;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public final class NltstMaterialRegistry implements SimpleSynchronousResourceReloadListener {
	public record CompiledMaterial(
		class_2960 id,
		String translationKey,
		Set<String> categories,
		Set<String> tags,
		Set<String> families,
		MaterialState state,
		boolean visible,
		@Nullable FluidDefinition fluid,
		@Nullable GasDefinition gas,
		ThermalProfile thermal,
		@Nullable ToolingProfile tooling,
		@Nullable FuelProfile fuel,
		@Nullable DepositProfile deposit,
		@Nullable ChemistryProfile chemistry,
		@Nullable StorageProfile storage,
		RenderProfile render,
		UiProfile ui,
		@Nullable CompiledProcessingProfile processing,
		@Nullable ElectricalProfile electrical,
		@Nullable LogisticsProfile logistics,
		@Nullable WorldgenProfile worldgen,
		Map<ManifestationType, CompiledManifestation> manifestations,
		@Nullable RegisteredContent registeredContent
	) {
		/**
		 * The query is normalized but the stored set is not, so entries must already be in
		 * normalized form or they never match.
		 */
		public boolean hasCategory(String category) {
			return this.categories.contains(normalizeToken(category));
		}

		public boolean hasTag(String tag) {
			return this.tags.contains(normalizeToken(tag));
		}

		public boolean hasFamily(String family) {
			return this.families.contains(normalizeToken(family));
		}

		/**
		 * Requires both a fluid definition and its placeable flag; gas or solid materials are
		 * never placeable.
		 */
		public boolean placeable() {
			return this.fluid != null && this.fluid.placeable();
		}

		/**
		 * This depends only on a BUCKET manifestation, not on whether a fluid definition exists.
		 */
		public boolean bucketEnabled() {
			return this.manifestations.containsKey(ManifestationType.BUCKET);
		}

		public boolean fuelEnabled() {
			return this.fuel != null;
		}

		public boolean depositEnabled() {
			return this.deposit != null;
		}

		public boolean hasManifestation(ManifestationType manifestationType) {
			return this.manifestations.containsKey(manifestationType);
		}

		/**
		 * LinkedHashSet keeps the manifestation map's iteration order, so token order follows the
		 * map.
		 */
		public Set<String> manifestationTokens() {
			return this.manifestations.keySet().stream()
				.map(ManifestationType::serializedName)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}

		/**
		 * This is the union across all manifestations. A class named by several manifestations
		 * appears only once, at its first position.
		 */
		public Set<String> transportClasses() {
			return this.manifestations.values().stream()
				.flatMap(manifestation -> manifestation.transportClasses().stream())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}

		/**
		 * Manifestation types without an ore host are skipped, so non-ore manifestations
		 * contribute nothing.
		 */
		public Set<String> oreHostTokens() {
			Set<String> hosts = new LinkedHashSet<>();
			for (ManifestationType manifestationType : this.manifestations.keySet()) {
				if (manifestationType.oreHost() != null) {
					hosts.add(manifestationType.oreHost().serializedName());
				}
			}
			return hosts;
		}

		public Set<String> oreGradeTokens() {
			Set<String> grades = new LinkedHashSet<>();
			for (ManifestationType manifestationType : this.manifestations.keySet()) {
				if (manifestationType.oreGrade() != null) {
					grades.add(manifestationType.oreGrade().serializedName());
				}
			}
			return grades;
		}

		/**
		 * The search order is: grade-specific ore types in the order gradeOreManifestationTypes
		 * gives, then stone, then deepslate, then moon. Returns null when the material has no ore
		 * manifestation.
		 */
		public @Nullable ManifestationType firstOreManifestationType() {
			for (ManifestationType manifestationType : gradeOreManifestationTypes()) {
				if (this.manifestations.containsKey(manifestationType)) {
					return manifestationType;
				}
			}
			if (this.manifestations.containsKey(ManifestationType.ORE_STONE)) {
				return ManifestationType.ORE_STONE;
			}
			if (this.manifestations.containsKey(ManifestationType.ORE_DEEPSLATE)) {
				return ManifestationType.ORE_DEEPSLATE;
			}
			return this.manifestations.containsKey(ManifestationType.ORE_MOON) ? ManifestationType.ORE_MOON : null;
		}

		public Set<String> wireSizeTokens() {
			return this.electrical == null ? Set.of() : this.electrical.enabledWireSizes();
		}

		/**
		 * A profile whose wire-size set is empty counts as disabled. wireSizeTokens still returns
		 * that empty set.
		 */
		public boolean electricalEnabled() {
			return this.electrical != null && !this.electrical.enabledWireSizes().isEmpty();
		}

		/**
		 * This mirrors electricalEnabled: a present profile with every pipe disabled counts as not
		 * enabled.
		 */
		public boolean logisticsEnabled() {
			return this.logistics != null && !this.logistics.enabledPipeClasses().isEmpty();
		}

		public Set<String> logisticsPipeClasses() {
			return this.logistics == null ? Set.of() : this.logistics.enabledPipeClasses();
		}

		public Set<String> logisticsPipeSizes() {
			return this.logistics == null ? Set.of() : this.logistics.enabledPipeSizes();
		}

		public int logisticsTransferRate() {
			return this.logistics == null ? 0 : this.logistics.transferRate();
		}

		public int logisticsPacketSize() {
			return this.logistics == null ? 0 : this.logistics.packetSize();
		}

		public int logisticsLatencyPerBlock() {
			return this.logistics == null ? 0 : this.logistics.latencyPerBlock();
		}

		/**
		 * Without logistics this falls back to OperatingEnvelope.DEFAULT, the same value
		 * environment() uses when no pipe is enabled.
		 */
		public OperatingEnvelope logisticsEnvironment() {
			return this.logistics == null ? OperatingEnvelope.DEFAULT : this.logistics.environment();
		}

		public boolean isNaturallyOccurringIn(class_2960 dimensionId) {
			return this.deposit != null && this.deposit.containsDimension(dimensionId);
		}

		/**
		 * A material without a storage profile has no hazards, requirements or compatibility tags,
		 * so these checks return false instead of throwing.
		 */
		public boolean hasHazard(String hazard) {
			return this.storage != null && this.storage.hazards().contains(normalizeToken(hazard));
		}

		public boolean requiresStorage(String requirement) {
			return this.storage != null && this.storage.requirements().contains(normalizeToken(requirement));
		}

		public boolean isStorageCompatibleWith(String compatibilityTag) {
			return this.storage != null && this.storage.compatibilityTags().contains(normalizeToken(compatibilityTag));
		}

		public boolean showsInEmi() {
			return this.ui.showsInEmi();
		}

		public boolean processingEnabled() {
			// A processing profile with no outputs counts as disabled.
			return this.processing != null && !this.processing.outputs().isEmpty();
		}

		public int bucketTintArgb() {
			// Alpha is forced to opaque whatever the stored colour says, so 0x00336699 tints as
			// 0xFF336699.
			return this.render.colorArgb() | 0xFF000000;
		}

		public @Nullable CompiledManifestation manifestation(ManifestationType manifestationType) {
			return this.manifestations.get(manifestationType);
		}

	}

	public record FluidDefinition(
		boolean placeable,
		FluidKind kind,
		String fluidIdPath,
		int tickRate,
		int levelDecreasePerBlock,
		float blastResistance,
		String template,
		@Nullable class_2960 stillTexture,
		@Nullable class_2960 flowingTexture
	) {
	}

	public record GasDefinition(
		boolean containedOnly
	) {
	}

	public record LogisticsProfile(
		String pipeId,
		List<Integer> gradientArgb,
		Map<ManifestationType, LogisticsPipeDefinition> pipes
	) {
		/**
		 * List.copyOf makes an unmodifiable copy and throws on null elements. The pipes map is
		 * shared with the original profile, not copied.
		 */
		public LogisticsProfile withGradient(List<Integer> resolvedGradientArgb) {
			return new LogisticsProfile(this.pipeId, List.copyOf(resolvedGradientArgb), this.pipes);
		}

		public Set<String> enabledPipeClasses() {
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.map(definition -> definition.kind().id())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}

		public Set<String> enabledPipeSizes() {
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.map(definition -> definition.size().id())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}

		/**
		 * Takes the slowest enabled pipe, so one slow variant limits the whole material. Returns 0
		 * when no pipe is enabled or the map is empty.
		 */
		public int transferRate() {
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.mapToInt(LogisticsPipeDefinition::transferRate)
				.min()
				.orElse(0);
		}

		/**
		 * Uses the smallest packet among enabled pipes, for the same worst-case reason as
		 * transferRate; 0 when none is enabled.
		 */
		public int packetSize() {
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.mapToInt(LogisticsPipeDefinition::packetSize)
				.min()
				.orElse(0);
		}

		/**
		 * Latency takes the maximum, not the minimum, because a higher latency is the worse case.
		 * baseLatency is not part of this value.
		 */
		public int latencyPerBlock() {
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.mapToInt(LogisticsPipeDefinition::latencyPerBlock)
				.max()
				.orElse(0);
		}

		/**
		 * Only the first enabled pipe in the map's iteration order counts, so reordering the pipes
		 * map changes the result.
		 */
		public OperatingEnvelope environment() {
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.map(LogisticsPipeDefinition::environment)
				.findFirst()
				.orElse(OperatingEnvelope.DEFAULT);
		}
	}

	public record LogisticsPipeDefinition(
		boolean enabled,
		DynamicLogisticsTransportKind kind,
		DynamicLogisticsPipeSize size,
		int transferRate,
		int packetSize,
		int baseLatency,
		int latencyPerBlock,
		OperatingEnvelope environment
	) {
	}

	public enum MaterialState {
		SOLID("solid"),
		LIQUID("liquid"),
		GAS("gas"),
		MOLTEN("molten"),
		SLURRY("slurry");

		private final String serializedName;

		MaterialState(String serializedName) {
			this.serializedName = serializedName;
		}

		public String serializedName() {
			return this.serializedName;
		}

		/**
		 * The input is normalized before matching. An unknown state fails fast with
		 * IllegalStateException rather than picking a default.
		 */
		public static MaterialState parse(String rawValue) {
			String normalized = normalizeToken(rawValue);
			for (MaterialState value : values()) {
				if (value.serializedName.equals(normalized)) {
					return value;
				}
			}

			throw new IllegalStateException("Unsupported material state '" + rawValue + "'");
		}
	}

	public record WorldgenProfile(
		@Nullable DepositProfile reservoir,
		List<OreFeatureDefinition> oreFeatures,
		@Nullable ResourceProvinceProfile resourceProvince
	) {
	}

	public record RegisteredContent(
		@Nullable NltstMaterialFluid stillFluid,
		@Nullable NltstMaterialFluid flowingFluid,
		@Nullable class_2404 fluidBlock,
		@Nullable MaterialBucketItem bucketItem,
		int tickRate,
		int levelDecreasePerBlock,
		float blastResistance
	) {
	}

	public record ManifestationContent(
		class_2960 registryId,
		@Nullable class_1792 item,
		@Nullable class_2248 block,
		@Nullable NltstMaterialFluid stillFluid,
		@Nullable NltstMaterialFluid flowingFluid,
		boolean generatedAssets
	) {
	}

	public record CompiledManifestation(
		ManifestationType type,
		String sourceModule,
		EmiVisibility visibility,
		Set<String> transportClasses,
		boolean generatedAssets,
		@Nullable ManifestationContent content
	) {
		public boolean showsInEmi() {
			return this.visibility.showsInEmi();
		}
	}

	public record ThermalProfile(
		int temperature,
		double pressure,
		String viscosityClass,
		String densityClass,
		int boilingPoint,
		int freezingPoint,
		int luminosity
	) {
	}

	public record StorageProfile(
		Set<String> compatibilityTags,
		Set<String> requirements,
		Set<String> hazards,
		String pipeTier,
		String pumpTier
	) {
	}

	public record DepositProfile(
		Set<String> dimensions,
		double rarity,
		int minDepth,
		int maxDepth,
		int radiusMin,
		int radiusMax,
		int thicknessMin,
		int thicknessMax,
		long yieldPerBlock,
		long yieldRandomBonus,
		boolean respawnable,
		String extractionFamily
	) {
		/**
		 * The full dimension id string is normalized, so the stored dimension entries must use the
		 * same normalized namespace:path form.
		 */
		public boolean containsDimension(class_2960 dimensionId) {
			return this.dimensions.contains(normalizeToken(dimensionId.toString()));
		}
	}

	public record ChemistryProfile(
		@Nullable String formula,
		@Nullable String family,
		List<String> elements,
		Set<String> componentTags,
		Set<String> contaminants,
		@Nullable Double purity,
		Set<String> decompositionProducts,
		@Nullable String phaseNote,
		List<String> facts
	) {
	}

	public record FuelProfile(
		String family,
		int ignitionTemperature,
		long dePerBucket,
		int burnTicks,
		@Nullable class_2960 byproductMaterial
	) {
	}

	public record ToolingProfile(
		int durability
	) {
	}

	public record UiProfile(
		EmiVisibility emiVisibility
	) {
		public boolean showsInEmi() {
			return this.emiVisibility.showsInEmi();
		}
	}

}
